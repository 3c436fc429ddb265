/*
 * Robolectric tests of UpdateApkManager.downloadApkUpdate against a PlatformServer serving
 * game.apk. Each test builds a fresh AppDriver and a plain Activity, and calls downloadApkUpdate
 * with the files URL, the name, an expected MD5, 30000 and a download-or-open flag. It answers the
 * ask alert, then polls for an install intent or a new alert. The recorded Range headers show
 * whether a partial file was resumed.
 */
package com.welsatix.soklib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.ixveto.d120g.prod.AppDriver;
import com.ixveto.d120g.prod.PlatformTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import standin.PlatformServer;

/** An APK update asked, downloaded from the stand-in's file server, checked and installed. */
@RunWith(RobolectricTestRunner.class)
public class UpdateApkManagerTest extends PlatformTestBase {
	/**
	 * The MD5 of the whole sample APK, so downloads checked against it pass.
	 */
	private static final String MD5 = "5fa53780ec35d94162ba14063544b2c0";
	private final File sample = new File("stubs/files/game.apk");
	/**
	 * The download target in Robolectric's external storage; tests that download write or delete
	 * it first.
	 */
	private final File local = new File(Environment.getExternalStorageDirectory(), "game.apk");

	/** The ask, with the stand-in on that data (none for null). */
	private AlertDialog askUpdate(JSONObject data, boolean dlOrJump, String md5) throws Exception {
		// With null data no server starts, so the download cannot connect.
		if (data != null)
			server = PlatformServer.start(data);
		driver = new AppDriver();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new UpdateApkManager(activity).downloadApkUpdate(PlatformServer.HOST + "/files/", "game.apk", md5, 30000, dlOrJump);
		AlertDialog ask = AppDriver.newestAlert();
		assertEquals(driver.app.getString(R.string.ask_title), String.valueOf(shadowOf(ask).getTitle()));
		assertEquals(driver.app.getString(R.string.ask_msg), shadowOf(ask).getMessage());
		return ask;
	}

	/**
	 * The package-archive intent among those the driver saw started, or null before any install.
	 */
	private Intent installed() {
		for (Intent intent : driver.started)
			if ("application/vnd.android.package-archive".equals(intent.getType()))
				return intent;
		return null;
	}

	@Test
	public void partialApkIsResumedCheckedAndInstalled() throws Exception {
		local.getParentFile().mkdirs();
		// Leaves a 5000-byte head of the sample, so the download can resume from byte 5000.
		Files.write(local.toPath(), Arrays.copyOf(Files.readAllBytes(sample.toPath()), 5000));
		askUpdate(data(), true, MD5);
		AppDriver.press(true);
		assertTrue(driver.waitFor(() -> installed() != null, 300));
		assertEquals("file://" + local, installed().getDataString());
		assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(local.toPath()));
		// The second request asks from 5000, the partial length, to 30000, the number passed in;
		// the server clamps that to the last byte, 29999.
		Map<String, String> range = received("/files/game.apk").get(1);
		assertEquals("bytes=5000-30000", range.get("Range"));
	}

	@Test
	public void mismatchDeletesFileAndAsksAgain() throws Exception {
		local.delete();
		// With an expected digest other than the file's, the check fails: the file is deleted and
		// an alert follows instead of an install.
		askUpdate(data(), true, "00000000000000000000000000000000");
		AppDriver.press(true);
		assertTrue(driver.waitFor(() -> AppDriver.newestAlert() != null && driver.app.getString(R.string.md5_verify_failed)
				.equals(shadowOf(AppDriver.newestAlert()).getMessage()), 300));
		assertFalse(local.exists());
		assertEquals(null, installed());
	}

	@Test
	public void noRangeAnswerGivesDirectDownload() throws Exception {
		local.delete();
		// With ranges false the server answers any Range with 416, and the last request for the
		// file must carry none.
		askUpdate(data().put("ranges", false), true, MD5);
		AppDriver.press(true);
		assertTrue(driver.waitFor(() -> installed() != null, 300));
		assertEquals(null, last("/files/game.apk").get("Range"));
	}

	@Test
	public void rangeIgnoredOverPartialApkGivesDirectDownload() throws Exception {
		Files.write(local.toPath(), Arrays.copyOf(Files.readAllBytes(sample.toPath()), 5000));
		// With ranges ignore, a Range gets 200 and the whole file, yet the result must still equal
		// the sample and not the head plus a full copy.
		askUpdate(data().put("ranges", "ignore"), true, MD5);
		AppDriver.press(true);
		assertTrue(driver.waitFor(() -> installed() != null, 300));
		assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(local.toPath()));
	}

	@Test
	public void unreachableServerAsksAgain() throws Exception {
		local.delete();
		// No server, so the connection fails and the manager asks again, in a new alert with the
		// same message.
		AlertDialog ask = askUpdate(null, true, MD5);
		AppDriver.press(true);
		assertTrue(driver.waitFor(() -> AppDriver.newestAlert() != ask
				&& driver.app.getString(R.string.ask_msg).equals(shadowOf(AppDriver.newestAlert()).getMessage()), 300));
	}

	@Test
	public void shortSpaceIsSaidInTheAsk() throws Exception {
		driver = new AppDriver();
		// 100000 blocks with none free or available, so the update cannot fit and the ask shows
		// ask_size.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new UpdateApkManager(activity).downloadApkUpdate(PlatformServer.HOST + "/files/", "game.apk", MD5, 30000, true);
		assertEquals(driver.app.getString(R.string.ask_size), shadowOf(AppDriver.newestAlert()).getMessage());
	}

	@Test
	public void jumpOpensTheUrlInstead() throws Exception {
		askUpdate(data(), false, MD5);
		AppDriver.press(true);
		driver.settle(2);
		// With the flag false, confirming opens the files URL and game.apk is never requested.
		assertEquals(PlatformServer.HOST + "/files/", driver.started.get(driver.started.size() - 1).getDataString());
		assertEquals(0, received("/files/game.apk").size());
	}
}
