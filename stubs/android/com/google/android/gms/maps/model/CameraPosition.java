// Stand-in for Google Maps' CameraPosition (play-services-maps, not served here): the camera's
// target and zoom at the time it was asked for.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
