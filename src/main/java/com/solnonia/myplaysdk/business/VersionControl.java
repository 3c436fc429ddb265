/*
 * Parses a server configuration JSON object into update and advertising settings. An update is
 * flagged whenever UPDATE_URL is non-empty, and only then are the force flag, URL and reason read.
 * ADV_INFO entries are grouped into per-type maps of their keys, and the setters let callers
 * override parsed values afterwards.
 */
package com.solnonia.myplaysdk.business;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionControl {
	private String host;
	private String appType;
	private boolean update;
	private boolean forceUpdate;
	private String updateUrl;
	private String updateReason;
	
	// ad network settings keyed by ADV_TYPE
	private Map<String, Map<String, String>> advInfos = new HashMap<>();

	public VersionControl(JSONObject jo) {
		host = jo.optString("ENV_ADDRESS");
		appType = jo.optString("APP_TYPE");
		String url = jo.optString("UPDATE_URL");
		// optString returns an empty string for a missing key, so a missing or empty UPDATE_URL
		// both mean no update, leaving updateUrl and updateReason null and forceUpdate false.
		if(url.isEmpty()) {
			update = false;
		}
		else {
			update = true;
			// Only the exact string "Y" forces the update; "y" or "yes" do not.
			forceUpdate = jo.optString("ENFORCE_UPDATE").equals("Y");
			updateUrl = url;
			updateReason = jo.optString("UPDATE_REASON");
		}
		
		JSONArray ja = jo.optJSONArray("ADV_INFO");
		// A missing ADV_INFO array skips the loop. An entry that is not an object stops it, so
		// later entries are ignored.
		for(int i = 0; ja != null && i < ja.length(); i++) {
			JSONObject advJo = ja.optJSONObject(i);
			if(advJo == null)
				break;
			
			String type = advJo.optString("ADV_TYPE");
			// Unrecognised types are skipped, and a repeated type overwrites the earlier map, so
			// the last entry wins.
			switch(type) {
			case "Facebook":
				Map<String, String> facebookInfo = new HashMap<>();
				facebookInfo.put("facebook_app_id", advJo.optString("facebook_app_id"));
				advInfos.put(type, facebookInfo);
				break;
			case "AppsFlyer":
				Map<String, String> appsFlyerInfo = new HashMap<>();
				appsFlyerInfo.put("appsflyer_key", advJo.optString("appsflyer_key"));
				advInfos.put(type, appsFlyerInfo);
				break;
			case "Chartboost":
				Map<String, String> chartboostInfo = new HashMap<>();
				chartboostInfo.put("chartboost_id", advJo.optString("chartboost_id"));
				chartboostInfo.put("chartboost_key", advJo.optString("chartboost_key"));
				advInfos.put(type, chartboostInfo);				
				break;
			case "FreeMycard":
				Map<String, String> freeMycardInfo = new HashMap<>();
				freeMycardInfo.put("mission_key", advJo.optString("mission_key"));
				freeMycardInfo.put("security_key", advJo.optString("security_key"));
				advInfos.put(type, freeMycardInfo);
				break;
			}
		}
	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public boolean hasUpdate() {
		return update;
	}
	
	public void setUpdate(boolean update) {
		this.update = update;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public String getUpdateReason() {
		return updateReason;
	}

	public void setUpdateReason(String updateReason) {
		this.updateReason = updateReason;
	}

	/**
	 * Returns the field itself, so changes the caller makes to the map change this object.
	 */
	public Map<String, Map<String, String>> getAdvInfos() {
		return advInfos;
	}
	
	public void setAdvInfos(Map<String, Map<String, String>> advInfos) {
		this.advInfos = advInfos;
	}
	
}
