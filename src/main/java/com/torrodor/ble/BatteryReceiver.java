package com.torrodor.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Watches the battery while an asset is streamed. Below 10 percent the transfer is reported as
 * stopped.
 */
final class BatteryReceiver extends BroadcastReceiver {
    private AssetFeedReader reader;

    BatteryReceiver(AssetFeedReader reader) {
        this.reader = reader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level >= 0 && scale > 0 && level * 100 / scale < 10) {
            reader.stop();
        }
    }
}
