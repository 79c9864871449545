/*
 * Lazily creates one shared BluetoothHub that holds two GattClient objects for the life of the
 * process. Each client getter re-runs initialize with the caller's Activity before returning the
 * client, and since GattClient keeps that Activity in a static field, either getter updates it for
 * both clients.
 */
package com.torrodor.application;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.torrodor.ble.GattClient;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BluetoothHub {

    static BluetoothHub instance;
    private GattClient firstClient = new GattClient();
    private GattClient secondClient = new GattClient();

    public static BluetoothHub getInstance() {
        if (instance == null) {
            instance = new BluetoothHub();
        }
        return instance;
    }

    public final GattClient getFirstClient(Activity activity) {
        firstClient.initialize(activity);
        return firstClient;
    }

    public final GattClient getSecondClient(Activity activity) {
        secondClient.initialize(activity);
        return secondClient;
    }

    /**
     * Returns the first client's label, not its device address, and returns null until service
     * discovery has set connected.
     */
    public final String getFirstAddress() {
        if (firstClient != null && firstClient.connected) {
            return firstClient.getLabel();
        }
        return null;
    }

}
