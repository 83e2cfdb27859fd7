package com.lantelix.its.gis;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The freeway matching rules, on the bundled freeway lines (N1 runs N-S, F74 E-W, joining at 24.1,120.645). */
public class SimpleGisTest {

	static SimpleGis gis;

	@BeforeClass
	public static void load() throws Exception {
		InputStream in = new FileInputStream("src/main/assets/simplegis/1.1.16/freeway.txt");
		gis = new SimpleGis(in);
		in.close();
	}

	/** As the map asks: 30 m and 20 degrees, plus the fix's accuracy. */
	static FreewayQueryResult query(GisMapMatcher matcher, double lat, double lng, double bearing, double fixKm) {
		return gis.queryFreeway(matcher, new GeoPoint(lat, lng), bearing, 0.03, 20, fixKm);
	}

	@Test
	public void lineWhoseDirectionMatchesTheBearing() {
		// halfway between N1's points at km 150 (24.3,120.7) and 161.528 (24.2,120.67); the line runs at 195 degrees
		FreewayQueryResult south = query(new GisMapMatcher(), 24.25, 120.685, 195, 0.01);
		assertEquals("N1S", south.getRouteId());
		assertEquals(155.764, south.getMileage(), 0.01);
		assertEquals("N1N", query(new GisMapMatcher(), 24.25, 120.685, 15, 0.01).getRouteId());
		assertEquals("N1S", query(new GisMapMatcher(), 24.25, 120.685, 213, 0.01).getRouteId());
		assertNull(query(new GisMapMatcher(), 24.25, 120.685, 217, 0.01));
		assertNull(query(new GisMapMatcher(), 24.25, 120.685, 90, 0.01));
	}

	@Test
	public void nothingNearGivesNullUnlessTheFixIsThatCoarse() {
		// 0.001 degrees of longitude east of the line: about 90 m
		assertNull(query(new GisMapMatcher(), 24.25, 120.686, 195, 0.01));
		assertEquals("N1S", query(new GisMapMatcher(), 24.25, 120.686, 195, 0.1).getRouteId());
		assertNull(query(new GisMapMatcher(), 25.04, 121.53, 195, 0.01));
	}

	@Test
	public void anotherLineTakesOverAfterTheSwitchThreshold() {
		GisMapMatcher matcher = new GisMapMatcher();
		matcher.setSwitchThreshold(3);
		assertEquals("N1S", query(matcher, 24.15, 120.66, 191, 0.01).getRouteId());
		// turned west onto F74: two matches wait, the third switches
		assertNull(query(matcher, 24.1025, 120.5975, 273, 0.01));
		assertNull(query(matcher, 24.1032, 120.585, 273, 0.01));
		FreewayQueryResult west = query(matcher, 24.10395, 120.57, 273, 0.01);
		assertEquals("F74W", west.getRouteId());
		assertEquals(12.32, west.getMileage(), 0.05);
	}
}
