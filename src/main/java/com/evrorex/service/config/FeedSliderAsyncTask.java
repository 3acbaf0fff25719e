/*
 * Walks the group's modules in order and skips switched-off entries and route ids with no module.
 * It loads each remaining module through FeedAsyncTask.loadModuleFeed and StoryParser.getStories,
 * and appends tagged copies of at most maxItems stories to one combined FeedInfo. A module that
 * fails is logged and left out, while the others still contribute. Unlike FeedAsyncTask, nothing
 * is stored in the Session. On the UI thread, the combined list goes to FeedSliderBuilder with the
 * row and parent views, unless the activity is finishing.
 */
package com.evrorex.service.config;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.feedslider.FeedSliderModule;
import com.evrorex.service.util.feedslider.FeedSliderModuleGroup;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.FeedSliderBuilder;
import com.evrorex.ui.framework.Session;

/**
 * Loads one feed slider section: for each module switched on in it, that module's stories
 * (filtered, sorted and filled by its template), at most the section's maxItems of each. Every
 * story is a copy whose data also holds TEMPLATE_ID (the module's template id), MODULE_ID and
 * STORY_ID (its position in the module's list), which the slider row and its click read.
 */
public class FeedSliderAsyncTask extends AsyncTask<Void, Void, FeedInfo> {

    private static final String TAG = "FeedSliderAsyncTask";

    private final BaseActivity baseActivity;
    /**
     * Holds the entries to load and the per-module story limit.
     */
    private final FeedSliderModuleGroup group;
    /**
     * Only handed on to the builder callback, together with parent.
     */
    private final View rowView;
    /**
     * Passed to each module's load, so a refresh bypasses every module's cache time.
     */
    private final boolean forceRefresh;
    /**
     * The slider's own module, not one of the modules whose stories it shows.
     */
    private final Modules sliderModule;
    private final View parent;

    public FeedSliderAsyncTask(BaseActivity baseActivity, FeedSliderModuleGroup group, View rowView, boolean forceRefresh,
            Modules sliderModule, View parent) {
        this.baseActivity = baseActivity;
        this.group = group;
        this.rowView = rowView;
        this.forceRefresh = forceRefresh;
        this.sliderModule = sliderModule;
        this.parent = parent;
    }

    @Override
    protected FeedInfo doInBackground(Void... params) {
        FeedInfo result = new FeedInfo();
        for (FeedSliderModule sliderEntry : group.getModules()) {
            if (!sliderEntry.isValue()) {
                continue;
            }
            // An entry whose route id names no module is skipped without logging.
            Modules module = Session.getInstance().getModuleByRouteId(sliderEntry.getRouteId());
            if (module == null) {
                continue;
            }
            try {
                FeedInfo raw = FeedAsyncTask.loadModuleFeed(baseActivity, module, forceRefresh);
                SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
                FeedInfo stories = StoryParser.getStories(module, raw, template, baseActivity);
                int count = stories.getStories().size();
                // maxItems of 0 or less means no limit. For example, maxItems 5 with 12 stories
                // keeps positions 0 to 4, and maxItems 5 with 3 stories keeps all 3.
                if (group.getMaxItems() > 0 && group.getMaxItems() < count) {
                    count = group.getMaxItems();
                }
                // Position restarts at 0 for each module, so STORY_ID and the copy's index count
                // within that module's filtered list, not within the combined result.
                for (int position = 0; position < count; position++) {
                    result.getStories().add(copyForSlider(stories.getStory(position), module, position));
                }
            } catch (Exception ex) {
                // A failure drops only this module's stories, and the stories already appended
                // stay.
                Log.e(TAG, "Cannot load the feed of " + module.getRouteId() + ": " + ex.getMessage(), ex);
            }
        }
        return result;
    }

    /** A copy of the story, so the tags don't reach the module's cached stories. */
    private static FeedStoryModel copyForSlider(FeedStoryModel story, Modules module, int position) {
        CompactMap<String, Object> data = new CompactMap<String, Object>();
        if (story.getData() != null) {
            data.putAll(story.getData());
        }
        // These puts come after putAll, so they replace any same-named keys from the story's own
        // data.
        data.put(BookmarkHelper.TEMPLATE_ID, Integer.valueOf(module.getTemplateId()));
        data.put(BookmarkHelper.MODULE_ID, Integer.valueOf(module.getModuleId()));
        data.put(BookmarkHelper.STORY_ID, Integer.valueOf(position));
        FeedStoryModel copy = new FeedStoryModel();
        copy.setData(data);
        copy.setFeedId(story.getFeedId());
        copy.setIndex(position);
        copy.setType(story.getType());
        return copy;
    }

    @Override
    protected void onPostExecute(FeedInfo feedInfo) {
        // When the activity is null or finishing, the loaded stories are dropped and no view is
        // touched.
        if (baseActivity != null && !baseActivity.isFinishing()) {
            FeedSliderBuilder.getInstance().callBack(baseActivity, feedInfo, rowView, sliderModule, parent);
        }
    }
}
