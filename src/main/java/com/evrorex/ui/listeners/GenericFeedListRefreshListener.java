/*
 * Handles a pull-to-refresh for one module. It drops the cached feed for the stored url, then
 * rebuilds the module at the stored navigation location with force refresh set. A build failure is
 * logged, not rethrown.
 */
package com.evrorex.ui.listeners;

import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.ModuleBuilder;
import com.evrorex.ui.framework.RequestInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class GenericFeedListRefreshListener implements PullToRefreshBase.OnRefreshListener
{
	/**
	 * All five values are fixed at construction, so every refresh clears the same url and rebuilds
	 * the same module.
	 */
	private BaseActivity baseActivity;
	private Modules module;
	private SLNavigationLocation navLocation;
	private String url;
	private CacheSettings cacheSettings;

	public GenericFeedListRefreshListener(BaseActivity _baseActivity, Modules _module, SLNavigationLocation _navLocation, String _url, CacheSettings _cacheSettings)
	{
		baseActivity = _baseActivity;
		cacheSettings = _cacheSettings;
		url = _url;
		navLocation = _navLocation;
		module = _module;
	}
	
	@Override
	public void onRefresh()
	{
		// Drop the cached feed and rebuild the module with a forced refresh
        ConfigService.getInstance().clearCache(url, cacheSettings);
        
        // The new RequestInfo carries only module, location and the force flag; the url and cache
        // settings serve only for clearing.
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setModule(module);
        requestInfo.setNavLocation(navLocation);
        requestInfo.setForceRefresh(true);
        
        try
        {
        	ModuleBuilder.getInstance().build(baseActivity, requestInfo);
        }
        catch(ABSystemException e)
        {
        	Log.e("genericFeedListRefreshListener", e.getMessage(), e);
        }
	}
}
