/*
 * Covers MyplaySdk calls outside login and payment: the app promote page, the product list JSON, a
 * locale change that rebuilds the assistive popup, and the LINE coop login. Each test runs after a
 * normal startGame and login as M1001.
 */
package com.ixveto.d120g.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.service.MyplayService;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's other public calls. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest extends PlatformTestBase {

	@Test
	public void promotePageProductListAndLocale() throws Exception {
		startGame(data());
		login("M1001", "pw1001");
		MyplaySdk sdk = MyplaySdk.getInstance();

		sdk.showAppPromotePage("S2", "R7");
		driver.settle(5);
		String url = shadowOf(AppDriver.newestPage().getWebView()).getLastLoadedUrl();
		// The promote URL carries gid, server and role, type dirAppPromote, SEQ=1 and a
		// 36-character ADID.
		assertTrue(url, url.contains("/web/inGameLogin?gid=M1001&") && url.contains("&server_id=S2&role_id=R7&")
				&& url.matches(".*&type=dirAppPromote&SEQ=1&ADID=[-0-9a-f]{36}"));

		String products = sdk.getProductList("S2", "R7");
		// getProductList returns the platform's answer unchanged, and the request path joins the
		// game id, server and role with '*'.
		assertEquals(last("/api/products/D120G*S2*R7").get("answer"), products);

		// UploadInfo comes first, since the popup appears only after it.
		activity.UploadInfo("{\"roleId\":\"R7\",\"serverId\":\"S2\"}");
		assertTrue(driver.waitFor(() -> shadowOf(driver.app).getLatestPopupWindow() != null, 300));
		PopupWindow first = shadowOf(driver.app).getLatestPopupWindow();
		sdk.setLocale(Locale.TAIWAN);
		// The locale change asks buttonBar again with LANG=zh_TW and swaps the popups: the old one
		// is hidden and the new one is shown.
		assertTrue(driver.waitFor(() -> shadowOf(driver.app).getLatestPopupWindow() != first, 300));
		assertEquals("zh_TW", last("/api/buttonBar").get("LANG"));
		assertTrue(!first.isShowing() && shadowOf(driver.app).getLatestPopupWindow().isShowing());
		assertNotSame(first, shadowOf(driver.app).getLatestPopupWindow());
	}

	@Test
	public void lineAccountGetsItsPgid() throws Exception {
		startGame(data());
		login("M1001", "pw1001");
		// Partner "Lin" is sent as PARTNER_ID LINE, and the pgid that comes back starts with G.
		JSONObject answer = MyplayService.getInstance().getCoopPgid("U77", "line-token", LoginInfo.getLoginToken(), "Lin");
		assertEquals("-100", answer.getString("RETURN_CODE"));
		assertEquals("LINE", last("/api/coopLogin").get("PARTNER_ID"));
		assertTrue(answer.getString("pgid").startsWith("G"));
	}
}
