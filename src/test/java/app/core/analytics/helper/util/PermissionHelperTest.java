/*
 * Checks that starting RoadCamViewer requests only the runtime permissions the app lacks. With
 * fine location already granted, the request names storage write and phone state, in that order.
 * Once those are granted too, a fresh start requests nothing.
 */
package app.core.analytics.helper.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.lantelix.android.roadcam.RoadCamViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

	@Test
	public void startAsksOnlyForThePermissionsNotYetGranted() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		RoadCamViewer start = Robolectric.buildActivity(RoadCamViewer.class).setup().get();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE },
				shadowOf(start).getLastRequestedPermission().requestedPermissions);

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		start = Robolectric.buildActivity(RoadCamViewer.class).setup().get();
		// Grants on the application shadow carry over to the second activity, so a null last
		// request means it asked for nothing.
		assertNull(shadowOf(start).getLastRequestedPermission());
	}
}
