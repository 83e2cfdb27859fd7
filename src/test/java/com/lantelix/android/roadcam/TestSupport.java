package com.lantelix.android.roadcam;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.VideoView;

import com.lantelix.android.lib.media.MjpegView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What several tests share: waiting while the app runs, the stub's camera frames, its downloaded data. */
public final class TestSupport {

	/** Runs the main looper until done, 15 s at most. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.nanoTime() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Whether the view shows a frame of that stub camera: the stub draws them on its name's colour. */
	public static boolean shows(MjpegView view, String camera) {
		Bitmap frame = view.getCurPic();
		if (frame == null)
			return false;
		int p = frame.getPixel(2, 2), c = camera.hashCode() & 0x7f7f7f;
		return Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c))
				+ Math.abs(Color.blue(p) - Color.blue(c)) < 24;
	}

	/** The address the video view was set to play (its shadow here is SurfaceHost's; VideoView keeps it private). */
	public static String videoUri(VideoView view) throws ReflectiveOperationException {
		Field uri = VideoView.class.getDeclaredField("mUri");
		uri.setAccessible(true);
		return String.valueOf(uri.get(view));
	}

	/** How many of NetworkApi's connections are taken: open camera streams and unreleased answers. */
	public static int connectionsInUse() {
		try {
			Field client = NetworkApi.class.getDeclaredField("httpClient");
			client.setAccessible(true);
			ConnectionPool pool = ((OkHttpClient) client.get(NetworkApi.get())).connectionPool();
			return pool.connectionCount() - pool.idleConnectionCount();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The app as a second start finds it: route data and attraction cameras downloaded from the stub. */
	public static MyApplication downloadedApp() throws InterruptedException {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.init();
		await(() -> app.pelveTorClient.getLocalPath("roadCamImage") != null
				&& app.pelveTorClient.getLocalPath("attractionsCam") != null);
		app.init();
		return app;
	}
}
