package com.lantelix.android.lib.agentserver;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.lantelix.android.lib.agentserver.PbsEventClient.PbsEventData;
import com.lantelix.android.lib.agentserver.PbsEventClient.Rgion;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import roadcam.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PbsEventClientTest {

	static String base;

	@BeforeClass
	public static void server() {
		base = StubServer.ensureStarted();
	}

	/** A client made while the system property key is value. */
	static PbsEventClient clientWith(String key, String value) {
		String old = System.getProperty(key);
		System.setProperty(key, value);
		try {
			return new PbsEventClient();
		} finally {
			System.setProperty(key, old);
		}
	}

	/** Runs one pass (resume) to its end, and any pass an earlier test left running. */
	static void pass(PbsEventClient client) throws Exception {
		client.resume();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().equals(PbsEventClient.class.getName() + "$MyThread"))
				t.join(15000);
		}
	}

	/** The upload the stub server received last. */
	static PbsEventData uploaded() throws Exception {
		try (InputStream in = new URL(base + "/stub/last/dotad/pbsEventMobile").openStream()) {
			return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), PbsEventData.class);
		}
	}

	static List<String> locations(PbsEventData data, Rgion region) {
		List<String> out = new ArrayList<>();
		for (PbsEventData.ItemData item : data.getData().get(region))
			out.add(item.getLocation() + " @" + item.getDateTime().length());
		return out;
	}

	@Test
	public void webEventsOfTheLastDayAreUploadedByRegion() throws Exception {
		pass(new PbsEventClient()); // the web source answers gzip, as the client asks
		PbsEventData data = uploaded();
		// the unknown region and the event older than a day are left out
		assertEquals(3, data.getData().size());
		assertEquals("[國道1號 南向152至153Km @19, 忠孝東路 西向 @19]", locations(data, Rgion.N).toString());
		assertEquals("[台74線 東向9Km @19]", locations(data, Rgion.M).toString());
		assertEquals("[國道3號 北向300至305Km @19]", locations(data, Rgion.S).toString());
	}

	@Test
	public void openDataIsUsedWhenTheWebSourceFails() throws Exception {
		pass(clientWith("pbs.web", base + "/pbs/none"));
		PbsEventData data = uploaded();
		assertEquals(3, data.getData().size());
		assertEquals("[國道1號 南向 @19, 忠孝東路 西向 @19]", locations(data, Rgion.N).toString());
	}

	static String log() {
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PbsEventClient"))
			log.append(item.msg).append('\n');
		return log.toString();
	}

	@Test
	public void nothingIsFetchedWhenTheGateSaysNo() throws Exception {
		pass(clientWith("roadcam.server", base + "/closed"));
		assertTrue(log(), log().contains("needHandler StatusCode: 404"));
		assertFalse(log(), log().contains("parser"));

		// within the server's period after an upload, a second client is told not to fetch
		pass(new PbsEventClient());
		ShadowLog.clear();
		String period = System.getProperty("stub.pbs.period");
		System.setProperty("stub.pbs.period", "600000");
		try {
			pass(new PbsEventClient());
			assertTrue(log(), log().contains("needHandler: false"));
			assertFalse(log(), log().contains("parser"));
		} finally {
			System.setProperty("stub.pbs.period", period);
		}
	}
}
