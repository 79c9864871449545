/*
 * Starts a BLE dock in two steps on the handler's thread. startDockCountdown arms a Timer whose
 * task posts message 1 about one second later. Message 1 may send a start or mode command and
 * reports the dock active 2.5 seconds later. Message 0 stops the countdown and any pending report
 * and tells the listener the dock is finished. The Timer thread and the handler share dockTimer
 * under the handler's own lock. Message 1 dereferences the controller and cameraView, so
 * setController and setCameraView must be called first.
 */
package com.torrodor.camera.dock;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.RequiresApi;

import com.torrodor.ble.BleDeviceController;
import com.torrodor.camera.CameraView;

import java.util.Timer;
import java.util.TimerTask;

@RequiresApi(api = 18)
public final class DockHandler extends Handler {
    private BleDeviceController controller;
    private CameraView cameraView;
    private DockListener listener;
    /**
     * Holds the pending countdown timer, accessed only while holding this handler's lock; it is
     * null when no countdown is pending.
     */
    private Timer dockTimer;

    public final void setListener(DockListener value) {
        this.listener = value;
    }

    public final void setController(BleDeviceController value) {
        this.controller = value;
    }

    public final void setCameraView(CameraView value) {
        this.cameraView = value;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 0) {
            synchronized (this) {
                if (this.dockTimer != null) {
                    Timer timer = this.dockTimer;
                    timer.cancel();
                    this.dockTimer = null;
                }
            }

            // Removing every callback here also drops the delayed runnable from message 1, so no
            // late onDockStateChanged(true) follows the finish.
            this.removeCallbacksAndMessages(null);
            if (this.listener != null) {
                DockListener dockListener = this.listener;
                dockListener.onDockFinished();
            }
        } else if (msg.what == 1 && this.controller.getDockManager() != null
                && this.controller.getDockManager().connected) {
            // Only two combinations send a command: camera id 1 with dockMode 2 sends start, and
            // camera id 0 with dockMode 1 sends mode. Each first reports the dock inactive.
            if (this.cameraView.getCameraId() == 1 && this.controller.dockMode == 2) {
                if (this.listener != null) {
                    DockListener dockListener = this.listener;
                    dockListener.onDockStateChanged(false);
                }

                this.controller.getDockManager().sendStartCommand();
            } else if (this.cameraView.getCameraId() == 0 && this.controller.dockMode == 1) {
                if (this.listener != null) {
                    DockListener dockListener = this.listener;
                    dockListener.onDockStateChanged(false);
                }

                this.controller.getDockManager().sendModeCommand();
            }

            // This is posted whenever the dock is connected, even when neither combination
            // matched.
            this.postDelayed((Runnable)(new Runnable() {
                @Override
                public final void run() {
                    if (DockHandler.this.listener != null) {
                        DockListener dockListener = DockHandler.this.listener;
                        dockListener.onDockStateChanged(true);
                    }

                }
            }), 2500L);
        }

    }

    public final void startDockCountdown() {
        Timer timer = new Timer();
        synchronized (this) {
            this.dockTimer = timer;
        }
        TimerTask task = (TimerTask)(new TimerTask() {
            int countdown = 2;

            @Override
            public void run() {
                // 倒數日誌字串（未輸出）
                StringBuilder logText = new StringBuilder();
                logText.append("dockTimer倒數:");
                logText.append(this.countdown);
                --this.countdown;
                // The task first runs at once with countdown 2 and drops it to 1; the run one
                // second later drops it to 0 and fires.
                if (this.countdown == 0) {
                    synchronized (DockHandler.this) {
                        // If message 0 or a newer countdown has replaced dockTimer, nothing is
                        // sent. The timer is cancelled either way so that the task stops
                        // repeating.
                        if (DockHandler.this.dockTimer == timer) {
                            DockHandler handler = DockHandler.this;
                            Message message = handler.obtainMessage(1);
                            handler.sendMessage(message);
                            DockHandler.this.dockTimer = null;
                        }
                    }
                    timer.cancel();
                }

            }
        });
        timer.scheduleAtFixedRate(task, 0L, 1000L);

    }

    public interface DockListener {
        void onDockFinished();

        void onDockStateChanged(boolean active);
    }
}
