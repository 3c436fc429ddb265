package com.solnonia.pt.gamecashflow.model;

/**
 * Stand-in for the carrier cash flow's bill record.
 */
public class BillItem {
	private final String userId;
	private final String contentId;
	private final String price;
	private final String transNo;
	private final String extraInfo;

	public BillItem(String userId, String contentId, String price, String transNo, String extraInfo) {
		this.userId = userId;
		this.contentId = contentId;
		this.price = price;
		this.transNo = transNo;
		this.extraInfo = extraInfo;
	}

	public String getUserId() {
		return userId;
	}

	public String getContentId() {
		return contentId;
	}

	public String getContentPrice() {
		return price;
	}

	public String getPaidPrice() {
		return price;
	}

	public String getTrans_no() {
		return transNo;
	}

	public String getPayType() {
		return "TELECOM";
	}

	public String getStatus() {
		return "PAID";
	}

	public String getExtraInfo() {
		return extraInfo;
	}
}
