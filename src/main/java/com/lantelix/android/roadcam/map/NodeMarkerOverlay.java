/*
 * Places camera and station markers on a Google map from a fixed array of route points, switching
 * between clustered group markers and single markers by zoom level. createData runs once on a
 * background thread: it splits the points into camera and station lists, builds one
 * CamGroupMarkerData per zoom level from the coordinate table, then reports back through
 * OnOverlayListener. drawMarker is called for each zoom or pan. It removes every marker it placed
 * before and redraws only those inside a slightly widened visible region. setPlayCamNodeInfo and
 * setSpecialCamNodeInfos choose which cameras get the playing or special icon, and the
 * current*MarkerList fields hold what the next redraw must remove.
 */
package com.lantelix.android.roadcam.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import app.route.model.RoutePoint;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lantelix.android.roadcam.R;
import com.lantelix.android.roadcam.map.CamGroupMarkerData.CamGroupMarker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NodeMarkerOverlay {
	protected static final String TAG = "NodeMarkerOverlay";
	
	/**
	 * These values select the icon set in getCamMarkerIcon, and any other value there yields a
	 * null icon.
	 */
	public static final int CAM_TYPE_DEFAULT = 1;
	public static final int CAM_TYPE_SPECIAL = 2;
	public static final int CAM_TYPE_PLAY = 3;
	
	/**
	 * This is the lowest zoom that shows any markers: drawMarker draws nothing below it, and row i
	 * of camGroupMarkerGps becomes the group layout for zoom groupCamMinZoomLevel + i.
	 */
	private static int groupCamMinZoomLevel = 5;
	/**
	 * Each row is a list of "lat, lng" strings handed to CamGroupMarkerData. With eight rows and a
	 * base of 5, zooms 5 through 12 show groups and higher zooms show single cameras. Rows grow
	 * denser as the index rises, from one center in the first row to many in the last.
	 */
	private static String[][] camGroupMarkerGps = {
		{"23.681682, 120.957232"},
		{"25.027287, 121.572020", "22.229500, 120.796994"},
		{"25.027287, 121.572020", "22.229500, 120.796994", "23.797734, 120.919663"},
		{"25.027287, 121.572020", "22.229500, 120.796994", "24.403762, 120.744904", "23.285515, 120.307678", "23.713226, 121.468046"},
		{"25.019816, 121.184899", "24.950109, 121.805627", "24.685859, 120.921228", "24.585996, 121.800134", "24.289157, 120.686661", "24.170712, 121.621506", "23.939976, 120.591638", "23.733968, 121.426599", "23.532670, 120.355432", "23.295751, 121.305749", "23.048300, 120.311486", "22.780137, 121.042077", "22.414995, 120.663049"},
		{"25.267052,121.565094", "25.06321,121.19705", "25.039572,121.528015", "25.015928,121.90567", "24.846565,121.01715", "24.69943,121.36734", "24.801695,121.7807", "24.589588,120.8963", "24.487148,121.79581", "24.332083,120.73151", "24.250721,121.131134", "24.20689,121.665344", "24.043955,120.60379", "23.984999,121.00067", "23.958647,121.59256", "23.743868,120.40054", "23.722498,120.8551", "23.68729,121.48682", "23.44435,120.3154", "23.434269,120.785065", "23.373774,121.40991", "23.130257,120.217896", "23.117628,120.705414", "23.086048,121.30005", "22.802769,120.29617", "22.804035,120.66147", "22.788843,121.13663", "22.46434,120.52826", "22.470686,120.93338", "22.205206,120.756226", "21.934128,120.81528"},
		{"25.26581,121.57127", "25.170145,121.46347", "25.17263,121.671524", "25.090574,121.37558", "25.064453,121.51703", "25.068186,121.652985", "25.095549,121.76903", "25.047037,121.20735", "24.986681,121.32202", "24.9512,121.49986", "24.96116,121.6832", "25.025885,121.90567", "24.974232,121.10985", "24.900763,121.225204", "24.882076,121.37695", "24.874601,121.761475", "24.936256,121.87889", "24.868372,121.012344", "24.80637,121.19705", "24.688824,121.38382", "24.603323,121.51909", "24.679466,121.63788", "24.751196,121.78688", "24.612688,121.83975", "24.739971,120.95261", "24.72251,121.091995", "24.639528,120.82283", "24.574602,120.94025", "24.505268,120.791245", "24.39901,120.668335", "24.377121,120.84686", "24.267624,120.58594", "24.27451,120.74455", "24.15991,120.866776", "24.21691,121.02951", "24.260736,121.1998", "24.190605,121.346054", "24.188726,121.49574", "24.1455,121.64818", "24.468401,121.80679", "24.31206,121.75049", "24.146753,120.52139", "24.14926,120.701294", "23.995035,120.40878", "24.002563,120.739746", "23.988762,120.94437", "24.040194,121.14349", "23.986252,121.59531", "23.828064,120.48569", "23.966175,120.56946", "23.833088,120.29617", "23.82932,120.70267", "23.795397,120.90454", "23.84188,121.548615", "23.688547,120.21927", "23.681002,120.38818", "23.655846,120.57495", "23.631943,120.89218", "23.495996,120.24399", "23.503551,120.44861", "23.436789,120.60585", "23.307577,120.20691", "23.30947,120.42114", "23.222418,120.69443", "23.25018,120.99106", "23.146673,120.48981", "23.123312,120.27626", "22.905273,120.30167", "22.9546,120.52757", "22.791374,120.60379", "22.77998,120.42801", "22.665977,120.32913", "23.116365,121.18469", "23.674713,121.48132", "23.465765,121.4415", "23.272888,121.36734", "23.001379,121.29318", "22.804035,121.14624", "22.59753,120.97046", "22.589922,120.53375", "22.390715,120.59143", "22.215378,120.77545", "22.40976,120.910034", "21.97234,120.789185"},
		{"25.2863,121.5699", "25.219229,121.640625", "25.177292,121.43532", "25.047659,121.51634", "25.051702,121.32374", "25.058855,121.415405", "25.059477,121.60904", "25.099901,121.69968", "25.117311,121.791", "25.048903,121.20941", "24.931898,121.35361", "24.96365,121.436005", "24.959915,121.54518", "24.974855,121.66809", "24.919445,121.73195", "24.854042,121.78276", "25.096792,121.90292", "24.996637,121.95099", "24.913218,121.87134", "24.761173,121.78139", "24.665115,121.80542", "24.60582,121.84662", "24.530884,121.85623", "24.460276,121.80542", "24.385252,121.78276", "24.322697,121.75392", "24.253225,121.71272", "24.196869,121.65573", "24.124823,121.636505", "24.17244,121.556854", "24.198748,121.47308", "24.179956,121.38725", "24.175571,121.296616", "24.257607,121.24649", "24.247591,121.13182", "24.21503,121.028824", "24.161163,120.856476", "24.171186,120.96153", "24.114796,121.22658", "24.063393,121.16547", "24.004444,121.09268", "23.977468,120.987625", "23.979351,120.88806", "23.990017,120.79468", "24.013226,120.69786", "25.012817,121.26846", "24.952444,121.214905", "24.900139,121.15036", "25.008461,121.087875", "24.974855,121.13045", "24.895157,121.26572", "24.844072,121.19705", "24.830364,121.32683", "24.79671,121.12564", "24.725628,121.100235", "24.758055,120.987625", "24.84781,121.016464", "24.88706,121.083755", "24.700054,120.90248", "24.633911,120.84755", "24.611439,120.95604", "24.69132,121.01372", "24.576475,120.76103", "24.555866,120.84137", "24.539003,120.92514", "24.50027,120.79811", "24.457775,120.877075", "24.504644,120.70747", "24.417767,120.68001", "24.404636,120.77133", "24.374619,120.84549", "24.338339,120.6752", "24.28202,120.81871", "24.270754,120.75348", "24.270754,120.69031", "24.307053,120.60242", "24.243834,120.55229", "24.20188,120.651855", "24.139235,120.68619", "24.093485,120.60928", "24.163044,120.526886", "24.06214,120.52414", "23.981234,120.50491", "23.943586,120.574265", "23.96994,120.64705", "23.888977,120.49255", "23.899021,120.70473", "23.804821,120.699234", "23.767122,120.6031", "23.6766,120.586624", "23.667795,120.455475", "23.68666,120.29823", "23.578463,120.51796", "23.48592,120.49667", "23.535032,120.41016", "23.368101,120.4335", "23.443089,120.59143", "23.460728,120.69168", "23.501034,120.79399", "24.002563,121.60904", "23.838114,121.58844", "23.849419,121.507416", "23.590418,121.519775", "23.725012,121.55411", "23.733812,121.43051", "23.56147,121.37421", "23.459467,121.4978", "23.44435,121.35361", "23.349821,121.46484", "23.317036,121.30966", "23.248917,121.40854", "23.180763,121.25198", "23.116997,121.39137", "22.979889,121.311035", "23.05067,121.16684", "22.921717,121.13869", "22.87934,121.22864", "22.78631,121.081696", "22.764153,121.15517", "22.690052,121.04668", "22.598164,120.997925", "22.512556,120.956726", "22.407854,120.91484", "22.321495,120.88806", "22.244616,120.83656", "22.209656,120.72258", "22.291002,120.651855", "23.420408,120.359344", "23.332169,120.305786", "23.271627,120.38269", "23.358646,120.61203", "23.218632,120.55298", "23.170664,120.35248", "23.235037,120.244675", "23.126469,120.455475", "23.064571,120.32364", "23.15425,120.233", "23.082258,120.23712", "23.015917,120.23918", "22.981153,120.32364", "22.94132,120.24948", "22.87491,120.27695", "22.875542,120.36827", "22.850868,120.49736", "22.790743,120.428696", "22.746422,120.49805", "22.694487,120.5571", "22.627321,120.53375", "22.572803,120.53444", "22.594994,120.44037", "22.598164,120.34012", "22.679283,120.30922", "22.747688,120.363464", "22.80087,120.2948", "22.513191,120.39711", "22.461802,120.539246", "22.48528,120.467834", "22.385,120.596924", "23.789114,120.476074", "25.114824,121.50398", "25.145285,121.39755", "25.261463,121.4875", "25.182573,121.539", "25.17636,121.70242", "25.117311,121.27945", "24.933144,120.9993", "24.72251,121.35567", "24.64889,121.4415", "24.6414,121.57677", "24.668234,121.68732", "24.725628,121.23413", "24.819147,120.92239", "24.056496,120.42938", "23.975588,120.3463", "23.887722,120.29823", "23.795397,120.22476", "23.693577,120.18082", "23.567764,120.29892", "23.456318,120.16502", "23.48088,120.25635", "23.585384,120.15747", "23.60678,120.65048", "23.874537,120.91141", "23.807962,120.8345", "23.789114,121.002045", "23.69735,120.856476", "23.601746,120.88806", "23.513626,120.89905", "23.142885,121.0968", "23.23062,121.00891", "23.28298,120.90523", "23.139097,120.737", "22.93816,120.64636", "23.070889,120.56671", "22.81796,120.60791", "22.96851,120.48981", "23.324602,120.154724", "23.846907,120.38132", "23.786602,120.355225", "23.349821,120.230255", "23.13531,120.13275", "23.246393,120.13138", "23.043089,120.14923", "23.221786,120.803604", "23.048143,120.66559", "23.252703,120.69443", "24.357105,121.32477", "24.4759,121.41266", "24.578348,121.47995", "21.944319,120.79605", "22.104727,120.85373", "22.074186,120.72327"},
	};
	
	/**
	 * Callbacks to the owner. onCreateDataFinish receives the filtered camera and station lists
	 * from the createData worker thread, and onClickMarker takes a single point.
	 */
	interface OnOverlayListener {
		void onCreateDataFinish(List<RoutePoint> camNodeInfos , List<RoutePoint> icNodeInfos);
		void onClickMarker(RoutePoint nodeInfo);
	}
	
	private Context context;
	private GoogleMap mapView;
	private OnOverlayListener onOverlayListener;
	private RoutePoint[] nodeInfos;
	
	/**
	 * Set only by createData, so it stays null until then, and the draw methods return early while
	 * it is null.
	 */
	private List<RoutePoint> camNodeInfos;
	private List<RoutePoint> icNodeInfos;
	
	private RoutePoint playCamNodeInfo; // 播放影像的路口資訊
	/**
	 * Its contents are replaced by setSpecialCamNodeInfos. A camera matching an entry on both
	 * routeId and id gets the special icon.
	 */
	private List<RoutePoint> specialCamNodeInfos = new ArrayList<RoutePoint>();
	
	private boolean isShowIcPic = false; // 預設為不顯示場站標記
	private boolean isShowCamPic = true; // 預設為顯示攝影機標記
	
	/**
	 * Updated on every drawMarker call, even when nothing is drawn, and used as the key into
	 * camGroupMarkerDataMap by the draw and camera-move methods.
	 */
	private int curZoomLevel = TrafficMapActivity.defaultZoomLevel; // 目前畫面zoom等級
	/**
	 * Markers currently on the map, kept so drawMarker can remove them before each redraw;
	 * preDrawMarker changes the icons of the camera list in place.
	 */
	private List<Marker> curGroupMarkerList = new ArrayList<Marker>();
	private List<Marker> curIcMarkerList = new ArrayList<Marker>();
	private List<Marker> curCamMarkerList = new ArrayList<Marker>();
	/**
	 * Maps a zoom level to its group layout. It is empty until createData fills it, so before then
	 * every zoom at or above the minimum takes the single-camera path.
	 */
	private Map<Integer, CamGroupMarkerData> camGroupMarkerDataMap = new HashMap<Integer, CamGroupMarkerData>();
	
	/**
	 * Each pair holds two variants chosen by RoutePoint.isReverse: the 1 icon when it returns
	 * true, the 2 icon otherwise.
	 */
	private BitmapDescriptor cam1Bmp, cam2Bmp;
	private BitmapDescriptor specialCam1Bmp, specialCam2Bmp;
	private BitmapDescriptor playCam1Bmp, playCam2Bmp;
	
    /**
     * Only stores references and loads the six marker icons; no marker is drawn until createData
     * and drawMarker run.
     */
    public NodeMarkerOverlay(Context context, GoogleMap mapView, RoutePoint[] nodeInfos, OnOverlayListener onOverlayListener) {
    	this.nodeInfos = nodeInfos;
    	this.mapView = mapView;
    	this.context = context;
    	this.onOverlayListener = onOverlayListener;
        
		cam1Bmp = BitmapDescriptorFactory.fromResource(R.drawable.cam1_marker);
		cam2Bmp = BitmapDescriptorFactory.fromResource(R.drawable.cam2_marker);
		specialCam1Bmp = BitmapDescriptorFactory.fromResource(R.drawable.special_cam1_marker);
		specialCam2Bmp = BitmapDescriptorFactory.fromResource(R.drawable.special_cam2_marker);
		playCam1Bmp = BitmapDescriptorFactory.fromResource(R.drawable.play_cam1_marker);
		playCam2Bmp = BitmapDescriptorFactory.fromResource(R.drawable.play_cam2_marker);
    }

    /**
     * 繪製攝影機群組標記
     */
    private void drawCamGroupMarker(LatLngBounds visibleBounds) {
    	// Limits the playing highlight to the first multi-camera group found holding the playing
    	// camera, so at most one group gets the "on" drawable per draw.
    	boolean isPlayed = false;
    	int camsNum;
    	// Called only after drawMarker has found a layout for curZoomLevel, so get does not return
    	// null here.
    	for(CamGroupMarker camGroupMarker : camGroupMarkerDataMap.get(curZoomLevel).camGroupMarkerList) {
    		// #1. 判斷顯示範圍
    		LatLng groupMarkerLatLng = new LatLng(camGroupMarker.lat, camGroupMarker.lng);
    		if(!visibleBounds.contains(groupMarkerLatLng)) {
    			continue;
    		}
    		
    		// #2.判斷顯示點數
    		camsNum = camGroupMarker.getCamNodeInfoSize();
    		// Groups with no assigned cameras get no marker.
    		if(camsNum == 0) continue;
    		
    		// #3.產生標記
    		Marker marker;
    		if(camsNum == 1) {
    			// #3-1. 單點攝影機
    			RoutePoint camNodeInfo = camGroupMarker.getCamNodeInfo(0);
    			// A one-camera group is moved onto that camera's own position, so the marker sits
    			// on the camera rather than the group center, and later lookups of the group, such
    			// as the camera move in setPlayCamNodeInfo, use that position.
    			camGroupMarker.setLatLng(camNodeInfo.lat, camNodeInfo.lng);
    			LatLng latLng = new LatLng(camNodeInfo.lat, camNodeInfo.lng);
    			BitmapDescriptor bmp = getCamMarkerIcon(CAM_TYPE_DEFAULT, camNodeInfo);
    			marker = mapView.addMarker(new MarkerOptions().position(latLng).icon(bmp));
    		}
    		else {
    			// #3-2. 群組攝影機
    			int drawableId = getCamGroupDrawableId(camsNum, false);
    			
    			// 是否包含播放中影像攝影機
    			if(!isPlayed) {
    				for(RoutePoint routePoint : camGroupMarker.getCamNodeInfos()) {
    					if(routePoint.routeId.equals(playCamNodeInfo.routeId) && routePoint.id.equals(playCamNodeInfo.id)) {
    						// 特殊圖示
    						drawableId = getCamGroupDrawableId(camsNum, true);
    						isPlayed = true;
    						break;
    					}
    				}
    			}
    			
    			// The count becomes the label drawn over the size-tier drawable; for example, 57
    			// cameras give the text "57" on the cam_group_11 background.
    			Bitmap bitmap = loadBitmapFromTextView(camsNum+"", drawableId);
    			BitmapDescriptor bmp = BitmapDescriptorFactory.fromBitmap(bitmap);
    			if(bitmap != null) {
    				bitmap.recycle();
    			}
    			marker = mapView.addMarker(new MarkerOptions().position(groupMarkerLatLng).icon(bmp));
    		}
    		// Group markers carry their CamGroupMarker as tag, while camera and station markers
    		// carry a RoutePoint, so code reading a tag tells the kinds apart by its type.
    		marker.setTag(camGroupMarker);
    		curGroupMarkerList.add(marker);
    	}
    }
    
    /**
     * Draws one camera marker tagged with its point and records it for removal. Only the playing
     * marker opens its info window.
     */
    private void drawCamMarker(int type, LatLng latLng, RoutePoint camNodeInfo) {
		BitmapDescriptor bmp = getCamMarkerIcon(type, camNodeInfo);
		Marker marker = mapView.addMarker(new MarkerOptions().position(latLng).icon(bmp));
		marker.setTag(camNodeInfo);
		curCamMarkerList.add(marker);
		if(type == CAM_TYPE_PLAY) {
			marker.showInfoWindow();
		}
    }
    
    /**
     * Draws cameras in three passes: plain ones during the scan, then special ones, then the
     * playing camera, so the highlighted kinds are added after the plain markers.
     */
    private void drawCamMarker(LatLngBounds visibleBounds) {
		if(camNodeInfos == null) return;
		
		boolean isPlayed = false;
		List<RoutePoint> specialCamNodes = new ArrayList<RoutePoint>();
		
		for(RoutePoint camNodeInfo : camNodeInfos) {
			// #1. 判斷顯示範圍
			LatLng latLng = new LatLng(camNodeInfo.lat, camNodeInfo.lng);
			// The bounds check comes first, so off-screen cameras are neither drawn nor counted as
			// playing.
			if(!visibleBounds.contains(latLng)) {
				continue;
			}
			// #2.判斷是否為特殊攝影機
			RoutePoint specialCamFlag = null;
			// A linear scan matching on both routeId and id, so the cost is cameras in view times
			// special entries.
			for(RoutePoint specialCamNode : specialCamNodeInfos) {
				if(camNodeInfo.routeId.equals(specialCamNode.routeId) && camNodeInfo.id.equals(specialCamNode.id)) {
					specialCamFlag = camNodeInfo;
					break;
				}
			}
			// #3.產生標記
			// #3-1. 特殊攝影機
			if(specialCamFlag != null) {
				specialCamNodes.add(specialCamFlag);
			}
			else {
				drawCamMarker(CAM_TYPE_DEFAULT, latLng, camNodeInfo);
			}
			// #4.判斷攝影機是否正在播放中
			if(!isPlayed) {
				// The playing camera is drawn only when it lies in the widened bounds. When it is
				// also a plain or special camera, it gets a second marker at the same spot with
				// the play icon.
				if(playCamNodeInfo.routeId.equals(camNodeInfo.routeId) && playCamNodeInfo.id.equals(camNodeInfo.id)) {
					isPlayed = true;
				}
			}
		}
		
		if(specialCamNodes.size() > 0) {
			// #3-2. 單點特殊攝影機
			LatLng latLng;
			for(RoutePoint specialCamNode : specialCamNodes) {
				latLng = new LatLng(specialCamNode.lat, specialCamNode.lng);
				drawCamMarker(CAM_TYPE_SPECIAL, latLng, specialCamNode);
			}
		}
		
		if(isPlayed) {
			// #3-3. 播放中攝影機
			drawCamMarker(CAM_TYPE_PLAY, new LatLng(playCamNodeInfo.lat, playCamNodeInfo.lng), playCamNodeInfo);
		}
    }
    
    /**
     * 繪製場站資訊標記
     */
    private void drawIcMarker(LatLngBounds visibleBounds) {
    	// Called only at zooms without a group layout, which after createData means zooms above
    	// 12.
    	if(icNodeInfos == null) return;
    	
		for(RoutePoint icNodeInfo : icNodeInfos) {
			// #1. 判斷顯示範圍
			LatLng latLng = new LatLng(icNodeInfo.lat, icNodeInfo.lng);
			if(!visibleBounds.contains(latLng)) {
				continue;
			}
			// #2.產生標記
			String name = icNodeInfo.name.replace("\n", "");
			int drawableId = 0;
			// Types 1 and 5 share the ic_marker drawable. Any other type leaves drawableId at 0,
			// and setBackgroundResource(0) then draws the label with no background.
			switch (icNodeInfo.type) {
			case 2:
				drawableId = R.drawable.sic_marker;
				break;
			case 1:
				drawableId = R.drawable.ic_marker;
				break;
			case 4:
				drawableId = R.drawable.sa_marker;
				break;
			case 5:
				drawableId = R.drawable.ic_marker;
				break;
			}
			Bitmap bitmap = loadBitmapFromTextView(name, drawableId);
			BitmapDescriptor bmp = BitmapDescriptorFactory.fromBitmap(bitmap);
			if(bitmap != null) {
				bitmap.recycle();
			}
			Marker marker = mapView.addMarker(new MarkerOptions().position(latLng).icon(bmp));
			marker.setTag(icNodeInfo);
			curIcMarkerList.add(marker);
		}
    }
    
    /**
     * Picks the background by size tier using strict comparisons: 1 to 10 gives cam_group_1, 11 to
     * 100 cam_group_11, 101 to 1000 cam_group_101, and above 1000 cam_group_1001. For example, 100
     * gets cam_group_11 and 101 gets cam_group_101. The on variant marks a group holding the
     * playing camera.
     */
    private int getCamGroupDrawableId(int camsNum, boolean isPlayed) {
		int drawableId;
		
		if(camsNum > 1000) {
			drawableId = isPlayed ? R.drawable.cam_group_1001_on : R.drawable.cam_group_1001_off;
		}
		else if(camsNum > 100) {
			drawableId = isPlayed ? R.drawable.cam_group_101_on : R.drawable.cam_group_101_off;
		}
		else if(camsNum > 10) {
			drawableId = isPlayed ? R.drawable.cam_group_11_on : R.drawable.cam_group_11_off;
		}
		else {
			drawableId = isPlayed ? R.drawable.cam_group_1_on : R.drawable.cam_group_1_off;
		}
    	
    	return drawableId;
    }
    
    /**
     * Returns null for a type outside the three constants.
     */
    private BitmapDescriptor getCamMarkerIcon(int type, RoutePoint camNodeInfo) {
    	BitmapDescriptor bmp = null;
    	switch (type) {
		case CAM_TYPE_DEFAULT:
			bmp = camNodeInfo.isReverse() ? cam1Bmp : cam2Bmp;
			break;
		case CAM_TYPE_SPECIAL:
			bmp = camNodeInfo.isReverse() ? specialCam1Bmp : specialCam2Bmp;
			break;
		case CAM_TYPE_PLAY:
			bmp = camNodeInfo.isReverse() ? playCam1Bmp : playCam2Bmp;
			break;
		default:
			break;
		}
    	
    	return bmp;
    }
    
  	/**
	 * 將文字與背景圖轉成圖片
	 */
	private Bitmap loadBitmapFromTextView(String text, int drawableId) {		
		// Renders text on a drawable into an off-screen bitmap sized to the view's measured size,
		// because marker icons are given as bitmap descriptors rather than views.
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundResource(drawableId); // 貼圖
		// A MeasureSpec of 1 carries mode UNSPECIFIED with size 1, so the view measures to
		// whatever its text and background need, and the bitmap below takes those dimensions.
		tv.measure(1, 1);
		// Gravity set after measuring still takes effect, because the layout and draw below
		// position the text.
		tv.setGravity(Gravity.CENTER); // 文字置中
		
		Bitmap bitmap = Bitmap.createBitmap(tv.getMeasuredWidth(), tv.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The view is never attached to a window, so layout has to be called by hand before draw
		// to give it its measured size.
		tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
		tv.draw(canvas);
		
		return bitmap;
	}
	
    /**
     * Changes the icons of the single-camera markers already on the map without removing them, for
     * use when the playing camera changes. Group markers are not touched here, so their on/off
     * drawable changes only at the next drawMarker.
     */
    private void preDrawMarker() {
    	RoutePoint camNodeInfo;
    	Marker playMarker = null;
    	
    	for(Marker camMarker : curCamMarkerList) {
    		camNodeInfo = (RoutePoint) camMarker.getTag();
    		// #1. 判斷是否為播放攝影機定點標記
    		if(camNodeInfo.id.equals(playCamNodeInfo.id)) {
    			playMarker = camMarker;
    			camMarker.setIcon(getCamMarkerIcon(CAM_TYPE_PLAY, camNodeInfo));
    			continue;
    		}
    		// #2. 判斷是否為特殊攝影機定點標記
    		RoutePoint specialCamNode = null;
			// specialCamNode ends non-null only if an entry matched on both routeId and id,
			// because each mismatch resets it to null before the next entry.
			for(RoutePoint specialCamNode1 : specialCamNodeInfos) {
				specialCamNode = specialCamNode1;
				if(camNodeInfo.routeId.equals(specialCamNode.routeId) && camNodeInfo.id.equals(specialCamNode.id)) {
					break;
				}
				else {
					specialCamNode = null;
				}
			}
    		
    		int camType = specialCamNode != null ? CAM_TYPE_SPECIAL : CAM_TYPE_DEFAULT;
    		camMarker.setIcon(getCamMarkerIcon(camType, camNodeInfo));
    	}
    	
    	if(playMarker != null) {
    		playMarker.showInfoWindow();
    	}
    }
    
    /**
     * Splits nodeInfos and builds the zoom group layouts on a separate thread so the caller is not
     * blocked while every point is assigned to every layout.
     */
    public void createData() {
    	Thread t = new Thread(new Runnable() {
    		
			@Override
			public void run() {
				List<RoutePoint> camNodeInfos = new ArrayList<RoutePoint>();
				List<RoutePoint> icNodeInfos = new ArrayList<RoutePoint>();
				
				for(RoutePoint nodeInfo : nodeInfos) {
					// 只取有緯度與經度的點位
					if(nodeInfo.lat > 0 && nodeInfo.lng > 0) {
						// Types 11, 16, 17 and 18 are cameras. Any other type becomes a station
						// only if its routeId starts with N or F.
						switch (nodeInfo.type) {
						case 11:
						case 18:
						case 17:
						case 16:
							camNodeInfos.add(nodeInfo);
							break;
						default:
							if(nodeInfo.routeId.startsWith("N") ||
								nodeInfo.routeId.startsWith("F")) {
								// For type 2, the last character of routeId is dropped and only N1
								// and N3 are kept. For example, "N12" trims to "N1" and is kept,
								// while "N52" trims to "N5" and is skipped.
								if(nodeInfo.type == 2) {
									String routeId = nodeInfo.routeId.substring(0, nodeInfo.routeId.length()-1);
									if(!routeId.equals("N1") && !routeId.equals("N3")) {
										continue;
									}
								}
								icNodeInfos.add(nodeInfo);
							}
							break;
						}
					}
				}
				
				// The lists are published and the group data built under the overlay's lock, so
				// drawMarker, which holds it too, never reads the zoom map while it fills.
				synchronized (NodeMarkerOverlay.this) {
					NodeMarkerOverlay.this.camNodeInfos = camNodeInfos;
					NodeMarkerOverlay.this.icNodeInfos = icNodeInfos;
				
					// Rebuilds each zoom's layout from its row, so calling createData again
					// replaces the layouts with fresh ones.
					for(int i=0; i<camGroupMarkerGps.length; i++) {
						camGroupMarkerDataMap.put(groupCamMinZoomLevel+i, new CamGroupMarkerData(camGroupMarkerGps[i]));
					}
				
					// Every camera is offered to every zoom's layout, so each layout holds the
					// full camera set grouped at its own density.
					for(Map.Entry<Integer, CamGroupMarkerData> camGroupMarkerDataMapEntry : camGroupMarkerDataMap.entrySet()) {
						CamGroupMarkerData camGroupMarkerData = camGroupMarkerDataMapEntry.getValue();
						for(RoutePoint camNodeInfo : NodeMarkerOverlay.this.camNodeInfos) {
							camGroupMarkerData.assignMarker(camNodeInfo);
						}
					}
				}
				
				// #4. 通知資料建立完成
				onOverlayListener.onCreateDataFinish(camNodeInfos, icNodeInfos);
			}
		});
    	// As a daemon thread, it does not keep the process alive if the app exits mid-build.
    	t.setDaemon(true);
    	t.start();
    }
    
    /**
     * Holds the same lock as the createData block, so a redraw never sees half-built group
     * layouts.
     */
    public synchronized void drawMarker(int zoomLevel) {
		// Every previous marker is removed first, so each call fully replaces what is shown. The
		// visibility toggles also redraw through here.
		for(Marker groupMarker : curGroupMarkerList) {
			groupMarker.remove();
		}
		curGroupMarkerList.clear();
		
		for(Marker icMarker : curIcMarkerList) {
			icMarker.remove();
		}
		curIcMarkerList.clear();
		
		for(Marker camMarker : curCamMarkerList) {
			camMarker.remove();
		}
		curCamMarkerList.clear();
		
		curZoomLevel = zoomLevel;
		// Below the minimum zoom, the map is left empty after clearing.
		if(zoomLevel < groupCamMinZoomLevel) {
			return;
		}
		
		LatLngBounds latLngBounds = mapView.getProjection().getVisibleRegion().latLngBounds;
		// 延展地圖可顯示範圍
		double northeastLat = latLngBounds.northeast.latitude + 0.01;
		double northeastLng = latLngBounds.northeast.longitude + 0.01;
		double southwestLat = latLngBounds.southwest.latitude - 0.01;
		double southwestLng = latLngBounds.southwest.longitude - 0.01;
		
		LatLng extendNortheast = new LatLng(northeastLat, northeastLng);
		LatLng extendSouthwest = new LatLng(southwestLat, southwestLng);
		
		LatLngBounds visibleBounds = new LatLngBounds(extendSouthwest , extendNortheast);
		
		// #3. 繪製場站標記
		if(isShowIcPic && camGroupMarkerDataMap.get(curZoomLevel) == null) {
			drawIcMarker(visibleBounds);
		}
		
		// #3. 繪製攝影機標記
		if(isShowCamPic) {
			// A layout for this zoom means grouped markers; without one, individual cameras are
			// drawn.
			if(camGroupMarkerDataMap.get(curZoomLevel) != null) {
				drawCamGroupMarker(visibleBounds);
			}
			else {
				drawCamMarker(visibleBounds);
			}
		}
    }
    
    public int getCurZoomLevel() {
    	return curZoomLevel;
    }
    
    /**
     * 設定目前播放影像的攝影機節點資訊
     */
    public void setPlayCamNodeInfo(RoutePoint camNodeInfo, boolean isAnimate, boolean isForce) {
    	this.playCamNodeInfo = camNodeInfo;
    	// Updates the icons of markers already on the map rather than redrawing them.
    	preDrawMarker();
    	
    	if(isAnimate) {
    		CameraUpdate cameraUpdate = null;
    		
    		// Centers on the group containing the camera at the current zoom when one exists,
    		// otherwise on the camera itself, and keeps the zoom at curZoomLevel.
    		CamGroupMarkerData camGroupMarkerData = camGroupMarkerDataMap.get(curZoomLevel);
    		if(camGroupMarkerData != null) {
        		CamGroupMarker camGroupMarker = camGroupMarkerData.findCamGroupMarker(camNodeInfo);
        		if(camGroupMarker != null) {
        			cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(camGroupMarker.lat, camGroupMarker.lng), curZoomLevel);
        		}
    		}
    		
    		if(cameraUpdate == null) {
    			cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(camNodeInfo.lat, camNodeInfo.lng), curZoomLevel);
    		}
    		
    		// When isForce is true the camera animates to the target; otherwise it jumps there
    		// without animation.
    		if(isForce) {
    			mapView.animateCamera(cameraUpdate);
    		}
    		else {
    			mapView.moveCamera(cameraUpdate);
    		}
    	}
    }
    
    /**
     * Both visibility toggles redraw right away at the current zoom.
     */
    public void setShowCamPic(boolean isShowCamPic) {
    	this.isShowCamPic = isShowCamPic;
    	drawMarker(curZoomLevel);
    }
    
    public void setShowIcPic(boolean isShowIcPic) {
    	this.isShowIcPic = isShowIcPic;
    	drawMarker(curZoomLevel);
    }
    
    /**
     * Does not redraw; the new set shows at the next drawMarker or setPlayCamNodeInfo. Entries are
     * added to the existing list, so later reassigning slots of the passed array does not change
     * it.
     */
    public void setSpecialCamNodeInfos(RoutePoint[] specialCamNodeInfos) {
    	this.specialCamNodeInfos.clear();
    	for(RoutePoint specialCamNodeInfo : specialCamNodeInfos) {
    		this.specialCamNodeInfos.add(specialCamNodeInfo);
    	}
    }
}
