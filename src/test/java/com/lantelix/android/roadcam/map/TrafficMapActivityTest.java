/*
 * Robolectric tests that drive TrafficMapActivity through clicks, marker taps, flings, back keys
 * and simulated GPS fixes. start() downloads the data when it is missing, builds the activity,
 * creates the player's surface and waits for the current camera's marker. Results are read from
 * the camera info text, toasts and marker tags, where RoutePoint tags mark cameras and stations
 * and CamGroupMarker tags mark groups. Because app code runs on real threads, tests poll with
 * TestSupport.await, and the click, back and fix helpers each advance the main looper one second.
 */
package com.lantelix.android.roadcam.map;

import com.lantelix.android.roadcam.TestSupport;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lantelix.android.lib.media.MjpegView;
import com.lantelix.android.lib.widget.MixedItemsView;
import com.lantelix.android.roadcam.MyApplication;
import com.lantelix.android.roadcam.R;
import com.lantelix.android.roadcam.RoadCamModelActivity;
import com.lantelix.android.roadcam.SurfaceHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.route.model.RoutePoint;
import roadcam.stub.StubServer;

/**
 * The traffic map as a user drives it, on the route data downloaded from the stub server (cameras on N1 km
 * 152-182 and F74 km 3-15 near Taichung, TPE1 in Taipei; see RoadCamImageWriter). App code keeps real time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrafficMapActivityTest {

	MyApplication app;
	/**
	 * Kept so a test can destroy the activity and then call start again.
	 */
	ActivityController<TrafficMapActivity> controller;
	TrafficMapActivity map;
	GoogleMap gmap;
	MjpegView mjpeg;

	@BeforeClass
	public static void server() {
		StubServer.ensureStarted();
	}


	void start(Intent intent) throws Exception {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		// The download runs only when attraction cameras have no local path yet. Otherwise the
		// data already there is used.
		if (app.pelveTorClient.getLocalPath("attractionsCam") == null) {
			TestSupport.downloadedApp();
		}
		controller = Robolectric.buildActivity(TrafficMapActivity.class, intent).setup();
		map = controller.get();
		mjpeg = map.findViewById(R.id.mjpegView);
		// The surface is created before the looper runs, so the first stream has somewhere to
		// draw.
		SurfaceHost.create(mjpeg);
		ShadowLooper.idleMainLooper();
		gmap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
		// the markers come once the overlay's data is built and the map next settles
		TestSupport.await(() -> {
			// Zooming to the current zoom makes the map settle again, which lets markers appear
			// once the overlay's data is ready.
			gmap.zoomTo(gmap.getCameraPosition().zoom);
			return camMarker(map.curCamNodeInfo.id) != null;
		});
	}

	/** Waits for frames of that stub camera: it fills them with a colour made from the camera's name. */
	void playing(String cam) throws InterruptedException {
		TestSupport.await(() -> TestSupport.shows(mjpeg, cam));
	}

	String info() {
		return ((TextView) map.findViewById(R.id.camInfoView)).getText().toString();
	}

	/**
	 * The click is followed by one second of looper time, so its posted work has run before the
	 * checks.
	 */
	void click(int id) {
		map.findViewById(id).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	void back() {
		// onKeyDown is called directly with a back key event.
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	String toast() {
		// The toast uses a custom view, and its text is in the message view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	/**
	 * Keeps the markers whose tag is an instance of the given class.
	 */
	List<Marker> markers(Class<?> tag) {
		List<Marker> list = new ArrayList<Marker>();
		for (Marker m : gmap.getMarkers()) {
			if (tag.isInstance(m.getTag())) list.add(m);
		}
		return list;
	}

	/** The camera marker's icon, by name ("play_cam1_marker"), or null when the camera has no marker. */
	String icon(String camId) {
		Marker m = camMarker(camId);
		return m == null ? null : map.getResources().getResourceEntryName(m.getIcon().getResourceId());
	}

	Marker camMarker(String camId) {
		Marker found = null;
		for (Marker m : markers(RoutePoint.class)) {
			// The loop keeps the last match, so when a camera has more than one marker, the one
			// that getMarkers lists last is used.
			if (camId.equals(((RoutePoint) m.getTag()).id)) found = m;
		}
		return found;
	}

	MixedItemsView openRoadSelector() {
		click(R.id.selectRoadBt);
		return map.findViewById(R.id.roadSelector);
	}

	/**
	 * The events come 50 ms apart: the move lands at v/20 and the lift at v/10. For example, vx
	 * -2000 moves x from 100 to 0 and then to -100, which is 2000 px/s to the left.
	 */
	void fling(float vx, float vy) {
		long t = SystemClock.uptimeMillis();
		mjpeg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		mjpeg.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + vx / 20, 100 + vy / 20, 0));
		mjpeg.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100 + vx / 10, 100 + vy / 10, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * Counts the fixes sent so far; each fix's time is this count in seconds.
	 */
	int fixes;

	/** A GPS fix, a second after the last one. */
	void fix(double lat, double lng, float bearing, float speed) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setBearing(bearing);
		loc.setSpeed(speed);
		loc.setAccuracy(10);
		loc.setTime(++fixes * 1000L);
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The fix goes through the shadow of the activity's LocationManager, and the looper is
		// then advanced one second.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void startsOnTheLastCameraAndATappedCameraPlays() throws Exception {
		start(new Intent());
		playing("N1-N-182");
		// On start the map plays N1-N-182.
		assertEquals("國道1 北上 182.0 公里", info());
		// A tap on another camera's marker switches playback to that camera.
		gmap.clickMarker(camMarker("0?N1-S-182"));
		playing("N1-S-182");
		assertEquals("國道1 南下 182.0 公里", info());
	}

	@Test
	public void startsOnTheCameraNearestTheLastKnownLocation() throws Exception {
		grantLocation();
		Location near = new Location(LocationManager.GPS_PROVIDER);
		near.setLatitude(25.0417);
		near.setLongitude(121.5495);
		// The location is set before start, so it is the last known one when the map opens. It
		// lies near TPE1 in Taipei.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(near);
		start(new Intent());
		// its main source is broken: it plays from the camera's other url
		playing("TPE1-E-05");
		assertEquals("臺北市 敦化南路口", info());
	}

	@Test
	public void markersGroupBelowZoom13AndTellPlayingAndRouteCameras() throws Exception {
		start(new Intent());
		// The map opens at zoom 14.
		assertEquals(14, gmap.getCameraPosition().zoom, 0);
		// the playing camera has the play marker too; its route's cameras are special, other routes' default
		assertEquals("play_cam1_marker", icon("0?N1-N-182"));
		assertEquals("special_cam2_marker", icon("0?N1-S-182"));
		gmap.panTo(new LatLng(24.10256, 120.59637));
		assertEquals("cam2_marker", icon("0?F74-E-15"));
		assertEquals("cam1_marker", icon("0?F74-W-15"));
		// At zoom 14 there are no group markers.
		assertTrue(markers(CamGroupMarkerData.CamGroupMarker.class).isEmpty());

		// zoom 5 has one group for all 24 cameras (once the overlay's thread has filled it)
		TestSupport.await(() -> {
			// The zoom is set again on each poll until the overlay's thread has built the single
			// group of 24 cameras.
			gmap.zoomTo(5);
			List<Marker> groups = markers(CamGroupMarkerData.CamGroupMarker.class);
			return groups.size() == 1 && ((CamGroupMarkerData.CamGroupMarker) groups.get(0).getTag()).getCamNodeInfoSize() == 24;
		});
		// At this zoom the group replaces every camera marker.
		assertTrue(markers(RoutePoint.class).isEmpty());
		List<Marker> groups = markers(CamGroupMarkerData.CamGroupMarker.class);
		CamGroupMarkerData.CamGroupMarker all = (CamGroupMarkerData.CamGroupMarker) groups.get(0).getTag();
		// a tap on a group zooms in one level on it
		gmap.clickMarker(groups.get(0));
		// The tap zooms in from 5 to 6 and centres the map on the group's latitude, and one group
		// is still shown.
		assertEquals(6, gmap.getCameraPosition().zoom, 0);
		assertEquals(all.lat, gmap.getCameraPosition().target.latitude, 1e-6);
		assertEquals(1, markers(CamGroupMarkerData.CamGroupMarker.class).size());
	}

	@Test
	public void settingSwitchesTurnCameraAndStationMarkersAndTrafficOff() throws Exception {
		start(new Intent());
		gmap.panTo(new LatLng(24.037, 120.62));
		assertNotNull(icon("0?N1-N-182"));
		// The station marker is picked by its tag's type value.
		Marker station = markers(RoutePoint.class).stream().filter(m -> ((RoutePoint) m.getTag()).type == 5).findFirst().get();
		assertEquals("台中", ((RoutePoint) station.getTag()).name);
		assertTrue(gmap.isTrafficEnabled());

		click(R.id.settingBt);
		// The camera switch removes the camera markers and leaves one RoutePoint marker, the
		// station. The icon switch then removes the station too.
		click(R.id.camIconToggleBt);
		assertNull(icon("0?N1-N-182"));
		assertEquals(1, markers(RoutePoint.class).size());
		click(R.id.icIconToggleBt);
		assertTrue(markers(RoutePoint.class).isEmpty());
		// The traffic switch turns traffic off and stores "MAP_TS" as false.
		click(R.id.googleIconToggleBt);
		assertFalse(gmap.isTrafficEnabled());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(map).getBoolean("MAP_TS", true));
	}

	@Test
	public void roadSelectorGoesFromGroupsToPathsToACamera() throws Exception {
		start(new Intent());
		MixedItemsView selector = openRoadSelector();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < selector.getChildCount(); i++) {
			View item = selector.getChildAt(i);
			if (item.getVisibility() == View.VISIBLE) shown.add(((TextView) item).getText().toString());
		}
		// every group but search-around's
		assertEquals(app.getRoadCamGisData().getGroups().length - 1, shown.size());
		// The groups are shown by their names.
		assertTrue(shown.containsAll(Arrays.asList("ACAM", "國道", "臺北市")));
		// A click on a group's tag lists its paths: TPE1 has one, "忠孝東路", and clicking it plays
		// that path's first camera.
		selector.clickItemByTag("TPE1");
		assertFalse(map.findViewById(R.id.quick_select).isSelected());
		assertEquals(1, selector.getChildCount());
		assertEquals("忠孝東路", ((TextView) selector.getChildAt(0)).getText());
		selector.getChildAt(0).performClick();
		playing("TPE1-E-01");
		assertEquals("臺北市 林森南路口", info());
	}

	@Test
	public void searchAroundNeedsALocationThenPlaysTheNearestCameraOfTheRoutesAround() throws Exception {
		grantLocation();
		start(new Intent());
		// the selector hides its search-around entry; the view clicks it by tag
		MixedItemsView selector = openRoadSelector();
		// With no fix yet, search-around shows the timeout toast and the camera stays the same.
		selector.clickItemByTag("SAR");
		assertEquals(map.getString(R.string.searchme_timeout), toast());
		assertEquals("國道1 北上 182.0 公里", info());
		// at the N1/F74 junction: F74's entry there has no camera ahead (a null slot) before N1's cameras
		fix(24.1, 120.645, 0, 0);
		selector.clickItemByTag("SAR");
		playing("N1-N-170");
		assertEquals("國道1 北上 170.0 公里", info());
	}

	@Test
	public void attractionCamerasPlayFromTheirOwnSources() throws Exception {
		start(new Intent());
		openRoadSelector().clickItemByTag("ACAM");
		playing("SunMoonLake");
		assertTrue(info().contains("日月潭"));
		// the next one is a JPEG camera
		click(R.id.camRightImg);
		playing("Alishan");
		assertTrue(info().contains("阿里山"));
		// then a web page and a video, each in its own view
		click(R.id.camRightImg);
		// The web page camera is loaded into the web view from the stub's cam path.
		WebView web = map.findViewById(R.id.webView);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/cam/Tamsui.html"));
		click(R.id.camRightImg);
		VideoView video = map.findViewById(R.id.hwVideoView);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.GONE, web.getVisibility());
		assertTrue(TestSupport.videoUri(video).endsWith("/cam/Kenting.mp4"));
		// back to the JPEG camera and on to the web page before its source opens: it never plays behind the page
		click(R.id.camLeftImg);
		// These two clicks have no looper pass between them, so the JPEG camera is chosen and left
		// at once. The one-second sleep gives its source time to open, and the reflective read of
		// "playing" shows that the player never started behind the page.
		map.findViewById(R.id.camLeftImg).performClick();
		map.findViewById(R.id.camRightImg).performClick();
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, web.getVisibility());
		Field playing = MjpegView.class.getDeclaredField("playing");
		playing.setAccessible(true);
		assertFalse((Boolean) playing.get(mjpeg));
	}

	@Test
	public void arrowsAndFlingsStepThroughTheRouteCameras() throws Exception {
		start(new Intent());
		// The right arrow leaves N1-N-182 as it is, while the left arrow steps to N1-S-182.
		click(R.id.camRightImg);
		assertEquals("國道1 北上 182.0 公里", info());
		click(R.id.camLeftImg);
		playing("N1-S-182");
		// past the station at km 179
		click(R.id.camLeftImg);
		assertEquals("國道1 北上 176.0 公里", info());
		Thread.sleep(600);
		// A leftward fling steps like the right arrow, from N1-N-176 back to N1-S-182, and a
		// rightward fling steps like the left arrow.
		fling(-2000, 0);
		assertEquals("國道1 南下 182.0 公里", info());
		Thread.sleep(600);
		fling(2000, 0);
		assertEquals("國道1 北上 176.0 公里", info());
		// stepping on once the next camera's stream is open but not yet shown: that stream is closed
		int inUse = TestSupport.connectionsInUse();
		map.findViewById(R.id.camLeftImg).performClick();
		Thread.sleep(1000);
		click(R.id.camLeftImg);
		TestSupport.await(() -> TestSupport.connectionsInUse() <= inUse);
	}

	@Test
	public void playerShrinksIntoTheMapAndExpandsBack() throws Exception {
		start(new Intent());
		View player = map.findViewById(R.id.camPlayMainView);
		click(R.id.camAdjustableImg);
		assertTrue(map.findViewById(R.id.camAdjustableImg).isSelected());
		assertEquals(View.GONE, map.findViewById(R.id.mapviewTopView).getVisibility());
		// Shrinking sets the player's width to 320 times the factor, 139 px after truncation, and
		// hides the map's top view.
		assertEquals((int) (320 * 0.43478262f), player.getLayoutParams().width);
		// An upward fling expands the player back to 320 px and shows the top view, and a downward
		// fling shrinks it again.
		fling(0, -2000);
		assertEquals(View.VISIBLE, map.findViewById(R.id.mapviewTopView).getVisibility());
		assertEquals(320, player.getLayoutParams().width);
		fling(0, 2000);
		assertTrue(map.findViewById(R.id.camAdjustableImg).isSelected());
	}

	@Test
	public void settingsStopTheStreamAndClosingThemReplays() throws Exception {
		start(new Intent());
		playing("N1-N-182");
		click(R.id.settingBt);
		// A copy of the current frame is compared after 800 ms. An unchanged picture shows that
		// the settings stopped the stream.
		Bitmap frozen = mjpeg.getCurPic().copy(Bitmap.Config.ARGB_8888, false);
		Thread.sleep(800);
		ShadowLooper.idleMainLooper();
		assertTrue(frozen.sameAs(mjpeg.getCurPic()));
		// replaying the same camera waits 2 s after it started
		Thread.sleep(1500);
		// Back closes the settings instead of leaving, and the stream then resumes with new
		// frames.
		back();
		assertFalse(map.isFinishing());
		TestSupport.await(() -> !frozen.sameAs(mjpeg.getCurPic()));
	}

	@Test
	public void myLocationWithoutAFixShowsTheTimeoutToast() throws Exception {
		start(new Intent());
		// With no fix, my-location shows the timeout toast and stays unselected.
		click(R.id.my_location);
		assertEquals(map.getString(R.string.searchme_timeout), toast());
		assertFalse(map.findViewById(R.id.my_location).isSelected());
	}

	@Test
	public void cityDriverGetsTheCameraAheadFartherThan200m() throws Exception {
		grantLocation();
		start(new Intent());
		// 160 m west of TPE1's camera at 121.538, whose next one east is at 121.544 and next west at 121.532
		fix(25.0418, 121.5364, 90, 0);
		// With a fix, my-location turns on.
		click(R.id.my_location);
		assertTrue(map.findViewById(R.id.my_location).isSelected());
		// Heading east at speed, the camera 160 m ahead is too close, so the next one east at
		// 121.544 plays.
		fix(25.0418, 121.5364, 90, 10);
		playing("TPE1-W-04");
		assertEquals("臺北市 復興南路口", info());
		// Heading west, the camera to the west at 121.532 is about 440 m ahead and is the one
		// shown.
		fix(25.0418, 121.5364, 270, 10);
		assertEquals("臺北市 新生南路口", info());
		// the next fix, 600 m east: the camera ahead is found from where it is
		fix(25.0418, 121.5435, 270, 10);
		assertEquals("臺北市 建國南路口", info());
	}

	/** Drives on N1 at km 156.9 (24.24,120.682), where the line runs at 195 degrees. */
	void driveOnN1(float bearing) throws Exception {
		grantLocation();
		start(new Intent());
		// The first fix is at speed 0 so that my-location has a position. The second fix, at 25,
		// is the one driven on.
		fix(24.24, 120.682, bearing, 0);
		click(R.id.my_location);
		fix(24.24, 120.682, bearing, 25);
	}

	@Test
	public void freewayDriverSouthGetsTheFirstCameraPast600mAhead() throws Exception {
		// Heading south along N1, the first camera past 600 m ahead is at km 158.
		driveOnN1(195);
		playing("N1-S-158");
		assertEquals("國道1 南下 158.0 公里", info());
	}

	@Test
	public void freewayDriverNorthGetsTheFirstCameraPast600mAheadDownTheMileage() throws Exception {
		// Heading north, the mileage falls, so the camera ahead is at km 152.
		driveOnN1(15);
		playing("N1-N-152");
		assertEquals("國道1 北上 152.0 公里", info());
	}

	@Test
	public void backTwiceLeaves() throws Exception {
		start(new Intent());
		// The first back only shows the confirmExit toast, and the second back finishes the map.
		back();
		assertEquals(map.getString(R.string.confirmExit), toast());
		assertFalse(map.isFinishing());
		back();
		assertTrue(map.isFinishing());
	}

	@Test
	public void roadCamModeButtonCarriesThePlayingCamera() throws Exception {
		start(new Intent());
		// The mode button starts RoadCamModelActivity with CLEAR_TOP and SINGLE_TOP, passes the
		// playing camera as "nodeInfo", and finishes the map.
		click(R.id.roadCamModelBt);
		Intent next = shadowOf(map).getNextStartedActivity();
		assertEquals(RoadCamModelActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
		RoutePoint node = next.getParcelableExtra("nodeInfo");
		assertEquals("0?N1-N-182", node.id);
		assertTrue(map.isFinishing());
	}

	@Test
	public void lastRoadAndCameraComeBackOnTheNextStart() throws Exception {
		start(new Intent());
		openRoadSelector().clickItemByTag("TPE1");
		((MixedItemsView) map.findViewById(R.id.roadSelector)).clickItemByTag("TPE1");
		// The right arrow steps from TPE1's first camera to "新生南路口".
		click(R.id.camRightImg);
		assertEquals("臺北市 新生南路口", info());
		// After the activity is destroyed, the next start comes back to the same road and camera.
		controller.pause().stop().destroy();
		start(new Intent());
		playing("TPE1-W-02");
		assertEquals("臺北市 新生南路口", info());
	}
}
