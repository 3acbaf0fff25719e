package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The stories of one feed load. A FeedInfo is valid unless its load failed; only valid feeds are
 * filtered, sorted and cached by StoryParser.
 */
public class FeedInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<FeedStoryModel> stories = new ArrayList<FeedStoryModel>();
	private boolean valid = true;

	public FeedInfo() {
	}

	/** Never null; the list itself is kept, so callers may add to it and sort it. */
	public ArrayList<FeedStoryModel> getStories() {
		return stories;
	}

	/** The story at a position, or null when the position is outside the list. */
	public FeedStoryModel getStory(int position) {
		if (position < 0 || position >= stories.size()) {
			return null;
		}
		return stories.get(position);
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
