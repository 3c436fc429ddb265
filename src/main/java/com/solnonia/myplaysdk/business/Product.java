/*
 * Immutable holder of a product's id, name and description, whether it may be bought, and the
 * message for when it may not.
 */
package com.solnonia.myplaysdk.business;

/**
 * 商品。列表顯示名稱與說明。
 */
public class Product {
	private String id;
	private String name;
	private String description;
	private boolean allowed;
	private String unallowedMsg;

	public Product(String id, String name, String description, boolean allowed, String unallowedMsg) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.allowed = allowed;
		this.unallowedMsg = unallowedMsg;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public String getUnallowedMsg() {
		return unallowedMsg;
	}

	/**
	 * Only the name is returned; ProductListAdapter puts the description in its own TextView.
	 */
	@Override
	public String toString() {
		return name;
	}
}
