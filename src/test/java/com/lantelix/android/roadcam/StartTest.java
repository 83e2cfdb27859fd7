/*
 * Robolectric test, with native graphics, of two starts of the app against the stub server. On the
 * first start, declining the terms finishes the viewer once the downloads are in place. On the
 * second start, agreeing shows the welcome screen with the downloaded image. Two seconds later the
 * road-camera mode starts with "openApp", and it plays the last camera into an MjpegView once
 * SurfaceHost reports the surface.
 */
package com.lantelix.android.roadcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import org.robolectric.RuntimeEnvironment;

import com.lantelix.android.lib.media.MjpegView;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import roadcam.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/**
	 * Started once for the class; the downloads and camera streams come from it.
	 */
	@BeforeClass
	public static void server() {
		StubServer.ensureStarted();
	}


	@Test
	public void secondStartShowsTermsWelcomeThenPlaysLastCamera() throws Exception {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// First start: the bundled data is used while the resources download.
		RoadCamViewer first = Robolectric.buildActivity(RoadCamViewer.class).setup().get();
		// Waiting for both local paths ensures that the second start finds the downloaded route
		// image and welcome image.
		TestSupport.await(() -> app.pelveTorClient.getLocalPath("roadCamImage") != null
				&& app.pelveTorClient.getLocalPath("welcomeImg") != null);
		first.findViewById(R.id.disagree).performClick();
		assertTrue(first.isFinishing());

		// Next start: terms, agree, welcome (downloaded image), then the road-camera mode.
		RoadCamViewer viewer = Robolectric.buildActivity(RoadCamViewer.class).setup().get();
		// Agreeing to the terms leads to the welcome screen.
		viewer.findViewById(R.id.agree).performClick();
		assertTrue(viewer.findViewById(R.id.welcome_layout).getBackground() instanceof BitmapDrawable);
		// Two seconds of looper time pass the welcome screen's wait, after which it starts the
		// next activity.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(viewer).getNextStartedActivity();
		assertEquals(RoadCamModelActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("openApp", false));

		// The started intent is passed on as is, so its "openApp" extra reaches the mode activity.
		RoadCamModelActivity mode = Robolectric.buildActivity(RoadCamModelActivity.class, next).setup().get();
		MjpegView view = mode.findViewById(R.id.mjpegView);
		// Playback needs surfaceCreated, which only SurfaceHost.create delivers here.
		SurfaceHost.create(view);
		TestSupport.await(() -> view.getCurPic() != null);
		// The camera that played is recorded as the last node, on route "N1".
		assertEquals("N1", app.getLastPlayNodeInfo().routeId);
	}
}
