package com.evrorex.ui.builders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.LocationHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.EarthmapFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import org.geojson.Feature;
import org.geojson.FeatureCollection;
import org.geojson.GeoJsonObject;
import org.geojson.LngLatAlt;
import org.geojson.MultiPolygon;
import org.geojson.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the earth map of a module: a Google map with a marker per story of the module's feed
 * (story data "latitude"/"longitude"), or, when the module's generic dictionary names a GeoJSON
 * "regionsUrl" (a FeatureCollection of Polygons/MultiPolygons named by the property "name"), the
 * regions as polygons with the stories grouped by the region they lie in. A marker opens its story
 * as a popover; a region (tapped, or the one holding the user on find-me) lists its stories.
 */
public class EarthmapBuilder {

	/** Module generic dictionary key of the GeoJSON regions. */
	public static final String REGIONS_URL = "regionsUrl";

	private static final int REGION_FILL_COLOR = 0x401565C0;
	private static final int REGION_STROKE_COLOR = 0xC01565C0;

	/** Area covered by the markers or regions; null when there are none. */
	public static LatLngBounds bounds;
	public static float defaultZoomLevel = 10;
	/** Name of the region holding the user, "" when unknown. */
	public static String currentRegion = "";
	public static boolean didMapLoad = false;
	public static boolean usesRegions = false;
	public static Location myLocation;
	/** Region name to its outer rings. */
	public static CompactMap<String, List<List<LngLatAlt>>> regions = new CompactMap<String, List<List<LngLatAlt>>>();
	/** Region name to the stories inside it. */
	public static CompactMap<String, ArrayList<FeedStoryModel>> regionPersonList = new CompactMap<String, ArrayList<FeedStoryModel>>();

	private static CompactMap<Marker, FeedStoryModel> markerStories = new CompactMap<Marker, FeedStoryModel>();

	private static EarthmapBuilder instance = new EarthmapBuilder();

	protected EarthmapBuilder() {
	}

	public static EarthmapBuilder getInstance() {
		return instance;
	}

	/**
	 * Shows the module's items as a list beside their map.
	 */
	public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) {
		show(baseActivity, requestInfo, null);
	}

	/**
	 * Moves the shown map to the story (its position, or the region it lies in), or opens the map
	 * on it when no map is shown.
	 */
	public void navigateTo(BaseActivity baseActivity, RequestInfo requestInfo, FeedStoryModel story) {
		LatLng position = getPosition(story);
		Fragment fragment = baseActivity.getSupportFragmentManager().findFragmentByTag(ActionBarBuilder.DETAIL_FRAGMENT);
		if (!(fragment instanceof EarthmapFragment) || !fragment.isAdded()) {
			show(baseActivity, requestInfo, position);
			return;
		}
		EarthmapFragment earthmapFragment = (EarthmapFragment) fragment;
		if (position != null) {
			earthmapFragment.navigateTo(position.latitude, position.longitude);
		} else {
			String region = getRegion(story);
			if (region != null) {
				earthmapFragment.navigateTo(getBounds(regions.get(region)));
			}
		}
		ActionBarBuilder.getInstance().triggerDetail(baseActivity);
	}

	private void show(final BaseActivity baseActivity, final RequestInfo requestInfo, final LatLng destination) {
		if (ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null) {
			baseActivity.setContentView(R.layout.dualpane);
		}
		baseActivity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				EarthmapFragment earthmapFragment = new EarthmapFragment();
				earthmapFragment.setRequestInfo(requestInfo);
				earthmapFragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.earthmap);
				if (destination != null) {
					earthmapFragment.setDestination(destination.latitude, destination.longitude);
				}
				// the module's items are listed beside the map; a tap on one moves the map to it
				GenericFeedListBuilder.FeedListFragment navigation = new GenericFeedListBuilder.FeedListFragment();
				navigation.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.genericfeed_list_navigation);
				ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, navigation, earthmapFragment);
			}
		});
	}

	/**
	 * Background part of the map set-up: loads the module's stories and, for a regions map, the
	 * regions, groups the stories by region and works out the bounds. Returns the stories.
	 */
	public static Object setupMap(BaseActivity baseActivity, EarthmapFragment fragment, SupportMapFragment mapFragment, GoogleMap map) {
		Modules module = fragment.getModule();
		String regionsUrl = module.getVariableString(REGIONS_URL, "");
		usesRegions = regionsUrl.trim().length() > 0;

		FeedInfo feedInfo = new FeedInfo();
		try {
			feedInfo = ConfigService.getInstance().getFeed(baseActivity, module);
		} catch (Exception ex) {
			Log.e("EarthmapBuilder", "Cannot load the map items: " + ex.getMessage(), ex);
		}

		LatLngBounds.Builder builder = LatLngBounds.builder();
		boolean empty = true;
		CompactMap<String, List<List<LngLatAlt>>> loadedRegions = new CompactMap<String, List<List<LngLatAlt>>>();
		if (usesRegions) {
			try {
				FeatureCollection collection = IOHelper.loadUrl(regionsUrl.trim(), FeatureCollection.class);
				for (Feature feature : collection.getFeatures()) {
					Object name = feature.getProperty("name");
					List<List<LngLatAlt>> rings = getOuterRings(feature.getGeometry());
					if (name != null && !rings.isEmpty()) {
						loadedRegions.put(name.toString(), rings);
						for (List<LngLatAlt> ring : rings) {
							for (LngLatAlt corner : ring) {
								builder.include(new LatLng(corner.getLatitude(), corner.getLongitude()));
								empty = false;
							}
						}
					}
				}
			} catch (Exception ex) {
				Log.e("EarthmapBuilder", "Cannot load the regions: " + ex.getMessage(), ex);
			}
		}

		CompactMap<String, ArrayList<FeedStoryModel>> people = new CompactMap<String, ArrayList<FeedStoryModel>>();
		for (String name : loadedRegions.keySet()) {
			people.put(name, new ArrayList<FeedStoryModel>());
		}
		synchronized (EarthmapBuilder.class) {
			regions.clear();
			regions.putAll(loadedRegions);
		}
		for (FeedStoryModel story : feedInfo.getStories()) {
			LatLng position = getPosition(story);
			if (position == null) {
				continue;
			}
			if (usesRegions) {
				String region = getRegion(story);
				if (region != null) {
					people.get(region).add(story);
				}
			} else {
				builder.include(position);
				empty = false;
			}
		}
		synchronized (EarthmapBuilder.class) {
			regionPersonList.clear();
			regionPersonList.putAll(people);
		}
		bounds = empty ? null : builder.build();
		return feedInfo;
	}

	/**
	 * UI part of the map set-up: markers or region polygons, their taps, the user's region, and the
	 * camera on everything unless the fragment was opened on a destination.
	 */
	public static void addMapIconsPostExecute(final BaseActivity baseActivity, final EarthmapFragment fragment) {
		GoogleMap map = fragment.getMap();
		if (map == null || baseActivity == null) {
			return;
		}
		final Modules module = fragment.getModule();
		final SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());

		markerStories.clear();
		if (!usesRegions) {
			if (fragment.getFeedInfo() != null) {
				for (FeedStoryModel story : fragment.getFeedInfo().getStories()) {
					LatLng position = getPosition(story);
					if (position != null) {
						Marker marker = map.addMarker(new MarkerOptions().position(position).title(getTitle(template, story)));
						markerStories.put(marker, story);
					}
				}
			}
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					FeedStoryModel story = markerStories.get(marker);
					if (story == null) {
						return false;
					}
					Session.getInstance().setCurrentStory(story.getIndex(), story);
					RequestProcessor.getInstance().request(baseActivity, new RequestInfo(module, SLNavigationLocation.popover, story.getIndex(), story));
					return true;
				}
			});
		} else {
			for (List<List<LngLatAlt>> rings : regions.values()) {
				for (List<LngLatAlt> ring : rings) {
					map.addPolygon(new PolygonOptions().addAll(LocationHelper.getInstance().convertCoords(ring))
							.fillColor(REGION_FILL_COLOR).strokeColor(REGION_STROKE_COLOR).strokeWidth(2));
				}
			}
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng point) {
					String region = getRegionAt(point.latitude, point.longitude);
					if (region != null) {
						showRegionPopup(baseActivity, template, region, "-1");
					}
				}
			});
			Location location = LocationHelper.getInstance().getLocation();
			if (location == null) {
				location = map.getMyLocation();
			}
			if (location != null) {
				myLocation = location;
				String region = getRegionAt(location.getLatitude(), location.getLongitude());
				currentRegion = region == null ? "" : region;
			}
		}

		if ((fragment.getLatitude() == 0 || fragment.getLongitude() == 0) && bounds != null) {
			fragment.navigateTo(bounds);
		}
	}

	/**
	 * Lists the stories of a region; choosing one opens it as a popover of the current module.
	 * checkedItem: index of the entry shown as chosen, -1 for none.
	 */
	public static void showRegionPopup(final Activity activity, SLTemplateModel template, String region, String checkedItem) {
		final List<FeedStoryModel> stories = regionPersonList.containsKey(region) ? regionPersonList.get(region) : new ArrayList<FeedStoryModel>();
		String[] titles = new String[stories.size()];
		for (int i = 0; i < stories.size(); i++) {
			titles[i] = getTitle(template, stories.get(i));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(region);
		builder.setSingleChoiceItems(titles, Math.min(ConvertHelper.stringToInt(checkedItem, -1), titles.length - 1), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				FeedStoryModel story = stories.get(which);
				Modules module = Session.getInstance().getCurrentModule();
				if (module != null && activity instanceof BaseActivity) {
					Session.getInstance().setCurrentStory(story.getIndex(), story);
					RequestProcessor.getInstance().request(activity, new RequestInfo(module, SLNavigationLocation.popover, story.getIndex(), story));
				}
			}
		});
		builder.setNegativeButton(ConfigHelper.localize("button_cancel_message"), null);
		builder.create().show();
	}

	/** The story's "latitude"/"longitude", or null when either is missing or not a number. */
	private static LatLng getPosition(FeedStoryModel story) {
		Map<String, Object> data = story == null ? null : story.getData();
		if (data == null || data.get("latitude") == null || data.get("longitude") == null) {
			return null;
		}
		double latitude = ConvertHelper.stringToDouble(data.get("latitude").toString(), Double.NaN);
		double longitude = ConvertHelper.stringToDouble(data.get("longitude").toString(), Double.NaN);
		if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
			return null;
		}
		return new LatLng(latitude, longitude);
	}

	private static String getRegion(FeedStoryModel story) {
		LatLng position = getPosition(story);
		return position == null ? null : getRegionAt(position.latitude, position.longitude);
	}

	private static synchronized String getRegionAt(double latitude, double longitude) {
		Location point = new Location("earthmap");
		point.setLatitude(latitude);
		point.setLongitude(longitude);
		for (Map.Entry<String, List<List<LngLatAlt>>> region : regions.entrySet()) {
			for (List<LngLatAlt> ring : region.getValue()) {
				if (LocationHelper.getInstance().containsCoord(ring, point)) {
					return region.getKey();
				}
			}
		}
		return null;
	}

	private static List<List<LngLatAlt>> getOuterRings(GeoJsonObject geometry) {
		List<List<LngLatAlt>> rings = new ArrayList<List<LngLatAlt>>();
		if (geometry instanceof Polygon) {
			if (!((Polygon) geometry).getCoordinates().isEmpty()) {
				rings.add(((Polygon) geometry).getExteriorRing());
			}
		} else if (geometry instanceof MultiPolygon) {
			for (List<List<LngLatAlt>> polygon : ((MultiPolygon) geometry).getCoordinates()) {
				if (!polygon.isEmpty()) {
					rings.add(polygon.get(0));
				}
			}
		}
		return rings;
	}

	private static LatLngBounds getBounds(List<List<LngLatAlt>> rings) {
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (List<LngLatAlt> ring : rings) {
			for (LngLatAlt corner : ring) {
				builder.include(new LatLng(corner.getLatitude(), corner.getLongitude()));
			}
		}
		return builder.build();
	}

	/** The template's title field filled with the story, else the story's title. */
	private static String getTitle(SLTemplateModel template, FeedStoryModel story) {
		if (template != null && template.getOptions() != null && template.getOptions().getTitleField() != null
				&& template.getOptions().getTitleField().trim().length() > 0) {
			return TemplateParser.getInstance().parse(template.getOptions().getTitleField(), story.getData());
		}
		return story.getTitle() == null ? "" : story.getTitle();
	}
}
