/*
 * Static helpers for WebViews. clearCache wipes a WebView's cache and stored state. getWebCacheKey
 * derives a cache file name for a rendered story from Session config and templates. In template
 * debug mode, prepareForPhysicalSave lets a long press dump the page HTML to external storage.
 */
package com.evrorex.ui.helpers;

import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.evrorex.service.config.FeedAsyncTask;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.framework.Session;

import java.io.File;
import java.util.Calendar;

public class WebViewHelper 
{
	public static void clearCache(WebView webView)
	{
		// A failure here is ignored, so the history and settings changes below still run.
		try
		{
			// Clear cache
			webView.clearCache(true);
		}
		catch (Throwable t)
		{
		}
		try
		{
			webView.clearHistory();
			
			// The settings stay switched to no database, no saved form data and LOAD_NO_CACHE
			// after this call, not just for one load.
			webView.getSettings().setDatabaseEnabled(false);
			webView.getSettings().setSaveFormData(false);
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			
		}
		catch (Throwable t)
		{
			Log.e("clearCache", t.getMessage(), t);
		}
	}
	
	public static String getWebCacheKey(Modules module, FeedStoryModel story, int storyPosition) 
	{
		SLModuleType moduleType  = SLModuleType.unknown;
		try
		{
			// A type string that is not an SLModuleType name leaves the value as unknown.
			moduleType = SLModuleType.valueOf(module.getModuleType());
		}
		catch(Exception ex)
		{
		}
		
		SLTemplateModel templateModel = null;
		// Bookmark modules take their template from the story itself. Other modules use the module
		// template, replaced by the detail template when that id is positive.
		if (SLModuleType.bookmarks.equals(moduleType))
		{
			templateModel = BookmarkHelper.getStoryTemplate(story);
		}
		else
		{
			templateModel = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
			if (module.getDetailTemplateId() > 0)
				templateModel = Session.getInstance().getConfig().getTemplates().get(module.getDetailTemplateId());
		}
		
		String storyId = BookmarkHelper.getStoryId(templateModel, story.getData());
	
		String searchKeyword = module.getGenericDictionary().get(FeedAsyncTask.FEED_SEARCH_KEYWORD) == null ? "" : ((String) module.getGenericDictionary().get(FeedAsyncTask.FEED_SEARCH_KEYWORD)).trim();
		// The parts are joined with dashes and hashed with md5, so a change in feed, detail feed
		// or template, story id, position, trimmed search keyword or module type gives a different
		// "htmlcache-<hash>.html" name. A null keyword becomes "".
		String uniqueKey = "htmlcache-" + IOHelper.md5(story.getFeedId() + "-" + module.getDetailFeedId() + "-" + module.getDetailTemplateId() + "-" + storyId + "-" + storyPosition + "-" + searchKeyword + "-" + "-" + moduleType.toString()) + ".html";
		
		return uniqueKey;
	}

	public static void prepareForPhysicalSave(WebView webView, final String finalData) 
	{
		// Only the presence of the key matters, not its value; without it no listener is set.
		if (Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("templateDebugMode"))
		{
			webView.setOnLongClickListener(new View.OnLongClickListener() 
			{
				private int count = 0;
				
				@Override
				public boolean onLongClick(View v) 
				{
					// count belongs to this listener. The test succeeds on the third long press
					// (0, 1, then 2), and count then resets, so every third press saves.
					if (count++ == 2)
					{
		                File extDir = Environment.getExternalStorageDirectory();
		                String storageState = Environment.getExternalStorageState();
		                if (storageState.equals(Environment.MEDIA_MOUNTED))
		                {
		                    try 
		                    {
		                    	// The file is named by the current epoch milliseconds plus ".htm".
		                    	File tempFile = new File(extDir, Calendar.getInstance().getTimeInMillis() + ".htm");
		                    	IOHelper.writeStorage(tempFile.getAbsolutePath(), finalData);
		                        NotificationHelper.longToast("Saved to " + tempFile.getAbsolutePath());
		                    }
		                    catch(Exception ex)
		                    {
		                    	NotificationHelper.shortToast(ex.getMessage());
		                    }
		                }
		                else
		                {
		                	NotificationHelper.shortToast("...");
		                }
		                
		                count = 0;
					}
					
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});

		}
	}
}
