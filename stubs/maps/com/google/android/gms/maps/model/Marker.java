/*
 * Stand-in for the Google Play services maps library, which no reachable registry serves.
 * It draws no map: it keeps what the app gives it so the app runs and its state can be read.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private final MarkerOptions options;

	/**
	 * Public here; library markers come only from addMarker.
	 */
	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}
}
