/*
 * Base class for the Robolectric tests that run the game against the platform server. startGame
 * starts the server on a JSON data set, then an AppDriver and the UnityPlayerNativeActivity, and
 * the helpers read back the requests the server recorded by path. server, driver and activity stay
 * null until startGame runs, so it must come first; login needs a started game and goes through
 * openMemberCenter.
 */
package com.ixveto.d120g.prod;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;

import standin.PlatformServer;

/** A game activity whose SDK init ran against the platform stand-in, and the stand-in's records. */
public abstract class PlatformTestBase {
	protected PlatformServer server;
	protected AppDriver driver;
	protected UnityPlayerNativeActivity activity;

	@After
	public void stopServer() {
		// server is null when a test never started one or has already stopped it itself.
		if (server != null)
			server.stop();
	}

	/**
	 * Tests chain put on this data set to vary it before passing it to startGame.
	 */
	protected JSONObject data() throws Exception {
		return PlatformServer.defaultData();
	}

	/** Starts the stand-in on that data and the game activity, and waits until init has answered. */
	protected void startGame(JSONObject data) throws Exception {
		server = PlatformServer.start(data);
		driver = new AppDriver();
		activity = driver.startGame(new Intent(driver.app, UnityPlayerNativeActivity.class));
		assertTrue(driver.waitFor(() -> AppDriver.logged("Tw", "111111111"), 300));
	}

	/** Login from Unity, then the member-center page's answer; waits for LoginSuccess. */
	protected void login(String pgid, String pwd) throws Exception {
		openMemberCenter();
		// Type "1" is the answer that logs the account in.
		AppDriver.callPage(AppDriver.newestPage(), "loginResultNew", pgid, pwd, "1");
		assertTrue(driver.waitFor(() -> AppDriver.logged("Unity", "SDK.LoginSuccess"), 300));
	}

	protected void openMemberCenter() {
		activity.Login("{}");
		assertTrue(driver.waitFor(() -> AppDriver.newestPage() != null && AppDriver.newestPage().isShowing(), 100));
	}

	protected List<Map<String, String>> received(String path) {
		return server.received(path);
	}

	/**
	 * Call this only after at least one request for the path, since an empty list makes get(-1)
	 * throw.
	 */
	protected Map<String, String> last(String path) {
		List<Map<String, String>> list = server.received(path);
		return list.get(list.size() - 1);
	}
}
