package com.lantelix.android.roadcam;

/**
 * Constants are grouped by screen: road camera page, traffic map page, then settings page. Each
 * group starts with its entry-count event.
 */
public enum GoogleAnalyticsEvent {
	//交通攝影機頁面
	APP_ROAD_ENTER_TIMES,//進入次數
			APP_ROAD_SEARCH_ME_CLICK,//我的位置
			APP_ROAD_ON_WAY_SEARCH_ME_CLICK,//我的位置尋找
			APP_ROAD_SHORTCUT_CLICK,//常用監視器
			APP_ROAD_CAM_CLICK,//攝影機瀏覽紀錄
			APP_ROAD_SEARCH_ARROUND_CLICK,//條件查詢
			APP_ROAD_ATTRACTIONS_CAM_CLICK,//觀光景點
			APP_ROAD_EVENT_CLICK,//路況事件
	//交通地圖頁面
	APP_MAP_ENTER_TIMES,//進入次數
			APP_MAP_CAM_CLICK,//攝影機圖示
			APP_MAP_MENU_CLICK,//操作選單
			APP_MAP_LOCATION_CLICK,//我的位置定位圖示
			APP_MAP_AUTO_PLAY_FRONT,//連續自動播放地圖監視器
			APP_MAP_CAM_ADJUSTABLE_CLICK,//攝影機可控制
	//設定頁面
	APP_SETTING_ENTER_TIMES,//進入次數
			APP_SETTING_EXPLAIN_CLICK,//說明
			//路況攝影機的攝影機圖示設定&地圖模式預設為大眾運輸圖示
			APP_SETTING_CAM_ICON_CLICK,//路況攝影機的攝影機圖示
			APP_SETTING_IC_ICON_CLICK,//地圖模式預設為大眾運輸圖示
			APP_SETTING_GOOGLE_TRAFFIC_CLICK//Google即時路況
}
