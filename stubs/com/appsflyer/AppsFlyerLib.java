package com.appsflyer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the AppsFlyer SDK: logs the calls.
 */
public class AppsFlyerLib {
	public static void setAppsFlyerKey(String key) {
		Log.i("AppsFlyerLib", "setAppsFlyerKey " + key);
	}

	public static void setCustomerUserId(String id) {
		Log.i("AppsFlyerLib", "setCustomerUserId " + id);
	}

	/**
	 * Only logs; the AppsFlyer SDK sends the tracking to its servers.
	 */
	public static void sendTracking(Context context) {
		Log.i("AppsFlyerLib", "sendTracking");
	}

	public static void sendTrackingWithEvent(Context context, String event, String value) {
		Log.i("AppsFlyerLib", "sendTrackingWithEvent " + event + " " + value);
	}

	public void onReceive(Context context, Intent intent) {
		Log.i("AppsFlyerLib", "onReceive referrer=" + intent.getStringExtra("referrer"));
	}
}
