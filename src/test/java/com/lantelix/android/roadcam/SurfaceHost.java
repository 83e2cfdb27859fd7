package com.lantelix.android.roadcam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView: a surface that can be drawn on, as a device gives one.
 * Registered for every test in robolectric.properties; call {@link #create} once the view is shown.
 */
@Implements(SurfaceView.class)
public class SurfaceHost extends ShadowSurfaceView {

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		private final Bitmap surface = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas() {
			return new Canvas(surface);
		}
	};

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** A VideoView is a SurfaceView too: its shadow must be a SurfaceHost. */
	@Implements(VideoView.class)
	public static class VideoHost extends SurfaceHost {
	}

	/** Tells the view's callbacks that its surface exists. */
	public static void create(SurfaceView view) {
		SurfaceHost host = Shadow.extract(view);
		for (SurfaceHolder.Callback cb : host.holder.getCallbacks())
			cb.surfaceCreated(host.holder);
	}
}
