/*
 * Checks how LoadArchiveActivity gets the OBB game data into external storage before handing over
 * to the game activity. It covers the permission request, a ranged download and its resume, the
 * whole-file fallback when the server has no ranges or ignores them, and the alerts for an
 * unreachable server and for a file that fails its check. Each test starts the platform server
 * with a data variant and may seed a partial or wrong local OBB. It then runs the launcher through
 * AppDriver and compares the local file byte for byte with sample. obbRequests reads back the
 * server's record of OBB requests, including their Range header.
 */
package com.ixveto.d120g.prod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import standin.PlatformServer;

/** The launcher gets the OBB game data, then starts the game activity. */
@RunWith(RobolectricTestRunner.class)
public class LoadArchiveActivityTest extends PlatformTestBase {
	private static final String OBB = "main.1.com.ixveto.d120g.prod.obb";
	private final File sample = new File("stubs/files/" + OBB);

	private File localObb() {
		// The local copy sits under Android/obb/<package>/ in external storage, the place Android
		// keeps expansion files.
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/com.ixveto.d120g.prod/" + OBB);
	}

	private void writeLocalObb(byte[] content) throws Exception {
		// The parent directories are made first because Files.write does not create them.
		localObb().getParentFile().mkdirs();
		Files.write(localObb().toPath(), content);
	}

	private List<Map<String, String>> obbRequests() {
		return server.received("/files/" + OBB);
	}

	@Test
	public void launcherAsksForStoragePermissions() {
		// Only create() runs, so the permission request and the progress view must both come from
		// onCreate.
		LoadArchiveActivity activity = Robolectric.buildActivity(LoadArchiveActivity.class).create().get();

		assertNotNull(activity.findViewById(R.id.customProgress));
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(100, request.requestCode);
		assertArrayEquals(AppDriver.STORAGE, request.requestedPermissions);
	}

	@Test
	public void firstStartDownloadsCheckedObbThenStartsGame() throws Exception {
		server = PlatformServer.start(PlatformServer.defaultData());
		AppDriver driver = new AppDriver();
		driver.launch();

		assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(localObb().toPath()));
		// Request 0 is the probe and request 1 is the ranged download, which on a fresh start
		// begins at byte 0.
		assertEquals("bytes=0-40000", obbRequests().get(1).get("Range"));
		ProgressBar bar = driver.launcher.findViewById(R.id.customProgress);
		// The bar's maximum is pinned at 19, and the bar must have moved above zero.
		assertEquals(19, bar.getMax());
		assertTrue(bar.getProgress() > 0);
		// A finishing launcher means it handed over to the game activity and closed itself.
		assertTrue(driver.launcher.isFinishing());
	}

	@Test
	public void partialObbIsResumedFromItsLength() throws Exception {
		server = PlatformServer.start(PlatformServer.defaultData());
		// A 12345-byte prefix of the sample must resume as bytes=12345-40000, and together they
		// must rebuild the sample exactly.
		writeLocalObb(Arrays.copyOf(Files.readAllBytes(sample.toPath()), 12345));
		new AppDriver().launch();

		assertEquals("bytes=12345-40000", obbRequests().get(1).get("Range"));
		assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(localObb().toPath()));
	}

	@Test
	public void serverWithoutRangesGivesDirectDownload() throws Exception {
		server = PlatformServer.start(PlatformServer.defaultData().put("ranges", false));
		new AppDriver().launch();

		// When "ranges" is false, the last OBB request carries no Range header.
		assertEquals(null, obbRequests().get(obbRequests().size() - 1).get("Range"));
		assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(localObb().toPath()));
	}

	@Test
	public void serverIgnoringRangesGivesDirectDownloadOverPartialObb() throws Exception {
		// When "ignore" is set, the server sends the whole file even to a ranged request. The file
		// must then equal the sample and not the 12345-byte prefix followed by the whole file.
		server = PlatformServer.start(PlatformServer.defaultData().put("ranges", "ignore"));
		writeLocalObb(Arrays.copyOf(Files.readAllBytes(sample.toPath()), 12345));
		new AppDriver().launch();
		assertEquals(2, obbRequests().size()); // the probe, then one whole file
		assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(localObb().toPath()));
	}

	@Test
	public void unreachableCdnShowsDownloadFailedWhoseDownloadRetries() throws Exception {
		// No server is running yet, so the download cannot connect.
		AppDriver driver = new AppDriver();
		driver.launcher = Robolectric.buildActivity(LoadArchiveActivity.class).setup().get();
		driver.grant(driver.launcher, PackageManager.PERMISSION_GRANTED);
		driver.settle(5);
		AppDriver.press(true);
		assertTrue(driver.waitFor(() -> AppDriver.newestAlert() != null
				&& "Download failed".equals(String.valueOf(shadowOf(AppDriver.newestAlert()).getTitle())), 200));

		// The server comes up only after the failure alert, so the finished OBB and the game start
		// can only come from a retry.
		server = PlatformServer.start(PlatformServer.defaultData());
		driver.startGame(driver.waitForActivity(UnityPlayerNativeActivity.class, 1500));
		assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(localObb().toPath()));
	}

	@Test
	public void wrongObbShowsVerifyFailedWhoseDownloadFetchesItAgain() throws Exception {
		server = PlatformServer.start(PlatformServer.defaultData());
		// 40000 zero bytes fail the check, and the alert comes with no OBB request at all, so the
		// local file is checked before any download.
		writeLocalObb(new byte[40000]);
		AppDriver driver = new AppDriver();
		driver.launcher = Robolectric.buildActivity(LoadArchiveActivity.class).setup().get();
		driver.grant(driver.launcher, PackageManager.PERMISSION_GRANTED);
		assertTrue(driver.waitFor(() -> AppDriver.newestAlert() != null
				&& "Game data check failed".equals(String.valueOf(shadowOf(AppDriver.newestAlert()).getTitle())), 100));
		assertEquals(0, obbRequests().size());

		driver.startGame(driver.waitForActivity(UnityPlayerNativeActivity.class, 1500));
		assertArrayEquals(Files.readAllBytes(sample.toPath()), Files.readAllBytes(localObb().toPath()));
	}

	@Test
	public void bothPermissionsDeniedFinish() throws Exception {
		AppDriver driver = new AppDriver();
		LoadArchiveActivity activity = Robolectric.buildActivity(LoadArchiveActivity.class).setup().get();
		// Denying both storage permissions must finish the launcher.
		driver.grant(activity, PackageManager.PERMISSION_DENIED);
		assertTrue(activity.isFinishing());
	}
}
