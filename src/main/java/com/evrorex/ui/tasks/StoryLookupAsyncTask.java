/*
 * Loads a module's feed off the UI thread, then picks the first story that matches the request's
 * key and value, stores it as the session's current story and routes the request to the detail
 * view. onPreExecute shows a blocking progress dialog. doInBackground fetches the feed through
 * ConfigService and, when the module names a template, reshapes it with StoryParser. onPostExecute
 * dismisses the dialog before any navigation and updates the request info it matched against
 * before handing it to RequestProcessor.
 */
package com.evrorex.ui.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.Gravity;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.DataHelper;

/**
 * AsyncTask to look up a specific story.
 * 
 */
public class StoryLookupAsyncTask extends InlineAsyncTask {
	
	/**
	 * When the request key is this name, stories are matched by the item id string derived from
	 * their identifier rather than by a data field.
	 */
	public static final String KEY_UNIVERSE = "universeItemId";
	/**
	 * Together with VALUE_SINGLEVIEW this key selects the first story of the feed regardless of
	 * its content.
	 */
	public static final String KEY_GOTO = "goto";
	public static final String VALUE_SINGLEVIEW = "singleview";
	
	/**
	 * Serves as dialog context, feed cache context and navigation source; doInBackground casts it
	 * to BaseActivity for the parser, so a template-driven module needs a BaseActivity here.
	 */
	private Activity baseActivity;
	private ProgressDialog progressDialog;
	private RequestInfo requestInfo;
	
	/**
	 * Constructor.
	 * 
	 * @param activity Base activity.
	 * @param requestInfo Request information.
	 */
	public StoryLookupAsyncTask(Activity activity, RequestInfo requestInfo) {
		this.baseActivity = activity;
		this.requestInfo = requestInfo;
	}
	
	/**
	 * onPreExecute() method of async task.
	 */
	@Override
	protected void onPreExecute() {
		
		// Show progress dialog
		try {
			
			// Instantiate dialog
			if (progressDialog == null) {
				// The dialog is built once per task instance; any failure while building or
				// showing it is swallowed, so the lookup still runs without a progress indicator.
				progressDialog = new ProgressDialog(baseActivity);			
				progressDialog.setTitle(ConfigHelper.localize("working_prompt_message"));
				progressDialog.setMessage(ConfigHelper.localize("loading_message"));
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.getWindow().setGravity(Gravity.CENTER);
			}
			
			progressDialog.show();
		}
		catch (Throwable t) {}
	}
	
	/**
	 * onPostExecute() method of async task.
	 * 
	 * @param result Story result.
	 */
	@Override
	protected void onPostExecute (Object result) {
		boolean matchFound = false;
		
		// A null result skips matching entirely and only dismisses the dialog.
		FeedInfo feedInfo = (FeedInfo) result;
		
		if (feedInfo != null) {
			// Without both a key name and a value there is nothing to match, so no story is
			// selected and no navigation happens.
			if (requestInfo.getKeyName() != null && requestInfo.getKeyValue() != null) {
				// Counts stories visited so the session receives the match's position in the feed,
				// e.g. the third story is stored with index 2.
				int storyIndex = 0;
				
				for (FeedStoryModel story : feedInfo.getStories()) {
					// The goto/singleview pair matches whatever story comes first, so it yields
					// index 0 whenever the feed has stories.
					if (KEY_GOTO.equalsIgnoreCase(requestInfo.getKeyName()) && VALUE_SINGLEVIEW.equalsIgnoreCase(requestInfo.getKeyValue())) {
						Session.getInstance().setCurrentStory(storyIndex, story);
						matchFound = true;
						break;
					}
					else if (KEY_UNIVERSE.equalsIgnoreCase(requestInfo.getKeyName())
							&& !ConvertHelper.isEmpty(story.getIdentifier())
							&& requestInfo.getKeyValue().equalsIgnoreCase(AnalyticsHelper.getItemIdString(story.getIdentifier()))) {
						// Reached when the key is universeItemId and the story's non-empty
						// identifier gives an item id string equal to the value, ignoring case; a
						// story without an identifier falls through to the data-field comparison
						// using universeItemId as the path.
						Session.getInstance().setCurrentStory(storyIndex, story);
						matchFound = true;
						break;
					}
					else {
						// The key name is used as a path into the story's data and compared to the
						// value without case; this branch also handles goto with any value other
						// than singleview.
						if (requestInfo.getKeyValue().equalsIgnoreCase(DataHelper.getNestedValue(story.getData(), requestInfo.getKeyName()))) {
							Session.getInstance().setCurrentStory(storyIndex, story);
							matchFound = true;
							break;
						}
					}
					
					// Only non-matching stories reach this increment, since every match breaks out
					// first.
					storyIndex += 1;
				}
			}
		}
		
		// Dismissed before navigating so the dialog does not remain over the next screen;
		// dismissal errors are ignored.
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			}
			catch (Throwable t) {}
		}
		
		if (matchFound) {
			// The route target is forced to the detail view so RequestProcessor opens the story
			// just stored in the session.
			requestInfo.setNavLocation(SLNavigationLocation.detail);
			RequestProcessor.getInstance().request(baseActivity, requestInfo);
		}
	}

	/**
	 * Perform async task.
	 * 
	 * @return FeedInfo object with stories found.
	 */
	@Override
	protected Object doInBackground(Void... params) {
		// Starts as an empty FeedInfo, so a failed fetch returns an empty feed rather than null.
		FeedInfo feedInfo = new FeedInfo();
		
		// Get module
		Modules module = requestInfo.getModule();
		
		// Get cache settings
		CacheSettings cacheSettings = new CacheSettings(module.getCacheId(), module.getCacheTime()); 
		
		// Any exception is logged and the last assigned feed is returned: the empty initial one if
		// the fetch failed, or the unparsed feed if only the template step failed.
		try {
			// Get feed
			feedInfo = ConfigService.getInstance().getFeed(baseActivity, module.getFeedUrl(), module.getCacheId(), 
					module.getFeedFormat(), cacheSettings, false, module.getFeedElementPath(), null);
			
			// Process stories using template
			if (0 < module.getTemplateId()) {
				// A template id of zero or less skips parsing, and an id missing from the session
				// config leaves the raw feed unchanged.
				SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
				
				if (null != template) {
					feedInfo = StoryParser.getStories(module, feedInfo, template, (BaseActivity) baseActivity);
				}
			}
		}
		catch (Exception ex) {
			Log.e("StoryLookupAsyncTask", ex.getMessage(), ex);
		}
		
		return feedInfo;
	}
}
