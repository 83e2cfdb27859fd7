// Stand-in for Google Maps' Marker (play-services-maps, not served here): keeps what the app sets
// (position, icon, rotation, tag) and whether its info window is shown; GoogleMap owns it.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
	private final Consumer<Marker> onRemove;
	private final Consumer<Marker> onShowInfoWindow;
	private LatLng position;
	private BitmapDescriptor icon;
	private float rotation;
	private final boolean flat;
	private Object tag;
	private boolean infoWindowShown;
	private boolean removed;

	/** Made by GoogleMap.addMarker, which passes what remove and showInfoWindow tell it. */
	public Marker(MarkerOptions options, Consumer<Marker> onRemove, Consumer<Marker> onShowInfoWindow) {
		this.onRemove = onRemove;
		this.onShowInfoWindow = onShowInfoWindow;
		position = options.position;
		icon = options.icon;
		flat = options.flat;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public float getRotation() {
		return rotation;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public boolean isFlat() {
		return flat;
	}

	/** The map shows one info window at a time: showing this one hides the other. */
	public void showInfoWindow() {
		if (removed) return;
		onShowInfoWindow.accept(this);
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		removed = true;
		infoWindowShown = false;
		onRemove.accept(this);
	}
}
