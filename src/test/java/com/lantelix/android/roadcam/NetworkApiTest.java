/*
 * Calls NetworkApi against the stub server. The tests cover live road data and its 30-second
 * cache, point speed levels for label indices, the error report POST, and the frame source picked
 * for a camera type and URL, drawn through MjpegView. lastAt reads back what the stub last
 * received on a path, so an upload can be checked from the server's side.
 */
package com.lantelix.android.roadcam;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.lantelix.android.lib.media.FrameSource;
import com.lantelix.android.lib.media.MjpegStream;
import com.lantelix.android.lib.media.MjpegView;
import com.lantelix.android.lib.media.SnapshotSource;
import com.lantelix.its.gis.model.LabelIndex;
import com.lantelix.its.gis.model.RangeEntry;
import com.lantelix.its.gis.model.RouteData;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import roadcam.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkApiTest {

	static String base;

	@BeforeClass
	public static void server() {
		base = StubServer.ensureStarted();
	}

	/** What the stub server last received on path (its /stub/last read-back). */
	static String lastAt(String path) throws IOException {
		// try-with-resources closes the read-back stream, and the body is decoded as UTF-8.
		try (InputStream in = new URL(base + "/stub/last" + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void liveRoadDataIsCachedFor30Seconds() throws Exception {
		RouteData first = NetworkApi.get().getLiveRoadData("N1_152", 1);
		assertEquals("[3, 2, 2, 3, 3, 3]", Arrays.toString(first.getFirstIndices()));
		assertEquals(151f, first.getMinValue(), 0f);
		// A second call within 30 s returns the very same RouteData object, not an equal copy.
		assertSame(first, NetworkApi.get().getLiveRoadData("N1_152", 1));
		// app code reads the real clock, so the cached record is made 31 s old: asked again
		Field ts = RouteData.class.getDeclaredField("timestamp");
		ts.setAccessible(true);
		// timestamp is private, so reflection moves it 31000 ms back, past the 30000 ms limit, and
		// the next call must fetch anew.
		ts.setLong(first, first.getTimestamp() - 31000);
		RouteData second = NetworkApi.get().getLiveRoadData("N1_152", 1);
		assertNotSame(first, second);
		assertTrue(System.currentTimeMillis() - second.getTimestamp() < 30000);
		// a road the server has no data for (result code 0)
		assertNull(NetworkApi.get().getLiveRoadData("N9", 0));
	}

	@Test
	public void pointSpeedGivesTheLevelRunsOfTheAskedIndices() throws Exception {
		LabelIndex label = new LabelIndex();
		label.code = 7;
		label.name = "N1";
		label.indices = new int[] { 5, 6, 15, 25, 26 };
		// The single label has code 7 and the indices 5, 6, 15, 25 and 26.
		RangeEntry[] entries = NetworkApi.get().getPointSpeedData(new LabelIndex[] { label });
		StringBuilder got = new StringBuilder();
		for (RangeEntry e : entries)
			got.append(e.code).append('/').append(e.level).append(Arrays.toString(e.starts)).append(Arrays.toString(e.ends)).append(' ');
		// Consecutive indices of one level merge into a single start/end pair: 5 to 6 at level 3,
		// 15 alone at level 2, and 25 to 26 at level 1. Each entry carries the label's code, and
		// the entries come back with level 1 first.
		assertEquals("7/1[25][26] 7/2[15][15] 7/3[5][6] ", got.toString());
	}

	@Test
	public void reportJsonMsgReachesTheServer() throws Exception {
		String json = "{\"error\":\"cam N1-S-152 no frame\",\"time\":" + System.currentTimeMillis() + "}";
		// The count of pool connections in use is taken before the call, so the check afterwards
		// can tell whether the report's connection was released.
		int inUse = TestSupport.connectionsInUse();
		NetworkApi.get().reportJsonMsg(json);
		assertEquals(json, lastAt("/roadCam/reportError"));
		// its connection goes back to the pool (an earlier test's stream may close meanwhile)
		assertTrue(TestSupport.connectionsInUse() <= inUse);
	}

	@Test
	public void mjpegAndJpegSourcesDrawFrames() throws Exception {
		// the constructor a layout uses (display mode from its attributes)
		MjpegView view = new MjpegView(RuntimeEnvironment.getApplication(), null);
		SurfaceHost.create(view);
		// Type 0 with an .mjpg URL gives an MjpegStream, while type 3 with a .jpg URL gives a
		// SnapshotSource.
		FrameSource mjpeg = NetworkApi.get().getCamSource(0, base + "/cam/NetCam.mjpg");
		assertTrue(mjpeg instanceof MjpegStream);
		view.startPlayback(mjpeg, 0);
		TestSupport.await(() -> view.getCurPic() != null);

		// snapshots: one picture, then a new one after the reload delay
		FrameSource jpeg = NetworkApi.get().getCamSource(3, base + "/cam/NetSnap.jpg");
		assertTrue(jpeg instanceof SnapshotSource);
		Bitmap mjpegFrame = view.getCurPic();
		view.startPlayback(jpeg, 0);
		// sameAs compares pixels, so the first wait ends once a snapshot has replaced the last
		// MJPEG frame. The second wait ends once another snapshot differs from that one, which
		// proves the source reloads.
		TestSupport.await(() -> !view.getCurPic().sameAs(mjpegFrame));
		Bitmap snap = view.getCurPic();
		TestSupport.await(() -> !view.getCurPic().sameAs(snap));
		view.stopPlayback();
	}

	@Test
	public void camSourceErrorsAreThrown() {
		assertThrows(IOException.class, () -> NetworkApi.get().getCamSource(0, base + "/cam/broken/NetCam"));
		// Type 2 with an MJPEG URL is refused with an IOException, just like a broken path.
		assertThrows(IOException.class, () -> NetworkApi.get().getCamSource(2, base + "/cam/NetCam.mjpg"));
	}
}
