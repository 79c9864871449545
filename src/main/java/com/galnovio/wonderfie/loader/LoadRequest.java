/*
 * Describes one AsyncLoader request: an arbitrary payload, whether to run on a background thread,
 * and whether and how to show a progress dialog.
 */
package com.galnovio.wonderfie.loader;

/**
 * 载入请求数据
 */
public final class LoadRequest {
    private String progressMessage;
    private Object payload;
    private boolean showProgress = false;
    /**
     * False makes AsyncLoader.load run fetch synchronously on the caller's thread. True starts a
     * thread and delivers the result on the UI thread.
     */
    private boolean force = false;
    private boolean progressCancelable;

    public LoadRequest() {
        super();
        this.progressCancelable = false;
    }

    /**
     * This constructor leaves progressMessage null and progressCancelable false.
     */
    public LoadRequest(Object payload){
        this.payload = payload;
    }

    public final String getProgressMessage() {
        return progressMessage;
    }
    /**
     * Used as the progress message when a forced request with showProgress is shown.
     */
    public final void setProgressMessage(String progressMessage) {
        this.progressMessage = progressMessage;
    }
    public final boolean isProgressCancelable() {
        return progressCancelable;
    }
    /**
     * One-way: nothing in this class resets the flag to false.
     */
    public final void markProgressCancelable() {
        this.progressCancelable = true;
    }
    public final Object getPayload() {
        return payload;
    }
    public final void setPayload(Object payload) {
        this.payload = payload;
    }
    public final boolean isShowProgress() {
        return showProgress;
    }
    public final void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }
    public final boolean isForce() {
        return force;
    }
    public final void setForce(boolean force) {
        this.force = force;
    }
}
