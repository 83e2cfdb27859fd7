// Stand-in for Google Maps' GoogleMap (play-services-maps, not served here; it draws no tiles):
// keeps the markers, camera target and zoom, traffic flag and listeners the app gives it. A camera
// move fires move-started then idle; the visible region comes from target, zoom and the map view's
// size (Web Mercator, 256 dp per 360 degrees of longitude at zoom 0). getMarkers, clickMarker,
// panTo and zoomTo let a test act as the user on the map.
package com.google.android.gms.maps;

import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface OnCameraMoveStartedListener {
		int REASON_GESTURE = 1;
		int REASON_API_ANIMATION = 2;
		int REASON_DEVELOPER_ANIMATION = 3;

		void onCameraMoveStarted(int reason);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final View view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private Marker infoWindowMarker;
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2f;
	private boolean trafficEnabled;
	private OnMarkerClickListener onMarkerClickListener;
	private OnCameraIdleListener onCameraIdleListener;
	private OnCameraMoveStartedListener onCameraMoveStartedListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap(View view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers::remove, this::onShowInfoWindow);
		markers.add(marker);
		return marker;
	}

	private void onShowInfoWindow(Marker marker) {
		if (infoWindowMarker != null && infoWindowMarker != marker) {
			infoWindowMarker.hideInfoWindow();
		}
		infoWindowMarker = marker;
		// The real map asks the adapter for the window, then for its contents.
		if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
			infoWindowAdapter.getInfoContents(marker);
		}
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(target, zoom);
	}

	public void moveCamera(CameraUpdate update) {
		move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
	}

	/** Lands at once: the stand-in has no frames to animate through. */
	public void animateCamera(CameraUpdate update) {
		move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
	}

	private void move(CameraUpdate update, int reason) {
		if (onCameraMoveStartedListener != null) {
			onCameraMoveStartedListener.onCameraMoveStarted(reason);
		}
		target = update.target;
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
		if (onCameraIdleListener != null) {
			onCameraIdleListener.onCameraIdle();
		}
	}

	/**
	 * Bounds of the map view around the target: the view's size in pixels (the screen's when the
	 * view has not been laid out) over 256 * 2^zoom dp for the whole world.
	 */
	public Projection getProjection() {
		DisplayMetrics dm = view.getResources().getDisplayMetrics();
		int w = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
		int h = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
		double world = 256 * Math.pow(2, zoom) * dm.density;
		double halfLng = Math.min(w / world * 180, 179.999999);
		double sin = Math.sin(Math.toRadians(target.latitude));
		double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		LatLng southwest = new LatLng(mercatorLat(y + h / world / 2), target.longitude - halfLng);
		LatLng northeast = new LatLng(mercatorLat(y - h / world / 2), target.longitude + halfLng);
		return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
	}

	/** Latitude of y, the world's height fraction from its top (0) to its bottom (1), clamped. */
	private static double mercatorLat(double y) {
		y = Math.max(0, Math.min(1, y));
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		onCameraIdleListener = listener;
	}

	public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
		onCameraMoveStartedListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	// For tests, acting as the user.

	/** The markers on the map (added and not removed), in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/**
	 * A tap on the marker: the click listener first; if there is none or it returns false, the
	 * map's default: show the marker's info window and move the camera to it. Returns what the
	 * listener returned.
	 */
	public boolean clickMarker(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
			return true;
		}
		marker.showInfoWindow();
		animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		return false;
	}

	/** A drag of the map that brings target to the centre. */
	public void panTo(LatLng target) {
		move(CameraUpdateFactory.newLatLng(target), OnCameraMoveStartedListener.REASON_GESTURE);
	}

	/** A pinch to the zoom given, keeping the centre. */
	public void zoomTo(float zoom) {
		move(CameraUpdateFactory.newLatLngZoom(target, zoom), OnCameraMoveStartedListener.REASON_GESTURE);
	}
}
