/*
 * Runs DotAdClient against the shared stub server and a private HttpServer, counting onReady and
 * onRotate calls in fields that TestSupport.await polls. The first test fetches the list and
 * thumbnails, checks rotation timing, then starts again. It expects the same thumbnail paths and
 * an unchanged "dotAd" directory. The second test holds the list answer back to stop and resume
 * mid-refresh, and checks that no second refresher thread appears. It also checks that thumbnails
 * given by full URL or served without an ETag keep their files across a restart.
 */
package com.lantelix.android.dotad;

import com.lantelix.android.roadcam.TestSupport;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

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


	/**
	 * The listener increments these while await reads them, and each test gets a new instance, so
	 * both start at 0.
	 */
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
		// ready reaching 1 means the list and all thumbnails are in place.
		TestSupport.await(() -> ready == 1);
		assertEquals(3, client.getMessageCount());
		assertEquals("台74線施工公告", client.getTitle(1));
		assertEquals(base + "/dotad/msg/works.html", client.getMessageUrl(1));
		String[] thumbnails = new String[3];
		for (int i = 0; i < 3; i++) {
			thumbnails[i] = client.getThumbnailPath(i);
			Bitmap image = BitmapFactory.decodeFile(thumbnails[i]);
			// Native graphics mode lets each thumbnail decode, and its width must match the
			// message's declared width.
			assertEquals(client.getMessage(i).getWidth(), image.getWidth());
		}
		// "change": 8 s between rotations
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		assertEquals(1, rotations);

		File dir = context.getDir("dotAd", Context.MODE_PRIVATE);
		// Both listings are sorted so the comparison ignores directory order.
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

	@Test
	public void resumeDuringARefreshAndThumbnailsByFullUrlOrWithoutETagKeepTheirFiles() throws Exception {
		String base = StubServer.ensureStarted();
		// a list server whose first answer waits, and whose thumbnail comes without an ETag
		String list = "{\"msgs\":[{\"id\":1,\"tnUrl\":\"" + base + "/dotad/tn/works.png\",\"w\":200,\"msgUrl\":\"a\"},"
				+ "{\"id\":2,\"tnUrl\":\"tn.png\",\"w\":8,\"msgUrl\":\"b\"}]}";
		// asked opens on the first request. answer holds every request until the test releases it,
		// so the list is still pending while stop and resume run.
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			boolean isList = ex.getRequestURI().getPath().endsWith(".json");
			asked.countDown();
			try {
				answer.await();
			} catch (InterruptedException e) {
			}
			byte[] body = (isList ? list : "image").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		DotAdClient client = new DotAdClient(RuntimeEnvironment.getApplication());
		client.setListener(new DotAdClient.DotAdListener() {
			public void onListChanged() {
			}

			public void onReady() {
				ready++;
			}

			public void onRotate() {
			}
		});
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ads.json";
		client.start(url);
		asked.await();
		// the screen pauses and comes back while the list is still on its way
		Set<Thread> running = refreshers();
		client.stop();
		client.resume();
		assertTrue("no second refresher", running.containsAll(refreshers()));
		answer.countDown();
		TestSupport.await(() -> ready == 1);
		String full = client.getThumbnailPath(0);
		assertNotNull(client.getThumbnailPath(1));

		client.start(url);
		TestSupport.await(() -> ready == 2);
		assertEquals(full, client.getThumbnailPath(0));
		// After the restart, the thumbnail served without an ETag still resolves to a file on
		// disk.
		assertTrue(new File(client.getThumbnailPath(1)).isFile());
		server.stop(0);
	}

	/**
	 * Scans every live thread and keeps those named "DotAdRefresher".
	 */
	static Set<Thread> refreshers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("DotAdRefresher")).collect(Collectors.toSet());
	}
}
