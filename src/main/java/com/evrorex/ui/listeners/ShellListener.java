/*
 * Opens the sub-module at a tapped list position through the request processor, or shows a
 * localized access-denied toast when AuthHelper says the user is not authorized for it.
 */
package com.evrorex.ui.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;

public class ShellListener implements AdapterView.OnItemClickListener {
	
    private Modules modules;
	private BaseActivity baseActivity;

	public ShellListener(BaseActivity baseActivity, Modules modules){
		this.baseActivity = baseActivity;
		this.modules = modules;
	}

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // A position at or beyond the sub-module count is ignored, so a tap on any extra adapter
        // row does nothing.
        if(position < modules.getSubModules().size()){
        	Modules selectedShell = modules.getSubModules().get(position);
        	// Only authorization is checked here; unlike MenuButtonListener there is no login
        	// prompt.
        	if( ! AuthHelper.isAuthorized(selectedShell)){
        		NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
        	} else {
        		RequestProcessor.getInstance().request(baseActivity, new RequestInfo(selectedShell,SLNavigationLocation.unknown));
        	}
        }


    }


}
