package galnotra.velronor.com.gimbal_lib.protocol;

/**
 * Asks the gimbal to put its axis values, speeds, offsets, trims and motor settings back to the
 * factory ones. The device answers 0x4C, which makes SettingActivity read all settings again.
 */
public final class DefaultsCommands {

    private DefaultsCommands() {
    }

    public static void restoreDefaults() {
        FrameSender.buildShortFrame(0, (byte) 0x4C);
    }
}
