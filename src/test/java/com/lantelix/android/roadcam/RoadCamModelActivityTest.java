/*
 * Drives RoadCamModelActivity through Robolectric activity controllers against the stub server.
 * The tests check which camera plays for a first or a new intent, which view each camera kind
 * uses, the ad strip and its browser's JavaScript bridge, the road-event upload on resume, and the
 * back key and map button. Before each test, downloadedData loads the route data downloaded from
 * the stub, so camera URLs point at the stub. player gives the mode's MjpegView a surface, and
 * tests then wait on TestSupport.shows with the view and a camera name.
 */
package com.lantelix.android.roadcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import app.route.model.RoutePoint;

import com.lantelix.android.dotad.DotAdBrowserActivity;
import com.lantelix.android.dotad.DotAdClient;
import com.lantelix.android.lib.media.MjpegView;
import com.lantelix.android.roadcam.map.NodeInfoParcel;
import com.lantelix.android.roadcam.map.TrafficMapActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import roadcam.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoadCamModelActivityTest {

	static String base;
	MyApplication app;

	@BeforeClass
	public static void server() {
		base = StubServer.ensureStarted();
	}

	/** As a second start does: the route data downloaded from the stub (cameras on the stub). */
	@Before
	public void downloadedData() throws Exception {
		// Each test gets the application in the state a second start would leave it, with the
		// stub's data already loaded.
		app = TestSupport.downloadedApp();
	}

	static MjpegView player(RoadCamModelActivity activity) {
		MjpegView view = activity.findViewById(R.id.mjpegView);
		// The view gets a surface, as a window would give it, so frames can be drawn.
		SurfaceHost.create(view);
		return view;
	}

	/**
	 * With a null post this is a plain GET. Otherwise setDoOutput makes HttpURLConnection send the
	 * UTF-8 body as a POST. The whole response is read and decoded as UTF-8.
	 */
	static String http(String url, String post) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (post != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(post.getBytes(StandardCharsets.UTF_8));
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(body);
		}
		return body.toString("UTF-8");
	}

	/** The intent the map hands on for that camera of that route. */
	Intent nodeIntent(String routeId, String camId) {
		// The parcel is filled from the route point whose id matches. If none matches, it stays
		// empty.
		NodeInfoParcel parcel = new NodeInfoParcel();
		for (RoutePoint p : app.getRoadCamGisData().getRoutePoints(routeId))
			if (camId.equals(p.id))
				parcel.populate(p);
		// The intent names the mode class explicitly and carries only the parcel, as the map's
		// does.
		return new Intent(app, RoadCamModelActivity.class).putExtra("nodeInfo", parcel);
	}

	@Test
	public void playsIntentNodeThenNewIntentNodeAndSavesIt() throws Exception {
		// TPE1-E-05's own source (meta 2) is broken: the url of resolveUrl plays instead.
		ActivityController<RoadCamModelActivity> controller = Robolectric.buildActivity(RoadCamModelActivity.class,
				nodeIntent("TPE1", "2?TPE1-E-05")).setup();
		MjpegView view = player(controller.get());
		TestSupport.await(() -> TestSupport.shows(view, "TPE1-E-05"));
		// a city camera: its group and the name after the "$", as on the map
		TextView info = controller.get().findViewById(R.id.camInfoView);
		assertEquals("臺北市 敦化南路口", info.getText().toString());

		// Northbound at km 157: the camera just below, km 152 northbound. As the system delivers a
		// new intent: paused, the intent, resumed.
		controller.pause().newIntent(new Intent().putExtra("routeId", "N1N").putExtra("mileage", 157f)).resume();
		TestSupport.await(() -> TestSupport.shows(view, "N1-N-152"));
		// The pause is what stores the last camera and road in the preferences read below.
		controller.pause();
		assertEquals("0?N1-N-152", app.getLastPlayNodeInfo().id);
		// The saved road is N1, not the N1N of the intent.
		assertEquals("N1", PreferenceManager.getDefaultSharedPreferences(app).getString("lastRoadId", null));
	}

	@Test
	public void webAndVideoCamerasPlayInTheirOwnViews() throws Exception {
		ActivityController<RoadCamModelActivity> controller = Robolectric.buildActivity(RoadCamModelActivity.class,
				nodeIntent("F74", "3?F74-W-9")).setup();
		RoadCamModelActivity mode = controller.get();
		WebView web = mode.findViewById(R.id.webView);
		VideoView video = mode.findViewById(R.id.hwVideoView);
		MjpegView view = player(mode);
		// An id beginning 3? plays in the WebView, and the MJPEG player is hidden.
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(base + "/cam/F74-W-9.html", shadowOf(web).getLastLoadedUrl());
		// The info line shows the route, the direction word and the mileage with one decimal
		// place.
		assertEquals("F74 西向 9.0", ((TextView) mode.findViewById(R.id.camInfoView)).getText().toString());

		controller.pause().newIntent(nodeIntent("F74", "4?F74-W-3")).resume();
		// An id beginning 4? plays the .mp4 URL in the VideoView, and the WebView is hidden again.
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(base + "/cam/F74-W-3.mp4", TestSupport.videoUri(video));

		controller.pause().newIntent(nodeIntent("F74", "0?F74-E-9")).resume();
		// An id beginning 0? hides the VideoView and plays in the MJPEG player.
		assertEquals(View.GONE, video.getVisibility());
		TestSupport.await(() -> TestSupport.shows(view, "F74-E-9"));
	}

	@Test
	public void playsTheAttractionCameraTheMapHandsOn() throws Exception {
		// The map's roadCamModelBt parcels its node: an attraction record arrives as a plain point.
		NodeInfoParcel parcel = new NodeInfoParcel();
		// The first ACAM point is used, and the mode must still play it after the parcel has
		// turned it into a plain point.
		parcel.populate(app.getRoadCamGisData().getRoutePoints("ACAM")[0]);
		RoadCamModelActivity mode = Robolectric.buildActivity(RoadCamModelActivity.class,
				new Intent(app, RoadCamModelActivity.class).putExtra("nodeInfo", parcel)).setup().get();
		MjpegView view = player(mode);
		TestSupport.await(() -> TestSupport.shows(view, "SunMoonLake"));
	}

	@Test
	public void adStripOpensBrowserWhosePagePlaysItsCamera() throws Exception {
		ActivityController<RoadCamModelActivity> controller = Robolectric.buildActivity(RoadCamModelActivity.class).setup();
		RoadCamModelActivity mode = controller.get();
		// The ads sit in the first child of the scroll view, not in the scroll view itself.
		ViewGroup strip = (ViewGroup) ((ViewGroup) mode.findViewById(R.id.dotAdScrollView)).getChildAt(0);
		// The ads load asynchronously, so the test waits until all three are in the strip.
		TestSupport.await(() -> strip.getChildCount() == 3);
		assertTrue(strip.getChildAt(1) instanceof ImageView);

		// An ad of another app's package is handed on as a broadcast.
		strip.getChildAt(2).performClick();
		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.lantelix.android.dotad.DotAdAdaptor.broadcast", broadcast.getAction());
		assertEquals("com.example.parking", broadcast.getStringExtra("pkg"));

		strip.getChildAt(0).performClick();
		Intent page = shadowOf(mode).getNextStartedActivity();
		assertEquals(DotAdBrowserActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(base + "/dotad/msg/traffic.html", page.getStringExtra("firstUrl"));
		assertEquals("國道即時路況", page.getStringExtra("title"));
		// Opening an ad's page is also recorded in the usage session data.
		assertTrue(RoadCamUsdAgent.dotAdUsageSessionData.toString().contains("c31:1"));
		// an ad's phone link, with no app on the device to take it
		app.getDotAdClient().getMessage(1).setMsgUrl("tel:0800000000");
		// checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent
		// that no activity resolves. The click below passes only if the mode copes with the tel:
		// link when nothing can take it.
		shadowOf(app).checkActivities(true);
		strip.getChildAt(1).performClick();

		// The browser covers the mode; the page's link calls the bridge, as the stub's page does.
		controller.pause();
		DotAdBrowserActivity browser = Robolectric.buildActivity(DotAdBrowserActivity.class, page).setup().get();
		ShadowWebView web = shadowOf((android.webkit.WebView) browser.findViewById(com.lantelix.android.dotad.R.id.web_view));
		assertEquals(page.getStringExtra("firstUrl"), web.getLastLoadedUrl());
		Object bridge = web.getJavascriptInterface("AndroidInterface");
		// The bridge class is reached by reflection, and setAccessible allows the call even if
		// that class is not public.
		Method call = bridge.getClass().getMethod("callRoadCam", String.class);
		call.setAccessible(true);
		// The bridge takes JSON holding routeId and mileage, and the browser finishes once it is
		// called.
		call.invoke(bridge, "{\"routeId\":\"N1S\",\"mileage\":164.0}");
		assertTrue(browser.isFinishing());

		// After resume, the mode plays the camera the bridge asked for, N1S at 164.
		controller.resume();
		MjpegView view = player(mode);
		TestSupport.await(() -> TestSupport.shows(view, "N1-S-164"));

		// once the mode is gone, the ad client no longer calls its adaptor
		Field listener = DotAdClient.class.getDeclaredField("listener");
		listener.setAccessible(true);
		assertNotNull(listener.get(app.getDotAdClient()));
		controller.pause().stop().destroy();
		assertNull(listener.get(app.getDotAdClient()));
	}

	@Test
	public void resumeRunsRoadEventPassUpToTheServer() throws Exception {
		String last = base + "/stub/last/dotad/pbsEventMobile";
		// A marker is posted first, so the stub's last record on this path holds it until the
		// mode's own upload replaces it.
		http(base + "/dotad/pbsEventMobile", "{\"marker\":1}");
		Robolectric.buildActivity(RoadCamModelActivity.class).setup();
		TestSupport.await(() -> {
			try {
				// Request failures are rethrown as AssertionError so they fail the test instead of
				// counting as not done.
				return !http(last, null).contains("marker");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// The mode's upload holds an "N" array of objects.
		assertTrue(http(last, null).contains("\"N\":[{"));
	}

	@Test
	public void mapButtonCarriesNodeAndBackLeavesOnSecondPress() {
		RoadCamModelActivity mode = Robolectric.buildActivity(RoadCamModelActivity.class).setup().get();
		// Back: once arms (toast), the settings button disarms and opens, back closes settings.
		assertTrue(mode.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
		assertEquals(mode.getString(R.string.confirmExit), toast.getText().toString());
		mode.findViewById(R.id.settingBt).performClick();
		View panel = mode.findViewById(R.id.settingLayout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		mode.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Idling the main looper for 1 s lets the panel's closing finish before its visibility is
		// checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, panel.getVisibility());
		// Closing the panel also disarms back, so one more press is needed to arm it and a second
		// one to leave.
		mode.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(mode.isFinishing());
		mode.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(mode.isFinishing());
		// Once the mode is finishing, the application no longer names a current activity.
		assertNull(app.getCurActivityName());

		RoadCamModelActivity again = Robolectric.buildActivity(RoadCamModelActivity.class, new Intent()
				.putExtra("routeId", "F74E").putExtra("mileage", 9f).putExtra("RoadQuk", true)).setup().get();
		again.findViewById(R.id.trafficMapModelBt).performClick();
		Intent map = shadowOf(again).getNextStartedActivity();
		assertEquals(TrafficMapActivity.class.getName(), map.getComponent().getClassName());
		// The flags must be exactly CLEAR_TOP and SINGLE_TOP, with no others.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, map.getFlags());
		assertTrue(map.getBooleanExtra("RoadQuk", false));
		RoutePoint node = map.getParcelableExtra("nodeInfo");
		// The node carries the camera found for F74E at km 9, and its routeId is the road, F74.
		assertEquals("0?F74-E-9", node.id);
		assertEquals("F74", node.routeId);
		// The mode finishes itself once it has started the map.
		assertTrue(again.isFinishing());
	}
}
