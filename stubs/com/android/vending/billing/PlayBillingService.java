package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service, bound for
 * "com.android.vending.billing.InAppBillingService.BIND". It answers unpaid: no BUY_INTENT and
 * nothing owned, until a test's own call to {@link #setSelling} lets it sell.
 */
public class PlayBillingService extends IInAppBillingService.Stub {
	public static final int PAGE_SIZE = 2;
	private static final String TAG = "PlayBilling";

	private final Context context;
	private boolean selling;
	private String pendingSku;
	private String pendingPayload;
	// purchase token -> purchase data, in the order bought
	private final Map<String, String> owned = new LinkedHashMap<String, String>();

	public PlayBillingService(Context context) {
		this.context = context;
	}

	/** Only a test calls this: a buy intent is then given and a finished purchase is owned. */
	public void setSelling(boolean selling) {
		this.selling = selling;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Log.i(TAG, "getBuyIntent " + sku + " payload=" + developerPayload);
		Bundle out = new Bundle();
		if (!selling) {
			out.putInt("RESPONSE_CODE", 3); // billing unavailable: nobody pays here
			return out;
		}
		if (owns(sku)) {
			out.putInt("RESPONSE_CODE", 7);
			return out;
		}
		pendingSku = sku;
		pendingPayload = developerPayload;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		out.putInt("RESPONSE_CODE", 0);
		// No activity answers this intent; the result comes from finishPurchase, whereas Play's
		// intent opens its purchase screen, which returns the result.
		out.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return out;
	}

	/**
	 * What Play's purchase screen hands back for the last buy intent: the item is then owned. An
	 * item already owned gives code 7.
	 */
	public Intent finishPurchase() throws JSONException {
		Intent result = new Intent();
		if (owns(pendingSku))
			return result.putExtra("RESPONSE_CODE", 7);
		String token = UUID.randomUUID().toString();
		String data = new JSONObject()
				.put("orderId", "GPA." + token.substring(0, 8))
				.put("packageName", context.getPackageName())
				.put("productId", pendingSku)
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0)
				.put("developerPayload", pendingPayload)
				.put("purchaseToken", token).toString();
		owned.put(token, data);
		result.putExtra("RESPONSE_CODE", 0);
		result.putExtra("INAPP_PURCHASE_DATA", data);
		result.putExtra("INAPP_DATA_SIGNATURE", sign(data));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// the continuation token is the purchase token of the first item of the next page
		List<String> tokens = new ArrayList<String>(owned.keySet());
		int from = continuationToken == null ? 0 : Math.max(0, tokens.indexOf(continuationToken));
		ArrayList<String> page = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (int i = from; i < tokens.size() && i < from + PAGE_SIZE; i++) {
			page.add(owned.get(tokens.get(i)));
			signatures.add(sign(owned.get(tokens.get(i))));
		}
		Log.i(TAG, "getPurchases " + (continuationToken == null ? "first" : "next") + " page: " + page.size());
		Bundle out = new Bundle();
		out.putInt("RESPONSE_CODE", 0);
		out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", page);
		out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		if (from + PAGE_SIZE < tokens.size())
			out.putString("INAPP_CONTINUATION_TOKEN", tokens.get(from + PAGE_SIZE));
		return out;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		Log.i(TAG, "consumePurchase " + purchaseToken);
		return owned.remove(purchaseToken) == null ? 8 : 0;
	}

	private boolean owns(String sku) {
		for (String data : owned.values())
			if (data.contains("\"productId\":\"" + sku + "\""))
				return true;
		return false;
	}

	public int ownedCount() {
		return owned.size();
	}

	private static String sign(String data) {
		// The hex of String.hashCode, not the Base64 RSA signature Play gives, so it cannot pass a
		// check against a Play public key.
		return Integer.toHexString(data.hashCode());
	}
}
