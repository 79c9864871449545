package galnotra.velronor.com.gimbal_lib.viewUtils;

/**
 * Asked by onProgressChanged before a bar's label is redrawn. No bar is blocked: nothing in the
 * app ever marks one.
 */
public final class SeekBarGuard {

    private SeekBarGuard() {
    }

    public static boolean isBlocked(int seekBarId) {
        return false;
    }
}
