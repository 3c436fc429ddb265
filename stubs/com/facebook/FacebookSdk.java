package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK: logs the calls.
 */
public class FacebookSdk {
	public static void setApplicationId(String applicationId) {
		Log.i("FacebookSdk", "setApplicationId " + applicationId);
	}

	/**
	 * Only logs; nothing is initialized.
	 */
	public static void sdkInitialize(Context context) {
		Log.i("FacebookSdk", "sdkInitialize");
	}
}
