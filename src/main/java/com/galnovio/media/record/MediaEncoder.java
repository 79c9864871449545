/*
 * Java side of a native encoder whose library is loaded when the class initializes. Callers
 * configure it with init and optionally initWaterMark, then feed encodeVideo and encodeAudio, may
 * pause and resume with timestamps, and end with stop or cancel. The public complete, abnormal,
 * error and onCancel methods turn integer codes into enum constants by ordinal and forward them to
 * the registered listener. Each of those is dropped when no listener is set.
 */
package com.galnovio.media.record;

public class MediaEncoder {

    private OnRecordListener mOnRecordListener;

    public static enum WaterMarkPosition {
        WATER_MARK_LEFT_TOP,
        WATER_MARK_RIGHT_TOP,
        WATER_MARK_RIGHT_BOTTOM,
        WATER_MARK_LEFT_BOTTON,
        WATER_MARK_CENTER
    }

    /**
     * error() maps an integer to these constants by ordinal, so their order is part of the
     * contract. Code 2, for example, becomes ERROR_NOT_FOUND_CODEC, and reordering the constants
     * changes what each code means.
     */
    public static enum ErrorCode {
        ERROR_UNKONWN,//未知错误
        ERROR_NOT_FOUND_FORMAT,//没发现合适的编码格式
        ERROR_NOT_FOUND_CODEC,//没发现合适的编码器
        ERROR_FAILED_ALLOCATE_MEMORY,//申请内存失败
        ERROR_FAILED_CREATE_FILE,//创建文件失败
        ERROR_FAILED_WRITE_HEADER,//写文件头失败
        ERROR_FAILED_ENCODED,//编码失败
        ERROR_FAILED_WRITE_FRAME,//写帧失败
        ERROR_FAILED_WRITE_TRAILER,//写文件尾失败
    }

    /**
     * Also mapped by ordinal in abnormal(): 0 is ABNORMAL_UNKONWN and 1 is ABNORMAL_NETWORK_POOR.
     */
    public static enum AbnormalCode {
        ABNORMAL_UNKONWN,//未知异常
        ABNORMAL_NETWORK_POOR,
    }

    public interface OnRecordListener {
        public abstract void onComplete();
        public abstract void onAbnormal(AbnormalCode code);
        public abstract void onError(ErrorCode code, String message);
        public abstract void onCancel();
    }

    public native String getABI();
    public native int init(int videoWidth, int videoHeight, int videoFrameRate, String videoOutPutPath, int audioChannels, int audioSamplingRate, int audioBitRate, String preset, int threadCount);
    public native int initWaterMark(String watermark, int scale, int x, int y);
    public native void encodeVideo(byte[] data, long time);
    public native void encodeAudio(byte[] data, int size);
    public native void pause(long time);
    public native void resume(long time);
    public native void stop();
    public native void cancel();
    public native int getLeaveSize();
    public native int getMaxLeaveSize();
    public native void setVideoRotate(int rotate);

    public void complete() {
        if (mOnRecordListener != null) {
            mOnRecordListener.onComplete();
        }
    }

    public void abnormal(int code) {
        if (mOnRecordListener != null) {
            // A code outside the enum's range throws ArrayIndexOutOfBoundsException from values().
            mOnRecordListener.onAbnormal(AbnormalCode.values()[code]);
        }
    }

    public void error(int code, String message) {
        if (mOnRecordListener != null) {
            // Same ordinal lookup as abnormal. The message is passed through unchanged.
            mOnRecordListener.onError(ErrorCode.values()[code], message);
        }
    }

    public void onCancel() {
        if (mOnRecordListener != null) {
            mOnRecordListener.onCancel();
        }
    }

    public void setOnRecordListener(OnRecordListener onRecordListener) {
        this.mOnRecordListener = onRecordListener;
    }

    static {
        // Runs at class initialization, so the library is loaded before any native method on this
        // class can be called.
        System.loadLibrary("HVVideo");
    }
}
