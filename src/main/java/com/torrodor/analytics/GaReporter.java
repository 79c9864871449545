/*
 * Turns camera, gimbal and live-stream UI actions into analytics events. Each public report method
 * picks an action string resource and a label, which can be a string resource, a formatted
 * resource, a literal or a number. It hands them to one of the private report overloads, which
 * resolve the text, compute the category with getCategory and call Analytics.trackEvent. The
 * category depends on the GattClient passed in: its label when connected, a fixed "no dock"
 * resource when not. The live-stream methods pass a null client, so their category comes from
 * BluetoothHub's first address, or the "no dock" text when that is empty. No state is kept between
 * calls.
 */
package com.torrodor.analytics;

import android.text.TextUtils;

import com.torrodor.application.BluetoothHub;
import com.torrodor.ble.GattClient;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.account.Analytics;

/**
 * Has no fields. getInstance hands out one shared instance built lazily through the holder class,
 * but every reporting method is static and can be called without it.
 */
public final class GaReporter {
    private GaReporter() {
    }

    public static GaReporter getInstance() {
        return InstanceHolder.instance;
    }

    private static final class InstanceHolder {
        static GaReporter instance = new GaReporter();
    }

    /**
     * Resolves the event category in three cases. A connected client gives its own label. A client
     * that exists but is not connected gives the "no dock" text. A null client falls back to
     * BluetoothHub's first address, and an empty or null address again gives the "no dock" text. A
     * disconnected client never looks at the hub address.
     */
    private static String getCategory(GattClient gattClient) {
        String category;
        if (gattClient != null) {
            if (gattClient.connected) {
                category = gattClient.getLabel();
            } else {
                category = WFApp.getInstance().getString(R.string.ga_gw_category_no_dock);
            }
        } else {
            category = BluetoothHub.getInstance().getFirstAddress();
            if (TextUtils.isEmpty(category)) {
                category = WFApp.getInstance().getString(R.string.ga_gw_category_no_dock);
            }
        }
        return category;
    }

    /**
     * Base overload that the others end in. The action is always a string resource ID resolved
     * here. The value can be null, which the album, panorama, page and several live-stream events
     * use to send an action with no label.
     */
    private static void report(GattClient gattClient, int actionRes, String value) {
        Analytics.getInstance().trackEvent(getCategory(gattClient), WFApp.getInstance().getString(actionRes), value);
    }

    /**
     * Same as the base overload, but it also attaches a numeric value, boxed to Long. The
     * video-save, fast-video and stream-close events use it for a duration or a count.
     */
    private static void report(GattClient gattClient, int actionRes, String value, long second) {
        Analytics.getInstance().trackEvent(getCategory(gattClient), WFApp.getInstance().getString(actionRes), value, Long.valueOf(second));
    }

    /**
     * Resolves labelRes through WFApp.getString before delegating. Callers must pass a valid
     * string resource ID here, not a raw mode code.
     */
    private static void report(GattClient gattClient, int actionRes, int labelRes) {
        report(gattClient, actionRes, WFApp.getInstance().getString(labelRes));
    }

    public static void reportAlbum(GattClient gattClient) {
        report(gattClient, R.string.ga_gw_action_album, null);
    }

    /**
     * Maps the device flash code to a label: 2 is on, 3 is off and 1 is auto. Any other code
     * leaves the label at 0, and the `> 0` check then drops the event entirely. For example,
     * reportFlash(client, 0) sends nothing.
     */
    public static void reportFlash(GattClient gattClient, int flashType) {
        int flashLabel = 0;
        if (flashType == 2) {
            flashLabel = R.string.ga_gw_label_flash_on;
        } else if (flashType == 3) {
            flashLabel = R.string.ga_gw_label_flash_off;
        } else if (flashType == 1) {
            flashLabel = R.string.ga_gw_label_flash_auto;
        }
        if (flashLabel > 0) {
            report(gattClient, R.string.ga_gw_action_flash, flashLabel);
        }
    }

    public static void reportSwitchCamera(GattClient gattClient, boolean front) {
        report(gattClient, R.string.ga_gw_action_switch_camera, front ? R.string.ga_gw_label_switch_camera_front : R.string.ga_gw_label_switch_camera_back);
    }

    /**
     * The label is a format resource filled with the countdown time as its single argument. With
     * time 3, the label is that resource formatted with 3. No separate numeric value is sent.
     */
    public static void reportStickCountdown(GattClient gattClient, int time) {
        report(gattClient, R.string.ga_gw_action_stick_countdown, WFApp.getInstance().getString(R.string.ga_gw_label_stick_countdown, new Object[]{Integer.valueOf(time)}));
    }

    /**
     * Quality codes run from 0 (high) through 1 (medium) to 2 (low). A code outside 0 to 2 keeps
     * the label at 0, and no event is sent.
     */
    public static void reportPicQuality(GattClient gattClient, int qualityType) {
        int qualityLabel = 0;
        if (qualityType == 0) {
            qualityLabel = R.string.ga_gw_label_pic_quality_high;
        } else if (qualityType == 1) {
            qualityLabel = R.string.ga_gw_label_pic_quality_medium;
        } else if (qualityType == 2) {
            qualityLabel = R.string.ga_gw_label_pic_quality_low;
        }
        if (qualityLabel > 0) {
            report(gattClient, R.string.ga_gw_action_pic_quality, qualityLabel);
        }
    }

    /**
     * Uses the same 0/1/2 high, medium and low coding as picture quality, but with the video
     * action and labels. Unknown codes are dropped silently.
     */
    public static void reportVideoQuality(GattClient gattClient, int qualityType) {
        int qualityLabel = 0;
        if (qualityType == 0) {
            qualityLabel = R.string.ga_gw_label_video_quality_high;
        } else if (qualityType == 1) {
            qualityLabel = R.string.ga_gw_label_video_quality_medium;
        } else if (qualityType == 2) {
            qualityLabel = R.string.ga_gw_label_video_quality_low;
        }
        if (qualityLabel > 0) {
            report(gattClient, R.string.ga_gw_action_video_quality, qualityLabel);
        }
    }

    /**
     * The countdown mode number is substituted into the label format. Any integer is accepted,
     * because no mapping or range check happens here.
     */
    public static void reportFaceCountdown(GattClient gattClient, int countdownMode) {
        report(gattClient, R.string.ga_gw_action_face_countdown, WFApp.getInstance().getString(R.string.ga_gw_label_face_countdown, new Object[]{Integer.valueOf(countdownMode)}));
    }

    /**
     * Same formatting as reportFaceCountdown, using the remote countdown action and label format.
     */
    public static void reportRemoteCountdown(GattClient gattClient, int countdownMode) {
        report(gattClient, R.string.ga_gw_action_remote_countdown, WFApp.getInstance().getString(R.string.ga_gw_label_remote_countdown, new Object[]{Integer.valueOf(countdownMode)}));
    }

    public static void reportShutter(GattClient gattClient, boolean enable) {
        report(gattClient, R.string.ga_gw_action_shutter, enable ? R.string.ga_gw_label_shutter_on : R.string.ga_gw_label_shutter_off);
    }

    /**
     * Unlike the other on/off events, the label here is one of two fixed literal strings rather
     * than a localized resource. It therefore reads the same whatever the app language.
     */
    public static void reportBluetoothHeadset(GattClient gattClient, boolean enable) {
        int i = R.string.ga_gw_action_switch_bluetoothHeadset;
        String str = "开启";
        if (!enable) {
            str = "关闭";
        }
        report(gattClient, i, str);
    }

    /**
     * The raw exposure number becomes the label text through String.valueOf. For example, -2 is
     * sent as "-2".
     */
    public static void reportExposure(GattClient gattClient, int exposureNum) {
        report(gattClient, R.string.ga_gw_action_exposure, String.valueOf(exposureNum));
    }

    /**
     * Sensitivity is sent as its decimal text, unchecked. The IR variant below does the same.
     */
    public static void reportVideoTrackingSens(GattClient gattClient, int sens) {
        report(gattClient, R.string.ga_gw_action_video_tracking_sens, String.valueOf(sens));
    }

    public static void reportIrSens(GattClient gattClient, int sens) {
        report(gattClient, R.string.ga_gw_action_ir_sens, String.valueOf(sens));
    }

    public static void reportFaceTracking(GattClient gattClient, boolean enable) {
        report(gattClient, R.string.ga_gw_action_switch_face_tracking, enable ? R.string.ga_gw_label_switch_face_tracking_on : R.string.ga_gw_label_switch_face_tracking_off);
    }

    public static void reportVideoFaceTracking(GattClient gattClient, boolean enable) {
        report(gattClient, R.string.ga_gw_action_switch_video_face_tracking, enable ? R.string.ga_gw_label_switch_video_face_tracking_on : R.string.ga_gw_label_switch_video_face_tracking_off);
    }

    public static void reportFaceFrame(GattClient gattClient, boolean enable) {
        report(gattClient, R.string.ga_gw_action_face_frame, enable ? R.string.ga_gw_label_face_frame_on : R.string.ga_gw_label_face_frame_off);
    }

    /**
     * Mode codes: 0 single, 1 double, 2 multi, 3 move. This method is private, and only the four
     * wrappers below reach it, each with a fixed valid code, so the `> 0` guard never drops one of
     * their calls.
     */
    private static void reportFaceTrackingMode(GattClient gattClient, int faceTrackingMode) {
        int faceTrackingLabel = 0;
        if (faceTrackingMode == 0) {
            faceTrackingLabel = R.string.ga_gw_label_face_tracking_single;
        } else if (faceTrackingMode == 1) {
            faceTrackingLabel = R.string.ga_gw_label_face_tracking_double;
        } else if (faceTrackingMode == 2) {
            faceTrackingLabel = R.string.ga_gw_label_face_tracking_multi;
        } else if (faceTrackingMode == 3) {
            faceTrackingLabel = R.string.ga_gw_label_face_tracking_move;
        }
        if (faceTrackingLabel > 0) {
            report(gattClient, R.string.ga_gw_action_face_tracking_mode, faceTrackingLabel);
        }
    }

    /**
     * Fixed code 0. The Double, Multi and Move wrappers below pass 1, 2 and 3.
     */
    public static void reportFaceTrackingSingle(GattClient gattClient) {
        reportFaceTrackingMode(gattClient, 0);
    }

    public static void reportFaceTrackingDouble(GattClient gattClient) {
        reportFaceTrackingMode(gattClient, 1);
    }

    public static void reportFaceTrackingMulti(GattClient gattClient) {
        reportFaceTrackingMode(gattClient, 2);
    }

    public static void reportFaceTrackingMove(GattClient gattClient) {
        reportFaceTrackingMode(gattClient, 3);
    }

    /**
     * The boolean only selects which label resource is sent, front or back. The same pattern is
     * used by the video and remote take-picture and video events.
     */
    public static void reportTakePic(GattClient gattClient, boolean front) {
        report(gattClient, R.string.ga_gw_action_take_pic, front ? R.string.ga_gw_label_take_pic_front : R.string.ga_gw_label_take_pic_back);
    }

    /**
     * Only codes 0 to 2 (single, double, multi) exist here. There is no "move" case, unlike the
     * face-tracking mode mapping.
     */
    private static void reportTakePicAuto(GattClient gattClient, int takePicAutoMode) {
        int takePicAutoLabel = 0;
        if (takePicAutoMode == 0) {
            takePicAutoLabel = R.string.ga_gw_label_take_pic_auto_single;
        } else if (takePicAutoMode == 1) {
            takePicAutoLabel = R.string.ga_gw_label_take_pic_auto_double;
        } else if (takePicAutoMode == 2) {
            takePicAutoLabel = R.string.ga_gw_label_take_pic_auto_multi;
        }
        if (takePicAutoLabel > 0) {
            report(gattClient, R.string.ga_gw_action_take_pic_auto, takePicAutoLabel);
        }
    }

    public static void reportTakePicAutoSingle(GattClient gattClient) {
        reportTakePicAuto(gattClient, 0);
    }

    public static void reportTakePicAutoDouble(GattClient gattClient) {
        reportTakePicAuto(gattClient, 1);
    }

    public static void reportTakePicAutoMulti(GattClient gattClient) {
        reportTakePicAuto(gattClient, 2);
    }

    public static void reportVideo(GattClient gattClient, boolean front) {
        report(gattClient, R.string.ga_gw_action_video, front ? R.string.ga_gw_label_video_front : R.string.ga_gw_label_video_back);
    }

    /**
     * instanceCount is used twice: formatted into the label text and sent as the numeric value.
     * With 8, both the label format and the value carry 8.
     */
    public static void reportVideoFast(GattClient gattClient, int instanceCount) {
        report(gattClient, R.string.ga_gw_action_video_fast, WFApp.getInstance().getString(R.string.ga_gw_label_video_fast, new Object[]{Integer.valueOf(instanceCount)}), (long) instanceCount);
    }

    /**
     * No label. Only the category and the panorama action are sent.
     */
    public static void reportPanorama360(GattClient gattClient) {
        report(gattClient, R.string.ga_gw_action_panorama_360, null);
    }

    public static void reportPanorama180(GattClient gattClient) {
        report(gattClient, R.string.ga_gw_action_panorama_180, null);
    }

    public static void reportPanorama180Center(GattClient gattClient) {
        report(gattClient, R.string.ga_gw_action_panorama_180_center, null);
    }

    public static void reportRemoteFaceTracking(GattClient gattClient, boolean enable) {
        report(gattClient, R.string.ga_gw_action_remote_face_tracking, enable ? R.string.ga_gw_label_remote_face_tracking_on : R.string.ga_gw_label_remote_face_tracking_off);
    }

    public static void reportRemoteTakePic(GattClient gattClient, boolean front) {
        report(gattClient, R.string.ga_gw_action_remote_take_pic, front ? R.string.ga_gw_label_remote_take_pic_front : R.string.ga_gw_label_remote_take_pic_back);
    }

    public static void reportRemoteVideo(GattClient gattClient, boolean front) {
        report(gattClient, R.string.ga_gw_action_remote_video, front ? R.string.ga_gw_label_remote_video_front : R.string.ga_gw_label_remote_video_back);
    }

    /**
     * Direction codes are 0 left, 1 up, 2 right, 3 down. Each is reached only through the four
     * wrappers below, which must keep this numbering.
     */
    private static void reportRemoteArrowClick(GattClient gattClient, int remoteArrowClick) {
        int remoteArrowClickLabel = 0;
        if (remoteArrowClick == 0) {
            remoteArrowClickLabel = R.string.ga_gw_label_remote_arrow_click_left;
        } else if (remoteArrowClick == 1) {
            remoteArrowClickLabel = R.string.ga_gw_label_remote_arrow_click_up;
        } else if (remoteArrowClick == 2) {
            remoteArrowClickLabel = R.string.ga_gw_label_remote_arrow_click_right;
        } else if (remoteArrowClick == 3) {
            remoteArrowClickLabel = R.string.ga_gw_label_remote_arrow_click_down;
        }
        if (remoteArrowClickLabel > 0) {
            report(gattClient, R.string.ga_gw_action_remote_arrow_click, remoteArrowClickLabel);
        }
    }

    public static void reportRemoteArrowClickLeft(GattClient gattClient) {
        reportRemoteArrowClick(gattClient, 0);
    }

    public static void reportRemoteArrowClickUp(GattClient gattClient) {
        reportRemoteArrowClick(gattClient, 1);
    }

    public static void reportRemoteArrowClickRight(GattClient gattClient) {
        reportRemoteArrowClick(gattClient, 2);
    }

    public static void reportRemoteArrowClickDown(GattClient gattClient) {
        reportRemoteArrowClick(gattClient, 3);
    }

    /**
     * Uses the same left/up/right/down 0 to 3 coding as the short-click variant, mapped to the
     * long-click labels and action.
     */
    private static void reportRemoteArrowLongClick(GattClient gattClient, int mode) {
        int resId = 0;
        if (mode == 0) {
            resId = R.string.ga_gw_label_remote_arrow_long_click_left;
        } else if (mode == 1) {
            resId = R.string.ga_gw_label_remote_arrow_long_click_up;
        } else if (mode == 2) {
            resId = R.string.ga_gw_label_remote_arrow_long_click_right;
        } else if (mode == 3) {
            resId = R.string.ga_gw_label_remote_arrow_long_click_down;
        }
        if (resId > 0) {
            report(gattClient, R.string.ga_gw_action_remote_arrow_long_click, resId);
        }
    }

    public static void reportRemoteArrowLongClickLeft(GattClient gattClient) {
        reportRemoteArrowLongClick(gattClient, 0);
    }

    public static void reportRemoteArrowLongClickUp(GattClient gattClient) {
        reportRemoteArrowLongClick(gattClient, 1);
    }

    public static void reportRemoteArrowLongClickRight(GattClient gattClient) {
        reportRemoteArrowLongClick(gattClient, 2);
    }

    public static void reportRemoteArrowLongClickDown(GattClient gattClient) {
        reportRemoteArrowLongClick(gattClient, 3);
    }

    /**
     * enlarge true selects the zoom-in label, and false selects zoom-out.
     */
    public static void reportRemoteZoomClick(GattClient gattClient, boolean enlarge) {
        report(gattClient, R.string.ga_gw_action_remote_zoom_click, enlarge ? R.string.ga_gw_label_remote_zoom_click_in : R.string.ga_gw_label_remote_zoom_click_out);
    }

    public static void reportRemoteZoomLongClick(GattClient gattClient, boolean enlarge) {
        report(gattClient, R.string.ga_gw_action_remote_zoom_long_click, enlarge ? R.string.ga_gw_label_remote_zoom_long_click_in : R.string.ga_gw_label_remote_zoom_long_click_out);
    }

    public static void reportRemoteSwitchCamera(GattClient gattClient, boolean front) {
        report(gattClient, R.string.ga_gw_action_remote_switch_camera, front ? R.string.ga_gw_label_remote_switch_camera_front : R.string.ga_gw_label_remote_switch_camera_back);
    }

    public static void reportRemoteIr(GattClient gattClient, boolean enable) {
        report(gattClient, R.string.ga_gw_action_remote_ir, enable ? R.string.ga_gw_label_remote_ir_on : R.string.ga_gw_label_remote_ir_off);
    }

    public static void reportRemotePanorama360(GattClient gattClient) {
        report(gattClient, R.string.ga_gw_action_remote_panorama_360, null);
    }

    public static void reportRemotePanorama180(GattClient gattClient) {
        report(gattClient, R.string.ga_gw_action_remote_panorama_180, null);
    }

    public static void reportRemotePanorama180Center(GattClient gattClient) {
        report(gattClient, R.string.ga_gw_action_remote_panorama_180_center, null);
    }

    /**
     * The label is resolved here from the camera side, and the recorded length goes out as the
     * numeric value. For example, a 12-second front recording sends the front label with value 12.
     */
    public static void reportVideoSave(GattClient gattClient, boolean front, int seconds) {
        report(gattClient, R.string.ga_gw_action_video_save, WFApp.getInstance().getString(front ? R.string.ga_gw_label_video_save_front : R.string.ga_gw_label_video_save_back), (long) seconds);
    }

    /**
     * The rate fills the label format, while seconds becomes the numeric value, so the two numbers
     * travel in different fields.
     */
    public static void reportVideoFastSave(GattClient gattClient, int rate, int seconds) {
        report(gattClient, R.string.ga_gw_action_video_fast_save, WFApp.getInstance().getString(R.string.ga_gw_label_video_fast_save, new Object[]{Integer.valueOf(rate)}), (long) seconds);
    }

    /**
     * Passes a label resource in the action position, so the label text becomes the event's
     * action.
     */
    public static void reportBetaOption(GattClient gattClient) {
        report(gattClient, R.string.ga_gw_label_betaOption, null);
    }

    public static void reportDevicePage(GattClient gattClient) {
        report(gattClient, R.string.ga_gw_action_device_page, null);
    }

    /**
     * Always sends the first of the two literal on/off strings used by reportBluetoothHeadset. No
     * off state is reported.
     */
    public static void reportObjectTrack(GattClient gattClient) {
        report(gattClient, R.string.ga_gw_action_objectTrack, "开启");
    }

    public static void reportGesture(GattClient gattClient, boolean enable) {
        report(gattClient, R.string.ga_gw_action_gesture, enable ? "开启" : "关闭");
    }

    /**
     * type goes to the labelRes overload and is looked up with getString, so callers must pass a
     * string resource ID, not a plain number. The null client makes the category come from
     * BluetoothHub.
     */
    public static void reportLiveFbOpen(int type) {
        report(null, R.string.ga_live_fb_action_open, type);
    }

    /**
     * Sends no label, only the stream duration as the numeric value. The category again comes from
     * the hub address.
     */
    public static void reportLiveFbClose(long second) {
        report(null, R.string.ga_live_fb_action_close, null, second);
    }

    public static void reportLiveFbDelete() {
        report(null, R.string.ga_live_fb_action_delete, null);
    }

    public static void reportLiveFbPublish() {
        report(null, R.string.ga_live_fb_action_publish, null);
    }

    /**
     * Mirrors reportLiveFbOpen: type must be a string resource ID.
     */
    public static void reportLiveYtOpen(int type) {
        report(null, R.string.ga_live_yt_action_open, type);
    }

    /**
     * Mirrors reportLiveFbClose: second is the numeric value, and the label is null.
     */
    public static void reportLiveYtClose(long second) {
        report(null, R.string.ga_live_yt_action_close, null, second);
    }

    public static void reportLiveYtDelete() {
        report(null, R.string.ga_live_yt_action_delete, null);
    }

    public static void reportLiveYtPublish() {
        report(null, R.string.ga_live_yt_action_publish, null);
    }
}
