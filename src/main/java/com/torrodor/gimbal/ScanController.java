/*
 * Moves a gimbal through a list of segments on one background thread and reports progress to a
 * listener. The worker sends axis commands through the dock's GattClient, then blocks on lock. It
 * waits for BLE callbacks (onAckA/onAckB, onFirstReading/onSecondReading) to call notify, for a
 * segment's duration to time out, or for cancel to interrupt it. A dock labelled "GIMBAL_22" only
 * goes to the first segment by absolute angles, holds for perStopDelay seconds, then reports the
 * last index. Other docks walk every segment: zero-duration segments by absolute angles, the rest
 * by relative moves from the current known position. cancel sets a flag that the worker checks
 * after each wait, and reset clears the position.
 */
package com.torrodor.gimbal;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.CommandBytes;
import com.torrodor.ble.GattClient;

import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class ScanController {

    private BleDeviceController device;
    /**
     * Segment being filled in by the two angle readings when the current position must be read
     * from the device.
     */
    private MoveFastSegment pending;
    /**
     * Gate the reading callbacks. awaitingFirst is set before the first position query, and
     * awaitingSecond is set once the first answer has been parsed.
     */
    private volatile boolean awaitingFirst, awaitingSecond;
    /**
     * ackB is set before the absolute axis commands are sent, and ackA right after the first. The
     * ack callback that clears the last one wakes the worker.
     */
    private boolean ackA, ackB;
    private boolean cancelled;
    /**
     * Last known position, used to compute the relative moves. Null means unknown, and the next
     * timed segment then reads it back from the device first.
     */
    private MoveFastSegment current;
    /**
     * Index of the last segment reached. It is -1 before any segment and after reset.
     */
    private int index = -1;
    private Thread worker;
    private ProgressListener listener;
    private Object lock = new Object();

    public interface ProgressListener {
        void onIndexChanged(int index);
    }

    public ScanController(BleDeviceController device) {
        this.device = device;
    }

    public final void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Both branches run their steps inside synchronized(lock). The callbacks that notify can take
     * the lock only while the worker is waiting, because wait releases it.
     */
    public final void startSweep(final List<MoveFastSegment> segments, final int perStopDelay) {
        this.cancelled = false;
        // The label is compared case-insensitively, and the branch is chosen once per sweep.
        if ("GIMBAL_22".equalsIgnoreCase(device.getDockManager().getLabel())) {
            this.worker = new Thread( new Runnable() {
                public void run() {
                    synchronized (lock) {
                        MoveFastSegment seg = (MoveFastSegment) segments.get(0);
                        ackB = true;
                        device.getDockManager().sendSettingU(seg.firstAngle);
                        ackA = true;
                        try {
                            Thread.sleep(60);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Restored, so the ack wait below ends at once on a cancel.
                            Thread.currentThread().interrupt();
                        }
                        device.getDockManager().sendSettingV(seg.secondAngle);
                        ackB = true;
                        try {
                            // No timeout: the worker stays here until both axis acks arrive or an
                            // interrupt is raised.
                            lock.wait();
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                        if (!cancelled) {
                            GattClient dockManager = device.getDockManager();
                            // stay time goes into bytes 3 and 4, high byte first
                            byte[] stayCommand = CommandBytes.commandSlot43;
                            // Only the low 16 bits of perStopDelay are sent. For example, 300
                            // (0x012C) gives byte 3 = 0x01 and byte 4 = 0x2C.
                            stayCommand[3] = (byte) ((0xff00 & perStopDelay) >> 8);
                            stayCommand[4] = (byte) (perStopDelay & 0xff);
                            dockManager.writeCommand(stayCommand);
                            if (listener != null) {
                                listener.onIndexChanged(0);
                            }
                            try {
                                // Holds for the stay time. cancel's interrupt ends the wait early,
                                // and the cancelled check below then resets.
                                lock.wait(perStopDelay * 1000L);
                            } catch (InterruptedException e22) {
                                e22.printStackTrace();
                            }
                        }
                        if (cancelled) {
                            reset();
                        } else {
                            // After the single stop, progress jumps straight to the last segment.
                            // The listener therefore sees 0 and then size-1, nothing in between.
                            index = segments.size() - 1;
                            current = (MoveFastSegment) segments.get(index);
                            if (listener != null) {
                                listener.onIndexChanged(index);
                            }
                        }
                    }
                    // Sent after the lock is released, whether the run finished or was cancelled.
                    device.getDockManager().writeCommand(CommandBytes.commandSlot17);
                }
            });
        }else
        {
            this.worker = new Thread( new Runnable() {
                    public void run() {
                        synchronized (lock) {
                            int n = segments.size();
                            int i = 0;
                            while (i < n) {
                                MoveFastSegment seg = (MoveFastSegment) segments.get(i);
                                // A zero-duration segment is a jump to absolute angles,
                                // acknowledged by the two ack callbacks, and does not need the
                                // current position.
                                if (seg.duration == 0) {
                                    ackB = true;
                                    device.getDockManager().sendSettingU(seg.firstAngle);
                                    ackA = true;
                                    try {
                                        Thread.sleep(60);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        reset();
                                        break;
                                    }
                                    device.getDockManager().sendSettingV(seg.secondAngle);
                                    ackB = true;
                                    try {
                                        lock.wait();
                                    } catch (InterruptedException e2) {
                                        e2.printStackTrace();
                                    }
                                } else {
                                    // Position unknown: the worker asks for the first angle and
                                    // sleeps. onFirstReading fills firstAngle and asks for the
                                    // second. onSecondReading fills secondAngle and notifies, and
                                    // only then is current set from pending.
                                    if (current == null) {
                                        pending = new MoveFastSegment();
                                        awaitingFirst = true;
                                        device.getDockManager().writeCommand(CommandBytes.commandSlot37);
                                        try {
                                            lock.wait();
                                            current = pending;
                                            pending = null;
                                        } catch (InterruptedException e22) {
                                            e22.printStackTrace();
                                        }
                                    }
                                    if (!cancelled) {
                                        // Each axis turns by its shortest signed delta. A positive
                                        // delta picks the W/Y command, and zero or negative picks
                                        // X/Z. For example, current 350 and target 10 give da =
                                        // 20, so sendRatioW(20, duration) is called.
                                        int da = AngleUtil.angleDelta(current.firstAngle, seg.firstAngle);
                                        int db = AngleUtil.angleDelta(current.secondAngle, seg.secondAngle);
                                        if (da > 0) {
                                            device.getDockManager().sendRatioW(da, seg.duration);
                                        } else {
                                            device.getDockManager().sendRatioX(da, seg.duration);
                                        }
                                        try {
                                            Thread.sleep(60);
                                        } catch (InterruptedException e222) {
                                            e222.printStackTrace();
                                            reset();
                                            break;
                                        }
                                        if (db > 0) {
                                            device.getDockManager().sendRatioY(db, seg.duration);
                                        } else {
                                            device.getDockManager().sendRatioZ(db, seg.duration);
                                        }
                                        try {
                                            // Waits out the segment's duration, in seconds, as the
                                            // move time. No ack ends this wait early.
                                            lock.wait(seg.duration * 1000L);
                                        } catch (InterruptedException e2222) {
                                            e2222.printStackTrace();
                                        }
                                    }
                                }
                                // Checked after every segment, so a cancel stops the loop before
                                // current or index move on.
                                if (cancelled) {
                                    reset();
                                    break;
                                }
                                // The segment is assumed reached once its wait ends. Its angles
                                // become the base for the next segment's deltas.
                                current = seg;
                                index = i;
                                if (listener != null) {
                                    listener.onIndexChanged(index);
                                }
                                i++;
                            }
                            // Sent inside the lock after the loop ends, whether by completion,
                            // cancel or an interrupted sleep.
                            device.getDockManager().writeCommand(CommandBytes.commandSlot17);
                        }
                        worker = null;
                    }
                });
        }
        this.worker.start();
    }

    /**
     * Ignored unless a position read is in progress and pending exists. On success it clears its
     * own gate and sends the second query, which chains to onSecondReading.
     */
    public final void onFirstReading(byte[] data) {
        if (this.awaitingFirst) {
            MoveFastSegment pending = this.pending;
            if (pending != null) {
                this.awaitingFirst = false;
                pending.firstAngle = AngleUtil.parseDegreeFirst(data);
                this.awaitingSecond = true;
                this.device.getDockManager().writeCommand(CommandBytes.commandSlot38);
            }
        }
    }

    /**
     * Takes lock so that notify is legal. This succeeds because the worker released the lock in
     * lock.wait() while waiting for this reading.
     */
    public final void onSecondReading(byte[] data) {
        if (this.awaitingSecond && this.pending != null) {
            synchronized (this.lock) {
                this.awaitingSecond = false;
                this.pending.secondAngle = AngleUtil.parseDegreeSecond(data);
                this.lock.notify();
            }
        }
    }

    /**
     * Clears its own flag and wakes the worker only if the other ack has already come in. With
     * both flags set, ack A gives no notify, and the later ack B sees ackA false and notifies. The
     * wake happens once, after both acks.
     */
    public final void onAckA() {
        if (this.ackA) {
            this.ackA = false;
            if (!this.ackB) {
                synchronized (this.lock) {
                    this.lock.notify();
                }
            }
        }
    }

    /**
     * Mirror of onAckA: whichever of the two acks arrives last does the notify.
     */
    public final void onAckB() {
        if (this.ackB) {
            this.ackB = false;
            if (!this.ackA) {
                synchronized (this.lock) {
                    this.lock.notify();
                }
            }
        }
    }

    /**
     * The interrupt breaks the worker out of any sleep or wait. reset also runs here on the
     * caller's thread, so the position is cleared even before the worker observes the flag.
     */
    public final void cancel() {
        this.cancelled = true;
        Thread worker = this.worker;
        if (worker != null) {
            worker.interrupt();
            this.worker = null;
        }
        reset();
    }

    /**
     * Clears the known position and in-progress read, and sets the index back to -1. The next
     * sweep therefore reads the position from the device again before any relative move.
     */
    private void reset() {
        this.current = null;
        this.pending = null;
        this.index = -1;
    }
}
