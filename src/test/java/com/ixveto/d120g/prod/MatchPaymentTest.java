/*
 * Checks carrier billing. The second payment-list item sends P100 to TWMGameCash, whose result is
 * either shown as an error or uploaded as a match deal and then reported as a coop payment.
 * TWMGameCash.setPaidPrice is static state that decides whether the cash flow reports a paid bill,
 * so the @After hook puts it back to null and later tests start unpaid. The later steps use
 * reflection on private fields to push bills in directly and to capture the messages of the SDK's
 * payment handler.
 */
package com.ixveto.d120g.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.business.MatchPayment;
import com.solnonia.pt.gamecashflow.TWMGameCash;
import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.Result;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Carrier billing (MATCH) through the cash flow stand-in and the platform. */
@RunWith(RobolectricTestRunner.class)
public class MatchPaymentTest extends PlatformTestBase {

	@After
	public void unpaid() {
		TWMGameCash.setPaidPrice(null);
	}

	private void payByCarrier() {
		PaymentTest.pay(this, "P100");
		// Item 1 is the carrier entry, "Telecom" in the list PaymentTest checks.
		shadowOf(AppDriver.newestAlert()).clickOnItem(1);
	}

	@Test
	public void unpaidCashFlowShowsItsError() throws Exception {
		startGame(data());
		login("M1001", "pw1001");
		payByCarrier();
		assertTrue(driver.waitFor(() -> AppDriver.newestAlert() != null
				&& "E01 not paid".equals(shadowOf(AppDriver.newestAlert()).getMessage()), 300));
		// The unpaid error has the title "ERROR" and sends no matchDeal request.
		assertEquals("ERROR", String.valueOf(shadowOf(AppDriver.newestAlert()).getTitle()));
		assertEquals(0, received("/api/matchDeal").size());

		// Logout is passed on to TWMGameCash, which shows up in its log.
		MatchPayment.getInstance(activity).logout();
		assertTrue(AppDriver.logged("TWMGameCash", "logout"));
	}

	@Test
	public void paidBillIsUploadedAndDealtOnce() throws Exception {
		startGame(data());
		login("M1001", "pw1001");
		TWMGameCash.setPaidPrice("150");
		payByCarrier();
		assertTrue(driver.waitFor(() -> received("/api/coopPayment").size() == 1, 300));
		Map<String, String> deal = last("/api/matchDeal");
		String order = new JSONObject(last("/api/googlePrelog").get("answer")).getString("resultDes");
		// The carrier deal sends the order number from the googlePrelog answer as extraInfo.
		assertEquals(order, deal.get("extraInfo"));
		assertEquals("P100", deal.get("contentId"));
		assertEquals("150", deal.get("paidPrice"));
		assertTrue(deal.get("answer").contains("\"-100\""));

		// a bill for an order the platform never issued: deal fail, no coop payment
		Field callback = MatchPayment.class.getDeclaredField("matchCallback");
		// Calling the callback registered with TWMGameCash lets a bill arrive without going
		// through the payment list.
		callback.setAccessible(true);
		((TWMGameCash.GameCashCallback) callback.get(MatchPayment.getInstance(activity)))
				.onComplete(new BillItem("u", "P100", "150", "T1", "MP-none"), Result.PAY_SUCCESS);
		assertTrue(driver.waitFor(() -> received("/api/matchDeal").size() == 2, 300));
		// Settling gives a coop payment time to be sent, if one were going to be, before the count
		// is checked.
		driver.settle(10);
		assertTrue(last("/api/matchDeal").get("answer").contains("\"-601\""));
		assertEquals(1, received("/api/coopPayment").size());

		// the receipt upload cannot reach the platform: a failed deal is reported
		List<Integer> dealt = new ArrayList<Integer>();
		// The SDK's handler is replaced by one on the main looper that records each message's what
		// value.
		Field handler = MyplaySdk.class.getDeclaredField("mPaymentHandler");
		handler.setAccessible(true);
		handler.set(MyplaySdk.getInstance(), new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				dealt.add(msg.what);
			}
		});
		server.stop();
		// Setting server to null keeps the @After stopServer from stopping it a second time.
		server = null;
		((TWMGameCash.GameCashCallback) callback.get(MatchPayment.getInstance(activity)))
				.onComplete(new BillItem("u", "P100", "150", "T2", "MP-none"), Result.PAY_SUCCESS);
		// The test waits until the replaced handler receives message 5.
		assertTrue(driver.waitFor(() -> dealt.contains(5), 300));
	}
}
