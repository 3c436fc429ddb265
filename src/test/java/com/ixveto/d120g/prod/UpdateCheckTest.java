/*
 * Checks the update dialog shown when the platform reports a newer version than the app's
 * versionCode 1.0. answerMemberCenter starts the game with currentVersion 2.0 and the given
 * forceUpdate flag, answers the member center as M1001 and returns the Update alert.
 */
package com.ixveto.d120g.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

/** A newer version on the platform shows the update dialog at login. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends PlatformTestBase {

	private AlertDialog answerMemberCenter(boolean force) throws Exception {
		startGame(data().put("currentVersion", "2.0").put("forceUpdate", force));
		openMemberCenter();
		AppDriver.callPage(AppDriver.newestPage(), "loginResultNew", "M1001", "pw1001", "1");
		assertTrue(driver.waitFor(() -> AppDriver.newestAlert() != null, 100));
		AlertDialog update = AppDriver.newestAlert();
		assertEquals("Update", String.valueOf(shadowOf(update).getTitle()));
		assertEquals("A new version is out.", shadowOf(update).getMessage());
		return update;
	}

	@Test
	public void forcedUpdateHasNoCancelAndStopsLogin() throws Exception {
		AlertDialog update = answerMemberCenter(true);
		// A forced update hides the cancel button, and after 25 settles there is still no pgid
		// request, so login stops at the dialog.
		assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		driver.settle(25);
		assertEquals(0, received("/api/pgid").size());

		// The positive button starts an ACTION_VIEW intent for the server's game.apk.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle(2);
		Intent open = driver.started.get(driver.started.size() - 1);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(PlatformServer.HOST + "/files/game.apk", open.getDataString());
	}

	@Test
	public void optionalUpdateHasCancelAndLoginGoesOn() throws Exception {
		AlertDialog update = answerMemberCenter(false);
		// An optional update shows the cancel button, and login reaches LoginSuccess without any
		// button being pressed.
		assertEquals(View.VISIBLE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertTrue(driver.waitFor(() -> AppDriver.logged("Unity", "SDK.LoginSuccess"), 300));
	}
}
