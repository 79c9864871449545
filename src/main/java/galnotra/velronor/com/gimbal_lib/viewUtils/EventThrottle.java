package galnotra.velronor.com.gimbal_lib.viewUtils;

/**
 * Asked by onProgressChanged before a bar's degree text is redrawn. No event is skipped: the
 * labels follow every change, the ones set from device replies included.
 */
public final class EventThrottle {

    private EventThrottle() {
    }

    public static boolean shouldSkip(int viewId) {
        return false;
    }
}
