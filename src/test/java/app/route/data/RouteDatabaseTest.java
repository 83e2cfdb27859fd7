/*
 * Loads the bundled route asset through RouteDatabase.load and checks point counts and fields,
 * path and group lookups, and nearest-point queries. It also checks how meta templates turn a
 * point id into a name or URL, and where groups added later go. The ids and names helpers flatten
 * result arrays into space-separated strings, so one assertion compares a whole result.
 */
package app.route.data;

import static org.junit.Assert.*;

import app.route.model.Path;
import app.route.model.RouteGroup;
import app.route.model.RoutePoint;

import com.lantelix.its.gis.GeoPoint;

import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Test;

/** The bundled route data (src/main/assets/roadCamImage), as MyApplication.init loads it. */
public class RouteDatabaseTest {

	static final String CAM = "https://www.server.example/RoadCamSvr/cam/";
	/**
	 * JUnit makes a new instance per test, so the addPath calls in one test never reach the
	 * database another test reads.
	 */
	final RouteDatabase db;

	public RouteDatabaseTest() throws Exception {
		db = RouteDatabase.load(new FileInputStream("src/main/assets/roadCamImage"));
	}

	/**
	 * A null slot prints "null", and a point without an id prints its name, so stations show by
	 * name. For example, N1's first two points give "后里 0?N1-S-152 ".
	 */
	static String ids(RoutePoint[] points) {
		StringBuilder s = new StringBuilder();
		for (RoutePoint p : points)
			s.append(p == null ? null : p.id != null ? p.id : p.name).append(' ');
		return s.toString();
	}

	/**
	 * Groups print their groupId and other paths their pathId, so a mixed array reads as one line.
	 */
	static String names(Path[] paths) {
		StringBuilder s = new StringBuilder();
		for (Path p : paths)
			s.append(p instanceof RouteGroup ? ((RouteGroup) p).groupId : p.pathId).append(' ');
		return s.toString();
	}

	@Test
	public void loadGivesPointsPathsAndGroups() {
		assertEquals(24, db.getTotalCount());
		assertEquals("1.0.0", db.getServiceName());
		assertEquals(24, db.getStandardPoints().length);
		assertEquals(24 + 8, db.getAllPoints().length); // and the stations of N1 and F74
		RoutePoint station = db.getRoutePoints("N1")[0], cam = db.getRoutePoints("N1")[1];
		assertNull(station.id);
		assertEquals("后里", station.name);
		assertEquals(24.29133, station.lat, 1e-4);
		assertEquals("0?N1-S-152", cam.id);
		assertEquals("152.0", cam.name);
		assertEquals("南下", cam.getDirName());
		assertEquals(24.28265, cam.lat, 1e-4);
		assertEquals(120.6948, cam.lng, 1e-4);

		assertEquals("N1 F74 ", names(db.getPathsOf("F74")));
		assertEquals("TPE1 ", names(db.getPathsOf("TPE1")));
		assertEquals("台74線", db.findPath("F74").name);
		assertEquals("N F TPE ", names(db.getGroups()));
		assertEquals("臺北市", db.findGroup("TPE1").name);
		assertNull(db.findGroup("T1"));
	}

	@Test
	public void nearestCamerasAndNearestStationsPerRouteWithNeighbours() {
		// The two cameras nearest that spot are the south- and north-bound ones at 164.
		assertEquals("0?N1-S-164 0?N1-N-164 ", ids(db.findNearestPoints(new GeoPoint(24.178, 120.666), 2)));
		// both routes' 台中系統: the next forward camera ahead and the last reverse one behind
		RoutePoint[] near = db.findNearestPointsPerRoute(new GeoPoint(24.1, 120.648), 3, 1);
		// The result reads in threes per route: station, camera ahead, camera behind. A null marks
		// a missing point, as with F74's missing camera ahead, and the third triple is all null.
		assertEquals("台中系統 0?N1-S-176 0?N1-N-170 台中系統 null 0?F74-W-15 null null null ", ids(near));
		assertEquals("N1", near[0].routeId);
		// With 2 as the last argument, the seventh slot, empty in the call above, now holds the
		// station "台中".
		assertEquals("台中 ", ids(Arrays.copyOfRange(db.findNearestPointsPerRoute(new GeoPoint(24.1, 120.648), 3, 2), 6, 7)));
	}

	@Test
	public void namesAndUrlsComeFromTheMetaTemplates() {
		RoutePoint p = new RoutePoint();
		p.id = "0?N1-S-152";
		// The digit before '?' picks the template and the rest fills it, so "0?N1-S-152" gives an
		// .mjpg name and a .jpg URL under CAM.
		assertEquals("[0, " + CAM + "N1-S-152.mjpg]", Arrays.toString(db.resolveName(p)));
		assertEquals("[0, " + CAM + "N1-S-152.jpg]", Arrays.toString(db.resolveUrl(p)));
		p.id = "2?TPE1-E-05";
		assertEquals("[2, " + CAM + "broken/TPE1-E-05]", Arrays.toString(db.resolveName(p)));
		assertEquals("[0, " + CAM + "TPE1-E-05.mjpg]", Arrays.toString(db.resolveUrl(p)));
		// the name uses the part before '&', the url the part after it; '|' ends both
		p.id = "1?abc&xyz|7";
		assertEquals("[3, " + CAM + "abc.jpg]", Arrays.toString(db.resolveName(p)));
		assertEquals("[0, " + CAM + "xyz.jpg]", Arrays.toString(db.resolveUrl(p)));
		p.id = "9?abc";
		// An unknown prefix, here 9, comes back as the whole id unchanged.
		assertEquals("[0, 9?abc]", Arrays.toString(db.resolveName(p)));
	}

	@Test
	public void addedGroupsGoBeforeN() {
		RouteGroup sar = new RouteGroup();
		sar.groupId = "SAR";
		db.addPath(sar, null);
		RouteGroup acam = new RouteGroup();
		acam.groupId = "ACAM";
		Path path = new Path();
		path.pathId = "ACAM";
		db.addPath(acam, path);
		db.addPath(sar, null);
		assertEquals("SAR ACAM N F TPE ", names(db.getGroups()));
		assertEquals("ACAM ", names(db.getPathsOf("ACAM")));
		assertNull(db.getPathsOf("SAR"));
	}
}
