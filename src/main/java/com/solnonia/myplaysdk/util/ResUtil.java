/*
 * Looks up resource ids by name at run time within the app's own package. Each getter calls
 * Resources.getIdentifier with one fixed type, and that call returns 0 when no resource of that
 * name and type exists.
 */
package com.solnonia.myplaysdk.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * 透過資源名稱查詢目前套件中對應的 resource id。
 */
public class ResUtil {
	private Resources res;
	private String packageName;
	
	public ResUtil(Context context) {
		this.res = context.getResources();
		this.packageName = context.getPackageName();
	}
	
	/**
	 * 取得該 resource type 為 id 的相對應內部 id。
	 * 
	 * @param resourceName xml 檔裡面設定的 resource name
	 */
	public int getId(String resourceName) {
		return res.getIdentifier(resourceName, "id", packageName);
	}
	
	public int getDrawableId(String resourceName) {
		return res.getIdentifier(resourceName, "drawable", packageName);
	}
	
	public int getStringId(String resourceName) {
		return res.getIdentifier(resourceName, "string", packageName);
	}
	
	public int getLayoutId(String resourceName) {
		return res.getIdentifier(resourceName, "layout", packageName);
	}
}
