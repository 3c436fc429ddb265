/*
 * Keeps one shared instance that runs the game SDK from start-up through login, web pages and
 * payment. initAsync reads config.properties from assets and picks a preferences file. It then
 * calls MyplayService.init on a worker thread; only a "-100" return code builds VersionControl,
 * points the service at its host, prepares the update dialog and Google payment, and starts the ad
 * SDKs. The raw result always goes to the login handler as INIT_SDK_COMPLETE. Web-view dialogs
 * carry JavaScript bridges that write to LoginInfo and post login or deal results back to the
 * handlers. The host activity must call initAsync first and forward its lifecycle calls and
 * onActivityResult, because every other call reads the fields that init fills in.
 */
package com.solnonia.myplaysdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.freemycard.FreeMyCard;
import com.freemycard.FreeMyCardNotifier;
import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.business.Device;
import com.solnonia.myplaysdk.business.GameCard;
import com.solnonia.myplaysdk.business.GooglePayment;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.business.MatchPayment;
import com.solnonia.myplaysdk.business.Payment;
import com.solnonia.myplaysdk.business.SdkData;
import com.solnonia.myplaysdk.business.VersionControl;
import com.solnonia.myplaysdk.service.MyplayService;
import com.solnonia.myplaysdk.ui.ProductList;
import com.solnonia.myplaysdk.ui.WebViewDialog;
import com.solnonia.myplaysdk.widget.AssistiveTouch;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class MyplaySdk {

	public final static String SDK_TAG = "myPlay1 SDK";
	public static final String VERSION = "4.2.4";
	public static final String RELEASE_DATE = "2016/10/21";
	/**
	 * Logged at init as the version and release date joined by a comma and a space.
	 */
	public static final String VERSION_DETAIL = VERSION+", "+RELEASE_DATE;
	
	private static MyplaySdk sdk;
	/**
	 * Creates the instance on first use and returns the same object after that, so every field
	 * below is shared by all callers.
	 */
	public static MyplaySdk getInstance() {
		if ( sdk == null ) sdk = new MyplaySdk();
    	return sdk;
    }
	
	/**
	 * Set after the first successful getGid, so the type "1" login log goes up at most once for
	 * the life of the instance.
	 */
	private boolean mType1LogUploaded = false;
	
	/**
	 * Set to true only when init returns "-100" and never reset in this class; showMemberPageWith
	 * checks it and offers a retry while it is false.
	 */
	private boolean mSdkInitSucceed;
	private String mPrivateKey; 
	private Properties mConfig;
	private Activity mActivity;
	private Handler mLoginHandler;
	private Handler mPaymentHandler;
	private MyplayService mps;
	private VersionControl mVersionControl;
	/**
	 * Built by checkUpdate only when an update exists, and shown later by loginResultHandler when
	 * login type 1, 2 or 3 arrives.
	 */
	private AlertDialog mHintDialog;
	/**
	 * Holds the most recent member, help, community or promote dialog; loginResultHandler
	 * dismisses it and uploadImage sends script into its web view.
	 */
	private WebViewDialog mWebviewDialog;
	private GooglePayment mGooglePayment;
	
	private AssistiveTouch mAssistiveTouch;
	
	/**
	 * Set in invokeAdsSdk when the server lists that SDK; the lifecycle methods forward to an SDK
	 * only when its flag is set.
	 */
	private boolean mFacebookSdkEnabled;
	private boolean mChartboostSdkEnabled;

	private MyplaySdk() {
		// empty
	}
	
	/**
	 * Runs the task on a new thread when called from the main thread,
	 * otherwise runs it directly on the calling thread.
	 */
	static void runOnWorkerThread(Runnable runnable) {
	    // Compares the main looper's thread with the caller's thread, so blocking service calls
	    // never run on the UI thread and worker callers do not start a second thread.
	    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
	        new Thread(runnable).start();
	    } else {
	        runnable.run();
	    }
	}	
	
	/**
	 * Initialize myPlay1 SDK services
	 * @param activity
	 * 				current activity context
	 * @param privateKey
	 * 				used to identify a game project
	 * @param loginHandler
	 * 				used to handle the login result in the UI thread
	 */
	public void initAsync(Activity activity, String privateKey, Handler loginHandler, Handler paymentHandler) {		
		// Falls back to the zh-TW locale when the caller gives none.
		this.initAsync(activity, privateKey, loginHandler, paymentHandler, new Locale("zh", "TW"));
	}

	public void initAsync(Activity activity, String privateKey, Handler loginHandler, Handler paymentHandler, Locale locale) {		
		Log.d(SDK_TAG, "myplay Sdk init, " + VERSION_DETAIL);
		mActivity = activity;		
		mPrivateKey = privateKey;
		mLoginHandler = loginHandler;
		mPaymentHandler = paymentHandler;
		
		// Device gets the application context and the locale before the config and preference
		// steps below read from it.
		Device.context = activity.getApplicationContext();
		Device.setLocale(locale);
		
		mps = MyplayService.getInstance();
		
		// On a failed open, loadConfig shows an alert and leaves mConfig as it was; on a first
		// call that is null, so init stops here and no handler message is sent.
		loadConfig();	
		if (mConfig == null)
			return;
		
		// The game id must be set before checkPrefrenceFileName, which builds its third candidate
		// file name from it.
		Device.setGameId( mConfig.getProperty("gameId") ); // ID for this game.
		
		String prefFileName = checkPrefrenceFileName(activity);
		// Built only for what its constructor does; the reference is not kept.
		new SdkData(activity, prefFileName);		

		// An empty key stops init after config and preferences are loaded, and nothing is posted
		// to the login handler.
		if( TextUtils.isEmpty(privateKey) ) {
			showAlert(activity, "private key為空");
			return;
		}
		
		runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				try {					
					JSONObject ret = mps.init(mPrivateKey, mConfig);
					String returnCode = ret.optString( "RETURN_CODE" );
					if ( "-100".equals(returnCode) ) {
						// Set my play sdk init success
						mSdkInitSucceed = true;
						// Order matters here: the host comes from VersionControl, checkUpdate
						// reads mVersionControl, and GooglePayment needs the payment handler
						// before any purchase starts.
						mVersionControl = new VersionControl(ret);
						mps.setHost(mVersionControl.getHost());
						checkUpdate();
						mGooglePayment = new GooglePayment(mActivity);
						mGooglePayment.setHandler(mPaymentHandler);	
						
						invokeAdsSdk();
					}			
					// Posted whether or not the code was "-100", so the login handler receives the
					// full JSON and must check RETURN_CODE itself.
					Message msg = Message.obtain(mLoginHandler, State.INIT_SDK_COMPLETE, ret);
					mLoginHandler.sendMessage( msg );
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showRetryInitAlert();
						}
					});
				} 
			}
		});	
	}

	public void setLocale(Locale locale) {
		Device.setLocale(locale);
		// Rebuilds the floating widget only if it already exists, so it is created again under the
		// new locale.
		if ( mAssistiveTouch != null ) {
			showAssistiveTouch();
		}
	}

	/**
	 * Tries "MyPlaySDK", then "MyPlaySDKnull", then "MyPlaySDK" plus the game id, and returns the
	 * first file that already holds a "deviceId" key. If only the game-id file has one, that name
	 * comes back and the stored device id is kept. When none has it, a new "MyPlaySDK" file is
	 * used.
	 */
	private String checkPrefrenceFileName(Activity activity) {
		String str = "MyPlaySDK";
		if (activity.getSharedPreferences(str, Activity.MODE_PRIVATE).contains("deviceId")) {
			Log.d(SDK_TAG, str + ".xml preference file exists");
			return str;
		}
		str = "MyPlaySDKnull";
		if (activity.getSharedPreferences(str, Activity.MODE_PRIVATE).contains("deviceId")) {
			Log.d(SDK_TAG, str + ".xml preference file exists");
			return str;
		}
		str = "MyPlaySDK" + Device.getGameId();
		if (activity.getSharedPreferences(str, Activity.MODE_PRIVATE).contains("deviceId")) {
			Log.d(SDK_TAG, str + ".xml preference file exists");
			return str;
		}
		str = "MyPlaySDK";
		Log.d(SDK_TAG, "No preference file exists, create " + str);
		return str;		
	}

	
	/**
	 * 封裝返回錯誤代碼與訊息 
	 * @param errorCode
	 * @param errorMsg
	 */
	private JSONObject getErrorMsg(String errorCode, String errorMsg) {
		// Builds the standard {RETURN_CODE, RETURN_MSG} object that getGid hands back to callers.
		JSONObject out = new JSONObject();
		try {
			out.put("RETURN_CODE", errorCode)
			   .put("RETURN_MSG", errorMsg);
		} catch (JSONException e) {
			e.printStackTrace();			
		}		
		return out;
	}

	private void loadConfig() {
		final AssetManager am = mActivity.getAssets();
		InputStream is;
		try {
			is = am.open("config.properties");
			mConfig = new Properties();
			mConfig.load(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			showAlert(mActivity, "can't open config.properties.");
		}
	}

	
	private void checkUpdate() {
		// Only builds the dialog here; it is shown when a login result arrives. OK opens the
		// update URL in a viewer.
		if ( mVersionControl.hasUpdate() ) {
			String message = mVersionControl.getUpdateReason();
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
					.setTitle(R.string.update_hinet)
					.setMessage(message);
			builder.setPositiveButton(mActivity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				
				@Override
		        public void onClick(DialogInterface dialogInterface, int i) {  
		            Intent intent = new Intent(Intent.ACTION_VIEW);  
		            intent.setData(Uri.parse(mVersionControl.getUpdateUrl())); 
		            mActivity.startActivity(intent);  
		            
				}
			});
			// A forced update gets no Cancel button, so OK is the only choice offered.
			if ( ! mVersionControl.isForceUpdate() ) {
				builder.setNegativeButton(mActivity.getString(R.string.button_cancel), null);
			}
			
			// AlertDialog.create runs on the UI thread because this method is called from the init
			// worker thread.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mHintDialog = builder.create();
				}
			});
			
		}
	}
	
	
	/**
	 * Each SDK is configured only if the server's adv info has an entry under its name, and its
	 * ids and keys come from that entry. AppsFlyer gets no flag because no lifecycle method
	 * forwards to it.
	 */
	private void invokeAdsSdk() {
		Log.d(SDK_TAG, "sdk.onCreate()");
		Map<String, Map<String, String>> advInfos = mVersionControl.getAdvInfos();
		
		
		// ------ invoke Facebook SDK
		Map<String, String> infoMap = advInfos.get( "Facebook" );
		if ( infoMap != null ) {
			mFacebookSdkEnabled = true;
			Log.d(SDK_TAG, "facebook sdk start...");			
			FacebookSdk.setApplicationId(infoMap.get("facebook_app_id"));
			FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
			Log.d(SDK_TAG, "facebook sdk end");	
		}
	
		// ------ invoke AppsFlyer SDK
		infoMap = advInfos.get( "AppsFlyer" );
		if ( infoMap != null ) {
			Log.d(SDK_TAG, "appsflyer sdk start...");
			String key = infoMap.get("appsflyer_key");
			AppsFlyerLib.setAppsFlyerKey(key);
			Log.d(SDK_TAG, "appsflyer key = " + key);
			AppsFlyerLib.setCustomerUserId(Device.getDeviceId());
			Log.d(SDK_TAG, "appsflyer set customerUserId = " + Device.getDeviceId());
			AppsFlyerLib.sendTracking(mActivity.getApplicationContext());
			AppsFlyerLib.sendTrackingWithEvent(mActivity.getApplicationContext(), "launch", "");
			Log.d(SDK_TAG, "appsflyer sdk end");			
		}
		
		// ------ invoke Chartboost SDK
		infoMap = advInfos.get( "Chartboost" );
		if ( infoMap != null ) {
			mChartboostSdkEnabled = true;
			Log.d(SDK_TAG, "chartboost sdk start...");
			String cb_id = infoMap.get("chartboost_id");
			String cb_key = infoMap.get("chartboost_key");
			Log.d(SDK_TAG, String.format("chartboost id = %s, key = %s", cb_id, cb_key));
			Chartboost.startWithAppId(mActivity, cb_id, cb_key);
			Chartboost.onCreate(mActivity);
			Log.d(SDK_TAG, "chartboost sdk end");
		}
	}


	private void showRetryInitAlert() {
		new AlertDialog.Builder(mActivity)   
			.setMessage(R.string.retry_init)
			.setPositiveButton("OK",    
			new DialogInterface.OnClickListener() {   
				public void onClick(DialogInterface dialog,    
									int which) {
					// Retries with the stored activity, key and handlers and the locale that is
					// current at that moment.
					initAsync(mActivity, mPrivateKey, mLoginHandler, mPaymentHandler, Device.getLocale());
				}   
			})
			.setNegativeButton(mActivity.getString(R.string.button_cancel), null)  
			.show();
	}	

	
	/**
	 * Change the login handler to another one. Callback will be sent later
	 * to this handler, not the old one.
	 */
	public void setLoginHandler(Handler loginHandler) {
		mLoginHandler = loginHandler;
	}
	
	public void getGid(final OnCompleteListener listener) {
		// Runs the blocking lookup in the background and delivers the JSON to the listener on the
		// UI thread.
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				return getGid();
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
				listener.onComplete(result);
			}
			
		}.execute((Void)null);
	}
	
	
	/**
	 * Get the game player's gid 
	 * @return gid result in json
	 */
	private JSONObject getGid() {
		// On "-100", copies pgid, bundling, token and any non-empty password into LoginInfo. The
		// result always carries RETURN_CODE, RETURN_MSG and GID, and GID is read back from
		// LoginInfo, so a failed call reports whatever pgid was stored before. IO or JSON errors
		// return "-802" with a local message and no GID.
		String errorCode, errorMsg;
		JSONObject out;
		try {
			final JSONObject ret = this.mps.getGamePgid();
			errorCode = ret.optString("RETURN_CODE");
			errorMsg = ret.optString("RETURN_MSG");
			String pgid = ret.optString("pgid");
			
			if ("-100".equals(errorCode) ) {
				
				LoginInfo.setPgid(pgid);
				LoginInfo.setBundling(ret.optBoolean("isBundling"));
				LoginInfo.setLoginToken(ret.optString("token"));
				
				String password = ret.optString("pwd");
				// An empty pwd keeps the password already stored in LoginInfo rather than clearing
				// it.
				if ( !password.isEmpty() ) {
					LoginInfo.setPassword(password);
				}
				
				// Log the first login info
				if (!mType1LogUploaded) {
					uploadLoginInfo("1", "", "");
					mType1LogUploaded = true;
				}
			}
			
			out = getErrorMsg(errorCode, errorMsg);
			out.put("GID", LoginInfo.getPgid());
			
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = "-802";
			errorMsg = mActivity.getString(R.string.getGid_IOException);
			out = getErrorMsg(errorCode, errorMsg);
			
		} catch (JSONException e) {
			e.printStackTrace();
			errorCode = "-802";
			errorMsg = mActivity.getString(R.string.getGid_JsonException);
			out = getErrorMsg(errorCode, errorMsg);
			
		}
		return out;
	}

	
	/**
	 * Upload the login information of pid=1/2/3
	 * @param pid
	 * @param serverId
	 * @param role
	 */
	public void uploadLoginInfo(final String pid, String serverId, String role) {
		// Server and role are stored in LoginInfo first; the upload call itself receives only pid.
		LoginInfo.setServerId(serverId);
		LoginInfo.setRoleId(role);

		runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				try {
					mps.uploadLoginInfo(pid);
				} catch (IOException | JSONException e) {
					e.printStackTrace();
				}
			}
		});			
		
		// pid "3" also shows the floating widget on the UI thread once the upload has been queued.
		if (pid.equals("3")) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAssistiveTouch();				
				}
			});
		}
	}

	
	public void coopLoginEvent(final String partnerId, final String partnerUserId, final String partnerServerId) {
		// Any code other than "-100" shows the server's RETURN_MSG as an alert; exceptions are
		// only logged.
		runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jObject = mps.postCoopLogin(partnerId, partnerUserId, partnerServerId);
					String errorCode = jObject.optString("RETURN_CODE");
					if (!"-100".equals(errorCode)) {
						String errorMsg = jObject.optString("RETURN_MSG");
						showAlert(mActivity, errorMsg);					
					}
				} catch (IOException | JSONException e) {
					e.printStackTrace();
				}
			}
		});		
	}
	
	public void coopPaymentEvent(final String partnerId, final String partnerUserId, 
			final String partnerServerId, final String partnerRoleId, final String partnerRoleLevel,
			final String partnerOrderId, final String paidDate, final String paidAmount) {
			// Same pattern as coopLoginEvent: runs on a worker thread and alerts with RETURN_MSG
			// on any code other than "-100".
			runOnWorkerThread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject jObject = mps.postCoopPayment(partnerId, partnerUserId,
								partnerServerId, partnerRoleId, partnerRoleLevel,
								partnerOrderId, paidDate, paidAmount);
						String errorCode = jObject.optString("RETURN_CODE");
						if (!"-100".equals(errorCode)) {
							String errorMsg = jObject.optString("RETURN_MSG");
							showAlert(mActivity, errorMsg);					
						}
					} catch (IOException | JSONException e) {
						e.printStackTrace();
					}
				}
			});		
		}
	
	
	public void invokeFreeMycard(boolean debug) {
		// Reads mVersionControl, so it needs a successful initAsync; without a "FreeMycard" entry
		// it does nothing. Both connect callbacks only write to the log.
		Map<String, Map<String, String>> advInfos = mVersionControl.getAdvInfos();
		final Map<String, String> infoMap = advInfos.get( "FreeMycard" );
		if ( infoMap != null ) {
			Log.d(SDK_TAG, "mycard sdk start...");
			FreeMyCard.Initialize( mActivity, debug );
			
			String MissionKey = infoMap.get("mission_key");
			String SecurityKey = infoMap.get("security_key");
			
			FreeMyCard.Connect.SubmitMissionComplete (mActivity, MissionKey, SecurityKey, new FreeMyCardNotifier () {

				@Override
				public void connectFailure() {
					Log.d(SDK_TAG, "free mycard connectFailure()");
					
				}

				@Override
				public void connectSuccess() {
					Log.d(SDK_TAG, "free mycard connectSuccess()");
				}
			});
			
			Log.d(SDK_TAG, "mycard sdk end");
		}
	
	}
	
	private void showAssistiveTouch() {
		// The old widget is dismissed before a new one is made, so only one is on screen at a
		// time.
		if ( mAssistiveTouch != null ) {
			mAssistiveTouch.dismiss();
		}
		mAssistiveTouch = new AssistiveTouch(mActivity);
		mAssistiveTouch.show();
	}
	
	void showGuestBundlingDialog() {
		// mps is null only until the first initAsync, because initAsync fetches it.
		if (mps == null) {
			showAlert(mActivity, mActivity.getString(R.string.getGid_JsonException));
			return;
		}
		String url = mps.getUrlToGuestBundlingPage();
		
		// webViewClient fills in the account fields after each page load; the page reports back
		// through loginResultNew.
		final WebViewDialog dialog = new WebViewDialog(mActivity, "會員中心", url);
		dialog.setWebViewClient(webViewClient);
		dialog.addJavascriptInterface(
				new Object() {
					@JavascriptInterface
					@SuppressWarnings("unused")
				    public void loginResultNew(String isBundling, String gid, 
				    		String success, String memberPassword) {
				    	// A non-empty password means the page succeeded, so bundling, pgid and
				    	// password are updated; the dialog closes either way.
				    	if( !memberPassword.isEmpty() ) { // 註冊/綁定/登入 成功回傳帳密
				    		LoginInfo.setBundling(Boolean.parseBoolean(isBundling));
							LoginInfo.setPgid(gid);
							LoginInfo.setPassword(memberPassword);
				    	}
						dialog.dismiss();
				    }
		});	
		dialog.show();	
	}	
	
	void showGuestSwitchingDialog() {
		if (mps == null) {
			showAlert(mActivity, mActivity.getString(R.string.getGid_JsonException));
			return;
		}
		// Same flow as showGuestBundlingDialog, but a success also uploads the type "2" login log.
		String url = mps.getUrlToGuestSwitchingPage();
		
		final WebViewDialog dialog = new WebViewDialog(mActivity, "會員中心", url);
		dialog.setWebViewClient(webViewClient);
		dialog.addJavascriptInterface(
				new Object() {
					@JavascriptInterface
					@SuppressWarnings("unused")
				    public void loginResultNew(String isBundling, String gid, 
				    		String success, String memberPassword) {
				    	if( !memberPassword.isEmpty() ) { // 註冊/綁定/登入 成功回傳帳密
				    		LoginInfo.setBundling(Boolean.parseBoolean(isBundling));
							LoginInfo.setPgid(gid);
							LoginInfo.setPassword(memberPassword);
							uploadLoginInfo("2", "", "");
				    	}
						dialog.dismiss();
				    }
		});	
		dialog.show();	
	}


	/**
	 * After each page finishes loading, it clears the cache and calls insertAccountNew with the
	 * game id, device id, pgid, platform and bundling flag, each formatted into a single-quoted
	 * script argument.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			view.clearCache(true);
			view.loadUrl( String.format(
					"javascript:insertAccountNew('%s', '%s', 'Android', '%s', '%s')",
					Device.getGameId(), Device.getDeviceId(), 
					LoginInfo.getPgid(), LoginInfo.isBundling()));
		}
	};
		
	/**
	 * Show product list page
	 * @param serverId
	 * @param role
	 */
	
	public void showProductList(
			final String serverId, final String role) {
		if (mps == null) {
			showAlert(mActivity, mActivity.getString(R.string.getGid_JsonException));
			return;
		}
		// ProductList receives the server and role as the "serverId" and "roleId" extras.
		Intent intent = new Intent(mActivity, ProductList.class);
		intent.putExtra("serverId", serverId);
		intent.putExtra("roleId", role);
		mActivity.startActivity(intent);
	}
	
	/**
	 * Show myPlay1 member center page
	 */
	public void showMemberCenter() {
		String url = mps.getUrlToMemberCenter();
		showMemberPageWith(url);
	}
	
	void showMemberBundling() {
		String url = mps.getUrlToMemberBundling();
		showMemberPageWith(url);
	}
	
	/**
	 * Show a member center page if it is not showing
	 */
	public void showMemberPageWith(final String url) {
		
		// Without a successful init, this offers the retry dialog instead. A call made while a
		// dialog is already showing is ignored, so two member pages never stack.
		if ( !mSdkInitSucceed ) {
			showRetryInitAlert();
			return;
		}
		
		if ( mWebviewDialog != null && mWebviewDialog.isShowing() ) {
			Log.d(SDK_TAG, "webview is showing so ignore showMemberPage().");
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebviewDialog = new WebViewDialog(mActivity, "", url);
				mWebviewDialog.addJavascriptInterface(loginResultHandler);
				mWebviewDialog.show();
			}
		});	
	}
	
	/**
	 * Show customer service page
	 * @param serverId
	 * @param role
	 */
	public void showHelpPage(final String serverId, final String role) {
		LoginInfo.setServerId(serverId);
		LoginInfo.setRoleId(role);
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				// An account that is not bundled gets the bundling page instead of help.
				if ( !LoginInfo.isBundling() ) {
					showMemberBundling();
					return;
				}
				String url = mps.getUrlToHelpPage();
				mWebviewDialog = new WebViewDialog(mActivity, "", url);
				mWebviewDialog.addJavascriptInterface(loginResultHandler);
				mWebviewDialog.show();
			}
		});	
	}

	/**
	 * Show community page
	 * @param serverId
	 * @param role
	 * @param sn
	 */
	public void showCommunityPage(final String serverId, final String role, final String sn) {
		LoginInfo.setServerId(serverId);
		LoginInfo.setRoleId(role);

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String url = mps.getUrlToCommunityPage(sn);
				mWebviewDialog = new WebViewDialog(mActivity, "", url);
				mWebviewDialog.addJavascriptInterface(loginResultHandler);
				mWebviewDialog.show();
			}
		});	
	}
	
	/**
	 * Show AppPromote page
	 * @param serverId
	 * @param role
	 */
	public void showAppPromotePage(final String serverId, final String role) {
		LoginInfo.setServerId(serverId);
		LoginInfo.setRoleId(role);

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String url = mps.getUrlToAppPromote();
				mWebviewDialog = new WebViewDialog(mActivity, "", url);
				mWebviewDialog.addJavascriptInterface(loginResultHandler);
				mWebviewDialog.show();
			}
		});	
	}
	
	void showAccountSwitchPage(String serverId, String role) {	
		String url = mps.getUrlToAccountSwitchPage();
		// Opens the URL in an outside viewer rather than in a dialog, so no JavaScript bridge is
		// attached.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mActivity.startActivity(intent);
	}
	
	public String getProductList(String serverId, String role) throws IOException {
		return mps.getProductListString();
	}		
	
	String getPaymentList(String productId) throws IOException {
		return mps.getPaymentListString(productId);
	}
	
	String getGameCardList() throws IOException {
		return mps.getGamecardListString();
	}

	/**
	 * Payment pages report back through paymentResult and get a close button.
	 */
	void showPaymentPage(Context context, String productId, String paymentId) {	
		String ipsUrl = mps.getUrlToIpsPage(productId, paymentId);
		
		WebViewDialog dialog = new WebViewDialog(context, "", ipsUrl);
		dialog.addJavascriptInterface(paymentResult);
		dialog.enableCloseButton();
		dialog.show();
	}
	
	public void showGameCardPage(Context context,  String gamecardId, String gamecardName) {	
		// Fetches the service singleton directly instead of reading the field.
		MyplayService mps = MyplayService.getInstance();
		String gamecardUrl = mps.getUrlToGameCardPage(gamecardId);
		
		WebViewDialog dialog = new WebViewDialog(context, "", gamecardUrl);
		dialog.addJavascriptInterface(paymentResult);
		dialog.enableCloseButton();
		dialog.show();
	}		
	
	
	/**
	 * Show products list for sell.
	 * @param productId The product to pay for, or "PINCARD" for the game card list
	 * @param serverId The game server id
	 * @param role The game player's role
	 */
	public void payFor(final String productId, final String serverId, final String role) {
		
		LoginInfo.setServerId(serverId);
		LoginInfo.setRoleId(role);
		
		// Runs on the UI thread because the list dialogs start AsyncTasks and build dialogs.
		// "PINCARD" picks the game card list; any other id picks the payment list for that
		// product.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( !LoginInfo.isBundling() ) {
					showMemberBundling();
					return;
				}
				
				if ( productId.equals("PINCARD")) {		
					showGamecardListDialog(mActivity);	
				} else {
					showPaymentListDialog(mActivity, productId);
				}
			}
		});	
		
	}	
	
	/**
	 * The card list is fetched in the background and the dialog is shown in onPostExecute. On
	 * failure the dialog shows a message instead of the list. Picking a card whose status is false
	 * shows its status description instead of opening the card page.
	 */
	void showGamecardListDialog(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			private AlertDialog.Builder builder;

			@Override
			protected Void doInBackground(Void... params) {
				builder = new AlertDialog.Builder(mActivity);
				try {
					List<GameCard> gamecardList = mps.getGamecardList();
					final ArrayAdapter<GameCard> adapter = new ArrayAdapter<GameCard>(mActivity, 
							android.R.layout.select_dialog_item, gamecardList);
					builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GameCard gamecard = adapter.getItem(which);
							if (!gamecard.isStatus()) {
								showAlert(mActivity, gamecard.getStatusDes());
							} else {
								showGameCardPage(context, gamecard.getId(), gamecard.getName());
							}
						}
					});
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					builder.setMessage(R.string.getPaymentList_fail);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				builder.show();
			}
		}.execute((Void)null);
	}	

	/**
	 * Show payment list dialog
	 */
	public void showPaymentListDialog(final Context context, final String productId){
		// Zero payments shows an alert and exactly one is dispatched straight away with no dialog.
		// For example, a list holding only "GPCC" goes directly to Google billing. Two or more
		// payments show a picker.
		new AsyncTask<Void, Void, List<Payment>>(){

			private AlertDialog.Builder builder;

			@Override
			protected List<Payment> doInBackground(Void... params) {
				this.builder = new AlertDialog.Builder(context);
				List<Payment> paymentList = null;
				try {
					paymentList = mps.getPaymentList(productId);
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					// cancel(true) makes onCancelled run instead of onPostExecute, and onCancelled
					// shows the builder that holds the failure message set next.
					cancel(true);
					builder.setMessage(R.string.getPaymentList_fail);
				}
				return paymentList;
			}

			@Override
			protected void onCancelled() {
				builder.show();
			}
			
			@Override
			protected void onPostExecute(final List<Payment> paymentList) {
				if ( paymentList.size() == 0 ) {
					showAlert(mActivity, mActivity.getString(R.string.no_available_payment));
				} else if ( paymentList.size() == 1 ) {
					String paymentId = paymentList.get(0).getId();
					dispatchPayment(context, productId, paymentId );				
				} else {
					ArrayAdapter<Payment> adapter = new ArrayAdapter<Payment>(context,
					android.R.layout.select_dialog_item, paymentList);
					builder.setAdapter(adapter,
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Payment payment = paymentList.get(which);
									// A payment whose status is false shows its status description
									// instead of starting a purchase.
									if ( !payment.isStatus()) {
										showAlert(context, payment.getStatusDes());
									} else {
										String paymentId = paymentList.get(which).getId();
										dispatchPayment(context, productId, paymentId);
									}
								}
							});
					builder.show();
				}
			}
		}.execute((Void)null);
	}
	
	private void dispatchPayment(Context context, String productId, String paymentId) {
		// "GPCC" goes to Google billing and "MATCH" to MatchPayment; any other id opens the web
		// payment page built from the product and payment ids.
		switch (paymentId) {
		case "GPCC":
			payByGoogle(productId);
			break;

		case "MATCH":
			MatchPayment.getInstance(mActivity).payment(productId);
			break;
			
		default:
			showPaymentPage(context, productId, paymentId);
			break;
		}
		
	}	
	
	/**
	 * JavaScript bridge calls do not arrive on the UI thread, so each call posts its work there.
	 * Types 1 to 3 show any pending update dialog. Without a forced update they then store the
	 * credentials, send LOGIN_SUCCESS and close the page; under a forced update the page stays
	 * open and no login is reported.
	 */
	private Object loginResultHandler = new Object() {
		@JavascriptInterface
		public void loginResultNew(final String pgid, final String password, final String loginType){
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (loginType) {
					case "1":
					case "2":
					case "3":
						if (mHintDialog != null) {
							mHintDialog.show();
						}		
						if ( !mVersionControl.isForceUpdate() ) {
							LoginInfo.setPgid(pgid);
							LoginInfo.setPassword(password);	
							mLoginHandler.sendEmptyMessage( State.LOGIN_SUCCESS );				
							mWebviewDialog.dismiss();
						}						
						break;
					case "4":
						break;
					case "5"://close WebView on device
						mWebviewDialog.dismiss();
						break;
					// Opens the system image picker; the result arrives in onActivityResult under
					// PICK_IMAGE and goes to uploadImage.
					case "11":
						// the chosen image comes back in onActivityResult
			            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			            intent.addCategory(Intent.CATEGORY_OPENABLE);
			            intent.setType("image/*");
			            Intent chooser = Intent.createChooser(intent, mActivity.getString(R.string.choose_image_title));
			            mActivity.startActivityForResult(chooser, State.PICK_IMAGE);
						break;
					}
				}
			});
		}
	};
	
	private Object paymentResult = new Object() {
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void dealStatus(String resultCode, String resultMessage){
			// Codes "000", "817" and "802" all count as success; any other code reports failure.
			// The page's message is forwarded in both cases.
			if( resultCode.equals("000") ||
				resultCode.equals("817") ||
				resultCode.equals("802") ) {
				onDealSuccess( resultMessage );
			} else {
				onDealFail( resultMessage );
			}
		}
	};

	private void payByGoogle(String productId) {
		
		mGooglePayment.payment(productId);
	}
	
	public void verifyResult(Intent data) {
		// Needs mGooglePayment, which exists only after a successful init.
		mGooglePayment.onResultAsync(data);
	}
	
	private void unbindBillingService(){
		// Guarded because a failed or skipped init never creates mGooglePayment.
		if (mGooglePayment != null)
			mGooglePayment.unbindBillingService();		
	}
	
	public boolean isConnected() {
		return Device.isConnected();
	}
	
	public void showAlert(final Context context, final String message) {
		// Always posts through mActivity, even when a different context is passed, so worker
		// threads can call it safely.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton("OK", null)
				.show();
			}
		});	
	}
	
	public void showToast(final String text) {		
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(mActivity.getApplicationContext(), text, Toast.LENGTH_LONG).show();	
			}
		});
	}
		
	public void onStart() {
		Log.d(SDK_TAG, "sdk.onStart()");
		// Only forwards to Chartboost when invokeAdsSdk enabled it.
		if ( mChartboostSdkEnabled ) {
			Chartboost.onStart(mActivity);		
		}
	}
	
	public void onResume() {
		Log.d(SDK_TAG, "sdk.onResume()");
		if ( mFacebookSdkEnabled ) {
			AppEventsLogger.activateApp(mActivity);
		}		
		if ( mChartboostSdkEnabled ) {
			Chartboost.onResume(mActivity);		
		}
	}

	public void onPause() {
		Log.d(SDK_TAG, "sdk.onPause()");
		if ( mFacebookSdkEnabled ) {
			AppEventsLogger.deactivateApp(mActivity);
		}		
		if ( mChartboostSdkEnabled ) {
			Chartboost.onPause(mActivity);		
		}
	}
	
	public void onStop() {
		Log.d(SDK_TAG, "sdk.onStop()");
		if ( mChartboostSdkEnabled ) {
			Chartboost.onStop(mActivity);		
		}
	}

	public void onDestroy() {
		Log.d(SDK_TAG, "sdk.onDestroy()");
		// Releases billing, Chartboost and the floating widget, and nulls the widget so setLocale
		// will not rebuild it after destroy.
		unbindBillingService();
		if ( mChartboostSdkEnabled ) {
			Chartboost.onDestroy(mActivity);
		}
		if ( mAssistiveTouch != null ) {
			mAssistiveTouch.dismiss();
			mAssistiveTouch = null;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(SDK_TAG, "sdk.onActivityResult()");
		
        // Cancelled picks and empty results are dropped for both the image and the payment request
        // codes.
        if (resultCode != Activity.RESULT_OK || data == null) {
                return;
        }
		
		switch( requestCode ) {
			case State.PICK_IMAGE: // image chosen in the web view
				Uri uri = data.getData();
				uploadImage( uri );
				break;
				
			case State.GOOGLE_PAYMENT: // Google Play purchase
				verifyResult( data );
				break;
		}
	}
	
	private void uploadImage(Uri uri) {
		ContentResolver cr = mActivity.getContentResolver();
		String mimeType = cr.getType(uri);
        Cursor cursor = cr.query(uri, null, null, null, null);
        // Returns silently when the provider gives no cursor or no SIZE column, because the size
        // limit cannot be checked.
        if (cursor == null) {
                return;
        }
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(OpenableColumns.SIZE);
        if (index == -1) {
                cursor.close();
                return;
        }
        int size = cursor.getInt(index);
        cursor.close();
        // 2 * 1024 * 1024 = 2,097,152 bytes; a 3,000,000-byte photo, or any type not starting with
        // "image", gets the error alert instead.
        int sizeLimit = 2 * 1024 * 1024;
        
        if ( mimeType.startsWith("image") && size <= sizeLimit) {
        	InputStream is;
			try {
				is = cr.openInputStream(uri);
		        // Reads the whole file into memory, Base64-encodes it and passes it with the
		        // quoted MIME type to uploadImg in the current member dialog.
		        String dataBase64 = Base64.encodeToString(readBytes(is), Base64.DEFAULT);
		        is.close();
		        String url = "javascript:uploadImg('" + dataBase64 + "'," + toJsString(mimeType) + ")";
		        mWebviewDialog.getWebView().loadUrl(url);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
     
        } else {
        	     	
        	showAlert(mActivity, mActivity.getString(R.string.choose_image_error));
        }
	}
	
    private static String toJsString(String value) {
          return JSONObject.quote(value).replace("%", "\\u0025");
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; the caller closes the stream.
     */
    private byte[] readBytes(InputStream inputStream) throws IOException {
          ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
          int bufferSize = 1024;
          byte[] buffer = new byte[bufferSize];
          int len = 0;
          while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
          }
          return byteBuffer.toByteArray();
	}
	
	
	/**
	 * Report a successful deal to the payment handler.
	 * @param message
	 */
	public void onDealSuccess(String message) {
		// Sends DEAL_SUCCESS with the page's message and also records a "purchase" tracking event;
		// onDealFail records nothing.
		mPaymentHandler.sendMessage(Message.obtain(mPaymentHandler, State.DEAL_SUCCESS, message));
		AppsFlyerLib.sendTrackingWithEvent(mActivity.getApplicationContext(), "purchase", "");
	}
	
	/**
	 * Report a failed deal to the payment handler.
	 * @param message
	 */
	public void onDealFail(String message){
		mPaymentHandler.sendMessage(Message.obtain(mPaymentHandler, State.DEAL_FAIL, message));
	}	
}
