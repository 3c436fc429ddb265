package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook app events logger: logs the calls.
 */
public class AppEventsLogger {
	/**
	 * Only logs; no activation event is sent.
	 */
	public static void activateApp(Context context) {
		Log.i("AppEventsLogger", "activateApp");
	}

	public static void deactivateApp(Context context) {
		Log.i("AppEventsLogger", "deactivateApp");
	}
}
