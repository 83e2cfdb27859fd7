/*
 * Detects only long presses from raw touch events. ACTION_DOWN copies the event and schedules a
 * LONG_PRESS message. Moving past the touch slop, lifting or cancelling removes that message. If
 * it fires, the listener receives the stored down event, and mInLongPress stays set until the next
 * down or a cancel. onTouchEvent always returns false, so events are never consumed.
 */
package com.lantelix.android.roadcam.map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class MapGestureDetector {
	 private static final int LONG_PRESS = 2;
	 private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
	 /**
	  * The long press fires at downTime + tap timeout + 700 ms. With a 100 ms tap timeout and a
	  * down at uptime 5000, the message is due at 5800.
	  */
	 private static final int LONGPRESS_TIMEOUT = 700;	 
	 private final Handler mHandler;
	 private MapGestureListener mapGestureListener;	 
	 /**
	  * Kept squared so the distance check avoids a square root. A slop of 8 gives 64: a move of
	  * (5,6) scores 61 and stays, while (6,6) scores 72 and cancels.
	  */
	 private int mTouchSlopSquare;
	 private MotionEvent mCurrentDownEvent;
	 private boolean mAlwaysInTapRegion;
	 
	 private boolean mIsLongpressEnabled;
	 private boolean mInLongPress;

	 /**
     * This is for long press
     */
    public interface MapGestureListener {
    	void onLongPress(MotionEvent e);
    }
	
    public MapGestureDetector(Context context, MapGestureListener listener) {
    	this(context, listener, null);
    }
    
    /**
     * A passed handler only lends its looper, and messages still go to GestureHandler. Without
     * one, the current thread's looper is used.
     */
    public MapGestureDetector(Context context, MapGestureListener listener,
            Handler handler) {
        if (handler != null) {
            mHandler = new GestureHandler(handler);
        } else {
            mHandler = new GestureHandler();
        }
        mapGestureListener = listener;
        init(context);
    }
    
    private void dispatchLongPress() {
        mInLongPress = true;
        if (mapGestureListener != null) {
            mapGestureListener.onLongPress(mCurrentDownEvent);
        }
    }
    
    private void init(Context context) {
        mIsLongpressEnabled = true;
        int touchSlop;
        
        try {
        	final ViewConfiguration configuration = ViewConfiguration.get(context);
            touchSlop = configuration.getScaledTouchSlop();
        } catch (Exception e) {
            // Falls back to the unscaled static touch slop if reading the context's configuration
            // fails.
            touchSlop = ViewConfiguration.getTouchSlop();
        }
        mTouchSlopSquare = touchSlop * touchSlop;
    }
    
    public boolean isInLongPress() {
        return mInLongPress;
    }
    
    public boolean isLongpressEnabled() {
        return mIsLongpressEnabled;
    }
    
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:        	
        	// Copied because the passed event may be reused by the caller after this call returns.
        	mCurrentDownEvent = MotionEvent.obtain(ev);
        	mAlwaysInTapRegion = true;
        	mInLongPress = false;
            if (mIsLongpressEnabled) {
            	// Clears any earlier pending message so only one long press is scheduled at a
            	// time.
            	mHandler.removeMessages(LONG_PRESS);
            	mHandler.sendEmptyMessageAtTime(LONG_PRESS, mCurrentDownEvent.getDownTime() + TAP_TIMEOUT  + LONGPRESS_TIMEOUT);
            }
        	
        	break;
        // Extra fingers are ignored and do not cancel a pending long press.
        case MotionEvent.ACTION_POINTER_DOWN:
        	break;
        case MotionEvent.ACTION_MOVE:
            // Once a long press has fired, movement no longer matters.
            if (mInLongPress) {
            	break;
            }

            if (mAlwaysInTapRegion) {
            	// Deltas are truncated to int before squaring.
            	final int deltaX = (int) (ev.getX() - mCurrentDownEvent.getX());
            	final int deltaY = (int) (ev.getY() - mCurrentDownEvent.getY());
                int distance = (deltaX * deltaX) + (deltaY * deltaY);
                if (distance > mTouchSlopSquare) {
                    mAlwaysInTapRegion = false;
                    mHandler.removeMessages(LONG_PRESS);
                    break;
                }
            }
            break;
        // Lifting cancels a pending press but leaves mInLongPress set, so isInLongPress() stays
        // true until the next down.
        case MotionEvent.ACTION_UP:
        	mHandler.removeMessages(LONG_PRESS);
            break;
        case MotionEvent.ACTION_CANCEL:
        	mHandler.removeMessages(LONG_PRESS);
        	
            if (mInLongPress) {
                mInLongPress = false;
            }
            break;
        }
        
        return false;
    }
    
    public void setIsLongpressEnabled(boolean isLongpressEnabled) {
        mIsLongpressEnabled = isLongpressEnabled;	
    }
    
    public void setLongPressListener(MapGestureListener listener) {
        mapGestureListener = listener;	
    }
    
    /**
     * Runs LONG_PRESS on the looper's thread and throws on any other message code.
     */
    private class GestureHandler extends Handler {
        GestureHandler() {
            super();
        }

        GestureHandler(Handler handler) {
            super(handler.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LONG_PRESS:
            	dispatchLongPress();
            	break;
            default:
                throw new RuntimeException("Unknown message " + msg); //never
            }
        }
    }
}
