/*
 * Carries what is needed to launch an activity: the target class name, optional extras and a
 * request code, plus started and finished flags.
 */
package com.galnovio.wonderfie.loader;

import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;

/**
 * Activity启动参数。
 */
public final class LaunchRequest {
    private String targetName;
    private boolean started;
    private boolean finished;
    private int requestCode;
    private Bundle extras;

    public LaunchRequest() {
        super();
        // Stays -1 until setRequestCode is called.
        this.requestCode = -1;
        this.started = false;
        this.finished = false;
    }


    public final Bundle getExtras() {
        return extras;
    }

    public final void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void markFinished() {
        this.finished = true;
    }

    public final int getRequestCode() {
        return requestCode;
    }

    public final void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public final boolean isStarted() {
        return started;
    }

    public final String getTargetName() {
        return targetName;
    }

    /**
     * Only the class name is kept, so the target is later resolved by name; setTargetToMain stores
     * the app's home activity class the same way.
     */
    public final void setTarget(Class<?> targetClass) {
        this.targetName = targetClass.getName();
    }

    public final void setTargetToMain(){
        this.targetName = WFApp.getInstance().getHomeActivityClass().getName();
    }
}
