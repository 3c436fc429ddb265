/*
 * Persists SDK values in a private SharedPreferences file through a process-wide instance. The
 * constructor opens the file and registers itself, so it must run before getInstance, which
 * otherwise throws, and a later construction replaces the earlier one. Each setter commits
 * synchronously; each getter returns an empty string or false when the key is absent.
 */
package com.solnonia.myplaysdk.business;

import android.content.Context;
import android.content.SharedPreferences;

public class SdkData {
	private static SdkData instance;

	private SharedPreferences pref;

	public static SdkData getInstance() {
		if (instance == null)
			throw new RuntimeException("SdkData is null");
		return instance;
	}
	
	public SdkData(Context context, String fileName) {
		pref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		instance = this;
	}
	
	public String getDeviceId() {
		return pref.getString("deviceId", "");
	}

	public void setDeviceId(String deviceId) {
		pref.edit().putString("deviceId", deviceId).commit();
	}
	
	public String getPgid() {
		return pref.getString("gid", "");
	}
	
	public void setPgid(String pgid) {
		pref.edit().putString("gid", pgid).commit();
	}
	
	public String getPassword() {
		return pref.getString("pwd", "");
	}
	
	public void setPassword(String password) {
		pref.edit().putString("pwd", password).commit();
	}
	
	public boolean isEverClicked(String group) {
		return pref.getBoolean(group, false);
	}
	
	public void setEverClicked(String group, boolean value) {
		pref.edit().putBoolean(group, value).commit();
	}
}
