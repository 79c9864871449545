/*
 * Acts as a static relay for byte traffic: sendData hands outgoing bytes to the one registered
 * SendListener and receiveData hands incoming bytes to the one ReceiveListener, each logging the
 * bytes as hex. A later setter call replaces the earlier listener, and with none set the bytes are
 * only logged.
 */
package galnotra.velronor.com.gimbal_lib.data;

import android.content.Context;

import com.toolkit.common.util.hex.HexUtil;

import java.lang.ref.WeakReference;

public final class GimbalDataManager {

    static GimbalDataManager instance = null;
    private static String tag = "acme/GimbalDataManager";

    private static SendListener sendListener = null;
    private static ReceiveListener receiveListener = null;


    private static WeakReference<Context> contextRef = null;


    /**
     * Creates the instance on the first call only; later contexts are not stored, and the first is
     * held through a weak reference.
     */
    public static GimbalDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new GimbalDataManager(context);
        }
        return instance;
    }

    private GimbalDataManager(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public static void sendData(final byte[] data) {
        if (sendListener != null) {
            sendListener.onDataSent(data);
        }
        System.out.println("ll/ sendDatatoBT " + HexUtil.bytesToHex(data));
    }

    public static void receiveData(byte[] data) {
        if (receiveListener != null) {
            receiveListener.onDataReceived(data);
        }
        System.out.println("ll/ getDatafromBT " + HexUtil.bytesToHex(data));
    }


    public interface SendListener {
        void onDataSent(byte[] data);
    }

    public interface ReceiveListener {
        void onDataReceived(byte[] data);
    }

    public static void setSendListener(SendListener listener) {
        sendListener = listener;
    }

    public static void setReceiveListener(ReceiveListener listener) {
        receiveListener = listener;
    }
}
