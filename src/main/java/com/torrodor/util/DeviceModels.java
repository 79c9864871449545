/*
 * Answers whether a Bluetooth device name or remote name belongs to a product model type, using a
 * fixed name table for each type. The name checks first require the name to be in ProductPrefs'
 * known device or remote list, so a name must pass both that list and the per-type table. The
 * Context and BluetoothDevice variants only resolve the name through
 * BleDeviceController.getDeviceName and delegate to the string checks. The remaining predicates
 * classify model type strings, or test a name, a GattClient label or the connected dock's label
 * against the FieBot dock or gimbal name sets.
 */
package com.torrodor.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.torrodor.ble.BleDeviceController;
import com.torrodor.ble.GattClient;

/**
 * 设备型号工具类
 * 判断设备型号、检查设备名称等功能
 */
public final class DeviceModels {

    /**
     * 判断是否匹配型号
     * @param modelType 型号类型（如 "Fiebot", "Gimbal" 等）
     * @param name 设备名称
     * @return 是否匹配
     */
    public static boolean isMatchingModel(String modelType, String name) {
        // An empty or null name, or one not in the known device list, returns false before
        // modelType is touched; once past this gate a null modelType throws NullPointerException.
        // The list check uses List.contains, which compares with equals, so the equalsIgnoreCase
        // tests below only widen matches for spellings already in the list exactly.
        if (!TextUtils.isEmpty(name) && ProductPrefs.isKnownDevice(name)) {
            // Fiebot 型号匹配
            if (modelType.equals("Fiebot") && (
                    name.equals("FieBot-Dock2L") ||
                            name.equals("FieBot-Dock") ||
                            name.equals("FieBot-Dock2") ||
                            name.equalsIgnoreCase("FieBot-DockL1"))) {
                // The Fiebot and Fiebot2L types accept the same four dock names, so any FieBot
                // dock matches either type.
                return true;
            }
            // Fiebot2L 型号匹配
            else if (modelType.equals("Fiebot2L") && (
                    name.equals("FieBot-Dock2L") ||
                            name.equals("FieBot-Dock") ||
                            name.equals("FieBot-Dock2") ||
                            name.equalsIgnoreCase("FieBot-DockL1"))) {
                return true;
            }
            // Gimbal 型号匹配
            else if ((modelType.equals("Gimbal") || modelType.equals("Gimbal_NoRemote")) && (
                    name.equalsIgnoreCase("Gimbal-Dock") ||
                            name.equalsIgnoreCase("AFI") ||
                            name.equalsIgnoreCase("GIMBAL_22") ||
                            name.equalsIgnoreCase("Gimbal-Dock2") ||
                            name.equalsIgnoreCase("SwiftCam-Live") ||
                            name.equalsIgnoreCase("RK-S8") ||
                            name.equalsIgnoreCase("SP-G6") ||
                            name.equalsIgnoreCase("PinChuang") ||
                            name.equalsIgnoreCase("wewow") ||
                            name.equalsIgnoreCase("sunfly") ||
                            name.equalsIgnoreCase("SUNFLY") ||
                            name.equalsIgnoreCase("AFI-V3") ||
                            name.equalsIgnoreCase("ZMO-GIMBAL"))) {
                // Both Gimbal and Gimbal_NoRemote accept this set, all compared ignoring case; it
                // is the same set that isGimbalModel checks.
                return true;
            }
            // Gimbal-D1 型号匹配
            else if (modelType.equals("Gimbal-D1") && name.equals("Gimbal-D1")) {
                // Gimbal-D1 matches only its own exact name, case-sensitive, whereas
                // isGimbalOrD1Model ignores case.
                return true;
            }
            // Genie 型号匹配
            else if (modelType.equals("Genie_Ading") && name.equals("Genie-Dock")) {
                // Genie-Dock matches Genie_Ading, Genie_QinAiPai, Genie_FollowMe, SR04 and
                // Genie_Hv alike, so the name alone cannot tell these types apart.
                return true;
            }
            else if (modelType.equals("Genie_QinAiPai") && name.equals("Genie-Dock")) {
                return true;
            }
            else if (modelType.equals("Genie_FollowMe") && name.equals("Genie-Dock")) {
                return true;
            }
            else if (modelType.equals("SR04") && name.equals("Genie-Dock")) {
                return true;
            }
            else if (modelType.equals("Genie_Hv") && (
                    name.equals("Genie-Dock") ||
                            name.equals("GenieIR-Dock") ||
                            name.equals("Genie-Dock3"))) {
                // Genie_Hv also accepts the GenieIR names, so GenieIR-Dock and Genie-Dock3 match
                // both Genie_Hv and GenieIR.
                return true;
            }
            // GenieIR 型号匹配
            else if (modelType.equals("GenieIR") && (
                    name.equals("GenieIR-Dock") ||
                            name.equals("Genie-Dock3"))) {
                return true;
            }
            // GenieRF 型号匹配
            else if (modelType.equals("GenieRF") && (
                    name.equals("Genie-Dock2") ||
                            name.equals("X Selfie-Dock") ||
                            name.equals("Picbot-Dock") ||
                            name.equals("Picbot-Dock-BLE") ||
                            name.equals(" Picbot-Dock-BLE") ||
                            name.equals("FM360-Dock") ||
                            name.equals("S-photo-S") ||
                            name.equals("FieBot-Dock2L") ||
                            name.equalsIgnoreCase("FieBot-DockL1") ||
                            name.equals("FieBot-Dock") ||
                            name.equals("SP-G7"))) {
                // GenieRF shares FieBot-Dock, FieBot-Dock2L and FieBot-DockL1 with the Fiebot
                // types but not FieBot-Dock2; the Picbot BLE name is accepted with and without a
                // leading space.
                return true;
            }
            // A-Fu 型号匹配
            else if ((modelType.equals("A-Fu") || modelType.equals("A-Fu")) && (
                    name.equals("Genie-AFu2") ||
                            name.equals("A-Fu"))) {
                // Genie-AFu2 and A-Fu both belong to the A-Fu type.
                return true;
            }
            // Selfie-Stick 型号匹配
            else if (modelType.equals("Selfie-Stick") && (
                    name.equals("Stick-Robot") ||
                            name.equals("WONEW BR17-BLE") ||
                            name.equals("Wonew BR17-BLE") ||
                            name.equals("Smart SelfieStick") ||
                            name.equals("Lumi Elfi") ||
                            name.equals("Selfie_Stick_BLE") ||
                            name.equals("Stick-RobotS") ||
                            name.equals("i-Smile_BLE"))) {
                // Selfie-Stick and Stick-Agan accept the same eight stick names, all
                // case-sensitive, so WONEW and Wonew appear as separate spellings.
                return true;
            }
            // Stick-Agan 型号匹配
            else if (modelType.equals("Stick-Agan") && (
                    name.equals("Stick-Robot") ||
                            name.equals("WONEW BR17-BLE") ||
                            name.equals("Wonew BR17-BLE") ||
                            name.equals("Smart SelfieStick") ||
                            name.equals("Lumi Elfi") ||
                            name.equals("Selfie_Stick_BLE") ||
                            name.equals("Stick-RobotS") ||
                            name.equals("i-Smile_BLE"))) {
                return true;
            }
        }
        // Reached for names outside the known list, or when no type's table contains the name,
        // which includes any unrecognised modelType.
        return false;
    }

    /**
     * 判断设备是否匹配
     * @param context 上下文
     * @param modelType 型号类型
     * @param device 蓝牙设备
     * @return 是否匹配
     */
    public static boolean isMatchingDevice(Context context, String modelType, BluetoothDevice device) {
        // A null device gives false without calling getDeviceName.
        if (device != null) {
            String deviceName = BleDeviceController.getDeviceName(context, device);
            // If the resolved name is null or empty, the gate in isMatchingModel returns false.
            return isMatchingModel(modelType, deviceName);
        } else {
            return false;
        }
    }

    /**
     * 判断遥控器是否匹配
     * @param modelType 型号类型
     * @param remoteName 遥控器名称
     * @return 是否匹配
     */
    public static boolean isRemoteModel(String modelType, String remoteName) {
        // Same gate as isMatchingModel, but against the known remote list. Fiebot, Gimbal,
        // Gimbal-D1 and the five Genie-Rmt types can return true; Gimbal_NoRemote, GenieIR,
        // GenieRF, A-Fu, Selfie-Stick and Stick-Agan end in false for every remote name.
        if (!TextUtils.isEmpty(remoteName) && ProductPrefs.isKnownRemote(remoteName)) {
            // Fiebot 遥控器匹配
            if (modelType.equals("Fiebot") && (
                    remoteName.equals("FieBot-Rmt") ||
                            remoteName.equals("FieBot-Rmt2"))) {
                return true;
            }
            // Fiebot2L 遥控器匹配
            else if (modelType.equals("Fiebot2L") && remoteName.equals("")) {
                return true;
            }
            // Gimbal_NoRemote 无遥控器
            else if (modelType.equals("Gimbal_NoRemote")) {
                // The type names in these branches differ, so placing this check before the Gimbal
                // branch does not change any result.
                return false;
            }
            // Gimbal / Gimbal-D1 遥控器匹配
            else if ((modelType.equals("Gimbal") || modelType.equals("Gimbal-D1")) && (
                    remoteName.equals("Gimbal-Remote") ||
                            remoteName.equals("FieBot-Rmt") ||
                            remoteName.equals("Genie-Rmt") ||
                            remoteName.equals("FieBot-Rmt2"))) {
                // Gimbal and Gimbal-D1 accept the FieBot and Genie remotes as well as
                // Gimbal-Remote, so Genie-Rmt matches these two types and the Genie types below.
                return true;
            }
            // Genie 遥控器匹配
            else if (modelType.equals("Genie_Ading") && remoteName.equals("Genie-Rmt")) {
                return true;
            }
            else if (modelType.equals("Genie_QinAiPai") && remoteName.equals("Genie-Rmt")) {
                return true;
            }
            else if (modelType.equals("Genie_FollowMe") && remoteName.equals("Genie-Rmt")) {
                return true;
            }
            else if (modelType.equals("SR04") && remoteName.equals("Genie-Rmt")) {
                return true;
            }
            else if (modelType.equals("Genie_Hv") && remoteName.equals("Genie-Rmt")) {
                return true;
            }
            // GenieIR 遥控器匹配
            else if (modelType.equals("GenieIR")) {
                return false;
            }
            // GenieRF 遥控器匹配
            else if (modelType.equals("GenieRF")) {
                return false;
            }
            // Selfie-Stick 遥控器匹配
            else if (modelType.equals("Selfie-Stick") && (
                    remoteName.equals("Stick-Robot") ||
                            remoteName.equals("WONEW BR17-BLE") ||
                            remoteName.equals("Wonew BR17-BLE") ||
                            remoteName.equals("Smart SelfieStick") ||
                            remoteName.equals("Lumi Elfi") ||
                            remoteName.equals("Selfie_Stick_BLE") ||
                            remoteName.equals("Stick-RobotS") ||
                            remoteName.equals("i-Smile_BLE"))) {
                // The stick names are recognised here but still give false, as does any other name
                // for these two types.
                return false;
            }
            // Stick-Agan 遥控器匹配
            else if (modelType.equals("Stick-Agan") && (
                    remoteName.equals("Stick-Robot") ||
                            remoteName.equals("WONEW BR17-BLE") ||
                            remoteName.equals("Wonew BR17-BLE") ||
                            remoteName.equals("Smart SelfieStick") ||
                            remoteName.equals("Lumi Elfi") ||
                            remoteName.equals("Selfie_Stick_BLE") ||
                            remoteName.equals("Stick-RobotS") ||
                            remoteName.equals("i-Smile_BLE"))) {
                return false;
            }
        }
        return false;
    }

    /**
     * 判断遥控器设备是否匹配
     * @param context 上下文
     * @param modelType 型号类型
     * @param device 蓝牙设备
     * @return 是否匹配
     */
    public static boolean isRemoteDevice(Context context, String modelType, BluetoothDevice device) {
        // A null device gives false; otherwise the resolved name goes through isRemoteModel and
        // its known remote list.
        if (device != null) {
            String remoteName = BleDeviceController.getDeviceName(context, device);
            return isRemoteModel(modelType, remoteName);
        } else {
            return false;
        }
    }

    /**
     * 判断型号类型是否属于 Fiebot、Fiebot2L、Gimbal、Gimbal-D1、Genie_Ading、Genie_QinAiPai、
     * Genie_FollowMe、SR04 或 Genie_Hv
     * @param modelType 型号类型
     * @return 是否属于上述型号
     */
    public static boolean isKnownModelType(String modelType) {
        // Nine types return true, Fiebot2L among them; every other string, including
        // Gimbal_NoRemote, GenieIR and GenieRF, falls to the chain below, where each branch
        // returns false. A null modelType throws NullPointerException.
        if (modelType.equals("Fiebot") ||
                modelType.equals("Gimbal") ||
                modelType.equals("Gimbal-D1") ||
                modelType.equals("Genie_Ading") ||
                modelType.equals("Genie_QinAiPai") ||
                modelType.equals("Genie_FollowMe") ||
                modelType.equals("SR04") ||
                modelType.equals("Fiebot2L") ||
                modelType.equals("Genie_Hv")) {
            return true;
        }

        if (modelType.equals("Fiebot2L")) {
            return false;
        } else if (modelType.equals("Gimbal_NoRemote")) {
            return false;
        } else if (modelType.equals("GenieIR")) {
            return false;
        } else if (modelType.equals("GenieRF")) {
            return false;
        } else {
            return false;
        }
    }

    /**
     * 判断型号类型是否不属于 Fiebot2L、Gimbal_NoRemote、GenieIR、GenieRF、A-Fu、Selfie-Stick、Stick-Agan
     * @param modelType 型号类型
     * @return 是否不属于上述型号
     */
    public static boolean isPlainModelType(String modelType) {
        // Unlike isKnownModelType, this leaves out Fiebot2L and treats unlisted strings as plain:
        // "Fiebot2L" gives false here but true there, and "Foo" gives true here but false there. A
        // null modelType throws NullPointerException.
        if (modelType.equals("Fiebot") ||
                modelType.equals("Gimbal") ||
                modelType.equals("Gimbal-D1") ||
                modelType.equals("Genie_Ading") ||
                modelType.equals("Genie_QinAiPai") ||
                modelType.equals("Genie_FollowMe") ||
                modelType.equals("SR04") ||
                modelType.equals("Genie_Hv")) {
            return true;
        }
        if (modelType.equals("Fiebot2L")) {
            return false;
        } else if (modelType.equals("Gimbal_NoRemote")) {
            return false;
        } else if (modelType.equals("GenieIR")) {
            return false;
        } else if (modelType.equals("GenieRF")) {
            return false;
        }
        // Only the seven types named in the false checks return false; any string not named in
        // this method returns true.
        return !modelType.equals("A-Fu") &&
                !modelType.equals("A-Fu") &&
                !modelType.equals("Selfie-Stick") &&
                !modelType.equals("Stick-Agan");
    }


    /**
     * 判断是否为 FieBot Dock 设备
     * @param manager 设备控制器
     * @return 是否为 FieBot Dock
     */
    public static boolean isDockDevice(BleDeviceController manager) {
        // Needs a non-null controller whose dock manager reports connected; a disconnected dock
        // gives false even when its label is a FieBot name.
        if (manager != null && manager.getDockManager().connected) {
            String deviceName = manager.getDockManager().getLabel();
            if (deviceName != null && deviceName.length() > 0) {
                // Same four names as isFieBotDock, with only FieBot-DockL1 compared ignoring case.
                return deviceName.equals("FieBot-Dock") ||
                        deviceName.equals("FieBot-Dock2L") ||
                        deviceName.equals("FieBot-Dock2") ||
                        deviceName.equalsIgnoreCase("FieBot-DockL1");
            }
        }
        return false;
    }

    /**
     * 判断设备名称是否为 FieBot Dock
     * @param deviceName 设备名称
     * @return 是否为 FieBot Dock
     */
    public static boolean isFieBotDock(String deviceName) {
        // Calling equals on the constants makes a null name give false instead of throwing.
        return "FieBot-Dock".equals(deviceName) ||
                "FieBot-Dock2L".equals(deviceName) ||
                "FieBot-Dock2".equals(deviceName) ||
                "FieBot-DockL1".equalsIgnoreCase(deviceName);
    }

    /**
     * 判断是否为 Gimbal 设备名称
     * @param deviceName 设备名称
     * @return 是否为 Gimbal
     */
    public static boolean isGimbalModel(String deviceName) {
        // Every comparison ignores case and starts from the constant, so a null name gives false.
        return "Gimbal-Dock".equalsIgnoreCase(deviceName) ||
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
                "ZMO-GIMBAL".equalsIgnoreCase(deviceName);
    }

    /**
     * 判断 GattClient 是否为 Gimbal 设备
     * @param record GattClient 客户端
     * @return 是否为 Gimbal
     */
    public static boolean isGimbalRecord(GattClient record) {
        // A null record gives false; a non-null record's label goes to isGimbalModel, which also
        // returns false for a null label.
        return record != null ? isGimbalModel(record.getLabel()) : false;
    }

    /**
     * 判断是否为 Picbot BLE 设备
     * @param record GattClient 客户端
     * @return 是否为 Picbot BLE
     */
    public static boolean isPicbotBleRecord(GattClient record) {
        // Unlike the other record checks there is no null test, so the record and its label must
        // be non-null. Both the plain name and the one with a leading space match.
        return record.getLabel().equals(" Picbot-Dock-BLE") || record.getLabel().equals("Picbot-Dock-BLE");
    }

    /**
     * 判断设备名称是否为 Gimbal 或 D1
     * @param deviceName 设备名称
     * @return 是否为 Gimbal 或 D1
     */
    public static boolean isGimbalOrD1Model(String deviceName) {
        // The isGimbalModel names plus Gimbal-D1, all ignoring case, so "gimbal-d1" matches here
        // though the Gimbal-D1 check in isMatchingModel is exact.
        return "Gimbal-Dock".equalsIgnoreCase(deviceName) ||
                "AFI".equalsIgnoreCase(deviceName) ||
                "GIMBAL_22".equalsIgnoreCase(deviceName) ||
                "Gimbal-Dock2".equalsIgnoreCase(deviceName) ||
                "Gimbal-D1".equalsIgnoreCase(deviceName) ||
                "SwiftCam-Live".equalsIgnoreCase(deviceName) ||
                "RK-S8".equalsIgnoreCase(deviceName) ||
                "SP-G6".equalsIgnoreCase(deviceName) ||
                "PinChuang".equalsIgnoreCase(deviceName) ||
                "wewow".equalsIgnoreCase(deviceName) ||
                "sunfly".equalsIgnoreCase(deviceName) ||
                "SUNFLY".equalsIgnoreCase(deviceName) ||
                "AFI-V3".equalsIgnoreCase(deviceName) ||
                "ZMO-GIMBAL".equalsIgnoreCase(deviceName);
    }

    /**
     * 判断 GattClient 是否为 Gimbal 或 D1 设备
     * @param record GattClient 客户端
     * @return 是否为 Gimbal 或 D1
     */
    public static boolean isGimbalOrD1Record(GattClient record) {
        // A null record gives false, as in isGimbalRecord.
        return record != null ? isGimbalOrD1Model(record.getLabel()) : false;
    }
}
