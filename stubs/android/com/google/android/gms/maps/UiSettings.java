// Stand-in for Google Maps' UiSettings (play-services-maps, not served here): keeps the switches
// the app sets; the stand-in draws no controls.
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean zoomControlsEnabled;
	private boolean rotateGesturesEnabled = true;
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public boolean isRotateGesturesEnabled() {
		return rotateGesturesEnabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}
}
