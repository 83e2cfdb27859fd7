package com.lantelix.its.gis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Freeway lines, one per route and direction, for matching a fix to a freeway mileage.
 * Text format (UTF-8): a line without a comma starts a directed line and names it by route id
 * plus direction letter ("N1S"); each following "lat,lng,mileage" line is one of its points, in
 * the order of travel. Lines starting with '#' and empty lines are skipped.
 */
public class SimpleGis {

	private static class Line {
		String id;
		List<double[]> points = new ArrayList<double[]>();
	}

	private final List<Line> lines = new ArrayList<Line>();

	public SimpleGis(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		Line line = null;
		String s;
		while ((s = reader.readLine()) != null) {
			s = s.trim();
			if (s.isEmpty() || s.startsWith("#")) continue;
			String[] f = s.split(",");
			if (f.length == 1) {
				line = new Line();
				line.id = s;
				lines.add(line);
			} else {
				line.points.add(new double[] { Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]) });
			}
		}
	}

	/**
	 * Finds the freeway line within distanceAccuracy + fixAccuracy (km) of the point whose
	 * direction is within bearingAccuracy degrees of the bearing, the nearest one or, through the
	 * matcher, the one it keeps. The mileage is interpolated between the line's points.
	 * @return null when no line is near, or while another line waits for the switch threshold and
	 * the matcher's current line is not near
	 */
	public FreewayQueryResult queryFreeway(GisMapMatcher matcher, GeoPoint p, double bearing,
			double distanceAccuracy, double bearingAccuracy, double fixAccuracy) {
		double maxDist = distanceAccuracy + fixAccuracy;
		// km on a plane around p
		double ky = Math.toRadians(GeoDistance.EARTH_RADIUS_KM), kx = ky * Math.cos(Math.toRadians(p.getX()));
		FreewayQueryResult best = null, cur = null;
		double bestDist = Double.MAX_VALUE, curDist = Double.MAX_VALUE;
		for (Line line : lines) {
			for (int i = 0; i + 1 < line.points.size(); i++) {
				double[] a = line.points.get(i), b = line.points.get(i + 1);
				double ax = (a[1] - p.getY()) * kx, ay = (a[0] - p.getX()) * ky;
				double dx = (b[1] - a[1]) * kx, dy = (b[0] - a[0]) * ky;
				double len2 = dx * dx + dy * dy;
				double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
				double d = Math.hypot(ax + t * dx, ay + t * dy);
				double diff = Math.abs(Math.toDegrees(Math.atan2(dx, dy)) - bearing) % 360;
				if (d > maxDist || Math.min(diff, 360 - diff) > bearingAccuracy) continue;
				FreewayQueryResult r = new FreewayQueryResult(line.id, a[2] + t * (b[2] - a[2]));
				if (d < bestDist) {
					best = r;
					bestDist = d;
				}
				if (line.id.equals(matcher.current) && d < curDist) {
					cur = r;
					curDist = d;
				}
			}
		}
		if (best == null) {
			matcher.hits = 0;
			matcher.pending = null;
			return null;
		}
		String id = best.getRouteId();
		if (cur != null && (id.equals(matcher.current) || matcher.hits >= matcher.stableThreshold)) {
			matcher.hits++;
			matcher.pending = null;
			return cur;
		}
		if (matcher.current != null) {
			matcher.pendingHits = id.equals(matcher.pending) ? matcher.pendingHits + 1 : 1;
			matcher.pending = id;
			if (matcher.pendingHits < matcher.switchThreshold) return cur;
		}
		matcher.current = id;
		matcher.hits = matcher.pending == null ? 1 : matcher.pendingHits;
		matcher.pending = null;
		return best;
	}

}
