package com.ixveto.d120g.prod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class LoadArchiveActivityTest {

	@Test
	public void launcherAsksForStoragePermissions() {
		LoadArchiveActivity activity = Robolectric.buildActivity(LoadArchiveActivity.class).create().get();

		assertNotNull(activity.findViewById(R.id.customProgress));
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(100, request.requestCode);
		assertArrayEquals(new String[] {"android.permission.READ_EXTERNAL_STORAGE",
				"android.permission.WRITE_EXTERNAL_STORAGE"}, request.requestedPermissions);
	}
}
