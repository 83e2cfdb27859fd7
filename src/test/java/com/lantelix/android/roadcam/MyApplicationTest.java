/*
 * Checks the data and choices MyApplication makes for the modes. init loads route and config data
 * from the bundled copies first, then from copies the download client fetched from the stub.
 * Further tests cover the app message and update notice shown on opening, the about dialog, and
 * the camera picked from intents, mileages and the saved last-played preferences. The stub server
 * starts once per class in server(), and its base URL is kept in the static base. The lookup tests
 * call init first because they read the loaded database.
 */
package com.lantelix.android.roadcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.core.analytics.helper.record.RecordItem;
import app.route.data.RouteDatabase;
import app.route.model.RouteGroup;

import com.lantelix.android.roadcam.map.NodeInfoParcel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import roadcam.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

	static String base;
	final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@BeforeClass
	public static void server() {
		base = StubServer.ensureStarted();
	}

	/**
	 * This writes one "groupId:pathId " token per group in the order getGroups returns them, so
	 * the assertions also check group order.
	 */
	static String groups(RouteDatabase db) {
		StringBuilder s = new StringBuilder();
		for (RouteGroup g : db.getGroups())
			s.append(g.groupId).append(':').append(g.pathId).append(' ');
		return s.toString();
	}

	@Test
	public void initUsesTheBundledDataThenTheDownloadedCopies() throws Exception {
		// On the first init the download client has no local copies yet, so the bundled data is
		// used and the camera URL is not on the stub's base.
		app.init();
		RouteDatabase db = app.getRoadCamGisData();
		assertEquals("https://www.server.example/RoadCamSvr/cam/N1-S-152.mjpg", db.resolveName(db.getRoutePoints("N1")[1])[1]);
		assertEquals("歡迎使用路況影像。", app.getAppConfig().getAppMessage().getMessage());
		assertEquals("SAR:SAR N:N1 F:F74 TPE:TPE1 ", groups(db));

		// The wait lasts until all three downloads have a local path, since only then does a
		// second init read the downloaded copies.
		TestSupport.await(() -> app.pelveTorClient.getLocalPath("roadCamImage") != null
				&& app.pelveTorClient.getLocalPath("attractionsCam") != null
				&& app.pelveTorClient.getLocalPath("appConfig") != null);
		// After the second init, camera URLs point at the stub, the message is version 2, and the
		// extra group ACAM appears, listed second.
		app.init();
		db = app.getRoadCamGisData();
		assertEquals(base + "/cam/N1-S-152.mjpg", db.resolveName(db.getRoutePoints("N1")[1])[1]);
		assertEquals("2", app.getAppConfig().getAppMessage().getVersion());
		assertEquals("SAR:SAR ACAM:ACAM N:N1 F:F74 TPE:TPE1 ", groups(db));
		// The second ACAM point is a RecordItem whose label holds the snapshot image URL.
		RecordItem snapshotCam = (RecordItem) db.getRoutePoints("ACAM")[1];
		assertEquals(11, snapshotCam.type);
		assertEquals(3, snapshotCam.decodeId);
		assertEquals(base + "/cam/Alishan.jpg", snapshotCam.label);
	}

	@Test
	public void appMessageKeepsItsLimitPerVersionAndTheUpdateNoticeComesFirst() throws Exception {
		// an earlier run showed message version 1 its three times
		prefs.edit().putString("appMessageVersion", "1").putInt("appMessageTimes", 3).commit();
		RoadCamModelActivity activity = Robolectric.buildActivity(RoadCamModelActivity.class).setup().get();
		// showAppMessage acts only when the activity's intent carries openApp set to true, as the
		// last step of this test shows.
		activity.setIntent(new Intent().putExtra("openApp", true));
		// the downloaded config: message version 2, shown twice
		TestSupport.await(() -> "2".equals(app.getAppConfig().getAppMessage().getVersion()));
		// The stored count of 3 belongs to version 1, so version 2 starts from zero. Its limit of
		// two leaves the third call showing nothing, for 2 dialogs in all.
		for (int i = 0; i < 3; i++)
			app.showAppMessage(activity);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("伺服器公告：路況影像已更新。\n國道1號台中路段攝影機恢復服務。",
				((TextView) shown.findViewById(R.id.message)).getText().toString());

		// installed 0.9.9 < aOnVer 1.0.0: the update notice, whatever the message count
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.9";
		app.showAppMessage(activity);
		// The update notice still appears although version 2 has used up its count.
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		assertEquals("新版App已發布, 請至Google Play下載",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		// without openApp nothing is shown
		activity.setIntent(new Intent());
		app.showAppMessage(activity);
		assertEquals(3, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aboutShowsTheDataVersionAndCameraCount() {
		RoadCamModelActivity activity = Robolectric.buildActivity(RoadCamModelActivity.class).setup().get();
		// The settings button opens the panel that holds the about item.
		activity.findViewById(R.id.settingBt).performClick();
		activity.findViewById(R.id.aboutRoadcamTV).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("資料版本：1.0.0", ((TextView) about.findViewById(R.id.cam_data_version)).getText().toString());
		assertEquals("攝影機數量：24", ((TextView) about.findViewById(R.id.camno)).getText().toString());
	}

	static Intent node(String routeId, float mileage) {
		// The mileage is put as a float extra. Without it, getNodeInfoFromIntent returns null, as
		// a check below shows.
		return new Intent().putExtra("routeId", routeId).putExtra("mileage", mileage);
	}

	@Test
	public void intentNodesPickTheDocumentedCameras() {
		app.init();
		// between the cameras at 158 and 164 (a station lies at 161): N and W take the lower
		assertEquals("0?N1-N-158", app.getNodeInfoFromIntent(node("N1N", 161f)).id);
		assertEquals("0?N1-S-164", app.getNodeInfoFromIntent(node("N1S", 161f)).id);
		// At exactly 164 the N1N lookup returns the camera at that mileage, N1-S-164. Below the
		// first camera (100) it gives the lowest, 152, and above the last (200) it gives the
		// highest, 182.
		assertEquals("0?N1-S-164", app.lookupNodeInfo("N1N", 164f).id);
		assertEquals("0?N1-S-152", app.lookupNodeInfo("N1N", 100f).id);
		assertEquals("0?N1-N-182", app.lookupNodeInfo("N1S", 200f).id);
		// An unknown route or an empty route id gives null.
		assertNull(app.lookupNodeInfo("N9S", 1f));
		assertNull(app.lookupNodeInfo("", 1f));
		assertNull(app.getNodeInfoFromIntent(new Intent().putExtra("routeId", "N1S")));
		// a parcelled node wins over routeId and mileage
		NodeInfoParcel parcel = new NodeInfoParcel();
		parcel.routeId = "TPE1";
		// The result comes from the parcel's routeId, TPE1, not from the N1S of the extras.
		assertEquals("TPE1", app.getNodeInfoFromIntent(node("N1S", 161f).putExtra("nodeInfo", parcel)).routeId);
	}

	@Test
	public void lastPlayedCameraFallsBackToItsRoadThenN1() {
		app.init();
		// A saved camera found on the saved road is returned as it is.
		prefs.edit().putString("lastRoadId", "F74").putString("lastCamId", "0?F74-E-9").commit();
		assertEquals("0?F74-E-9", app.getLastPlayNodeInfo().id);
		prefs.edit().putString("lastCamId", "0?F74-E-99").commit();
		// A camera id that is not on F74 falls back to another camera of F74.
		assertEquals("0?F74-W-15", app.getLastPlayNodeInfo().id);
		prefs.edit().putString("lastRoadId", "N9").commit();
		// An unknown road falls back to N1 and its camera N1-N-182.
		assertEquals("0?N1-N-182", app.getLastPlayNodeInfo().id);
	}
}
