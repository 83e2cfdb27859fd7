/*
 * Tests the usage counters and their upload. One test feeds counters through UsageDataHelper from
 * a running RoadCamModelActivity and reads the report the stub server last received. The other
 * builds a UsageDataAgent pointed at a path that fails and reads its debug log. Both compare state
 * as "cN:value" text, which awaitText polls while idling the main looper.
 */
package app.usage;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import com.lantelix.android.roadcam.MyApplication;
import com.lantelix.android.roadcam.RoadCamModelActivity;
import com.lantelix.android.roadcam.RoadCamUsdAgent;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import roadcam.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UsageDataAgentTest {

	static String base;

	@BeforeClass
	public static void server() {
		base = StubServer.ensureStarted();
	}

	/** Idles the main looper until text() contains part (15 s max) and returns the text. */
	static String awaitText(Supplier<String> text, String part) throws InterruptedException {
		// Idling the looper each round lets posted work, such as the report's completion, run on
		// this thread. Once 15 s pass, the failing assertTrue ends the loop and shows the last
		// text.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
		String got;
		while (!(got = text.get()).contains(part)) {
			assertTrue("timed out: " + got, System.nanoTime() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		return got;
	}

	static String lastReport() {
		// Any failure, including no report received yet, gives "", which never contains the
		// awaited part, so awaitText keeps polling.
		try (InputStream in = new URL(base + "/stub/last/roadCam/usdReport").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	static String record(UsageDataAgent agent) {
		try {
			// Parsing genUploadData through DeviceRecord shows the agent's live counters in the
			// report's text form. A parse failure becomes an AssertionError that fails the test.
			return DeviceRecord.parse(agent.genUploadData()).toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void countersAreReportedAfterTheModePausesThenReset() throws Exception {
		ActivityController<RoadCamModelActivity> mode = Robolectric.buildActivity(RoadCamModelActivity.class).setup();
		Activity activity = mode.get();
		// The report should carry 2 clicks, 30 for the period counter, and 200 for the average
		// counter, the mean of 100 and 300.
		UsageDataHelper.incTimesCounter(activity, RoadCamUsdAgent.CID_SHORTCUT_CLICK_TIMES);
		UsageDataHelper.incTimesCounter(activity, RoadCamUsdAgent.CID_SHORTCUT_CLICK_TIMES);
		UsageDataHelper.accPeriodCounter(activity, RoadCamUsdAgent.CID_SEFL_DEF_PATH_STAYING_TIME, 30);
		UsageDataHelper.putInAverageCounter(activity, RoadCamUsdAgent.CID_FACEBOOK_STAYING_TIME, 100);
		UsageDataHelper.putInAverageCounter(activity, RoadCamUsdAgent.CID_FACEBOOK_STAYING_TIME, 300);
		RoadCamUsdAgent.dotAdUsageSessionData.increment(33);
		// Pausing the mode starts the report, and idling the looper for a second runs the work the
		// pause posted.
		mode.pause();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// clicks while the report is on its way
		UsageDataHelper.incTimesCounter(activity, RoadCamUsdAgent.CID_SHORTCUT_CLICK_TIMES);
		RoadCamUsdAgent.dotAdUsageSessionData.increment(33);
		// "c5:2," shows the report holds only the two clicks made before the pause, not the one
		// made after it.
		String report = awaitText(UsageDataAgentTest::lastReport, "c5:2,");
		assertTrue(report, report.contains("v:2, appId:1") && report.contains("c8:30,") && report.contains("c10:200,")
				&& report.contains("c33:1,"));
		// answered 200: the counters start again, keeping the clicks the report did not carry
		UsageDataAgent agent = ((MyApplication) RuntimeEnvironment.getApplication()).getUsageSessionDataAgent();
		// After the reset, c5 holds the one click made during the upload, c8 is back to 0, and c33
		// holds the second histogram increment.
		String after = awaitText(() -> record(agent), "c5:1,");
		assertTrue(after, after.contains("c8:0,") && after.contains("c33:1,"));
	}

	@Test
	public void aFailedReportKeepsTheCountsAndTheDebugPrintShowsThem() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CountDownLatch finished = new CountDownLatch(1);
		// The 3 shows up as appId:3 in the output, and the 12 bounds the counter index, so
		// counters run from c0 to c11.
		UsageDataAgent agent = new UsageDataAgent(app, 3, 12, new UsageStatusListener() {
			public void onLog(String debugMsg) {
			}

			public void onError(String errorMsg, Exception e) {
			}

			public void onReportFinished() {
				finished.countDown();
			}
		});
		agent.incTimesCounter(11);
		agent.incTimesCounter(12); // beyond the 12 counters: ignored
		// The average counter ends at 15, the mean of 10 and 20.
		agent.putInAverageCounter(4, 10);
		agent.putInAverageCounter(4, 20);
		agent.setStateCounter(2, 7);
		Histogram histogram = new Histogram();
		// The histogram's bins print as c30 to c39, and only 31 falls inside them.
		histogram.increment(29); // below the first bin (30): ignored
		histogram.increment(31);
		histogram.increment(40); // past the last bin (39): ignored
		agent.setDotAdUsageSessionData(histogram);
		agent.enableDebug(true);
		// The upload to this path fails, so the agent keeps its counts, which record still shows
		// after onReportFinished.
		agent.init(base + "/roadCam/noReport");
		agent.reportUsageData();
		assertTrue(finished.await(15, TimeUnit.SECONDS));

		// With debug on, the agent's first log line under its tag is the full printed record,
		// counters and histogram apart by a blank line.
		String printed = ShadowLog.getLogsForTag("UsageDataAgent").get(0).msg;
		assertTrue(record(agent).contains(", c4:15, "));
		assertTrue(printed, printed.startsWith("v:2, appId:3") && printed.contains(", c2:7, ")
				&& printed.contains(", c4:15, ") && printed.endsWith("c10:0, c11:1\n\nc30:0, c31:1, c32:0, c33:0, c34:0, c35:0, c36:0, c37:0, c38:0, c39:0"));
	}
}
