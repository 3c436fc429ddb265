/*
 * One second-level menu entry parsed from JSON, sorted by SEQ like MenuItem, whose link comes from
 * MyplayService's button-to-URL mapping by id.
 */
package com.solnonia.myplaysdk.widget;

import com.solnonia.myplaysdk.service.MyplayService;

import org.json.JSONObject;

public class SubmenuItem implements Comparable<SubmenuItem> {
	private String id;
	private String name;
	private int sequence;
	
	public SubmenuItem(JSONObject jo) {
		// optString and optInt give an empty string and 0 for absent keys, so this constructor
		// does not throw on missing fields.
		id = jo.optString("BUTTON_ID");
		name = jo.optString("BUTTON_NAME");
		sequence = jo.optInt("SEQ");
	}
	
	public SubmenuItem(String id, String name, int sequence) {
		this.id = id;
		this.name = name;
		this.sequence = sequence;
	}

	@Override
	public int compareTo(SubmenuItem another) {
		return sequence - another.sequence;
	}
	
	public String getName() {
		return name;
	}
	
	public String getServiceUrl() {
		return MyplayService.getInstance().getUrlToButtonMapping(id);
	}
}
