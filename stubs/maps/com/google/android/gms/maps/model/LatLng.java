/*
 * Stand-in for the Google Play services maps library, which no reachable registry serves.
 * It draws no map: it keeps what the app gives it so the app runs and its state can be read.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	/**
	 * No clamping or wrapping, unlike the library.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
