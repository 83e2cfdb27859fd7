/*
 * Tests the map's long-press detection. The detector gets the application context and a listener
 * that collects each pressed event. touch() sends events with a fixed y of 100 that share one down
 * time per gesture. A long press is expected a tap timeout plus 700 ms after the down, unless a
 * move beyond the touch slop or a lift comes first.
 */
package com.lantelix.android.roadcam.map;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapGestureDetectorTest {

	final List<MotionEvent> presses = new ArrayList<MotionEvent>();
	final MapGestureDetector detector = new MapGestureDetector(RuntimeEnvironment.getApplication(), presses::add);
	/**
	 * This is the delay after the down at which the long press is expected.
	 */
	final long fires = ViewConfiguration.getTapTimeout() + 700;
	/**
	 * Set on each ACTION_DOWN and reused for the events that follow, so they belong to the same
	 * gesture.
	 */
	long down;

	boolean touch(int action, float x) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) down = now;
		return detector.onTouchEvent(MotionEvent.obtain(down, now, action, x, 100, 0));
	}

	@Test
	public void holdingStillFiresOneLongPressWithTheDownEvent() {
		// The detector does not consume the down event.
		assertFalse(touch(MotionEvent.ACTION_DOWN, 100));
		ShadowLooper.idleMainLooper(fires - 10, TimeUnit.MILLISECONDS);
		assertTrue(presses.isEmpty());
		// A one-pixel move stays within the touch slop and does not cancel. The press then fires
		// in the last 10 ms, once, with the down event's x of 100 rather than the move's 101.
		touch(MotionEvent.ACTION_MOVE, 101);
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		assertEquals(1, presses.size());
		assertEquals(100, presses.get(0).getX(), 0);
		assertTrue(detector.isInLongPress());
	}

	@Test
	public void movingOrLiftingBeforeThenCancels() {
		touch(MotionEvent.ACTION_DOWN, 100);
		// A move one pixel past the touch slop cancels, and 2 s of waiting is well past the delay.
		touch(MotionEvent.ACTION_MOVE, 100 + ViewConfiguration.get(RuntimeEnvironment.getApplication()).getScaledTouchSlop() + 1);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// A new press lifted after 100 ms, well before the delay, fires nothing either.
		touch(MotionEvent.ACTION_DOWN, 100);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		touch(MotionEvent.ACTION_UP, 100);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(presses.isEmpty());
	}
}
