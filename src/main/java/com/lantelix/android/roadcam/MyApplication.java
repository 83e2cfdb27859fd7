/*
 * Holds the app-wide state for a road-camera viewer: onCreate builds the resource download client,
 * usage agent, ad client, sound pool and system services, and init then registers the remote
 * resources and loads the route camera database from a downloaded copy or a bundled asset. init
 * also adds search-around and attractions-cam groups, parses the app config and only then starts
 * background updates. The update listener re-parses the config under a lock shared with
 * getAppConfig and raises a refresh flag for camera data. The lookup helpers need init to have
 * run, because roadCamGisData stays null until then.
 */
package com.lantelix.android.roadcam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import app.pelvetor.ResourceEntry;
import app.usage.UsageDataAgent;
import app.usage.UsageDataAgentProvider;
import app.pelvetor.PelveTorClient;
import app.route.data.PathLabeler;
import app.route.data.RouteDatabase;
import app.route.model.Path;
import app.route.model.RouteGroup;
import app.route.model.RoutePoint;
import app.core.analytics.helper.record.RecordItem;

import com.lantelix.android.dotad.DotAdClient;
import com.lantelix.android.lib.agentserver.PbsEventClient;
import com.lantelix.android.roadcam.pojo.AppConfigData;
import com.lantelix.android.roadcam.pojo.AttractionsCamData;
import com.lantelix.its.gis.GeoDistance;
import com.lantelix.its.gis.GeoPoint;
import com.lantelix.its.gis.SimpleGis;
import com.lantelix.its.gis.SimpleGisFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MyApplication extends Application implements UsageDataAgentProvider {

    private static final String TAG = "MyApplication";
    protected final String simpleGis_version_default = "1.1.16";

    /**
     * The base server address can be replaced with the JVM system property "roadcam.server". Every
     * resource URL below is built from it once, when the instance is created.
     */
    public static final String SERVER_IP = System.getProperty("roadcam.server", "https://www.server.example/RoadCamSvr");

    /**
     * 需要權限
     */
    public static final List<String> PERMISSIONS = Arrays.asList(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE);

    // URL
    private String appConfigUrl = SERVER_IP + "/roadCam/AppConfigData.json",
            attractionsCamUrl = SERVER_IP + "/roadCam/AttractionsCamData.json",
            roadCamImageReleaseUrl = SERVER_IP + "/roadCam/roadCamImage",
            roadCamImageTestBadUrl = SERVER_IP + "/testBad/roadCamImage",
            welcomeImgUrl = SERVER_IP + "/roadCam/welcomeImg/{width_height}",
            dotAdUrl = SERVER_IP + "/dotad/DotAdData.json",
            usdReportUrl = SERVER_IP + "/roadCam/usdReport",
            curActivityName;

    private SharedPreferences sharedPreferences;
    private ConnectivityManager connectivityManager;
    private LocationManager locationManager;

    public PathLabeler roadCamDynaData;
    protected RouteDatabase roadCamGisData;
    protected SimpleGis simpleGis;
    private AppConfigData appConfig;
    private PbsEventClient pbsEventClient = new PbsEventClient();

    public PelveTorClient pelveTorClient;

    private RoadCamUsdAgent usdAgent;
    private DotAdClient dotAdClient;
    private Properties dynaConfig;

    public SoundPool soundPool;
    public int sound_no_position,
            sound_open_position;
    protected int sound_cam_collapse,
            sound_cam_expand;

    /**
     * Set only as init's last step, after config, database, agents and background update are all
     * in place, so a caller can tell whether the lookups are ready.
     */
    public boolean isInit;

    /**
     * The same mutable Rect is handed out by getDisplayFrame, so callers share and fill in one
     * instance.
     */
    private Rect displayFrame = new Rect();

    // 自動更新影像或文字的flag
    private boolean needUpdateData = false;

    /**
     * Checks case-insensitively whether a route contains a point with the given id; an unknown
     * route (null points) gives false.
     */
    public boolean findNodeInfo(String routeId, String nodeId) {

        RoutePoint[] points = roadCamGisData.getRoutePoints(routeId);
        if (points == null)
            return false;

        for (RoutePoint p : points) {
            if (nodeId.equalsIgnoreCase(p.id))
                return true;
        }

        return false;
    }

    /**
     * Returns an empty string if the package lookup fails, which getAppVersionInt then turns into
     * -1.
     */
    public String getVersionName() {
        String version = "";
        PackageManager manager = getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Shows at most one dialog, and only when the launching intent carries PREFS_KEY_OPEN_APP set
     * to true. An update notice wins over the configured message. A message with a positive
     * display limit is counted in preferences: with a limit of 3 and a stored count of 2, the
     * count becomes 3 and the dialog shows, but on the next launch 4 exceeds 3 and the method
     * returns. A limit of zero or less shows the message on every launch and leaves the count
     * alone. appConfig must already be set by init.
     */
    public void showAppMessage(Activity activity) {

        if (!activity.getIntent().getBooleanExtra(RoadCamConstants.PREFS_KEY_OPEN_APP, false))
            return;

        // This is the installed version, as a comparable number; for example "2.1.0" becomes
        // 2001000.
        int oldVersion = getAppVersionInt(getVersionName()); //取得舊的東西
        String message;
        // If the installed version name could not be read it converts to -1, so any valid
        // configured version is then treated as newer.
        if (appConfig.getaOnVer() != null && !appConfig.getaOnVer().trim().isEmpty()
                && oldVersion < getAppVersionInt(appConfig.getaOnVer())) { //要取出舊的東西進行比較

            message = "新版App已發布, 請至Google Play下載";
        } else if (appConfig.getAppMessage() != null) {

            if (appConfig.getAppMessage().getDisplayTimes() > 0) {

                int displayTimes = sharedPreferences.getInt(RoadCamConstants.PREFS_KEY_APP_MESSAGE_TIMES, 0);

                displayTimes++;

                if (displayTimes <= appConfig.getAppMessage().getDisplayTimes()) {

                    sharedPreferences.edit().putInt(RoadCamConstants.PREFS_KEY_APP_MESSAGE_TIMES, displayTimes).apply();
                } else
                    return;
            }

            // Turns the two-character sequence backslash-n in the configured text into real line
            // breaks.
            message = appConfig.getAppMessage().getMessage().replace("\\n", "\n");
        } else
            return;

        try {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.important_message, null);
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The dialog content is sized to at least 90% of the screen width and 50% of its
            // height.
            view.setMinimumWidth((int) (dm.widthPixels * 0.9f));//设置最小宽度。
            view.setMinimumHeight((int) (dm.heightPixels * 0.5f));//设置最小高度。
            ((TextView) view.findViewById(R.id.message)).setText(message);

            new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.itsgood_icon)
                    .setView(view)
                    .setTitle("訊息")
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();

        } catch (Exception e) {

            Log.e(TAG, "showAppMessage", e);
        }
    }

    /**
     * Registers the remote files with the download client: config, attractions, welcome image and
     * camera database. The test database is added only while the PREFS_KEY_TEST_BAD preference is
     * on. welcomeImgUrl must already have its size placeholder replaced, which onCreate does.
     */
    public void pelveTorClientLoadRes() {
        List<ResourceEntry> res_list = new ArrayList<>();
        res_list.add(new ResourceEntry(RoadCamConstants.DYNA_RES_ID_APP_CONFIG, appConfigUrl, false, true));
        res_list.add(new ResourceEntry(RoadCamConstants.DYNA_RES_ID_ATTRACTIONS_CAM, attractionsCamUrl, false, true));
        res_list.add(new ResourceEntry(RoadCamConstants.DYNA_RES_ID_WELCOME_PAGE, welcomeImgUrl, false, true));
        res_list.add(new ResourceEntry(RoadCamConstants.DYNA_RES_ID_ROADCAM_IMAGE, roadCamImageReleaseUrl, false, true));

        if (sharedPreferences.getBoolean(RoadCamConstants.PREFS_KEY_TEST_BAD, false)) {

            res_list.add(new ResourceEntry(RoadCamConstants.DYNA_RES_ID_ROADCAM_IMAGE_TEST, roadCamImageTestBadUrl, false, true));
        }

        pelveTorClient.updateEntries(res_list.toArray(new ResourceEntry[res_list.size()]));
        Log.d(TAG, "appConfig: " + pelveTorClient.getLocalPath(RoadCamConstants.DYNA_RES_ID_APP_CONFIG));
        Log.d(TAG, "attractionsCam: " + pelveTorClient.getLocalPath(RoadCamConstants.DYNA_RES_ID_ATTRACTIONS_CAM));
        Log.d(TAG, "welcomeImg: " + pelveTorClient.getLocalPath(RoadCamConstants.DYNA_RES_ID_WELCOME_PAGE));
        Log.d(TAG, "roadCamImage: " + pelveTorClient.getLocalPath(RoadCamConstants.DYNA_RES_ID_ROADCAM_IMAGE));
        Log.d(TAG, "roadCamImageTest: " + pelveTorClient.getLocalPath(RoadCamConstants.DYNA_RES_ID_ROADCAM_IMAGE_TEST));
    }

    /**
     * Serialises replacing and post-processing appConfig in the listener with reads through
     * getAppConfig.
     */
    private Lock lockAppConfig = new ReentrantLock();

    /**
     * Called by the download client as each resource finishes. A new config is parsed straight
     * from the client's stream, replacing appConfig only if parsing succeeds. Other keys only set
     * the refresh flag.
     */
    PelveTorClient.UpdateListener onPelveTorClientListener = new PelveTorClient.UpdateListener() {

        @Override
        public void resUpdateComplete(String key) {

            Log.d(TAG, "onPelveTorClientListener: " + key);
            if (key.equalsIgnoreCase(RoadCamConstants.DYNA_RES_ID_APP_CONFIG)) {
                lockAppConfig.lock();
                try {
                    try (InputStreamReader reader = new InputStreamReader(pelveTorClient.openStream(key))) {
                        appConfig = new Gson().fromJson(reader, AppConfigData.class);
                    }

                    AppConfigData.AppMessage appMessage = appConfig.getAppMessage();
                    if (appMessage != null) {

                        // When the message version differs from the one stored (a missing version
                        // counts as empty), the display count is reset to zero, so showAppMessage
                        // shows the new message again up to its limit.
                        String versionCode = appMessage.getVersion() == null ? "" : appMessage.getVersion();

                        if (!(sharedPreferences.getString(RoadCamConstants.PREFS_KEY_APP_MESSAGE_VERSION, "")
                                .equalsIgnoreCase(versionCode))) {

                            sharedPreferences.edit()
                                    .putString(RoadCamConstants.PREFS_KEY_APP_MESSAGE_VERSION, versionCode)       //New version
                                    .putInt(RoadCamConstants.PREFS_KEY_APP_MESSAGE_TIMES, 0)                      //clear count
                                    .apply();
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                } finally {
                    lockAppConfig.unlock();
                }
            } else if (needUpdateData == false) {
                needUpdateData = key.equalsIgnoreCase(RoadCamConstants.DYNA_RES_ID_ROADCAM_IMAGE) ||
                        key.equalsIgnoreCase(RoadCamConstants.DYNA_RES_ID_ROADCAM_IMAGE_TEST) ||
                        key.equalsIgnoreCase(RoadCamConstants.DYNA_RES_ID_ATTRACTIONS_CAM);
            }
        }

    };

    /**
     * Builds the width-by-height suffix used in the welcome image URL from the current display
     * metrics, for example "1080x1920".
     */
    @SuppressWarnings("deprecation")
    private static String getWidthHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Log.d(TAG, "widthPixels: " + dm.widthPixels);
        Log.d(TAG, "heightPixels: " + dm.heightPixels);

        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public PbsEventClient getPbsEventClient() {
        return pbsEventClient;
    }

    /**
     * Returns null unless fine or coarse location permission is granted. Prefers the last GPS fix
     * and falls back to the network provider. Any exception is logged and also gives null.
     */
    public Location getLastLocation() {

        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED)
                return null;
            Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null)
                loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            return loc;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get last location", e);
        }

        return null;
    }

    public int getAppVersionInt(String ver) {

        int result = -1;
        try {
            String[] verArray = ver.trim().split("\\.");

            String joined = "";
            for (String v : verArray) {

                joined += String.format("%03d", Integer.parseInt(v));
            }

            result = Integer.parseInt(joined);

        } catch (Exception e) {

            Log.e(TAG, "getAppVersionInt version:" + ver, e);
        }

        return result;
    }

    /**
     * True only if there is an active network and it reports connected; any failure counts as
     * unavailable.
     */
    public boolean isNetworkAvailable() {

        boolean result = false;
        try {

            NetworkInfo active_network_info = connectivityManager.getActiveNetworkInfo();

            result = active_network_info != null && active_network_info.isConnected();
        } catch (Exception e) {

            Log.e(TAG, "isNetworkAvailable", e);
        }

        return result;
    }

    public DotAdClient getDotAdClient() {
        return dotAdClient;
    }

    public Properties getDynaConfig() {
        return dynaConfig;
    }

    /**
     * Must run after onCreate, which creates the clients and fixes the welcome URL. Each data
     * source tries the downloaded copy first and then the bundled asset.
     * pelveTorClient.startUpdate comes near the end, as the existing comment there explains.
     */
    public void init() {

        pelveTorClientLoadRes();

        try {
            simpleGis = SimpleGisFactory.create(this, simpleGis_version_default);
        } catch (Exception e) {

            Log.e(TAG, "", e);
        }

        InputStream roadCamImageIn = null;
        // With the test preference on, the test database is tried first; if the client has no
        // local copy, the release database is used.
        if (sharedPreferences.getBoolean(RoadCamConstants.PREFS_KEY_TEST_BAD, false)) {

            roadCamImageIn = pelveTorClient.openStream(RoadCamConstants.DYNA_RES_ID_ROADCAM_IMAGE_TEST);
        }
        if (roadCamImageIn == null) {
            roadCamImageIn = pelveTorClient.openStream(RoadCamConstants.DYNA_RES_ID_ROADCAM_IMAGE);
        }

        if (roadCamImageIn != null) {


            try {
                long startTime = System.nanoTime();
                roadCamGisData = RouteDatabase.load(roadCamImageIn);
                Log.i(TAG, "RoadCamGisData parsing time:" + (System.nanoTime() - startTime) / 1000000.0 + " ms");
            } catch (Exception e) {

                Log.e(TAG, "Load VideoCamData from pelveTorClient error. Reload it from asset in apk", e);
            } finally {
                try {
                    roadCamImageIn.close();
                } catch (IOException e) {
                }
            }

        }

        // Reached when no downloaded database exists or parsing it failed; the bundled
        // "roadCamImage" asset is then loaded.
        if (roadCamGisData == null) {

            try {
                roadCamImageIn = getAssets().open("roadCamImage");
                roadCamGisData = RouteDatabase.load(roadCamImageIn);
                roadCamImageIn.close();
            } catch (Exception e) {

                Log.e(TAG, "Load VideoCamData from asset error", e);
            }
        }

        try {

            // Adds a search-around group whose path id equals its group id and which has no path
            // object; a failure here is only printed and init goes on.
            RouteGroup sars_group = new RouteGroup();
            sars_group.groupId = RoadCamConstants.SEARCH_AROUND_ID;
            sars_group.name = "SAR";
            sars_group.type = RoadCamConstants.SEARCH_AROUND_TYPE;
            sars_group.pathId = sars_group.groupId;
            roadCamGisData.addPath(sars_group, null);
        } catch (Exception e) {

            e.printStackTrace();
        }

        roadCamImageIn = pelveTorClient.openStream(RoadCamConstants.DYNA_RES_ID_ATTRACTIONS_CAM);
        if (roadCamImageIn != null) {
            try {
                // Each attractions entry becomes a type-11 record under the attractions route. Its
                // name serves as id, name and value, and its URL is stored as the label. Type 11
                // is the point type that lookupNodeInfo and getLastPlayNodeInfo accept.
                AttractionsCamData[] attractionsCamData = new Gson().fromJson(new InputStreamReader(roadCamImageIn), AttractionsCamData[].class);
                Log.d(TAG, "attractionsCamData: " + attractionsCamData);

                RouteGroup group = new RouteGroup();
                group.groupId = RoadCamConstants.ATTRACTIONS_CAM_ROUTE_ID;
                group.name = "ACAM";
                group.type = 50;
                group.pathId = group.groupId;

                Path path = new Path();
                path.pathId = RoadCamConstants.ATTRACTIONS_CAM_ROUTE_ID;
                path.name = "";
                path.type = group.type;

                List<RecordItem> attractionsCamList = new ArrayList<RecordItem>();
                {

                    for (AttractionsCamData data : attractionsCamData) {

                        RecordItem record = new RecordItem();
                        record.id = data.getName();
                        record.type = 11;
                        record.name = data.getName();
                        record.decodeId = data.getDecodeId();
                        record.value = data.getName();
                        record.label = data.getUrl();
                        record.routeId = RoadCamConstants.ATTRACTIONS_CAM_ROUTE_ID;

                        attractionsCamList.add(record);
                    }
                }

                RecordItem[] attractionsCamArr = new RecordItem[attractionsCamList.size()];
                attractionsCamList.toArray(attractionsCamArr);

                roadCamGisData.addPath(group, path);
                roadCamGisData.putRoutePoints(RoadCamConstants.ATTRACTIONS_CAM_ROUTE_ID, attractionsCamArr);
            } catch (Exception e) {

                Log.e(TAG, "AttractionsCamData Json to Bean異常!", e);
            } finally {
                try {
                    roadCamImageIn.close();
                } catch (IOException e) {
                }
            }
        }


        // Config comes from the download if present, otherwise from the bundled asset. If neither
        // opens, wrapping the null stream throws, and the catch installs an empty AppConfigData,
        // so appConfig is not null after init.
        roadCamImageIn = pelveTorClient.openStream(RoadCamConstants.DYNA_RES_ID_APP_CONFIG);
        if (roadCamImageIn == null) {
            try {
                roadCamImageIn = getAssets().open("AppConfigData.json");
            } catch (IOException e) {

                Log.e(TAG, "讀取Assets目錄, AppConfigData.json檔案異常!", e);
            }
        }
        try {

            appConfig = new Gson().fromJson(new InputStreamReader(roadCamImageIn), AppConfigData.class);
            Log.d(TAG, "appConfig: " + appConfig);
        } catch (Exception e) {

            Log.e(TAG, "AppConfigData Json to Bean異常!", e);
            appConfig = new AppConfigData();
        } finally {

            if (roadCamImageIn != null) {

                try {
                    roadCamImageIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        dynaConfig = new Properties();
        usdAgent.init(usdReportUrl);
        dotAdClient.start(dotAdUrl);
        // Started once everything above has read its copy, so a finished download cannot be
        // overwritten by the older copy read here.
        pelveTorClient.startUpdate();

        isInit = true;
    }

    /**
     * The listener is attached here, before init starts updates, so no completion event is lost.
     * SoundPool allows one stream at a time, and each load returns an id at once while decoding
     * finishes in the background.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        pelveTorClient = new PelveTorClient(this);
        usdAgent = new RoadCamUsdAgent(this);
        dotAdClient = new DotAdClient(this);
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);

        sound_cam_collapse = soundPool.load(this, R.raw.cam_collapse, 1);
        sound_cam_expand = soundPool.load(this, R.raw.cam_expand, 1);
        sound_open_position = soundPool.load(this, R.raw.position, 1);
        sound_no_position = soundPool.load(this, R.raw.effect_tick, 1);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        pelveTorClient.setListener(onPelveTorClientListener);

        // Must happen before init, which registers welcomeImgUrl with pelveTorClient. The path then
        // ends in the screen size, for example "1080x1920".
        welcomeImgUrl = welcomeImgUrl.replace("{width_height}", getWidthHeight(this));
    }

    /**
     * Prefers a whole RoutePoint carried in the intent. Otherwise it needs both a route id and a
     * mileage, since -1 marks a missing mileage, and resolves them through lookupNodeInfo. Any
     * failure gives null.
     */
    public RoutePoint getNodeInfoFromIntent(Intent intent) {
        try {

            RoutePoint nodeInfo = intent.getParcelableExtra(RoadCamConstants.PREFS_KEY_NODEINFO);

            if (nodeInfo != null)
                return nodeInfo;

            String routeId = intent.getStringExtra(RoadCamConstants.PREFS_KEY_ROUTE_ID);
            float mileage = intent.getFloatExtra(RoadCamConstants.PREFS_KEY_MILEAGE, -1);

            if (routeId == null || mileage == -1) {

                return null;
            }

            return lookupNodeInfo(routeId, mileage);
        } catch (Exception e) {

            Log.e(TAG, null, e);
        }

        return null;
    }

    /**
     * The last character of routeId is a direction and the rest is the route, so "N1N" means route
     * "N1", direction 'N'. Only type-11 points are considered, in array order. For points at
     * mileage 10, 20 and 30 and a request for 25, directions 'N' and 'W' give the point at 20 and
     * other directions give 30. An exact match is returned directly. A request past the end gives
     * the last point, and a request before the first point gives the first. Any exception, such as
     * an empty id or an unknown route, returns null.
     */
    public RoutePoint lookupNodeInfo(String routeId, float mileage) {

        try {
            String realId = routeId.substring(0, routeId.length() - 1);
            char direction = routeId.charAt(routeId.length() - 1);

            boolean matchLarger = direction == 'N' || direction == 'W';
            RoutePoint[] routePoints = roadCamGisData.getRoutePoints(realId);
            RoutePoint lastPoint = null;
            for (RoutePoint p : routePoints) {

                if (p.type != 11)
                    continue;

                if (p.mileage >= mileage) {
                    if (p.mileage == mileage) { //if they equal, return directly

                        return p;
                    }
                    return matchLarger && lastPoint != null ? lastPoint : p;
                }

                lastPoint = p;
            }

            return lastPoint;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the point nearest the device's last known location among types 1, 4 and 5. Only
     * points whose latitude and longitude are both above zero count. On equal distances the
     * earlier point wins, because only a strictly smaller distance replaces the best. Null input
     * or no location gives null.
     */
    public RoutePoint getRecentNodeInfo(RoutePoint[] nodeInfoArr) {

        RoutePoint returnNodeInfo = null;

        if (nodeInfoArr == null) {
            return null;
        }

        //取得行動裝置的最後位置資訊
        Location mobileLoc = getLastLocation();

        if (mobileLoc == null) {
            return null;
        }

        GeoPoint mobilePos = GeoPoint.parse(mobileLoc.getLatitude() + "," + mobileLoc.getLongitude());
        double minDist = Double.MAX_VALUE;

        for (RoutePoint p : nodeInfoArr) {

            if (p.lat <= 0 || p.lng <= 0) {
                continue;
            }
            if (p.type != 1 &&
                    p.type != 4 &&
                    p.type != 5) {
                continue;
            }

            double dist = GeoDistance.distance(mobilePos, GeoPoint.parse(p.lat + "," + p.lng));
            if (dist >= minDist) {
                continue;
            }

            minDist = dist;
            returnNodeInfo = p;
        }

        return returnNodeInfo;
    }

    /**
     * Resolution order: the saved camera id on the saved road, where an unknown road falls back to
     * route "N1"; then the last type-11 point on that route, because defaultPoint is overwritten
     * on each match; then the first standard point of type 11, 16, 17 or 18; otherwise null.
     */
    public RoutePoint getLastPlayNodeInfo() {

        String lastRoadId = sharedPreferences.getString(RoadCamConstants.PREFS_KEY_LAST_ROAD_ID, ""); //預設為空字串
        String lastCamId = sharedPreferences.getString(RoadCamConstants.PREFS_KEY_LAST_CAM_ID, ""); //預設為空字串

        RoutePoint defaultPoint = null;

        RoutePoint[] nodeInfoArr = roadCamGisData.getRoutePoints(lastRoadId);

        if (nodeInfoArr == null) {
            nodeInfoArr = roadCamGisData.getRoutePoints("N1"); //一號道路
        }

        if (nodeInfoArr != null) {
            for (RoutePoint node : nodeInfoArr) {

                if (lastCamId.equals(node.id)) {
                    return node;
                }

                if (node.type == 11) {
                    defaultPoint = node;
                }
            }

            if (defaultPoint != null) {
                //若最後一次編號錯誤，則給予一個指定的路口編號
                return defaultPoint;
            }
        }

        RoutePoint[] standardPoints = roadCamGisData.getStandardPoints();
        for (RoutePoint point : standardPoints) {
            if (point.type == 11 || point.type == 16
                    || point.type == 17 || point.type == 18) {

                return point;
            }
        }

        return null;
    }

    /**
     * A non-null name is also saved under PREFS_KEY_LAST_MODEL with commit, which writes
     * synchronously before returning. Passing null clears only the field and leaves the saved
     * value in place.
     */
    public void setCurActivityName(String curActivityName) {
        this.curActivityName = curActivityName;
        if (curActivityName != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(RoadCamConstants.PREFS_KEY_LAST_MODEL, this.curActivityName);
            editor.commit();
        }
    }

    public String getCurActivityName() {
        return curActivityName;
    }

    /**
     * Waits while the listener is replacing the config, so callers see either the old object or
     * the new one after its message counter handling.
     */
    public AppConfigData getAppConfig() {

        lockAppConfig.lock();
        try {

            return appConfig;
        } finally {

            lockAppConfig.unlock();
        }
    }

    /**
     * On large and extra-large screens with density at most 1.5, the file is decoded as if it were
     * 160 dpi and then scaled to the screen density. A 240 dpi tablet therefore scales the image
     * by 1.5. On other screens the source and target densities are equal, so there is no scaling.
     * Any exception gives null.
     */
    public Drawable getDrawable(String filePath) {

        Drawable drawable = null;
        try {

            int screenLayout = getResources().getConfiguration().screenLayout;
            screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

            DisplayMetrics dm = getResources().getDisplayMetrics();

            float density = dm.density;
            int dpi = dm.densityDpi;

            switch (screenLayout) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:

                    if (density <= 1.5f) {
                        dpi = DisplayMetrics.DENSITY_DEFAULT;
                    }
                    break;
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            opts.inScreenDensity = dm.densityDpi;
            opts.inTargetDensity = dm.densityDpi;
            opts.inDensity = dpi;

            final Bitmap b = BitmapFactory.decodeFile(filePath, opts);
            drawable = new BitmapDrawable(getResources(), b);
        } catch (Exception ex) {

        }

        return drawable;
    }

    public RouteDatabase getRoadCamGisData() {
        return roadCamGisData;
    }

    public PathLabeler getRoadCamDynaData() {
        return roadCamDynaData;
    }

    @Override
    public UsageDataAgent getUsageSessionDataAgent() {
        return usdAgent;
    }

    /**
     * Returns 0 when the package is not installed or minVersionCode is negative. Otherwise it
     * returns 2 if the installed versionCode is at least the minimum and 1 if it is lower. For
     * example, a minimum of 5 with version 4 installed gives 1.
     */
    public int appInstallStatus(String pname, int minVersionCode) {

        PackageManager pm = getPackageManager();

        try {

            PackageInfo packageInfo = pm.getPackageInfo(pname, PackageManager.GET_ACTIVITIES);

            if (minVersionCode < 0)
                return 0;

            if (packageInfo.versionCode >= minVersionCode)
                return 2;
            else
                return 1;
        } catch (PackageManager.NameNotFoundException e) {

            return 0;
        }
    }

    public Rect getDisplayFrame() {
        return displayFrame;
    }

    /**
     * Reports the latched refresh flag set by the update listener.
     */
    public boolean isNeedUpdateData() {
        return needUpdateData;
    }

    public int getSound_open_position() {
        return sound_open_position;
    }

    public int getSound_no_position() {
        return sound_no_position;
    }

    public int getSound_cam_collapse() {
        return sound_cam_collapse;
    }

    public int getSound_cam_expand() {
        return sound_cam_expand;
    }

    public SoundPool getSoundPool() {
        return soundPool;
    }

    public SimpleGis getSimpleGis() {
        return simpleGis;
    }
}
