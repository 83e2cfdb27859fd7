// Stand-in for Google Maps' LatLngBounds (play-services-maps, not served here): a latitude range
// and a longitude range that may cross the 180th meridian (west above east).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		double lng = point.longitude;
		boolean inLng = southwest.longitude <= northeast.longitude
				? southwest.longitude <= lng && lng <= northeast.longitude
				: lng >= southwest.longitude || lng <= northeast.longitude;
		return inLng && southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
	}
}
