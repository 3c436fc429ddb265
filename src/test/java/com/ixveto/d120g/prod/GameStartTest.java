/*
 * Robolectric tests of the game activity's start. With the platform up, init completes, Login
 * opens the member center page, and a certificate error is refused even on a staging host. A
 * refused game shows its return code in an alert and leaves init to run again on Login. With the
 * server down, a retry alert appears, and its OK runs init again once the server has started.
 */
package com.ixveto.d120g.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.solnonia.myplaysdk.service.MyplayService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

/** The game activity's start runs the SDK's init against the platform. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest extends PlatformTestBase {

	/**
	 * A plain explicit intent, which skips the launcher and its permission flow.
	 */
	private UnityPlayerNativeActivity startGame(AppDriver driver) {
		return driver.startGame(new Intent(driver.app, UnityPlayerNativeActivity.class));
	}

	@Test
	public void initSucceedsThenLoginOpensMemberCenter() throws Exception {
		server = PlatformServer.start(PlatformServer.defaultData());
		AppDriver driver = new AppDriver();
		UnityPlayerNativeActivity activity = startGame(driver);
		// Init counts as done once a Tw log line contains the asserted text; up to 300 rounds,
		// about 6 seconds.
		assertTrue(driver.waitFor(() -> AppDriver.logged("Tw", "111111111"), 300));
		assertTrue(AppDriver.logged("Unity", "Main Camera.obbDownloadComplete()"));

		activity.Login("{}");
		assertTrue(driver.waitFor(() -> AppDriver.newestPage() != null, 100));
		String url = shadowOf(AppDriver.newestPage().getWebView()).getLastLoadedUrl();
		assertTrue(url, url.startsWith(PlatformServer.HOST + "/web/memberCenter?PGID=&PWD=&GAMEID=D120G&DEVICEID="));
		// Login reused the finished init, so the environment was requested only once.
		assertEquals(1, server.received("/api/gameEnv").size());

		// a certificate error is never passed, on a staging host too
		MyplayService.getInstance().setHost(PlatformServer.HOST + "/stage");
		// A one-element array lets the anonymous handler record a call to proceed.
		boolean[] passed = {false};
		WebView view = AppDriver.newestPage().getWebView();
		shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
			public void proceed() {
				passed[0] = true;
			}

			public void cancel() {
			}
		}, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://stage/page"));
		assertFalse(passed[0]);
	}

	@Test
	public void refusedGameShowsReturnCodeAlert() throws Exception {
		// With gameId changed to OTHER in the server's data, the alert must show the refused code
		// and message in this fixed format.
		JSONObject data = PlatformServer.defaultData().put("gameId", "OTHER");
		server = PlatformServer.start(data);
		AppDriver driver = new AppDriver();
		UnityPlayerNativeActivity activity = startGame(driver);
		assertTrue(driver.waitFor(() -> AppDriver.newestAlert() != null, 300));
		assertEquals("Error ReturnCode :-201**** ReturnMsg : unknown game D120G",
				shadowOf(AppDriver.newestAlert()).getMessage());

		// init is not done: Login runs it again instead of opening a page
		activity.Login("{}");
		// A second gameEnv request shows that init ran again, and no page may open.
		assertTrue(driver.waitFor(() -> server.received("/api/gameEnv").size() == 2, 300));
		assertEquals(null, AppDriver.newestPage());
		driver.game.pause().stop().destroy();
	}

	@Test
	public void serverDownShowsRetryWhoseOkRunsInitAgain() throws Exception {
		// No server is running yet, so the first init cannot reach the platform.
		AppDriver driver = new AppDriver();
		startGame(driver);
		assertTrue(driver.waitFor(() -> AppDriver.newestAlert() != null, 300));
		AlertDialog retry = AppDriver.newestAlert();
		assertEquals(driver.app.getString(R.string.retry_init), shadowOf(retry).getMessage());

		// The server starts before OK is pressed, so the retried init succeeds with exactly one
		// gameEnv request.
		server = PlatformServer.start(PlatformServer.defaultData());
		AppDriver.press(true);
		assertTrue(driver.waitFor(() -> AppDriver.logged("Tw", "111111111"), 300));
		assertEquals(1, server.received("/api/gameEnv").size());
	}
}
