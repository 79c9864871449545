/*
 * Holds one recording setting (name, frame size, frame rate, encoder preset, audio sample rate and
 * channel count), plus static helpers that build profiles for a camera. getSupportedMediaProfiles
 * matches fixed resolutions against preview sizes and, as a side effect, replaces the shared
 * short-video profile. Frame rates are read from the private "data" SharedPreferences under
 * "Rate_" plus the height, with a device-dependent default. setPresetByProNext steps a preset to a
 * faster one and stores it under "Preset_" plus the height, while getPresetByPro returns
 * "ultrafast" for every height.
 */
package com.galnovio.media.record;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class MediaProfile implements Cloneable {
    private String name;
    private int width;
    private int height;
    private int rate;
    private String preset;
    private int sampleRate;
    private int channels;

    /**
     * Starts as 480x320 at 17 fps with the "veryfast" preset. It is replaced only when
     * getSupportedMediaProfiles finds one of four preview sizes, and otherwise keeps its last
     * value across calls.
     */
    private static MediaProfile mShortMediaProfile = new MediaProfile("320P", 480, 320, 17, "veryfast", 44100, 2);

    public MediaProfile(String name, int width, int height, int rate, String preset, int sampleRate, int channels) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.rate = rate;
        this.preset = preset;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public String getPreset() {
        return preset;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    @Override
    public String toString() {
        return "Name:" + name +" Width:" + width + " Height:" + height + " Rate:" + rate + " Preset:" + preset + " SampleRate:" + sampleRate + " Channels:" + channels;
    }

    /**
     * Needs an exact width and height match. A null list yields false, so null sizes produce an
     * empty profile list and leave the short profile unchanged.
     */
    private static boolean checkPreview(int width, int height, List<Camera.Size> sizes) {
        if (sizes == null) {
            return false;
        }
        for (Camera.Size s : sizes) {
            if (s.width == width && s.height == height) {
                return true;
            }
        }
        return false;
    }

    public static List<MediaProfile> getSupportedMediaProfiles(Context context, List<Camera.Size> sizes) {
        List<MediaProfile> mediaProfiles = new ArrayList<>();
        // 320P and 240P exclude each other: 240P is added only when 480x320 is absent. The list
        // ends up ordered from smallest to largest.
        if (checkPreview(480, 320, sizes)) {
            MediaProfile mediaProfile = new MediaProfile("320P", 480, 320, getRateByPro(context, 320), getPresetByPro(context, 320), 44100, 2);
            mediaProfiles.add(mediaProfile);
        } else if (checkPreview(320, 240, sizes)) {
            MediaProfile mediaProfile = new MediaProfile("240P", 320, 240, getRateByPro(context, 240), getPresetByPro(context, 240), 44100, 2);
            mediaProfiles.add(mediaProfile);
        }
        if (checkPreview(640, 480, sizes)) {
            MediaProfile mediaProfile = new MediaProfile("480P", 640, 480, getRateByPro(context, 480), getPresetByPro(context, 480), 44100, 2);
            mediaProfiles.add(mediaProfile);
        }
        if (checkPreview(1280, 720, sizes)) {
            MediaProfile mediaProfile = new MediaProfile("720P", 1280, 720, getRateByPro(context, 720), getPresetByPro(context, 720), 44100, 2);
            mediaProfiles.add(mediaProfile);
        }
        if (checkPreview(1920, 1080, sizes)) {
            MediaProfile mediaProfile = new MediaProfile("1080P", 1920, 1080, getRateByPro(context, 1080), getPresetByPro(context, 1080), 44100, 2);
            mediaProfiles.add(mediaProfile);
        }
        // The 720x480 fallback applies only when nothing else matched, and it yields a 640x480
        // profile named "480P". Sizes of only {720x480} therefore give one profile of 640x480.
        if (mediaProfiles.size() == 0) {
            if (checkPreview(720, 480, sizes)) {
                MediaProfile mediaProfile = new MediaProfile("480P", 640, 480, getRateByPro(context, 480), getPresetByPro(context, 480), 44100, 2);
                mediaProfiles.add(mediaProfile);
            }
        }
        // The short profile takes the first match in the order 480x320, 320x240, 640x480, then
        // 720x480, which again maps to 640x480.
        if (checkPreview(480, 320, sizes)) {
            mShortMediaProfile = new MediaProfile("320P", 480, 320, getRateByPro(context, 320), getPresetByPro(context, 320), 44100, 2);
        } else if (checkPreview(320, 240, sizes)) {
            mShortMediaProfile = new MediaProfile("240P", 320, 240, getRateByPro(context, 240), getPresetByPro(context, 240), 44100, 2);
        } else if (checkPreview(640, 480, sizes)) {
            mShortMediaProfile = new MediaProfile("480P", 640, 480, getRateByPro(context, 480), getPresetByPro(context, 480), 44100, 2);
        } else if (checkPreview(720, 480, sizes)) {
            mShortMediaProfile = new MediaProfile("480P", 640, 480, getRateByPro(context, 480), getPresetByPro(context, 480), 44100, 2);
        }

        return mediaProfiles;
    }

    public static MediaProfile getLiveMediaProfile(Context context) {
        // The live profile uses a fixed 20 fps instead of the stored per-height rate.
        return new MediaProfile("480P", 640, 480, 20, getPresetByPro(context, 480), 44100, 2);
    }

    public static MediaProfile getShortMediaProfile() {
        return mShortMediaProfile;
    }

    private static boolean isSpecialPhone() {
        // Compares Build.MODEL exactly against two model strings.
        if (Build.MODEL.equals("Redmi Note 2") || Build.MODEL.equals("HM NOTE 1LTE")) {
            return true;
        }
        return false;
    }

    private static int getDefaultRateByPro(int pro) {
        // The height argument does not affect the result: the default is 15 for the listed models
        // and 30 otherwise.
        if (isSpecialPhone()) { //特殊手机
            return 15;
        }
        return 30;
    }

    public static int getRateByPro(Context context, int pro) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // The key combines the prefix with the height, so height 720 reads "Rate_720".
        return sharedPreferences.getInt("Rate_" + pro, getDefaultRateByPro(pro));
    }

    public static void setFpsByPro(Context context, int pro, int rate) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // commit writes synchronously, and its boolean result is not used.
        sharedPreferences.edit().putInt("Rate_" + pro, rate).commit();
    }

    public static void setPresetByProNext(Context context, int pro, String preset) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Steps "faster" to "veryfast", "veryfast" to "superfast", and "superfast" to "ultrafast".
        // "ultrafast" or any other string is stored as given, and a null preset throws.
        if (preset.equals("faster")) {
            preset = "veryfast";
        } else if (preset.equals("veryfast")) {
            preset = "superfast";
        } else if (preset.equals("superfast")) {
            preset = "ultrafast";
        }
        sharedPreferences.edit().putString("Preset_" + pro, preset).commit();
    }

    private static String getDefaultPresetByPro(int pro) {
        return "ultrafast";
    }

    public static String getPresetByPro(Context context, int pro) {
        // Returns "ultrafast" for any height. Neither context nor the stored "Preset_" values are
        // consulted.
        String preset = "ultrafast";
        return preset;
    }
}
