/*
 * Shows a one-button alert from any thread.
 */
package com.solnonia.login.utils;

import android.app.Activity;
import android.app.AlertDialog;

public class LoginUtils {

	/**
	 * Shows a titled alert with an OK button on the activity's UI thread.
	 */
	public static void showAlert(final Activity activity, final String title, final String message) {
		// runOnUiThread runs the block at once when already on the UI thread and posts it
		// otherwise, so worker threads may call this.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
						.setPositiveButton("OK", null)
						.show();
			}
		});
	}
}
