/*
 * Runs a timed, repeating shot sequence on a BLE dock. startCountdown waits about nine seconds on
 * a Timer thread, sets running and posts message 1. Message 1 sends an opening packet, message 2
 * counts a shot and sends the shot packet, and message 4 turns the dock. Message 3 then starts the
 * next shot, or after four shots posts message 5 to begin a new cycle. The steps are chained
 * through delayed runnables on delayHandler and share shotCount, cycleCount and running. The loop
 * continues until message 0 stops it or a step finds the dock disconnected. countdownTimer is
 * shared with the Timer thread under the handler's lock.
 */
package com.torrodor.camera.dock;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.RequiresApi;

import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.camera.CameraView;

import java.util.Timer;
import java.util.TimerTask;

@RequiresApi(api = 18)
public final class ShotSequenceHandler extends Handler {
    private BleDeviceController controller;

    private CameraView cameraView;

    private Timer countdownTimer;

    /**
     * A second Handler, bound to the Looper of the thread that builds this object, that holds the
     * delayed step runnables; message 0 clears it along with this handler's own queue.
     */
    private Handler delayHandler = new Handler();

    /**
     * Counts the shots taken in the current cycle; messages 0, 1 and 5 reset it to 0 and message 2
     * raises it.
     */
    private int shotCount;

    /**
     * Counts the completed cycles and is raised by message 5; message 4 uses its parity.
     */
    private int cycleCount;

    private boolean running;

    private ShotSequenceListener listener;

    public final void setListener(ShotSequenceListener listener) {
        this.listener = listener;
    }

    public final void setController(BleDeviceController controller) {
        this.controller = controller;
    }

    public final void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Ignored unless running or counting down.
        if (msg.what == 0) {
            if (this.running || this.countdownTimer != null) {
                // The timer is cancelled first, under the lock its task takes, so the task cannot
                // start the sequence after this stop.
                synchronized (this) {
                    if (this.countdownTimer != null) {
                        Timer timer = this.countdownTimer;
                        timer.cancel();
                        this.countdownTimer = null;
                    }
                }

                this.running = false;
                this.shotCount = 0;
                this.cycleCount = 0;
                // Requires a controller whose dock manager is present.
                this.controller.getDockManager().writeCommand(CommandBytes.commandSlot17);
                ShotSequenceListener sequenceListener;
                if (this.listener != null) {
                    sequenceListener = this.listener;
                    sequenceListener.onCountdownFinished();
                    sequenceListener = this.listener;
                    sequenceListener.onCountdownStateChanged(false);
                }

                // Clearing both queues drops every pending step runnable and queued message, so
                // the chain cannot resume after the stop.
                this.delayHandler.removeCallbacksAndMessages(null);
                this.removeCallbacksAndMessages(null);
            }
        } else if (msg.what == 1) {
            // The counters are reset even when the sequence is not running or the dock is not
            // connected.
            this.shotCount = 0;
            this.cycleCount = 0;
            if (this.running && this.controller.getDockManager() != null
                    && this.controller.getDockManager().connected) {
                if (this.cameraView.getCameraId() == 1) {
                    this.controller.getDockManager().sendPacket((byte) 37, 0, 2);
                } else {
                    this.controller.getDockManager().sendPacket((byte) 39, 0, 2);
                }

                // After 1000 ms the slot-17 command is written and the first shot starts through
                // message 2.
                this.delayHandler.postDelayed((Runnable)(new Runnable() {
                    @Override
                    public final void run() {
                        ShotSequenceHandler.this.controller.getDockManager().writeCommand(CommandBytes.commandSlot17);
                        ShotSequenceHandler handler = ShotSequenceHandler.this;
                        Message message = handler.obtainMessage(2);
                        handler.sendMessage(message);
                    }
                }), 1000L);
            }
        } else if (msg.what == 2) {
            if (this.running && this.controller.getDockManager() != null
                    && this.controller.getDockManager().connected) {
                // Each message 2 is one shot: the shot packet goes out 100 ms later, and at 8400
                // ms the slot-17 command is written and message 4 turns the dock.
                ++this.shotCount;
                this.delayHandler.postDelayed((Runnable)(new Runnable() {
                    @Override
                    public final void run() {
                        ShotSequenceHandler.this.controller.getDockManager().sendPacket((byte) 37, 1, 0);
                    }
                }), 100L);
                this.delayHandler.postDelayed((Runnable)(new Runnable() {
                    @Override
                    public final void run() {
                        ShotSequenceHandler.this.controller.getDockManager().writeCommand(CommandBytes.commandSlot17);
                        ShotSequenceHandler handler = ShotSequenceHandler.this;
                        Message message = handler.obtainMessage(4);
                        handler.sendMessage(message);
                    }
                }), 8400L);
            }
        } else if (msg.what == 3) {
            if (this.running) {
                this.delayHandler.postDelayed((Runnable)(new Runnable() {
                    @Override
                    public final void run() {
                        // Trace: after the first three shots shotCount is 1, 2 and then 3, and
                        // each time message 2 runs again; after the fourth it is 4 and message 5
                        // starts a new cycle. One shot round takes about 10.4 s (8400 + 1000 +
                        // 1000 ms).
                        if (ShotSequenceHandler.this.shotCount < 4) {
                            ShotSequenceHandler handler = ShotSequenceHandler.this;
                            Message message = handler.obtainMessage(2);
                            handler.sendMessage(message);
                        } else {
                            ShotSequenceHandler handler = ShotSequenceHandler.this;
                            Message message = handler.obtainMessage(5);
                            handler.sendMessage(message);
                        }

                    }
                }), 1000L);
            }
        } else if (msg.what == 4) {
            if (this.running && this.controller.getDockManager() != null
                    && this.controller.getDockManager().connected) {
                this.delayHandler.postDelayed((Runnable)(new Runnable() {
                    @Override
                    public final void run() {
                        // 依鏡頭方向與輪次奇偶交替轉向
                        if (ShotSequenceHandler.this.cameraView.getCameraId() == 1) {
                            // Example: with camera id 1, cycle 0 rests and cycle 1 flips; with any
                            // other camera id the order is reversed.
                            if (ShotSequenceHandler.this.cycleCount % 2 == 0) {
                                ShotSequenceHandler.this.controller.getDockManager().sendRestCommand();
                            } else {
                                ShotSequenceHandler.this.controller.getDockManager().sendFlipCommand();
                            }
                        } else if (ShotSequenceHandler.this.cycleCount % 2 == 0) {
                            ShotSequenceHandler.this.controller.getDockManager().sendFlipCommand();
                        } else {
                            ShotSequenceHandler.this.controller.getDockManager().sendRestCommand();
                        }

                        ShotSequenceHandler handler = ShotSequenceHandler.this;
                        Message message = handler.obtainMessage(3);
                        handler.sendMessage(message);
                    }
                }), 1000L);
            }
        } else if (msg.what == 5 && this.running) {
            // A new cycle checks only running; message 2 then checks the connection before any
            // shot is taken.
            this.shotCount = 0;
            ++this.cycleCount;
            this.controller.getDockManager().writeCommand(CommandBytes.commandSlot17);
            Message message = this.obtainMessage(2);
            this.sendMessage(message);
        }

    }

    /**
     * remaining starts at 10 and the task first runs at once, so remaining reaches 0 on the tenth
     * run, about nine seconds after the call.
     */
    public final void startCountdown() {
        Timer timer = new Timer();
        synchronized (this) {
            this.countdownTimer = timer;
        }
        timer.scheduleAtFixedRate((TimerTask)(new TimerTask() {
            int remaining = 10;

            @Override
            public void run() {
                // 倒數日誌字串（未輸出）
                StringBuilder logText = new StringBuilder();
                logText.append("timer倒數:");
                logText.append(this.remaining);
                --this.remaining;
                if (this.remaining == 0) {
                    synchronized (ShotSequenceHandler.this) {
                        // Only the timer still stored in countdownTimer may start the sequence;
                        // after a stop or a newer startCountdown, this timer sends nothing.
                        if (ShotSequenceHandler.this.countdownTimer == timer) {
                            // running is set only inside this check, so without a listener message
                            // 1 still arrives but finds running false and sends no packet.
                            if (ShotSequenceHandler.this.listener != null) {
                                ShotSequenceListener sequenceListener = ShotSequenceHandler.this.listener;
                                sequenceListener.onCountdownStateChanged(true);
                                ShotSequenceHandler.this.running = true;
                            }

                            ShotSequenceHandler handler = ShotSequenceHandler.this;
                            Message message = handler.obtainMessage(1);
                            handler.sendMessage(message);
                        }
                    }
                    timer.cancel();
                }

            }
        }), 0L, 1000L);
    }

    public interface ShotSequenceListener {
        void onCountdownStateChanged(boolean active);

        void onCountdownFinished();
    }
}
