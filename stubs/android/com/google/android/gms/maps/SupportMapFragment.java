// Stand-in for Google Maps' SupportMapFragment (play-services-maps, not served here): a fragment
// whose view is a plain FrameLayout (no tiles) and whose GoogleMap is handed to getMapAsync
// callbacks on the main looper once that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	private GoogleMap map;
	private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		map = new GoogleMap(view);
		for (OnMapReadyCallback callback : pending) {
			post(callback);
		}
		pending.clear();
		return view;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (map == null) {
			pending.add(callback);
		} else {
			post(callback);
		}
	}

	private void post(final OnMapReadyCallback callback) {
		final GoogleMap readyMap = map;
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(readyMap));
	}

	/** For tests: the map once the view exists, else null. */
	public GoogleMap getMap() {
		return map;
	}
}
