/*
 * Turns a RequestInfo into navigation. request first makes sure the module's required content
 * packages are loaded, behind a progress dialog when any are listed, and then calls execute.
 * execute picks one outcome for each request: an action handler, a new activity through an intent,
 * a build in place with ModuleBuilder, a voice-channel task, or an alert for a video that cannot
 * play. The choice depends on the route id, the template options, the module type and a "videoUri"
 * extra. It reads shared state from the Session and ActionBarBuilder singletons, and the class
 * itself is one shared instance reached through getInstance.
 */
package com.evrorex.ui.framework;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;

import com.evrorex.service.config.transfer.ContentPackage;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.PackageConfig;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLDetailViewType;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.builders.ModuleBuilder;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.tasks.VivoxChannelAsyncTask;
import com.evrorex.websocket.WebSocketClient;

public class RequestProcessor {
    /**
     * Route ids that execute compares, ignoring case, with the module's route id.
     */
    public static final String ROUTE_MAP = "map";
    public static final String ROUTE_MAP_DETAILS = "mapdetails";
    public static final String ROUTE_NOTEPAD = "notepad";
    public static final String ROUTE_NOTES = "notes";
    private static RequestProcessor instance = new RequestProcessor();

    protected RequestProcessor() {
    }

    public static RequestProcessor getInstance() {
        return RequestProcessor.instance;
    }

    public void request(final Context context, final RequestInfo requestInfo) {
        final PackageConfig packageConfig = ConfigHelper.getPackageConfig(context, false);
        // Goes straight to execute when there is no package config, no request or module, or the
        // module lists no required packages.
        if (packageConfig == null || requestInfo == null || requestInfo.getModule() == null || requestInfo.getModule().getRequiredPackages() == null || requestInfo.getModule().getRequiredPackages().size() == 0) {
            this.execute(context, requestInfo);
            return;
        }
        new InlineAsyncTask() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    // The dialog cannot be cancelled, so the user cannot act while packages load;
                    // any failure while showing it is swallowed and loading still goes ahead.
                    if (this.progressDialog == null) {
                        (this.progressDialog = new ProgressDialog(context)).setTitle(ConfigHelper.localize("working_prompt_message"));
                        this.progressDialog.setMessage(ConfigHelper.localize("loading_message"));
                        this.progressDialog.setCancelable(false);
                        this.progressDialog.setIndeterminate(true);
                        this.progressDialog.getWindow().setGravity(Gravity.CENTER);
                    }
                    this.progressDialog.show();
                }
                catch (Throwable t) {}
            }

            @Override
            protected Object doInBackground(Void... params) {
                // Indexes the configured packages by name so that each required name can be looked
                // up; a required name missing from the config is skipped without notice.
                CompactMap<String, ContentPackage> packages = new CompactMap<String, ContentPackage>();
                for (ContentPackage pack : packageConfig.getPackages()) {
                    packages.put(pack.getName(), pack);
                }
                for (String packageName : requestInfo.getModule().getRequiredPackages()) {
                    try {
                        if (packages.containsKey(packageName)) {
                            ConfigHelper.loadConfigPackage(context, packages, packageName, false, null);
                        }
                    }
                    catch (ABSystemException ex) {
                        // A package that fails is logged, and the remaining packages still load.
                        Log.e("build.doInBackground", ex.getMessage(), ex);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (this.progressDialog != null) {
                    try {
                        this.progressDialog.dismiss();
                    }
                    catch (Throwable t) {}
                }
                try {
                    // execute runs even when some packages failed to load.
                    RequestProcessor.this.execute(context, requestInfo);
                }
                catch (Exception ex) {
                    Log.e("build", ex.getMessage(), ex);
                }
            }
        }.execute(new Void[0]);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void execute(Context context, RequestInfo requestInfo) {
        if (requestInfo == null) {
            return;
        }
        // Closes the search keyboard before navigating away.
        if (ActionBarBuilder.getInstance().getSearchWidget() != null) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(ActionBarBuilder.getInstance().getSearchWidget().getWindowToken(), 0);
        }
        String videoUri = null;
        // videoUri is set only when the extra exists and is not blank, so "  " leaves it null; the
        // literal text "null" does count as a value and leads to the alert further down.
        if (requestInfo.getExtras().containsKey("videoUri") && requestInfo.getExtras().get("videoUri") != null && requestInfo.getExtras().get("videoUri").trim().length() > 0) {
            videoUri = requestInfo.getExtras().get("videoUri").toString();
        }
        Intent intent = IntentFactory.getDefaultIntent();
        // A flags value of 0 keeps whatever flags the default intent already has.
        if (requestInfo.getFlags() != 0) {
            intent.setFlags(requestInfo.getFlags());
        }
        if (requestInfo.getModule() != null) {
            // A story opened from the map (route "mapdetails") is shown as a feed detail; the module
            // gets the map route back, as ModuleBuilder does for such a request in an intent.
            if (ROUTE_MAP_DETAILS.equalsIgnoreCase(requestInfo.getModule().getRouteId())) {
                // This changes the module object itself, so any other code holding it will
                // afterwards see the route "map".
                requestInfo.getModule().setRouteId(ROUTE_MAP);
                requestInfo.setOverrideModuleType(SLModuleType.genericfeed);
            }
            FeedStoryModel story = Session.getInstance().getCurrentStory();
            SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates().get(requestInfo.getModule().getTemplateId());
            if (templateModel != null && SLNavigationLocation.detail.equals(requestInfo.getNavLocation()) && story != null && templateModel.getOptions() != null && SLDetailViewType.action.equals(templateModel.getOptions().getDetailType())) {
                String detailAction = templateModel.getOptions().getListAction();
                detailAction = TemplateParser.getInstance().parse(detailAction, story.getData());
                if (detailAction != null && detailAction.trim().length() > 0 && detailAction.contains("evrorex://pushModule")) {
                    detailAction = detailAction.replace("evrorex://pushModule/", "");
                    Modules pushModule = Session.getInstance().getModuleByRouteId(detailAction);
                    // When no module has that route id, the original request continues down the
                    // normal path.
                    if (pushModule != null) {
                        requestInfo = new RequestInfo(pushModule, SLNavigationLocation.unknown);
                    }
                }
                else if (detailAction != null) {
                    // Any other non-null action, including a blank one, is handed to ActionHandler
                    // and ends navigation here.
                    ActionHandler.getInstance().handleAction((BaseActivity)context, Session.getInstance().getCurrentModule(), detailAction);
                    return;
                }
            }
            else if (ROUTE_NOTEPAD.equalsIgnoreCase(requestInfo.getModule().getRouteId())) {
                intent = IntentFactory.getNotepadActivity();
                intent.putExtra("requestInfo", requestInfo);
                context.startActivity(intent);
                return;
            }
        }
        // A "vivox" module is handed to the channel task while the WebSocket channels are not yet
        // established; once they are, it is routed like any other module.
        if (requestInfo.getModule() != null && "vivox".equalsIgnoreCase(requestInfo.getModule().getModuleType()) && !WebSocketClient.getInstance().isEstablishedChannels()) {
            new VivoxChannelAsyncTask(context, requestInfo).execute(new Void[0]);
        }
        else {
            SLModuleType modType = requestInfo.getModuleType();
            boolean showDetails = false;
            // A detail view with no video is rebuilt in the current activity with a forced
            // refresh.
            if (ActionBarBuilder.getInstance().isDetailView(requestInfo, modType) && videoUri == null) {
                showDetails = true;
            }
            if (showDetails) {
                requestInfo.setForceRefresh(true);
                try {
                    ModuleBuilder.getInstance().build((BaseActivity)context, requestInfo);
                }
                catch (ABSystemException ex) {
                    Log.e("request.execute", ex.getMessage(), ex);
                }
            }
            else if (SLModuleType.tiledimage.equals(modType)) {
                Intent mapIntent = IntentFactory.getMapActivity();
                // The map activity gets a new RequestInfo at the detail location, so flags, extras
                // and overrides from the original request are not carried over.
                mapIntent.putExtra("requestInfo", new RequestInfo(requestInfo.getModule(), SLNavigationLocation.detail));
                context.startActivity(mapIntent);
            }
            else if (videoUri == null && !"ps2map".equalsIgnoreCase(modType.toString())) {
                requestInfo.setForceRefresh(true);
                try {
                    ModuleBuilder.getInstance().build((BaseActivity)context, requestInfo);
                }
                catch (ABSystemException ex2) {
                    Log.e("request.execute", ex2.getMessage(), ex2);
                }
            }
            else if ("null".equalsIgnoreCase(videoUri)) {
                AlertDialog ad = new AlertDialog.Builder(context).create();
                ad.setCancelable(true);
                ad.setMessage("This video cannot be played.");
                ad.setButton(DialogInterface.BUTTON_POSITIVE, ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ad.show();
            }
            else if (!ConvertHelper.isEmpty(videoUri)) {
                final RequestInfo finalRequestInfo;
                requestInfo.setOverrideModuleType(SLModuleType.genericaction);
                intent.putExtra("requestInfo", requestInfo);
                if (context != ABApplication.getMainActivity()) {
                    ((BaseActivity)context).addPurgedContext();
                    context.startActivity(intent);
                }
                else {
                    finalRequestInfo = requestInfo;
                    ABApplication.getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ModuleBuilder.getInstance().build((BaseActivity)context, finalRequestInfo);
                            }
                            catch (ABSystemException ex) {
                                Log.e("request.execute", ex.getMessage(), ex);
                            }
                        }
                    });
                }
            }
            else {
                // Reached by "ps2map" modules with no video, and by any videoUri that
                // ConvertHelper.isEmpty treats as empty.
                intent.putExtra("requestInfo", requestInfo);
                ((BaseActivity)context).addPurgedContext();
                context.startActivity(intent);
            }
        }
    }

    /**
     * Rebuilds the module in place with a forced refresh, skipping package loading and all
     * routing; context must be a BaseActivity, and build errors are only logged.
     */
    public void refresh(Context context, RequestInfo requestInfo) {
        requestInfo.setForceRefresh(true);
        try {
            ModuleBuilder.getInstance().build((BaseActivity)context, requestInfo);
        }
        catch (ABSystemException ex) {
            Log.e("request.refresh", ex.getMessage(), ex);
        }
    }
}
