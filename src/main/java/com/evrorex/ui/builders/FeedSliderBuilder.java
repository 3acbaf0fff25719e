/*
 * Builds a feed-slider screen. build() makes sure the dual-pane layout exists and posts creation
 * of a full-screen navigation fragment. executeFeedSliderBuilder draws the background, hides the
 * subheading, builds the chrome, supplies preferences when none are stored, then fills the slider.
 * repopulateStories makes one heading-plus-row block for each group that has an enabled module and
 * starts a FeedSliderAsyncTask per block; callBack, given a row's loaded FeedInfo, fills that row
 * with story views, either in a horizontal scroller or stacked, and rebuilds the jump indexer. The
 * static tabs and listRows lists are cleared and refilled together, and the indexer relies on
 * their positions matching.
 */
package com.evrorex.ui.builders;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.FeedSliderAsyncTask;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.FeedSliderHelper;
import com.evrorex.service.util.FeedSliderPreferences;
import com.evrorex.service.util.feedslider.FeedSliderModule;
import com.evrorex.service.util.feedslider.FeedSliderModuleGroup;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.GenericNavigationFeedSliderFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.framework.ImageNames;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.FeedSliderListener;

import java.util.ArrayList;
import java.util.Map;

public class FeedSliderBuilder implements ImageNames {

    /**
     * Created once when the class loads and returned by every getInstance call.
     */
    private static FeedSliderBuilder instance = new FeedSliderBuilder();
    /**
     * Entry i here is the group whose block sits at listRows entry i, since both are appended in
     * the same loop pass; the indexer uses one position for both.
     */
    private static ArrayList<FeedSliderModuleGroup> tabs = new ArrayList<>();
    private static ArrayList<View> listRows = new ArrayList<>();

    protected FeedSliderBuilder() {
    }

    public static FeedSliderBuilder getInstance() {
        return instance;
    }

    public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) throws ABSystemException {

        final Modules module = requestInfo.getModule();
        // Unlike the fragment, the content view is set at once on the calling thread, before the
        // post below runs.
        if (ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null) {
            baseActivity.setContentView(com.evrorex.R.layout.dualpane);
        }

        // Add top bar
        baseActivity.getHandler().post(new Runnable() {

            @Override
            public void run() {

                // The fragment uses the feed-slider navigation layout and is marked full screen
                // before it is added.
                GenericNavigationFragment frag = new GenericNavigationFeedSliderFragment();
                frag.init(module, requestInfo.getNavLocation(), com.evrorex.R.layout.feedslider_navigation);
                frag.setFullScreen(true);
                ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, frag);
            }
        });
    }

    public static void executeFeedSliderBuilder(BaseActivity baseActivity, final Modules module, View parent) throws ABSystemException {
        try {

            // no background?
            View view = baseActivity.findViewById(com.evrorex.R.id.background);
            // The background is drawn only when the current layout has a view with that id.
            if (view != null) {
                ModuleBuilder.drawBackground(view, baseActivity);
            }
            // no subheading?
            view = baseActivity.findViewById(R.id.subheading);
            if (view != null) {
                // GONE rather than INVISIBLE, so the hidden subheading takes no space in the
                // layout.
                view.setVisibility(View.GONE);
            }
            
            

            ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.unknown,
                    module.getTabTitle());

            FeedSliderPreferences preferences = FeedSliderHelper.getPreferences();
            // Stored preferences count as missing when absent, without a list, or with an empty
            // list.
            if (preferences == null || preferences.getList() == null || preferences.getList().size() == 0) {
                // When disableSliderConfiger parses as true (false is the fallback value),
                // defaults are stored quietly; otherwise the configuration dialog is shown.
                if (module.getGenericDictionary().containsKey("disableSliderConfiger") &&
                        ConvertHelper.stringToBoolean(
                                (String) module.getGenericDictionary().get("disableSliderConfiger"), false)) {
                    FeedSliderHelper.setDefaultPreferences(baseActivity);
                } else {
                    FeedSliderHelper.showDialog(baseActivity);
                }
            }

            // Stories are filled right after either branch in this same call, without forcing a
            // refresh.
            getInstance().repopulateStories(baseActivity, module, false, parent);


        } catch (Exception e) {
            // Errors are only logged, with the exception, and never reach the caller.
            if (e != null) {
                Log.e("ShellBuilder", "Cannot build the feed slider.", e);
            }
        }
    }


    public void repopulateStories(BaseActivity baseActivity, final Modules currentModule, boolean forceRefresh, View parent) {

        // Get the categories
        ArrayList<FeedSliderModuleGroup> groups = FeedSliderHelper.getFeedSliderConfig(baseActivity, currentModule);

        // The weight sum counts every group, including ones skipped below; with 4 groups where 1
        // has no enabled module, the sum is 4 for 3 children.
        int count = 0;
        if (groups != null) count = groups.size();

        final LinearLayout containerView = (LinearLayout) baseActivity.findViewById(R.id.slider);
        // Both shared lists are emptied even when the container is missing, so the indexer then
        // has no entries.
        listRows.clear();
        tabs.clear();

        if (containerView != null) {

            containerView.removeAllViews();
            containerView.setWeightSum(count);

            Settings settings = Session.getInstance().getConfig().getSettings();

            for (FeedSliderModuleGroup group : groups) {
                boolean includeGroup = false;
                // A group is kept as soon as one module reports isValue true; the loop stops at
                // that first match.
                for (FeedSliderModule module : group.getModules()) {
                    if (module.isValue()) {
                        includeGroup = true;
                        break;
                    }
                }

                if (!includeGroup) {
                    continue;
                }
                tabs.add(group);

                // add heading
                LinearLayout viewGroup = new LinearLayout(baseActivity);

                viewGroup.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams vgLayoutParms = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                viewGroup.setLayoutParams(vgLayoutParms);
                // Each block holds the heading row first and the inflated feed row second.
                View row = getCategoryRow(baseActivity, settings, group);
                viewGroup.addView(row);

                // mlistview
                View listView = View.inflate(baseActivity, com.evrorex.R.layout.feed_slider_row, null);
                viewGroup.addView(listView);

                listRows.add(viewGroup);

                containerView.addView(viewGroup);

                // The inflated feed row is the view handed to the task; each kept group gets its
                // own task, and execute() runs them one after another on Honeycomb and later.
                FeedSliderAsyncTask threadTask = new FeedSliderAsyncTask(baseActivity, group, listView, forceRefresh, currentModule, parent);
                threadTask.execute();
            }
        }
    }

    /**
     * Splits the container's measured height evenly across the blocks; 900 px with 3 blocks gives
     * each 300 px, and integer division drops any remainder.
     */
    private void resize(BaseActivity baseActivity) {

        LinearLayout containerView = (LinearLayout) baseActivity.findViewById(R.id.slider);
        int count = 0;
        if (listRows != null) count = listRows.size();

        if (containerView != null && count > 0) {
            // Before layout has run, the measured height is 0, which gives every block a height of
            // 0.
            int viewHeight = containerView.getMeasuredHeight();
            int spacing = viewHeight;
            if (count != 0) {
                spacing = viewHeight / count;
            }

            for (View view : listRows) {
                // The cast holds because each block was given LinearLayout.LayoutParams in
                // repopulateStories.
                android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) view.getLayoutParams();
                lp.height = spacing;

                view.setLayoutParams(lp);

            }
        }
    }

    /**
     * In slider mode the indexer is made INVISIBLE, which keeps its space; otherwise it lists one
     * entry per tab.
     */
    private void buildIndexer(final BaseActivity baseActivity, boolean sliderMode) {
        final ScrollView scrollView = (ScrollView) baseActivity.findViewById(R.id.shell_ListView);
        final ListView indexView = (ListView) baseActivity.findViewById(R.id.indexer);
        if (sliderMode) {
            indexView.setVisibility(View.INVISIBLE);
        } else {

            indexView.setVisibility(View.VISIBLE);
            ArrayAdapter<FeedSliderModuleGroup> tabsAdapter = new ArrayAdapter<FeedSliderModuleGroup>(baseActivity, android.R.layout.simple_list_item_1, tabs) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {

                    View view = super.getView(position, convertView, parent);
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    // Each entry's height is the indexer height shared across tabs and rounded;
                    // 600 px over 7 tabs gives 85.71, rounded to 86. Math.max keeps the divisor at
                    // least 1.
                    params.height = Math.round(indexView.getHeight() * 1.0f / Math.max(1, tabs.size()));
                    view.setLayoutParams(params);

                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(10.0f);
                    textView.setText(tabs.get(position).getJumpIndex());

                    textView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A tap scrolls the vertical scroll view to the top of the block at
                            // the same position as the tapped tab.
                            View rowView = listRows.get(position);
                            scrollView.scrollTo(0, rowView.getTop());
                        }
                    });

                    return view;
                }
            };

            indexView.setAdapter(tabsAdapter);
        }
    }


    private static View getCategoryRow(BaseActivity baseActivity, final Settings settings, final FeedSliderModuleGroup group) {
        View row = View.inflate(baseActivity, com.evrorex.R.layout.sub_heading, null);
        // The heading background and text colors both come from the global settings, not from the
        // group.
        row.setBackgroundDrawable(new ColorDrawable(ConvertHelper.hexToDecimal(settings.getHeadingColor())));

        TextView tv = (TextView) row.findViewById(R.id.subheading);
        tv.setTextColor(ConvertHelper.hexToDecimal(settings.getHeadingTextColor()));
        tv.setText(group.getHeading());
        // The app typeface is applied only when one exists; otherwise the layout's own font stays.
        Typeface typeface = ABActivity.getTypeFace();
        if(typeface != null){
        	tv.setTypeface(typeface);
        }

        return row;
    }

    public void callBack(final BaseActivity baseActivity, FeedInfo feedInfo, View view, Modules module, View parent) {

        LinearLayout rowLayout = (LinearLayout) view;
        // Slider mode is on when the dictionary value equals "true" in any case, or on wide
        // screens; a missing key yields null and counts as false.
        boolean sliderMode = "true".equalsIgnoreCase((String) module.getGenericDictionary().get("useScrollerModeForPhone"))
                || ActionBarBuilder.getInstance().isWideScreen();

        if (feedInfo.getStories().size() > 0) {
            // With stories, the row's existing children, such as the placeholder text, are
            // replaced.
            rowLayout.removeAllViews();
            if (sliderMode) {
                // A wrap-content horizontal layout inside a horizontal scroller lets the items
                // line up side by side beyond the screen width.
                HorizontalScrollView scrollView = new HorizontalScrollView(baseActivity);
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                scrollView.setHorizontalScrollBarEnabled(true);
                LinearLayout linearLayout = new LinearLayout(baseActivity);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                for (int itemPosition = 0; itemPosition < feedInfo.getStories().size(); itemPosition++) {
                    View item = getFeedItem(baseActivity, feedInfo, itemPosition, module, parent, sliderMode);
                    linearLayout.addView(item);
                }
                scrollView.addView(linearLayout);

                rowLayout.addView(scrollView);
            } else {
                // Outside slider mode the items are stacked straight into the row.
                for (int itemPosition = 0; itemPosition < feedInfo.getStories().size(); itemPosition++) {
                    View item = getFeedItem(baseActivity, feedInfo, itemPosition, module, parent, sliderMode);
                    rowLayout.addView(item);
                }
            }
        } else {
            // With no stories, the row's first child is taken as a TextView for the message, and
            // its other children stay.
            TextView textView = (TextView) rowLayout.getChildAt(0);
            textView.setText("No content available");
        }
        // Runs after every row's callback, so with several groups the indexer is rebuilt once per
        // loaded row.
        buildIndexer(baseActivity, sliderMode);
    }

    public View getFeedItem(final BaseActivity baseActivity, final FeedInfo feedInfo, final int itemPosition, Modules module, View parent, boolean sliderMode) {
        FeedStoryModel story = feedInfo.getStory(itemPosition);

        View row = null;
        // Get the template id, checking all templates
        Integer templateId = -1;

        Map<String, Object> data = story.getData();
        if (data.containsKey(BookmarkHelper.TEMPLATE_ID)) {
            if (Session.getInstance().getConfig().getTemplates().containsKey(data.get(BookmarkHelper.TEMPLATE_ID))) {
                templateId = (Integer) data.get(BookmarkHelper.TEMPLATE_ID);
            }
        }
        // If a valid template exists, build the row

        if (templateId != null && templateId > 0) {

            SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(templateId);
            // The story is filled from the template before the row is built from both.
            TemplateBuilder.getInstance().fillStory(story, template);
            try {
                // Rows are scaled to 0.3 in slider mode on a wide screen and to 1.0 otherwise.
                row = TemplateBuilder.getInstance().buildCustomRow((ViewGroup) row, baseActivity, template, story, module, parent, sliderMode && ActionBarBuilder.getInstance().isWideScreen() ? 0.3f : 1.0f);
                // The detail click listener is added unless disableDetail is exactly TRUE; null
                // counts as enabled.
                if (!Boolean.TRUE.equals(template.getOptions().getDisableDetail())) {
                    row.setOnClickListener(new FeedSliderListener(baseActivity, story));
                }
            } catch (ABSystemException e) {
                Log.e("FeedSliderBuilder", "Cannot build the row.", e);
                // On a build failure, an empty LinearLayout takes the row's place so the caller
                // still gets a view.
                row = new LinearLayout(baseActivity);
            }

        } else {
            row = new LinearLayout(baseActivity);
        }
        return row;
    }
}
