/*
 * Immutable holder of a card's id, name, status flag and status text, all set by the constructor
 * with no setters.
 */
package com.solnonia.myplaysdk.business;

/**
 * 遊戲點數卡。列表對話框顯示其名稱。
 */
public class GameCard {
	private String id;
	private String name;
	private boolean status;
	private String statusDes;

	public GameCard(String id, String name, boolean status, String statusDes) {
		this.id = id;
		this.name = name;
		this.status = status;
		this.statusDes = statusDes;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isStatus() {
		return status;
	}

	public String getStatusDes() {
		return statusDes;
	}

	/**
	 * ProductListAdapter uses this as a row's title and shows statusDes as its description.
	 */
	@Override
	public String toString() {
		return name;
	}
}
