/*
 * Checks UploadInfo. With a role and a server it sends loginInfo type 3 carrying them and a push
 * token, asks coopToken for the user, then sends coopLogin and shows the assistive popup. The
 * refusal test changes privateKey in the same data object after start, so it relies on the server
 * reading that object while running. Content without roleId must send nothing.
 */
package com.ixveto.d120g.prod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UploadInfo sends login info type 3, shows the assistive touch and sends the coop login. */
@RunWith(RobolectricTestRunner.class)
public class UploadInfoTest extends PlatformTestBase {

	@Test
	public void uploadInfoSendsTypeThreeShowsTouchAndCoopLogin() throws Exception {
		startGame(data());
		login("M1001", "pw1001");
		activity.UploadInfo("{\"roleId\":\"R7\",\"serverId\":\"S2\"}");
		// The wait needs both the coop login and the popup, since the popup can appear separately.
		assertTrue(driver.waitFor(() -> received("/api/coopLogin").size() == 1
				&& shadowOf(driver.app).getLatestPopupWindow() != null, 300));

		Map<String, String> info = last("/api/loginInfo");
		assertEquals("3", info.get("type"));
		assertEquals("S2", info.get("serverId"));
		assertEquals("R7", info.get("roleId"));
		// The push token sent has the "gcm-" prefix.
		assertTrue(info.get("pushToken").startsWith("gcm-"));
		assertEquals("M1001", last("/api/coopToken").get("USER_ID"));
		Map<String, String> coop = last("/api/coopLogin");
		assertEquals("S2", coop.get("SERVER_ID"));
		assertEquals("-100", new JSONObject(coop.get("answer")).getString("RETURN_CODE"));
		assertTrue(shadowOf(driver.app).getLatestPopupWindow().isShowing());
	}

	@Test
	public void refusedCoopLoginShowsItsMessage() throws Exception {
		JSONObject data = data();
		startGame(data);
		login("M1001", "pw1001");
		// The change is made after startGame, so init and login still pass with the first key.
		data.put("privateKey", "ANOTHER_KEY"); // the platform no longer takes this app's codes
		activity.UploadInfo("{\"roleId\":\"R7\",\"serverId\":\"S2\"}");
		assertTrue(driver.waitFor(() -> AppDriver.newestAlert() != null, 300));
		assertEquals("verify code mismatch", shadowOf(AppDriver.newestAlert()).getMessage());
	}

	@Test
	public void contentWithoutRoleIdSendsNothing() throws Exception {
		startGame(data());
		// Without roleId, and with no login, neither loginInfo nor coopToken is sent even after 25
		// settles.
		activity.UploadInfo("{\"serverId\":\"S2\"}");
		driver.settle(25);
		assertEquals(0, received("/api/loginInfo").size());
		assertEquals(0, received("/api/coopToken").size());
	}
}
