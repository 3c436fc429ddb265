/*
 * Drives in-app purchases through the Play billing service bound over AIDL: the constructor binds
 * the service, and once it connects the owned purchases are scanned and each is provisioned. A
 * purchase first asks MyplayService for an order number. It then requests a buy intent that
 * carries that number as the developer payload and launches it for result under
 * State.GOOGLE_PAYMENT; the result intent comes back through onResult or onResultAsync.
 * Provisioning uploads the purchase data and signature, and consumes the purchase only when the
 * server answers "-100". Network and billing calls run on a cached thread pool, and iabService is
 * the shared state that the connection callbacks set and clear.
 */
package com.solnonia.myplaysdk.business;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.app.State;
import com.solnonia.myplaysdk.service.MyplayService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayment {
	private static final int API_VERSION = 3;
	public static final int IAB_RESPONSE_OK = 0;
	public static final int IAB_RESPONSE_USER_CANCELED = 1;
	public static final int IAB_RESPONSE_SERVICE_UNAVAILABLE = 2;
	public static final int IAB_RESPONSE_BILLING_UNAVAILABLE = 3;
	public static final int IAB_RESPONSE_ITEM_UNAVAILABLE = 4;
	public static final int IAB_RESPONSE_DEVELOPER_ERROR = 5;
	public static final int IAB_RESPONSE_ERROR = 6;
	public static final int IAB_RESPONSE_ITEM_ALREADY_OWNED = 7;
	public static final int IAB_RESPONSE_ITEM_NOT_OWNED = 8;

	/**
	 * Indexed by response code, so entry n is the text for code n; payment uses it for its alert
	 * when no buy intent comes back.
	 */
	private String[] iabMsgs = {
			"0:OK",
			"1:User Canceled",
			"2:Service unavailable",
			"3:Billing Unavailable",
			"4:Item unavailable",
			"5:Developer Error",
			"6:Error",
			"7:Item Already Owned",
			"8:Item not owned"
	};

	private Handler handler;

	// Google Play InAppBilling
	private ServiceConnection serviceConn;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect; payment checks it
	 * before use.
	 */
	private IInAppBillingService iabService;

	private Activity context;
	private ExecutorService executor;
	private MyplaySdk sdk;
	
	public GooglePayment(Activity activity) {
		context = activity;
		// A cached pool starts threads on demand, so a purchase and a purchase scan do not wait on
		// each other.
		executor = Executors.newCachedThreadPool();
		sdk = MyplaySdk.getInstance();
		bindIabService();
	}
	
	/**
	 * The bind is asynchronous: iabService stays null until the connection callback arrives, so a
	 * payment started right after construction returns without doing anything.
	 */
	private void bindIabService() {
		serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.i("myPlay1 SDK", name.getClassName() + " connection has been lost.");
				iabService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i("myPlay1 SDK", name.getClassName() + " connection has been established.");
				iabService = IInAppBillingService.Stub.asInterface(service);
				// Each new connection rescans owned purchases from the first page (null token), so
				// purchases that were never consumed get uploaded again.
				checkPurchaseAsync(null);
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the package makes the bind intent explicit, so it goes to the store app's billing
		// service.
		intent.setPackage("com.android.vending");
		context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void unbindBillingService() {
		// Unbinds only while a service is held; after a disconnect iabService is null and the
		// unbind is skipped.
		if(iabService != null)
			context.unbindService(serviceConn);
	}

	public void payment(final String productId) {
		executor.execute(new Runnable() {			
			@Override
			public void run() {
				try {
					MyplayService mps = MyplayService.getInstance();
					JSONObject jo = mps.getGoogleOrderNo(productId);
					String returnCode = jo.optString("result");

					// A rejected order request and an unbound service both end the purchase
					// silently, with no alert and no deal-failed callback.
					if(!"-100".equals(returnCode) || iabService == null)
						return;

					// 取custOrdId (Google Play orderNo - myplay派發)
					// 串接Google Play
					String myplayOrderId = jo.optString("resultDes");
					// The order number from resultDes is sent as the developer payload, which ties
					// the store purchase to the server's order; e.g.
					// {"result":"-100","resultDes":"A1"} sends "A1".
					Bundle buyIntentBundle = iabService.getBuyIntent(API_VERSION, context.getPackageName(), productId, "inapp", myplayOrderId);
					int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
					Log.d("myPlay1 SDK", "iabService.getBuyIntent() responseCode = " + responseCode);

					PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");

					// A missing buy intent means the store refused, and the response code picks
					// the message, e.g. code 7 shows "7:Item Already Owned".
					if (buyIntent == null)
						sdk.showAlert(context, iabMsgs[responseCode]);
					else
						context.startIntentSenderForResult(buyIntent.getIntentSender(), State.GOOGLE_PAYMENT, new Intent(), 0, 0, 0);
				} catch (RemoteException | IntentSender.SendIntentException | JSONException | IOException e) {
					// Every failure, whether billing, JSON or network, shows the same order-number
					// error text.
					sdk.showAlert(context, context.getString(R.string.getGoogleOrderNo_IOException));
					e.printStackTrace();
				}
			}
		});
	}

	public void checkPurchaseAsync(final String continuationToken){
		executor.execute(new Runnable() {
			@Override
			public void run() {
				checkPurchase(continuationToken);
			}
		});
	}

	/**
	 * Pages through owned in-app purchases. Each page's data and signature lists are paired by
	 * index and provisioned, and a non-null continuation token then recurses for the next page. A
	 * non-OK response or an empty page stops the scan; a null token asks for the first page.
	 */
	public void checkPurchase(String token){
		Log.d("myPlay1 SDK", "check google play purchase start...");
		try {
			Bundle ownedItems = iabService.getPurchases(API_VERSION, context.getPackageName(), "inapp", token);
			int responseCode = ownedItems.getInt("RESPONSE_CODE");
			Log.d("myPlay1 SDK", "iabService.getPurchases() responseCode=" + responseCode);
			if (responseCode != IAB_RESPONSE_OK)
				return;

			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			if(purchaseDataList.size() == 0)
				return;
			Log.d("myPlay1 SDK", "iabService purchase data list = " + purchaseDataList);

			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < purchaseDataList.size(); i++) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);

				provision(purchaseData, signature);
			}

			String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			if (continuationToken != null)
				checkPurchase(continuationToken);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves onResult off the calling thread, because provisioning makes network calls.
	 */
	public void onResultAsync(final Intent data) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				onResult(data);
			}
		});
	}

	public void onResult(Intent data) {
		// A missing RESPONSE_CODE extra defaults to OK, so in that case the purchase data extras
		// are read as for a success.
		int responseCode = data.getIntExtra("RESPONSE_CODE", IAB_RESPONSE_OK);
		Log.d("myPlay1 SDK", "iabService.onResult() responseCode = " + responseCode);
		switch (responseCode) {
		case IAB_RESPONSE_OK:
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			provision(purchaseData, dataSignature);
			break;
		// There is no break here, so an already-owned item shows this alert and then falls into
		// default, which also reports onDealFail.
		case IAB_RESPONSE_ITEM_ALREADY_OWNED:
			sdk.showAlert(context, context.getString(R.string.item_already_owned));
		default:
			sdk.onDealFail(context.getString(R.string.google_deal_fail));
		}
	}

	/**
	 * Uploads the purchase and shows the server's resultDes as a toast whatever the result. Only
	 * on "-100" does it report success and consume the purchase by its purchaseToken. Otherwise
	 * the purchase stays owned, so the next checkPurchase pass uploads it again. The consume
	 * response code is only logged.
	 */
	private void provision(String purchaseData, String dataSignature) {
		try {
			MyplayService mps = MyplayService.getInstance();
			String response = mps.uploadReceipt(purchaseData, dataSignature);
			JSONObject jo = new JSONObject(response);
			String uploadResultCode = jo.optString("result", "");
			String resultDes = jo.optString("resultDes", "");
			sdk.showToast(resultDes);
			if (uploadResultCode.equals("-100")) {
				sdk.onDealSuccess(resultDes);
				String token = new JSONObject(purchaseData).optString("purchaseToken");
				int responseCode = iabService.consumePurchase(API_VERSION, context.getPackageName(), token);
				Log.d("myPlay1 SDK", "iabService.consumePurchase() responseCode = " + responseCode);
			}
		} catch (RemoteException | IOException  e) {
			sdk.showAlert(context, context.getString(R.string.uploadReceipt_IOException));
			e.printStackTrace();
		} catch (JSONException e) {
			sdk.showAlert(context, context.getString(R.string.uploadReceipt_JSONException));
			e.printStackTrace();
		}
	}
}
