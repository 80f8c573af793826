/*
 * Tracks the device location for a map. On construction and on each getLocation call it checks
 * that the system allows some location provider and sets the shared Repository access flag. It
 * then requests network updates, falling back to GPS if that throws, and takes the passive
 * provider's last fix as the current location. A fix that arrives while none is held moves the map
 * camera there at zoom 14, so setMap must be called first. The next fix switches to GPS, and the
 * one after that stops updates.
 */
package pt.drabevik.android.paginasamarelas.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.holoeverywhere.app.Activity;

public class LocationController implements LocationListener {
	
	private LocationManager locManager = null;
	private Location currentLocation = null;
	private GoogleMap map = null;
	private Activity mContext;
	private boolean gpsLoc = false;

	private LocationListener locListener;

	public LocationController(Activity context) {
		mContext = context;
		locListener = this;
		checkLocationAvailability();
	}

	public Location getLocation() {
		checkLocationAvailability();
		// Returns null unless the shared Repository flag allows location access; the check above
		// only ever sets that flag to true.
		if (Repository.getInstance().isAccessLocation()) {
			return currentLocation;
		} else {
			return null;
		}
	}

	@Override
	public void onLocationChanged(Location location) {

		if (currentLocation == null) {
			// Showing the current location in Google Map
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
					new LatLng(location.getLatitude(), location.getLongitude()),
					14);
			map.animateCamera(cameraUpdate);
		}

		currentLocation = location;
		
		if (gpsLoc) {
			// Already on GPS: removeUpdates with this listener stops both its network and GPS
			// updates, so tracking ends here.
			locManager.removeUpdates(this);
		} else {
			locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 1, this);
			gpsLoc = true;
		}
		
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public void setMap(GoogleMap map) {
		this.map = map;

	}

	public boolean checkLocationAvailability() {
		String locationProviders = Settings.Secure.getString(
				mContext.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if (!locationProviders.equals("")) {
			// Getting LocationManager object
			Repository.getInstance().setAccessLocation(true);
			if (locManager == null) {
				locManager = (LocationManager) mContext
						.getSystemService(Context.LOCATION_SERVICE);
			}


			// requestLocationUpdates without a Looper argument needs a thread that has a Looper,
			// so the request is posted to the UI thread.
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						locManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 15000, 1,
								locListener);
					} catch (IllegalArgumentException e) {
						// Marks GPS as in use, so the next fix removes updates rather than
						// requesting GPS again.
						gpsLoc = true;
						locManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 15000, 1,
								locListener);
					}
				}
			});
	

			currentLocation = locManager
					.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		
			return true;
		}

		return false;
	}

}
