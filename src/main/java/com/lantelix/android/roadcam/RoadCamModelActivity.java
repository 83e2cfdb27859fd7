/*
 * Shows one road camera's live picture with a caption and an ad strip below it. The camera comes
 * from the starting intent, a later intent, a broadcast from the ad browser, or else the last
 * played one. playCam picks one of three players by the protocol resolved for that camera and
 * opens MJPEG sources on a background task. onResume starts playback unless the settings page is
 * open, and onPause stops every player, cancels that task and saves the last road and camera.
 */
package com.lantelix.android.roadcam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.analytics.CounterLogger;
import app.core.analytics.helper.record.RecordItem;
import app.core.analytics.helper.util.ToastUtil;
import app.route.data.RouteDatabase;
import app.route.model.Path;
import app.route.model.RoutePoint;
import app.usage.UsageDataHelper;

import com.lantelix.android.dotad.DotAdAdaptor;
import com.lantelix.android.dotad.ui.DotAdScrollView;
import com.lantelix.android.lib.media.FrameSource;
import com.lantelix.android.lib.media.HardwareVideoView;
import com.lantelix.android.lib.media.MjpegView;
import com.lantelix.android.roadcam.map.NodeInfoParcel;
import com.lantelix.android.roadcam.map.TrafficMapActivity;

/**
 * Road-camera mode: plays one camera with the ad strip below it.
 */
public class RoadCamModelActivity extends Activity {

	/**
	 * Action of the broadcast whose intent carries the camera to play; registering with
	 * RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
	 */
	private static final String BROWSER_BROADCAST = "com.lantelix.android.dotad.DotAdBrowserActivity.broadcast";
	/**
	 * Passed to MjpegView.startPlayback: 2 * 60 * 1000 = 120000 ms.
	 */
	final int CAM_PLAY_TIME = 2 * 60 * 1000;  // 播放 2 分鐘

	MyApplication myApplication;
	SharedPreferences sharedPreferences;
	RouteDatabase roadCamGisData;
	SettingPageCtrl settingPageCtrl;
	MjpegView mjpegView;
	HardwareVideoView hwVideoView;
	WebView webView;
	DotAdAdaptor dotAdAdaptor;
	TextView camInfoView;
	ProgressBar camProgressBar;
	RoutePoint curCamNodeInfo;
	/**
	 * The stream task still running, or null; onPostExecute and onPause clear it, and playCam
	 * cancels it before starting another camera.
	 */
	AsyncTask<?,?,?> curGetLiveStreamTask;
	/**
	 * Taken from the starting intent and passed on to the map only when true.
	 */
	boolean fromRoadQuk;
	/**
	 * True after a first back press has shown the exit toast; any button click or playCam resets
	 * it, so the next back press warns again instead of exiting.
	 */
	boolean isConfirmExit;

	private BroadcastReceiver browserReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getNodeInfoFromIntent may give null, and playCam then returns without changing
			// anything.
			playCam(myApplication.getNodeInfoFromIntent(intent));
		}
	};

	OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			isConfirmExit = false;
			switch (v.getId()) {
			case R.id.trafficMapModelBt:
				gotoTrafficMap(curCamNodeInfo);
				break;
			case R.id.settingBt:
				// Opening settings stops the MJPEG player; onAnimationEnd restarts the camera once
				// the page closes.
				if (!settingPageCtrl.isDisplay) {
					settingPageCtrl.startAnimation(true);
					mjpegView.stopPlayback();
				}
				break;
			}
		}
	};

	SettingPageCtrl.SettingCtrlCallback settingCtrlCallback = new SettingPageCtrl.SettingCtrlCallback() {
		@Override
		public void onAnimationStart(boolean isOpen) {
		}

		@Override
		public void onAnimationEnd(boolean isOpen) {
			// Only closing the page restarts playback, with the camera kept in curCamNodeInfo.
			if (!isOpen) {
				playCam(curCamNodeInfo);
			}
		}

		@Override
		public void onCheckedChanged(int type, boolean isChecked) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roadcam_activity);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		myApplication = (MyApplication)getApplication();
		// The shared application state is initialised once, by whichever screen starts first.
		if (!myApplication.isInit) {
			myApplication.init();
		}
		// The name is null on first start and after this screen or the map exits through
		// setCurActivityName(null), so the start message shows once per entry.
		if (myApplication.getCurActivityName() == null) {
			myApplication.showAppMessage(this);
		}
		myApplication.setCurActivityName(RoadCamConstants.MODEL_ROAD_CAM_ACTIVITY);
		roadCamGisData = myApplication.getRoadCamGisData();
		settingPageCtrl = new SettingPageCtrl(this, settingCtrlCallback);
		CounterLogger.logCounter(this, GoogleAnalyticsEvent.APP_ROAD_ENTER_TIMES.name().toLowerCase());

		mjpegView = (MjpegView) findViewById(R.id.mjpegView);
		hwVideoView = (HardwareVideoView) findViewById(R.id.hwVideoView);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		camInfoView = (TextView) findViewById(R.id.camInfoView);
		camProgressBar = (ProgressBar) findViewById(R.id.cam_progress);
		findViewById(R.id.trafficMapModelBt).setOnClickListener(buttonClickListener);
		findViewById(R.id.settingBt).setOnClickListener(buttonClickListener);
		dotAdAdaptor = new DotAdAdaptor(this, (DotAdScrollView) findViewById(R.id.dotAdScrollView),
				myApplication.getDotAdClient(), 0, RoadCamUsdAgent.CID_DOT_AD_CLICK_TIMES,
				RoadCamUsdAgent.CID_DOT_AD_STAYING_TIME, RoadCamUsdAgent.CID_DOT_AD_AVE_LOADING_TIME);
		dotAdAdaptor.setClickHistogram(RoadCamUsdAgent.dotAdUsageSessionData);

		fromRoadQuk = getIntent().getBooleanExtra(RoadCamConstants.PREFS_KEY_ROADQUK, false);
		curCamNodeInfo = myApplication.getNodeInfoFromIntent(getIntent());
		// Without a camera in the intent, fall back to the last played one; that may be null too,
		// and then nothing plays.
		if (curCamNodeInfo == null) {
			curCamNodeInfo = myApplication.getLastPlayNodeInfo();
		}
		// Kept while paused: the browser that sends it covers this activity.
		registerReceiver(browserReceiver, new IntentFilter(BROWSER_BROADCAST), Context.RECEIVER_NOT_EXPORTED);
		// The preference defaults to true, so a first entry into this mode opens the guide on top.
		if (sharedPreferences.getBoolean(RoadCamConstants.PREFS_KEY_FIRST_OPEN_ROAD_CAM_MODEL, true)) {
			startActivity(new Intent(this, GuideActivity.class).putExtra(RoadCamConstants.PREFS_KEY_GUIDE_MODEL_TYPE, GuideActivity.GUIDE_ROADCAM_MODEL));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver lives from create to destroy.
		unregisterReceiver(browserReceiver);
		dotAdAdaptor.detach();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current; the new camera plays in the onResume that follows, and an
		// intent without camera info keeps the current one.
		setIntent(intent);
		RoutePoint nodeInfo = myApplication.getNodeInfoFromIntent(intent);
		if (nodeInfo != null) {
			curCamNodeInfo = nodeInfo;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UsageDataHelper.sessionResume(this);
		myApplication.getPbsEventClient().resume();
		myApplication.getDotAdClient().resume();
		if (!settingPageCtrl.isDisplay) {
			playCam(curCamNodeInfo);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		UsageDataHelper.sessionPause(this);
		myApplication.getPbsEventClient().pause();
		// The ad client is stopped here and resumed in onResume.
		myApplication.getDotAdClient().stop();
		mjpegView.stopPlayback();
		hwVideoView.stopPlayback();
		// Loading an empty page stops whatever the web player was showing.
		webView.loadData("", "text/html", "utf-8");
		if (curGetLiveStreamTask != null) {
			// cancel(true) routes the task to onCancelled, which stops any source it managed to
			// open.
			curGetLiveStreamTask.cancel(true);
			curGetLiveStreamTask = null;
		}
		saveLastRoadAndCam();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes settings, then shows the exit toast, and only a second press
			// exits; clearing the activity name lets the start message show on the next entry.
			if (settingPageCtrl.isDisplay) {
				settingPageCtrl.startAnimation(false);
				return true;
			}
			if (!isConfirmExit) {
				isConfirmExit = true;
				ToastUtil.showExitToast(this);
				return true;
			}
			myApplication.setCurActivityName(null);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void gotoTrafficMap(RoutePoint nodeInfo) {
		Intent intent = new Intent(this, TrafficMapActivity.class);
		// CLEAR_TOP with SINGLE_TOP hands the intent to a map activity already in the stack
		// instead of stacking a new one, and this screen then finishes.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (fromRoadQuk) {
			intent.putExtra(RoadCamConstants.PREFS_KEY_ROADQUK, fromRoadQuk);
		}
		if (nodeInfo != null) {
			NodeInfoParcel parcel = new NodeInfoParcel();
			parcel.populate(nodeInfo);
			intent.putExtra(RoadCamConstants.PREFS_KEY_NODEINFO, parcel);
		}
		startActivity(intent);
		myApplication.setCurActivityName(null);
		finish();
	}

	private void playCam(RoutePoint camNodeInfo) {
		if (camNodeInfo == null) {
			return;
		}
		isConfirmExit = false;
		// A parcel from the map keeps no attraction fields: play the record of that id.
		RoutePoint[] records = roadCamGisData.getRoutePoints(RoadCamConstants.ATTRACTIONS_CAM_ROUTE_ID);
		// If several records share the id, the last one found is played.
		if (records != null && RoadCamConstants.ATTRACTIONS_CAM_ROUTE_ID.equals(camNodeInfo.routeId)) {
			for (RoutePoint record : records) {
				if (record.id.equals(camNodeInfo.id)) {
					camNodeInfo = record;
				}
			}
		}
		curCamNodeInfo = camNodeInfo;
		String dirName = camNodeInfo.getDirName();
		Path path = roadCamGisData.findPath(camNodeInfo.routeId);
		// As the map's caption: a city camera shows its group and the name after the first "$".
		camInfoView.setText(path != null && path.type == 4
				? roadCamGisData.findGroup(camNodeInfo.routeId).name + " " + camNodeInfo.name.substring(camNodeInfo.name.indexOf('$') + 1)
				: camNodeInfo.routeId + " " + (dirName == null ? "" : dirName + " ") + camNodeInfo.name);
		// A task still opening the previous camera is cancelled, so its source is stopped instead
		// of played.
		if (curGetLiveStreamTask != null) {
			curGetLiveStreamTask.cancel(true);
		}
		// As the map's playCctv: protocol 5 plays in hwVideoView, 4 in webView, others stream MJPEG.
		Object[] objs = roadCamGisData.resolveName(camNodeInfo);
		int protocolType = (Integer) objs[0];
		// All three players are stopped and cleared before visibility switches, so at most the
		// chosen one plays.
		mjpegView.stopPlayback();
		hwVideoView.stopPlayback();
		webView.loadData("", "text/html", "utf-8");
		// For example protocol 4 leaves only webView visible, and protocol 2 leaves only
		// mjpegView.
		hwVideoView.setVisibility(protocolType == 5 ? View.VISIBLE : View.GONE);
		webView.setVisibility(protocolType == 4 ? View.VISIBLE : View.GONE);
		mjpegView.setVisibility(protocolType == 4 || protocolType == 5 ? View.GONE : View.VISIBLE);
		if (protocolType == 5) {
			hwVideoView.setVideoURI(Uri.parse((String) objs[1]));
			hwVideoView.start();
		} else if (protocolType == 4) {
			webView.loadUrl((String) objs[1]);
		} else {
			// The thread pool lets this task run without queuing behind other AsyncTasks on the
			// default serial executor.
			curGetLiveStreamTask = new GetLiveStreamTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, camNodeInfo);
		}
	}

	private class GetLiveStreamTask extends AsyncTask<RoutePoint, Exception, FrameSource> {

		@Override
		public void onPreExecute() {
			camProgressBar.setVisibility(View.VISIBLE);
			mjpegView.stopPlayback();
		}

		@Override
		protected FrameSource doInBackground(RoutePoint... camInfos) {
			RoutePoint camInfo = camInfos[0];
			// A failing type 2 source is retried once with the alternate url.
			Object[] objs = roadCamGisData.resolveName(camInfo);
			// Each pass tries the current entry. A failure of any type but 2 publishes the error
			// and ends with null, while a type 2 failure switches to the entry from resolveUrl and
			// tries again; the loop ends on success, on cancel or on a non-type-2 failure.
			while (!isCancelled()) {
				int protocolType = (Integer) objs[0];
				try {
					return NetworkApi.get().getCamSource(protocolType, (String) objs[1]);
				} catch (Exception e) {
					if (protocolType != 2) {
						// Hands the error to the UI thread, where onProgressUpdate changes the
						// caption.
						publishProgress(e);
						break;
					}
					objs = roadCamGisData.resolveUrl(camInfo);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Exception... exceptions) {
			// The caption becomes a fixed error string; the exception itself is not shown.
			camInfoView.setText(getString(R.string.cannInfo4));
		}

		@Override
		public void onPostExecute(FrameSource frameSource) {
			camProgressBar.setVisibility(View.GONE);
			if (frameSource != null) {
				mjpegView.startPlayback(frameSource, CAM_PLAY_TIME);
			}
			curGetLiveStreamTask = null;
		}

		@Override
		protected void onCancelled(FrameSource frameSource) {
			// A cancelled task ends here instead of in onPostExecute: a source opened meanwhile is stopped.
			if (frameSource != null) {
				frameSource.stop();
			}
		}
	}

	private void saveLastRoadAndCam() {
		// As in the map: attraction cameras and points without coordinates are not kept.
		if (curCamNodeInfo == null || curCamNodeInfo instanceof RecordItem
				|| curCamNodeInfo.lat == 0 || curCamNodeInfo.lng == 0) {
			return;
		}
		// Stores the path id of the camera's route and the camera id; commit writes synchronously,
		// so the values are saved before onPause returns.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(RoadCamConstants.PREFS_KEY_LAST_ROAD_ID, roadCamGisData.findPath(curCamNodeInfo.routeId).pathId);
		editor.putString(RoadCamConstants.PREFS_KEY_LAST_CAM_ID, curCamNodeInfo.id);
		editor.commit();
	}
}
