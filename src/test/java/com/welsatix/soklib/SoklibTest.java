/*
 * Robolectric tests of the soklib helpers on their own. The download test runs a PlatformServer
 * and collects DownloadPlanB callbacks in a list, then waits on a latch that completion or failure
 * releases. The other tests set Build fields and the power, telephony and activity-manager
 * shadows, then compare SystemTools answers, a CRC32, an asset copy and an MD5 with known values.
 */
package com.welsatix.soklib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.ixveto.d120g.prod.LoadArchiveActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import standin.PlatformServer;

/** DownloadPlanB, SystemTools and HashFile. */
@RunWith(RobolectricTestRunner.class)
public class SoklibTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Downloads through DownloadPlanB and returns what its notifier heard. */
	private List<String> download(String url, File to) throws Exception {
		// Callbacks may come from another thread, so the list is synchronized and read only after
		// the latch opens.
		List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch done = new CountDownLatch(1);
		DownloadPlanB.getInstance().download(url, to.getPath(), new IEventNotifier() {
			public void notifyProgress(int currentSize, int totalSize) {
				heard.add(currentSize + "/" + totalSize);
			}

			public void notifyComplete(String source) {
				heard.add("complete " + source);
				done.countDown();
			}

			public void notifyFailed(int err, String errDesp) {
				heard.add("failed " + err);
				done.countDown();
			}
		});
		// Fails if neither notifyComplete nor notifyFailed arrives within 20 seconds.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		return heard;
	}

	@Test
	public void downloadPlanBSavesWithProgressOrFailsWithItsCode() throws Exception {
		PlatformServer server = PlatformServer.start(PlatformServer.defaultData());
		File to = new File(context.getFilesDir(), "game.apk");
		try {
			List<String> heard = download(PlatformServer.HOST + "/files/game.apk", to);
			// The server writes the 30000-byte file in 4096-byte pieces, so progress starts at
			// 4096/30000 and reaches 30000/30000 just before complete.
			assertEquals("4096/30000", heard.get(0));
			assertEquals("30000/30000", heard.get(heard.size() - 2));
			assertEquals("complete DownloadPlanB", heard.get(heard.size() - 1));
			assertArrayEquals(Files.readAllBytes(new File("stubs/files/game.apk").toPath()), Files.readAllBytes(to.toPath()));

			assertEquals("[failed 404]", download(PlatformServer.HOST + "/files/none.apk", to).toString());
			assertEquals("[failed -1]", download(PlatformServer.HOST + "/files/empty.txt", to).toString());
		} finally {
			server.stop();
		}
		// After stop nothing listens on the port, so the connection itself fails and is reported
		// as -3, not as an HTTP status.
		assertEquals("[failed -3]", download(PlatformServer.HOST + "/files/game.apk", to).toString());
	}

	@Test
	public void deviceChecks() throws Exception {
		// The host's own /proc/cpuinfo is read, so the test needs a host that has that file.
		String cpuinfo = new String(Files.readAllBytes(new File("/proc/cpuinfo").toPath()), StandardCharsets.UTF_8);
		boolean intel = SystemTools.checkIsIntelAtomCPU();
		assertEquals(cpuinfo.contains("GenuineIntel"), intel);
		// on the false path it logs what it read: the file's start, not nothing
		assertTrue(intel || ShadowLog.getLogsForTag("com.welsatix.soklib.SystemTools").get(0).msg
				.startsWith("cpuinfo:" + cpuinfo.substring(0, 16)));

		// checkIsMiPad2 holds for model MI PAD 2, and for model sdk only while CPU_ABI2 is x86;
		// that final static field is set through reflection.
		ShadowBuild.setModel("MI PAD 2");
		assertTrue(SystemTools.checkIsMiPad2());
		ShadowBuild.setModel("sdk");
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "armeabi");
		assertFalse(SystemTools.checkIsMiPad2());
		// isEmulator is true for model sdk and false once the model is Pixel.
		assertTrue(SystemTools.isEmulator(context));
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "x86");
		assertTrue(SystemTools.checkIsMiPad2());
		ShadowBuild.setModel("Pixel");
		assertFalse(SystemTools.isEmulator(context));

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A device id of all zeros is not taken as a cellphone; a 15-digit id that is not all
		// zeros is.
		shadowOf(tm).setDeviceId("000000000000000");
		assertFalse(SystemTools.isCellphone(context));
		shadowOf(tm).setDeviceId("356938035643809");
		assertTrue(SystemTools.isCellphone(context));
	}

	@Test
	public void screenAssetsChecksumsAndActivityName() throws Exception {
		SystemTools.keepScreenOn(context, true);
		// The latest wake lock is the one keepScreenOn(true) acquired, and keepScreenOn(false)
		// must release that same lock.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		SystemTools.keepScreenOn(context, false);
		assertFalse(lock.isHeld());

		// The CRC32 of the nine ASCII bytes, returned as an unsigned value in a long.
		assertEquals(0x11E60398L, SystemTools.getCRC32Value("Wikipedia".getBytes(StandardCharsets.US_ASCII)));

		File copy = new File(context.getFilesDir(), "config.copy");
		// The copy must match the source under src/main/assets byte for byte.
		SystemTools.readFromAssets(context, "config.properties", copy.getPath());
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/config.properties").toPath()), Files.readAllBytes(copy.toPath()));

		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(context, LoadArchiveActivity.class);
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		assertEquals(LoadArchiveActivity.class.getName(), SystemTools.getCurrentActivityName(context));

		// getHash takes a path and an algorithm name and gives lower-case hex, 32 digits for MD5.
		assertEquals("0d5f9d39e0cce6378c906f3956a8e818",
				HashFile.getHash("stubs/files/main.1.com.ixveto.d120g.prod.obb", "MD5"));
	}
}
