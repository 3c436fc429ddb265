/*
 * Installs a process-wide uncaught-exception handler that turns a crash into a text report, posts
 * it as a URL-encoded form to an address taken from string resources, logs it, and then passes the
 * crash on to whichever default handler was installed before. The single instance comes from
 * getInstance, and init must run before crashes are caught. setCrashPostParams may be called at
 * any time before a crash to supply the version, account and error-type fields; any field left
 * null falls back to a resource default. The post runs synchronously on the crashing thread.
 */
package com.ixveto.d120g.prod;

import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler{
	
	public static final String TAG = "CrashHandler";
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static CrashHandler Ins = new CrashHandler();
	private String mVersion;
	private String mAccount;
	private String mErrType;
	/**
	 * Holds the handler that was the default before init, so a crash still reaches it after the
	 * report is sent.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private CrashHandler()
	{
	}
	
	public static CrashHandler getInstance()
	{
		return Ins;
	}
	
	public void init()
	{
		// This guard stops a second init call from recording this object as its own predecessor,
		// which would make uncaughtException call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this)
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable err) 
	{
		// The report is the throwable's toString followed by one line per stack frame of that
		// throwable only; the frames of its causes are not appended.
		StackTraceElement[] tc_list = err.getStackTrace();
		String err_str = err.toString();
		for(int i=0;i<tc_list.length;i++)
		{
			err_str += "\n"+tc_list[i].toString();
		}
		// the main thread's policy may forbid the network: the report is posted all the same
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		this.handleException(err_str);
		Log.e("Crash", err_str);
		// Chaining here keeps the platform's usual crash handling after the report; without a
		// previous handler, nothing more happens here.
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, err);
	}
	
	/**
	 * These values are read only when a crash is handled, so they can change until then; passing
	 * null restores the resource default for that field.
	 */
	public void setCrashPostParams(String version,String account,String error)
	{
		this.mVersion = version;
		this.mAccount = account;
		this.mErrType = error;
	}
	
	/**
	 * Both the form field names and their default values come from string resources, so the wire
	 * format is set there rather than in code.
	 */
	private void handleException(String stackTrace)
	{
		AppContext appCtx = AppContext.getInstance();
		String strAddr = appCtx.getString(R.string.crash_post_url);
		HttpPost httpPost = new HttpPost(strAddr);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair(appCtx.getString(R.string.crash_post_ver), 
				null == this.mVersion?appCtx.getString(R.string.crash_post_ver_val):this.mVersion));
		params.add(new BasicNameValuePair(appCtx.getString(R.string.crash_post_account), 
				null==this.mAccount?appCtx.getString(R.string.crash_post_account_val):this.mAccount));
		params.add(new BasicNameValuePair(appCtx.getString(R.string.crash_post_error), 
				null == this.mErrType?appCtx.getString(R.string.crash_post_error_val):this.mErrType));
		params.add(new BasicNameValuePair(appCtx.getString(R.string.crash_post_stacktrace),stackTrace));
		
        // Every failure is printed and swallowed, so uncaughtException always goes on to the log
        // line and the previous handler.
        try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// The response body is logged only for status 200; other statuses are ignored.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strTmp = EntityUtils
						.toString(httpResponse.getEntity());
				Log.i("CrashPostRes", strTmp);
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
