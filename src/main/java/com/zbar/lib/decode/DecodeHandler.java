/*
 * Runs a scan loop: it starts a decode thread, asks the camera for preview frames addressed to
 * that thread's handler, and reacts to the success or failure messages that come back. A
 * three-value state guards the loop: PREVIEW keeps requesting focus and frames, SUCCESS pauses
 * until a restart_preview message arrives, and DONE, set by quit, makes later results be ignored.
 */
package com.zbar.lib.decode;

import android.os.Handler;
import android.os.Message;

import com.zbar.lib.CaptureActivity;
import com.zbar.lib.R;
import com.zbar.lib.camera.CameraManager;

/**
 * @文件名 : DecodeHandler
 * @功能 :给CaptureActivity提供解码Handler
 */
public final class DecodeHandler extends Handler {

    DecodeThread decodeThread = null;
    CaptureActivity captureActivity = null;
    private int state;

    /**
     * SUCCESS is set before restartPreview because that method acts only in SUCCESS; it then moves
     * to PREVIEW and issues the first frame and focus requests.
     */
    public DecodeHandler(CaptureActivity activity) {
        captureActivity = activity;
        decodeThread = new DecodeThread(activity);
        decodeThread.start();
        state = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreview();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.auto_focus) {
            if (state == State.PREVIEW) {
                CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            }
        } else if (message.what == R.id.restart_preview) {
            if (state == State.PREVIEW) {
                CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            } else if (state == State.SUCCESS) {
                restartPreview();
            }
        } else if (message.what == R.id.decode_succeeded && state != State.DONE) {
            state = State.SUCCESS;
            captureActivity.handleDecode((String) message.obj);
        } else if (message.what == R.id.decode_failed && state != State.DONE) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }

    public final void quit() {
        // DONE comes first so results arriving during shutdown are ignored, and the join lets the
        // decode thread end before queued messages are removed.
        state = State.DONE;
        CameraManager.get().stopPreview();
        decodeThread.getHandler().getLooper().quit();
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
        removeMessages(R.id.decode);
        removeMessages(R.id.auto_focus);
    }

    /**
     * 重新预览，开启线程获取byte
     */
    private void restartPreview() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
        }
    }

    private static final class State {

        public static final int PREVIEW;
        public static final int SUCCESS;
        public static final int DONE;
        private static final int[] STATES;


        static {
            PREVIEW = 1;
            SUCCESS = 2;
            DONE = 3;
            STATES = (new int[]{
                    PREVIEW, SUCCESS, DONE
            });
        }

        protected State() {
        }
    }
}
