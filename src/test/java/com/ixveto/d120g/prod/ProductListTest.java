/*
 * Checks the ProductList screen opened by MyplaySdk.showProductList: its rows, two game cards
 * followed by three products, and where each buy button leads. openScreen logs in and takes the
 * intent the SDK started from driver.started. It builds the activity from that intent under
 * Robolectric and waits until the list shows five rows, and row and buy then work on those row
 * views by position.
 */
package com.ixveto.d120g.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.ui.ProductList;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The product list screen, game cards then products, each with a buy button. */
@RunWith(RobolectricTestRunner.class)
public class ProductListTest extends PlatformTestBase {
	private ProductList screen;

	private void openScreen(String pgid, String pwd) throws Exception {
		startGame(data());
		login(pgid, pwd);
		MyplaySdk.getInstance().showProductList("S2", "R7");
		driver.settle(2);
		// Robolectric records started activities instead of launching them, so the screen is built
		// here from the captured intent.
		Intent intent = driver.started.get(driver.started.size() - 1);
		assertEquals(ProductList.class.getName(), intent.getComponent().getClassName());
		screen = Robolectric.buildActivity(ProductList.class, intent).setup().get();
		// Waiting for five child views makes sure every row is laid out, since getChildAt only
		// reaches rows that have a view.
		assertTrue(driver.waitFor(() -> screen.getListAdapter() != null && list().getChildCount() == 5, 300));
	}

	private ListView list() {
		return screen.getListView();
	}

	private String row(int i, int id) {
		return ((TextView) list().getChildAt(i).findViewById(id)).getText().toString();
	}

	private void buy(int i) {
		list().getChildAt(i).findViewById(R.id.buy).performClick();
		driver.settle(5);
	}

	private String alertMessage() {
		return String.valueOf(shadowOf(AppDriver.newestAlert()).getMessage());
	}

	@Test
	public void rowsAreGameCardsThenProductsAndBuyDispatches() throws Exception {
		openScreen("M1001", "pw1001");
		assertEquals(Arrays.asList("Game card 150", "Game card 450", "100 gems", "300 gems", "Starter pack"),
				Arrays.asList(row(0, R.id.name), row(1, R.id.name), row(2, R.id.name), row(3, R.id.name), row(4, R.id.name)));
		assertEquals("A bag of 100 gems", row(2, R.id.description));

		// Game card 450 is refused, Starter pack is already bought, 100 gems opens the four-way
		// payment list and game card 150 opens the gamecard page.
		buy(1);
		assertEquals("Card sales are closed", alertMessage());
		buy(4);
		assertEquals("Already bought", alertMessage());
		buy(2);
		assertTrue(driver.waitFor(() -> AppDriver.items(AppDriver.newestAlert()).size() == 4, 300));
		AppDriver.press(false);
		buy(0);
		String url = shadowOf(AppDriver.newestPage().getWebView()).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/web/gamecard?gid=M1001&gameId=D120G&serverId=S2&gameRoleId=R7&paywayId=GC1"));
	}

	@Test
	public void unboundAccountCannotBuy() throws Exception {
		openScreen("M2002", "pw2002");
		buy(2);
		assertTrue(alertMessage().startsWith("您需完成帳號綁定"));
		// The unbound account is stopped before any /api/payments/ request reaches the server.
		assertTrue(server.received.stream().noneMatch(r -> r.get("path").startsWith("/api/payments/")));
	}
}
