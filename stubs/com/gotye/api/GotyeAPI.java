package com.gotye.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Gotye chat SDK: logs the call.
 */
public class GotyeAPI {
	private static final GotyeAPI instance = new GotyeAPI();

	public static GotyeAPI getInstance() {
		return instance;
	}

	public int init(Context context, String appKey, int mode) {
		Log.i("GotyeAPI", "init appKey=" + appKey + " mode=" + mode);
		return 0;
	}
}
