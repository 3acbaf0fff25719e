/*
 * Handles a tap on a bottom-menu entry by playing a UI sound and then opening the entry's module
 * through the shared request processor. handleClick picks the route. A feed-search module is
 * requested every time, but a non-search module that is already current is ignored unless its type
 * is ps2map. If a module requires auth, the code first checks login and then access level, and
 * shows a login prompt or a localized toast instead of navigating. Only non-search requests reset
 * the map manager and clear web view offsets first.
 */
package com.evrorex.ui.listeners;

import android.view.View;

import com.evrorex.mapv2.hex.MapManager;
import com.evrorex.service.config.FeedAsyncTask;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.views.ABWebViewClient;

public class MenuButtonListener implements View.OnClickListener {

    /**
     * The module this button opens; it is fixed at construction and passed to handleClick on each
     * tap.
     */
    private Modules modules;
    private BaseActivity baseActivity;

    public MenuButtonListener(BaseActivity activity, Modules menu){
        this.baseActivity = activity;
        this.modules = menu;
    }

    @Override
    public void onClick(View v) {
        ((ABApplication) baseActivity.getApplication()).playContextMedia("UI_MENU_BOTTOM_SELECT");
        handleClick(modules);
    }

    public void handleClick(Modules module){
        if(module != null){
            boolean isFeedSearch = false;
            // A module counts as a feed search either by its type string or by carrying a
            // feed-search URL in its generic dictionary; the "" + concatenation turns the enum
            // constant into its string form for the comparison.
            if(("" + SLModuleType.feedsearch).equals(module.getModuleType()) || module.getGenericDictionary().containsKey(FeedAsyncTask.FEED_SEARCH_URL)){
                isFeedSearch = true;
            }

            //If the same shell is requested twice, then return;
            if(!isFeedSearch &&
                    Session.getInstance().getCurrentModule() != null
                    && Session.getInstance().getCurrentModule().getModuleId() == module.getModuleId()
                    && !"ps2map".equalsIgnoreCase(module.getModuleType())){
                return;
            }

            // Login is checked before access level, so a logged-out user is sent to login with a
            // "module:<id>" target rather than told they lack access.
            if(AuthHelper.isAuthEnabledForModule(module)) {
                if(!AuthHelper.isLoggedIn()){
                    try{
                        NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
                    } catch (Throwable t) {}
                    AuthHelper.showAuth(baseActivity, "login", "module:" + module.getModuleId());
                    return;
                } else if( ! AuthHelper.isAuthorized(module)){
                    try{
                        NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
                    } catch (Throwable t) {}
                    return;
                }
            }
            if(isFeedSearch){
                RequestProcessor.getInstance().request(baseActivity, new RequestInfo(module, SLNavigationLocation.unknown));
            } else {

                // Map state and web view offsets are cleared only on this path; a feed search
                // leaves them as they are.
                MapManager.getInstance().resetMap();
                ABWebViewClient.clearOffsets();
                RequestProcessor.getInstance().request(baseActivity, new RequestInfo(module, SLNavigationLocation.unknown));
            }

        }
    }

}
