/*
 * Stand-in for the Google Play services maps library, which no reachable registry serves.
 * It draws no map: it keeps what the app gives it so the app runs and its state can be read.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng position, float zoom) {
		return new CameraUpdate(position, zoom, null);
	}

	/**
	 * Width, height and padding are ignored here, unlike the library.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		return new CameraUpdate(null, 0, bounds);
	}
}
