/*
 * Stand-in for the Google Play services maps library, which no reachable registry serves.
 * It draws no map: it keeps what the app gives it so the app runs and its state can be read.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	/**
	 * Public here; the library's descriptor is opaque.
	 */
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
