/*
 * Robolectric tests of the settings panel that the traffic map and the road-camera mode share, run
 * against a stub server started once for the class. Each test builds a real activity and clicks
 * views by id. It then checks the outcome in the default shared preferences, in intents taken from
 * the activity's shadow, and in dialogs returned by ShadowAlertDialog. The first test writes
 * switch keys from the map activity that the road-camera activity built later in the same test
 * reads back, so the order of the two activities matters there.
 */
package com.lantelix.android.roadcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.lantelix.android.roadcam.map.TrafficMapActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import roadcam.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingPageCtrlTest {

	/**
	 * Both fields are set again before each test from the Robolectric application. prefs is the
	 * default preference store that the switches write to.
	 */
	MyApplication app;
	SharedPreferences prefs;

	/**
	 * Runs once before the class's tests, so the resource downloads and the about dialog's data
	 * can come from the stub.
	 */
	@BeforeClass
	public static void server() {
		StubServer.ensureStarted();
	}

	@Before
	public void app() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void switchesAreSavedAndRestoredInBothModes() {
		TrafficMapActivity map = Robolectric.buildActivity(TrafficMapActivity.class).setup().get();
		// Running the posted main-thread work first lets the map fragment hand out its GoogleMap
		// and the setting layout settle before the checks.
		ShadowLooper.idleMainLooper();
		GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
		assertEquals(View.VISIBLE, map.findViewById(R.id.mapModelSettingLl).getVisibility());
		// Traffic is on before any switch is clicked.
		assertTrue(googleMap.isTrafficEnabled());
		map.findViewById(R.id.googleIconToggleBt).performClick();
		map.findViewById(R.id.camIconToggleBt).performClick();
		assertFalse(googleMap.isTrafficEnabled());
		// The default of true passed to getBoolean makes a key that was never written fail, so
		// false proves each click stored its switch.
		assertFalse(prefs.getBoolean("MAP_TS", true));
		assertFalse(prefs.getBoolean("MAP_CMS", true));

		// The road-camera mode hides the map's switches, restores the saved ones without writing.
		RoadCamModelActivity mode = Robolectric.buildActivity(RoadCamModelActivity.class).setup().get();
		// mapModelSettingLl holds the map-only switches, so this mode shows it as GONE.
		assertEquals(View.GONE, mode.findViewById(R.id.mapModelSettingLl).getVisibility());
		// The camera switch comes back unchecked because the map activity stored "MAP_CMS" as
		// false. The icon switch is checked even though nothing was saved for it, and the next
		// line shows that restoring writes no value for it.
		assertFalse(((ToggleButton) mode.findViewById(R.id.camIconToggleBt)).isChecked());
		assertTrue(((ToggleButton) mode.findViewById(R.id.icIconToggleBt)).isChecked());
		assertFalse(prefs.contains("MAP_IMS"));
		// The terms-of-use toggle stores "showTos" as false. As above, the true default makes an
		// unwritten key fail.
		mode.findViewById(R.id.termsOfuseToggleBt).performClick();
		assertFalse(prefs.getBoolean("showTos", true));
	}

	@Test
	public void panelOpensGuidesDialogsAndPageLink() {
		RoadCamModelActivity mode = Robolectric.buildActivity(RoadCamModelActivity.class).setup().get();
		// settingBt opens the panel that holds every entry clicked below.
		mode.findViewById(R.id.settingBt).performClick();
		assertEquals(View.VISIBLE, mode.findViewById(R.id.settingLayout).getVisibility());

		mode.findViewById(R.id.roadRoadCamModelExplainView).performClick();
		// Each explanation view starts an activity with a "Model" extra: 1 for the road-camera
		// guide and 2 for the map guide. getNextStartedActivity pops started intents in order, so
		// each one is read straight after its click.
		assertEquals(1, shadowOf(mode).getNextStartedActivity().getIntExtra("Model", 0));
		mode.findViewById(R.id.roadMapModelExplainView).performClick();
		Intent guide = shadowOf(mode).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(2, guide.getIntExtra("Model", 0));

		mode.findViewById(R.id.installInfoLl).performClick();
		// The install dialog's title is the installInfo string. Its custom view holds the Android
		// install button, whose intent points to the Play store host.
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mode.getString(R.string.installInfo), shadowOf(install).getTitle().toString());
		shadowOf(install).getView().findViewById(R.id.androidInstallBt).performClick();
		assertEquals("play.google.com", shadowOf(mode).getNextStartedActivity().getData().getHost());

		mode.findViewById(R.id.aboutRoadcamTV).performClick();
		View about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The about dialog fills both lines from the app's GIS data, the service name and the
		// total camera count, each after a fixed prefix.
		assertEquals("資料版本：" + app.getRoadCamGisData().getServiceName(),
				((TextView) about.findViewById(R.id.cam_data_version)).getText().toString());
		assertEquals("攝影機數量：" + app.getRoadCamGisData().getTotalCount(),
				((TextView) about.findViewById(R.id.camno)).getText().toString());

		// The page opens in its app, else (no app takes fb:) in a browser.
		mode.findViewById(R.id.ITSGoodFbLl).performClick();
		// Activity checks are still off here, so the fb: intent counts as started even though
		// nothing resolves it.
		assertEquals("fb", shadowOf(mode).getNextStartedActivity().getData().getScheme());
		// With checks on, starting an intent that no activity resolves fails. The next click must
		// therefore fall back to the web address.
		shadowOf(app).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		// Only this exact https intent is registered with a resolver, so the second click's
		// started intent has to carry the same uri.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		mode.findViewById(R.id.ITSGoodFbLl).performClick();
		assertEquals(web.getData(), shadowOf(mode).getNextStartedActivity().getData());

		// A tap beside the items closes the panel.
		mode.findViewById(R.id.settingLayout).performClick();
		// Closing is not checked at once: the test first lets one second of main-looper time pass.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.GONE, mode.findViewById(R.id.settingLayout).getVisibility());
	}

	@Test
	public void tenUninterruptedTapsTurnOnTestModeWhichLoadsTheTestData() throws Exception {
		RoadCamModelActivity mode = Robolectric.buildActivity(RoadCamModelActivity.class).setup().get();
		// the first resource pass is over (a pass under way refuses new entries)
		TestSupport.await(() -> app.pelveTorClient.getLocalPath("roadCamImage") != null
				&& app.pelveTorClient.getLocalPath("welcomeImg") != null
				&& app.pelveTorClient.getLocalPath("appConfig") != null
				&& app.pelveTorClient.getLocalPath("attractionsCam") != null);
		// The short sleep lets the pass that set the last path end before the taps start test
		// mode, which adds a new entry.
		Thread.sleep(200);
		View title = mode.findViewById(R.id.roadcamNavLl);
		// Nine taps, a tap on another view, then one more tap on the title makes eleven title taps
		// in all, yet test mode stays off. The other tap restarts the count, so the tap after it
		// counts as the first.
		for (int i = 0; i < 9; i++)
			title.performClick();
		mode.findViewById(R.id.aboutRoadcamTV).performClick();
		title.performClick();
		assertFalse(prefs.getBoolean("testBad", false));
		// Nine more taps bring the uninterrupted run to ten.
		for (int i = 0; i < 9; i++)
			title.performClick();
		// Test mode stores "testBad" as true, shows testModeLl and starts fetching the
		// "roadCamImageTest" resource, which the await below waits for.
		assertTrue(prefs.getBoolean("testBad", false));
		assertEquals(View.VISIBLE, mode.findViewById(R.id.testModeLl).getVisibility());
		TestSupport.await(() -> app.pelveTorClient.getLocalPath("roadCamImageTest") != null);
	}
}
