/*
 * Brings up the app's configuration at startup. On a background thread, it checks storage access
 * and removes stored config files when online and feed updates are allowed. It then clears caches,
 * starts GCM push registration, loads packaged resources and registers the Piwik or Flurry
 * analytics providers the config names. On the UI thread it dismisses the progress dialog,
 * populates auth tokens and, unless feed updates are opted out, preloads download-on-load feeds,
 * on a new thread from Honeycomb on or earlier inside doInBackground. The loaded flag is set after
 * that, and in progress mode the activity is finished and replaced by the default intent. A
 * failure in the configuration steps sets the catastrope flag and sends a localized message
 * through the notification delegate instead of failing the task.
 */
package com.evrorex.ui.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;

import com.evrorex.ServerUtilities;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.AnalyticSetting;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SplashScreens;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.play.GooglePlayHelper;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.FlurryProvider;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.PiwikProvider;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.listeners.NotificationDelegate;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;

public class ConfigAsyncTask extends AsyncTask<String, SplashScreens, Integer>
{
    private boolean showProgress;
    private BaseActivity activity;

    private ProgressDialog progressDialog;

    /**
     * Re-entry guard for doInBackground: set on entry and cleared on exit, and a call that finds
     * it set returns null without doing any work.
     */
    private boolean active = false;
    /**
     * Becomes true only after the feed preload has finished or been skipped, so isLoaded reflects
     * the whole startup sequence rather than just doInBackground.
     */
    private boolean loaded = false;
    /**
     * Result of loadPackagedResources, passed to every ConfigService.getFeed call that loadFeeds
     * makes.
     */
    private boolean forceRefresh;
    /**
     * Set when an exception escapes the configuration steps in doInBackground; nothing in this
     * class resets it.
     */
    private boolean catastrope = false;
    private boolean feedUpdateOptOut = false;

    private NotificationDelegate notificationDelegate;

    /**
     * Written here and by the anonymous registration tasks from their own background threads.
     */
    private GoogleCloudMessaging gcm;
    private String regId;

    public ConfigAsyncTask(BaseActivity activity, boolean showProgress, boolean feedUpdateOptOut, NotificationDelegate notificationDelegate)
    {

        this.activity = activity;
        this.showProgress = showProgress;
        this.notificationDelegate = notificationDelegate;
        // The opt-out counts only for a silent run; a run that shows progress always loads feeds.
        this.feedUpdateOptOut = feedUpdateOptOut && !showProgress;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isCatastrope()
    {
        return catastrope;
    }

    public BaseActivity getActivity()
    {
        return activity;
    }

    protected void onPreExecute()
    {
        super.onPreExecute();
        try
        {
            // The dialog is built once per task and reused, and any failure building or showing it
            // is swallowed so the load still runs.
            if (showProgress)
            {
                if (progressDialog == null)
                {

                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setTitle(ConfigHelper.localize("working_prompt_message"));
                    progressDialog.setMessage(ConfigHelper.localize("loading_message"));
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.getWindow().setGravity(Gravity.CENTER);
                }

                progressDialog.show();
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Runs even when doInBackground failed or returned null, so tokens, feeds and the restart step
     * are attempted in every case.
     */
    protected void onPostExecute(Integer result)
    {
        super.onPostExecute(result);

        if (progressDialog != null)
        {
            try
            {
                progressDialog.dismiss();
            }
            catch (Throwable e)
            {
            }
        }

        // Runs after doInBackground has finished and before any feed preloading starts.
        AuthHelper.populateTokens();

        final BaseActivity baseActivity = getActivity();

        // The else branch covers both an opt-out run and devices below Honeycomb, where
        // doInBackground has already loaded the feeds.
        if (!feedUpdateOptOut && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (notificationDelegate != null)
                    {
                        notificationDelegate.notify(ConfigHelper.localize("splash_status_loading_additional_message"));
                    }
                    loadFeeds(activity, forceRefresh);

                    // Reached only after every feed attempt, failed ones included, because
                    // loadFeeds logs a failing feed and moves on.
                    setLoaded(true);

                    // The finish and restart here run on the worker thread, after all feeds have
                    // been tried.
                    if (showProgress)
                    {
                        Session.getInstance().setCurrentModule(null);

                        Intent intent = IntentFactory.getDefaultIntent();
                        baseActivity.finish();
                        baseActivity.startActivity(intent);
                    }
                }
            });

            t.start();
        }
        else
        {
            setLoaded(true);

            if (showProgress)
            {
                Session.getInstance().setCurrentModule(null);
                Intent intent = IntentFactory.getDefaultIntent();

                getActivity().finish();
                getActivity().startActivity(intent);
            }
        }
    }

    public boolean isLoaded()
    {
        return this.loaded;
    }

    public void setLoaded(Boolean value)
    {
        this.loaded = value;
    }

    /**
     * Fetches each configured feed marked download-on-load through ConfigService, one at a time on
     * the calling thread. A failing feed is logged and skipped so the rest still load. Its
     * FeedInfo, model and key path go into the three Session maps under the same key, and a later
     * feed with the same lookup name overwrites the earlier entries.
     */
    public static void loadFeeds(Activity activity, boolean forceRefresh)
    {
        for (SLFeedModel feed : Session.getInstance().getConfig().getFeeds().values())
        {

            if (feed.isDownloadOnAppLoad())
            {
                try
                {
                    CacheSettings cacheSettins = new CacheSettings(feed.getFeedId(), feed.getCacheTime());
                    FeedInfo feedInfo = ConfigService.getInstance().getFeed(activity, feed.getUrl(), feed.getFeedId(), feed.getFormat(), cacheSettins, forceRefresh, feed.getElementPath(), feed);
                    // Feed info, model and key path are indexed only under a non-blank lookup name.
                    if ((feed.getLookupName() != null) && (feed.getLookupName().trim().length() > 0))
                    {
                        Session.getInstance().getLookupFeedInfo().put(feed.getLookupName(), feedInfo);
                        Session.getInstance().getLookupFeedModel().put(feed.getLookupName(), feed);
                        Session.getInstance().getLookupKeyPath().put(feed.getLookupName(), feed.getKeyPath());
                    }
                }
                catch (Throwable t)
                {
                    Log.e("PreLoadFeed", t.getMessage(), t);
                }
            }
        }
    }

    @Override
    protected Integer doInBackground(String... args)
    {
        // A second call while one is running returns null instead of 0.
        if (active == false)
        {
            active = true;
            try
            {
                // Missing read or write access throws into the outer catch, so the run ends as a
                // catastrope.
                if (IOHelper.isReadEnabled() == false || IOHelper.isWriteEnabled() == false)
                {
                    throw new ABSystemException(ConfigHelper.localize("storage_not_available_message"));
                }

                try
                {
                    //remove the stored config files when online and feed updates are allowed
                    if (!feedUpdateOptOut && hasInternetConnection())
                    {
                        IOHelper.removeConfigFiles();
                    }
                }
                catch (ABSystemException ex)
                {
                    Log.e("updateConfig", ex.getMessage(), ex);
                    //keep going without removing the config files
                }

                //If no packaged config is stored locally, clear the config cache.
                String packageData = IOHelper.getSharedPreferences("PACKAGE_CONFIG", "");

                // An empty or whitespace-only value counts as no packaged config.
                if (packageData == null || packageData.trim().length() == 0)
                {
                    ConfigService.getInstance().clearCache();
                }
                // The HTML cache is cleared on every run, whatever the package config holds.
                IOHelper.clearHtmlCache(activity);
                // Registration hands its network work to separate tasks, so this call does not
                // wait for a push id.
                registerGcm();

                // Runs after the caches above are cleared, and its boolean result drives the feed
                // loads both here and in onPostExecute.
                forceRefresh = ConfigHelper.loadPackagedResources(activity, notificationDelegate, showProgress);

                // Devices below Honeycomb preload feeds here on the background thread, instead of
                // on a separate thread in onPostExecute.
                if (feedUpdateOptOut == false && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    if (notificationDelegate != null)
                    {
                        notificationDelegate.notify("Compiling data - please wait...");
                    }

                    loadFeeds(activity, forceRefresh);
                }

                boolean hasNewProviders = false;

                // Each analytics entry is matched on its exact type string, and entries with any
                // other or a null type are ignored. A Piwik entry needs a site id that parses to
                // non-zero, since unparsable input falls back to 0, plus a non-empty API key. A
                // Flurry entry needs only a non-empty key.
                if (Session.getInstance().getConfig().getAnalytics() != null && Session.getInstance().getConfig().getAnalytics().size() > 0)
                {
                    for (int i = 0; i < Session.getInstance().getConfig().getAnalytics().size(); i++)
                    {

                        AnalyticSetting analyticSetting = Session.getInstance().getConfig().getAnalytics().get(i);
                        boolean isNew;

                        if (analyticSetting.getType() != null && analyticSetting.getType().equals("piwik"))
                        {
                            int piwikSiteId = ConvertHelper.stringToInt(analyticSetting.getApiSiteId(), 0);

                            if (piwikSiteId != 0)
                            {
                                String piwikApiKey = analyticSetting.getApiKey();

                                if (piwikApiKey != null && piwikApiKey.length() >= 1)
                                {

                                    PiwikProvider piwikProvider = new PiwikProvider(piwikSiteId, piwikApiKey, analyticSetting.getApiUrl(), Session.getInstance().getApplicationContext());
                                    isNew = AnalyticsHelper.putProvider(piwikProvider);
                                    if (isNew)
                                    {
                                        hasNewProviders = true;
                                    }
                                }
                            }
                        }
                        else if (analyticSetting.getType() != null && analyticSetting.getType().equals("flurry"))
                        {

                            String flurryApiKey = analyticSetting.getApiKey();

                            if (flurryApiKey != null && flurryApiKey.length() >= 1)
                            {
                                FlurryProvider flurryProvider = new FlurryProvider(flurryApiKey, Session.getInstance().getApplicationContext());
                                isNew = AnalyticsHelper.putProvider(flurryProvider);
                                if (isNew)
                                {
                                    hasNewProviders = true;
                                }
                            }
                        }
                    }
                }

                // The analytics session starts only when at least one putProvider call returned
                // true. The app's onStart ran before these providers existed, so they hear of the
                // opening here.
                if (hasNewProviders)
                {
                    AnalyticsHelper.startSession(activity);
                    AnalyticsHelper.logEvent(activity, "App", "Opened", ConfigService.getFullVersion());
                }
            }
            catch (Exception ex)
            {
                // An exception from any step above lands here, which skips the remaining steps but
                // still returns 0, so onPostExecute runs as usual.
                catastrope = true;
                if (ex != null)
                {
                    Log.e("SplashAsyncTask", ex.getMessage(), ex);
                }
                if (notificationDelegate != null)
                {
                    notificationDelegate.notify(ConfigHelper.localize("critical_error_message"));
                }
                Crashlytics.logException(ex);
            }

            // Cleared on both the success and failure paths, because the catch above absorbs every
            // Exception.
            active = false;

            return 0;
        }
        return null;
    }

    private boolean doesClassExist(String name)
    {
        boolean exists = false;
        try
        {
            Class<?> cls = Class.forName(name);
            if (cls != null)
            {
                exists = true;
            }
        }
        catch (Throwable t)
        {

        }
        return exists;
    }

    /**
     * Works only when Play Services are available. With no stored registration id, a new one is
     * requested in the background. With a stored id, that id is sent to the push server again on
     * its own task. Any throwable is logged so configuration continues.
     */
    private void registerGcm()
    {
        String gcmSender = "YOUR_GCM_SENDER_ID";

        if (gcmSender != null && gcmSender.trim().length() > 0)
        {
            try
            {
                if (GooglePlayHelper.getInstance().checkPlayServices(getActivity()))
                {
                    gcm = GoogleCloudMessaging.getInstance(getActivity());
                    regId = GooglePlayHelper.getInstance().getRegistrationId(getActivity());

                    if (regId == null || regId.trim().length() == 0)
                    {
                        registerInBackground();
                    }
                    else
                    {
                        // Renewal leaves the stored id unchanged whatever the server answers, and
                        // its outcome is only logged.
                        new InlineAsyncTask()
                        {
                            @Override
                            protected void onPostExecute(Object result)
                            {

                            }

                            @Override
                            protected Object doInBackground(Void... params)
                            {
                                String msg = "";
                                Log.d("gcm", "Registering...");
                                try
                                {

                                    // Falls back to the application context when gcm has not been
                                    // set.
                                    if (gcm == null)
                                    {
                                        gcm = GoogleCloudMessaging.getInstance(Session.getInstance().getApplicationContext());
                                    }

                                    ServerUtilities.register(Session.getInstance().getApplicationContext(), "YOUR_GCM_SENDER_ID", regId, "android");

                                    msg = "Renewed";
                                    Log.d("gcm", msg);
                                }
                                catch (Exception ex)
                                {
                                    msg = "Error: " + ex.getMessage();
                                    Log.d("gcm", msg, ex);
                                }
                                return null;
                            }
                        }.execute();
                    }
                }
            }
            catch (Throwable t)
            {
                Log.e("GCM", "Unable to register GCM: " + t.getMessage());
            }
        }
    }

    /**
     * Requests a fresh registration id from GCM on its own task and keeps it in the shared regId
     * field before sending it to the push server; failures are only logged.
     */
    private void registerInBackground()
    {
        Log.d("gcm", "Preparing registration...");
        try
        {
            new InlineAsyncTask()
            {
                @Override
                protected void onPostExecute(Object result)
                {

                }

                @Override
                protected Object doInBackground(Void... params)
                {
                    String msg = "";
                    Log.d("gcm", "Registering...");
                    try
                    {

                        if (gcm == null)
                        {
                            gcm = GoogleCloudMessaging.getInstance(Session.getInstance().getApplicationContext());
                        }

                        regId = gcm.register("YOUR_GCM_SENDER_ID");

                        // The id is kept only once the push server took it; otherwise nothing is
                        // stored, and the next run takes the registration path again.
                        if (ServerUtilities.register(Session.getInstance().getApplicationContext(), "YOUR_GCM_SENDER_ID", regId, "android")) {
                            GooglePlayHelper.getInstance().storeRegistrationId(Session.getInstance().getApplicationContext(), regId);
                        }
                        msg = "Registered";
                        Log.d("gcm", msg);
                    }
                    catch (Exception ex)
                    {
                        msg = "Error: " + ex.getMessage();
                        Log.d("gcm", msg, ex);
                    }
                    return null;
                }
            }.execute();
        }
        catch (Throwable t)
        {
            Log.d("gcm", "Error: " + t.getMessage(), t);
        }
    }

    /**
     * Deletes, from the external storage directory, the file named after each configured feed's
     * id. A missing file is skipped and per-file errors are ignored, so the others are still
     * tried.
     */
    public void cleanupCache()
    {
        String path = IOHelper.getExternalStorageDirectory();

        for (SLFeedModel feedInfo : Session.getInstance().getConfig().getFeeds().values())
        {
            try
            {
                File file = new File(path, feedInfo.getFeedId());
                if (file.exists())
                {
                    file.delete();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    public void updateDrawable()
    {

    }

    /**
     * True only when an active network exists and reports connected; with no active network
     * getActiveNetworkInfo returns null and this is false.
     */
    private boolean hasInternetConnection()
    {
        ConnectivityManager connectionManager = (ConnectivityManager) Session.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeConnection = connectionManager.getActiveNetworkInfo();

        return (activeConnection != null) && (activeConnection.isConnected());
    }
}
