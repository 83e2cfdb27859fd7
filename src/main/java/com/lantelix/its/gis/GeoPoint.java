package com.lantelix.its.gis;

/**
 * A position in degrees: x is the latitude, y the longitude.
 */
public class GeoPoint {

	private final double x, y;

	public GeoPoint(double lat, double lng) {
		x = lat;
		y = lng;
	}

	/**
	 * Parses "lat,lng", for example "25.04,121.52".
	 */
	public static GeoPoint parse(String s) {
		int i = s.indexOf(',');
		return new GeoPoint(Double.parseDouble(s.substring(0, i).trim()), Double.parseDouble(s.substring(i + 1).trim()));
	}

	/** 緯度 */
	public double getX() {
		return x;
	}

	/** 経度 */
	public double getY() {
		return y;
	}

}
