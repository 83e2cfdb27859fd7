/*
 * Usage-statistics agent: it registers app id 1 with 27 counters in the UsageDataAgent base. It
 * passes the base a session histogram that is static and so shared by every instance. The CID
 * constants are counter indexes 0 through 26.
 */
package com.lantelix.android.roadcam;

import android.content.Context;

import app.usage.Histogram;
import app.usage.UsageDataAgent;

public class RoadCamUsdAgent extends UsageDataAgent {
	public static Histogram dotAdUsageSessionData = new Histogram();

	public RoadCamUsdAgent(Context context) {
		super(context, appId, counterNo);
		setDotAdUsageSessionData(dotAdUsageSessionData);
	}

	public static final int appId = 1;
	/**
	 * Must equal the number of CID indexes, which run 0 to 26; a new counter needs the next index
	 * and a larger count.
	 */
	public static final int counterNo = 27;
	public static final int 
	// ------------ Common ---------------

	CID_DOT_AD_CLICK_TIMES = 0,
	CID_DOT_AD_STAYING_TIME = 1,
	CID_DOT_AD_AVE_LOADING_TIME = 2,

	CID_SEARCH_ME_CLICK_TIMES = 3,
	CID_SEARCH_ME_ON_HIGHWAY_TIMES = 4,
	CID_SHORTCUT_CLICK_TIMES = 5,
	CID_CAM_CLICK_TIMES = 6,
	CID_SEFL_DEF_PATH_CLICK_TIMES = 7,
	CID_SEFL_DEF_PATH_STAYING_TIME = 8,
	CID_FACEBOOK_CLICK_TIMES = 9,
	CID_FACEBOOK_STAYING_TIME = 10,
	CID_SHARE_IMAGE_CLICK_TIMES = 11,
	CID_HELP_CLICK_TIMES = 12,
	CID_SETTING_CLICK_TIMES = 13,
	CID_TRAFFIC_MAP_ENTER_TIMES = 14,
    CID_TRAFFIC_MAP_STAYING_TIME  = 15,
	CID_SEARCH_ARROUND_CLICK_TIMES = 16,
	CID_MAP_CAM_CLICK_TIMES = 17,
	CID_MAP_QUICK_SELECT_ROAD_CAM_CLICK_TIMES = 18,
	CID_MAP_ROAD_MODEL_CLICK_TIMES = 19,
	CID_MAP_LOCATION_CLICK_TIMES = 20,
	CID_MAP_AUTO_PLAY_FRONT_CAM_TIMES = 21
	,CID_MAP_CAM_ADJUSTABLE_CLICK_TIMES = 22
	,CID_MAP_SETTING_FB_CLICK_TIMES = 23
	,CID_MAP_SETTING_CAM_ICON_SWITCH_CLICK_TIMES = 24
	,CID_MAP_SETTING_IC_ICON_SWITCH_CLICK_TIMES = 25
	,CID_MAP_SETTING_GOOGLE_TRAFFIC_SWITCH_CLICK_TIMES = 26
	;

}
