// Stand-in for Google Maps' BitmapDescriptor (play-services-maps, not served here): a marker
// image, either a drawable resource id or a bitmap. Tests read which one through the getters.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final int resourceId;
	private final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	/** The drawable id given to fromResource, else 0. */
	public int getResourceId() {
		return resourceId;
	}

	/** The copy of the bitmap given to fromBitmap, else null. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
