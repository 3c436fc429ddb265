/*
 * Parses one first-level button from JSON, records per release through SdkData whether it was
 * clicked, and picks its icon by the hint rule. The click key joins the button id and a release
 * with an underscore. Type "C" items use the static customerRelease, and other items use their own
 * RELEASE, so a new release value resets the clicked state. Items sort by SEQ. Icon URLs are the
 * service host plus a relative path, and service links are looked up by button id.
 */
package com.solnonia.myplaysdk.widget;

import com.solnonia.myplaysdk.business.SdkData;
import com.solnonia.myplaysdk.service.MyplayService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用來操作選單項目的資料
 */
public class MenuItem implements Comparable<MenuItem> {
	static final String TYPE_CUSTOMER = "C";
	
	static final int HINT_NONE = 0;
	static final int HINT_ONCE = 1;
	static final int HINT_ALWAYS = 2;
	
	private MyplayService mps = MyplayService.getInstance();
	
	private String id;
	private String name;
	private String release;
	private String type;
	private int sequence;
	private String iconUrl;
	private String hintIconUrl;
	private int hintRule;
	private boolean everClicked;
	private List<SubmenuItem> submenuItems;
	private String menuIconUrl;
	
	/**
	 * AssistiveTouch sets this from CUSTOMER_RELEASE before any item is built, and the constructor
	 * reads it for type "C".
	 */
	public static String customerRelease;
	
	/**
	 * 解析代表選單項目的 JSON 資料
	 * 
	 * @param jo 目前節點的 JSONObject
	 */
	public MenuItem(JSONObject jo) {
		// A JSONException stops parsing at the failing field; later fields keep null, zero or
		// false, but the item is still created.
		try {
			id = jo.getString("BUTTON_ID");
			name = jo.getString("BUTTON_NAME");
			release = jo.getString("RELEASE");
			type = jo.getString("BUTTON_TYPE");
			// The value is discarded; a missing or non-integer LEVELS still throws and ends
			// parsing here.
			jo.getInt("LEVELS");
			sequence = jo.getInt("SEQ");
			
			if (type.equals(TYPE_CUSTOMER)) {
				if (customerRelease.isEmpty()) {
					// 未設定 CUSTOMER_RELEASE 時視為已點擊過
					everClicked = true;
				} else {
					// For example, id "B1" with customerRelease "3" gives the key "B1_3".
					String keyValue = id + "_" + customerRelease;
					everClicked = SdkData.getInstance().isEverClicked(keyValue);
				}
			} else {
				String keyValue = id + "_" + release;
				everClicked = SdkData.getInstance().isEverClicked(keyValue);
			}
			
			iconUrl = jo.optString("ICON_URL");
			menuIconUrl = jo.optString("MENU_ICON_URL");
			hintIconUrl = jo.optString("HINT_ICON_URL");
			// A missing HINT_RULES gives 0, which is HINT_NONE.
			hintRule = jo.optInt("HINT_RULES");
			
			JSONArray ja = jo.optJSONArray("BUTTON_LV2_INFO");
			
			if (ja != null) {
				submenuItems = new ArrayList<SubmenuItem>();
				
				for (int i = 0; i < ja.length(); i++) {
					JSONObject buttonLv2 = ja.getJSONObject(i);
					submenuItems.add(new SubmenuItem(buttonLv2));
				}
				
				Collections.sort(submenuItems);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int compareTo(MenuItem another) {
		// Ascending by sequence: SEQ 2 against SEQ 5 gives -3, so the first item sorts earlier.
		return sequence - another.sequence;
	}
	
	/**
	 * 經過判斷 HINT_RULE 後，回傳適當的 iconUrl
	 */
	public String getIconUrl() {
		String url;
		
		switch (hintRule) {
			case HINT_ONCE:
				// HINT_ONCE shows the hint icon until the first click, then the normal icon.
				url = (everClicked) ? iconUrl: hintIconUrl;
				break;
			case HINT_ALWAYS:
				url = hintIconUrl;
				break;
			case HINT_NONE:
			default:
				url = iconUrl;
				break;
		}
		
		return mps.getHost() + url;
	}
	
	/**
	 * 透過 MyplayService 的對照表，取得按鈕對應的網址
	 */
	public String getServiceUrl() {
		return mps.getUrlToButtonMapping(id);
	}
	
	/**
	 * 是否有第二層選單
	 */
	public boolean hasSubmenu() {
		return submenuItems != null;
	}
	
	public String getSubmenuTitle() {
		return name;
	}
	
	/**
	 * 第二層選單的圖示網址
	 */
	public String getSubmenuIconUrl() {
		return mps.getHost() + menuIconUrl;
	}
	
	public List<SubmenuItem> getSubmenuItemList() {
		return submenuItems;
	}
	
	public void setEverClicked(boolean clicked) {
		// Only an item not yet clicked stores a value; once it is clicked, later calls change
		// nothing.
		if (! everClicked) {
			everClicked = clicked;
			
			if (type.equals(TYPE_CUSTOMER)) {
				String keyValue = id + "_" + customerRelease;
				SdkData.getInstance().setEverClicked(keyValue, clicked);
			} else {
				String keyValue = id + "_" + release;
				SdkData.getInstance().setEverClicked(keyValue, clicked);
			}
		}
	}
}
