/*
 * Opens the detail view for the module and story named in a slider item's story data when the item
 * is clicked.
 */
package com.evrorex.ui.listeners;

import android.view.View;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;

import java.util.Map;

public class FeedSliderListener implements View.OnClickListener
{
	private FeedStoryModel story;
	private BaseActivity baseActivity;
	
	public FeedSliderListener(BaseActivity _baseActivity, FeedStoryModel _story)
	{
		baseActivity = _baseActivity;
		story = _story;
	}
	
	private void routeToDetail()
	{
		Map<String, Object> data = story.getData();
	    // Both values are read as text through string concatenation, so a missing key becomes
	    // "null" and Integer.parseInt throws out of onClick.
	    int pos = Integer.parseInt("" + data.get(BookmarkHelper.STORY_ID));
	    int moduleId = Integer.parseInt("" + data.get(BookmarkHelper.MODULE_ID));
	    
	    Modules module = Session.getInstance().getModuleById(moduleId);
	    // The story is stored with its position before the detail request is sent.
	    Session.getInstance().setCurrentStory(pos, story);
	    
		RequestProcessor.getInstance().request(baseActivity, new RequestInfo(module, SLNavigationLocation.detail));
	}
	
	@Override
	public void onClick(View view)
	{
	    routeToDetail();
	}
}
