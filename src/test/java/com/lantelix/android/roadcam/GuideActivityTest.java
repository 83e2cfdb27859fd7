/*
 * Drives GuideActivity through button taps, horizontal swipes and the back key, and checks which
 * preference flag, FORCM or FOMM, closing it writes. It also checks that each mode starts its
 * guide as it opens. open builds the guide with the "Model" extra. tap, swipe and turned stand in
 * for the user, and turned must follow each page turn before the guide accepts another turn.
 */
package com.lantelix.android.roadcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

import com.lantelix.android.roadcam.map.TrafficMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import roadcam.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	GuideActivity guide;
	ViewFlipper pages;

	void open(int model) {
		// setup runs create, start and resume, so the layout exists before findViewById is called.
		guide = Robolectric.buildActivity(GuideActivity.class, new Intent().putExtra("Model", model)).setup().get();
		pages = guide.findViewById(R.id.viewFlipper);
	}

	void tap(int button) {
		guide.findViewById(button).performClick();
	}

	/** Robolectric's ViewFlipper turns without animating: run the page's in-animation as a screen would. */
	void turned() {
		Animation in = pages.getInAnimation();
		Transformation t = new Transformation();
		// START_ON_FIRST_FRAME makes the first getTransformation call fix the start at time 0. The
		// second call, made at the animation's duration, runs it to its end, and only then does
		// the guide accept the next turn.
		in.setStartTime(Animation.START_ON_FIRST_FRAME);
		in.getTransformation(0, t);
		in.getTransformation(in.getDuration(), t);
	}

	/** A horizontal drag on the pages. */
	void swipe(float fromX, float toX) {
		// Down and up are 100 ms apart at the same height, so only the x distance differs: 300 to
		// 100 drags left, and 100 to 300 drags right.
		long t = SystemClock.uptimeMillis();
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	/** The guide the mode started as it opened, or null. */
	static Integer guideOnOpening(Class<? extends android.app.Activity> mode) {
		// setup runs the mode's create, start and resume. The loop then drains every activity
		// those steps started and returns the Model extra of the first one aimed at GuideActivity.
		// Intents without a component are skipped.
		ShadowActivity opened = shadowOf(Robolectric.buildActivity(mode).setup().get());
		for (Intent started; (started = opened.getNextStartedActivity()) != null;) {
			if (started.getComponent() != null && started.getComponent().getClassName().equals(GuideActivity.class.getName()))
				return started.getIntExtra("Model", 0);
		}
		return null;
	}

	@Test
	public void eachModeOpensItsGuideUntilItIsClosedOnItsLastPage() {
		StubServer.ensureStarted();
		// With neither flag stored, both modes open their own guide.
		assertEquals(Integer.valueOf(GuideActivity.GUIDE_ROADCAM_MODEL), guideOnOpening(RoadCamModelActivity.class));
		assertEquals(Integer.valueOf(GuideActivity.GUIDE_MAP_MODEL), guideOnOpening(TrafficMapActivity.class));
		// as closing the road-camera guide on its last page leaves it (see below); the map's was left by back
		prefs.edit().putBoolean("FORCM", false).commit();
		assertNull(guideOnOpening(RoadCamModelActivity.class));
		assertEquals(Integer.valueOf(GuideActivity.GUIDE_MAP_MODEL), guideOnOpening(TrafficMapActivity.class));
	}

	@Test
	public void roadCamGuideTurnsByButtonsAndSwipesAndClosingOnLastPageClearsFORCM() {
		open(GuideActivity.GUIDE_ROADCAM_MODEL);
		// On the first page topRightBt does not close the guide, so it only closes from the last
		// page.
		tap(R.id.topRightBt);
		assertFalse(guide.isFinishing());
		// bottomRightBt turns forward.
		tap(R.id.bottomRightBt);
		assertEquals(1, pages.getDisplayedChild());
		// no turn while one is under way
		tap(R.id.topLeftBt);
		assertEquals(1, pages.getDisplayedChild());
		turned();
		tap(R.id.topLeftBt);
		assertEquals(0, pages.getDisplayedChild());
		turned();

		// A rightward drag on the first page has no earlier page to go to.
		swipe(30, 100);
		assertEquals(0, pages.getDisplayedChild());
		swipe(300, 100);
		assertEquals(1, pages.getDisplayedChild());
		turned();
		// A left drag on page 1 stays on page 1, so the road-camera guide has two pages and page 1
		// is its last.
		swipe(300, 100);
		assertEquals(1, pages.getDisplayedChild());
		// No turn happened at the last swipe, so this one is accepted without a turned call.
		swipe(100, 300);
		assertEquals(0, pages.getDisplayedChild());
		turned();
		swipe(300, 100);
		turned();

		// topRightBt on the last page finishes the guide and stores FORCM as false, and it leaves
		// FOMM unwritten.
		tap(R.id.topRightBt);
		assertTrue(guide.isFinishing());
		assertFalse(prefs.getBoolean("FORCM", true));
		assertFalse(prefs.contains("FOMM"));
	}

	@Test
	public void mapGuideClosesOnItsThirdPageAndBackKeepsFOMM() {
		open(GuideActivity.GUIDE_MAP_MODEL);
		// In the map guide both right-hand buttons turn forward, and topRightBt does not close it
		// before the third page.
		tap(R.id.bottomRightBt);
		turned();
		tap(R.id.topRightBt);
		turned();
		assertEquals(2, pages.getDisplayedChild());
		// Back finishes the guide without writing FOMM, so the map mode keeps opening its guide.
		guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(guide.isFinishing());
		assertFalse(prefs.contains("FOMM"));

		open(GuideActivity.GUIDE_MAP_MODEL);
		// This time the last page is reached by left swipes, and topRightBt there stores FOMM as
		// false and leaves FORCM alone.
		swipe(300, 100);
		turned();
		swipe(300, 100);
		turned();
		tap(R.id.topRightBt);
		assertTrue(guide.isFinishing());
		assertFalse(prefs.getBoolean("FOMM", true));
		assertFalse(prefs.contains("FORCM"));
	}
}
