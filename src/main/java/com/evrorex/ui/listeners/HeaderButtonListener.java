package com.evrorex.ui.listeners;

import android.util.Log;
import android.view.View;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.ShareHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;

public class HeaderButtonListener implements View.OnClickListener
{
	private BaseActivity baseActivity;
	private String action;
	private Modules module;
	
	public HeaderButtonListener(BaseActivity baseActivity,
			Modules module, String action)
	{
		super();
		this.baseActivity = baseActivity;
		this.module = module;
		// Lowercased once here; a null action throws NullPointerException when the listener is
		// built.
		this.action = action.toLowerCase();
	}

	@Override
	public void onClick(View v)
	{
		((ABApplication) baseActivity.getApplication()).playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
		
		Log.i("ButtonAction", action);
		if ((action.equalsIgnoreCase("module://sharearticle")))
		{
			ShareHelper helper = new ShareHelper(baseActivity, module, false);
			helper.doShare();
		}
		else if ("search".equalsIgnoreCase(action))
		{
			baseActivity.toggleSearch();
		}
	}

}
