/*
 * Robolectric tests that start the game with platform data and check logged calls. They check
 * which ad and attribution SDKs its advInfo list starts and that the activity's pause and stop
 * reach them. They check that a FreeMycard entry makes invokeFreeMycard submit the mission, and
 * that an install-referrer broadcast is passed on to AppsFlyerLib.
 */
package com.ixveto.d120g.prod;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solnonia.myplaysdk.app.MyplaySdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ad and attribution SDKs started per ADV_INFO, with the activity's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends PlatformTestBase {

	@Test
	public void advInfoStartsEachSdkAndLifecycleReachesThem() throws Exception {
		startGame(data());
		assertTrue(AppDriver.logged("FacebookSdk", "setApplicationId fb-1001"));
		assertTrue(AppDriver.logged("AppsFlyerLib", "setAppsFlyerKey af-key-1001"));
		assertTrue(AppDriver.logged("AppsFlyerLib", "sendTrackingWithEvent launch"));
		assertTrue(AppDriver.logged("Chartboost", "startWithAppId cb-1001 cb-key-1001"));

		// Pausing and then stopping the game activity must reach both the app-events logger and
		// Chartboost.
		driver.game.pause().stop();
		assertTrue(AppDriver.logged("AppEventsLogger", "deactivateApp"));
		assertTrue(AppDriver.logged("Chartboost", "onPause"));
		assertTrue(AppDriver.logged("Chartboost", "onStop"));

		// The default data has no FreeMycard entry, so invoking it must submit nothing.
		MyplaySdk.getInstance().invokeFreeMycard(false);
		assertFalse(AppDriver.logged("FreeMyCard", "SubmitMissionComplete"));
	}

	@Test
	public void freeMycardMissionSubmittedWhenConfigured() throws Exception {
		JSONObject data = data();
		// Appending to the advInfo array adds a FreeMycard entry whose two keys must reach the
		// submit call unchanged.
		data.getJSONArray("advInfo").put(new JSONObject().put("ADV_TYPE", "FreeMycard")
				.put("mission_key", "mk-7").put("security_key", "sk-7"));
		startGame(data);
		MyplaySdk.getInstance().invokeFreeMycard(true);
		assertTrue(AppDriver.logged("FreeMyCard", "Initialize debug=true"));
		assertTrue(AppDriver.logged("FreeMyCard", "SubmitMissionComplete mk-7 sk-7"));
	}

	@Test
	public void configWithoutAdvInfoStillInits() throws Exception {
		JSONObject data = data();
		// Without the key, init must still run, but no Facebook application id may be set.
		data.remove("advInfo");
		startGame(data);
		assertFalse(AppDriver.logged("FacebookSdk", "setApplicationId"));
	}

	@Test
	public void installReferrerIsHandedOnToAppsFlyer() throws Exception {
		AppDriver driver = new AppDriver();
		driver.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(driver.app.getPackageName()).putExtra("referrer", "utm_source=ads"));
		// Two rounds of idling give the receiver time to run before the log is checked.
		driver.settle(2);
		assertTrue(AppDriver.logged("AppsFlyerLib", "onReceive referrer=utm_source=ads"));
	}
}
