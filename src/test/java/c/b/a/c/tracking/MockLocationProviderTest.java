/*
 * Replays a binary track file through MockLocationProvider into a GPS test provider and checks
 * what a registered listener receives. The TestProviderHost shadow passes setTestProviderLocation
 * on to the listeners. record writes one fix in the layout the provider reads. The test checks
 * that leading fixes are skipped and that each fix keeps its age against the current clock.
 */
package c.b.a.c.tracking;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MockLocationProviderTest {

	/** The host's part of a test provider: its locations reach the listeners, as the system delivers them. */
	@Implements(LocationManager.class)
	public static class TestProviderHost extends ShadowLocationManager {
		/**
		 * Passing the location to simulateLocation hands it to every listener registered for that
		 * provider.
		 */
		@Implementation
		protected void setTestProviderLocation(String provider, Location location) {
			simulateLocation(provider, location);
		}
	}

	/** Replays the track file into the GPS test provider, as the map sets it up, and returns what a listener got. */
	static List<Location> replay(Activity activity, File track) throws Exception {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		lm.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true,
				Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
		lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
		List<Location> got = new ArrayList<Location>();
		// The listener is bound to the main looper, so fixes reach got only when that looper is
		// idled.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, (LocationListener) got::add, Looper.getMainLooper());
		MockLocationProvider mock = new MockLocationProvider(lm, LocationManager.GPS_PROVIDER, track);
		mock.setDelayMillis(0);
		// The mock runs on its own thread. join waits until it has read the whole file, and idling
		// the main looper then delivers what it set.
		mock.start();
		mock.join();
		ShadowLooper.idleMainLooper();
		return got;
	}

	/**
	 * A record is two longs (write time, then fix time), the provider name, and five floats, the
	 * first two being latitude and longitude.
	 */
	static void record(DataOutputStream out, long written, long time, float lat) throws Exception {
		out.writeLong(written);
		out.writeLong(time);
		out.writeUTF(LocationManager.GPS_PROVIDER);
		out.writeFloat(lat);
		out.writeFloat(120.5f);
		out.writeFloat(Float.MIN_VALUE);
		out.writeFloat(90);
		out.writeFloat(8);
	}

	@Test
	public void replaySkipsLeadingFixesAndKeepsEachFixAge() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File track = new File(activity.getFilesDir(), "track.data");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(track));
		for (int i = 1; i <= 4; i++) {
			// each fix was 1 s old when written; no speed
			record(out, i * 60000L, i * 60000L - 1000, 24 + i / 10f);
		}
		out.writeLong(0);
		out.writeLong(0);
		out.close();

		// skipCount is static and shared with TrackRecorderTest's replay, so the finally block
		// puts it back to 0.
		MockLocationProvider.skipCount = 3;
		List<Location> got;
		try {
			got = replay(activity, track);
		} finally {
			MockLocationProvider.skipCount = 0;
		}
		long now = System.currentTimeMillis();
		// With skipCount 3 and four records, the listener gets the third and fourth fixes, at 24.3
		// and 24.4.
		assertEquals(2, got.size());
		assertEquals(24.3, got.get(0).getLatitude(), 1e-5);
		assertEquals(24.4, got.get(1).getLatitude(), 1e-5);
		// Each record's fix was 1000 ms older than its write time, and the replayed fix keeps that
		// age against now, within 500 ms.
		assertEquals(now - 1000, got.get(1).getTime(), 500);
		assertFalse(got.get(1).hasSpeed());
		assertEquals(90, got.get(1).getBearing(), 0);
	}
}
