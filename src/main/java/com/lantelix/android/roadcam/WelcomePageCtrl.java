/*
 * Lays a terms-of-use screen or a welcome image over the activity's content view, then reports
 * back through WelcomeCtrlCallback. create() picks the path from a stored preference. Agree leads
 * to startRoadCam(), disagree resets the preference and calls onForceStop(), and with terms
 * switched off startRoadCam() runs at once. startRoadCam() schedules displayFinishedTask after
 * showPageDuration, which records the visible display frame and calls onFinished(). A version
 * check toast runs 100 ms after create(), and destroy() or stop() remove the overlays.
 */
package com.lantelix.android.roadcam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Properties;

public class WelcomePageCtrl {
	
	public interface WelcomeCtrlCallback {
		public void onFinished();
		public void onForceStop();
	}

	/**
	 * Bound to the constructing thread's looper. It carries both the finish task and the version
	 * check, but stop() only cancels the finish task.
	 */
	private Handler handler = new Handler();

	private Activity activity;
	private WelcomeCtrlCallback welcomeCtrlCallback;
	private SharedPreferences sharedPreferences;
	private MyApplication myApplication;
	private long showPageDuration;
	/**
	 * getWindowVisibleDisplayFrame fills the Rect held by the application object, so the measured
	 * frame is stored there before the callback learns the page is done.
	 */
	private Runnable displayFinishedTask = new Runnable() {
		@Override
		public void run() {
			Rect displayFrame = ((MyApplication)activity.getApplication()).getDisplayFrame(); 
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
	        welcomeCtrlCallback.onFinished();
		}};

	private ViewGroup root;
	private ViewGroup tosView;
	private ViewGroup welcomeView;

    public WelcomePageCtrl(Activity activity, long showPageDuration, WelcomeCtrlCallback welcomeCtrlCallback) {
		this.activity = activity;
        this.welcomeCtrlCallback = welcomeCtrlCallback;
        this.showPageDuration = showPageDuration;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);		
    	myApplication = (MyApplication)activity.getApplication();  
	}
	
	/**
	 * Compares the installed versionCode with the dynamic config and shows a long toast from the
	 * new_version layout. For example, newest_version "12" against versionCode 11 shows it, while
	 * "11" does not. Lookup and parse failures are swallowed.
	 */
	private void checkAppVersion() {
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        	Properties dynaConfig = ((MyApplication)activity.getApplication()).getDynaConfig();
      		String newestVersion = dynaConfig.getProperty("newest_version");       		
       		// A missing or unparsable newest_version means no notice. Only a value strictly greater
       		// than this build's versionCode shows the toast.
       		if (newestVersion != null && Integer.parseInt(newestVersion) > packageInfo.versionCode) {
	    		LayoutInflater inflater = LayoutInflater.from(activity);
	    		Toast toast = new Toast(activity);
	    		toast.setDuration(Toast.LENGTH_LONG);
	    		View disappearingView= inflater.inflate(R.layout.new_version, null);     		
	    		
	    		// A missing or empty config message falls back to the bundled string resource.
	    		String message = dynaConfig.getProperty("new_version_message");
	    		if (message == null || message.length() == 0) {
	    			message = activity.getResources().getString(R.string.new_version);
	    		}
	    		TextView tv = (TextView) disappearingView.findViewById(R.id.message);
	    		tv.setText(message);
	    		
	    		toast.setView(disappearingView);
	    		toast.show();	    		      			
	       	} 
       	} 
		catch (PackageManager.NameNotFoundException | NumberFormatException e) {
        }            	
	}
	
    /**
     * The finish task is posted before inflating, so layout and image loading time counts toward
     * showPageDuration.
     */
    @SuppressLint("NewApi")
	private void startRoadCam() {
	    handler.postDelayed(displayFinishedTask, showPageDuration);
	    
		LayoutInflater inflater = LayoutInflater.from(activity);
		welcomeView = (ViewGroup) inflater.inflate(R.layout.welcome, null);  
		
		// Only a locally stored welcome image replaces the layout background. Otherwise the
		// layout's own background stays.
		String imgName = myApplication.pelveTorClient.getLocalPath(RoadCamConstants.DYNA_RES_ID_WELCOME_PAGE);
        if (imgName != null) {
        	View welcomeLayout = welcomeView.findViewById(R.id.welcome_layout);
    		Drawable welcomeImage = myApplication.getDrawable(imgName);
        	// setBackground exists from API 16 (JELLY_BEAN). Older builds use
        	// setBackgroundDrawable.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        		welcomeLayout.setBackground(welcomeImage);
        	}
        	else {        		
        		welcomeLayout.setBackgroundDrawable(welcomeImage);
        	}
        }
		// Uses root set in create(), so this must run after create().
		root.addView(welcomeView);
	}
    
    /**
     * Must be called after the activity's content view is set, because root is
     * android.R.id.content and the checkbox and buttons are looked up through the activity.
     */
    public void create() {
    	root = (ViewGroup) activity.findViewById(android.R.id.content);
		
		// The preference defaults to true, so a first launch shows the terms.
		if(sharedPreferences.getBoolean(RoadCamConstants.PREFS_KEY_TERMS_OF_USE_SWITCH, true)) {			
			LayoutInflater inflater = LayoutInflater.from(activity);
			tosView = (ViewGroup) inflater.inflate(R.layout.terms_of_use, null);
			root.addView(tosView);	
	
			((CheckBox)activity.findViewById(R.id.showTos)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		            // The checkbox writes straight through, so unchecking it skips the terms on
		            // the next launch.
		            SharedPreferences.Editor editor = sharedPreferences.edit();
		            editor.putBoolean(RoadCamConstants.PREFS_KEY_TERMS_OF_USE_SWITCH, isChecked);
		            editor.commit();
				}});
			
			activity.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The terms view stays in place and the welcome view is stacked above it. The
					// terms view is removed later by destroy() or stop().
					startRoadCam();
				}});
					
			activity.findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disagreeing forces the terms back on for the next launch, whatever the
					// checkbox said.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean(RoadCamConstants.PREFS_KEY_TERMS_OF_USE_SWITCH, true);
					editor.commit();
					welcomeCtrlCallback.onForceStop();
				}});
			
		} else { 
		    startRoadCam();
		}

		// Runs on both paths, 100 ms after create().
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkAppVersion();	
			}}, 100);		
    }
    
    /**
     * The terms view goes at once. With fadeOut, welcomeView stays non-null until the animation
     * ends, so a stop() in between removes it directly.
     */
    public void destroy(boolean fadeOut) {
		if (tosView != null) {
			root.removeView(tosView);
			tosView = null;
    	}
		if (welcomeView != null) {
			if (fadeOut) {
				Animation animation = AnimationUtils.loadAnimation(activity, R.anim.welcome_fade_out);
				// Keeps the faded end state until removal, so the view does not reappear at full
				// opacity.
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						root.removeView(welcomeView);
						welcomeView = null;
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationStart(Animation animation) {
					}});
				welcomeView.startAnimation(animation);
			}
			else {
				root.removeView(welcomeView);
				welcomeView = null;
			}
    	}
    }
    
    /**
     * Cancelling displayFinishedTask keeps onFinished() from firing after stop. Both views are
     * removed without animation.
     */
    public void stop() {
    	handler.removeCallbacks(displayFinishedTask);
    	if (tosView != null) {
    		root.removeView(tosView);
    		tosView = null;
    	}    		
    	if (welcomeView != null) {
    		root.removeView(welcomeView);
    		welcomeView = null;
    	}    		
    }
}
