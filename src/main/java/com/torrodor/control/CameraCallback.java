package com.torrodor.control;

/**
 * Tells the camera screen that a setting in the panel built by CameraMenuBuilder or
 * CameraPanelBuilder has changed; the new value is already stored.
 */
public interface CameraCallback {
    void onManualModeChanged();

    void onFaceModeChanged();

    void onExposureChanged();

    void onTrackingSpeedChanged();

    void onVideoTrackingSensitivityChanged();

    void onFaceTrackingCustomClick();

    void onShutterSoundChanged();

    void onBluetoothHeadsetChanged();

    void onPhotoQualityChanged();

    void onCameraModeChanged();

    void onSettingsChanged();

    void onFaceTrackingRequested();
}
