/*
 * Checks Unity's Pay call and where it leads: a payment list, a game-card list, the bundling page
 * for an unbound account, or the payment web page and the deal status that page reports back. pay
 * is static and shared with the Google and carrier tests. It formats PAY with a product id, calls
 * the activity's Pay and waits for a dialog newer than the one already there. Product ids pick the
 * branch in the default data: P999 has no payment way, P100 lists four ways, P300 opens the credit
 * page directly and PINCARD lists game cards.
 */
package com.ixveto.d120g.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Unity's Pay call, through the payment lists to the payment page and its deal status. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends PlatformTestBase {
	/**
	 * roleId R7, serverId S2, RoleLevel 12 and OrderAmount 150 come back later as fields of the
	 * coop payment. %s is the product id.
	 */
	static final String PAY = "{\"roleId\":\"R7\",\"serverId\":\"S2\",\"productId\":\"%s\",\"RoleLevel\":\"12\",\"OrderAmount\":\"150\"}";

	/** Pay from Unity; waits for the list dialog or the page or alert it leads to. */
	static void pay(PlatformTestBase t, String productId) {
		// Comparing with the dialog that was already there lets the wait ignore one left over from
		// an earlier pay call.
		Object before = AppDriver.newestDialog();
		t.activity.Pay(String.format(PAY, productId));
		assertTrue(t.driver.waitFor(() -> AppDriver.newestDialog() != null && AppDriver.newestDialog() != before, 300));
	}

	private String pageUrl() {
		return shadowOf(AppDriver.newestPage().getWebView()).getLastLoadedUrl();
	}

	private String alertMessage() {
		return String.valueOf(shadowOf(AppDriver.newestAlert()).getMessage());
	}

	@Test
	public void unboundAccountGetsBundlingPage() throws Exception {
		startGame(data());
		login("M2002", "pw2002");
		pay(this, "P100");
		// M2002 is an account with no binding, so Pay opens the page ending in ACT=bundleOnly.
		assertTrue(pageUrl(), pageUrl().endsWith("&ACT=bundleOnly"));
	}

	@Test
	public void pincardListsGameCards() throws Exception {
		startGame(data());
		login("M1001", "pw1001");
		pay(this, "PINCARD");
		AlertDialog list = AppDriver.newestAlert();
		assertEquals(Arrays.asList("Game card 150", "Game card 450"), AppDriver.items(list));
		// Item 1, "Game card 450", gets the platform's refusal, while item 0 opens the gamecard
		// page with paywayId GC1.
		shadowOf(list).clickOnItem(1);
		driver.settle(3);
		assertEquals("Card sales are closed", alertMessage());

		AppDriver.press(true);
		pay(this, "PINCARD");
		shadowOf(AppDriver.newestAlert()).clickOnItem(0);
		driver.settle(3);
		assertTrue(pageUrl(), pageUrl().endsWith("/web/gamecard?gid=M1001&gameId=D120G&serverId=S2&gameRoleId=R7&paywayId=GC1"));
	}

	@Test
	public void paywayListsDispatchOrRefuse() throws Exception {
		startGame(data());
		login("M1001", "pw1001");
		pay(this, "P999");
		// P999 has no payment way, so the alert shows the no_available_payment string.
		assertEquals(driver.app.getString(R.string.no_available_payment), alertMessage());
		AppDriver.press(true);

		pay(this, "P100");
		AlertDialog list = AppDriver.newestAlert();
		assertEquals(Arrays.asList("Google Play", "Telecom", "Credit card", "ATM"), AppDriver.items(list));
		// Item 3, ATM, is refused with the platform's message.
		shadowOf(list).clickOnItem(3);
		driver.settle(3);
		assertEquals("ATM is closed for upkeep", alertMessage());
		AppDriver.press(true);

		pay(this, "P300");
		assertTrue(pageUrl(), pageUrl().endsWith("/web/ips?gid=M1001&gameId=D120G&serverId=S2&gameRoleId=R7&productNo=P300&paywayId=CREDIT"));
	}

	@Test
	public void paymentPageDealStatusReportsCoopPayment() throws Exception {
		startGame(data());
		login("M1001", "pw1001");
		pay(this, "P300");
		// Status "999" sends no coop payment even after 25 settles, and "000" sends exactly one.
		AppDriver.callPage(AppDriver.newestPage(), "dealStatus", "999", "refused");
		driver.settle(25);
		assertEquals(0, received("/api/coopPayment").size());

		AppDriver.callPage(AppDriver.newestPage(), "dealStatus", "000", "paid");
		assertTrue(driver.waitFor(() -> received("/api/coopPayment").size() == 1, 300));
		Map<String, String> coop = last("/api/coopPayment");
		assertEquals("M1001", coop.get("USER_ID"));
		assertEquals("S2", coop.get("SERVER_ID"));
		assertEquals("R7", coop.get("ROLE_ID"));
		assertEquals("12", coop.get("ROLE_LEVEL"));
		assertEquals("150", coop.get("AMOUNT"));
		// The same 14-digit value is sent as both ORDER_NO and ORDER_DATE.
		assertTrue(coop.get("ORDER_NO").matches("\\d{14}"));
		assertEquals(coop.get("ORDER_NO"), coop.get("ORDER_DATE"));
		assertTrue(coop.get("answer").contains("\"-100\""));
		// The purchase is also tracked through AppsFlyer.
		assertTrue(AppDriver.logged("AppsFlyerLib", "sendTrackingWithEvent purchase"));

		AppDriver.press(true);
		driver.settle(2);
		assertTrue(!AppDriver.newestPage().isShowing());
	}
}
