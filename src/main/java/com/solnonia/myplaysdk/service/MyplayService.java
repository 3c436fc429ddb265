/*
 * Talks to the game platform's HTTP backend for the SDK. A single shared instance holds the
 * private key, a config of base addresses and paths, an OkHttp client and a service host. Every
 * request reads game, device and login values from Device and LoginInfo. init must run first: it
 * stores the key and config, creates the client and fetches the game environment. setHost must be
 * called before any host-based request or URL builder. Requests go through get or post, which
 * throw IOException on a non-success status, and most replies are parsed into JSONObject or
 * JSONArray. Signed calls hash a joined string that contains the private key with MD5 and send a
 * slice of the hex digest as the verify code; several methods only build URLs for the caller to
 * open.
 */
package com.solnonia.myplaysdk.service;

import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.business.Device;
import com.solnonia.myplaysdk.business.GameCard;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.business.Payment;
import com.solnonia.myplaysdk.business.Product;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyplayService {
	
	/**
	 * Created on the first getInstance call and then kept in this static field for as long as the
	 * class is loaded.
	 */
	private static MyplayService instance;
	/**
	 * Content type for the JSON bodies sent by getGoogleOrderNo, uploadReceipt, uploadMatchReceipt
	 * and getButtonbar; form posts use FormEncodingBuilder instead.
	 */
	private static final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
	/**
	 * Set by init; holds platformIp and every PATH_* key, so any request made before init fails on
	 * a null config.
	 */
	private Properties config;
	/**
	 * Created by init, so get and post only work after init has run.
	 */
	private OkHttpClient httpClient;
	/**
	 * Base address put in front of every PATH_* value except the game-environment call. init does
	 * not set it; if setHost is never called, string concatenation puts the text "null" at the
	 * front of the URLs.
	 */
	private String host;
	/**
	 * Mixed into every hashed string that produces a verify code; supplied once through init.
	 */
	private String privateKey;
	
	public static MyplayService getInstance() {
		if (instance == null) {
			instance = new MyplayService();
		}
		
		return instance;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain the service.
	 */
	private MyplayService() {}
	
	/**
	 * 設定服務主機位址
	 * @param host
	 */
	public void setHost(String host) {
		this.host = host;
	}
	
	/**
	 * 取得服務主機位址
	 */
	public String getHost() {
		return host;
	}
	
	/**
	 * 初始化MyplaySrv設定
	 * @param privateKey 私鑰
	 * @param config 一些服務位置、路徑的設定值，例：platformIp, PATH_GET_GAME_ENV
	 * @return
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public JSONObject init(String privateKey, Properties config) throws IOException, JSONException {
		this.privateKey = privateKey;
		this.config = config;
		// A new client is made on each init call; calling init again replaces the client, the
		// stored key and the config.
		this.httpClient = new OkHttpClient();
		// The environment request needs config and the client, so it must follow the assignments
		// above.
		return getGameEnv();
	}
	
	/**
	 * 取得遊戲環境設定
	 * @return
	 * @throws IOException 
	 * @throws JSONException 
	 */
	private JSONObject getGameEnv() throws IOException, JSONException {
		// Unlike the other requests, this one starts from platformIp in config rather than host,
		// so it works before setHost.
		String platformIp = config.getProperty("platformIp");
		String path = config.getProperty("PATH_GET_GAME_ENV");
		// The first field opens the query with ? and the rest add &-joined pairs; values are
		// concatenated as they are.
		String gameIdField = "?game_id=" + Device.getGameId();
		String versionCodeField = "&version_code=" + Device.getAppVersionCode();
		String appIdField = "&APP_ID=" + Device.getPackageName();
		String LangField = "&LANG=" + Device.getLocale().toString();
		String sdkVersionField = "&MP_SDK_VERSION=" + MyplaySdk.VERSION;
		
		String url = platformIp + path + gameIdField + versionCodeField + appIdField + LangField + sdkVersionField;
		Log.i("myPlay1 SDK", "getGameEnv() request:" + url);
		String response = get(url);
		Log.i("myPlay1 SDK", "getGameEnv() response:" +response);
		
		// Throws JSONException if the body is not a single JSON object.
		return new JSONObject(response);
	}
	
	
	/**
	 * http get 動作
	 * 
	 * @param url
	 *            連線位置
	 * @return 回傳內容
	 * @throws IOException
	 */
	public String get(String url) throws IOException {
		// Blocking call on the caller's thread; execute returns only after the server answers or
		// the connection fails.
		Request request = new Request.Builder().url(url).build();
		Response response = httpClient.newCall(request).execute();
		// isSuccessful covers status 200 to 299. For any other code the body is closed before
		// throwing, and the message carries the code; a 404 gives "http response code error:404".
		if (!response.isSuccessful()) {
			response.body().close();
			throw new IOException("http response code error:" + response.code());
		}
		// Reads the whole body into one string.
		return response.body().string();
	}
	
	/**
	 * http post 動作
	 * 
	 * @param url
	 *            連線位置
	 * @param requestBody
	 *            送出資料內容
	 * @return 回傳內容
	 * @throws IOException
	 */
	public String post(String url, RequestBody requestBody) throws IOException {
		// Same as get, except that the request carries the given body, whose media type (form or
		// JSON) sets the Content-Type.
		Request request = new Request.Builder().url(url).post(requestBody).build();
		Response response = httpClient.newCall(request).execute();
		// Same status handling as get: anything outside 2xx closes the body and throws.
		if (!response.isSuccessful()) {
			response.body().close();
			throw new IOException("http response code error:" + response.code());
		}
		return response.body().string();
	}
	
	
	/**
	 * 取得合作夥伴登入用對稱Token
	 * @return
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public JSONObject getCoopToken(String partnerId, String userId) throws IOException, JSONException {
		// Uses host, so setHost must have been called.
		String path = config.getProperty("PATH_COOP_TOKEN");
		String urlPrefix = host + path;
	
		// Builds ?GAME_ID=...&PARTNER_ID=...&USER_ID=... by plain concatenation.
		String GAME_ID = "?GAME_ID=" + Device.getGameId();
		String PARTNER_ID = "&PARTNER_ID=" + partnerId;
		String USER_ID = "&USER_ID=" + userId;

		String url = urlPrefix + GAME_ID + PARTNER_ID + USER_ID;
		Log.i("myPlay1 SDK", "getCoopToken() request:" + url);
		String response = get(url);
		Log.i("myPlay1 SDK", "getCoopToken() response:" + response);
		
		// The returned object carries RETURN_CODE and TOKEN, which postCoopLogin and
		// postCoopPayment read.
		return new JSONObject(response);
	}
	
	/**
	 * 取得合作夥伴登入用交易碼
	 * @return JSONObject 遊戲交易碼
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public JSONObject getCoopPgid(String lineUserId, String lineToken, String myplayToken, String lineUserName) throws IOException, JSONException {
		// The partner id is fixed here rather than passed in.
		String PARTNER_ID = "LINE";
		// Parts are joined with no separators in this order: user id, myplay token, private key,
		// partner token, device id. Changing the order changes the hash.
		String pktn = lineUserId + myplayToken + this.privateKey + lineToken + Device.getDeviceId();
		// Takes characters 3 to 10 of the 32-character hex digest, 8 in all. Upper-casing with
		// Locale.US keeps the result independent of the device locale.
		String verifyCode = this.md5(pktn).substring(3, 11).toUpperCase(Locale.US);
		RequestBody requestBody = new FormEncodingBuilder()
		        .add("GAME_ID", Device.getGameId())
		        .add("PARTNER_ID", PARTNER_ID)
		        .add("USER_ID", lineUserId)
		        .add("PWD", lineToken)
		        .add("DEVICE_ID", Device.getDeviceId())
		        .add("TOKEN", myplayToken)
		        .add("SERVER_ID", "1234")
				.add("REGION", Device.getCountryCode())
		        .add("USER_NAME", lineUserName)
		        .add("VERIFY_CODE", verifyCode)
		        .build();
		// 請求內容含有密碼，不寫入log
		Log.i("myPlay1 SDK", "getCoopPgid() request");
		
		// Posts to the same PATH_COOP_LOGIN path as postCoopLogin.
		String url = this.host + config.getProperty("PATH_COOP_LOGIN");
		String response = post(url, requestBody);
		Log.i("myPlay1 SDK", "getCoopPgid() response:" + response);
		
		return new JSONObject(response);
	}
	
	/**
	 * 傳送登入資料
	 * @param partnerId
	 * @param partnerUserId
	 * @param serverId
	 * @return JSONObject
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public JSONObject postCoopLogin(String partnerId, String partnerUserId, String serverId) throws IOException, JSONException {
		// Two steps: fetch a token with getCoopToken, then sign and post the login with that
		// token.
		JSONObject json = getCoopToken(partnerId, partnerUserId);
		
		String code = json.optString("RETURN_CODE");
		// Only a RETURN_CODE of "-100" goes on to the login post. Any other code, or a missing one
		// (optString gives an empty string), returns the token reply unchanged.
		if ("-100".equals(code)) {
			String token = json.optString("TOKEN");
			
			// The hashed string is user id + token + private key, with no separators.
			String pktn = partnerUserId + token + this.privateKey;
			// Same 8-character slice (hex positions 3 to 10) as getCoopPgid.
			String verifyCode = this.md5(pktn).substring(3, 11).toUpperCase(Locale.US);
			RequestBody requestBody = new FormEncodingBuilder()
			        .add("GAME_ID", Device.getGameId())
			        .add("PARTNER_ID", partnerId)
			        .add("USER_ID", partnerUserId)
			        .add("TOKEN", token)
			        .add("SERVER_ID", serverId)
			        .add("VERIFY_CODE", verifyCode)
			        .build();
			// stringTo writes the encoded form body into the log line.
			Log.i("myPlay1 SDK", "postCoopLogin() request:" + stringTo(requestBody));
			
			String url = this.host + config.getProperty("PATH_COOP_LOGIN");
			String response = post(url, requestBody);
			Log.i("myPlay1 SDK", "postCoopLogin() response:" + response);
			
			// The login reply replaces the token reply as the result.
			json = new JSONObject(response);
		}
		return json;
	}
	
	/**
	 * 傳送交易資料（遊戲幣）
	 * @param partnerId
	 * @param partnerUserId
	 * @param serverId
	 * @param roleId
	 * @param roleLevel
	 * @param orderNo
	 * @param orderDate
	 * @param amount
	 * @return JSONObject
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public JSONObject postCoopPayment(String partnerId, String partnerUserId, String serverId, String roleId, String roleLevel, String orderNo, String orderDate, String amount) throws IOException, JSONException {
		// Same token-then-post flow as postCoopLogin.
		JSONObject json = getCoopToken(partnerId, partnerUserId);
		
		String code = json.optString("RETURN_CODE");
		// As in postCoopLogin, only "-100" leads to the payment post; otherwise the token reply is
		// returned.
		if ("-100".equals(code)) {
			String token = json.optString("TOKEN");
			
			// amount sits between the token and the private key, so the verify code changes with
			// the amount sent. User "u", token "t" and amount "100" give the string "ut100"
			// followed by the key.
			String pktn = partnerUserId + token + amount + this.privateKey;
			String verifyCode = this.md5(pktn).substring(3, 11).toUpperCase(Locale.US);
			RequestBody requestBody = new FormEncodingBuilder()
			        .add("GAME_ID", Device.getGameId())
			        .add("PARTNER_ID", partnerId)
			        .add("USER_ID", partnerUserId)
			        .add("TOKEN", token)
			        .add("SERVER_ID", serverId)
			        .add("ROLE_ID", roleId)
			        .add("ROLE_LEVEL", roleLevel)
			        .add("ORDER_NO", orderNo)
			        .add("ORDER_DATE", orderDate)
			        .add("AMOUNT", amount)
			        .add("VERIFY_CODE", verifyCode)
			        .build();
			Log.i("myPlay1 SDK", "postCoopPayment() request:" + stringTo(requestBody));
			
			String url = this.host + config.getProperty("PATH_COOP_PAYMENT");
			String response = post(url, requestBody);
			Log.i("myPlay1 SDK", "postCoopPayment() response:" + response);
			
			// The payment reply becomes the result.
			json = new JSONObject(response);
		}
		return json;
	}
	
	
	/**
	 * 從Server端取PGID
	 * @return JSONObject: gid
	 * @throws JSONException 
	 * @throws IOException 
	 */
	public JSONObject getGamePgid() throws IOException, JSONException {
		// Time uses the device's default time zone at second precision. The same value goes into
		// both the hash and the logintime field, so the two must come from this one variable.
		String dateTime = this.getTimeString();
		// After the myplay1_ prefix, fields are joined with underscores: device id, pgid, game id,
		// time, key.
		String pktn = "myplay1_" + Device.getDeviceId() + "_" + LoginInfo.getPgid() + "_" + Device.getGameId() + "_" + dateTime + "_" + this.privateKey;

		// getVerifyCode takes a 10-character slice, unlike the 8-character slice of the coop
		// calls.
		RequestBody requestBody = new FormEncodingBuilder()
		        .add("isJbRoot", Device.isRoot())
		        .add("versionCode", Device.getAppVersionCode())
		        .add("deviceId", Device.getDeviceId())
		        .add("os", Device.getOsName())
		        .add("gameId", Device.getGameId())
		        .add("gid", LoginInfo.getPgid())
		        .add("phonemodel", Device.getDeviceModel())
		        .add("osversion", Device.getOsVersion())
		        .add("pwd", LoginInfo.getPassword())
		        .add("logintime", dateTime)
		        .add("LANG", Device.getLocale().toString())
		        .add("androidId", Device.getAndroidId())
				.add("advertisingId", Device.getAdvertisingId())
				.add("verify", this.getVerifyCode(pktn))
				.build();
		// 請求內容含有密碼，不寫入log
		Log.i("myPlay1 SDK", "getGamePgid() request");
		
		String url = this.host + config.getProperty("PATH_GETPGID");
		String response = post(url, requestBody);
		// The reply arrives as a quoted, backslash-escaped JSON string, so it is unwrapped before
		// parsing.
		response = trimJsonStringGarbage(response);
		Log.i("myPlay1 SDK", "getGamePgid() response:" + response);
		return new JSONObject(response);
	}
	
	/**
	 * 上傳登入資訊
	 * @return JSONObject
	 * @throws JSONException 
	 * @throws IOException 
	 */
	public JSONObject uploadLoginInfo(String loginType) throws IOException, JSONException {
		// Same time and hash scheme as getGamePgid, so the verify covers device, pgid, game and
		// time but not the login type or role fields.
		String dateTime = this.getTimeString();
		String pktn = "myplay1_" + Device.getDeviceId() + "_" + LoginInfo.getPgid() + "_" + Device.getGameId() + "_" + dateTime + "_" + this.privateKey;

		// Adds the login type, push token, server id and role id to the device fields; unlike
		// getGamePgid, it sends no password and no LANG.
		RequestBody requestBody = new FormEncodingBuilder()
				.add("type", loginType)
				.add("pushToken", Device.getPushToken())
		        .add("isJbRoot", Device.isRoot())
		        .add("versionCode", Device.getAppVersionCode())
		        .add("deviceId", Device.getDeviceId())
		        .add("os", Device.getOsName())
		        .add("gameId", Device.getGameId())
		        .add("gid", LoginInfo.getPgid())
		        .add("phonemodel", Device.getDeviceModel())
		        .add("osversion", Device.getOsVersion())
		        .add("serverId", LoginInfo.getServerId())
		        .add("roleId", LoginInfo.getRoleId())
		        .add("logintime", dateTime)
		        .add("androidId", Device.getAndroidId())
				.add("advertisingId", Device.getAdvertisingId())
				.add("verify", this.getVerifyCode(pktn))
				.build();
		Log.i("myPlay1 SDK", "uploadLoginInfo() request:" + stringTo(requestBody));
		
		String url = this.host + config.getProperty("PATH_UPLOAD_LOGININFO");
		String response = post(url, requestBody);
		// Unwrapped the same way as the reply in getGamePgid.
		response = trimJsonStringGarbage(response);
		Log.i("myPlay1 SDK", "uploadLoginInfo() response:" + response);
		return new JSONObject(response);
	}
	
	/** yyyyMMddHHmmss格式的TimeString */
	private String getTimeString() {
		// Formats in the device's default time zone, unlike getButtonbar, which sets GMT. A new
		// SimpleDateFormat on each call avoids sharing that non-thread-safe class.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date());
	}
	
	/** verify混淆碼 */
	private String getVerifyCode(String pktn) {
		// Characters 5 to 14 of the hex digest, 10 in all, upper-cased; used by every myplay1_
		// signed call.
		return this.md5(pktn).substring(5, 15).toUpperCase(Locale.US);
	}
	
	/**
	 * md5雜湊
	 * @param pktn
	 * @return
	 */
	private String md5(String pktn) {
		String md5 = "";
		try {
			// MD5 over the UTF-8 bytes gives 16 bytes, which become 32 lowercase hex characters.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] byteData = digest.digest(pktn.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair.
				// Byte 0x0a gives 0x10a, then "10a", then "0a"; byte -1 masks to 255, plus 256 is
				// 511, then "1ff", then "ff".
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			}
			md5 = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return md5;
	}
	
	/**
	 * 清除json字串不必要的符號
	 * 伺服器在回傳json的字串裡面會多一堆前後雙引號和反斜線
	 */
	private String trimJsonStringGarbage(String str) {
		/*
		 * response = '\\\"{\\\"gid\\\":\\\"abc123\\\",\\\"errorCode\\\":\\\"6001\\\"}\\\"'
		 * 
		 * 使用 replace 將 \ 清除
		 * response = '\"{"gid":"abc123","errorCode":"6001"}"'
		 * 
		 * 使用 replaceAll^"" 以正規表示法清除開頭的 "
		 * response = '{"gid":"abc123","errorCode":"6001"}"'
		 * 
		 * 使用 replaceAll"$" 以正規表示法清除結尾的 "
		 * response = '{"gid":"abc123","errorCode":"6001"}'
		 */
		return str.replace("\\", "").replaceAll("^\"", "").replaceAll("\"$", "");
	}
	
	
	/**
	 * 取得出金點卡列表
	 * @return
	 * @throws IOException
	 * @throws JSONException 
	 */
	public List<GameCard> getGamecardList() throws IOException, JSONException {
		// Fetches the raw text, then maps each array element to a GameCard in server order.
		String responseJson = getGamecardListString();
		
		List<GameCard> list = new ArrayList<GameCard>();
		// The reply must be a JSON array; an object or other text throws JSONException.
		JSONArray ja = new JSONArray(responseJson);
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.optJSONObject(i);
			String gameCardId = jo.optString("storedCardId");
			String gameCardName = jo.optString("storedCardName");
			// Status is true for "y" or "Y"; anything else, including a missing field, gives
			// false.
			boolean status = jo.optString("status").equalsIgnoreCase("y");
			String statusDes = jo.optString("status_desc");
			
			GameCard gameCard = new GameCard(gameCardId, gameCardName, status, statusDes);
			list.add(gameCard);
		}

		return list;
	}
	
	/**
	 * 取得出金點卡列表String
	 * @return
	 * @throws IOException
	 */
	public String getGamecardListString() throws IOException {
		// Path segments are joined with * rather than sent as query parameters: game id,
		// publishing platform, SIM operator, pgid. Game G1 and pgid 7 give path +
		// "G1*<platform>*<operator>*7".
		String urlPrefix = this.host;
		String path = config.getProperty("PATH_GAMECARD_LIST");
		String gameIdField = Device.getGameId();
		String publishing = "*" + config.getProperty("publishingPlatform");
		String mobileNum = "*" + Device.getSimOperator();
		String pgid = "*" + LoginInfo.getPgid();
		String url = urlPrefix + path + gameIdField + publishing + mobileNum + pgid;
		Log.i("myPlay1 SDK", "getGamecardListString() request:" + url);
		String response = get(url);
		Log.i("myPlay1 SDK", "getGamecardListString() response:" + response);
		return response;
	}
	
	/**
	 * 取得產品列表
	 * @return
	 * @throws IOException, JSONException 
	 */
	public List<Product> getProductList() throws IOException, JSONException {
		// Same fetch-then-map pattern as getGamecardList, building Product objects.
		String responseJson = getProductListString();

		List<Product> list = new ArrayList<Product>();
		JSONArray ja = new JSONArray(responseJson);
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.optJSONObject(i);
			String productId = jo.optString("productNo");
			String productName = jo.optString("productName");
			String productDes = jo.optString("productDes");
			
			// Unlike the status checks in the card and payment lists, this needs an exact
			// upper-case "Y"; "y" gives false.
			boolean allowed = jo.optString("allowed").equals("Y");
			// This key starts with an upper-case U, unlike the camelCase keys beside it.
			String unAllowedMsg = jo.optString("UnAllowedMsg");

			Product product = new Product(productId, productName, productDes, allowed, unAllowedMsg);
			list.add(product);
		}
		return list;
	}
	
	/**
	 * 取得產品列表String
	 * @return
	 * @throws IOException
	 */
	public String getProductListString() throws IOException {
		// Segments after the path are game id, server id and role id, joined by *.
		String url = this.host + config.getProperty("PATH_PRODUCT_LIST") + Device.getGameId() + "*" + LoginInfo.getServerId() + "*" + LoginInfo.getRoleId();
		Log.i("myPlay1 SDK", "getProductListString() request:" + url);
		String response = get(url);
		Log.i("myPlay1 SDK", "getProductListString() response:" + response);
		return response;
	}
	
	/**
	 * 取得付款方式列表
	 * @return
	 * @throws IOException
	 * @throws JSONException 
	 */
	public List<Payment> getPaymentList(String productNo) throws IOException, JSONException {
		// Same parsing pattern as getGamecardList, building Payment objects keyed by paywayId.
		String responseJson = getPaymentListString(productNo);

		List<Payment> list = new ArrayList<Payment>();
		JSONArray ja = new JSONArray(responseJson);
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.optJSONObject(i);
			String paywayId = jo.optString("paywayId");
			String paywayName = jo.optString("paywayName");
			// Case-insensitive "y" check, as in the card list.
			boolean status = jo.optString("status").equalsIgnoreCase("y");
			String statusDes = jo.optString("status_desc");
			
			Payment payment = new Payment(paywayId, paywayName, status, statusDes);
			list.add(payment);
		}
		
		return list;
	}
	
	/**
	 * 取得付款方式列表String
	 * @return
	 * @throws IOException
	 */
	public String getPaymentListString(String productNo) throws IOException {
		String urlPrefix = this.host;
		String path = config.getProperty("PATH_PAYMENT_LIST");
		String gameId = Device.getGameId();
		String payProduct = "*" + productNo;
		String publishing = "*" + config.getProperty("publishingPlatform");
		String mobileNum = "*" + Device.getSimOperator();
		String pgid = "*" + LoginInfo.getPgid();
		// Same *-joined layout as getGamecardListString, with the product number inserted after
		// the game id.
		String url = urlPrefix + path + gameId + payProduct + publishing + mobileNum + pgid;
		Log.i("myPlay1 SDK", "getPaymentListString() request:" + url);
		String response = get(url);
		Log.i("myPlay1 SDK", "getPaymentListString() response:" + response);
		return response;
	}
	
	
	/**
	 * 取得Google預先登記的單號
	 * @param productId
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 */
	public JSONObject getGoogleOrderNo(String productId) throws JSONException, IOException {
		// Sent as a JSON body, not a form, so productNo, gameId, serverId, gameRoleId and gid
		// arrive as JSON fields.
		JSONObject jo = new JSONObject();
		jo.put("productNo", productId);
		jo.put("gameId", Device.getGameId());
		jo.put("serverId", LoginInfo.getServerId());
		jo.put("gameRoleId", LoginInfo.getRoleId());
		jo.put("gid", LoginInfo.getPgid());
		
		Log.i("myPlay1 SDK", "getGoogleOrderNo() request:" + jo);
		RequestBody requestBody = RequestBody.create(jsonType, jo.toString());
		String url = this.host + config.getProperty("PATH_GOOGLE_PRELOG");
		String response = post(url, requestBody);
		Log.i("myPlay1 SDK", "getGoogleOrderNo() response:" + response);
		return new JSONObject(response);
	}
	
	
	/**
	 * 上傳購買資訊與收據
	 * @return
	 * @throws IOException
	 */
	public String uploadReceipt(String signedData, String signature) throws IOException, JSONException {
		JSONObject jo = new JSONObject();
		
		// Stays empty when signedData is not JSON or has no orderId. The exception is swallowed,
		// and the upload still goes ahead with an empty orderId.
		String orderNo = "";
		try {
			JSONObject purchaseInfo = new JSONObject(signedData);
			orderNo = purchaseInfo.getString("orderId");
		} catch (Exception e) {}
		
		// Minute precision here (yyyyMMddHHmm), unlike the second precision of getTimeString; the
		// same string is sent as time and hashed.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		String dateTime = sdf.format(new Date());
		// The hash covers only the order id, time and key, not signedData or signature.
		String pktn = "myplay1_" + orderNo + "_" + dateTime + "_" + this.privateKey;
        
		jo.put("orderId", orderNo);
		jo.put("time", dateTime);
		jo.put("verify", this.getVerifyCode(pktn));
		jo.put("gameId", Device.getGameId());
		jo.put("signedData", signedData);
		jo.put("signature", signature);
		jo.put("LANG", Device.getLocale().toString());
		
		Log.d("myPlay1 SDK", "uploadReceipt() request:" + jo);
		
		RequestBody requestBody = RequestBody.create(jsonType, jo.toString());
		String url = this.host + config.getProperty("PATH_GOOGLE_DEAL_NEW");
		String response = post(url, requestBody);
		Log.d("myPlay1 SDK", "uploadReceipt() response:" + response);
		
		// Returns the raw reply without JSON parsing, leaving that to the caller.
		return response;
	}
	
	public String uploadMatchReceipt(JSONObject data) throws IOException {
		// Posts the caller's JSON unchanged to PATH_MATCH_DEAL and returns the raw reply; no
		// verify code is added here.
		Log.d("myPlay1 SDK", "uploadMatchReceipt() request:" + data);
		
		RequestBody requestBody = RequestBody.create(jsonType, data.toString());
		String url = this.host + config.getProperty("PATH_MATCH_DEAL");
		String response = post(url, requestBody);
		Log.d("myPlay1 SDK", "uploadMatchReceipt() response:" + response);
		
		return response;
	}
	
	
	/**
	 * 組會員中心網址
	 * @return
	 */
	public String getUrlToMemberCenter() {
		// Only builds a link; nothing is sent. The stored password is put into the query as a
		// plain value.
		String urlPrefix = this.host;
		String path = config.getProperty("PATH_MEMBER_CENTER");
		
		String PGID = "?PGID=" + LoginInfo.getPgid();
		String PWD = "&PWD=" + LoginInfo.getPassword();
		String GAMEID = "&GAMEID=" + Device.getGameId();
		String DEVICEID = "&DEVICEID=" + Device.getDeviceId();
		String isJbRoot = "&isJbRoot=" + Device.isRoot();
		String versionCode = "&versionCode=" + Device.getAppVersionCode();
		String phoneModel = "&phoneModel=" + Device.getDeviceModel();
		String OSVersion = "&osVersion=" + Device.getOsVersion();
		String androidID = "&androidId=" + Device.getAndroidId();
		String LANG = "&LANG=" + Device.getLocale().toString();
		
		return urlPrefix + path + PGID + PWD + GAMEID + DEVICEID + isJbRoot + versionCode
				+ phoneModel + OSVersion + androidID + LANG;
	}
	
	/**
	 * 組帳戶整合網址
	 * @return
	 */
	public String getUrlToMemberBundling() {
		// Same query as getUrlToMemberCenter on the same PATH_MEMBER_CENTER path, with
		// ACT=bundleOnly appended last.
		String urlPrefix = this.host;
		String path = config.getProperty("PATH_MEMBER_CENTER");
		
		String PGID = "?PGID=" + LoginInfo.getPgid();
		String PWD = "&PWD=" + LoginInfo.getPassword();
		String GAMEID = "&GAMEID=" + Device.getGameId();
		String DEVICEID = "&DEVICEID=" + Device.getDeviceId();
		String isJbRoot = "&isJbRoot=" + Device.isRoot();
		String versionCode = "&versionCode=" + Device.getAppVersionCode();
		String phoneModel = "&phoneModel=" + Device.getDeviceModel();
		String OSVersion = "&osVersion=" + Device.getOsVersion();
		String androidID = "&androidId=" + Device.getAndroidId();
		String LANG = "&LANG=" + Device.getLocale().toString();

		String ACT = "&ACT=" + "bundleOnly";
		
		return urlPrefix + path + PGID + PWD + GAMEID + DEVICEID + isJbRoot + versionCode
				+ phoneModel + OSVersion + androidID + LANG + ACT;
	}
	
	/**
	 * 組From遊戲直接登入URI
	 * @return
	 */
	private StringBuilder getUrlToInGameLogin() {
		// Base for the in-game pages: each public builder below appends its own type and extra
		// fields to the builder returned here.
		String dateTime = this.getTimeString(); // 申請隨機互換碼, 產生方式:yyyyMMddHHmmss 
		// Unlike getGamePgid, this hashed string leaves out the device id: pgid, game id, time,
		// key.
		String pktn = "myplay1_" + LoginInfo.getPgid() + "_" + Device.getGameId() + "_" + dateTime + "_" + this.privateKey;
		
		StringBuilder url = new StringBuilder();
        url.append(this.host)
         .append(config.getProperty("PATH_INGAME_LOGIN")) /* PATH_INGAME_LOGIN */
         .append("?gid=" + LoginInfo.getPgid())
         .append("&gameid=" + Device.getGameId())
         .append("&verify=" + this.getVerifyCode(pktn))
         .append("&server_id=" + LoginInfo.getServerId())
         .append("&role_id=" + LoginInfo.getRoleId())
         .append("&time=" + dateTime)
         .append("&LANG=" + Device.getLocale().toString())
         .append("&MP_SDK_VERSION=" + MyplaySdk.VERSION);
		// Returned as a builder so callers can keep appending; each call makes a new one with a
		// fresh time and verify code.
		return url;
	}
	
	/**
	 * 取得From遊戲進入客服中心網址
	 * @return
	 */
	public String getUrlToHelpPage() {
		StringBuilder urlPrefix = this.getUrlToInGameLogin();
		// The type value picks the page the in-game login leads to.
		urlPrefix.append("&type=fwdAppCs"); /* fwdAppCs */
		return urlPrefix.toString();
	}
	
	/**
	 * 取得From遊戲進入官方社團網址
	 * @return
	 */
	public String getUrlToCommunityPage(String invitationCode) {
		StringBuilder urlPrefix = this.getUrlToInGameLogin();
		urlPrefix.append("&type=dirCommunity") /* dirCommunity */
		         .append("&invitationCode=" + invitationCode);
		return urlPrefix.toString();
	}
	
	/**
	 * 取得From遊戲進入帳戶轉換網址
	 * @return
	 */
	public String getUrlToAccountSwitchPage() {
		StringBuilder urlPrefix = this.getUrlToInGameLogin();
		urlPrefix.append("&type=fwdLineAcctSwitch"); /* fwdLineAcctSwitch */
		return urlPrefix.toString();
	}

	/**
	 * 取得From遊戲登入後，返回遊戲前的app推廣網址
	 * @return
	 */
	public String getUrlToAppPromote() {
		// SEQ is fixed at 1 here.
		StringBuilder urlPrefix = this.getUrlToInGameLogin()
				.append("&type=dirAppPromote") /* dirAppPromote */
		        .append("&SEQ=1")  /* 推廣序號 */
		        .append("&ADID=" + Device.getAdvertisingId());
		return urlPrefix.toString();
	}

	/**
	 * From遊戲登入，取得進入按鍵設定
	 * @param seq 指定改變按鍵使用
	 * @return
	 */
	public String getUrlToButtonMapping(String seq) {
		// The caller's seq goes into SEQ, alongside OS, app version code and advertising id.
		StringBuilder urlPrefix = this.getUrlToInGameLogin()
				.append("&type=FUDON")  /* FUDON */
		        .append("&SEQ=" + seq)
		        .append("&OS=" + Device.getOsName())
		        .append("&VERSION=" + Device.getAppVersionCode())
		        .append("&LANG=" + Device.getLocale().toString()) 
		        .append("&ADID=" + Device.getAdvertisingId())
				.append("&MP_SDK_VERSION=" + MyplaySdk.VERSION);
		return urlPrefix.toString();
	}
	
    /**
     * 取得進入訪客登入 -> 帳戶轉換頁網址
     * @return
     */
    public String getUrlToGuestSwitchingPage() {
		// Only the game id is passed; no login data or verify code.
		String urlPrefix = this.host;
		String path = config.getProperty("PATH_GUEST_SWITCHING");
		String gameId = "?game_id=" + Device.getGameId();
		
		return urlPrefix + path + gameId;
    }
    
    /**
     * 取得進入訪客登入 -> 遊戲帳號帳號驗證頁網址
     * @return
     */
    public String getUrlToGuestBundlingPage() {
		String urlPrefix = this.host;
		String path = config.getProperty("PATH_GUEST_BUNDLING");
		String gameId = "?game_id=" + Device.getGameId();
		
		return urlPrefix + path + gameId;
    }
	
	/**
	 * 取得儲值html
	 * @return
	 */
	public String getUrlToIpsPage(String productNo, String paywayId) {
		// Plain link with no verify code; the caller's product and payway ids are appended as
		// given.
		String urlPrefix = this.host;
		String path = config.getProperty("PATH_IPS");
		
		String gid = "?gid=" + LoginInfo.getPgid();
		String gameId = "&gameId=" + Device.getGameId();
		String serverId = "&serverId=" + LoginInfo.getServerId();
		String gameRoleId = "&gameRoleId=" + LoginInfo.getRoleId();
		String productNoField = "&productNo=" + productNo;
		String paywayIdField = "&paywayId=" + paywayId;
		
		return urlPrefix + path + gid + gameId + serverId + gameRoleId + productNoField + paywayIdField;
	}
	
	/**
	 * 取得遊戲幣點數卡html
	 * @return
	 */
	public String getUrlToGameCardPage(String paywayId) {
		// Like getUrlToIpsPage, without productNo.
		String urlPrefix = this.host;
		String path = config.getProperty("PATH_GAMECARD");
		
		String gid = "?gid=" + LoginInfo.getPgid();
		String gameId = "&gameId=" + Device.getGameId();
		String serverId = "&serverId=" + LoginInfo.getServerId();
		String gameRoleId = "&gameRoleId=" + LoginInfo.getRoleId();
		String paywayIdField = "&paywayId=" + paywayId;
		
		return urlPrefix + path + gid + gameId + serverId + gameRoleId + paywayIdField;
	}
	
	/** 
	 * 取得shortcut按鈕列的圖片和目的地網址
	 * @return JSONObject 
	 */
	public JSONObject getButtonbar() throws IOException, JSONException{
		//申請隨機互換碼, 產生方式:yyyyMMddHHmmss (GMT)
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Unlike getTimeString, the time is formatted in GMT, so the value does not depend on the
		// device's zone.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		String dateTime = sdf.format(new Date());
		
		// Same hash layout as the in-game login URL, but with the GMT time.
		String pktn = "myplay1_" + LoginInfo.getPgid() + "_" + Device.getGameId() + "_" + dateTime + "_" + this.privateKey;
		
		JSONObject jo = new JSONObject()
			.put("GAME_ID", Device.getGameId())
			.put("OS", Device.getOsName())
			.put("VERSION", Device.getAppVersionCode())
			.put("LANG", Device.getLocale().toString())
			.put("PGID", LoginInfo.getPgid())
			.put("ADID", Device.getAdvertisingId())
			.put("TIME", dateTime)
			.put("VERIFY_CODE", this.getVerifyCode(pktn));
		
		Log.i("myPlay1 SDK", "getButtonbar() request:" + jo);

		RequestBody requestBody = RequestBody.create(jsonType, jo.toString());
		String url = this.host + config.getProperty("PATH_BUTTON_BAR_INFO");
		String response = post(url, requestBody);
		Log.i("myPlay1 SDK", "getButtonbar() response:" + response);
		
		return new JSONObject(response);
	}
	
	/**
	 * 將RequestBody轉成String，主要用來log
	 * @param requestBody
	 * @return
	 * @throws IOException
	 */
	private String stringTo(RequestBody requestBody) throws IOException {
		// Writes the body into an in-memory okio Buffer and reads it back as UTF-8; a form body
		// gives its encoded key=value&... text.
		Buffer sink = new Buffer();
		requestBody.writeTo(sink);
		return sink.readUtf8();
	}
}
