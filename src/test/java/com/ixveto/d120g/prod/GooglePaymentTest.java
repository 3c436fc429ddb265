/*
 * Drives Google Play billing end to end: a Unity Pay call, the first payment-list item, the
 * platform pre-order, the buy intent, then the purchase result fed back into the game activity.
 * driver.play is the in-process billing service that the tests switch on with setSelling and read
 * with ownedCount. The platform server records each request by path together with its answer.
 * payByGoogle needs startGame and login to have run first, since it uses the activity and a
 * logged-in account.
 */
package com.ixveto.d120g.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solnonia.myplaysdk.service.MyplayService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google Play billing (GPCC) against the Play stand-in and the platform. */
@RunWith(RobolectricTestRunner.class)
public class GooglePaymentTest extends PlatformTestBase {

	/** Pay P100 and tap Google Play in its payment list; waits for the buy intent asked. */
	private void payByGoogle() {
		PaymentTest.pay(this, "P100");
		// The count is taken before the tap, so the wait passes only on a new googlePrelog request
		// and not on one left by an earlier payment.
		int asked = received("/api/googlePrelog").size();
		// Item 0 is Google Play, the first entry of the list that PaymentTest checks for P100.
		shadowOf(AppDriver.newestAlert()).clickOnItem(0);
		assertTrue(driver.waitFor(() -> received("/api/googlePrelog").size() > asked
				&& AppDriver.logged("myPlay1 SDK", "getBuyIntent() responseCode"), 300));
	}

	@Test
	public void unpaidPlayAnswersWithItsResponseMessage() throws Exception {
		startGame(data());
		login("M1001", "pw1001");
		payByGoogle();
		// The order number in the prelog answer's resultDes must reach getBuyIntent as its
		// payload.
		String order = new JSONObject(last("/api/googlePrelog").get("answer")).getString("resultDes");
		assertTrue(AppDriver.logged("PlayBilling", "getBuyIntent P100 payload=" + order));
		// Without setSelling(true), the billing service refuses the buy intent, and the alert
		// shows its code and message as "3:Billing Unavailable".
		assertTrue(driver.waitFor(() -> AppDriver.newestAlert() != null
				&& "3:Billing Unavailable".equals(shadowOf(AppDriver.newestAlert()).getMessage()), 100));
	}

	@Test
	public void soldPurchaseIsUploadedAcceptedAndConsumed() throws Exception {
		startGame(data());
		login("M1001", "pw1001");
		driver.play.setSelling(true);
		payByGoogle();
		Intent result = driver.play.finishPurchase();
		// A second result intent is kept so it can be replayed after the first has been handled.
		Intent again = driver.play.finishPurchase();
		activity.onActivityResult(6, Activity.RESULT_OK, result);
		// ownedCount reaching zero shows the purchase was consumed once its upload was accepted.
		assertTrue(driver.waitFor(() -> driver.play.ownedCount() == 0, 300));
		assertTrue(last("/api/googleDeal").get("answer").contains("\"-100\""));
		assertTrue(driver.waitFor(() -> received("/api/coopPayment").size() == 1, 300));

		// Replaying the second result must only bring up item_already_owned; googleDeal and
		// coopPayment stay at one request each.
		activity.onActivityResult(6, Activity.RESULT_OK, again);
		assertTrue(driver.waitFor(() -> AppDriver.newestAlert() != null && driver.app.getString(R.string.item_already_owned)
				.equals(shadowOf(AppDriver.newestAlert()).getMessage()), 300));
		// Settling first gives any extra upload time to arrive before the counts are checked.
		driver.settle(10);
		assertEquals(1, received("/api/googleDeal").size());
		assertEquals(1, received("/api/coopPayment").size());
	}

	@Test
	public void ownedPurchasesAreUploadedAgainPageByPageOnConnect() throws Exception {
		startGame(data());
		login("M1001", "pw1001");
		driver.play.setSelling(true);
		// Each purchase is made directly on the billing service, with a fresh platform order
		// number as payload, so all three stay owned and unconsumed.
		for (String product : new String[] {"P100", "P300", "P999"}) {
			String order = MyplayService.getInstance().getGoogleOrderNo(product).getString("resultDes");
			driver.play.getBuyIntent(3, driver.app.getPackageName(), product, "inapp", order);
			driver.play.finishPurchase();
		}
		assertEquals(3, driver.play.ownedCount());

		// Restarting the game activity makes billing connect again, which uploads the owned
		// purchases.
		driver.startGame(new Intent(driver.app, UnityPlayerNativeActivity.class));
		assertTrue(driver.waitFor(() -> driver.play.ownedCount() == 0, 300));
		// Two on the first page and one on the next, so all three are uploaded only if the query
		// follows the next page.
		assertTrue(AppDriver.logged("PlayBilling", "getPurchases first page: 2"));
		assertTrue(AppDriver.logged("PlayBilling", "getPurchases next page: 1"));
		assertEquals(3, received("/api/googleDeal").size());
		assertFalse(received("/api/googleDeal").stream().anyMatch(r -> !r.get("answer").contains("\"-100\"")));
	}
}
