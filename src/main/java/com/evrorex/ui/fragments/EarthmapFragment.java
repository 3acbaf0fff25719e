/*
 * Hosts a Google map in a child SupportMapFragment and drives it together with static state in
 * EarthmapBuilder. The map handle arrives later through onMapReady. populate clears the builder's
 * region state, retries the child lookup and configures the map and loads its data only if the map
 * is already ready. Loading runs EarthmapBuilder.setupMap in the background and then adds icons on
 * the main thread behind a non-cancelable spinner. findMe, toggleTerrain and navigateTo act only
 * when the child fragment and map exist, and several of them recompute the builder's default zoom
 * from its bounds and the map view's measured size.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.LocationHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.EarthmapBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EarthmapFragment extends GenericDetailFragment implements OnMapReadyCallback {

	private SupportMapFragment mapFragment;

	/**
	 * Null until onMapReady delivers it; the public map actions check it before use.
	 */
	private GoogleMap map;

	private FeedInfo feedInfo;

	/**
	 * Destination for the first camera move in populate, where a zero coordinate counts as unset.
	 */
	private double latitude;
	private double longitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map fragment is looked up among the child fragments. It is absent until the layout is
		// inflated, so populate looks it up again.
		Fragment f = getMapFragment();
		if (f != null) {
			mapFragment = (SupportMapFragment)f;
			mapFragment.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
	}

	public SupportMapFragment getSupportMapFragment() {
		return mapFragment;
	}

	public GoogleMap getMap() {
		return map;
	}

	public boolean isMapReady() {
		return mapFragment != null && map != null && mapFragment instanceof SupportMapFragment;
	}

	/**
	 * Must be called before populate for the first camera move to use it.
	 */
	public void setDestination(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public FeedInfo getFeedInfo() {
		return feedInfo;
	}

	public void setFeedInfo(FeedInfo feedInfo) {
		this.feedInfo = feedInfo;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Fragment getMapFragment()
	{
		// Found by layout id among the child fragments.
		return this.getChildFragmentManager().findFragmentById(R.id.googlemap);
	}

	public void findMe() {
		if (this.isMapReady()) {
			// The helper's location is preferred; the map's own my-location is the fallback.
			Location myLocation = LocationHelper.getInstance().getLocation();
			if (myLocation == null)
				myLocation = map.getMyLocation();

			if (EarthmapBuilder.bounds != null) {
				// Fits the builder's bounds into the map view's current measured size, so the view
				// must already be laid out.
				EarthmapBuilder.defaultZoomLevel = LocationHelper
						.getBoundsZoomLevel(
								EarthmapBuilder.bounds,
								mapFragment.getView().getMeasuredWidth(),
								mapFragment.getView().getMeasuredHeight());
			}

			if (myLocation != null) {
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						myLocation.getLatitude(), myLocation.getLongitude()),
						EarthmapBuilder.defaultZoomLevel));
			}

			// The region popup is posted 100 ms later, and only when currentRegion holds non-blank
			// text.
			if (EarthmapBuilder.currentRegion != null
					&& EarthmapBuilder.currentRegion.trim().length() > 0) {
				getView().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The template is fetched when the popup runs, by the module's template
						// id.
						SLTemplateModel template = Session
								.getInstance().getConfig().getTemplates()
								.get(getModule().getTemplateId());
						EarthmapBuilder.showRegionPopup(getActivity(),
								template, EarthmapBuilder.currentRegion, "0");
					}
				}, 100);
			}
		}
	}

	public void toggleTerrain() {
		if (this.isMapReady()) {
			// Switches between hybrid and normal; any type other than hybrid becomes hybrid.
			if (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
			else {
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
		}
	}

	@Override
	public void populate(Bundle savedState) throws ABSystemException {
		// The builder's static region data is cleared on each populate so earlier regions and
		// people are dropped.
		EarthmapBuilder.currentRegion = "";
		EarthmapBuilder.regionPersonList.clear();
		EarthmapBuilder.regions.clear();

		if (mapFragment == null && getMapFragment() != null) {
			mapFragment = (SupportMapFragment) getMapFragment();
			mapFragment.getMapAsync(this);
		}

		//Update Location
		new InlineAsyncTask()
		{
			@Override
			protected Object doInBackground(Void... params) {
				LocationHelper.getInstance().getLocation();
				return null;
			}
			@Override
			protected void onPostExecute(Object obj) {
			}
		}.execute();

		// If the map has not arrived yet, none of the setup below runs on this populate;
		// onMapReady only stores the map.
		if (isMapReady()) {
			map.setMyLocationEnabled(true);
			map.setTrafficEnabled(false);
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			map.clear();

			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					// Records in the builder that the map has finished loading.
					EarthmapBuilder.didMapLoad = true;
				}
			});

			final SLTemplateModel template = Session
					.getInstance().getConfig().getTemplates()
					.get(getModule().getTemplateId());

			map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
				@Override
				public void onMyLocationChange(Location location) {
					EarthmapBuilder.myLocation = location;
				}
			});

			// A coordinate exactly zero skips the move; for example (0, 30) leaves the camera
			// where it is.
			if (latitude != 0 && longitude != 0)
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), EarthmapBuilder.defaultZoomLevel));

			map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
				@Override
				public boolean onMyLocationButtonClick() {
					// Returning true consumes the click, so the map's default centering is
					// replaced by findMe.
					findMe();
					return true;
				}
			});
			

			new InlineAsyncTask() {
				private ProgressDialog progressDialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					try {
						// Errors while building or showing the dialog are ignored, so loading
						// continues without a spinner.
						if (progressDialog == null) {
							progressDialog = new ProgressDialog(getActivity());
							progressDialog
							.setMessage(ConfigHelper
									.localize("acquiring_control_data_message"));
							progressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							// Not cancelable, so it stays until onPostExecute dismisses it.
							progressDialog.setCancelable(false);
							progressDialog.getWindow().setGravity(
									Gravity.CENTER);
						}

						progressDialog.show();
					} catch (Throwable t) {
					}
				}

				@Override
				protected Object doInBackground(Void... params) {
					return EarthmapBuilder
							.setupMap((BaseActivity) getActivity(),
									EarthmapFragment.this,
									EarthmapFragment.this.mapFragment,
									EarthmapFragment.this.map);
				}

				@Override
				protected void onPostExecute(Object result) {

					// The feed is stored only when the builder does not use regions and the result
					// is a FeedInfo.
					if (result != null && !EarthmapBuilder.usesRegions
							&& result instanceof FeedInfo)
						setFeedInfo((FeedInfo) result);

					// Icons are added on the main thread after the background setup, whether or
					// not a feed was stored.
					EarthmapBuilder.addMapIconsPostExecute(
							(BaseActivity) getActivity(), EarthmapFragment.this);

					if (progressDialog != null) {
						try {
							progressDialog.dismiss();
						} catch (Throwable t) {
						}
					}

				}
			}.execute();

		}
	}

	public void navigateTo(LatLngBounds bounds) {
	  if (this.mapFragment != null && this.map != null && bounds != null) {
		if (bounds != null) {
			// Zoom is chosen to fit the bounds in the map view and capped at 21; for example a
			// computed 23 becomes 21.
			EarthmapBuilder.defaultZoomLevel = LocationHelper.getBoundsZoomLevel(
							bounds,
							this.mapFragment.getView().getMeasuredWidth(),
							this.mapFragment.getView().getMeasuredHeight());
		}
		float maxZoom = EarthmapBuilder.defaultZoomLevel;
		if (maxZoom > 21) maxZoom = 21;
		this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), maxZoom));
      }
	}

	public void navigateTo(double latitude, double longitude) {
		if (this.mapFragment != null && this.map != null) {

			// Without builder bounds the previous default zoom is used unchanged.
			if (EarthmapBuilder.bounds != null) {
				EarthmapBuilder.defaultZoomLevel = LocationHelper
						.getBoundsZoomLevel(
								EarthmapBuilder.bounds,
								this.mapFragment.getView().getMeasuredWidth(),
								this.mapFragment.getView().getMeasuredHeight());

			}
			// A point is shown two levels closer than the default, capped at 21; a default of 18
			// gives 20, and 20 gives 21.
			float maxZoom = EarthmapBuilder.defaultZoomLevel + 2;
			if (maxZoom > 21) maxZoom = 21;
			this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(latitude, longitude),
					maxZoom));
		}
	}
}
