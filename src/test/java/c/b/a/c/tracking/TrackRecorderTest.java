/*
 * Records two fixes through TrackRecorder and finds the one file it wrote in the external
 * "roadcam" folder. It then replays that file with MockLocationProviderTest.replay and checks that
 * position, speed, bearing and accuracy come back.
 */
package c.b.a.c.tracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackRecorderTest {

	/**
	 * Every fix gets accuracy 12 and no speed or bearing, so only explicit setters make those
	 * present.
	 */
	static Location fix(String provider, double lat, double lng, long time) {
		Location loc = new Location(provider);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setAccuracy(12);
		loc.setTime(time);
		return loc;
	}

	@Test
	public void recordedTrackReplays() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the device id for the file's trailer is refused, as since Android 10
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		TrackRecorder recorder = new TrackRecorder(activity);
		Location a = fix(LocationManager.GPS_PROVIDER, 24.25, 120.685, System.currentTimeMillis());
		a.setSpeed(25);
		a.setBearing(195);
		recorder.writeLocation(a);
		recorder.writeLocation(fix(LocationManager.GPS_PROVIDER, 24.24, 120.682, System.currentTimeMillis()));
		// The file is replayed only after close.
		recorder.close();

		File[] tracks = new File(Environment.getExternalStorageDirectory(), "roadcam").listFiles();
		// One file means both fixes went into a single track.
		assertEquals(1, tracks.length);
		List<Location> got = MockLocationProviderTest.replay(activity, tracks[0]);
		assertEquals(2, got.size());
		assertEquals(24.25, got.get(0).getLatitude(), 1e-5);
		assertEquals(120.685, got.get(0).getLongitude(), 1e-4);
		assertEquals(25, got.get(0).getSpeed(), 0);
		assertEquals(195, got.get(0).getBearing(), 0);
		assertEquals(12, got.get(0).getAccuracy(), 0);
		assertEquals(24.24, got.get(1).getLatitude(), 1e-5);
		// The second fix never had a speed set, and replay keeps hasSpeed false.
		assertFalse(got.get(1).hasSpeed());
	}
}
