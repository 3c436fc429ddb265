package com.solnonia.pt.gamecashflow;

import android.app.Activity;
import android.util.Log;

import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.Result;

import java.util.UUID;

/**
 * Stand-in for the carrier (telecom) cash flow. pay answers unpaid through onError; only a
 * test's own call to {@link #setPaidPrice} makes it answer PAY_SUCCESS.
 */
public class TWMGameCash {
	private static final String TAG = "TWMGameCash";
	private static TWMGameCash gameCash;
	private static String paidPrice;

	public interface GameCashCallback {
		void onComplete(BillItem billItem, Result result);

		void onError(String errCode, String errorDescription);
	}

	public TWMGameCash(Activity activity) {
		Log.i(TAG, "created");
	}

	public static void setGameCash(TWMGameCash cash) {
		gameCash = cash;
	}

	/** Only a test calls this: null answers unpaid, a price answers PAY_SUCCESS at that price. */
	public static void setPaidPrice(String price) {
		paidPrice = price;
	}

	public void setStaging(boolean staging) {
		Log.i(TAG, "setStaging " + staging);
	}

	public void pay(Activity activity, String contentId, String orderId, GameCashCallback callback) {
		Log.i(TAG, "pay " + contentId + " order=" + orderId);
		if (paidPrice == null) {
			callback.onError("E01", "not paid");
			return;
		}
		String transNo = UUID.randomUUID().toString().substring(0, 12);
		callback.onComplete(new BillItem("user-" + contentId, contentId, paidPrice, transNo, orderId), Result.PAY_SUCCESS);
	}

	public void logout(Activity activity, GameCashCallback callback) {
		Log.i(TAG, "logout");
	}
}
