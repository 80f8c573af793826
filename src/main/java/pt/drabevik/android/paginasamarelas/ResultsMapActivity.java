/*
 * Shows results on a Google map as markers, either a single Detail or a list of Results, both
 * passed as intent extras. initViews gets the map from the fragment; if that fails, onResume shows
 * an error dialog and finishes. onResume adds the markers, removes each extra after reading it so
 * a later resume does not add them twice, and zooms to the detail or to the bounds of all valid
 * positions if a current location is known. Otherwise the map is handed to the LocationController.
 * Tapping a marker's info window looks up the Result at that position and opens DetailsActivity.
 */
package pt.drabevik.android.paginasamarelas;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.holoeverywhere.app.Dialog;

import pt.drabevik.android.paginasamarelas.common.DialogUtils;
import pt.drabevik.android.paginasamarelas.common.LocationController;
import pt.drabevik.android.paginasamarelas.common.Repository;
import pt.drabevik.android.paginasamarelas.domain.Detail;
import pt.drabevik.android.paginasamarelas.domain.Result;

/**
 * Results Map. A new Intent should contain Results in a list or a single Detail.
 */
public class ResultsMapActivity extends NavigationActivity implements GoogleMap.OnInfoWindowClickListener {

	public static final String RESULTS_MAP_KEY = "RESULTS_MAP_KEY";
	public static final String SINGLE_RESULT_MAP_KEY = "SINGLE_RESULT_MAP_KEY";

	private GoogleMap map;
	private ArrayList<Result> results;
	/**
	 * Set only in single-detail mode; results stays null then, which onInfoWindowClick relies on.
	 */
	private Detail currentDetail;
	private MenuItem backToList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	/**
	 * Gets the results to add to map, with valid latitude and longitude.
	 * Finally zoom map to show all markers.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// The activity closes at once when location services are unavailable.
		if(!Repository.getInstance().getLocController(this).checkLocationAvailability()) {
			finish();
			return;
		}

		// map is null when initViews could not obtain it; the dialog finishes the activity once
		// dismissed.
		if(map == null) {
			Dialog dialog = DialogUtils.attentionDialog(this, getString(R.string.location_services_error));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
			return;
		}
		
		if (getIntent().hasExtra(SINGLE_RESULT_MAP_KEY)) {
			currentDetail = (Detail) getIntent().getExtras().get(SINGLE_RESULT_MAP_KEY);
			getIntent().removeExtra(SINGLE_RESULT_MAP_KEY);
			try {
				map.addMarker(new MarkerOptions()
						.position(new LatLng(Double.valueOf(currentDetail.getLatitude().replace(",", ".")), Double.valueOf(currentDetail
								.getLongitude().replace(",", "."))))
								.title(currentDetail.getName())
								.snippet(currentDetail.getAddress() + " - " + currentDetail.getDistance().split(",")[0] + " " + getString(R.string.distance_measure))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_map)));
				
				LocationController controller = Repository.getInstance().getLocController(this);
				Location location = controller.getLocation();
				
				// With a known location the camera zooms to the detail; otherwise the map is given
				// to the LocationController.
				if (location != null)
					try {
						moveCamera(new LatLng(Double.valueOf(currentDetail.getLatitude().replace(",", ".")), Double.valueOf(currentDetail
								.getLongitude().replace(",", "."))));
					} catch (NullPointerException e) {
					}
				else {
					Repository.getInstance().getLocController(this).setMap(map);
					location = controller.getLocation();
				}

			} catch (NumberFormatException e) {
				// An unparseable coordinate on the single detail closes the map.
				finish();
			}

		}
		
		if (getIntent().hasExtra(RESULTS_MAP_KEY)) {
			results = (ArrayList<Result>) getIntent().getExtras().get(RESULTS_MAP_KEY);
			getIntent().removeExtra(RESULTS_MAP_KEY);

			// Bounds start at opposite extremes, so the first valid position sets all four;
			// positions (38.7, -9.1) and (41.1, -8.6) give south-west (38.7, -9.1) and north-east
			// (41.1, -8.6).
			float maxLatitude = -Float.MAX_VALUE, minLatitude = Float.MAX_VALUE, maxLongitude = -Float.MAX_VALUE, minLongitude = Float.MAX_VALUE;
			boolean atLeastOnePosition = false;

			for (Result result : results) {
				try {
					if(result.getLatitude() == null || result.getLongitude() == null || result.getLatitude().equals("")
							|| result.getLongitude().equals("")) {
						continue;
					}
					
					float checkLatitude = Float.valueOf(result.getLatitude().replace(",", "."));
					float checkLongitude = Float.valueOf(result.getLongitude().replace(",", "."));

					// A position of exactly (0, 0) is treated as missing and gets no marker.
					if(checkLatitude == 0 && checkLongitude == 0) {
						continue;
					}
					
					atLeastOnePosition = true;	// at least one valid location
					maxLatitude = Math.max(checkLatitude, maxLatitude);
					minLatitude = Math.min(checkLatitude, minLatitude);
					maxLongitude = Math.max(checkLongitude, maxLongitude);
					minLongitude = Math.min(checkLongitude, minLongitude);

					map.addMarker(new MarkerOptions()
					.position(new LatLng(Double.valueOf(result.getLatitude().replace(",", ".")), Double.valueOf(result.getLongitude().replace(
							",", "."))))
							.title(result.getName())
							.snippet(result.getAddress() + " - " + result.getDistance().split(",")[0] + " " + getString(R.string.distance_measure))
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_map)));
				} catch (NumberFormatException e) {
					// invalid coordinates, skip this result
				}
			}
			
			LocationController controller = Repository.getInstance().getLocController(this);
			Location location = controller.getLocation();
			
			// The camera fits the bounds only if a location is known and at least one marker was
			// added; otherwise the box would still hold its starting extremes.
			if (location != null && atLeastOnePosition)
				try {
					moveCamera(new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude)));
				} catch (NullPointerException e) {
				}
			else {
				Repository.getInstance().getLocController(this).setMap(map);
				location = controller.getLocation();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_results_map, menu);
		return true;
	}

	/**
	 * Switches the map type, or returns to the list.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.menu_list) {
			// Finishing returns to the result list that started this map.
			finish();
		} else if (item.getItemId() == R.id.menu_normal) {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if (item.getItemId() == R.id.menu_hybrid) {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if (item.getItemId() == R.id.menu_satellite) {
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void setCurrentActivity() {
		// Uses the same search tab as the result list, so DetailsActivity opened from here returns
		// to search.
		currentActivity = NavigationActivity.SEARCH;
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_results_map);

		try {
			// A NullPointerException here, from a missing fragment or a null map, is caught below
			// and leads to the error dialog.
			map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

			map.setMyLocationEnabled(true);
			map.setOnInfoWindowClickListener(this);
		} catch (NullPointerException e) {
			Dialog dialog = DialogUtils.attentionDialog(this, getString(R.string.location_services_error));
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Handle click on Marker Window.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		double lat = marker.getPosition().latitude;
		double lng = marker.getPosition().longitude;

		if (results != null) {
			for (int i = 0; i < results.size(); i++) {
				// results without coordinates have no marker
				if (results.get(i).getLatitude() == null || results.get(i).getLongitude() == null
						|| results.get(i).getLatitude().equals("") || results.get(i).getLongitude().equals("")) {
					continue;
				}
				try {
					// A marker matches a result whose parsed position lies within 0.0001 degrees
					// on both axes; the first match in list order opens its details.
					if (Math.abs(lat - Double.valueOf(results.get(i).getLatitude().replace(",", ".")).doubleValue()) < 0.0001
							&& Math.abs(lng - Double.valueOf(results.get(i).getLongitude().replace(",", ".")).doubleValue()) < 0.0001) {
						Intent intent = new Intent(this, DetailsActivity.class);
						Result clickedResult = results.get(i);
						clickedResult.setBdType(Repository.getInstance().getTheme());
						intent.putExtra("DETAILS_RESULT", clickedResult);
						intent.putExtra("HOME_ACTIVITY_KEY", currentActivity);
						startActivity(intent);
						break;
					}
				} catch (NumberFormatException e) {
					// invalid coordinates have no marker either, skip this result
				}
			}
		} else {
			// In single-detail mode there is no list to search, so tapping the info window closes
			// the map.
			finish();
		}
	}

	private void moveCamera(LatLng position) throws NullPointerException {
		// Zoom level 14 is used for a single position.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 14f);
		map.animateCamera(cameraUpdate);
	}

	/**
	 * Move Camera to a given LatLngBounds, using the screen size.
	 * @throws NullPointerException
	 */
	@SuppressLint("NewApi")
	private void moveCamera(LatLngBounds bounds) throws NullPointerException {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();

		int width;
		int height;

		// getSize is missing on older platforms
		try {
			display.getSize(size);
			width = size.x;
			height = size.y;
		} catch (NoSuchMethodError e) {
			// Fallback for platforms whose Display lacks getSize.
			width = display.getWidth();
			height = display.getHeight();
		}

		// The 50 dp padding is converted to pixels, so on a screen with density 2 the bounds keep
		// 100 px from the edges.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		map.animateCamera(cameraUpdate);
	}
}
