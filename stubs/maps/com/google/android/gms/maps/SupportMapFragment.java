/*
 * Stand-in for the Google Play services maps library, which no reachable registry serves.
 * It draws no map: it keeps what the app gives it so the app runs and its state can be read.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setBackgroundColor(0xFFB5D6A7);
		return view;
	}

	/**
	 * Never null here, unlike the library's before the map is ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
