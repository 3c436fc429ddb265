/*
 * Robolectric tests of the in-game web pages, each judged by the URL last loaded into the newest
 * WebViewDialog. The page tests log in, call ShowHelpPage or ShowCommunityPage with JSON role
 * fields, and match that URL. The upload tests open the member center and answer the image chooser
 * the page starts with a content URI. They then check the javascript call that follows, or the
 * error alert.
 */
package com.ixveto.d120g.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.solnonia.myplaysdk.ui.WebViewDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.PlatformServer;

/** The help page, the community page and the image upload from a page. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends PlatformTestBase {

	/**
	 * Reads the URL through the web view's Robolectric shadow, so a later javascript: URL replaces
	 * the page address it held.
	 */
	private String pageUrl() {
		return shadowOf(AppDriver.newestPage().getWebView()).getLastLoadedUrl();
	}

	@Test
	public void helpPageOfBoundAccountIsInGameLoginWithVerifyCode() throws Exception {
		startGame(data());
		login("M1001", "pw1001");
		activity.ShowHelpPage("{\"roleId\":\"R7\",\"serverId\":\"S2\"}");
		driver.settle(5);
		// The verify code and the time change on every call, so groups 1 and 2 capture them; HOST
		// is quoted so its dots match only dots.
		Matcher m = Pattern.compile(Pattern.quote(PlatformServer.HOST) + "/web/inGameLogin\\?gid=M1001&gameid=D120G"
				+ "&verify=(\\w{10})&server_id=S2&role_id=R7&time=(\\d{14})&LANG=en_US&MP_SDK_VERSION=4.2.4&type=fwdAppCs")
				.matcher(pageUrl());
		assertTrue(pageUrl(), m.matches());
		// verify keeps hex characters 5 to 14 of the MD5, ten in all, upper-cased, which is what
		// group 1's \w{10} allows.
		assertEquals(PlatformServer.verify("myplay1_M1001_D120G_" + m.group(2) + "_YOUR_PAYMENT_KEY", 5, 15), m.group(1));

		activity.ShowCommunityPage("{\"roleId\":\"R7\",\"serverId\":\"S2\",\"inviteCode\":\"INV9\"}");
		driver.settle(5);
		assertTrue(pageUrl(), pageUrl().contains("&server_id=S2&role_id=R7&")
				&& pageUrl().endsWith("&type=dirCommunity&invitationCode=INV9"));
	}

	@Test
	public void helpPageOfUnboundAccountIsBundlingPage() throws Exception {
		startGame(data());
		login("M2002", "pw2002");
		// Without serverId no new page opens, so the newest page is still this one.
		WebViewDialog loginPage = AppDriver.newestPage();
		activity.ShowHelpPage("{\"roleId\":\"R7\"}");
		driver.settle(5);
		assertEquals(loginPage, AppDriver.newestPage());

		activity.ShowHelpPage("{\"roleId\":\"R7\",\"serverId\":\"S2\"}");
		driver.settle(5);
		assertTrue(pageUrl(), pageUrl().contains("/web/memberCenter?PGID=M2002&PWD=pw2002&GAMEID=D120G&")
				&& pageUrl().endsWith("&ACT=bundleOnly"));
	}

	private void chooseImage(File file, String type) throws Exception {
		AppDriver.callPage(AppDriver.newestPage(), "loginResultNew", "", "", "11");
		IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(7, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", pick.getType());
		Uri uri = ImageProvider.add(file, type);
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
		driver.settle(5);
	}

	@Test
	public void chosenImageIsUploadedIntoThePage() throws Exception {
		Robolectric.setupContentProvider(ImageProvider.class, ImageProvider.AUTHORITY);
		startGame(data());
		openMemberCenter();
		File image = new File("stubs/files/icon_root.png");
		chooseImage(image, "image/png");
		// Base64.DEFAULT breaks lines every 76 characters, and the MIME type follows in quotes
		// with its slash escaped.
		assertEquals("javascript:uploadImg('" + Base64.encodeToString(Files.readAllBytes(image.toPath()), Base64.DEFAULT)
				+ "',\"image\\/png\")", pageUrl());
		assertNull(AppDriver.newestAlert());
	}

	@Test
	public void largeOrNonImageFileShowsChooseImageError() throws Exception {
		Robolectric.setupContentProvider(ImageProvider.class, ImageProvider.AUTHORITY);
		startGame(data());
		openMemberCenter();
		File big = File.createTempFile("big", ".png");
		// 2 * 1024 * 1024 + 1 = 2097153 zero bytes, one byte over 2 MiB.
		Files.write(big.toPath(), new byte[2 * 1024 * 1024 + 1]);
		chooseImage(big, "image/png");
		assertNotNull(AppDriver.newestAlert());
		assertEquals(driver.app.getString(R.string.choose_image_error), shadowOf(AppDriver.newestAlert()).getMessage());
		AppDriver.press(true);

		// A file that is not an image gets the same message as the oversized one.
		chooseImage(new File("stubs/platform.json"), "application/json");
		assertEquals(driver.app.getString(R.string.choose_image_error), shadowOf(AppDriver.newestAlert()).getMessage());
	}
}
