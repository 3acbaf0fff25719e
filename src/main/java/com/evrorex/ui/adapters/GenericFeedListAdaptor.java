package com.evrorex.ui.adapters;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.TemplateBuilder;
import com.evrorex.ui.framework.Session;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of a feed list, drawn from the module's template. filter narrows the rows shown (and makes them the session's
 * feed); getFeedStory and getItem index the rows shown, not the whole feed.
 */
public class GenericFeedListAdaptor extends BaseAdapter {
	protected BaseActivity baseActivity;
	protected Modules module;
	protected FeedInfo feedInfo;
	protected ArrayList<FeedStoryModel> stories;
	protected View parent;
	private boolean gridView;
	private SLNavigationLocation navLocation;

	/**
	 * @param gridView true draws each story as a grid cell (its thumbnail) instead of a template row
	 * @param parent   the view the rows are scaled to (its width is 320 template units)
	 */
	public GenericFeedListAdaptor(BaseActivity baseActivity, Modules module, FeedInfo feedInfo, boolean gridView, View parent, SLNavigationLocation navLocation) {
		this.baseActivity = baseActivity;
		this.module = module;
		this.feedInfo = feedInfo == null ? new FeedInfo() : feedInfo;
		this.gridView = gridView;
		this.parent = parent;
		this.navLocation = navLocation;
		this.stories = new ArrayList<FeedStoryModel>(this.feedInfo.getStories());
	}

	/**
	 * Shows only the stories whose search field number searchPosition (1 to 5) contains the text, ignoring case. A
	 * story without that field is matched on its title. Blank text shows every story again.
	 */
	public void filter(int searchPosition, String text) {
		ArrayList<FeedStoryModel> result = new ArrayList<FeedStoryModel>();
		if (text == null || text.trim().length() == 0) {
			result.addAll(feedInfo.getStories());
		} else {
			String term = text.trim().toLowerCase(Locale.getDefault());
			for (FeedStoryModel story : feedInfo.getStories()) {
				String value = getSearchField(story, searchPosition);
				if (value == null) {
					value = story.getTitle();
				}
				if (value != null && value.toLowerCase(Locale.getDefault()).contains(term)) {
					result.add(story);
				}
			}
		}
		stories = result;
		// the session's list follows the rows shown, so that positions of taps, next and previous agree
		FeedInfo shown = new FeedInfo();
		shown.getStories().addAll(result);
		Session.getInstance().setFeedInfo(shown);
		notifyDataSetChanged();
	}

	private static String getSearchField(FeedStoryModel story, int searchPosition) {
		switch (searchPosition) {
		case 2:
			return story.getSearchField2();
		case 3:
			return story.getSearchField3();
		case 4:
			return story.getSearchField4();
		case 5:
			return story.getSearchField5();
		default:
			return story.getSearchField1();
		}
	}

	public FeedStoryModel getFeedStory(int position) {
		if (position < 0 || position >= stories.size()) {
			return null;
		}
		return stories.get(position);
	}

	public SLNavigationLocation getNavLocation() {
		return navLocation;
	}

	protected SLTemplateModel getTemplate(FeedStoryModel story) {
		return Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
	}

	@Override
	public int getCount() {
		return stories.size();
	}

	@Override
	public Object getItem(int position) {
		return getFeedStory(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows of a template whose options disable the detail view can't be tapped.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		FeedStoryModel story = getFeedStory(position);
		if (story == null) {
			return false;
		}
		SLTemplateModel template = getTemplate(story);
		return template == null || template.getOptions() == null || !Boolean.TRUE.equals(template.getOptions().getDisableDetail());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		FeedStoryModel story = getFeedStory(position);
		SLTemplateModel template = getTemplate(story);
		try {
			if (gridView && template != null) {
				return TemplateBuilder.getInstance().buildCustomCell(null, baseActivity, template, story);
			}
			return TemplateBuilder.getInstance().buildCustomRow(null, baseActivity, template, story, module, parent != null ? parent : viewGroup);
		} catch (ABSystemException ex) {
			Log.e("GenericFeedListAdaptor", "Cannot draw row " + position, ex);
			View empty = new View(baseActivity);
			empty.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
			return empty;
		}
	}
}
