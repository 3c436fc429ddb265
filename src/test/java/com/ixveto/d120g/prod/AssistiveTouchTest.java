/*
 * Robolectric tests of the floating menu shown after login and UploadInfo. They cover the popup's
 * position, the icon's alpha, the level-1 buttons, and the pages and titled level-2 list those
 * buttons open. They also cover clicks remembered in shared preferences, snapping after a drag, an
 * installed home app opening instead of the menu, and no popup when the button bar call is refused
 * or unreachable. showTouch must run first in each test, since it stores the popup that the view
 * helpers read.
 */
package com.ixveto.d120g.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The floating assistive touch menu, from the platform's button bar. */
@RunWith(RobolectricTestRunner.class)
public class AssistiveTouchTest extends PlatformTestBase {
	/**
	 * The popup caught by showTouch; icon, lv1menu and place all read its content view.
	 */
	private PopupWindow window;

	private void showTouch(JSONObject data, boolean expectShown) throws Exception {
		startGame(data);
		login("M1001", "pw1001");
		activity.UploadInfo("{\"roleId\":\"R7\",\"serverId\":\"S2\"}");
		// 300 rounds when the popup is expected, and only 50 to confirm that it stays absent.
		boolean shown = driver.waitFor(() -> shadowOf(driver.app).getLatestPopupWindow() != null, expectShown ? 300 : 50);
		assertEquals(expectShown, shown);
		window = shadowOf(driver.app).getLatestPopupWindow();
	}

	private ImageView icon() {
		return window.getContentView().findViewById(R.id.menu_icon);
	}

	private ViewGroup lv1menu() {
		return window.getContentView().findViewById(R.id.lv1menu);
	}

	private WindowManager.LayoutParams place() {
		// The root view's layout params hold the popup's position on screen.
		return (WindowManager.LayoutParams) window.getContentView().getRootView().getLayoutParams();
	}

	private String pageUrl() {
		return shadowOf(AppDriver.newestPage().getWebView()).getLastLoadedUrl();
	}

	private boolean iconFetched(String name) {
		// An icon counts as fetched once the server has received a request for its file path.
		return !received("/files/" + name).isEmpty();
	}

	@Test
	public void iconTogglesMenuWhoseButtonsOpenPagesAndRemember() throws Exception {
		showTouch(data(), true);
		// Starts at the left edge and is centred vertically: on an 800-pixel-high display, y is
		// 400.
		assertEquals(0, place().x);
		assertEquals(driver.app.getResources().getDisplayMetrics().heightPixels / 2, place().y);
		// Collapsed, the icon is drawn at alpha 165; expanded, it is at full 255.
		assertEquals(165, icon().getImageAlpha());
		assertEquals(View.GONE, lv1menu().getVisibility());
		assertEquals(3, lv1menu().getChildCount()); // B1 (SEQ 1), B2 (SEQ 2), close
		icon().performClick();
		assertEquals(View.VISIBLE, lv1menu().getVisibility());
		assertEquals(255, icon().getImageAlpha());
		// Opening the menu fetches only the hint image; the buttons' own icons must not be
		// requested yet.
		assertTrue(driver.waitFor(() -> iconFetched("icon_hint.png"), 100));
		assertFalse(iconFetched("icon_service.png") || iconFetched("icon_member.png"));

		// B2 has no level 2: its own page; clicked once, its hint gives way to its icon
		lv1menu().getChildAt(1).performClick();
		driver.settle(5);
		assertTrue(pageUrl(), pageUrl().contains("&type=FUDON&SEQ=B2&"));
		assertEquals(View.GONE, lv1menu().getVisibility());
		SharedPreferences prefs = driver.app.getSharedPreferences("MyPlaySDK", 0);
		assertTrue(prefs.getBoolean("B2_2", false));
		assertTrue(driver.waitFor(() -> iconFetched("icon_service.png"), 100));
		AppDriver.newestPage().dismiss();

		// B1 opens its titled level-2 list, items by SEQ; an item opens its page
		icon().performClick();
		lv1menu().getChildAt(0).performClick();
		driver.settle(5);
		assertTrue(prefs.getBoolean("B1_3", false));
		assertEquals(Arrays.asList("Profile", "Account"), AppDriver.items(AppDriver.newestAlert()));
		// The level-2 list dialog has its own title view, whose text is the parent button's name.
		TextView title = AppDriver.newestAlert().getWindow().getDecorView().findViewById(R.id.lv2menu_title);
		assertEquals("Member", title.getText().toString());
		shadowOf(AppDriver.newestAlert()).clickOnItem(0);
		driver.settle(5);
		assertTrue(pageUrl(), pageUrl().contains("&type=FUDON&SEQ=B11&"));
		AppDriver.newestPage().dismiss();

		// the close button asks first
		icon().performClick();
		lv1menu().getChildAt(2).performClick();
		driver.settle(2);
		// Closing asks for confirmation with the close_assistiveTouch_msg text, and OK then hides
		// the popup.
		assertEquals(driver.app.getString(R.string.close_assistiveTouch_msg), shadowOf(AppDriver.newestAlert()).getMessage());
		AppDriver.press(true);
		driver.settle(2);
		assertFalse(window.isShowing());
	}

	/**
	 * Sends down, move and up events at y 200 to the icon, then advances the main looper by one
	 * second so that delayed work finishes.
	 */
	private void drag(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		icon().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		icon().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 200, 0));
		icon().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void releaseSnapsToNearerSide() throws Exception {
		showTouch(data(), true);
		int width = driver.app.getResources().getDisplayMetrics().widthPixels;
		// A release past the middle snaps to the right edge and one before it snaps to the left.
		// On a 480-pixel-wide screen, drops at 360 and then 120 give x = 480 and then x = 0.
		drag(10, width * 3 / 4);
		assertEquals(width, place().x);
		drag(width, width / 4);
		assertEquals(0, place().x);
	}

	@Test
	public void installedHomeAppOpensInsteadOfMenu() throws Exception {
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = "air.myplay1";
		home.activityInfo.name = "air.myplay1.Main";
		// The home app is registered under both the info and the launcher categories for its
		// package, so a query in either category resolves to it.
		for (String category : new String[] {Intent.CATEGORY_INFO, Intent.CATEGORY_LAUNCHER})
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage("air.myplay1"), home);
		showTouch(data(), true);
		icon().performClick();
		driver.settle(2);
		// The latest started activity must be the home app's main activity, and the menu must get
		// no buttons and stay hidden.
		Intent started = driver.started.get(driver.started.size() - 1);
		assertEquals(new ComponentName("air.myplay1", "air.myplay1.Main"), started.getComponent());
		assertEquals(0, lv1menu().getChildCount());
		assertEquals(View.GONE, lv1menu().getVisibility());
	}

	@Test
	public void refusedOrUnreachableButtonBarShowsNoIcon() throws Exception {
		JSONObject data = data();
		startGame(data);
		login("M1001", "pw1001");
		// After this change to the shared data, the button bar answer must carry -702 and no popup
		// may appear.
		data.put("privateKey", "ANOTHER_KEY");
		activity.UploadInfo("{\"roleId\":\"R7\",\"serverId\":\"S2\"}");
		// Waits for exactly one button bar request, then gives its answer ten rounds to be
		// handled.
		assertTrue(driver.waitFor(() -> received("/api/buttonBar").size() == 1, 300));
		driver.settle(10);
		assertTrue(last("/api/buttonBar").get("answer").contains("\"-702\""));
		assertNull(shadowOf(driver.app).getLatestPopupWindow());

		// With the server stopped, the second UploadInfo's request gets no answer, and again no
		// popup may appear.
		server.stop();
		server = null;
		activity.UploadInfo("{\"roleId\":\"R7\",\"serverId\":\"S2\"}");
		driver.settle(25);
		assertNull(shadowOf(driver.app).getLatestPopupWindow());
	}
}
