/*
 * On click, opens the search prompt for a sub-module. If the module requires auth and nobody is
 * logged in, it sends the user to login instead.
 */
package com.evrorex.ui.listeners;

import android.view.View;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.SearchBuilder;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;

public class FeedSearchOnClickListener implements View.OnClickListener
{
	private BaseActivity baseActivity;
	private Modules subModule;
	
	public FeedSearchOnClickListener(BaseActivity _baseActivity, Modules _subModule)
	{
		baseActivity = _baseActivity;
		subModule = _subModule;
	}
	
	@Override
	public void onClick(View v)
	{
		((ABApplication) baseActivity.getApplication()).playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
		
        // Make sure the user is logged in
		if ((subModule.getRequiresAuth() != null) && (subModule.getRequiresAuth()) && (!AuthHelper.isLoggedIn()))
		{
			NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
			// The target is "module:" plus the id, e.g. "module:7". Unlike the web link routing,
			// this gate does not check that a login action exists.
			AuthHelper.showAuth(baseActivity, "login", "module:" + subModule.getModuleId());
		}
		else
		{
			SearchBuilder builder = SearchBuilder.getInstance();
			builder.buildPrompt(baseActivity, subModule);
		}
	}
}
