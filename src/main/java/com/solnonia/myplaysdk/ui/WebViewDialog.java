/*
 * Full-screen dialog holding one WebView that loads a given URL each time the dialog starts. The
 * constructor builds the WebView in initWebView and puts it in a vertical layout with weight 1, so
 * it fills the space above anything added later, such as the button from enableCloseButton. The
 * WebView client sends non-http links to other apps and cancels loads on SSL errors. onCreate sets
 * the window flags and the layout, onStart loads the URL, and onStop destroys the WebView.
 */
package com.solnonia.myplaysdk.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.solnonia.myplaysdk.app.MyplaySdk;

import java.net.URISyntaxException;

/**
 * 提供使用 WebView 的基礎設定。包括啟用 JavaScript，顯示縮放按鈕，啟動網頁儲存設定，以及接受第三方
 * Cookie (Android 5.0 以上)。
 */
public class WebViewDialog extends Dialog {
	private Context context;
	private String title;
	private String url;
	private WebView webview;
	/**
	 * Root view that holds the WebView and any close button; onCreate sets it as the dialog
	 * content.
	 */
	private LinearLayout layout;
	
	public WebViewDialog(Context context, String title, String url) {
		super(context, 
				android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
		
		this.context = context;
		this.title = title;
		this.url = url;
		
		initWebView();
		
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		// A height of 0 with weight 1.0 gives the WebView all the vertical space left after the
		// other children, such as the close button.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
		layout.addView(webview, lp);
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initWebView() {
		webview = new WebView(context);
		webview.setWebChromeClient(new WebChromeClient());
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean returnValue = false;

				// 若不是 http(s) 開頭的 URL，則開啟對應的程式 (deep link)。
				if (! url.startsWith("http")) {
					try {
						Intent intent = Intent.parseUri(url, 0);
						// Restricting the intent to browsable activities and clearing the explicit
						// component and the selector makes the system resolve it by action and
						// data, not by a component named in the URL.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							intent.setSelector(null);
						}
						context.startActivity(intent);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}

					// Returning true tells the WebView that the URL was handled, even when parsing
					// failed or no app was found, so it never tries to load the non-http URL
					// itself.
					returnValue = true;
				}

				// false lets the WebView load http(s) URLs in place.
				return returnValue;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// 不可忽略 SSL 檢查: the load is cancelled and the error text is shown.
				handler.cancel();
				MyplaySdk.getInstance().showAlert(context, error.toString());
			}
		});
		
		WebSettings settings = webview.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// Third-party cookie acceptance is set per WebView and exists only from API 21.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
		}
	}
	
	/**
	 *  設定可用的 Javascript interface。在 WebView 裡，可以透過 AndroidFunction 物件來呼叫此類別
	 *  的方法。
	 */
	public void addJavascriptInterface(Object jsInterface) {
		// Page JavaScript reaches the object under this name; it becomes visible from the next
		// page load, so call this before onStart loads the URL.
		webview.addJavascriptInterface(jsInterface, "AndroidFunction");
	}
	
	public void setWebViewClient(WebViewClient client) {
		// Replaces the client set in initWebView, so the deep-link and SSL handling there no
		// longer apply unless the new client provides them.
		webview.setWebViewClient(client);
	}
	
	public WebView getWebView() {
		return webview;
	}
	
	public void enableCloseButton() {
		Button close = new Button(context);
		close.setText("OK");
		
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Added after the WebView, so the button sits below it, centred by the layout's horizontal
		// gravity; each call adds another button.
		layout.addView(close, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// NOT_TOUCH_MODAL lets touches outside the dialog's window reach the windows behind it,
		// and clearing FULLSCREEN keeps the status bar visible despite the fullscreen theme.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(layout);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		webview.loadUrl(url);
	}
	
	@Override
	protected void onStop() {
		// The WebView is destroyed before the superclass stops the dialog, so its page content
		// does not survive a stop.
		webview.destroy();
		super.onStop();
	}
}
