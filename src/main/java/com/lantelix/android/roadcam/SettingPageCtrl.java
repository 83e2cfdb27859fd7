/*
 * Drives the settings panel that slides over the hosting activity: it finds the panel's views,
 * restores each map toggle from the default shared preferences, and saves every later toggle
 * change back under the same keys. Toggle changes and the panel's open and close animations are
 * reported to the host through SettingCtrlCallback, and taps on the help entries, install info and
 * about entries open activities or dialogs. The application object supplies the usage counter
 * agent and the route database, which are shared with the rest of the app. A hidden test mode
 * flips on or off after a run of uninterrupted taps on the navigation row.
 */
package com.lantelix.android.roadcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.analytics.CounterLogger;
import app.route.data.RouteDatabase;

import com.lantelix.android.roadcam.map.TrafficMapActivity;

public class SettingPageCtrl{
    private static final String TAG = SettingPageCtrl.class.getSimpleName();
    private Activity activity;
    private MyApplication myApplication;
    private SharedPreferences sharedPreferences;
    /**
     * Public so the host can reach the panel's views directly; all are bound in findViews and must
     * not be replaced afterwards, since the listeners are attached to these exact instances.
     */
    public FrameLayout settingLayout,settingBgView;
    public LinearLayout settingItemView;
    public LinearLayout mapModelSettingLl;
    public ToggleButton camIconToggleBt,icIconToggleBt,googleIconToggleBt,termsOfuseToggleBt;
    public TextView roadMapModelExplainView,roadRoadCamModelExplainView;
    public LinearLayout installInfoLl;
    public TextView aboutRoadcamTV;
    public LinearLayout ITSGoodFbLl;
    public LinearLayout roadcamNavLl;
    public LinearLayout testModeLl;
    
    private SettingCtrlCallback settingCtrlCallback;
    protected RouteDatabase roadCamGisData;
    
    /**
     * Number of consecutive taps on roadcamNavLl needed to flip test mode; testModeClickCount
     * counts toward it and is reset by any tap handled by buttonClickListener.
     */
    private int testModeClickTimes = 10;
    private int testModeClickCount = 0;
    
    private RoadCamUsdAgent usdAgent;
    
    public SettingPageCtrl(Activity activity, SettingCtrlCallback callback) {
	this.activity = activity;
	this.settingCtrlCallback = callback;
	// The cast requires the app's Application class to be MyApplication, otherwise construction
	// fails with a ClassCastException.
	this.myApplication = (MyApplication) (this.activity.getApplication());
	sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
	usdAgent = (RoadCamUsdAgent)myApplication.getUsageSessionDataAgent();
	roadCamGisData = myApplication.roadCamGisData;
	// findViews must run before setListeners, because the listeners are attached to the fields it
	// fills; restoring the toggles there also means their saved states are set before
	// checkedChangeListener exists, so startup fires no callbacks or preference writes.
	findViews();
	setListeners();
	try {
	    // The map-model settings row only makes sense on the traffic map screen, so every other
	    // host hides it.
	    if(!(this.activity instanceof TrafficMapActivity)){
		mapModelSettingLl.setVisibility(View.GONE);
	    }
	} catch (Exception e) {
	    Log.e(TAG, null, e);
	}
    }
    
    private void findViews(){
	// The host's layout must contain settingLayout; every other view is looked up inside it, so a
	// missing panel fails here with a NullPointerException.
	settingLayout = (FrameLayout) activity.findViewById(R.id.settingLayout);
	settingBgView = (FrameLayout) settingLayout.findViewById(R.id.settingBgView);
        settingItemView = (LinearLayout) settingLayout.findViewById(R.id.settingItemView);
        mapModelSettingLl = (LinearLayout) settingLayout.findViewById(R.id.mapModelSettingLl);
        camIconToggleBt = (ToggleButton) settingLayout.findViewById(R.id.camIconToggleBt); 
        icIconToggleBt = (ToggleButton) settingLayout.findViewById(R.id.icIconToggleBt);
        googleIconToggleBt = (ToggleButton) settingLayout.findViewById(R.id.googleIconToggleBt);
        termsOfuseToggleBt = (ToggleButton) settingLayout.findViewById(R.id.termsOfuseToggleBt);
        roadRoadCamModelExplainView = (TextView) settingLayout.findViewById(R.id.roadRoadCamModelExplainView);
        roadMapModelExplainView = (TextView) settingLayout.findViewById(R.id.roadMapModelExplainView);
        installInfoLl = (LinearLayout) settingLayout.findViewById(R.id.installInfoLl);
        aboutRoadcamTV   = (TextView) settingLayout.findViewById(R.id.aboutRoadcamTV);
        ITSGoodFbLl = (LinearLayout) settingLayout.findViewById(R.id.ITSGoodFbLl);
        roadcamNavLl = (LinearLayout) settingLayout.findViewById(R.id.roadcamNavLl);
        testModeLl = (LinearLayout) settingLayout.findViewById(R.id.testModeLl);
        
        boolean testbad = sharedPreferences.getBoolean(RoadCamConstants.PREFS_KEY_TEST_BAD,false);
        // Test mode stays hidden unless the flag was saved as true by the hidden tap sequence.
        testModeLl.setVisibility(testbad ? View.VISIBLE:View.GONE);
    	// The panel starts hidden and is shown only by startAnimation(true).
    	settingLayout.setVisibility(View.GONE);
    	
    	// With no saved value each toggle defaults to on.
    	icIconToggleBt.setChecked(sharedPreferences.getBoolean(RoadCamConstants.PREFS_KEY_IC_MARKER_SWITCH,true));
    	camIconToggleBt.setChecked(sharedPreferences.getBoolean(RoadCamConstants.PREFS_KEY_CAM_MARKER_SWITCH,true));
    	googleIconToggleBt.setChecked(sharedPreferences.getBoolean(RoadCamConstants.PREFS_KEY_TRAFFIC_SWITCH,true));
    	termsOfuseToggleBt.setChecked(sharedPreferences.getBoolean(RoadCamConstants.PREFS_KEY_TERMS_OF_USE_SWITCH,true));
    }
    
    private void setListeners(){
	settingLayout.setOnClickListener(buttonClickListener);
	roadRoadCamModelExplainView.setOnClickListener(buttonClickListener);
	roadMapModelExplainView.setOnClickListener(buttonClickListener);
	installInfoLl.setOnClickListener(buttonClickListener);
	aboutRoadcamTV.setOnClickListener(buttonClickListener);
	ITSGoodFbLl.setOnClickListener(buttonClickListener);
	roadcamNavLl.setOnClickListener(new OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
	        testModeClickCount++;
	        // With testModeClickTimes at 10, the tenth tap in a row makes the count 10, which is
	        // at least 10, so the count returns to 0, the saved flag is inverted and the row is
	        // shown or hidden to match.
	        if(testModeClickCount>=testModeClickTimes){
	            testModeClickCount = 0;
	            boolean testbad = !sharedPreferences.getBoolean(RoadCamConstants.PREFS_KEY_TEST_BAD,false);
	            // apply writes asynchronously, but the flag just computed is used directly, so the
	            // UI does not wait for the write.
	            sharedPreferences.edit().putBoolean(RoadCamConstants.PREFS_KEY_TEST_BAD, testbad).apply();
	            testModeLl.setVisibility(testbad ? View.VISIBLE:View.GONE);
	            myApplication.pelveTorClientLoadRes();
				myApplication.pelveTorClient.startUpdate();
	        }
	    }
	});
	camIconToggleBt.setOnCheckedChangeListener(checkedChangeListener);
    	icIconToggleBt.setOnCheckedChangeListener(checkedChangeListener);
    	googleIconToggleBt.setOnCheckedChangeListener(checkedChangeListener);
    	termsOfuseToggleBt.setOnCheckedChangeListener(checkedChangeListener);
    }
    
    
    /**
     * Implemented by the host to follow the panel: animation start and end carry whether the panel
     * is opening, and onCheckedChanged carries one of the switch-type constants below plus the new
     * state.
     */
    public interface SettingCtrlCallback{
    	
    	public static final int CHECKED_SWITCH_TYPE_CAM_MARKER = 1;
    	public static final int CHECKED_SWITCH_TYPE_IC_MARKER = 2;
    	public static final int CHECKED_SWITCH_TYPE_GOOGLE_TRAFFIC = 3;
    	
	public void onAnimationStart(boolean isDisplay);
	    
	public void onAnimationEnd(boolean isDisplay);

	public void onCheckedChanged(int switchType, boolean checked);
	
    }
    
    /**
     * Shared by the panel's tappable entries; every tap here breaks a test-mode tap run by zeroing
     * the counter.
     */
    private OnClickListener buttonClickListener = new OnClickListener() {
	    
		@Override
		public void onClick(View view) {
		    testModeClickCount = 0;
			Intent it;
		    switch (view.getId()) {
		    	// Both help entries count the same usage and analytics event and open
		    	// GuideActivity, differing only in the guide model type they pass.
		    	case R.id.roadRoadCamModelExplainView:
		    	    usdAgent.incTimesCounter(RoadCamUsdAgent.CID_HELP_CLICK_TIMES);
	                CounterLogger.logCounter(activity, GoogleAnalyticsEvent.APP_SETTING_EXPLAIN_CLICK.name().toLowerCase());
		    		it = new Intent(activity, GuideActivity.class);
		    		it.putExtra(RoadCamConstants.PREFS_KEY_GUIDE_MODEL_TYPE, GuideActivity.GUIDE_ROADCAM_MODEL);
		    		activity.startActivity(it);
			    break;
		    	case R.id.roadMapModelExplainView:
		    	    usdAgent.incTimesCounter(RoadCamUsdAgent.CID_HELP_CLICK_TIMES);
	                CounterLogger.logCounter(activity, GoogleAnalyticsEvent.APP_SETTING_EXPLAIN_CLICK.name().toLowerCase());
		    		it = new Intent(activity, GuideActivity.class);
		    		it.putExtra(RoadCamConstants.PREFS_KEY_GUIDE_MODEL_TYPE, GuideActivity.GUIDE_MAP_MODEL);
		    		activity.startActivity(it);
			    break;
			// A tap on the panel's own backdrop closes the panel with the close animation.
			case R.id.settingLayout:
				startAnimation(false);
			    break;
			case R.id.installInfoLl:
				showInstallInfo();
				break;
			case R.id.aboutRoadcamTV:
				showAbout();
				break;
			case R.id.ITSGoodFbLl:
			    try {
			        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/123456789012345")));   // Facebook app link, web page as fallback.
			    } catch (Exception e) {
			        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page")));
                }
			    break;    
			default:
			    break;
		    }
		}
	    };
    
    /**
     * Maps each toggle to its preference key, tells the host about the three map switches before
     * saving, and counts usage only when a switch is turned on.
     */
    private OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener() {
	    
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
	    	String key = null;
	    	switch(buttonView.getId()){
	    	case R.id.camIconToggleBt:
	    		key = RoadCamConstants.PREFS_KEY_CAM_MARKER_SWITCH;
	    		settingCtrlCallback.onCheckedChanged(SettingCtrlCallback.CHECKED_SWITCH_TYPE_CAM_MARKER, isChecked);
	    		if(isChecked) {
                    usdAgent.incTimesCounter(RoadCamUsdAgent.CID_MAP_SETTING_CAM_ICON_SWITCH_CLICK_TIMES);
                    CounterLogger.logCounter(activity, GoogleAnalyticsEvent.APP_SETTING_CAM_ICON_CLICK.name().toLowerCase());
                }
	    		break;
	    	case R.id.icIconToggleBt:
	    		key = RoadCamConstants.PREFS_KEY_IC_MARKER_SWITCH;
	    		settingCtrlCallback.onCheckedChanged(SettingCtrlCallback.CHECKED_SWITCH_TYPE_IC_MARKER, isChecked);
	    		if(isChecked) {
                    usdAgent.incTimesCounter(RoadCamUsdAgent.CID_MAP_SETTING_IC_ICON_SWITCH_CLICK_TIMES);
                    CounterLogger.logCounter(activity, GoogleAnalyticsEvent.APP_SETTING_IC_ICON_CLICK.name().toLowerCase());
                }
	    		break;
	    	case R.id.googleIconToggleBt:
	    		key = RoadCamConstants.PREFS_KEY_TRAFFIC_SWITCH;
	    		settingCtrlCallback.onCheckedChanged(SettingCtrlCallback.CHECKED_SWITCH_TYPE_GOOGLE_TRAFFIC, isChecked);
	    		if(isChecked) {
                    usdAgent.incTimesCounter(RoadCamUsdAgent.CID_MAP_SETTING_GOOGLE_TRAFFIC_SWITCH_CLICK_TIMES);
                    CounterLogger.logCounter(activity, GoogleAnalyticsEvent.APP_SETTING_GOOGLE_TRAFFIC_CLICK.name().toLowerCase());
                }
	    		break;
	    	// The terms-of-use switch is only saved; the host is not notified and nothing is
	    	// counted.
	    	case R.id.termsOfuseToggleBt:
	    		key = RoadCamConstants.PREFS_KEY_TERMS_OF_USE_SWITCH;
	    		break;	
	    	}
	    	editor.putBoolean(key, isChecked);
	    	// commit writes synchronously on the UI thread, so the saved value is in place before
	    	// the handler returns.
	    	editor.commit();
	    }
	};
	
	/**
	 * Shows a dialog with two buttons that open the app's store pages in whatever handles
	 * ACTION_VIEW; the close button's listener is empty because AlertDialog already dismisses
	 * itself when a button is pressed.
	 */
	private void showInstallInfo(){
		View view = LayoutInflater.from(activity).inflate(R.layout.install_info, null);
		Button androidInstallBt = (Button)view.findViewById(R.id.androidInstallBt);
		Button iOSInstallBt = (Button)view.findViewById(R.id.iOSInstallBt);
		androidInstallBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=example+app")));
			}
		});
		iOSInstallBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://itunes.apple.com/tw/app/example-app/id000000000?mt=8")));
			}
		});
		new AlertDialog.Builder(activity)
			.setIcon(R.drawable.itsgood_icon)
			.setView(view)
			.setTitle(R.string.installInfo)
			.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create()
			.show();
	}
	
	/**
	 * Each field in the about layout keeps its layout text as a label and has its value appended,
	 * so the layout strings act as prefixes.
	 */
	private void showAbout(){
		View view = LayoutInflater.from(activity).inflate(R.layout.about, null);
		TextView tv = null;
		String version = "";
		String displayMetricsStr = "";
		// If the package lookup fails, the version field keeps only its label and the rest of the
		// dialog still fills in.
		try {
			PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			version = pi.versionName;
			tv = (TextView)view.findViewById(R.id.version);
			tv.setText(tv.getText()+version);
		} catch (PackageManager.NameNotFoundException e) {
		}
		tv = (TextView)view.findViewById(R.id.cam_data_version);
		// Data source name and total record count come from the shared route database.
		tv.setText(tv.getText() + roadCamGisData.getServiceName());
		tv = (TextView)view.findViewById(R.id.camno);
		tv.setText(tv.getText() + String.valueOf(roadCamGisData.getTotalCount()));
		
		TextView display_metrics = (TextView)view.findViewById(R.id.display_metrics);
		String sizeName = "";
		Configuration config = activity.getResources().getConfiguration();
		// screenLayout packs several flags, so the size bits are masked before comparing; a layout
		// whose masked value equals SCREENLAYOUT_SIZE_LARGE gives "large", and an undefined size
		// falls through to "Unknown".
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			sizeName = "small";
		} else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			sizeName = "normal";
		} else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			sizeName = "large";
		} else if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			sizeName = "xlarge";
		} else {
			sizeName = "Unknown";
		}
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		// The result looks like " size:normal, dpi:2.0, 1080x1920": density is the logical scale
		// factor, followed by the display's width and height in pixels.
		displayMetricsStr = " size:"+sizeName+", dpi:"+metrics.density+", "+display.getWidth()+"x"+display.getHeight();
		display_metrics.setText(display_metrics.getText()+displayMetricsStr);
		
		new AlertDialog.Builder(activity)
			.setIcon(R.drawable.icon)
			.setView(view)
			.setTitle(R.string.about_roadcam)
			.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create()
			.show();
	}
    
    /**
     * Last requested state, kept so a running close animation can tell at its end whether a reopen
     * has since been requested.
     */
    public boolean isDisplay;
    /**
     * Opening counts the visit, makes the panel visible before animating so the slide-in can be
     * seen, then slides settingItemView and fades settingBgView; closing runs the matching close
     * resources and hides the panel only at the end.
     */
    public void startAnimation(boolean isDisplay) {
	this.isDisplay = isDisplay;
	if (isDisplay) {
        	usdAgent.incTimesCounter(RoadCamUsdAgent.CID_SETTING_CLICK_TIMES);
            CounterLogger.logCounter(activity, GoogleAnalyticsEvent.APP_SETTING_ENTER_TIMES.name().toLowerCase());
        }
    	if(isDisplay)
    	    settingLayout.setVisibility(View.VISIBLE);
    	
    	// Both branches overwrite these, so -1 never reaches loadAnimation.
    	int animRes = -1;
    	int alphaRes = -1;
    	if(isDisplay){
    		animRes = R.anim.map_setting_open_anim;
    		alphaRes = R.anim.alpha_open_anim;
    	}else{
    		animRes = R.anim.map_setting_close_anim;
    		alphaRes = R.anim.alpha_close_anim;
    	}
    	
    	Animation anim = AnimationUtils.loadAnimation(activity, animRes);
    	Animation alpha = AnimationUtils.loadAnimation(activity, alphaRes);
    	
    	// Only the item slide carries a listener, so the host is notified once per request; the
    	// captured isDisplay is this call's value, while the end check reads the field holding the
    	// newest request.
    	anim.setAnimationListener(new AnimationListener() {
    	    
    	    @Override
    	    public void onAnimationStart(Animation animation) {
    		settingCtrlCallback.onAnimationStart(isDisplay);
    	    }
    	    
    	    @Override
    	    public void onAnimationRepeat(Animation animation) {

    	    }
    	    
    	    @Override
    	    public void onAnimationEnd(Animation animation) {
    		settingCtrlCallback.onAnimationEnd(isDisplay);
    		// Hidden only while closing is still the last request, so a reopen stays visible.
    		if(!SettingPageCtrl.this.isDisplay)
    		    settingLayout.setVisibility(View.GONE);
    	    }
    	});
    	
    	// Any previous panel animation is cleared before the new one starts, so a new request
    	// replaces a running one.
    	settingItemView.clearAnimation();
    	settingLayout.clearAnimation();
    	
    	settingItemView.startAnimation(anim);
    	settingBgView.startAnimation(alpha);
    }

}
