/*
 * Reads app settings as strings from ConfigManager under the "Gw" group and turns them into typed
 * values. Flags are true only when the stored text is "true"; some flags ignore case and others
 * match exactly. Numbers fall back to fixed defaults when the text is empty or cannot be parsed,
 * and JSON arrays fall back to default lists. applySettings copies a subset of these values into
 * PreferenceStore, Flags and FaceView so other code can read them there. One instance, created
 * through InstanceHolder, holds the delegate and the cached live types.
 */
package com.torrodor.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.torrodor.camera.FaceView;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.Flags;
import com.torrodor.lib.PreferenceStore;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 配置管理器
 */
public final class AppConfig
{
    /**
     * Set once in the constructor and not null after it returns: either the class named in the
     * config or a plain DefaultConfigDelegate.
     */
    private DefaultConfigDelegate configDelegate;

    /**
     * Filled on the first getLiveTypes call and reused after that, so later changes to the
     * liveTypes key are not picked up.
     */
    private List<String> liveTypes;

    /**
     * Runs once, when InstanceHolder is first loaded. It uses reflection only when
     * CommonUtils.isClassAvailable accepts the name. Any loading error that is caught is printed,
     * and construction then falls through to the default delegate below.
     */
    private AppConfig()
    {
        String configDelegateClassName = getConfigValue("configDelegateClassName");
        if(CommonUtils.isClassAvailable(configDelegateClassName))
        {
            try
            {
                Class<?> clazz = Class.forName(configDelegateClassName);
                configDelegate = (DefaultConfigDelegate) clazz.newInstance();
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }
        }

        if(null == configDelegate)
        {
            configDelegate = new DefaultConfigDelegate();
        }
    }

    /**
     * Copies config values into the shared preference and static stores. Code that reads
     * PreferenceStore.defaultTrackingSpeed, Flags or FaceView.debugDraw gets configured values
     * only after this has run. Each call reads every key again.
     */
    public static void applySettings(Context context)
    {
        PreferenceStore.setTrackingSpeedCustom(context, isTrackingSpeedCustom());
        PreferenceStore.defaultTrackingSpeed = getDefTrackingSpeed();

        PreferenceStore.setFaceTrackingFrameSizeRatio(context, getFaceTrackingFrameSizeRatio());
        String defRemoteTimerSecString = getConfigValue("defRemoteTimerSec");
        // An empty or missing value gives 2 seconds. Text that is not a number throws
        // NumberFormatException, which this method does not catch.
        PreferenceStore.defaultCountDownSecRemote = !TextUtils.isEmpty(defRemoteTimerSecString) ? Integer.parseInt(defRemoteTimerSecString) : 2;

        Flags.enablePhotoScale = isEnablePhotoScale();
        Flags.supportBlueHeadset = isSupportBlueHeadset();//是否支持蓝牙耳机
        Flags.oppositeGimbal = isOppositeGimbal();

        // PicPreviewRatio is read as "W:H", so "4:3" stores width 4 and height 3. Any other number
        // of colon-separated parts leaves ratio null, and the stored size keeps its old value.
        int[] ratio = null;
        String ratioString = getConfigValue("PicPreviewRatio");
        String[] parts = ratioString.split(":");
        if(parts.length == 2)
        {
            ratio = new int[]{ Integer.valueOf(parts[0]), Integer.valueOf(parts[1]) };
        }
        if(null != ratio)
        {
            PreferenceStore.setPicPreviewSizeWidth(context, ratio[0]);
            PreferenceStore.setPicPreviewSizeHeight(context, ratio[1]);
        }

        // Face debug drawing follows the app's debug flag, not a config key.
        FaceView.debugDraw = WFApp.getInstance().isDebug();

        PreferenceStore.setFaceTrackingMultiLimit(context, getFaceTrackingMultiLimit());
        PreferenceStore.setFaceTrackingMultiLimitTake(context, "true".equalsIgnoreCase(getConfigValue("isFaceTrackingMultiLimitTake")));
    }

    /**
     * The holder pattern creates the instance on the first call, and class loading ensures it is
     * constructed only once, even across threads.
     */
    public static AppConfig getInstance()
    {
        return InstanceHolder.instance;
    }

    /**
     * 取得配置配置信息
     * @param key ConfigManager中的key
     * @return String 值
     */
    private static String getConfigValue(String key)
    {
        // Every getter reads through here, so each call fetches the value again. Only liveTypes is
        // cached.
        return ConfigManager.getInstance().getString("Gw", key);
    }

    //region Setting Panel
    public static boolean isStartSWFaceTrackingAuto()
    {
        return "true".equalsIgnoreCase(getConfigValue("isStartSWFaceTrackingAuto"));
    }

    public static boolean isSettingPop()
    {
        return "true".equalsIgnoreCase(getConfigValue("isSettingPop"));
    }

    public static boolean isConnectPop()
    {
        return "true".equalsIgnoreCase(getConfigValue("isConnectPop"));
    }

    public static boolean isFaceModeChoice()
    {
        return "true".equalsIgnoreCase(getConfigValue("isFaceModeChoice"));
    }

    /**
     * The device check runs before the config lookup, so that Asus model gets false whatever the
     * config says.
     */
    public static boolean isVideoFaceTrackingChoice()
    {
        // ASUS_Z00AD 不支持
        if(DeviceInfo.manufacturer.equalsIgnoreCase("Asus") && DeviceInfo.model.equalsIgnoreCase("ASUS_Z00AD"))
        {
            return false;
        }
        return "true".equalsIgnoreCase(getConfigValue("isVideoFaceTrackingChoice"));
    }

    public static boolean isFiebotFaceTrackingCustom()
    {
        return "true".equalsIgnoreCase(getConfigValue("isFiebotFaceTrackingCustom"));
    }

    public static boolean isStickFaceTrackingCustom()
    {
        return "true".equalsIgnoreCase(getConfigValue("isStickFaceTrackingCustom"));
    }

    /**
     * 设备升级
     */
    public static String getDeviceUpgradeClassName()
    {
        return getConfigValue("deviceUpgradeClassName");
    }

    /**
     * 是否是新的全景
     */
    public static boolean isNewPanorama()
    {
        return "true".equalsIgnoreCase(getConfigValue("isNewPanorama"));
    }
    //endregion

    //region Setting Activity
    public static String getGimbalSettingActivityClassName()
    {
        return getConfigValue("gimbalSettingActivityClassName");
    }

    /**
     * 是否在setting页面显示检查新版本按钮
     */
    public static boolean isSettingCheckVersion()
    {
        return "true".equals(getConfigValue("isSettingCheckVersion"));
    }
    //endregion

    /**
     * 是否点击拍照按钮时增加屏幕亮度
     */
    public static boolean isIncreaseScreenBrightness()
    {
        return "true".equals(getConfigValue("isIncreaseScreenBrightness"));
    }

    /**
     * 是否显示分辨率
     */
    public static boolean isShowResolution()
    {
        return "true".equals(getConfigValue("isShowResolution"));
    }

    /**
     * setting是否显示导航小帮助
     */
    public static boolean isSettingNavigation()
    {
        return "true".equals(getConfigValue("isSettingNavigation"));
    }

    public static int getStickTimerSecDef()
    {
        String tmp = getConfigValue("stickTimerSecDef");
        // An empty value gives 1. Text that is not a number throws.
        return !TextUtils.isEmpty(tmp) ? Integer.parseInt(tmp) : 1;
    }

    /**
     * Parses a JSON array of integers, so "[0,3,10]" gives [0,3,10]. Malformed JSON stops parsing,
     * and so does an element that is not an integer; elements read before the error are kept, so
     * "[5,"x"]" gives [5]. If nothing was read, the list becomes [0,1,2].
     */
    public static ArrayList<Integer> getStickTimerSecList()
    {
        ArrayList<Integer> secondList = new ArrayList<>();
        try
        {
            JSONArray array = new JSONArray(getConfigValue("stickTimerSec"));
            int size = array.length();
            if(size > 0)
            {
                for(int i = 0;i < size;i++)
                {
                    secondList.add(array.getInt(i));
                }
            }
        }
        catch (JSONException e) {}
        if(secondList.size() == 0)
        {
            //default is this
            secondList.add(0);
            secondList.add(1);
            secondList.add(2);
        }

        return secondList;
    }

    /**
     * A missing value or text that is not an integer gives 1, because Integer.parseInt throws
     * NumberFormatException for both.
     */
    public static int getFiebotVideoFastType()
    {
        int result = 1;
        try
        {
            result = Integer.parseInt(getConfigValue("fiebotVideoFastType"));
        }
        catch (NumberFormatException e) {}
        return result;
    }

    /**
     * A missing value or text that is not an integer gives 999.
     */
    public static int getVideoMoveFastPointMax()
    {
        int result = 999;
        try
        {
            result = Integer.parseInt(getConfigValue("videoMoveFastPointMax"));
        }
        catch (NumberFormatException e) {}
        return result;
    }

    /**
     * 打开视频窗口时是否自动选择是否需要自动跟踪
     */
    public static boolean isVideoFaceTrackingAuto()
    {
        return "true".equals(getConfigValue("isVideoFaceTrackingAuto"));
    }

    public static boolean isGimbalShowFaceTrackingErrorToast()
    {
        return "true".equals(getConfigValue("gimbalShowFaceTrackingErrorToast"));
    }

    public static boolean isGimbalDefaultCameraFacingBack()
    {
        return "true".equals(getConfigValue("gimbalDefaultCameraFacingBack"));
    }

    public static boolean isRotateAlertLinLay()
    {
        return "true".equals(getConfigValue("isRotateAlertLinLay"));
    }

    public static boolean isFlashLightDropDown()
    {
        return "true".equals(getConfigValue("isFlashLightDropDown"));
    }

    public static boolean isGimbalPanoramaRecoverCameraFacing()
    {
        return "true".equals(getConfigValue("isGimbalPanoramaRecoverCameraFacing"));
    }

    public static boolean isGimbalPrepareVideo()
    {
        return "true".equals(getConfigValue("isGimbalPrepareVideo"));
    }
    public static boolean isFiebotPrepareVideo()
    {
        return "true".equals(getConfigValue("isFiebotPrepareVideo"));
    }

    public static boolean isGimbalPrepareVideoFast()
    {
        return "true".equals(getConfigValue("isGimbalPrepareVideoFast"));
    }

    public static boolean isFiebotPrepareVideoFast()
    {
        return "true".equals(getConfigValue("isFiebotPrepareVideoFast"));
    }

    public static boolean isManualEnable()
    {
        return "true".equals(getConfigValue("isManualEnable"));
    }

    public static boolean isManualSetting()
    {
        return "true".equals(getConfigValue("isManualSetting"));
    }

    public static boolean isTrackingSpeedCustom()
    {
        return "true".equals(getConfigValue("isTrackingSpeedCustom"));
    }

    public static boolean isSettingTrackingSpeedCustom()
    {
        return "true".equals(getConfigValue("isSettingTrackingSpeedCustom"));
    }

    public static boolean isPopSettingTrackingSpeedCustom()
    {
        return "true".equals(getConfigValue("isPopSettingTrackingSpeedCustom"));
    }

    public static boolean isConnectRemote()
    {
        return "true".equals(getConfigValue("isConnectRemote"));
    }

    public static boolean isFiebotAutoStartFaceTracking()
    {
        return "true".equals(getConfigValue("isFiebotAutoStartFaceTracking"));
    }

    public static boolean isFaceTrackingFrameSizeRatioCustom()
    {
        return "true".equals(getConfigValue("isFaceTrackingFrameSizeRatioCustom"));
    }

    /**
     * 是否限制横屏全景（90/270 度不能开始水平全景）
     */
    public static boolean isOrientationRestricted()
    {
        return "true".equals(getConfigValue("isOrientationRestricted"));
    }

    public static boolean isObjectTrackingEnable()
    {
        return "true".equals(getConfigValue("isObjectTrackingEnable"));
    }

    /**
     * Text that is not a float gives 0.2, which applySettings then stores.
     */
    private static float getFaceTrackingFrameSizeRatio()
    {
        float result = 0.2F;
        try
        {
            result = Float.parseFloat(getConfigValue("faceTrackingFrameSizeRatio"));
        }
        catch (NumberFormatException e) {}
        return result;
    }

    /**
     * A missing value or text that is not an integer gives 0.
     */
    public static int getStickStartRotationCorrection()
    {
        try
        {
            return Integer.parseInt(getConfigValue("stickStartRotationCorrection"));
        }
        catch (NumberFormatException e) {}
        return 0;
    }

    /**
     * The configured speed is used only if getTrackingSpeedList contains it; otherwise the first
     * entry of the list is returned. For example, "5" with the list [0,1,2] gives 0. A missing
     * value starts as 1, which the default list contains, so the result is 1.
     */
    public static int getDefTrackingSpeed()
    {
        int result = 1;
        try
        {
            result = Integer.parseInt(getConfigValue("defTrackingSpeed"));
        }
        catch (NumberFormatException e) {}
        ArrayList<Integer> speedList = getTrackingSpeedList();
        if(speedList.contains(result))
        {
            return result;
        }
        else
        {
            return speedList.get(0);
        }
    }

    /**
     * Parses the same way as getStickTimerSecList: elements read before a JSON error are kept, and
     * an empty result becomes [0,1,2]. Because the list is never empty, getDefTrackingSpeed can
     * safely call get(0).
     */
    public static ArrayList<Integer> getTrackingSpeedList()
    {
        ArrayList<Integer> speedList = new ArrayList<>();
        String tmp = getConfigValue("trackingSpeedList");
        try
        {
            JSONArray array = new JSONArray(tmp);
            int size = array.length();
            for(int i = 0;i < size;i++)
            {
                speedList.add(array.getInt(i));
            }
        }
        catch (JSONException e) {}
        if(speedList.size() == 0)
        {
            speedList.add(0);
            speedList.add(1);
            speedList.add(2);
        }
        return speedList;
    }

    public static boolean isDoubleModeFrameOff()
    {
        return "true".equals(getConfigValue("isDoubleModeFrameOff"));
    }

    /**
     * An empty value gives 0, and other text that is not a number throws. getRemoteCaptureMode and
     * getDefMode follow the same rule.
     */
    public static int getStopVideoMode()
    {
        String tmp = getConfigValue("stopVideoMode");
        if(TextUtils.isEmpty(tmp))
        {
            return 0;
        }
        return Integer.parseInt(tmp);
    }

    public static int getRemoteCaptureMode()
    {
        String tmp = getConfigValue("remoteCaptureMode");
        if(TextUtils.isEmpty(tmp))
        {
            return 0;
        }
        return Integer.parseInt(tmp);
    }

    public static boolean isRemoteVideoPrepare()
    {
        return "true".equals(getConfigValue("isRemoteVideoPrepare"));
    }

    public static boolean isVideoFaceTrackingDefault()
    {
        return "true".equals(getConfigValue("videoFaceTrackingDefault"));
    }

    public static boolean isCustomSettingView()
    {
        return "true".equals(getConfigValue("isCustomSettingView"));
    }

    public static int getDefMode()
    {
        String tmp = getConfigValue("DefMode");
        if(TextUtils.isEmpty(tmp))
        {
            return 0;
        }
        return Integer.parseInt(tmp);
    }

    public static boolean isNoVideoAreaRotation()
    {
        return "true".equals(getConfigValue("isNoVideoAreaRotation"));
    }

    public static boolean isSupportBlueHeadset()
    {
        return "true".equals(getConfigValue("isSupportBlueHeadset"));
    }

    public static boolean isNotShowZoomSeekBar()
    {
        return "true".equals(getConfigValue("isNotShowZoomSeekBar"));
    }

    public static boolean isEnablePhotoScale()
    {
        return "true".equals(getConfigValue("isEnablePhotoScale"));
    }

    public static boolean isEnableBroadcastLive()
    {
        return "true".equals(getConfigValue("isEnableBroadcastLive"));
    }

    /**
     * Unlike the other getters, this is an instance method, because it caches its result in
     * liveTypes. A value such as "a,b" gives ["a","b"] as a fixed-size Arrays.asList list, so
     * callers cannot add or remove entries. An empty value gives an empty ArrayList.
     */
    public final List<String> getLiveTypes()
    {
        if(null == liveTypes)
        {
            String types = getConfigValue("liveTypes");
            if(TextUtils.isEmpty(types))
            {
                liveTypes = new ArrayList<>();
            }
            else
            {
                liveTypes = Arrays.asList(types.split(","));
            }
        }

        return liveTypes;
    }

    public static boolean isBetaOptionOpen()
    {
        return "true".equals(getConfigValue("isBetaOptionOpen"));
    }

    public static boolean isPopChooseVideoSpeed()
    {
        return "true".equals(getConfigValue("isPopChooseVideoSpeed"));
    }

    /**
     * The value is a comma-separated list, and the tag must equal one entry exactly: "A,B" matches
     * "B" but not " B" or "b".
     */
    public static boolean isSupportMoveFastDock(String dockTag)
    {
        return Arrays.asList(getConfigValue("supportMoveFastDocks").split(",")).contains(dockTag);
    }

    public static boolean isOppositeGimbal()
    {
        return "true".equals(getConfigValue("isOppositeGimbal"));
    }

    /**
     * An empty value gives 3. Text that is not an integer also gives 3, after the exception is
     * printed.
     */
    private static int getFaceTrackingMultiLimit()
    {
        String limit = getConfigValue("FaceTrackingMultiLimit");
        if (!TextUtils.isEmpty(limit))
        {
            try
            {
                return Integer.valueOf(limit);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }
        return 3;
    }

    /**
     * 是否开启关闭手动对焦
     */
    public static boolean isManualFocus()
    {
        return "true".equalsIgnoreCase(getConfigValue("isManualFocus"));
    }

    public static boolean isAdOpen()
    {
        return "true".equalsIgnoreCase(getConfigValue("isAdOpen"));
    }

    /**
     * 音频录制
     */
    public static boolean isSettingAudioRecord()
    {
        return "true".equalsIgnoreCase(getConfigValue("isSettingAudioRecord"));
    }

    //是否开启人脸框
    public static boolean isSettingFaceFrame()
    {
        return "true".equalsIgnoreCase(getConfigValue("isSettingFaceFrame"));
    }

    public static boolean isManualCamera()
    {
        return "true".equals(getConfigValue("isManualCamera"));
    }

    /**
     * 是否能隐藏Control
     */
    public static boolean isCanHideControl()
    {
        return "true".equals(getConfigValue("isCanHideControl"));
    }

    /**
     * Holds the single AppConfig. The static field is initialized the first time this class is
     * used, which happens through getInstance.
     */
    static final class InstanceHolder
    {
        static AppConfig instance = new AppConfig();
    }
}
