/*
 * Shows a Google map of road camera points above a live camera player, and plays the feed of
 * whichever camera the user taps, picks from the road selector or swipes to, or that the location
 * overlay reports ahead. onCreate binds the views and requests the map. onMapReady then builds the
 * overlays, wires the listeners and plays the first camera, so most handlers assume the map and
 * overlays exist. Each play request goes through playCam, which updates the caption and the shared
 * MapModelCamPlayingInfo, then through playCctv, which picks one of three players by protocol
 * type. The player can shrink to a small frame by the map's right edge with a snapshot animation,
 * and onPause stops playback, saves the last road and camera, and drops location updates.
 */
package com.lantelix.android.roadcam.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.analytics.CounterLogger;
import app.core.analytics.helper.util.PermissionHelper;
import app.core.analytics.helper.util.ToastUtil;
import app.core.analytics.helper.record.RecordItem;
import c.b.a.c.tracking.MockLocationProvider;
import c.b.a.c.tracking.TrackRecorder;
import app.usage.UsageDataHelper;
import app.route.model.Path;
import app.route.model.RoutePoint;
import app.route.data.RouteDatabase;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraIdleListener;
import com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lantelix.android.lib.media.FrameSource;
import com.lantelix.android.lib.media.HardwareVideoView;
import com.lantelix.android.lib.media.MjpegView;
import com.lantelix.android.lib.media.MjpegView.PlaybackListener;
import com.lantelix.android.lib.widget.MixedItemsView;
import com.lantelix.android.roadcam.GoogleAnalyticsEvent;
import com.lantelix.android.roadcam.GuideActivity;
import com.lantelix.android.roadcam.MyApplication;
import com.lantelix.android.roadcam.NetworkApi;
import com.lantelix.android.roadcam.R;
import com.lantelix.android.roadcam.RoadCamConstants;
import com.lantelix.android.roadcam.RoadCamModelActivity;
import com.lantelix.android.roadcam.RoadCamUsdAgent;
import com.lantelix.android.roadcam.SettingPageCtrl;
import com.lantelix.android.roadcam.SettingPageCtrl.SettingCtrlCallback;
import com.lantelix.android.roadcam.map.MapRoadMixedItemsAdpator.OnMapRoadAdpatorListener;
import com.lantelix.android.roadcam.map.MyCustomizedLocationOverlay.OnMyLocationOverlayListener;
import com.lantelix.android.roadcam.map.NodeMarkerOverlay.OnOverlayListener;
import com.lantelix.its.gis.GeoPoint;

import java.io.EOFException;
import java.io.File;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * The activity is itself the LocationListener registered in onResume for GPS and network fixes,
 * and the OnMapReadyCallback handed to getMapAsync in findViews.
 */
@SuppressLint("NewApi")
public class TrafficMapActivity extends FragmentActivity implements
		LocationListener, OnMapReadyCallback {
	
	private static final String TAG = "TrafficMapActivity";
	
	static {
		// Runs once when the class loads, before mockProvider can build any MockLocationProvider.
		MockLocationProvider.skipCount = 0;
	}
	
	private boolean trackRecorderEnabled = false;  // 是否記錄車跡，請設為 false
	/**
	 * When true, onMapReady replays a recorded track through a test GPS provider instead of using
	 * real fixes.
	 */
	private boolean mockProviderEnabled = false;  // 是否使用 Mock Loaction provider
	
	/**
	 * Null until onMapReady runs; every map call below relies on that callback having run first.
	 */
	private GoogleMap mapView;
	LocationManager locationManager;
	DisplayMetrics displaymetrics;
	MyCustomizedLocationOverlay myLocationOverlay;
	RoadCamUsdAgent usdAgent;
	
	Location reqLocation;
	long startTime;
	MyApplication myApplication;
	LinearLayout mapviewTopView;
	boolean fromRoadQuk;
	/**
	 * Stays 15 unless setDynaConfig reads an "originalZoomLevel" property; defaultZoomLevel is
	 * derived from it by screen density.
	 */
	int originalZoomLevel = 15;
	/**
	 * Static, so it holds whatever the latest onCreate or setDynaConfig computed; the road
	 * selector uses it when it centers the map on a camera.
	 */
	public static int defaultZoomLevel;
	
	/**
	 * Set by the first Back press. Any button click, playCam or mjpgViewAnim clears it, so only a
	 * second Back with nothing in between exits.
	 */
	boolean isConfirmExit;
	SharedPreferences sharedPreferences;
	
	ImageView my_location;
	ImageView settingBt;
	ViewGroup mjpegLayout;
	MjpegView mjpegView;
	WebView webView;
	HardwareVideoView hwVideoView;
	TextView camInfoView;
	ProgressBar camProgressBar;
	FrameLayout camInfoMainView;
	FrameLayout camPlayMainView;
	ImageView camAdjustableImg;
	ImageView camLeftImg;
	ImageView camRightImg;
	ImageView mjpegTmpAnimView;
	FrameLayout mjpegTmpAnimMaskView;
	/**
	 * Maps a path id to the node last played on that path. playCam fills it, and the road selector
	 * reads it so that reopening a road resumes at that camera.
	 */
	HashMap<String, RoutePoint> roadCamNodePos = new HashMap<String, RoutePoint>();
	
	ImageView roadCamModelBt;
	ImageView selectRoadBt;
	ImageView selectRoadClose;
	ImageView selectRoadClose1;
	ImageView quickSelectView;
	MixedItemsView roadSelector;
	LinearLayout selectRoadView;
	
	MapRoadMixedItemsAdpator mapRoadMixedItemsAdpator;
	NodeMarkerOverlay nodeMarkerOverlay;
	/**
	 * The pending MJPEG source lookup, kept so that a newer play request or onPause can cancel it.
	 */
	AsyncTask<?,?,?> curGetLiveStreamTask;
	/**
	 * The node last accepted by playCam. It is compared by reference to throttle repeat plays of
	 * the same node.
	 */
	RoutePoint curCamNodeInfo;
	/**
	 * Created by the first playCam and reused after that; null before any camera has played.
	 */
	MapModelCamPlayingInfo curCamPlayingInfo;
	final int CAM_PLAY_TIME = 2 * 60 * 1000;  // 播放 2 分鐘
	RouteDatabase roadCamGisData;
	
	final int SNAP_VELOCITY = 500;
	/**
	 * Milliseconds that the adjust button and the arrow buttons stay visible after being shown,
	 * before they fade out.
	 */
	final int camAdjustableImgDisplayTime = 2500;
	
	SettingPageCtrl settingPageCtrl;
	
	Vibrator vibrator;		// 震盪用的物件
	MockLocationProvider mockLocationProvider;
	TrackRecorder trackRecorder;
	
	/**
	 * Created while the activity is constructed on the main thread, so posted fade tasks run on
	 * that thread.
	 */
	Handler handler = new Handler();
	int mapViewHeight;
	
	int toastTopYPos;  // Toast Msg 在 shrink 模式時 +Y 方向
	int toastCenterYPos;  // Toast Msg 置中
	int toastBottomYPos = -1;  // Toast Msg 置底
	int curCamViewToastYPos;
	int curMapViewToastYPos;
	
	/**
	 * 播放資訊
	 */
	class MapModelCamPlayingInfo {
		public Path pathInfo;
		public String displayInfo;
		
		/**
		 * The road's ordered node list and the node now playing. selectedIndex is that node's
		 * position in nodeInfos, and the previous and next steps start from it.
		 */
		public RoutePoint nodeInfo;
		public RoutePoint[] nodeInfos;
		public int selectedIndex = -1;
		
		/**
		 * playCam resets all three. keepPlayingTime is the window in which an error may restart
		 * the stream, and retryTimes counts the restarts still allowed.
		 */
		public long startPlayingTime;
		public long keepPlayingTime;
		public int retryTimes;
		
		/**
		 * Replaces the list and recomputes selectedIndex for the given node.
		 */
		public void setNodeInfos(RoutePoint[] nodeInfos, RoutePoint nodeInfo) {
			this.nodeInfos = nodeInfos;
			this.nodeInfo = nodeInfo;
			setSelectIndex();
		}
		
		/**
		 * Matches by routeId and id value rather than by reference, skipping null slots. If the
		 * node is not in the list, the index falls back to 0, so stepping starts from the head.
		 */
		private void setSelectIndex() {
			selectedIndex = -1;
			for (int i = 0, len = nodeInfos.length; i < len; i++) {
				RoutePoint tmp = nodeInfos[i];
				// Search-around lists hold null slots.
				if (tmp != null && nodeInfo.routeId.equals(tmp.routeId) && nodeInfo.id.equals(tmp.id)) {
					selectedIndex = i;
					break;
				}
			}
			if (selectedIndex == -1) {
				selectedIndex = 0;
			}
		}
		
		public boolean hasNextCam() {
			return getNextCamIndex() != -1;
		}
		
		public boolean hasPrevCam() {
			return getPrevCamIndex() != -1;
		}
		
		/**
		 * Scans forward from just past selectedIndex for the first node of type 11, 16, 17 or 18,
		 * the types every handler here treats as playable. For types [11, 5, 16] and selectedIndex
		 * 0 it gives 2; from 2 it gives -1.
		 */
		private int getNextCamIndex() {
			for (int i = selectedIndex + 1, len = nodeInfos.length; i < len; i++) {
				switch (nodeInfos[i].type) {
				case 11:
				case 18:
				case 17:
				case 16:
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Backward version of getNextCamIndex. With the same list and selectedIndex 2 it returns
		 * 0, and from 0 it returns -1.
		 */
		private int getPrevCamIndex() {
			for (int i = selectedIndex - 1; i >= 0; i--) {
				switch (nodeInfos[i].type) {
				case 11:
				case 18:
				case 17:
				case 16:
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Moves selectedIndex only when a camera is found. On null the position stays, and playCam
		 * ignores the null argument.
		 */
		public RoutePoint getNextCam() {
			int i = getNextCamIndex();
			if (i != -1) {
				selectedIndex = i;
				return nodeInfos[i];
			}
			return null;
		}
		
		public RoutePoint getPrevCam() {
			int i = getPrevCamIndex();
			if (i != -1) {
				selectedIndex = i;
				return nodeInfos[i];
			}
			return null;
		}
	}
	
	/**
	 * Holds the expanded and shrunk geometry of the player, plus the offsets for the transition in
	 * progress.
	 */
	private class MjpgAdjustableInfo {
		/**
		 * Applied to both width and height. A 1080-pixel-wide screen gives a 1080×734 player,
		 * which shrinks to 469×319.
		 */
		float shrinkScale = 0.43478262f;
		int width;
		int height;
		int shrinkWidth;
		int shrinkHeight;
		int shrinkLeft = 0;  // 播放區左邊距離(需依螢幕調整)
		int shrinkTop = 0;  // 播放區上方距離(需依螢幕調整)
		int expandWidth;
		int expandHeight;
		int expandLeft = 0;  // 播放區左邊距離(固定值)
		int expandTop = 0;  // 播放區上方距離(固定值)
		int fromLeft = 0;  // 動畫起始距離
		int fromTop = 0;  // 動畫起始高度
		int toLeft = 0;  // 動畫結束距離
		int toTop = 0;  // 動畫結束高度
		boolean isShrink;
		
		/**
		 * The shrunk size and position are set in a post() because they need laid-out views. The
		 * frame's right edge meets camInfoMainView's right edge, and its bottom sits on the top of
		 * the my-location button, measured from the content view's top. Until that runnable runs,
		 * the shrink values stay 0.
		 */
		public MjpgAdjustableInfo(final int W, final int H) {
			camInfoMainView.post(new Runnable() {
				@Override
				public void run() {
					View contentView = getWindow().findViewById(android.R.id.content);
					int contentTop= contentView.getTop();
					int[] outPos = new int[2];
					my_location.getLocationOnScreen(outPos);
					shrinkWidth = (int)(W * shrinkScale);
					shrinkHeight = (int)(H * shrinkScale);
					shrinkTop = outPos[1] - contentTop - shrinkHeight;
					shrinkLeft = camInfoMainView.getWidth() - shrinkWidth;
				}
			});
			expandWidth = W;
			expandHeight = H;
			expandLeft = 0;
			expandTop = 0;
		}

		/**
		 * @param isShrink 是否縮小至地圖區右下角
		 */
		public void setAdjustableStatus(boolean isShrink) {
			// Fills the start and end offsets and the final size for mjpgViewAnim and its
			// listener. Shrinking moves from the expanded origin (0,0) to the shrunk corner;
			// expanding moves back.
			this.isShrink = isShrink;
			fromLeft = isShrink ? expandLeft : shrinkLeft;
			fromTop = isShrink ? expandTop : shrinkTop;
			toLeft = isShrink ? shrinkLeft : expandLeft;
			toTop = isShrink ? shrinkTop : expandTop;
			width = isShrink ? shrinkWidth : expandWidth;
			height = isShrink ? shrinkHeight : expandHeight;
		}
	}
	MjpgAdjustableInfo mjpgAdjustableInfo;

	private PlaybackListener mjpegOnErrorListener = new PlaybackListener() {
		@Override
		public void onError(int type, Exception exception) {
			/*
			 * 組成顯示訊息的文字 
			 */
			String mjpegMsg = "";
			switch (type) {
			case 1:
				mjpegMsg = getString(R.string.camInfo6) + exception.toString();
				break;
			case 2:
				if (exception instanceof EOFException) {
					// The MJPEG source has sent all the data that it has
					mjpegMsg = getString(R.string.camInfo1);
				} else if (exception instanceof SocketTimeoutException) {
					// Connection to MJPEG source timed out
					mjpegMsg = getString(R.string.camInfo2);
				} else {
					mjpegMsg = getString(R.string.camInfo4) + exception.toString();
				}
				break;
			case 3:
				mjpegMsg = getString(R.string.camInfo5) + exception.toString();
				break;
			// Type 4 leaves the message empty and zeroes retryTimes, so the check below never
			// restarts a stream whose play time has run out.
			case 4:
				/*
				 * 影片播放時間已到，直接停止不刻意顯示 
				 */
				curCamPlayingInfo.retryTimes = 0;
				break;
			default:
				mjpegMsg = getString(R.string.camInfo7) +  exception.getMessage();
			}
			
			/*
			 * 若本次播放時間「未」超過時間且重試次數已 >0
			 * 則重新開啟串流播放
			 */
			if (curCamPlayingInfo.retryTimes > 0) {
				// playCctv resets neither startPlayingTime nor retryTimes. With the 1 that playCam
				// sets, a camera restarts at most once per playCam, and only when the error comes
				// within 120,000 ms of the start. For example, an error at 30 s restarts the
				// stream and a second error does not.
				long cur = System.currentTimeMillis();
				if (cur - curCamPlayingInfo.startPlayingTime < curCamPlayingInfo.keepPlayingTime) {
					curCamPlayingInfo.retryTimes--;
					playCctv(curCamPlayingInfo);
				}
			}
		}

		// Hides the spinner when playback reports that it has started.
		@Override
		public void onStartPlaying() {
			if (camProgressBar.getVisibility() == View.VISIBLE) {
				camProgressBar.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Fling handling shared by all three players: a horizontal fling steps between cameras and a
	 * vertical fling shrinks or expands the player.
	 */
	private OnTouchListener mjpegViewOnTouchListener = new OnTouchListener() {
		final int SNAP_VELOCITY = 500;
		
		VelocityTracker velocityTracker;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// One tracker spans a gesture and is recycled on ACTION_UP, so a new one is obtained
			// at the first event of the next gesture.
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.addMovement(event);
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Units of 1000 give pixels per second, so a fling must pass 500 px/s along its
				// dominant axis. For example, x 800 and y 200 counts as a rightward horizontal
				// fling.
				velocityTracker.computeCurrentVelocity(1000);
				int xVelocity = (int)velocityTracker.getXVelocity();
				int yVelocity = (int)velocityTracker.getYVelocity();
				if (Math.abs(xVelocity) > Math.abs(yVelocity)) {
					// A rightward fling acts like the left arrow (previous camera) and a leftward
					// fling like the right arrow. Both need the current camera to have played over
					// 500 ms and mapviewTopView to be visible, which holds only while the player
					// is expanded.
					if (xVelocity > SNAP_VELOCITY) {
						long cur = System.currentTimeMillis();
						if (cur - curCamPlayingInfo.startPlayingTime > 500 && mapviewTopView.getVisibility() == View.VISIBLE) {
							ocl.onClick(camLeftImg);
						}
					} else if (xVelocity < -SNAP_VELOCITY) {
						long cur = System.currentTimeMillis();
						if (cur - curCamPlayingInfo.startPlayingTime > 500 && mapviewTopView.getVisibility() == View.VISIBLE) {
							ocl.onClick(camRightImg);
						}
					}
				} else {
					// A downward fling shrinks the player and an upward fling expands it; a fling
					// toward the state already shown is ignored.
					if (yVelocity > SNAP_VELOCITY) {
						if (!mjpgAdjustableInfo.isShrink) {
							mjpgViewAnim(true);
						}
					} else if (yVelocity < -SNAP_VELOCITY) {
						if (mjpgAdjustableInfo.isShrink) {
							mjpgViewAnim(false);
						}
					}
				}
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
			}
			// Every touch on the web and video views is consumed here. The stream view's touches go
			// on to the view too, so that its long click opens the road camera mode.
			return v != mjpegView;
		}
	};

	/**
	 * Marker overlay callbacks. Taps on types 11, 16, 17 and 18 play with animation and scrolling;
	 * other types are ignored.
	 */
	private OnOverlayListener onOverlayListener = new OnOverlayListener() {
		@Override
		public void onClickMarker(RoutePoint routePoint) {
			if (routePoint == null) return;
			switch (routePoint.type) {
			case 11:
			case 18:
			case 17:
			case 16:
				// If location tracking is on, it is toggled off through the button's own handler,
				// which also updates the overlay and counts that click.
				if (my_location.isSelected()) {
					ocl.onClick(my_location);
				}
				usdAgent.incTimesCounter(RoadCamUsdAgent.CID_MAP_CAM_CLICK_TIMES);
				CounterLogger.logCounter(TrafficMapActivity.this, GoogleAnalyticsEvent.APP_MAP_CAM_CLICK.name().toLowerCase());
				playCam(routePoint, true, true);
			}
		}

		@Override
		public void onCreateDataFinish(List<RoutePoint> listAll, List<RoutePoint> listAllDay) {
			myLocationOverlay.setCamNodeInfos(listAll);
		}
	};
	
	private OnMyLocationOverlayListener onMyLocationOverlayListener = new OnMyLocationOverlayListener() {
		@Override
		public void onFrontCamChange(RoutePoint routePoint) {
			if (routePoint == null) return;
			switch (routePoint.type) {
			case 11:
			case 18:
			case 17:
			case 16:
				/*
				 * 判斷：
				 * 若與目前播放的 node 不同，或播放已超過 CAM_PLAY_TIME，則跑流程 
				 */
				if (!(
						curCamNodeInfo == routePoint &&
						(System.currentTimeMillis() - curCamPlayingInfo.startPlayingTime) < CAM_PLAY_TIME
					)) {
					// The time check dereferences curCamPlayingInfo only when the node matches,
					// which needs an earlier playCam. For example, the same node reported 60 s
					// after its start is ignored, while at 130 s it plays again.
					usdAgent.incTimesCounter(RoadCamUsdAgent.CID_MAP_AUTO_PLAY_FRONT_CAM_TIMES);
					CounterLogger.logCounter(TrafficMapActivity.this, GoogleAnalyticsEvent.APP_MAP_AUTO_PLAY_FRONT.name().toLowerCase());
					playCam(routePoint, false, false);
				}
			}
		}
	};
	
	/**
	 * Shared click handler, also called directly so that other gestures reuse a button's behavior.
	 * Every click clears the pending exit confirmation.
	 */
	OnClickListener ocl = new OnClickListener() {
		@Override
		public void onClick(View v) {
			isConfirmExit = false;
			switch (v.getId()) {
			case R.id.roadCamModelBt:
				gotoRoadCam(curCamNodeInfo);
				break;
			case R.id.settingBt:
				// Opening the settings stops the MJPEG stream, and settingCtrlCallback replays the
				// current camera when the page closes.
				if (!settingPageCtrl.isDisplay) {
					settingPageCtrl.startAnimation(true);
					mjpegView.stopPlayback();
				}
				break;
			case R.id.quick_select:
				mapRoadMixedItemsAdpator.setQuickSelect(!quickSelectView.isSelected());
				break;
			case R.id.selectRoadBt:
				usdAgent.incTimesCounter(RoadCamUsdAgent.CID_MAP_QUICK_SELECT_ROAD_CAM_CLICK_TIMES);
				CounterLogger.logCounter(TrafficMapActivity.this, GoogleAnalyticsEvent.APP_MAP_MENU_CLICK.name().toLowerCase());
				// The panel slides in only when the adapter's open() returns true.
				if (mapRoadMixedItemsAdpator.open()) {
					selectRoadViewAnim(true);
				}
				break;
			case R.id.selectRoadClose:
			case R.id.selectRoadClose1:
				selectRoadViewAnim(false);
				break;
			case R.id.my_location:
				if(myLocationOverlay == null) return;
				// Toggles tracking. If it is turned on with no known fix, a timeout toast shows
				// and the button goes straight back off before the overlay is told.
				my_location.setSelected(!my_location.isSelected());
				if (my_location.isSelected() && myLocationOverlay.getLastLocation() == null) {
					ToastUtil.showToast(TrafficMapActivity.this, getString(R.string.searchme_timeout), Toast.LENGTH_SHORT);
					my_location.setSelected(false);
				}
				myLocationOverlay.setLocationSelected(my_location.isSelected());
				
				usdAgent.incTimesCounter(RoadCamUsdAgent.CID_MAP_LOCATION_CLICK_TIMES);
				CounterLogger.logCounter(TrafficMapActivity.this, GoogleAnalyticsEvent.APP_MAP_LOCATION_CLICK.name().toLowerCase());
				break;
			// The arrows restart both fade timers, then step through curCamPlayingInfo. At either
			// end getPrevCam or getNextCam returns null, and playCam then does nothing.
			case R.id.camLeftImg: {
				if (my_location.isSelected()) {
					ocl.onClick(my_location);
				}
				camAdjustableImgAnim(true);
				camArrowAnim(true);
				
				RoutePoint prevRoutePoint = curCamPlayingInfo.getPrevCam();
				playCam(prevRoutePoint, true, true);
				break;
			}
			case R.id.camRightImg: {
				if (my_location.isSelected()) {
					ocl.onClick(my_location);
				}
				camAdjustableImgAnim(true);
				camArrowAnim(true);
				
				RoutePoint nextRoutePoint = curCamPlayingInfo.getNextCam();
				playCam(nextRoutePoint, true, true);
				break;
			}
			case R.id.camAdjustableImg:
				mjpgViewAnim(!camAdjustableImg.isSelected());
				break;
			}
		}
	};

	/**
	 * Road selector callback. It builds the node list for the chosen path, picks a first camera,
	 * centers the map on it and plays it.
	 */
	private OnMapRoadAdpatorListener onMapRoadListener = new OnMapRoadAdpatorListener() {
		// Persists between clicks, but each click overwrites it from roadCamNodePos first.
		RoutePoint nodeInfo = null;

		@Override
		public void onClick(Path pathInfo) {
			// Prefers the overlay's last fix and falls back to the application's last known
			// location.
			Location lastLocation = null;
			if(myLocationOverlay != null){
				lastLocation = myLocationOverlay.getLastLocation();
			}
			if(lastLocation == null){
				lastLocation = myApplication.getLastLocation();
			}
			
			RoutePoint[] routePoints = null;
			// A search-around entry builds its list from the current position and stores it under
			// the entry's path id. With no location it only shows a toast and plays nothing.
			if(pathInfo.type == RoadCamConstants.SEARCH_AROUND_TYPE){
				if(lastLocation == null) {
					ToastUtil.showToast(TrafficMapActivity.this, getString(R.string.searchme_timeout), Toast.LENGTH_SHORT);
				}else{
					routePoints = roadCamGisData.findNearestPointsPerRoute(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()), 6, 2);
					roadCamGisData.putRoutePoints(pathInfo.pathId, routePoints);
				}
			}else{
				routePoints = roadCamGisData.getRoutePoints(pathInfo.pathId);
			}
			if(routePoints != null){
				// The first camera is chosen in this order: the node last played on this path,
				// then the node RoadCamLocationUtil picks for the current location, then the first
				// node of type 11, 16, 17 or 18 in list order.
				nodeInfo = roadCamNodePos.get(pathInfo.pathId);
				if(nodeInfo == null && lastLocation != null){
					nodeInfo = RoadCamLocationUtil.getShortDistanceCamNodeInfo(routePoints, lastLocation);
				}
				if(nodeInfo == null){
					for(RoutePoint rp: routePoints){
						switch (rp.type) {
						case 11:
						case 18:
						case 17:
						case 16:
							nodeInfo = rp;
							break;
						}
						if(nodeInfo != null) break;
					}
				}
				
				// Moves the map at once, with no animation, at defaultZoomLevel. playCam is then
				// asked to animate the marker but not to scroll, because the map is already
				// centered.
				mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(nodeInfo.lat, nodeInfo.lng), defaultZoomLevel));
				// Compares arrays by reference, so only a different array resets selectedIndex and
				// the highlighted markers.
				if (routePoints != curCamPlayingInfo.nodeInfos) {
					curCamPlayingInfo.setNodeInfos(routePoints, nodeInfo);
					if (nodeMarkerOverlay != null) {
						nodeMarkerOverlay.setSpecialCamNodeInfos(routePoints);
					}
				}
				if (my_location.isSelected()) {
					ocl.onClick(my_location);
				}
				playCam(nodeInfo, true, false);
			}
		}
	};
	
	SettingCtrlCallback settingCtrlCallback = new SettingCtrlCallback() {
		@Override
		public void onAnimationEnd(boolean isOpen) {
			if (myLocationOverlay != null) {
				myLocationOverlay.setAcceptSensorEvent(true);
			}
			if (!isOpen) {
				playCam(curCamNodeInfo, false, false);
			}
		}
		
		@Override
		public void onAnimationStart(boolean isOpen) {
			if (myLocationOverlay != null) {
				myLocationOverlay.setAcceptSensorEvent(false);
			}
		}
		
		@Override
		public void onCheckedChanged(int type, boolean isChecked) {
			switch (type) {
			case SettingCtrlCallback.CHECKED_SWITCH_TYPE_CAM_MARKER:
				if (nodeMarkerOverlay != null) {
					nodeMarkerOverlay.setShowCamPic(isChecked);
				}
				break;
			case SettingCtrlCallback.CHECKED_SWITCH_TYPE_IC_MARKER:
				if (nodeMarkerOverlay != null) {
					nodeMarkerOverlay.setShowIcPic(isChecked);
				}
				break;
			case SettingCtrlCallback.CHECKED_SWITCH_TYPE_GOOGLE_TRAFFIC:
				mapView.setTrafficEnabled(isChecked);
				break;
			}
		}
	};
	
	/**
	 * Releases the track recorder and the mock provider, then tears down the WebView. The WebView
	 * is detached from its parent before destroy, and any failure there is only logged.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (trackRecorder != null) {
			trackRecorder.close();
		}
		if (mockLocationProvider != null) {
			mockLocationProvider.stop();
			// Removes the test GPS provider that mockProvider added.
			locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
		}
		try {
			ViewParent parent = webView.getParent(); 
			if (parent != null) {
			    ((ViewGroup)parent).removeView(webView);
			}
			webView.stopLoading();
			webView.getSettings().setJavaScriptEnabled(false);
			webView.clearHistory();
			webView.clearView();
			webView.removeAllViews();
			webView.destroy();
		} catch(Throwable ex){
			Log.e(TAG, null, ex);
		}
	}

	/**
	 * Back press order: close the settings page if it is shown; if fromRoadQuk is set, move the
	 * task to the back instead of finishing; otherwise the first press shows an exit toast and a
	 * second press with no click in between finishes.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (settingPageCtrl.isDisplay) {
				settingPageCtrl.startAnimation(false);
				return true;
			}
			if (fromRoadQuk) {
				moveTaskToBack(true);
				return true;
			}
			if (!isConfirmExit) {
				isConfirmExit = true;
				ToastUtil.showExitToast(this);
				return true;
			} else if (isConfirmExit) {
				// onCreate shows the app message only when this name is null, so clearing it lets
				// the next launch show the message again.
				myApplication.setCurActivityName(null);
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLocationChanged(Location loc) {
		if (myLocationOverlay != null) {
			myLocationOverlay.onLocationChanged(loc);
		}
	}

	/**
	 * Order matters here: createData needs mapView and builds the overlays, and setListeners and
	 * setDynaConfig both dereference those overlays.
	 */
	public void onMapReady(GoogleMap googleMap) {
		if (googleMap == null) {
			return;
		}
		mapView = googleMap;
		mapView.getUiSettings().setZoomControlsEnabled(false);
		mapView.getUiSettings().setRotateGesturesEnabled(false);
		mapView.getUiSettings().setMyLocationButtonEnabled(false);
		
		createData();
		setListeners();
		setDynaConfig(myApplication.getDynaConfig());
		
		if (mockProviderEnabled) {
			mockProvider();
		}
		if (trackRecorderEnabled) {
			trackRecorder();
		}
		// Plays the first camera chosen by createData, animating only when tracking is off.
		if (curCamNodeInfo != null) {
			playCam(curCamNodeInfo, !my_location.isSelected(), false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.setting:
			if (!settingPageCtrl.isDisplay) {
				settingPageCtrl.startAnimation(true);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	protected void onPause() {
		super.onPause();
		if (myLocationOverlay != null) {
			myLocationOverlay.onPause();
		}
		// Stay time is added in whole seconds; a pause 95,400 ms after resume adds 95.
		usdAgent.accPeriodCounter(RoadCamUsdAgent.CID_TRAFFIC_MAP_STAYING_TIME, (int)((System.currentTimeMillis() - startTime) / 1000));
		UsageDataHelper.sessionPause(this);
		/*
		 * 清除影音播放 
		 */
		mjpegView.stopPlayback();
		// Blanks the web player.
		webView.loadData(null, "text/html", "utf-8");
		if (hwVideoView.isPlaying()) {
			hwVideoView.stopPlayback();
		}
		
		saveLastRoadAndCam();
		
		locationManager.removeUpdates(this);
		// After cancel, the pending lookup stops any source it opened instead of playing it,
		// through onCancelled.
		if (curGetLiveStreamTask != null) {
			curGetLiveStreamTask.cancel(true);
			curGetLiveStreamTask = null;
		}
		
		// Drops the pending fade-outs; onResume shows both controls again and reschedules them.
		handler.removeCallbacks(camAdjustableImgTask);
		handler.removeCallbacks(camArrowTask);
	}

	public void onProviderDisabled(String arg0) {
	}

	public void onProviderEnabled(String arg0) {
	}

	protected void onResume() {
		super.onResume();
		startTime = System.currentTimeMillis();
		UsageDataHelper.sessionResume(this);
		
		if (myLocationOverlay != null) {
			myLocationOverlay.onResume();
		}
		camAdjustableImgAnim(true);
		camArrowAnim(true);
		
		// Before onMapReady the marker overlay is null and onMapReady plays the camera itself. So
		// this replays only on a return to a ready screen, and never while the settings page is
		// open.
		if (!settingPageCtrl.isDisplay && nodeMarkerOverlay != null) {
			playCam(curCamNodeInfo, !my_location.isSelected(), false);
		}

		// Without either location permission no updates are requested, but playback above has
		// already started.
		if (!(ContextCompat.checkSelfPermission(this, 
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
			ContextCompat.checkSelfPermission(this, 
					Manifest.permission.ACCESS_COARSE_LOCATION)	== PackageManager.PERMISSION_GRANTED)) {
			return;
		}
		// GPS is asked for every 1000 ms with no distance filter. The loop then registers GPS
		// again, which replaces the same listener's earlier request, and adds the network provider
		// at 3000 ms and 5 m when the device lists it.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		List<String> allProviders = locationManager.getAllProviders();
		for (String provider : allProviders) {
			if (provider.equals(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this);
			} else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 5f, this);
			}
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Showing the adjust button schedules a fade-out camAdjustableImgDisplayTime ms later. If the
	 * button is already visible, only that timer is reset and no new animation starts. Hiding
	 * fades the button and sets it GONE when the animation ends.
	 */
	private void camAdjustableImgAnim(final boolean isShow) {
		if (isShow) {
			if (camAdjustableImg.getVisibility() == View.VISIBLE) {
				handler.removeCallbacks(camAdjustableImgTask);
			}
			handler.postDelayed(camAdjustableImgTask, camAdjustableImgDisplayTime);
			if (camAdjustableImg.getVisibility() == View.VISIBLE) return;
			camAdjustableImg.setVisibility(View.VISIBLE);
		}
		Animation anim = AnimationUtils.loadAnimation(this, isShow ? R.anim.alpha_open_anim : R.anim.alpha_close_anim);
		anim.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (!isShow) {
					camAdjustableImg.setVisibility(View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		camAdjustableImg.clearAnimation();
		camAdjustableImg.startAnimation(anim);
	}
	
	Runnable camAdjustableImgTask = new Runnable() {
		@Override
		public void run() {
			camAdjustableImgAnim(false);
		}
	};
	
	Runnable camArrowTask = new Runnable() {
		@Override
		public void run() {
			camArrowAnim(false);
		}
	};

	/**
	 * Same scheme for both arrows, keyed on the right arrow's visibility. It does nothing at all
	 * while the player is shrunk.
	 */
	private void camArrowAnim(final boolean isShow) {
		if (mjpgAdjustableInfo != null && mjpgAdjustableInfo.isShrink) return;
		if (isShow) {
			if (camRightImg.getVisibility() == View.VISIBLE) {
				handler.removeCallbacks(camArrowTask);
			}
			handler.postDelayed(camArrowTask, camAdjustableImgDisplayTime);
			if (camRightImg.getVisibility() == View.VISIBLE) return;
			camLeftImg.setVisibility(View.VISIBLE);
			camRightImg.setVisibility(View.VISIBLE);
		}
		Animation anim = AnimationUtils.loadAnimation(this, isShow ? R.anim.alpha_open_anim : R.anim.alpha_close_anim);
		anim.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (!isShow) {
					camLeftImg.setVisibility(View.GONE);
					camRightImg.setVisibility(View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		camLeftImg.startAnimation(anim);
		camRightImg.startAnimation(anim);
	}

	/**
	 * Sizes the player area from the screen width at a 0.68 ratio; a 1080-pixel-wide screen gives
	 * 734 pixels of height.
	 */
	private void createData() {
		displaymetrics = new DisplayMetrics();
		TrafficMapActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenW = displaymetrics.widthPixels;
		int screenH = (int)(screenW * 0.68f);
		mjpegView.setLayoutParams(new FrameLayout.LayoutParams(screenW, screenH));
		mapviewTopView.setLayoutParams(new LinearLayout.LayoutParams(screenW, screenH));
		camInfoMainView.setLayoutParams(new FrameLayout.LayoutParams(screenW, screenH));
		camPlayMainView.setLayoutParams(new FrameLayout.LayoutParams(screenW, screenH));
		mjpegTmpAnimView.setLayoutParams(new FrameLayout.LayoutParams(screenW, screenH));
		mjpgAdjustableInfo = new MjpgAdjustableInfo(screenW, screenH);
		mjpegView.setDisplayMode(8);
		
		/**
		 * 找出 Toast Msg 顯示位置
		 */
		toastTopYPos = (int)(screenH * 0.6f);
		// The top toast position is 60% of the player height (440 for a 734-pixel player), and the
		// center is half the screen height.
		toastCenterYPos = displaymetrics.heightPixels / 2;
		curCamViewToastYPos = toastTopYPos;
		curMapViewToastYPos = toastBottomYPos;

		// Both overlays need mapView, which is why createData runs from onMapReady. Marker and
		// traffic visibility start from the settings page's toggles.
		myLocationOverlay = new MyCustomizedLocationOverlay(this, mapView, onMyLocationOverlayListener);
		nodeMarkerOverlay = new NodeMarkerOverlay(this, mapView, roadCamGisData.getAllPoints(), onOverlayListener);
		nodeMarkerOverlay.createData();
		nodeMarkerOverlay.setShowCamPic(settingPageCtrl.camIconToggleBt.isChecked());
		nodeMarkerOverlay.setShowIcPic(settingPageCtrl.icIconToggleBt.isChecked());
		mapView.setTrafficEnabled(settingPageCtrl.googleIconToggleBt.isChecked());
		
		Intent intent = getIntent();
		fromRoadQuk = intent.getBooleanExtra(RoadCamConstants.PREFS_KEY_ROADQUK, false);
		
		// The first camera is chosen in this order: the node carried by the intent, the point
		// nearest the application's last location, then the last played node. A failing
		// nearest-point lookup is only logged.
		curCamNodeInfo = myApplication.getNodeInfoFromIntent(intent);
		if (curCamNodeInfo == null) {
			Location location = myApplication.getLastLocation();
			if (location != null) {
				try {
					RoutePoint[] nearestPoints = roadCamGisData.findNearestPoints(
						new GeoPoint(location.getLatitude(), location.getLongitude()), 1);
					if (nearestPoints.length == 1 && nearestPoints[0] != null) {
						curCamNodeInfo = nearestPoints[0];
					}
				} catch (Exception e) {
					Log.e(TAG, null, e);
				}
			}
		}
		
		if (curCamNodeInfo == null) {
			curCamNodeInfo = myApplication.getLastPlayNodeInfo();
		}
	}

	/**
	 * The map is requested asynchronously: the views are bound here, but setup that needs the map
	 * waits for onMapReady.
	 */
	private void findViews() {
		/**
		 * Google map
		 */
		SupportMapFragment fragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapView);
		fragment.getMapAsync(this);

		/**
		 * Custom views
		 */
		mapviewTopView = (LinearLayout) findViewById(R.id.mapviewTopView);
		my_location = (ImageView) findViewById(R.id.my_location);
		settingBt = (ImageView) findViewById(R.id.settingBt);
		hwVideoView = (HardwareVideoView)this.findViewById(R.id.hwVideoView);
		mjpegLayout = (ViewGroup) findViewById(R.id.mjpegLayout);
		mjpegView = (MjpegView) findViewById(R.id.mjpegView);
		webView = (WebView) findViewById(R.id.webView);
		camInfoView = (TextView) findViewById(R.id.camInfoView);
		camInfoView.setSelected(true);
		camProgressBar = (ProgressBar) findViewById(R.id.cam_progress);
		camInfoMainView = (FrameLayout) findViewById(R.id.camInfoMainView);
		camPlayMainView = (FrameLayout) findViewById(R.id.camPlayMainView);
		camAdjustableImg = (ImageView) findViewById(R.id.camAdjustableImg);
		camLeftImg = (ImageView) findViewById(R.id.camLeftImg);
		camRightImg = (ImageView) findViewById(R.id.camRightImg);
		mjpegTmpAnimView = (ImageView) findViewById(R.id.mjpegTmpAnimView);
		mjpegTmpAnimMaskView = (FrameLayout) findViewById(R.id.mjpegTmpAnimMaskView);
		
		roadCamModelBt = (ImageView) findViewById(R.id.roadCamModelBt);
		selectRoadBt = (ImageView) findViewById(R.id.selectRoadBt);
		selectRoadClose = (ImageView) findViewById(R.id.selectRoadClose);
		selectRoadClose1 = (ImageView) findViewById(R.id.selectRoadClose1);
		selectRoadView = (LinearLayout) findViewById(R.id.selectRoadView);
		quickSelectView = (ImageView) findViewById(R.id.quick_select);
		// Quick select starts in its selected state.
		quickSelectView.setSelected(true);
		roadSelector = (MixedItemsView) findViewById(R.id.roadSelector);
		mapRoadMixedItemsAdpator = new MapRoadMixedItemsAdpator(myApplication, quickSelectView, roadSelector);
		roadSelector.setAdpator(mapRoadMixedItemsAdpator);
	}
	
	/**
	 * Opens road camera mode on the given node and finishes this activity. CLEAR_TOP with
	 * SINGLE_TOP reuses an instance of the target already on the back stack, and the fromRoadQuk
	 * extra is passed on only when it is set.
	 */
	private void gotoRoadCam(RoutePoint nodeInfo) {
		Intent intent = new Intent(TrafficMapActivity.this, RoadCamModelActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (fromRoadQuk) {
			intent.putExtra(RoadCamConstants.PREFS_KEY_ROADQUK, fromRoadQuk);
		}
		if (nodeInfo != null) {
		    NodeInfoParcel parcel = new NodeInfoParcel();
			parcel.populate(nodeInfo);
			intent.putExtra(RoadCamConstants.PREFS_KEY_NODEINFO, parcel);
		}
		myApplication.soundPool.play(myApplication.sound_open_position, 0.2f, 0.2f, 1, 0, 1f);
		startActivity(intent);
		myApplication.setCurActivityName(null);
		finish();
	}
	
	/**
	 * Shrinks or expands the player by animating a still frame. The current picture is copied into
	 * mjpegTmpAnimView, which scales and slides between the two geometries while the mask view
	 * fades. The real player is hidden at the start and resized by mjpgViewAnimListener at the
	 * end, and sensor events pause meanwhile.
	 */
	private void mjpgViewAnim(boolean isShrink) {
		usdAgent.incTimesCounter(RoadCamUsdAgent.CID_MAP_CAM_ADJUSTABLE_CLICK_TIMES);
		CounterLogger.logCounter(TrafficMapActivity.this, GoogleAnalyticsEvent.APP_MAP_CAM_ADJUSTABLE_CLICK.name().toLowerCase());
		isConfirmExit = false;
		mjpgAdjustableInfo.setAdjustableStatus(isShrink);
		if (myLocationOverlay != null) {
			myLocationOverlay.setAcceptSensorEvent(false);
		}
		mjpegTmpAnimView.setImageBitmap(mjpegView.getCurPic());
		Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_close_anim);
		/*
		 * Animation set.
		 */
		AnimationSet as = new AnimationSet(false);
		// Scale and translate run for the fade's duration, so all three end together.
		// ScaleAnimation's default pivot is the top-left corner, which matches offsets given as
		// left and top positions.
		as.setDuration(alphaAnimation.getDuration());
		
		Animation scaleAnim = null;
		if (isShrink) {
			scaleAnim = new ScaleAnimation(1, mjpgAdjustableInfo.shrinkScale, 1, mjpgAdjustableInfo.shrinkScale);
		} else {
			scaleAnim = new ScaleAnimation(mjpgAdjustableInfo.shrinkScale, 1, mjpgAdjustableInfo.shrinkScale, 1);
		}
		Animation transAnim = new TranslateAnimation(mjpgAdjustableInfo.fromLeft,
													mjpgAdjustableInfo.toLeft,
													mjpgAdjustableInfo.fromTop,
													mjpgAdjustableInfo.toTop);
		as.addAnimation(scaleAnim);
		as.addAnimation(transAnim);
		as.setAnimationListener(mjpgViewAnimListener);
		mjpegTmpAnimView.clearAnimation();
		mjpegTmpAnimMaskView.clearAnimation();
		mjpegTmpAnimView.startAnimation(as);
		mjpegTmpAnimMaskView.startAnimation(alphaAnimation);
	}
	
	AnimationListener mjpgViewAnimListener = new AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			// Hides the real player, and sets mjpegTmpAnimView and the mask visible, then sets
			// mapviewTopView and the extra close button for the target state. When shrinking, the
			// arrows and their pending fade are dropped.
			mjpegTmpAnimMaskView.setVisibility(View.VISIBLE);
			mjpegTmpAnimView.setVisibility(View.VISIBLE);
			camPlayMainView.setVisibility(View.GONE);
			selectRoadClose1.setVisibility(mjpgAdjustableInfo.isShrink ? View.VISIBLE : View.GONE);
			mapviewTopView.setVisibility(mjpgAdjustableInfo.isShrink ? View.GONE : View.VISIBLE);
			if (mjpgAdjustableInfo.isShrink) {
				camInfoMainView.setVisibility(View.GONE);
			}
			if (mjpgAdjustableInfo.isShrink) {
				if (camRightImg.getVisibility() == View.VISIBLE) {
					handler.removeCallbacks(camArrowTask);
				}
				camLeftImg.setVisibility(View.GONE);
				camRightImg.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Applies the final size to mjpegView and the position as left and top margins on
			// camPlayMainView; a shrunk frame is 469×319 at (shrinkLeft, shrinkTop).
			FrameLayout.LayoutParams lp = (LayoutParams) mjpegView.getLayoutParams();
			lp.width = mjpgAdjustableInfo.width;
			lp.height = mjpgAdjustableInfo.height;
			mjpegView.setLayoutParams(lp);
			
			lp = (LayoutParams) camPlayMainView.getLayoutParams();
			lp.width = mjpgAdjustableInfo.width;
			lp.height = mjpgAdjustableInfo.height;
			lp.gravity = Gravity.LEFT;
			lp.leftMargin = mjpgAdjustableInfo.toLeft;
			lp.topMargin = mjpgAdjustableInfo.toTop;
			camPlayMainView.setLayoutParams(lp);
			// The adjust button's selected state mirrors isShrink, and its click handler reads
			// that state to toggle.
			camAdjustableImg.setSelected(mjpgAdjustableInfo.isShrink);
			if (myLocationOverlay != null) {
				myLocationOverlay.setAcceptSensorEvent(true);
			}
			if (!mjpgAdjustableInfo.isShrink) {
				camInfoMainView.setVisibility(View.VISIBLE);
			}
			camPlayMainView.setVisibility(View.VISIBLE);
			mjpegTmpAnimView.setVisibility(View.GONE);
			mjpegTmpAnimMaskView.setVisibility(View.GONE);
			// The camera view's toast position becomes toastBottomYPos when shrunk and
			// toastTopYPos when expanded.
			curCamViewToastYPos = mjpgAdjustableInfo.isShrink ? toastBottomYPos : toastTopYPos;
			curMapViewToastYPos = mjpgAdjustableInfo.isShrink ? toastBottomYPos : toastBottomYPos;
			// The arrows come back only when expanded; the adjust button always comes back and
			// restarts its fade timer.
			if (!mjpgAdjustableInfo.isShrink) {
				camArrowAnim(true);
			}
			camAdjustableImgAnim(true);
		}
	};

	@SuppressWarnings("deprecation")
	@SuppressLint("WrongConstant")
	private void mockProvider() {
		// Replays a recorded track only with fine location permission, and only if
		// roadcam/mockTrack.data exists under external storage; a test GPS provider then feeds its
		// points every 1000 ms. Any failure is logged and leaves mockLocationProvider null, so
		// onDestroy skips its cleanup.
		if (!PermissionHelper.isPermissionGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			return;
		}
		try {
			File trackFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/roadcam/mockTrack.data");
			if (trackFile.isFile()) {
				mockLocationProvider = new MockLocationProvider(locationManager,
						                                        LocationManager.GPS_PROVIDER,
						                                        trackFile);
				try {
					// A failure here is ignored, so enabling and starting the provider still run.
					locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false, 
							false, false, true, true, true, 
							0, 5);
				} catch (Exception ex) {
				}
				locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
				mockLocationProvider.setDelayMillis(1000);
				mockLocationProvider.start();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to start mock loaction provider", ex);
			mockLocationProvider = null;
		}
	}

	/**
	 * The single entry point for playing a camera. isAnimation and isScrollTo go only to the
	 * marker overlay's highlight, and a null node is ignored.
	 */
	private void playCam(final RoutePoint camNodeInfo, final boolean isAnimation, final boolean isScrollTo) {
		if (camNodeInfo == null) {
			return;
		}
		isConfirmExit = false;
		/*
		 * 判斷是否要重新撥放，以下狀況才允許重新播放：
		 * 1. 前次播簽節點與現次播放節點不同
		 * 2. 前次播放至此已經超過 2 秒鐘
		 */
		if (!((curCamNodeInfo == camNodeInfo) && 
			  (curCamPlayingInfo != null) && 
			  (System.currentTimeMillis() - curCamPlayingInfo.startPlayingTime) < 2000)) {
			
			// Compared by reference: tapping the same marker 1.5 s after it started does nothing,
			// while at 2.5 s, or with a different node object, everything below runs again.
			camProgressBar.setVisibility(View.GONE);
			curCamNodeInfo = camNodeInfo;
			
			/* 找出 route 會使用到的資訊 */
			Path pathInfo = roadCamGisData.findPath(curCamNodeInfo.routeId);
			final String displayInfo;
			String pathId = pathInfo.pathId;
			byte pathType = pathInfo.type;
			// Records the node as this path's position for the road selector.
			roadCamNodePos.put(pathId, curCamNodeInfo);
			StringBuilder displayInfoSb = new StringBuilder();
			String tmpStr;
			// Path type 4 uses the group name plus the node name after its first "$" ("A$B" gives
			// "B"). Other types use a road-class prefix for types 1 to 3, then the path id
			// lowercased, with each "a" replaced by R.string.a and the first character dropped
			// ("X3A" gives "3" plus that string), then the direction, the name and the km suffix.
			if (pathType == 4) {
				displayInfoSb.append(roadCamGisData.findGroup(camNodeInfo.routeId).name + " ");
				tmpStr = camNodeInfo.name;
				int i = tmpStr.indexOf("$");
				if (i != -1) tmpStr = tmpStr.substring(i + 1);
			} else {
				String pathName = pathInfo.pathId.toLowerCase().replaceAll("a", getString(R.string.a));
				pathName = pathName.substring(1);
				if(pathType == 1) {
					displayInfoSb.append(getString(R.string.highway));
				}else if(pathType == 2) {
					displayInfoSb.append(getString(R.string.freeway));
				}else if(pathType == 3) {
					displayInfoSb.append(getString(R.string.province));
				}
				displayInfoSb.append(pathName).append(' ');
				displayInfoSb.append(camNodeInfo.getDirName()).append(' ');
				displayInfoSb.append(camNodeInfo.name).append(' ');
				tmpStr = getString(R.string.km);
			}
			displayInfoSb.append(tmpStr);
			
			displayInfo = displayInfoSb.toString();
			camInfoView.setText(displayInfo);
			camInfoView.setTextColor(0xff72f6f8);
			
			if (curCamPlayingInfo == null) {
				curCamPlayingInfo = new MapModelCamPlayingInfo();
			}
			
			curCamPlayingInfo.pathInfo = pathInfo;
			curCamPlayingInfo.displayInfo = displayInfo;
			// Each accepted play restarts the window: 120,000 ms of play time and one error retry.
			curCamPlayingInfo.startPlayingTime = System.currentTimeMillis();
			curCamPlayingInfo.retryTimes = 1;  // 發生錯誤重試次數
			curCamPlayingInfo.keepPlayingTime = CAM_PLAY_TIME;
			
			/* 找出此 route 該有的 node list，判斷是否不同若不同則重新更新並將 selectedIndex 找出 */
			RoutePoint[] nodes = roadCamGisData.getRoutePoints(pathId);
			// setNodeInfos runs only for a new array. The next line sets nodeInfo either way, so
			// with the same array the earlier selectedIndex is kept.
			if (nodes != curCamPlayingInfo.nodeInfos) {
				curCamPlayingInfo.setNodeInfos(nodes, camNodeInfo);
				if (nodeMarkerOverlay != null) {
					nodeMarkerOverlay.setSpecialCamNodeInfos(nodes);
				}
			}
			curCamPlayingInfo.nodeInfo = camNodeInfo;
			
			if (nodeMarkerOverlay != null) {
				nodeMarkerOverlay.setPlayCamNodeInfo(camNodeInfo, isAnimation, isScrollTo);
			}
			// The road selector follows the new path only while it is open.
			if (selectRoadBt.isSelected()) {
				mapRoadMixedItemsAdpator.setPathInfo(pathInfo);
			}
			
			/* 開始播放 */
			playCctv(curCamPlayingInfo);
		}
	}
	
	private void playCctv(MapModelCamPlayingInfo info) {
		final RoutePoint camInfo = info.nodeInfo;
		// resolveName returns the protocol type in slot 0 and the URL in slot 1.
		Object[] objs = roadCamGisData.resolveName(camInfo);
		int protocolType = (Integer)objs[0];
		String camUrl = (String)objs[1];
		// All three players are stopped, any earlier stream task cancelled (so a slower earlier
		// request cannot start its stream in place of this one) and the web page blanked before
		// one is chosen. Protocol type 5 uses hwVideoView, 4 uses webView, and anything else
		// streams MJPEG through GetLiveStreamTask.
		if (curGetLiveStreamTask != null) {
			curGetLiveStreamTask.cancel(true);
		}
		hwVideoView.stopPlayback();
		mjpegView.stopPlayback();
		webView.loadData(null, "text/html", "utf-8");
		if (protocolType == 5) {
			hwVideoView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			mjpegLayout.setVisibility(View.GONE);
			
			// The spinner stays until onPrepared or the error listener hides it.
			camProgressBar.setVisibility(View.VISIBLE);
			hwVideoView.setBackgroundColor(Color.BLACK);
			hwVideoView.requestFocus();
			hwVideoView.setVideoURI(Uri.parse(camUrl));
		} else if (protocolType == 4) {
			hwVideoView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			mjpegLayout.setVisibility(View.GONE);
			webView.loadUrl(camUrl);
		} else {
			hwVideoView.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			mjpegLayout.setVisibility(View.VISIBLE);
			
			// From HONEYCOMB on, the thread pool lets a new lookup run without queuing behind a
			// cancelled one on the default serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				curGetLiveStreamTask = new GetLiveStreamTask(info.displayInfo).executeOnExecutor(
						                                      AsyncTask.THREAD_POOL_EXECUTOR, camInfo);
			} else {
				curGetLiveStreamTask = new GetLiveStreamTask(info.displayInfo).execute(camInfo);
			}
		}
	}
	
	/**
	 * Resolves the camera's frame source off the main thread and starts MJPEG playback with it
	 * when it succeeds.
	 */
	private class GetLiveStreamTask extends AsyncTask <RoutePoint, Exception, FrameSource> {
		RoutePoint camInfo;
		String camInfoViewText;
		
		public GetLiveStreamTask(String camInfoViewText) {
			this.camInfoViewText = camInfoViewText;
		}
		
		@Override
		public void onPreExecute() {
			camProgressBar.setVisibility(View.VISIBLE);
			mjpegView.stopPlayback();
		}

		@Override
		protected FrameSource doInBackground(RoutePoint... camInfos) {
			if (isCancelled()) return null;
			
			camInfo = camInfos[0];
			Object[] objs = null;
			try {
				objs = roadCamGisData.resolveName(camInfo);
			} catch (Exception e) {
				return null;
			}
			
			// A failure with protocol type 2 retries with resolveUrl's other source data. Any
			// other failure is published to the UI and ends with null. A cancelled task leaves the
			// loop and returns null.
			while (true) {
				int protocolType = -1;
				try {
					if (isCancelled()) break;
					protocolType = (Integer)objs[0];
					String camUrl = (String)objs[1];
					return NetworkApi.get().getCamSource(protocolType, camUrl);
				} catch (Exception e) {
					if (protocolType == 2) {
						// 改用另一組來源資訊重試
						objs = roadCamGisData.resolveUrl(camInfo);
					} else {
						publishProgress(e);
						break;
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Exception... exceptions) {
			// Replaces the caption with error text unless the task was cancelled.
			if (isCancelled()) return;
			Exception e = exceptions[0];
			camInfoView.setText(getString(R.string.cannInfo4));
			camInfoView.setTextColor(Color.WHITE);
		}

		@Override
		public void onPostExecute(FrameSource frameSource) {
			// A late result from a cancelled task is stopped here and does not touch
			// curGetLiveStreamTask, which may already hold a newer task.
			if (isCancelled()) {
				if (frameSource != null) {
					frameSource.stop();
				}
				return;
			}
			if (frameSource != null) {
				mjpegView.startPlayback(frameSource, CAM_PLAY_TIME);
				// Restores the caption captured when the task was created, in white, replacing any
				// error text from a failed attempt.
				if (camInfoViewText != null) {
					camInfoView.setText(camInfoViewText);
					camInfoView.setTextColor(Color.WHITE);
				}
			} else {
				// On failure the spinner is hidden here; on success the player's onStartPlaying
				// hides it.
				camProgressBar.setVisibility(View.GONE);
			}
			curGetLiveStreamTask = null;
		}

		@Override
		protected void onCancelled(FrameSource frameSource) {
			// A cancelled task ends here instead of in onPostExecute, which stops its source.
			onPostExecute(frameSource);
		}
	}
	
	/**
	 * Saves the playing road and camera ids, skipping RecordItem nodes and nodes with a zero
	 * latitude or longitude. commit() writes synchronously on the calling thread.
	 */
	private void saveLastRoadAndCam() {
		if (curCamNodeInfo == null) return;
		if (curCamPlayingInfo == null) return;
		if (curCamNodeInfo instanceof RecordItem) {
			return;
		}
		if (curCamNodeInfo.lat == 0 || curCamNodeInfo.lng == 0) {
			return;
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(RoadCamConstants.PREFS_KEY_LAST_ROAD_ID, curCamPlayingInfo.pathInfo.pathId);
		editor.putString(RoadCamConstants.PREFS_KEY_LAST_CAM_ID, curCamNodeInfo.id);
		editor.commit();
	}
	
	/**
	 * Slides the road selector in or out, with sensor events paused until the slide ends. Opening
	 * needs a camera to have played, since the adapter is pointed at the playing path. Closing
	 * keeps the panel on screen during the slide and only then closes the adapter and hides it.
	 */
	private void selectRoadViewAnim(final boolean isOpen) {
		selectRoadBt.setSelected(isOpen);
		
		if (myLocationOverlay != null) {
			myLocationOverlay.setAcceptSensorEvent(false);
		}
		
		if (isOpen) {
			selectRoadView.setVisibility(View.VISIBLE);
			selectRoadClose.setVisibility(View.VISIBLE);
			mapRoadMixedItemsAdpator.setPathInfo(curCamPlayingInfo.pathInfo);
		}
		
		Animation leftLayoutAnim = AnimationUtils.loadAnimation(this, isOpen ? R.anim.select_road_open_anim : R.anim.select_road_close_anim);
		Animation alphaAnimation = AnimationUtils.loadAnimation(this, isOpen ? R.anim.alpha_open_anim : R.anim.alpha_close_anim);
		leftLayoutAnim.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (myLocationOverlay != null) {
					myLocationOverlay.setAcceptSensorEvent(true);
				}
				if (!isOpen) {
					mapRoadMixedItemsAdpator.close();
					selectRoadView.setVisibility(View.GONE);
					selectRoadClose.setVisibility(View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		selectRoadView.clearAnimation();
		selectRoadView.startAnimation(leftLayoutAnim);

		// The close button fades only when camInfoMainView is visible, which holds while the
		// player is expanded.
		if (camInfoMainView.getVisibility() == View.VISIBLE) {
			selectRoadClose.startAnimation(alphaAnimation);
		}
	}
	
	/**
	 * A density of 2.0 or more uses the level as given, and lower densities use one less. For
	 * example, "16" gives 16 at density 3 and 15 at density 1.5. A value that cannot be parsed
	 * leaves both levels unchanged. All properties then go to the location overlay, so createData
	 * must have run first.
	 */
	private void setDynaConfig(Properties props) {
		try {
			String originalZoomLevelProp = props.getProperty("originalZoomLevel");
			if (originalZoomLevelProp != null) {
				originalZoomLevel = Integer.parseInt(originalZoomLevelProp);
				defaultZoomLevel = getResources().getDisplayMetrics().density >= 2.0 ?
						originalZoomLevel : (originalZoomLevel - 1);
			}
		} catch (Exception e) {
		}
		myLocationOverlay.setDynaConfig(props);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setListeners() {
		mjpegView.setOnErrorListener(mjpegOnErrorListener);
		mjpegView.setOnTouchListener(mjpegViewOnTouchListener);
		webView.setOnTouchListener(mjpegViewOnTouchListener);
		hwVideoView.setOnTouchListener(mjpegViewOnTouchListener);
		// A long press on the MJPEG view enters road camera mode through the same handler as its
		// button.
		mjpegView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ocl.onClick(roadCamModelBt);
				return true;
			}
		});
		my_location.setOnClickListener(ocl);
		settingBt.setOnClickListener(ocl);
		roadCamModelBt.setOnClickListener(ocl);
		selectRoadBt.setOnClickListener(ocl);
		selectRoadClose.setOnClickListener(ocl);
		selectRoadClose1.setOnClickListener(ocl);
		quickSelectView.setOnClickListener(ocl);
		camAdjustableImg.setOnClickListener(ocl);
		camLeftImg.setOnClickListener(ocl);
		camRightImg.setOnClickListener(ocl);
		mapRoadMixedItemsAdpator.setOnMapRoadAdpatorListener(onMapRoadListener);
		WebSettings webSettings = webView.getSettings();
		// JavaScript and playback without a user gesture are enabled for the web player used by
		// protocol type 4.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webView.setBackgroundColor(Color.BLACK);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				camProgressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				camProgressBar.setVisibility(View.VISIBLE);
				camInfoView.setTextColor(Color.WHITE);
				super.onPageStarted(view, url, favicon);
			}
			
			// On a load error the page is blanked.
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
				webView.loadData(null, "text/html", "utf-8");
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		hwVideoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "onError! what=" + what + ", extra=" + extra);
				camInfoView.setTextColor(Color.RED);
				camProgressBar.setVisibility(View.GONE);
				return true;
			}
		});
		hwVideoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				hwVideoView.setBackgroundColor(Color.TRANSPARENT);
				camProgressBar.setVisibility(View.GONE);
				hwVideoView.start();
			}
		});
		// Returning true stops the map's default centering and info window on a marker tap. Group
		// markers zoom in one level at the group's position, and playable nodes play as they do
		// from the overlay.
		mapView.setOnMarkerClickListener(new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Object obj = marker.getTag();
				if (obj instanceof CamGroupMarkerData.CamGroupMarker) {
					int curZoomLevel = nodeMarkerOverlay.getCurZoomLevel() + 1;
					CamGroupMarkerData.CamGroupMarker groupMarker = (CamGroupMarkerData.CamGroupMarker)obj;
					mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(groupMarker.lat, groupMarker.lng), curZoomLevel));
				} else if (obj instanceof RoutePoint) {
					RoutePoint routePoint = (RoutePoint)obj;
					switch (routePoint.type) {
					case 11:
					case 18:
					case 17:
					case 16:
						if (my_location.isSelected()) {
							ocl.onClick(my_location);
						}
						usdAgent.incTimesCounter(RoadCamUsdAgent.CID_MAP_CAM_CLICK_TIMES);
						CounterLogger.logCounter(TrafficMapActivity.this, GoogleAnalyticsEvent.APP_MAP_CAM_CLICK.name().toLowerCase());
						playCam(routePoint, true, true);
						break;
					}
				}
				return true;
			}
		});
		mapView.setOnCameraIdleListener(new OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				// The zoom is truncated, so at 14.7 both overlays redraw for level 14. The touch
				// flag set when a gesture starts is cleared once the camera settles.
				int zoomLevel = (int)mapView.getCameraPosition().zoom;
				myLocationOverlay.setTouchMapView(false);
				nodeMarkerOverlay.drawMarker(zoomLevel);
				myLocationOverlay.drawMarker(zoomLevel);
			}
		});
		mapView.setOnCameraMoveStartedListener(new OnCameraMoveStartedListener() {
			@Override
			public void onCameraMoveStarted(int reason) {
				if (reason == OnCameraMoveStartedListener.REASON_GESTURE) {  // 使用者手動移動地圖
					myLocationOverlay.setTouchMapView(true);
				}
			}
		});
		// Every marker uses the no_info_window layout as its whole info window, so getInfoContents
		// is never reached.
		mapView.setInfoWindowAdapter(new InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker arg0) {
				return getLayoutInflater().inflate(R.layout.no_info_window, null);
			}
			
			@Override
			public View getInfoContents(Marker arg0) {
				return null;
			}
		});
	}
	
	/**
	 * Starts optional track recording and hands the recorder to the location overlay; on failure
	 * it logs and leaves trackRecorder null.
	 */
	private void trackRecorder() {
		try {
			trackRecorder = new TrackRecorder(this);
			myLocationOverlay.setTrackRecorder(trackRecorder);
		} catch (Exception ex) {
			Log.e(TAG, "Failed trackRecoder", ex);
			trackRecorder = null;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this); 
		myApplication = (MyApplication)getApplication();
		// Initializes the application once, before its data and agents are read below.
		if (!myApplication.isInit) {
			myApplication.init();
		}
		// The app message shows only when no current activity name is recorded; this activity then
		// records its own name.
		if (myApplication.getCurActivityName() == null) {
			myApplication.showAppMessage(this);
		}
		myApplication.setCurActivityName(RoadCamConstants.MODEL_TRAFFIC_MAP_ACTIVITY);

		roadCamGisData = myApplication.getRoadCamGisData();
		usdAgent = (RoadCamUsdAgent)myApplication.getUsageSessionDataAgent();
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		settingPageCtrl = new SettingPageCtrl(this, settingCtrlCallback);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		usdAgent.incTimesCounter(RoadCamUsdAgent.CID_TRAFFIC_MAP_ENTER_TIMES);
		CounterLogger.logCounter(this, GoogleAnalyticsEvent.APP_MAP_ENTER_TIMES.name().toLowerCase());
		
		/*
		 * Zoom level
		 */
		defaultZoomLevel = getResources().getDisplayMetrics().density >= 2.0 ?
				originalZoomLevel : (originalZoomLevel - 1);
		
		// defaultZoomLevel was just set from the built-in 15 (14 below density 2.0), and
		// setDynaConfig may replace it in onMapReady.
		findViews();
		// The guide for model type 2 opens on top while the first-open preference is true or
		// absent.
		if (sharedPreferences.getBoolean(RoadCamConstants.PREFS_KEY_FIRST_OPEN_MAP_MODEL, true)) {
			startActivity(new Intent(this, GuideActivity.class).putExtra(RoadCamConstants.PREFS_KEY_GUIDE_MODEL_TYPE, 2));
		}
		// Location updates start in onResume only once one of the location permissions is granted.
		PermissionHelper.requestPermissions(this, MyApplication.PERMISSIONS);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);
		return true;
	}

}
