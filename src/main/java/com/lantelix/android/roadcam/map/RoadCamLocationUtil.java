package com.lantelix.android.roadcam.map;

import android.location.Location;

import app.route.model.RoutePoint;

import com.lantelix.its.gis.GeoDistance;
import com.lantelix.its.gis.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Distance helpers for the map: nearest group marker, nearest camera, cameras around a fix.
 */
public class RoadCamLocationUtil {

	/**
	 * A position in degrees, for distance (km) and bearing between two of them.
	 */
	public static class JWD {
		final double lat, lng;

		public JWD(double lat, double lng) {
			this.lat = lat;
			this.lng = lng;
		}

		/** Great-circle distance in km. */
		public static double distance(JWD a, JWD b) {
			return GeoDistance.distance(new GeoPoint(a.lat, a.lng), new GeoPoint(b.lat, b.lng));
		}

		/** Initial bearing from a to b in degrees, 0 to 360 clockwise from north. */
		public static double angle(JWD a, JWD b) {
			double lat1 = Math.toRadians(a.lat), lat2 = Math.toRadians(b.lat);
			double dLng = Math.toRadians(b.lng - a.lng);
			double y = Math.sin(dLng) * Math.cos(lat2);
			double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
			return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
		}
	}

	/** Distance in metres. */
	public static float getDistance(double lat1, double lng1, double lat2, double lng2) {
		return (float) (GeoDistance.distance(new GeoPoint(lat1, lng1), new GeoPoint(lat2, lng2)) * 1000);
	}

	private static boolean isCam(RoutePoint p) {
		return p != null && (p.type == 11 || p.type == 16 || p.type == 17 || p.type == 18);
	}

	/** The marker nearest the point, or null for an empty list. */
	public static CamGroupMarkerData.CamGroupMarker getShortDistanceCamGroupMarker(List<CamGroupMarkerData.CamGroupMarker> markers, RoutePoint p) {
		CamGroupMarkerData.CamGroupMarker nearest = null;
		float min = Float.MAX_VALUE;
		for (CamGroupMarkerData.CamGroupMarker m : markers) {
			float d = getDistance(m.lat, m.lng, p.lat, p.lng);
			if (d < min) {
				min = d;
				nearest = m;
			}
		}
		return nearest;
	}

	/** The camera (type 11/16/17/18) nearest the location; null entries are skipped. */
	public static RoutePoint getShortDistanceCamNodeInfo(RoutePoint[] points, Location location) {
		RoutePoint nearest = null;
		float min = Float.MAX_VALUE;
		for (RoutePoint p : points) {
			if (!isCam(p)) continue;
			float d = getDistance(location.getLatitude(), location.getLongitude(), p.lat, p.lng);
			if (d < min) {
				min = d;
				nearest = p;
			}
		}
		return nearest;
	}

	/** The points within range metres of the location, nearest first. */
	public static List<RoutePoint> getAreaCamNodeInfos(List<RoutePoint> points, final Location location, int range) {
		List<RoutePoint> area = new ArrayList<RoutePoint>();
		for (RoutePoint p : points) {
			if (getDistance(location.getLatitude(), location.getLongitude(), p.lat, p.lng) <= range) area.add(p);
		}
		Collections.sort(area, new Comparator<RoutePoint>() {
			@Override
			public int compare(RoutePoint a, RoutePoint b) {
				return Float.compare(getDistance(location.getLatitude(), location.getLongitude(), a.lat, a.lng),
						getDistance(location.getLatitude(), location.getLongitude(), b.lat, b.lng));
			}
		});
		return area;
	}

}
