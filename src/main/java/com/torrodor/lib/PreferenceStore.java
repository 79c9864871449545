/*
 * Each getter opens the file and reads one key, falling back to a literal, a static field read at
 * call time, a default method or a caller value; each setter writes one key. The quality,
 * countdown, shutter, headset, exposure, timer and video-face-tracking setters use commit, which
 * blocks until the write finishes; the rest use apply, which updates memory at once and writes in
 * the background. No method checks ranges, so any int or float is stored as given.
 */
package com.torrodor.lib;

import android.content.Context;

/**
 * Typed accessors for the "TorroDor" preferences file, the same file CustomActivity uses for
 * brightness. A getter returns its default only while its key has never been written.
 */
public final class PreferenceStore {

	/**
	 * These fields are public and not final: reassigning one that a getter reads changes that
	 * getter's fallback for every later read of an unset key, while values already stored are
	 * unaffected.
	 */
	public static int defaultCountDownSecRemote = 2;
	public static boolean defaultShutterMuted = false;
	public static boolean defaultFaceTrackingMultiLimitTake = false;
	public static int defaultFaceTrackingMultiLimit = 3;
	public static int defaultVideoTrackingSensitivity = 1;
	public static int defaultTrackingSpeed = 1;
	public static boolean defaultChoiceVideoFaceTracking = false;
	public static boolean defaultFlagF = false;
	public static boolean defaultBluetoothHeadset = false;

	/**
	 * Index 0 when unset; the plain and _Front keys are stored separately, so the two qualities
	 * never affect each other.
	 */
	public static int getPictureQuality(Context context)
	{
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("Picture_Quality", 0);
	}

	public static void setPictureQuality(Context context, int pictureQuality)
	{
		// commit blocks the caller until the write finishes; its boolean result is dropped.
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("Picture_Quality", pictureQuality).commit();
	}

	public static int getPictureQualityFront(Context context)
	{
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("Picture_Quality_Front", 0);
	}

	public static void setPictureQualityFront(Context context, int pictureQualityFront)
	{
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("Picture_Quality_Front", pictureQualityFront).commit();
	}

	/**
	 * Video qualities mirror the picture ones: index 0 when unset, a separate _Front key, and a
	 * synchronous commit.
	 */
	public static int getVideoQuality(Context context)
	{
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("Video_Quality", 0);
	}

	public static void setVideoQuality(Context context, int videoQuality)
	{
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("Video_Quality", videoQuality).commit();
	}

	public static int getVideoQualityFront(Context context)
	{
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("Video_Quality_Front", 0);
	}

	public static void setVideoQualityFront(Context context, int videoQualityFront)
	{
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("Video_Quality_Front", videoQualityFront).commit();
	}

	public static int getCountDownSecFace(Context context)
	{
		// The literal 2 here is independent of defaultCountDownSecRemote, which also starts at 2
		// but can be reassigned.
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("Count_Down_Sec_Face", 2);
	}

	public static void setCountDownSecFace(Context context, int countDownSecFace)
	{
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("Count_Down_Sec_Face", countDownSecFace).commit();
	}

	public static int getCountDownSecRemote(Context context)
	{
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("Count_Down_Sec_Remote", defaultCountDownSecRemote);
	}

	public static void setCountDownSecRemote(Context context, int countDownSecRemote)
	{
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("Count_Down_Sec_Remote", countDownSecRemote).commit();
	}
	
	/**
	 * The "Shutter_Sound" key holds the muted flag exactly as the setter writes it, so true means
	 * muted, not sound on.
	 */
	public static boolean isShutterMuted(Context context){
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("Shutter_Sound", defaultShutterMuted);
	}
	
	public static void setShutterMuted(Context context, boolean mute){
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("Shutter_Sound", mute).commit();
	}
	
	/**
	 * Falls back to the literal true, so an unset headset setting reads true.
	 */
	public static boolean getBluetoothHeadset(Context context){
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("BluetoothHeadset", true);
	}
	
	public static void setBluetoothHeadset(Context context, boolean bluetoothheadset){
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("BluetoothHeadset", bluetoothheadset).commit();
	}
	
	/**
	 * Exposure falls back to 0; negative values are stored as given.
	 */
	public static int getExposureValue(Context context){
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("ExposureValue", 0);
	}
	
	public static void setExposureValue(Context context, int exposurevalue){
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("ExposureValue", exposurevalue).commit();
	}

	/**
	 * The caller passes the fallback, so two callers may see different values while the key is
	 * unset; after the first write all see the stored one.
	 */
	public static int getTimerSecNew(Context context, int defaultValue) {
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("TimerSecNew", defaultValue);
	}

	public static void setTimerSecNew(Context context, int timerSecNew) {
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("TimerSecNew", timerSecNew).commit();
	}

	/**
	 * Reads with defaultChoiceVideoFaceTracking, false unless reassigned; the setter commits
	 * synchronously.
	 */
	public static boolean isChoiceVideoFaceTracking(Context context) {
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("IsChoiceVideoFaceTracking", defaultChoiceVideoFaceTracking);
	}

	public static void setChoiceVideoFaceTracking(Context context, boolean isChoice) {
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("IsChoiceVideoFaceTracking", isChoice).commit();
	}

	/**
	 * Default midpoint offsets are (0.0, -0.1) for the H keys and (0.0, -0.375) for the V keys;
	 * methods return them fresh on each call.
	 */
	public static float defaultFaceTrackingMidpointHX() {
		return 0.0f;
	}

	public static float defaultFaceTrackingMidpointHY() {
		return -0.1f;
	}

	public static float defaultFaceTrackingMidpointVX() {
		return 0.0f;
	}

	public static float defaultFaceTrackingMidpointVY() {
		return -0.375f;
	}

	/**
	 * Offset setters use apply: a get right after sees the new value, but the file write may
	 * finish later.
	 */
	public static void setFaceTrackingMidpointHX(Context context, final float in) {
		//人脸追踪偏移(手机摆放成横向),x坐标
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_H_X", in).apply();
	}

	/**
	 * Y offsets are independent of X ones; each setter writes one coordinate only.
	 */
	public static void setFaceTrackingMidpointHY(Context context, final float in) {
		//人脸追踪偏移(手机摆放成横向),Y坐标
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_H_Y", in).apply();
	}

	/**
	 * Midpoint getters read floats and each falls back to the matching default method, e.g. HY
	 * gives -0.1 until setFaceTrackingMidpointHY runs.
	 */
	public static float getFaceTrackingMidpointHX(Context context) {
		//人脸追踪偏移(手机摆放成横向),x坐标
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_H_X", defaultFaceTrackingMidpointHX());
	}

	public static float getFaceTrackingMidpointHY(Context context) {
		//人脸追踪偏移(手机摆放成横向),Y坐标
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_H_Y", defaultFaceTrackingMidpointHY());
	}

	/**
	 * V setters write the _V_ keys and never touch the H pair.
	 */
	public static void setFaceTrackingMidpointVX(Context context, final float in) {
		//人脸追踪偏移(手机摆放成纵向),x坐标
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_V_X", in).apply();
	}

	public static void setFaceTrackingMidpointVY(Context context, final float in) {
		//人脸追踪偏移(手机摆放成纵向),Y坐标
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_V_Y", in).apply();
	}

	public static float getFaceTrackingMidpointVX(Context context) {
		//人脸追踪偏移(手机摆放成纵向),x坐标
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_V_X", defaultFaceTrackingMidpointVX());
	}

	/**
	 * Falls back to -0.375, the lowest of all the default offsets.
	 */
	public static float getFaceTrackingMidpointVY(Context context) {
		//人脸追踪偏移(手机摆放成纵向),Y坐标
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_V_Y", defaultFaceTrackingMidpointVY());
	}

	/**
	 * Stick defaults are (0.0, -0.1) for H and (0.0, -0.2) for V, so H matches the midpoint
	 * default while V differs from its -0.375.
	 */
	public static float defaultFaceTrackingStickHX() {
		return 0.00f;
	}

	public static float defaultFaceTrackingStickHY() {
		return -0.100f;
	}

	public static float defaultFaceTrackingStickVX() {
		return 0.00f;
	}

	public static float defaultFaceTrackingStickVY() {
		return -0.200f;
	}

	/**
	 * The Stick setters and getters use FaceTracking_Midpoint_Stick_* keys, kept apart from the
	 * plain midpoint keys, so changing one set leaves the other as it was.
	 */
	public static void setFaceTrackingMidpointStickHX(Context context, final float in) {
		//人脸追踪偏移(手机摆放成横向),x坐标
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_Stick_H_X", in).apply();
	}

	public static void setFaceTrackingMidpointStickHY(Context context, final float in) {
		//人脸追踪偏移(手机摆放成横向),Y坐标
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_Stick_H_Y", in).apply();
	}

	/**
	 * Falls back to defaultFaceTrackingStickHX, that is 0.0.
	 */
	public static float getFaceTrackingMidpointStickHX(Context context) {
		//人脸追踪偏移(手机摆放成横向),x坐标
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_Stick_H_X", defaultFaceTrackingStickHX());
	}

	public static float getFaceTrackingMidpointStickHY(Context context) {
		//人脸追踪偏移(手机摆放成横向),Y坐标
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_Stick_H_Y", defaultFaceTrackingStickHY());
	}

	public static void setFaceTrackingMidpointStickVX(Context context, final float in) {
		//人脸追踪偏移(手机摆放成纵向),x坐标
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_Stick_V_X", in).apply();
	}

	public static void setFaceTrackingMidpointStickVY(Context context, final float in) {
		//人脸追踪偏移(手机摆放成纵向),Y坐标
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_Stick_V_Y", in).apply();
	}

	public static float getFaceTrackingMidpointStickVX(Context context) {
		//人脸追踪偏移(手机摆放成纵向),x坐标
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_Stick_V_X", defaultFaceTrackingStickVX());
	}

	/**
	 * Falls back to -0.2 from defaultFaceTrackingStickVY.
	 */
	public static float getFaceTrackingMidpointStickVY(Context context) {
		//人脸追踪偏移(手机摆放成纵向),Y坐标
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_Stick_V_Y", defaultFaceTrackingStickVY());
	}

	/**
	 * Speed and its custom flag are separate keys; setting a speed does not set
	 * Tracking_Speed_Custom, which reads false until written.
	 */
	public static void setTrackingSpeed(Context context, int in) {
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("Tracking_Speed", in).apply();
	}

	/**
	 * Falls back to defaultTrackingSpeed, 1 unless reassigned.
	 */
	public static int getTrackingSpeed(Context context) {
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("Tracking_Speed", defaultTrackingSpeed);
	}
	
	public static boolean isTrackingSpeedCustom(Context context){
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("Tracking_Speed_Custom", false);
	}
	
	public static void setTrackingSpeedCustom(Context context, boolean isCustom){
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("Tracking_Speed_Custom", isCustom).apply();
	}

	/**
	 * Ratio falls back to 0.2 when never written.
	 */
	public static float getFaceTrackingFrameSizeRatio(Context context) {
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Frame_Size_Ratio", 0.2f);
	}
	
	public static void setFaceTrackingFrameSizeRatio(Context context, float in) {
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Frame_Size_Ratio", in).apply();
	}

	/**
	 * Falls back to the literal false rather than a static default field.
	 */
	public static boolean isChoiceVideoObjectTracking(Context context) {
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("IsChoiceVideoObjectTracking", false);
	}

	/**
	 * Width and height are stored apart: unset they read 16 and 9, and setting only one leaves the
	 * other at its stored or default value.
	 */
	public static void setPicPreviewSizeWidth(Context context, int in) {
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("PicPreviewSize_Width", in).apply();
	}

	public static int getPicPreviewSizeWidth(Context context) {
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("PicPreviewSize_Width", 16);
	}

	public static void setPicPreviewSizeHeight(Context context, int in) {
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("PicPreviewSize_Height", in).apply();
	}

	public static int getPicPreviewSizeHeight(Context context) {
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("PicPreviewSize_Height", 9);
	}
	
	public static void setVideoTrackingSensitivity(Context context, int in) {
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("VideoTrackingSensitivity", in).apply();
	}

	/**
	 * Falls back to defaultVideoTrackingSensitivity, 1 unless reassigned.
	 */
	public static int getVideoTrackingSensitivity(Context context) {
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("VideoTrackingSensitivity", defaultVideoTrackingSensitivity);
	}
	
	/**
	 * The limit and its FaceTrackingMultiLimitTake flag are independent keys; unset they read 3
	 * and false from the static defaults.
	 */
	public static void setFaceTrackingMultiLimit(Context context, int in) {
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("FaceTrackingMultiLimit", in).apply();
	}
	
	public static int getFaceTrackingMultiLimit(Context context) {
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("FaceTrackingMultiLimit", defaultFaceTrackingMultiLimit);
	}
	
	public static void setFaceTrackingMultiLimitTake(Context context, boolean in) {
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("FaceTrackingMultiLimitTake", in).apply();
	}
	
	/**
	 * Falls back to defaultFaceTrackingMultiLimitTake, false at start.
	 */
	public static boolean isFaceTrackingMultiLimitTake(Context context) {
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("FaceTrackingMultiLimitTake", defaultFaceTrackingMultiLimitTake);
	}
	
	/**
	 * Falls back to true for the SPkey_VideoFocusContinuous key.
	 */
	public static boolean isVideoFocusContinuous(Context context){
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("SPkey_VideoFocusContinuous", true);
	}
	
	/**
	 * The AE, NS and AG flags each read true until written false, each under its own
	 * SPkey_AudioRecord_ key.
	 */
	public static boolean isAudioRecordAE(Context context){
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("SPkey_AudioRecord_AE", true);
	}
	
	/**
	 * apply updates memory at once, so isAudioRecordAE sees the new flag immediately.
	 */
	public static void setAudioRecordAE(Context context, boolean isOn){
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("SPkey_AudioRecord_AE", isOn).apply();
	}
	
	public static boolean isAudioRecordNS(Context context){
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("SPkey_AudioRecord_NS", true);
	}
	
	public static void setAudioRecordNS(Context context, boolean isOn){
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("SPkey_AudioRecord_NS", isOn).apply();
	}
	
	public static boolean isAudioRecordAG(Context context){
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("SPkey_AudioRecord_AG", true);
	}
	
	public static void setAudioRecordAG(Context context, boolean isOn){
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("SPkey_AudioRecord_AG", isOn).apply();
	}
	
	/**
	 * The face-frame flag also falls back to true.
	 */
	public static boolean isFaceFrame(Context context){
		return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("SPkey_FaceFrame", true);
	}
	
	public static void setFaceFrame(Context context, boolean isOn){
		context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("SPkey_FaceFrame", isOn).apply();
	}
}
