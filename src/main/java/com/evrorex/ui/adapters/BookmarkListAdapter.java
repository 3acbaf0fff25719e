package com.evrorex.ui.adapters;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.ConfigHelper;

import java.util.Map;

/**
 * Rows of the bookmarks and notes lists. A bookmark row is drawn with the story's own template. In a notes module
 * the first row is a "New note" row and each note row shows the first line of the note's text; the list listener
 * takes one off the position there, so getFeedStory keeps indexing the notes themselves.
 */
public class BookmarkListAdapter extends GenericFeedListAdaptor {
	private static final String NEW_NOTE_KEY = "new_note_message";

	public BookmarkListAdapter(BaseActivity baseActivity, Modules module, FeedInfo feedInfo, View parent) {
		super(baseActivity, module, feedInfo, false, parent, SLNavigationLocation.list);
	}

	private boolean isNotes() {
		return "notes".equalsIgnoreCase(module.getModuleType());
	}

	private int getHeaderCount() {
		return isNotes() ? 1 : 0;
	}

	/**
	 * The story's own template (BookmarkHelper.getStoryTemplate).
	 */
	@Override
	protected SLTemplateModel getTemplate(FeedStoryModel story) {
		return BookmarkHelper.getStoryTemplate(story);
	}

	@Override
	public int getCount() {
		return super.getCount() + getHeaderCount();
	}

	@Override
	public Object getItem(int position) {
		return getFeedStory(position - getHeaderCount());
	}

	@Override
	public boolean isEnabled(int position) {
		if (position < getHeaderCount()) {
			return false;
		}
		return isNotes() ? getFeedStory(position - 1) != null : super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (position < getHeaderCount()) {
			String title = ConfigHelper.localize(NEW_NOTE_KEY);
			TextView header = createTextRow(NEW_NOTE_KEY.equals(title) ? "New Note" : title);
			header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionHandler.getInstance().handleAction(baseActivity, module, ActionHandler.MODULE_NEW_NOTE);
				}
			});
			return header;
		}
		FeedStoryModel story = getFeedStory(position - getHeaderCount());
		if (isNotes()) {
			return createTextRow(getNoteLine(story));
		}
		if (getTemplate(story) == null) {
			return createTextRow(story.getTitle());
		}
		return super.getView(position, convertView, viewGroup);
	}

	/**
	 * The first non-blank line of the note stored for the story, else the story title.
	 */
	private String getNoteLine(FeedStoryModel story) {
		Map<String, Object> data = story.getData();
		String text = "";
		if (data != null) {
			text = IOHelper.getSharedPreferences("note_" + module.getCacheId() + "_" + data.get(BookmarkHelper.STORY_ID), "");
		}
		if (text != null) {
			for (String line : text.split("\n")) {
				if (line.trim().length() > 0) {
					return line.trim();
				}
			}
		}
		return story.getTitle() == null ? "" : story.getTitle();
	}

	private TextView createTextRow(String text) {
		TextView row = new TextView(baseActivity);
		int padding = ConvertHelper.pixelsFromDip(14, baseActivity);
		row.setPadding(padding, padding, padding, padding);
		row.setSingleLine(true);
		row.setTextSize(16);
		row.setTextColor(ConvertHelper.hexToDecimal(Session.getInstance().getConfig().getSettings().getRandomColor3(), Color.BLACK));
		row.setText(text);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		return row;
	}
}
