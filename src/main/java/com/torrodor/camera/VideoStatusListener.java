package com.torrodor.camera;

/**
 * Live stream states reported by CameraView on the UI thread. The reason strings are the
 * recorder's error names.
 */
public interface VideoStatusListener {
    void onStart();

    void onRestarting();

    void onRestarted();

    void onNetworkOutage(String reason);

    void onNetworkInstability(String message);
}
