/*
 * Stores the chosen product type as a string in the private SharedPreferences file "ALLProj" under
 * "ChoiceProduct" and answers family questions about that choice or about any product string.
 * mapDeviceToProduct turns a device name into a single product type. The known device and remote
 * lists that it and DeviceModels gate on live in static fields, filled from BleDeviceController's
 * name arrays on first use unless a setter has supplied a non-empty list.
 */
package com.torrodor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrodor.ble.BleDeviceController;

import java.util.Arrays;
import java.util.List;

/**
 * 产品偏好工具类
 * 管理选择的产品、设备型号列表等信息
 */
public final class ProductPrefs {
    private static boolean ready;
    private static List<String> deviceList;
    private static List<String> remoteList;

    /**
     * 获取当前选择的产品
     * @param context 上下文
     * @return 选择的产品
     */
    public static String getChoiceProduct(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ALLProj", Context.MODE_PRIVATE);
        // Returns the empty string when nothing has been stored, which makes every is...Choice
        // check false.
        return sharedPreferences.getString("ChoiceProduct", "");
    }

    /**
     * 设置选择的产品
     * @param context 上下文
     * @param product 产品名称
     */
    public static void setChoiceProduct(Context context, String product) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ALLProj", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getChoiceProduct already sees the new value.
        sharedPreferences.edit().putString("ChoiceProduct", product).apply();
    }

    /**
     * 是否选择了 Gimbal 或 Gimbal_NoRemote
     * @param context 上下文
     * @return 是否为 Gimbal 系列
     */
    public static boolean isGimbalChoice(Context context) {
        String product = getChoiceProduct(context);
        // Narrower than isGimbalFamilyChoice: a stored Gimbal-D1 gives false here.
        return "Gimbal".equals(product) || "Gimbal_NoRemote".equals(product);
    }

    /**
     * 是否选择了 Gimbal 系列（包括 Gimbal、Gimbal-D1、Gimbal_NoRemote）
     * @param context 上下文
     * @return 是否为 Gimbal 系列
     */
    public static boolean isGimbalFamilyChoice(Context context) {
        return isGimbalFamilyProduct(getChoiceProduct(context));
    }

    /**
     * 判断产品是否为 Gimbal 系列
     * @param product 产品名称
     * @return 是否为 Gimbal 系列
     */
    public static boolean isGimbalFamilyProduct(String product) {
        // Calling equals on the constants makes a null product give false.
        return "Gimbal".equals(product) || "Gimbal-D1".equals(product) || "Gimbal_NoRemote".equals(product);
    }

    /**
     * 判断产品是否为 Gimbal-D1
     * @param product 产品名称
     * @return 是否为 Gimbal-D1
     */
    public static boolean isGimbalD1Product(String product) {
        return "Gimbal-D1".equals(product);
    }

    /**
     * 是否选择了 FieBot 系列
     * @param context 上下文
     * @return 是否为 FieBot 系列
     */
    public static boolean isFieBotChoice(Context context) {
        return isFieBotProduct(getChoiceProduct(context));
    }

    /**
     * 判断产品是否为 FieBot 系列
     * @param product 产品名称
     * @return 是否为 FieBot 系列
     */
    public static boolean isFieBotProduct(String product) {
        return "Fiebot".equals(product) || "Fiebot2L".equals(product);
    }

    /**
     * 是否选择了自拍杆系列
     * @param context 上下文
     * @return 是否为自拍杆系列
     */
    public static boolean isSelfieStickChoice(Context context) {
        return isSelfieStickProduct(getChoiceProduct(context));
    }

    /**
     * 判断产品是否为自拍杆系列
     * @param product 产品名称
     * @return 是否为自拍杆系列
     */
    public static boolean isSelfieStickProduct(String product) {
        return "Selfie-Stick".equals(product) || "Stick-Agan".equals(product);
    }

    /**
     * 根据设备名称映射到产品
     * @param deviceName 设备名称
     * @return 产品名称
     */
    public static String mapDeviceToProduct(String deviceName) {
        // Names missing from the known device list give null, so callers must handle a null
        // product.
        if (isKnownDevice(deviceName)) {
            if ("FieBot-Dock".equals(deviceName)) {
                // Only the exact name FieBot-Dock maps to Fiebot; the other FieBot dock names
                // reach the Fiebot2L branch further down.
                return "Fiebot";
            } else if ("Gimbal-Dock".equalsIgnoreCase(deviceName) ||
                    "AFI".equalsIgnoreCase(deviceName) ||
                    "GIMBAL_22".equalsIgnoreCase(deviceName) ||
                    "Gimbal-Dock2".equalsIgnoreCase(deviceName) ||
                    "SwiftCam-Live".equalsIgnoreCase(deviceName) ||
                    "RK-S8".equalsIgnoreCase(deviceName) ||
                    "SP-G6".equalsIgnoreCase(deviceName) ||
                    "PinChuang".equalsIgnoreCase(deviceName) ||
                    "wewow".equalsIgnoreCase(deviceName) ||
                    "sunfly".equalsIgnoreCase(deviceName) ||
                    "SUNFLY".equalsIgnoreCase(deviceName) ||
                    "AFI-V3".equalsIgnoreCase(deviceName) ||
                    "ZMO-GIMBAL".equalsIgnoreCase(deviceName)) {
                // The case-insensitive tests only add matches for spellings that are in the known
                // list exactly, because isKnownDevice uses contains.
                return "Gimbal";
            } else if ("Genie-Dock".equals(deviceName)) {
                // Genie-Dock matches five types in DeviceModels.isMatchingModel, but this mapping
                // picks Genie_Ading.
                return "Genie_Ading";
            } else if ("GenieIR-Dock".equals(deviceName) || "Genie-Dock3".equals(deviceName)) {
                return "GenieIR";
            } else if ("Genie-AFu2".equals(deviceName) || "A-Fu".equals(deviceName)) {
                return "A-Fu";
            } else if ("Stick-Robot".equals(deviceName) ||
                    "WONEW BR17-BLE".equals(deviceName) ||
                    "Wonew BR17-BLE".equals(deviceName) ||
                    "Smart SelfieStick".equals(deviceName) ||
                    "Lumi Elfi".equals(deviceName) ||
                    "Selfie_Stick_BLE".equals(deviceName) ||
                    "Stick-RobotS".equals(deviceName) ||
                    "i-Smile_BLE".equals(deviceName)) {
                return "Selfie-Stick";
            } else if ("Genie-Dock2".equals(deviceName) ||
                    "X Selfie-Dock".equals(deviceName) ||
                    "Picbot-Dock".equals(deviceName) ||
                    "Picbot-Dock-BLE".equals(deviceName) ||
                    " Picbot-Dock-BLE".equals(deviceName) ||
                    "FM360-Dock".equals(deviceName) ||
                    "S-photo-S".equals(deviceName) ||
                    "SP-G7".equals(deviceName)) {
                // The FieBot dock names that DeviceModels also accepts for GenieRF are not in this
                // list, so they map to Fiebot or Fiebot2L instead.
                return "GenieRF";
            } else if ("FieBot-Dock2L".equals(deviceName) ||
                    "FieBot-Dock2".equals(deviceName) ||
                    "FieBot-DockL1".equalsIgnoreCase(deviceName)) {
                return "Fiebot2L";
            } else if ("Gimbal-D1".equals(deviceName)) {
                return "Gimbal-D1";
            }
        }
        // Also reached for a known name that no branch above maps.
        return null;
    }

    /**
     * 是否是已知的设备
     * @param deviceName 设备名称
     * @return 是否为已知设备
     */
    public static boolean isKnownDevice(String deviceName) {
        // A null or empty list is replaced by the defaults, so passing null or an empty list to
        // setDeviceList restores the default names on the next check.
        if (deviceList == null || deviceList.size() == 0) {
            // Arrays.asList gives a fixed-size list backed by the array.
            deviceList = Arrays.asList(BleDeviceController.DOCK_DEVICE_NAMES);
        }
        return deviceList.contains(deviceName);
    }

    /**
     * 设置设备列表
     * @param list 设备列表
     */
    public static void setDeviceList(List<String> list) {
        // The list is kept as given, not copied, so later changes to it by the caller change what
        // isKnownDevice accepts.
        deviceList = list;
    }

    /**
     * 是否是已知的遥控器
     * @param remoteName 遥控器名称
     * @return 是否为已知遥控器
     */
    public static boolean isKnownRemote(String remoteName) {
        // Same lazy default rule as isKnownDevice, using the remote name array.
        if (remoteList == null || remoteList.size() == 0) {
            remoteList = Arrays.asList(BleDeviceController.REMOTE_DEVICE_NAMES);
        }
        return remoteList.contains(remoteName);
    }

    /**
     * 设置遥控器列表
     * @param list 遥控器列表
     */
    public static void setRemoteList(List<String> list) {
        // Kept without copying; null or empty falls back to the defaults on the next isKnownRemote
        // call.
        remoteList = list;
    }
}
