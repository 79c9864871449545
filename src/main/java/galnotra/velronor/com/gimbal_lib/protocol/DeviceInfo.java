package galnotra.velronor.com.gimbal_lib.protocol;

/**
 * The gimbal model. "DG1" and "DGS" have the dual motor mode in SettingMotorActivity. No reply
 * sets it, so it stays "" and every gimbal gets the single-mode screen.
 */
public final class DeviceInfo {

    private static String modelName = "";

    private DeviceInfo() {
    }

    public static String getModelName() {
        return modelName;
    }
}
