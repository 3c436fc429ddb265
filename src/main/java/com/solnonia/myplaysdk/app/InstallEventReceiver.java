/*
 * Forwards every broadcast this receiver gets to a fresh AppsFlyerLib instance's onReceive, after
 * logging the call under the SDK's log tag.
 */
package com.solnonia.myplaysdk.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

public class InstallEventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("myPlay1 SDK", "InstallEventReceiver.onReceive()");
		new AppsFlyerLib().onReceive(context, intent);
	}
}
