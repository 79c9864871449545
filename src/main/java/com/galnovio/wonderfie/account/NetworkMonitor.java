/*
 * Tracks connectivity from CONNECTIVITY_ACTION broadcasts. A connect resumes the WorkerThread
 * workers and records the mobile generation in connectionType; a disconnect clears the cached
 * network name and wakes the workers. getNetworkName reads the Wi-Fi SSID lazily and caches it
 * until that disconnect. isWifiConnected asks ConnectivityManager directly and ignores this state.
 */
package com.galnovio.wonderfie.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.AppLog;
import com.galnovio.wonderfie.util.WorkerThread;

/**
 * Singleton whose state is updated only by the receiver that registerReceiver registers. Each
 * call registers one more receiver.
 */
public final class NetworkMonitor {
	
	// 1 until a mobile connection is seen, then 2, 3 or 4 by the mobile network's generation
	private int connectionType = ConnectivityManager.TYPE_WIFI;
	private long lastChangeTime = 0; // milliseconds
	private static NetworkMonitor instance;
	private String ssid;
	
	public final int getConnectionType() {
		return this.connectionType;
	}
	
	public static boolean isWifiConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) WFApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// Reads the live active network, so both a connected mobile network and no network give
		// false.
		return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	public final String getNetworkName()
	{
		// A cached name, including the "mobileNetwork" fallback, is returned without asking
		// WifiManager again until a disconnect broadcast sets ssid to null.
		if (TextUtils.isEmpty(ssid)) {
			WifiManager wm = (WifiManager) WFApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = wm.getConnectionInfo();
			if (wInfo != null) {
				ssid = wInfo.getSSID();
			}
		}
		
		if (TextUtils.isEmpty(ssid)) {
			ssid = "mobileNetwork";
		}
		
		return ssid;
	}
	
	public static NetworkMonitor getInstance() {
		
		if (instance == null) {
			instance = new NetworkMonitor();
		}
		return instance;
	}
	
	public final void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		WFApp.getInstance().registerReceiver(new ConnectivityReceiver(), filter);
	}
	
	final class ConnectivityReceiver extends BroadcastReceiver {
		@Override
        public final void onReceive(Context context, Intent intent) {
			AppLog.info(this.getClass(), "ConnectivityReceiver.onReceive()...");
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null)
			{
				if (networkInfo.isConnected()) {
					long now = System.currentTimeMillis();
					// Connected broadcasts closer than 2000 ms to the last handled one are dropped
					// whole, worker resume included. If one is handled at 10 000, one at 11 500 is
					// ignored (1 500 < 2000) and one at 12 100 is handled. The starting value of 0
					// lets the first one through.
					if (now - lastChangeTime < 2000L) return;
					
					// Resume all the workers
					WorkerThread.getInstance().resumeAllWorkers();
					lastChangeTime = System.currentTimeMillis();
					
					AppLog.info(this.getClass(), "Network connected");
					int networkType = networkInfo.getType();
					AppLog.info(this.getClass(), "type:" + String.valueOf(networkType));
					switch (networkType) {

					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_MMS:
					case ConnectivityManager.TYPE_MOBILE_SUPL:
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
						// The ConnectivityManager constants serve as numbers here: 2G subtypes
						// store 2, 3G-class subtypes store 3 and LTE stores 4. Unknown or unlisted
						// subtypes leave the previous value.
						switch (networkInfo.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_UNKNOWN:
							break;
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_IDEN:
							connectionType = ConnectivityManager.TYPE_MOBILE_MMS;
							break;
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							connectionType = ConnectivityManager.TYPE_MOBILE_SUPL;
							break;

						case TelephonyManager.NETWORK_TYPE_LTE:
							connectionType = ConnectivityManager.TYPE_MOBILE_DUN; // Long Term Evolution
							break;
							
						}
						break;

					case ConnectivityManager.TYPE_WIFI:
					// Wi-Fi and other types leave connectionType as it was, so after a mobile
					// connection it keeps that generation.
					default:
						break;
					}
					return;
				} else {
					// Clearing ssid makes the next getNetworkName look the name up again.
					ssid = null;
					WorkerThread.getInstance().wakeAllWorkers();
				}
			}
			
			// Reached both when there is no active network and when one is present but
			// disconnected.
			AppLog.debug(this.getClass(), "Network unavailable");
		}
	}
}
