/*
 * Puts opening a sub-module behind a passcode from the app settings. A click checks whether the
 * module requires auth and auth is enabled. If so, and the passcode saved in shared preferences
 * does not match the configured one, a dialog asks for the code; otherwise the module is requested
 * at once. An accepted code is saved, so later clicks skip the prompt while it still matches.
 */
package com.evrorex.ui.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;

public class FeedAuthOnClickListener implements View.OnClickListener
{
	private BaseActivity baseActivity;
	/**
	 * Shared preferences key holding the last accepted passcode.
	 */
	private static final String AUTH_PASSCODE = "AuthPasscode";
	private Modules subModule;
	
	public FeedAuthOnClickListener(BaseActivity _baseActivity, Modules _subModule)
	{
		baseActivity = _baseActivity;
		subModule = _subModule;
	}
	
	@Override
	public void onClick(View v)
	{
		((ABApplication) baseActivity.getApplication()).playContextMedia("UI_INTERFACE_CERTIFY");
		buildPrompt(baseActivity, subModule);
	}

	private void buildPrompt(BaseActivity baseActivity, Modules subModule) 
	{
		boolean promptNeeded = false;
		// Both flags must be non-null and true, or no prompt is needed.
		if (subModule.getRequiresAuth() != null && subModule.getRequiresAuth() && Session.getInstance().getConfig().getSettings().getAuthEnabled() != null && Session.getInstance().getConfig().getSettings().getAuthEnabled())
		{
			String authPasscode = IOHelper.getSharedPreferences(AUTH_PASSCODE, "");
			// The saved code must be non-blank and match the configured one case-sensitively,
			// while the dialog accepts input ignoring case; so saved "abc" against configured
			// "ABC" prompts again.
			if (authPasscode == null || authPasscode.trim().length() == 0 || !authPasscode.equals(Session.getInstance().getConfig().getSettings().getAuthPasscode()))
				promptNeeded = true;
		}
        
    	if (promptNeeded)
    	{
    		showPrompt(baseActivity, subModule);
	    }
	    else
	    {
			RequestProcessor.getInstance().request(baseActivity, new RequestInfo(subModule, SLNavigationLocation.unknown));
	    }
        
	}

	public void showPrompt(final BaseActivity baseActivity, final Modules subModule) 
	{
		final EditText input = new EditText(baseActivity);
	    new AlertDialog.Builder(baseActivity)
	        .setTitle(ConfigHelper.localize("security_message"))
	        .setMessage(ConfigHelper.localize("enter_authorization_code_message"))
	        .setView(input)
	        .setPositiveButton(ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int whichButton) 
	            {
	            	((ABApplication) baseActivity.getApplication()).playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
	            	boolean allow = true;
	            	// A missing or blank configured passcode accepts any input; otherwise the
	            	// trimmed input is compared ignoring case.
	            	if (Session.getInstance().getConfig().getSettings().getAuthPasscode() != null && Session.getInstance().getConfig().getSettings().getAuthPasscode().trim().length() > 0 && !Session.getInstance().getConfig().getSettings().getAuthPasscode().equalsIgnoreCase(input.getText().toString().trim()))
	    			{	
	            		allow = false;
	    			}
	            	else
	            	{
	            		// The trimmed input is stored only when accepted.
	            		IOHelper.writeSharedPreferences(AUTH_PASSCODE, input.getText().toString().trim());
	            	}
	
	            	// The request or the error toast happens only when a current module is set and
	            	// its id differs from the sub-module's; otherwise the dialog just closes,
	            	// though an accepted code is still saved.
	            	if (Session.getInstance().getCurrentModule() != null && Session.getInstance().getCurrentModule().getModuleId() != subModule.getModuleId())
	            	{
	   				 	if (allow)
	   				 		RequestProcessor.getInstance().request(baseActivity, new RequestInfo(subModule, SLNavigationLocation.unknown));
	   				 	else
	   				 		NotificationHelper.shortToast(ConfigHelper.localize("code_not_valid_message"));            		
	            	}
	            }

	        }).setNegativeButton(ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() 
	        {
	            // Cancel only plays a sound; nothing is saved or requested.
	            public void onClick(DialogInterface dialog, int whichButton) 
	            {
	            	((ABApplication) baseActivity.getApplication()).playContextMedia("UI_INTERFACE_CERTIFY_COMPLETE");
	            }
	        }).show();	
	}
}
