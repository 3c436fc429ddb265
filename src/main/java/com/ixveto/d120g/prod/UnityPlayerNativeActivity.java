/*
 * Bridges a Unity game to the login and payment SDK held in sdk. Unity calls the public methods
 * (Login, Pay, UploadInfo, ShowHelpPage, ShowCommunityPage) with JSON strings, and the activity
 * forwards them to sdk, mostly on the UI thread. Results come back as Messages on loginHandler and
 * paymentHandler, which onCreate hands to sdk.initAsync, and are relayed to Unity with
 * UnitySendMessage. Login success leads to getGid, then getGidComplete, which stores gid. Later
 * analytics calls in UploadInfo and the DEAL_SUCCESS branch read gid and the role, server and
 * amount fields that the last Pay call left behind.
 */
package com.ixveto.d120g.prod;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gotye.api.GotyeAPI;
import com.igexin.sdk.PushManager;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.app.OnCompleteListener;
import com.solnonia.myplaysdk.app.State;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerNativeActivity extends
		com.unity3d.player.UnityPlayerNativeActivity {

	/**
	 * The only obj string mHandler acts on; onCreate posts it once to start the thread that
	 * notifies Unity.
	 */
	private final String TASK_NOTI_UNITY = "task_noti_unity";
	private String PrivateKey = "YOUR_PAYMENT_KEY";// 金流密碼
	private String partnerId = "YOUR_PARTNER_ID";// 金流ID
	private String UnityReciveObject = "SDK"; //Unity接收的物件
	private Handler mHandler;
	/**
	 * Volatile because onDestroy writes it on the main thread while the notifier thread reads it
	 * in its loop.
	 */
	private volatile boolean mDestroyed;
	private MyplaySdk sdk = null;
	private static final String GOTYE_APPKEY = "YOUR_GOTYE_APPKEY";

	private String gid;
	private String productId;
	private String roleId;
	private String RoleLevel;
	private String serverId;
	private String _content;
	private String _ShowCommunityPageContent;
	private String OrderAmount;

	/**
	 * False until INIT_SDK_COMPLETE reports success. Login reads it to choose between retrying
	 * initSdk and opening the member center.
	 */
	private boolean sdkInitSucceed;
	@SuppressLint("SimpleDateFormat")
	private Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case State.INIT_SDK_COMPLETE:
				Log.e("Tw", "111111111");
				JSONObject result = (JSONObject) msg.obj;
				String returnCode = result.optString("RETURN_CODE");
				String returnMsg = result.optString("RETURN_MSG");
				// Only RETURN_CODE "-100" counts as success. Any other value, including a missing
				// key (optString gives ""), marks init failed and shows the code and message in an
				// alert.
				if ("-100".equals(returnCode)) {
					sdkInitSucceed = true;
				} else {
					sdkInitSucceed = false;
					String tmmsg = "Error ReturnCode :" + returnCode +"**** ReturnMsg : " + returnMsg;
					sdk.showAlert(UnityPlayerNativeActivity.this, tmmsg);
				}

				
				break;
			case State.LOGIN_SUCCESS:
				Log.e("Tw", "2222222");
				// The login message carries no gid, so it is fetched asynchronously and handled by
				// getGidComplete, which also sends HideLoading to undo the ShowLoading below.
				sdk.getGid(new OnCompleteListener() {
					@Override
					public void onComplete(JSONObject result) {
						Log.e("Tw", "onComplete result:");
						getGidComplete(result);
					}
				});
				UnityPlayer.UnitySendMessage(UnityReciveObject, "ShowLoading","");
				break;
			case State.LOGIN_FAIL:
				Log.e("Tw", "333333");
				break;
			default:
				Log.e("Tw", "44444");
			}
		}
	};
	@SuppressLint("SimpleDateFormat")
	private Handler paymentHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case State.DEAL_SUCCESS:
				// The pattern yields a 14-digit local timestamp, which is passed as both time
				// arguments of the payment event.
				SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
				String outputText = outputFormatter.format(new Date());
				// partnerId, gid, serverId, roleId, RoleLevel and OrderAmount come from the last
				// Pay and getGidComplete calls. If they never ran, the fields are still null.
				sdk.coopPaymentEvent(partnerId, gid, serverId,roleId, RoleLevel, outputText, outputText, OrderAmount);//InGame分析SDK
				Log.e("Tw", partnerId +
						 "::" + 
						 gid +
						 "::" + 
						 serverId +
						 "::" + 
						 roleId +
						 "::" + 
						 outputText +
						 "::" + 
						 OrderAmount
						 );
				break;
			default:
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    CrashHandler.getInstance().init();
		
		sdk = MyplaySdk.getInstance();
		initSdk();
		PushManager.getInstance().initialize(this);
		GotyeAPI.getInstance()
				.init(this, GOTYE_APPKEY, 2);

		// Must run before postMessage, which dereferences mHandler.
		initHandler();
		postMessage(TASK_NOTI_UNITY);
	}

	/**
	 * Called from Unity. It forwards crash-report parameters and returns "" so the caller always
	 * gets a string.
	 */
	public String setGameParams(String localVer, String account, String errType){
		CrashHandler.getInstance().setCrashPostParams(localVer, account, errType);
		return "";
	}
	
	/**
	 * Returns the absolute path of the app's internal files directory.
	 */
	public String getObbFilePath() {
		return getApplicationContext().getFilesDir().getAbsolutePath(); 
	}

	@SuppressLint("DefaultLocale")
	private void initSdk() {
		Log.e("Tw", "Init Sdk");
		// The locale is fixed to en_US. Init and login results arrive on loginHandler, deal
		// results on paymentHandler.
		sdk.initAsync(this, PrivateKey, loginHandler, paymentHandler, new Locale("en", "US"));

	}

	private void postMessage(final String pmsg) {

		// what stays 0; mHandler tells messages apart only by the obj string.
		Message msg = Message.obtain();
		msg.obj = pmsg;
		mHandler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {

		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				String signal = (String) msg.obj;
				if (signal.equals(TASK_NOTI_UNITY)) {

					// The thread sends obbDownloadComplete to "Main Camera" about every 50 ms
					// until the activity is destroyed.
					new Thread("th_noti_unity") {
						public void run() {
							// The loop ends within about one 50 ms sleep after onDestroy sets
							// mDestroyed. An interrupt is only logged, and the message is still
							// sent.
							while (!mDestroyed) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								UnityPlayer.UnitySendMessage("Main Camera","obbDownloadComplete", "");
							}
						}
					}.start();
				}
			}
		};

	}

	@Override
	protected void onStart() {
		super.onStart();
		MyplaySdk.getInstance().onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyplaySdk.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyplaySdk.getInstance().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MyplaySdk.getInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the notifier thread started from onCreate.
		mDestroyed = true;
		MyplaySdk.getInstance().onDestroy();
	}

	private void getGidComplete(final JSONObject result) {

		UnityPlayer.UnitySendMessage(UnityReciveObject, "HideLoading", "");
		String returnCode = result.optString("RETURN_CODE");
		Log.e("Tw", "getGidComplete returnCode:"+returnCode);
		
		
		// The same "-100" success code as in init. On success, gid and token from LoginInfo go to
		// Unity's LoginSuccess as {"gid":…,"token":…}, and gid stays in the field for later
		// events. Otherwise RETURN_MSG is shown in an alert.
		if ("-100".equals(returnCode)) {
			gid = LoginInfo.getPgid();
			String token = LoginInfo.getLoginToken();
			Log.e("Tw", "\u95c1\u8c0e\u55e9\u5699\u7f02\u5d85\u79f9\u9a9e\u5b2e\u5e47\u9852\ufffd\u986b\u72bb\u67e8\u5a11\u6943\u7b4f\u7f01\u8fa8\u5e21\u93c1\u5d89\u6553\u951f\ufffd");
			Log.e("Tw", gid);
			//Login Sucess

			JSONObject content = new JSONObject();
			try {
				content.put("gid", gid);
				content.put("token", token);
				Log.e("Tw", "token\u95b8\u6b10\u57bf\u951f\u6212\u80f6\u7eee\u626e\ufffd\u5e7f\u57ba\u9369\u6d9a\u7ca9\u951f\ufffd!!!");
				UnityPlayer.UnitySendMessage(UnityReciveObject, "LoginSuccess", content.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			sdk.showAlert(this, result.optString("RETURN_MSG"));
		}

	}

	public void UploadInfo(String content) {
		try {
			JSONObject text = new JSONObject(content);
			// These locals shadow the fields, so the values Pay stored are untouched. A missing
			// key throws JSONException, which is logged, and nothing is uploaded.
			String roleId = text.getString("roleId");
			String serverId = text.getString("serverId");

			sdk.uploadLoginInfo("3", serverId, roleId);
			sdk.coopLoginEvent(partnerId, gid, serverId);//InGame分析SDK
			Log.e("Tw", partnerId + "::" +gid + "::"+serverId);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private String _payContent = null;

	/**
	 * Stores roleId, serverId, productId, RoleLevel and OrderAmount in fields so that
	 * paymentHandler can report them when the deal succeeds. payFor then runs on the UI thread.
	 */
	public void Pay(String content) {
		_payContent = content;
		try {
			JSONObject text = new JSONObject(_payContent);
			roleId = text.getString("roleId");
			serverId = text.getString("serverId");
			productId = text.getString("productId");
			RoleLevel = text.getString("RoleLevel");
			OrderAmount = text.getString("OrderAmount");
				
			}
			 catch (JSONException e) {
				e.printStackTrace();
			}
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.e("Tw", partnerId + "::" +gid + "::"+serverId+"::"+roleId + "::"+ OrderAmount);
				sdk.payFor(productId,serverId,roleId);
			}
		});
		
		
	}

	public void ShowHelpPage(String content) {
		try {
			_content = content;
			this.runOnUiThread(new Runnable() {
				// The JSON is parsed in the Runnable's field initializers, that is, on the calling
				// thread when the object is built. A JSONException therefore reaches the outer
				// catch and nothing is posted.
				JSONObject text = new JSONObject(_content);
				String roleId = text.getString("roleId");
				String serverId = text.getString("serverId");

				@Override
				public void run() {
					sdk.showHelpPage(serverId, roleId);
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * content is ignored. Before init succeeds, each call retries initSdk; after that it opens the
	 * member center, and loginHandler handles LOGIN_SUCCESS.
	 */
	public void Login(String content) {
		try {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!sdkInitSucceed) {
						initSdk();
					} else {
						sdk.showMemberCenter();
					}
					Log.e("Tw", "\u9420\u5b2a\u5570\u93c1\u3089\u60c2\u7487\u832c\u79ff\u95b9\u6052\u5131\u8930\ufffd");
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void ShowCommunityPage(String content) {

		_ShowCommunityPageContent = content;
		try {
			this.runOnUiThread(new Runnable() {

				// Same pattern as ShowHelpPage, with the extra required key inviteCode. A missing
				// key stops the call before anything is posted.
				JSONObject text = new JSONObject(_ShowCommunityPageContent);
				String roleId = text.getString("roleId");
				String serverId = text.getString("serverId");
				String inviteCode = text.getString("inviteCode");

				@Override
				public void run() {
					sdk.showCommunityPage(serverId, roleId, inviteCode);
				}

			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are passed only to sdk; super.onActivityResult is not called.
		sdk.onActivityResult(requestCode, resultCode, data);

	}
	
	/**
	 * Only logs; content is unused.
	 */
	public void OpenIAd(String content) {
		Log.e("Tw", "OpenIAd in player level 10");
	}
}
