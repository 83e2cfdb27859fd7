/*
 * Exercises PelveTorClient against the shared stub server and a private HttpServer. A run counts
 * as finished once the client writes the "etag_pelveTor_new" preference, which runEnded polls. The
 * tests check several things: a download becomes a local path only on the next start, and a second
 * run sends ETags and gets 304. A changed app version code drops earlier downloads, unzip keeps
 * every entry inside its target, and a truncated archive leaves no ETag behind.
 */
package app.pelvetor;

import com.lantelix.android.roadcam.TestSupport;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import roadcam.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PelveTorClientTest {

	/**
	 * Set once per class, so every test and every client shares the same stub server and its URLs.
	 */
	static String base;
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The listener adds to this from the update thread while the test thread reads its size, so it
	 * is a copy-on-write list.
	 */
	final List<String> downloaded = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void server() {
		base = StubServer.ensureStarted();
	}


	/** A client as the app starts one: the resource list set, then an update started. */
	PelveTorClient start() {
		PelveTorClient client = new PelveTorClient(app);
		client.setListener(downloaded::add);
		client.updateEntries(new ResourceEntry[] {
				// a comma in the url, as in a query's list
				new ResourceEntry("config", base + "/roadCam/AppConfigData.json?v=1,2", false, true),
				new ResourceEntry("image", base + "/roadCam/roadCamImage", false, false) });
		// Removing the key first keeps runEnded false until this run writes it, so a value left by
		// an earlier run cannot end the wait early.
		prefs.edit().remove("etag_pelveTor_new").commit();
		client.startUpdate();
		// the run ends by saving the ETags it got
		return client;
	}

	/**
	 * Any non-null value counts, including the empty string a run with nothing new leaves.
	 */
	boolean runEnded() {
		return prefs.getString("etag_pelveTor_new", null) != null;
	}

	@Test
	public void inPlaceNowNextStartLaterThenNotModified() throws Exception {
		PelveTorClient client = start();
		TestSupport.await(this::runEnded);
		assertEquals(2, downloaded.size());
		// After the first run the config already has a path whose file holds "appMessage", but the
		// image has none until the client starts again.
		String config = client.getLocalPath("config");
		assertTrue(new String(Files.readAllBytes(new File(config).toPath()), "UTF-8").contains("\"appMessage\""));
		assertNull(client.getLocalPath("image"));

		// next start: both in place; their ETags are sent and the server answers 304
		client = start();
		// The config keeps the same path across starts, and the image now resolves to a file of
		// more than 1000 bytes.
		assertEquals(config, client.getLocalPath("config"));
		String image = client.getLocalPath("image");
		assertTrue(new File(image).length() > 1000);
		TestSupport.await(this::runEnded);
		assertEquals(2, downloaded.size());
		// The count stays at 2, so the second run delivered nothing to the listener, and the saved
		// record is the empty string rather than absent, which still ends the wait.
		assertEquals("", prefs.getString("etag_pelveTor_new", null));
		assertEquals(image, client.getLocalPath("image"));
		// No lines logged under the client's tag during either run.
		assertTrue(ShadowLog.getLogsForTag("PelveTorClient").isEmpty());
	}

	@Test
	public void aNewAppVersionDropsTheDownloads() throws Exception {
		start();
		TestSupport.await(this::runEnded);
		// Raising versionCode to 2 in the package shadow makes the next client see a new app
		// version, after which the config fetched under the old one has no local path.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		PelveTorClient client = new PelveTorClient(app);
		client.updateEntries(new ResourceEntry[] {
				new ResourceEntry("config", base + "/roadCam/AppConfigData.json", false, true) });
		assertNull(client.getLocalPath("config"));
	}

	@Test
	public void unzipKeepsEntriesInsideTheTarget() throws Exception {
		File zip = new File(app.getCacheDir(), "res.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("img/"));
			out.putNextEntry(new ZipEntry("img/a.txt"));
			out.write("a".getBytes());
			out.putNextEntry(new ZipEntry("sub/b.txt")); // no entry for its folder
			out.write("b".getBytes());
			// This entry names a file one level above the target, in its parent "res".
			out.putNextEntry(new ZipEntry("../escaped.txt"));
			out.write("x".getBytes());
		}
		File target = new File(app.getCacheDir(), "res/tmp");
		PelveTorClient.unzip(zip, target);
		assertEquals("a", new String(Files.readAllBytes(new File(target, "img/a.txt").toPath())));
		assertEquals("b", new String(Files.readAllBytes(new File(target, "sub/b.txt").toPath())));
		// The escaping entry must not appear beside the target, while the two ordinary entries,
		// one without a folder entry, were written under it.
		assertFalse(new File(target.getParentFile(), "escaped.txt").exists());
	}

	@Test
	public void anArchiveThatFailsToExtractKeepsNoETag() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write(Files.readAllBytes(new File("stubs/data/AppConfigData.json").toPath()));
		}
		// Keeping only the first half of the bytes lets the HTTP exchange succeed with 200 and an
		// ETag while extraction of the body fails.
		byte[] cut = Arrays.copyOf(zip.toByteArray(), zip.size() / 2);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.getResponseHeaders().set("ETag", "\"z1\"");
			ex.sendResponseHeaders(200, cut.length);
			ex.getResponseBody().write(cut);
			ex.close();
		});
		server.start();
		// The server bound port 0, so the URL takes whatever port it was given.
		ResourceEntry[] pack = { new ResourceEntry("pack", "http://127.0.0.1:" + server.getAddress().getPort() + "/p.zip", true, true) };
		PelveTorClient client = new PelveTorClient(app);
		client.updateEntries(pack);
		client.startUpdate();
		TestSupport.await(this::runEnded);
		server.stop(0);
		// not adopted: the next run downloads it again
		new PelveTorClient(app).updateEntries(pack);
		// A fresh client finds the stored "etag_pelveTor" value empty, so the "z1" ETag from the
		// failed download was not kept.
		assertEquals("", prefs.getString("etag_pelveTor", null));
	}
}
