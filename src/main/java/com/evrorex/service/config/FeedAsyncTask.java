package com.evrorex.service.config;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;

/**
 * Loads a feed module's stories in the background: the module's feed (downloaded or cached),
 * kept unfiltered in the Session, then filtered, sorted and filled from the module's template
 * (StoryParser) and kept as the Session's current feed. The result goes to the listener on the
 * UI thread; a feed that cannot be loaded gives an invalid, empty FeedInfo.
 */
public class FeedAsyncTask extends AsyncTask<Void, Void, FeedInfo> {

    /** Module generic dictionary key: the remote search URL template ({{query}}, {{coords}}). */
    public static final String FEED_SEARCH_URL = "feedSearchUrl";
    /** Module generic dictionary key: the last remote search's keyword. */
    public static final String FEED_SEARCH_KEYWORD = "feedSearchKeyword";
    /** Module generic dictionary key: "true" to lowercase the search query. */
    public static final String FORCE_LOWERCASE = "forceLowercase";

    private static final String TAG = "FeedAsyncTask";

    /** Told on the UI thread when the stories are loaded. */
    public interface OnFeedLoadedListener {
        void onFeedLoaded(FeedInfo feedInfo);
    }

    private final BaseActivity baseActivity;
    private final Modules module;
    private final boolean forceRefresh;
    private final OnFeedLoadedListener listener;

    public FeedAsyncTask(BaseActivity baseActivity, Modules module, boolean forceRefresh, OnFeedLoadedListener listener) {
        this.baseActivity = baseActivity;
        this.module = module;
        this.forceRefresh = forceRefresh;
        this.listener = listener;
    }

    @Override
    protected FeedInfo doInBackground(Void... params) {
        try {
            FeedInfo raw = loadModuleFeed(baseActivity, module, forceRefresh);
            Session.getInstance().setUnfilteredFeedInfo(raw);
            SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
            FeedInfo feedInfo = StoryParser.getStories(module, raw, template, baseActivity);
            Session.getInstance().setFeedInfo(feedInfo);
            return feedInfo;
        } catch (Exception ex) {
            Log.e(TAG, "Cannot load the feed of " + module.getRouteId() + ": " + ex.getMessage(), ex);
            FeedInfo failed = new FeedInfo();
            failed.setValid(false);
            return failed;
        }
    }

    @Override
    protected void onPostExecute(FeedInfo feedInfo) {
        if (listener != null) {
            listener.onFeedLoaded(feedInfo);
        }
    }

    /**
     * The module's feed as downloaded (or cached), one story per item, unfiltered and without
     * template fields. A module without a feed URL (e.g. a search not yet run) has no stories.
     */
    static FeedInfo loadModuleFeed(Activity activity, Modules module, boolean forceRefresh) throws ABSystemException {
        if (ConvertHelper.isEmpty(module.getFeedUrl())) {
            return new FeedInfo();
        }
        CacheSettings cacheSettings = new CacheSettings(module.getCacheId(), module.getCacheTime());
        return ConfigService.getInstance().getFeed(activity, module.getFeedUrl(), module.getCacheId(), module.getFeedFormat(),
                cacheSettings, forceRefresh, module.getFeedElementPath(), Session.getInstance().getConfig().getFeeds().get(module.getCacheId()));
    }
}
