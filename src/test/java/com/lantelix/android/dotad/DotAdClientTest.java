package com.lantelix.android.dotad;

import com.lantelix.android.roadcam.TestSupport;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import roadcam.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DotAdClientTest {


	int ready, rotations;

	@Test
	public void startFetchesListAndThumbnailsAndAgainIsAnswered304KeepingTheFiles() throws Exception {
		String base = StubServer.ensureStarted();
		Context context = RuntimeEnvironment.getApplication();
		DotAdClient client = new DotAdClient(context);
		client.setListener(new DotAdClient.DotAdListener() {
			public void onListChanged() {
			}

			public void onReady() {
				ready++;
			}

			public void onRotate() {
				rotations++;
			}
		});
		client.start(base + "/dotad/DotAdData.json");
		TestSupport.await(() -> ready == 1);
		assertEquals(3, client.getMessageCount());
		assertEquals("台74線施工公告", client.getTitle(1));
		assertEquals(base + "/dotad/msg/works.html", client.getMessageUrl(1));
		String[] thumbnails = new String[3];
		for (int i = 0; i < 3; i++) {
			thumbnails[i] = client.getThumbnailPath(i);
			Bitmap image = BitmapFactory.decodeFile(thumbnails[i]);
			assertEquals(client.getMessage(i).getWidth(), image.getWidth());
		}
		// "change": 8 s between rotations
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		assertEquals(1, rotations);

		File dir = context.getDir("dotAd", Context.MODE_PRIVATE);
		String[] files = dir.list();
		Arrays.sort(files);
		client.start(base + "/dotad/DotAdData.json");
		TestSupport.await(() -> ready == 2);
		for (int i = 0; i < 3; i++)
			assertEquals(thumbnails[i], client.getThumbnailPath(i));
		String[] after = dir.list();
		Arrays.sort(after);
		assertArrayEquals(files, after);
	}
}
