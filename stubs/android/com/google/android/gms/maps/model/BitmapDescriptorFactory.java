// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps, not served here): wraps
// a drawable id or a bitmap as a marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId, null);
	}

	/** Keeps a copy, as the real map does, so the caller may recycle its bitmap afterwards. */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(0, image.copy(image.getConfig(), false));
	}
}
