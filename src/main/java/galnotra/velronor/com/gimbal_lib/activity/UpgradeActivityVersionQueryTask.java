package galnotra.velronor.com.gimbal_lib.activity;

import galnotra.velronor.com.gimbal_lib.protocol.FrameSender;

/**
 * Runs on its own thread from onResume: asks the gimbal for its serial number (0x9C) and its
 * firmware version (0x34). The replies fill snView and valueView through the handler.
 */
final class UpgradeActivityVersionQueryTask implements Runnable {
    final UpgradeActivity activity;

    UpgradeActivityVersionQueryTask(UpgradeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        FrameSender.buildShortFrame(0, (byte) 0x9C);
        FrameSender.buildShortFrame(0, (byte) 0x34);
    }
}
