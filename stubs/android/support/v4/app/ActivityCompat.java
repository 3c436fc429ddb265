package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActivityCompat: hands on to the platform call.
 */
public class ActivityCompat {
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// No API-level check, unlike the support library.
		activity.requestPermissions(permissions, requestCode);
	}
}
