package com.freemycard;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the FreeMyCard SDK: logs the calls.
 */
public class FreeMyCard {
	public static void Initialize(Activity activity, boolean debug) {
		Log.i("FreeMyCard", "Initialize debug=" + debug);
	}

	public static class Connect {
		public static void SubmitMissionComplete(Activity activity, String missionKey, String securityKey,
				FreeMyCardNotifier notifier) {
			Log.i("FreeMyCard", "SubmitMissionComplete " + missionKey + " " + securityKey);
		}
	}
}
