/*
 * Handles taps on feed list rows, and clicks on views bound to a fixed position, by opening the
 * tapped story. Both paths save a scroll offset under "module_<id>", play a sound and call
 * routeToDetail. routeToDetail reloads the story through ConfigService and stores it as the
 * Session's current story. It then opens character selection, the map activity, EarthmapBuilder or
 * RequestProcessor, chosen by story and module type.
 */
package com.evrorex.ui.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.evrorex.R;
import com.evrorex.mapv2.hex.MapManager;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.GenericFeedListAdaptor;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.builders.EarthmapBuilder;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.views.ABWebViewClient;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Map;

public class GenericFeedListListener implements AdapterView.OnItemClickListener, android.view.View.OnClickListener 
{
	private BaseActivity baseActivity;
	private Modules modules;
	private GenericFeedListAdaptor genericFeedAdaptor;
	/**
	 * The fixed position used by onClick; it is 0 with the three-argument constructor. onItemClick
	 * uses the tapped row's position instead.
	 */
	private int pos;
	
	public GenericFeedListListener(BaseActivity _baseActivity, Modules _modules, GenericFeedListAdaptor _genericFeedAdaptor)
	{
		this(_baseActivity, _modules, _genericFeedAdaptor, 0);
	}
	
	public GenericFeedListListener(BaseActivity _baseActivity, Modules _modules, GenericFeedListAdaptor _genericFeedAdaptor, int _pos)
	{
		baseActivity = _baseActivity;
		modules = _modules;
		pos = _pos;
		genericFeedAdaptor = _genericFeedAdaptor;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
	{
		// Store mListView offset when coming back from detail
		ABWebViewClient.saveOffset("module_" + modules.getModuleId(), Math.abs(parent.getLastVisiblePosition()));

		((ABApplication) baseActivity.getApplication()).playContextMedia("UI_MENU_SIDE_SELECT");
		
		// When notes, lose the header which is the first row
		if ("notes".equalsIgnoreCase(modules.getModuleType()))
		{
			// Notes lists have a header at row 0, so the position shifts by one; row 3 opens story
			// 2.
			routeToDetail(pos-1);
		}
		else
		{
			routeToDetail(pos);
		}
	}

	private void routeToDetail(int pos)
	{
		// The map is reset before every route, whichever branch follows.
		MapManager.getInstance().resetMap();
		
		FeedStoryModel story = genericFeedAdaptor.getFeedStory(pos);
        try
        { 
		    // On ABSystemException the adapter's story is kept and routing continues.
		    story = ConfigService.getInstance().getFeedStory(baseActivity, story, pos, modules);
        }
        catch(ABSystemException ex)
        {
        	
        }
	    // The story and position are stored before any branch runs.
	    Session.getInstance().setCurrentStory(pos, story);
	    
	    // Character stories open the character selection
  	    if (Session.getInstance().isPs2App() && story.getType().equalsIgnoreCase(ConfigService.CHAR))
		{
  	    	BaseActivity.selectCharacter(baseActivity);
		}
	    // To support module type of custommap
  	    else if ("custommap".equalsIgnoreCase(modules.getModuleType()))
        {
      	   CompactMap<String, String> extras = new CompactMap<String, String>();
           
      	   Map<String, Object> data = story.getData();
      	   String boothKey = "booth";
      	   // The booth id is read from the story data under "booth", unless the module dictionary
      	   // names another key through "boothKey". It is always passed to the map as the "booth"
      	   // extra.
      	   if (modules.getGenericDictionary().containsKey("boothKey"))
      		   boothKey = (String) modules.getGenericDictionary().get("boothKey");
      	   String boothId = (String)data.get(boothKey);
      	   
		   extras.put("booth", boothId);
		   
		   Intent mapIntent = IntentFactory.getMapActivity();
		   mapIntent.putExtra("requestInfo",new RequestInfo(modules, SLNavigationLocation.detail, extras));
		   
		   baseActivity.startActivity(mapIntent);
        }
        else if ("earthmap".equalsIgnoreCase(modules.getModuleType()))
        {
				// The earthmap branch passes the story straight to EarthmapBuilder, with a
				// RequestInfo holding only location and module.
				RequestInfo newRequestInfo = new RequestInfo();
				newRequestInfo.setNavLocation(SLNavigationLocation.detail);
				newRequestInfo.setModule(modules);
				
				EarthmapBuilder.getInstance().navigateTo(baseActivity, newRequestInfo, story);
        }
		else
		{
			RequestProcessor.getInstance().request(baseActivity, new RequestInfo(modules, SLNavigationLocation.detail, pos, story));
		}
	}

	@Override
	public void onClick(View view)
	{
		 // When processing in popover, always dismiss it first
		if (SLNavigationLocation.popover.equals(genericFeedAdaptor.getNavLocation()))
		{
			ActionBarBuilder.getInstance().dismissPopoverFragment(baseActivity);
		}
		
		// Store mListView offset when coming back from detail
		PullToRefreshListView mListView = (PullToRefreshListView) baseActivity.findViewById(R.id.genericfeed_ListView);
		// Saves the fixed position, not the last visible row, and only when the list view is found
		// in the activity.
		if (modules != null && mListView != null)
			ABWebViewClient.saveOffset("module_" + modules.getModuleId(), pos);
		
		
		((ABApplication) baseActivity.getApplication()).playContextMedia("UI_MENU_SIDE_SELECT");
		routeToDetail(pos);
	}	    
}
