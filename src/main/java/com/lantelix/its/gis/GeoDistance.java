/*
 * Computes the distance between two degree positions on a sphere of radius 6371 km, taking getX as
 * latitude and getY as longitude.
 */
package com.lantelix.its.gis;

public class GeoDistance {

	static final double EARTH_RADIUS_KM = 6371.0;

	/**
	 * Great-circle (haversine) distance in km.
	 */
	public static double distance(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getX()), lat2 = Math.toRadians(b.getX());
		double dLat = lat2 - lat1, dLng = Math.toRadians(b.getY() - a.getY());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// min(1, ...) stops rounding from pushing asin's argument above 1 for nearly opposite
		// points.
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
	}

}
