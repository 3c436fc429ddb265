/*
 * Writes each message at error level under TAG, so every SDK message can be filtered by one tag.
 */
package com.solnonia.login.utils;

import android.util.Log;

/**
 * Log shorthand under one tag.
 */
public class L {
	public static final String TAG = "myPlay1 SDK";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
