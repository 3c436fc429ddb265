/*
 * Robolectric test that throws from a fresh thread and checks the crash report the server
 * receives. While the game parameters are null the report holds defaults, and once setGameParams
 * is called it holds the given values. The exception must also still reach the handler that was
 * installed before the app started.
 */
package com.ixveto.d120g.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

/** An uncaught exception posts a crash report; setGameParams fills its first three fields. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest extends PlatformTestBase {

	private Map<String, String> crash(AppDriver driver, String message) throws Exception {
		// Counting first lets the helper return only the report this crash caused, at index
		// before.
		int before = server.received("/crash").size();
		Thread t = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		t.start();
		// join returns after the thread has died, which happens only after the uncaught handlers
		// have run, and polling starts after that.
		t.join(10000);
		assertTrue(driver.waitFor(() -> server.received("/crash").size() > before, 100));
		return server.received("/crash").get(before);
	}

	@Test
	public void uncaughtExceptionPostsDefaultsThenGameParams() throws Exception {
		server = PlatformServer.start(PlatformServer.defaultData());
		List<Throwable> passedOn = new ArrayList<Throwable>();
		// Installed before the app starts, and passedOn records every exception passed along to
		// it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
		AppDriver driver = new AppDriver();
		UnityPlayerNativeActivity activity = driver.startGame(new Intent(driver.app, UnityPlayerNativeActivity.class));
		activity.setGameParams(null, null, null);

		Map<String, String> first = crash(driver, "first");
		assertEquals("unknown", first.get("version"));
		assertEquals("guest", first.get("account"));
		assertEquals("crash", first.get("errType"));
		assertTrue(first.get("stackTrace").startsWith("java.lang.IllegalStateException: first\n"));
		assertEquals("first", passedOn.get(0).getMessage());

		// An empty string is the success result of setGameParams; the next crash must carry all
		// three given values.
		assertEquals("", activity.setGameParams("2.1", "M1001", "script"));
		Map<String, String> second = crash(driver, "second");
		assertEquals("2.1", second.get("version"));
		assertEquals("M1001", second.get("account"));
		assertEquals("script", second.get("errType"));
	}
}
