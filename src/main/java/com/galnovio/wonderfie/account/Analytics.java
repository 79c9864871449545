/*
 * Sends screen views and events to a Google Analytics tracker and to Firebase Analytics. Each is
 * set up only if the constructor finds its classes at runtime, and the tracker also needs a
 * non-empty "configResId" under the "GA" config section. A backend left null is skipped on every
 * call, so with neither present the tracking methods do nothing. The class and config checks run
 * once, on the first getInstance call.
 */
package com.galnovio.wonderfie.account;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ConfigManager;

public final class Analytics {

	private Tracker tracker;
	private FirebaseAnalytics firebaseAnalytics;
	private static Analytics instance;
	
	public static Analytics getInstance() {
		
		if (instance == null) {
			instance = new Analytics();
		}
		return instance;
	}
	
	private Analytics()
	{
		if (CommonUtils.isClassAvailable("com.google.android.gms.analytics.AnalyticsService") && !TextUtils.isEmpty(ConfigManager.getInstance().getString("GA", "configResId"))) {
			// Google GA
			GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(WFApp.getInstance());
			googleAnalytics.f();
			googleAnalytics.g();
			tracker = googleAnalytics.newTracker(ConfigManager.getInstance().getString("GA", "configResId"));
			tracker.b(WFApp.getInstance().getVersionName());
		}
		if (CommonUtils.isClassAvailable("com.google.android.gms.measurement.AppMeasurementService")) {
			// Firebase
			firebaseAnalytics = FirebaseAnalytics.getInstance(WFApp.getInstance());
		}
	}
	
	public final void trackScreen(Activity activity, String screenName)
	{
		if (tracker != null) {
			tracker.a(screenName);
			tracker.a(new com.google.android.gms.analytics.b.c().a());
		}
		if (firebaseAnalytics != null) {
			firebaseAnalytics.setCurrentScreen(activity, screenName, null);
		}
	}
	
	public final void trackEvent(String category, String action, String label, Long value) {
		if (tracker != null) {
			com.google.android.gms.analytics.b.a event = new com.google.android.gms.analytics.b.a();
	        // "&ec", "&ea", "&el" and "&ev" are the GA hit parameters for category, action, label
	        // and value. Label and value are added only when non-null, and the value goes out as a
	        // decimal string, so 42L becomes "42".
	        event.a("&ec", category);
	        event.a("&ea", action);
	        if (label != null) {
	            event.a("&el", label);
	        }
	        if (value != null) {
	            event.a("&ev", Long.toString(value));
	        }
			tracker.a(event.a());
		}
		
		if (firebaseAnalytics != null) {
			Bundle bundle = new Bundle();
			if (category != null) {
				bundle.putString("item_category", category);
			}
			if (label != null) {
				bundle.putString("item_name", label);
			}
			if (value != null) {
				bundle.putLong("value", value);
			}
			// In Firebase the action becomes the event name, and category, label and value map to
			// item_category, item_name and value when non-null.
			firebaseAnalytics.logEvent(action, bundle);
		}
	}
	
	public final void trackEvent(String category, String action, String label)
	{
		trackEvent(category, action, label, null);
	}
	
	public final void trackEvent(int category, int action, String label)
	{
		// Category and action here are string resource ids, resolved through the application
		// before delegating.
		trackEvent(WFApp.getInstance().getString(category), WFApp.getInstance().getString(action), label);
	}
}
