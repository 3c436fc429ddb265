/*
 * Checks the login path. Unity's Login opens the member-center web page, and the test calls its
 * loginResultNew callback to log in, to be refused, or to close the page. unityMessage reads back
 * the argument of an SDK.<method>(...) message from the Unity log tag, so the tests can check what
 * the game would receive.
 */
package com.ixveto.d120g.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solnonia.myplaysdk.ui.WebViewDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Login opens the member center; its answer logs the account in through getGid. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends PlatformTestBase {

	/**
	 * For "LoginSuccess" and the message SDK.LoginSuccess({...}), it skips "SDK." (4 characters),
	 * the method name and "(" (1 character), which is method.length()+5, and drops the final ")".
	 * The result is {...}. The first match wins, and it returns null when none is found.
	 */
	private String unityMessage(String method) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.startsWith("SDK." + method + "("))
				return item.msg.substring(method.length() + 5, item.msg.length() - 1);
		return null;
	}

	@Test
	public void memberCenterAnswerLogsInWithPlatformAccount() throws Exception {
		startGame(data());
		openMemberCenter();
		WebViewDialog page = AppDriver.newestPage();
		String url = shadowOf(page.getWebView()).getLastLoadedUrl();
		// Before login the URL carries an empty PGID and PWD, a 36-character DEVICEID made of hex
		// digits and dashes, and LANG=en_US.
		assertTrue(url, url.matches(".*/web/memberCenter\\?PGID=&PWD=&GAMEID=D120G&DEVICEID=[-0-9a-f]{36}"
				+ "&isJbRoot=false&versionCode=1.0&phoneModel=.+&osVersion=.+&androidId=.+&LANG=en_US"));

		// Type "1" makes the answer a login, while typeFiveClosesThePage passes "5".
		AppDriver.callPage(page, "loginResultNew", "M1001", "pw1001", "1");
		assertTrue(driver.waitFor(() -> unityMessage("LoginSuccess") != null, 300));
		assertFalse(page.isShowing());
		// ShowLoading and HideLoading are both sent with an empty argument.
		assertEquals("", unityMessage("ShowLoading"));
		assertEquals("", unityMessage("HideLoading"));
		JSONObject answer = new JSONObject(last("/api/pgid").get("answer"));
		JSONObject success = new JSONObject(unityMessage("LoginSuccess"));
		assertEquals("M1001", success.getString("gid"));
		// The token given to Unity is the one in the /api/pgid answer.
		assertEquals(answer.getString("token"), success.getString("token"));
		// Login records loginInfo type "1", and UploadInfo later records type "3".
		assertEquals("1", last("/api/loginInfo").get("type"));
		assertEquals("M1001", last("/api/loginInfo").get("gid"));
	}

	@Test
	public void refusedAccountShowsReturnMsg() throws Exception {
		startGame(data());
		openMemberCenter();
		AppDriver.callPage(AppDriver.newestPage(), "loginResultNew", "M1001", "wrong", "1");
		assertTrue(driver.waitFor(() -> AppDriver.newestAlert() != null, 300));
		// The platform's refusal text is shown as is. No LoginSuccess follows, and no loginInfo is
		// sent.
		assertEquals("wrong account or password", shadowOf(AppDriver.newestAlert()).getMessage());
		assertEquals(null, unityMessage("LoginSuccess"));
		assertEquals(0, received("/api/loginInfo").size());
	}

	@Test
	public void typeFiveClosesThePage() throws Exception {
		startGame(data());
		openMemberCenter();
		WebViewDialog page = AppDriver.newestPage();
		AppDriver.callPage(page, "loginResultNew", "", "", "5");
		driver.settle(10);
		assertFalse(page.isShowing());
		// Type 5 closes the page without asking /api/pgid at all.
		assertEquals(0, received("/api/pgid").size());
	}
}
