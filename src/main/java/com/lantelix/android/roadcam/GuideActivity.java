/*
 * Shows a paged first-run guide in a ViewFlipper, choosing one of two layouts from an intent
 * extra. Swipes and four corner buttons move between pages through showNext and showPrevious,
 * which share the isAnimationRun flag so that no new page change starts while one is still
 * animating. On the last page, the top-right button records in the default shared preferences that
 * this guide has been seen and closes the activity. The corner buttons are resized to squares one
 * third of the screen width once they are laid out.
 */
package com.lantelix.android.roadcam;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class GuideActivity extends Activity {
	private static final String TAG = "GuideActivity";
	
	public static final int GUIDE_ROADCAM_MODEL = 1;
	public static final int GUIDE_MAP_MODEL = 2;
	
    private ViewFlipper viewFlipper;
    
    private TextView topLeftBt ;
    private TextView topRightBt ;
    private TextView bottomLeftBt;
    private TextView bottomRightBt;
    
    private int guideType;
    
    private Animation pushRightInAnim;
    private Animation pushRightOutAnim;
    private Animation pushLeftInAnim;
    private Animation pushLeftOutAnim;
    /**
     * Set by showNext/showPrevious and cleared only by animationListener, which is attached to the
     * two in-animations alone.
     */
    private boolean isAnimationRun ;
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		};
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			isAnimationRun = false;
		}
	};
    
    View.OnTouchListener touchListener = new View.OnTouchListener() {
    	private float touchDownX;
    	private float touchUpX;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDownX = event.getX();
				// Consuming ACTION_DOWN is what lets this view go on to receive the matching
				// ACTION_UP.
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				touchUpX = event.getX();
				// Finger moved right by more than 50 px goes back a page. For example, down at 100
				// and up at 200 gives 100 > 50. A left move goes forward. A move of 50 px or less
				// does nothing but is still consumed, and the first and last pages stop paging
				// past the ends.
				if (touchUpX - touchDownX > 50) {
					if (viewFlipper.getDisplayedChild() == 0)
						return true;
					showPrevious();
				} else if (touchDownX - touchUpX > 50) {
					if (viewFlipper.getDisplayedChild() == viewFlipper.getChildCount()-1)
						return true;
					showNext();
				}
				return true;
			}
			return false;
		}
	};
    
	View.OnClickListener buttonClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Road-camera guides handle pages 0 and 1, map guides pages 0 to 2. Any other button
			// and page pair, including every press of bottomLeftBt, does nothing.
			int page = viewFlipper.getDisplayedChild();
			
			if(guideType ==GUIDE_ROADCAM_MODEL){
				switch (v.getId()) {
				case R.id.topLeftBt:
					if(page ==1){
						showPrevious();
					}
					break;
				case R.id.topRightBt:
					if(page ==1){
						closeActivity();
					}
					break;
				case R.id.bottomRightBt:
					if(page ==0){
						showNext();
					}
					break;
				}
			}else if(guideType ==GUIDE_MAP_MODEL) {
				switch (v.getId()) {
				case R.id.topLeftBt:
					if(page ==1||page ==2){
						showPrevious();
					}
					break;
				case R.id.topRightBt:
					if(page ==1){
						showNext();
					}else if(page ==2){
						closeActivity();
					}
					break;
				case R.id.bottomRightBt:
					if(page ==0){
						showNext();
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Writes false to the first-open key of the current guide only when it still reads true, with
	 * a missing key counting as true. commit writes it synchronously before the activity finishes
	 * with a fade.
	 */
	private void closeActivity(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String key = "";
		if(guideType == GUIDE_ROADCAM_MODEL){
			key = RoadCamConstants.PREFS_KEY_FIRST_OPEN_ROAD_CAM_MODEL;
			if (sharedPreferences.getBoolean(key, true)) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(key, false);
				editor.commit();
			}
		}else if(guideType == GUIDE_MAP_MODEL){
			key = RoadCamConstants.PREFS_KEY_FIRST_OPEN_MAP_MODEL;
			if (sharedPreferences.getBoolean(key, true)) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(key, false);
				editor.commit();
			}
		}
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private void showNext() {
		// A change that is asked for while an animation runs is dropped, not queued.
		if (isAnimationRun)
			return;
		isAnimationRun = true;
		viewFlipper.setInAnimation(pushLeftInAnim);
		viewFlipper.setOutAnimation(pushLeftOutAnim);
		viewFlipper.showNext();
	}

	private void showPrevious() {
		if (isAnimationRun)
			return;
		isAnimationRun = true;
		viewFlipper.setInAnimation(pushRightInAnim);
		viewFlipper.setOutAnimation(pushRightOutAnim);
		viewFlipper.showPrevious();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // With no extra, the map guide is shown.
        guideType = getIntent().getIntExtra(RoadCamConstants.PREFS_KEY_GUIDE_MODEL_TYPE, GUIDE_MAP_MODEL);
        if(guideType ==GUIDE_ROADCAM_MODEL){
        	setContentView(R.layout.guide_roadcam_model_activity);
        }else if(guideType ==GUIDE_MAP_MODEL){
        	setContentView(R.layout.guide_map_model_activity);
        }
        
        viewFlipper =(ViewFlipper)findViewById(R.id.viewFlipper);
        topLeftBt = (TextView) findViewById(R.id.topLeftBt);
        topRightBt = (TextView) findViewById(R.id.topRightBt);
        bottomLeftBt = (TextView) findViewById(R.id.bottomLeftBt);
        bottomRightBt = (TextView) findViewById(R.id.bottomRightBt);
        
        viewFlipper.setOnTouchListener(touchListener);
        topLeftBt.setOnClickListener(buttonClickListener);
        topRightBt.setOnClickListener(buttonClickListener);
        bottomLeftBt.setOnClickListener(buttonClickListener);
        bottomRightBt.setOnClickListener(buttonClickListener);
        
        pushRightInAnim = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		pushRightOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
		pushRightInAnim.setAnimationListener(animationListener);

		pushLeftInAnim = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		pushLeftOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		pushLeftInAnim.setAnimationListener(animationListener);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// For example, a 1080 px wide screen gives 360 px buttons.
		final int width = dm.widthPixels / 3;
		// Posted so it runs after the view is attached. Each button must be a direct child of a
		// FrameLayout for these casts to hold.
		topLeftBt.post(new Runnable() {
			public void run() {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) topLeftBt
						.getLayoutParams();
				lp.width = lp.height = width;
				topLeftBt.setLayoutParams(lp);
				lp = (FrameLayout.LayoutParams) topRightBt.getLayoutParams();
				lp.width = lp.height = width;
				topRightBt.setLayoutParams(lp);
				lp = (FrameLayout.LayoutParams) bottomLeftBt
						.getLayoutParams();
				lp.width = lp.height = width;
				bottomLeftBt.setLayoutParams(lp);
				lp = (FrameLayout.LayoutParams) bottomRightBt
						.getLayoutParams();
				lp.width = lp.height = width;
				bottomRightBt.setLayoutParams(lp);
			}
		});
    }
    
  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Unlike closeActivity, Back leaves the first-open preference unchanged before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		return super.onKeyDown(keyCode, event);
	}
	
    
}
