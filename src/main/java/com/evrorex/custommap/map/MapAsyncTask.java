package com.evrorex.custommap.map;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.activities.MapActivity;
import com.evrorex.ui.framework.Session;
import com.qozix.tileview.TileView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads the exhibitor feed of a floor-plan module in the background and turns it into an
 * ExhibitionConfig for MapActivity.callBack.
 *
 * Booth data (keys of each story's data):
 * the booth number under the module's "boothKey" (default "booth"), "company" (else the story
 * title), "boothType" (1-based colour index, default 1), "featured" (true/false) and "coords", the
 * outline as "x,y x,y x,y ..." in raw plan units. Module generic dictionary: "mapScale" (raw units
 * per map pixel, default 1), "boothColors" (comma-separated colours, at least three: featured,
 * bookmarked and visited booths use the last three), "boothTextColor", "boothBoxColor".
 */
public class MapAsyncTask extends AsyncTask<Void, Void, ExhibitionConfig> {

	private static final String TAG = "MapAsyncTask";
	private static final String DEFAULT_BOOTH_COLORS = "#90A4AE,#4FC3F7,#81C784,#FFB74D,#E57373,#BA68C8";

	private final MapActivity activity;
	private final TileView tileView;
	private final Modules module;
	private final String feedUrl;
	private final SLFeedFormat feedFormat;
	private final CacheSettings cacheSettings;
	private final String booth;
	private final boolean forceRefresh;

	private FeedInfo feedInfo = new FeedInfo();
	private Exhibitor selectedExhibitor;

	public MapAsyncTask(MapActivity activity, TileView tileView, Modules module, String feedUrl, SLFeedFormat feedFormat,
			CacheSettings cacheSettings, String booth, boolean forceRefresh) {
		this.activity = activity;
		this.tileView = tileView;
		this.module = module;
		this.feedUrl = feedUrl;
		this.feedFormat = feedFormat;
		this.cacheSettings = cacheSettings;
		this.booth = booth;
		this.forceRefresh = forceRefresh;
	}

	@Override
	protected ExhibitionConfig doInBackground(Void... params) {
		float scale = ConvertHelper.stringToFloat(module.getVariableString("mapScale", "1"), 1f);
		if (scale <= 0) {
			scale = 1;
		}
		List<Exhibitor> exhibitors = new ArrayList<Exhibitor>();
		try {
			feedInfo = ConfigService.getInstance().getFeed(activity, feedUrl, module.getCacheId(), feedFormat, cacheSettings, forceRefresh,
					module.getFeedElementPath(), null);
			SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
			if (template != null) {
				// the same titles and ids as the module's list, so bookmarks match
				StoryParser.addAdditionalFieldsFromTemplate(feedInfo, template, activity);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Cannot load exhibitors: " + ex.getMessage(), ex);
		}

		String boothKey = module.getVariableString("boothKey", "booth");
		List<FeedStoryModel> stories = feedInfo.getStories();
		for (int i = 0; i < stories.size(); i++) {
			FeedStoryModel story = stories.get(i);
			Map<String, Object> data = story.getData();
			if (data == null) {
				continue;
			}
			ArrayList<PointF> points = parseCoords(data.get("coords"));
			if (points.size() < 3) {
				continue;
			}
			String boothId = data.get(boothKey) == null ? "" : data.get(boothKey).toString();
			String company = data.get("company") != null ? data.get("company").toString() : story.getTitle();
			int boothType = data.get("boothType") == null ? 1 : ConvertHelper.stringToInt(data.get("boothType").toString(), 1);
			boolean featured = data.get("featured") != null && Boolean.parseBoolean(data.get("featured").toString());

			Exhibitor exhibitor = new Exhibitor(i, story, module, boothId, company, boothType, featured, points, scale);
			exhibitor.setBookmarked(BookmarkHelper.isBookmarked(activity, story, module, BookmarkType.bookmark));
			exhibitor.setVisited(BookmarkHelper.isBookmarked(activity, story, module, BookmarkType.booth_visited));
			if (booth != null && booth.equals(boothId) && selectedExhibitor == null) {
				exhibitor.setSelected(true);
				selectedExhibitor = exhibitor;
			}
			exhibitors.add(exhibitor);
		}

		ExhibitionConfig config = new ExhibitionConfig(exhibitors, scale, new Point(0, 0));
		config.setNormalColor1(parseColors(module.getVariableString("boothColors", DEFAULT_BOOTH_COLORS)));
		config.setTextColor(ConvertHelper.hexToDecimal(module.getVariableString("boothTextColor", "#FFFFFF")));
		config.setBoxColor(ConvertHelper.hexToDecimal(module.getVariableString("boothBoxColor", "#424242")));
		return config;
	}

	@Override
	protected void onPostExecute(ExhibitionConfig config) {
		if (activity.isFinishing()) {
			return;
		}
		activity.callBack(module, feedInfo, booth, config, selectedExhibitor);
	}

	/** "x,y x,y ..." to points; a malformed pair is skipped. */
	private static ArrayList<PointF> parseCoords(Object coords) {
		ArrayList<PointF> points = new ArrayList<PointF>();
		if (coords == null) {
			return points;
		}
		for (String pair : coords.toString().trim().split("\\s+")) {
			String[] xy = pair.split(",");
			if (xy.length == 2) {
				try {
					points.add(new PointF(Float.parseFloat(xy[0]), Float.parseFloat(xy[1])));
				} catch (NumberFormatException ex) {
					Log.e(TAG, "Bad booth corner: " + pair, ex);
				}
			}
		}
		return points;
	}

	/** Comma-separated colours; fewer than three falls back to the default palette. */
	private static int[] parseColors(String colors) {
		String[] parts = colors.split(",");
		if (parts.length < 3) {
			parts = DEFAULT_BOOTH_COLORS.split(",");
		}
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = ConvertHelper.hexToDecimal(parts[i].trim());
		}
		return result;
	}
}
