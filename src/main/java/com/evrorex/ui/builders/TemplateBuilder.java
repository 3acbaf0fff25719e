/*
 * Turns template models from the session config into Android views for feed stories and fills a
 * story's derived fields from its template options. buildCustomRow places each template component
 * in a RelativeLayout, with sizes and margins scaled from a 320-unit design width, and
 * buildCustomCell makes a square grid thumbnail. Sizes, margins and corner radii all go through
 * getScale, which reads the parent view's current width, so a parent that has not been laid out
 * yet (width 0) gives zero-sized components. Color and image backgrounds become state-list
 * drawables that switch on the pressed state. buildHeader either hands search setup to
 * SearchBuilder or hides the search box.
 */
package com.evrorex.ui.builders;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.FeedAsyncTask;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateComponentModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.SLTemplateOptionsModel;
import com.evrorex.service.config.transfer.enums.SLComponentType;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.LoadImagesAsyncTask;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.GenericFeedListAdaptor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.views.ScaleImageView;
import com.evrorex.ui.views.SquareImageView;

import java.util.ArrayList;
import java.util.Map;

public class TemplateBuilder {

    /**
     * Shared instance returned by getInstance; the constructor is protected, so only subclasses
     * and classes in this package can create others.
     */
    private static TemplateBuilder instance = new TemplateBuilder();

    protected TemplateBuilder() {
    }

    public static TemplateBuilder getInstance() {
        return instance;
    }

    public void buildHeader(GenericFeedListAdaptor genericFeedAdaptor, BaseActivity activity, Modules mod,
                    SLTemplateModel template, LinearLayout searchLayout)
                    throws ABSystemException {
    	// Search is set up only when the module's generic dictionary has a FEED_SEARCH_URL key;
    	// otherwise the search box is set to GONE so it takes no space, and a null template hands
    	// null options to SearchBuilder.
    	if( mod.getGenericDictionary().containsKey( FeedAsyncTask.FEED_SEARCH_URL ) ) {
            SearchBuilder.getInstance().build(genericFeedAdaptor, activity, mod, (template == null ? null : template.getOptions()), searchLayout);
    	} else {
    		((EditText) searchLayout.findViewById(R.id.genericfeed_searchBox)).setVisibility( View.GONE );
    	}
    }

    /**
     * Converts a component's frame from design units to pixels: width, height and the x/y offsets
     * are each multiplied by the getScale factor and rounded, and the offsets become left and top
     * margins inside the row. Example: with a factor of 3.375, a 100×40 frame at x 10 gives
     * 338×135 (337.5 rounded up) with a left margin of 34 (33.75 rounded); a null x or y becomes
     * margin 0. scaleWDown is not read.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private RelativeLayout.LayoutParams getParamsFromTemplate(BaseActivity baseActivity, SLTemplateComponentModel tc,
                    boolean scaleWDown, Modules mod, View parent, float additionalScale) {
        double wscale = getScale(baseActivity, mod, parent, additionalScale);
        final int w = (int) Math.round(tc.getFrameW() * wscale);
        final int h = (int) Math.round(tc.getFrameH() * wscale);
        final int x = (int) Math.round(tc.getFrameX() != null ? tc.getFrameX() * wscale : 0);
        final int y = (int) Math.round(tc.getFrameY() != null ? tc.getFrameY() * wscale : 0);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, h);
        p.leftMargin = x;
        p.topMargin = y;
        return p;
    }

    /**
     * Returns at most two layers in drawing order: first a fill built from the normal and pressed
     * colors, then, when a background image is set, a bitmap layer. The list is empty when no
     * color or image is set, which the Label branch of buildCustomRow checks before setting a
     * background.
     */
    public ArrayList<Drawable> getBackgroundDrawablesFromTemplate(BaseActivity baseActivity,
                    SLTemplateComponentModel tc, float scale) {
        ArrayList<Drawable> drawables = new ArrayList<Drawable>();
        Drawable bgColor = null, selectedBgColor = null;
        int color = 0;
        if (tc.getBackgroundColor() != null && tc.getBackgroundColor().trim().length() > 0) {
            color = ConvertHelper.hexToDecimal(tc.getBackgroundColor());
            // The alpha string, when present, multiplies the color's own alpha, with 1 as the
            // fallback passed to stringToFloat; an opaque color with alpha 0.5 gives 255 × 0.5 =
            // 127.5, rounded to 128.
            if (tc.getBackgroundColorAlpha() != null && tc.getBackgroundColorAlpha().trim().length() > 0) {
                float alpha = ConvertHelper.stringToFloat(tc.getBackgroundColorAlpha(), 1f);
                color = Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
                                Color.blue(color));
            }
            // Any non-null corner radius, even 0, switches to a GradientDrawable so the fill can
            // be rounded; the radius is multiplied by the scale the caller passes, which
            // buildCustomRow divides by screen density first.
            if (tc.getCornerRadius() != null) {
                bgColor = new GradientDrawable();
                ((GradientDrawable) bgColor).setColor(color);
                ((GradientDrawable) bgColor).setCornerRadius(ConvertHelper.doubleToFloat(
                                tc.getCornerRadius() * scale, 0f));
            } else {
                bgColor = new ColorDrawable(color);
            }
        }
        // The pressed color repeats the same steps; color is overwritten here, so nothing from the
        // normal color carries over.
        if (tc.getSelectedBackgroundColor() != null && tc.getSelectedBackgroundColor().trim().length() > 0) {
            color = ConvertHelper.hexToDecimal(tc.getSelectedBackgroundColor());
            if (tc.getSelectedBackgroundColorAlpha() != null
                            && tc.getSelectedBackgroundColorAlpha().trim().length() > 0) {
                float alpha = ConvertHelper.stringToFloat(tc.getSelectedBackgroundColorAlpha(), 1f);
                color = Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
                                Color.blue(color));
            }
            if (tc.getCornerRadius() != null) {
                selectedBgColor = new GradientDrawable();
                ((GradientDrawable) selectedBgColor).setColor(color);
                ((GradientDrawable) selectedBgColor).setCornerRadius(ConvertHelper.doubleToFloat(tc.getCornerRadius()
                                * scale, 0f));
            } else {
                selectedBgColor = new ColorDrawable(color);
            }
        }
        // Both colors give a state list keyed on pressed and not pressed; a pressed color alone
        // gives a list with only a pressed entry, so nothing is drawn while the view is idle; a
        // normal color alone is added as a plain drawable.
        if (bgColor != null && selectedBgColor != null) {
            StateListDrawable d = new StateListDrawable();
            // The negated attribute matches every state that is not pressed, so exactly one of the
            // two entries applies at any time.
            d.addState(new int[] { -android.R.attr.state_pressed }, bgColor);
            d.addState(new int[] { android.R.attr.state_pressed }, selectedBgColor);
            drawables.add(d);
        } else if (selectedBgColor != null) {
            StateListDrawable d = new StateListDrawable();
            d.addState(new int[] { android.R.attr.state_pressed }, selectedBgColor);
            drawables.add(d);
        } else if (bgColor != null) {
            drawables.add(bgColor);
        }

        // The image layer sits above any color layer and shows the normal image while idle and the
        // selected image while pressed.
        if (tc.getBackgroundImage() != null) {
            Bitmap normalBitmap = ImageStatic.getInstance().getImage(tc.getBackgroundImage(), baseActivity);
            Bitmap selectedBitmap = ImageStatic.getInstance().getImage(tc.getSelectedBackgroundImage(), baseActivity);
            Drawable bgInactive = new BitmapDrawable(baseActivity.getResources(), normalBitmap);
            Drawable bg = new BitmapDrawable(baseActivity.getResources(), selectedBitmap);
            StateListDrawable d = new StateListDrawable();
            d.addState(new int[] { -android.R.attr.state_pressed }, bgInactive);
            d.addState(new int[] { android.R.attr.state_pressed }, bg);
            drawables.add(d);
        }
        return drawables;
    }

    /**
     * Returns pixels per design unit for a 320-unit layout; on wide portrait screens the module's
     * left and right paddings, also in design units, are first taken out of the parent width.
     * Example: a 1080 px parent with paddings 20 and 20 gives adjusted = 40 × 1080 / 320 = 135, so
     * the factor is (1080 − 135) / 320 ≈ 2.953, then multiplied by additionalScale.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private float getScale(BaseActivity baseActivity, Modules module, View parent, float additionalScale) {
        // get the scale
        final int parentWidth =parent.getWidth();
        int leftPadding = 0;
        int rightPadding = 0;
        if (ActionBarBuilder.getInstance().isWidePortrait(baseActivity)) {
            Point padding = ABApplication.getPaddings(module);
            leftPadding = padding.x;
            rightPadding = padding.y;
        }
        float padding = leftPadding + rightPadding;
        // scale relative to a 320 unit wide layout, minus the side paddings
        final double templateWidth = 320;
        // The int cast truncates the converted padding before it is subtracted.
        int adjusted = (int) (1f * padding * parentWidth / templateWidth);
        return (float) ((1f * (parentWidth - adjusted)) / templateWidth) * additionalScale;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ViewGroup buildCustomRow(ViewGroup convertView, BaseActivity baseActivity, SLTemplateModel template,
                    FeedStoryModel rssStory, Modules module, View parent) throws ABSystemException {
        // An additionalScale of 1 makes the row match its parent's width.
        return buildCustomRow(convertView, baseActivity, template, rssStory, module, parent, 1f);
    }

    /**
     * Creates a new RelativeLayout for every call instead of reusing convertView, then adds
     * children in component list order, so later components draw over earlier ones. Each
     * component's data field is resolved by TemplateParser and reduced to plain text by
     * Html.fromHtml. When additionalScale is not 1, the row wraps its content instead of matching
     * the parent.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ViewGroup buildCustomRow(ViewGroup convertView, BaseActivity baseActivity, SLTemplateModel template,
                    FeedStoryModel rssStory, Modules module, View parent, float additionalScale)
                    throws ABSystemException {
    	
		ViewGroup layout = new RelativeLayout( baseActivity );
		layout.removeAllViews();
		layout.setDrawingCacheEnabled(false);
		layout.setPadding(0, 0, 0, 0);
		layout.setBackgroundDrawable(null);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				additionalScale == 1f ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		layout.setFocusable(false);
		layout.setFocusableInTouchMode(false);
    	
        SLFeedModel rssFeed = Session.getInstance().getConfig().getFeeds().get(rssStory.getFeedId());
        final Display display = baseActivity.getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Divides the pixel factor by the display's scaledDensity: with a pixel factor of 3.375
        // and density 3, scale is 1.125 and fontScale 0.95 × 1.125 ≈ 1.069, while frames keep the
        // undivided factor through getParamsFromTemplate.
        float scale = getScale(baseActivity, module, parent, additionalScale) / metrics.scaledDensity;
        float fontScale = 0.95f * getScale(baseActivity, module, parent, additionalScale) / metrics.scaledDensity;
        // With no template the row is returned with no children and only its layout params set.
        if (template != null) {

            for (SLTemplateComponentModel tc : template.getListComponents()) {
                // The parser gets a fresh copy of the story data for each component rather than
                // the story's own map.
                Map<String, Object> map = new CompactMap<String, Object>();
                map.putAll(rssStory.getData());
                String data = Html.fromHtml(
                                TemplateParser.getInstance().parse(rssFeed, template, tc.getDataField(), map))
                                .toString();
                // Component types other than Label, RemoteImage and SectionFrame add nothing to
                // the row.
                switch (tc.getComponentType()) {
                    case Label:
                        TextView tv = LabelBuilder.getInstance().getTextView(baseActivity, tc, fontScale);
                        LayoutParams p = getParamsFromTemplate(baseActivity, tc, true, module, parent, additionalScale);
                        ArrayList<Drawable> bgDrawables = getBackgroundDrawablesFromTemplate(baseActivity, tc, scale);
                        // Layers are stacked, colors below image, only when there are any, so a
                        // label without colors or images keeps the background the TextView already
                        // has.
                        if (bgDrawables.size() > 0) {
                            LayerDrawable layerDrawable = new LayerDrawable(bgDrawables
                                            .toArray(new Drawable[bgDrawables.size()]));
                            tv.setBackgroundDrawable(layerDrawable);
                        }
                        // set text
                        int horizontalAlign = 0, verticalAlign = 0;

                        // Unknown alignment falls back to start and top; START and END follow the
                        // layout direction rather than fixed left and right.
                        switch (tc.getAlignX()) {
                            case unknown:
                            case left:
                                horizontalAlign = Gravity.START;
                                break;
                            case center:
                                horizontalAlign = Gravity.CENTER_HORIZONTAL;
                                break;
                            case right:
                                horizontalAlign = Gravity.END;
                                break;
                        }

                        switch (tc.getAlignY()) {
                            case top:
                            case unknown:
                                verticalAlign = Gravity.TOP;
                                break;
                            case middle:
                                verticalAlign = Gravity.CENTER_VERTICAL;
                                break;
                            case bottom:
                                verticalAlign = Gravity.BOTTOM;
                                break;
                        }

                        tv.setGravity(horizontalAlign | verticalAlign);
                        tv.setText(data);
                        layout.addView(tv, p);
                        // The app-wide typeface from ABActivity replaces the label's typeface only
                        // when one is set.
                        Typeface typeface = ABActivity.getTypeFace();
                        if( typeface != null ) tv.setTypeface(typeface);
                        // adjust #lines
                        int lineCount = (int) Math.max(1, Math.floor(p.height / tv.getTextSize()));
                        // Limits lines to how many text heights fit the frame, at least one: a 135
                        // px frame with 40 px text gives floor(3.375) = 3 lines.
                        tv.setMaxLines(lineCount);
                        break;

                    case RemoteImage:
                        // create view
                        final String url = data;
                        // The parsed data is used as the image URL.
                        try {
                            RelativeLayout.LayoutParams lp = getParamsFromTemplate(baseActivity, tc, true, module,
                                            parent, additionalScale);

                            int width = lp.width;
                            int height = lp.height;
                            // The image view fills a LinearLayout of the frame's size, and that
                            // wrapper is placed in the row with the frame's margins.
                            final ScaleImageView imageView = new ScaleImageView(baseActivity);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            imageView.setAdjustViewBounds(true);
                            LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
                                            width, height);
                            LinearLayout imageContainer = new LinearLayout(baseActivity);
                            imageContainer.addView(imageView, imageViewLayoutParams);
                            layout.addView(imageContainer, lp);

                            // This corner radius uses the full pixel scale, not the
                            // density-divided one. A missing radius means square corners.
                            final int cornerRadius = tc.getCornerRadius() == null ? 0 : (int) Math.round((tc.getCornerRadius()
                                            * getScale(baseActivity, module, parent, additionalScale)));
                            // Loading waits 100 ms and starts only if the image view is attached
                            // and visible by then (isShown), so rows that are built but not
                            // displayed start no load task; the task gets the pixel-scaled corner
                            // radius.
                            baseActivity.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {                                    
                                	if (imageView.isShown()) {
                                    	LoadImagesAsyncTask task = new LoadImagesAsyncTask(baseActivity, imageView, 0, cornerRadius, false);
                                        task.execute(url);
                                    }
                                }
                            }, 100);
                        } catch (Exception ex) {
                        }
                        break;
                    // A section frame sizes the row itself instead of adding a positioned child:
                    // its frame height becomes the row height, and its frame width too when
                    // additionalScale is not 1. It then adds a view inset by the side paddings and
                    // sets the frame's drawables as the row background.
                    case SectionFrame:
                    	RelativeLayout.LayoutParams lp = getParamsFromTemplate(baseActivity, tc, true, module, parent, additionalScale);
                    	layout.getLayoutParams().width = additionalScale == 1f ? LayoutParams.MATCH_PARENT : lp.width;
                    	layout.getLayoutParams().height = lp.height;
                    	View backLayout = new View(baseActivity);
                    	int leftPadding = 0;
                        int rightPadding = 0;
                    	if (ActionBarBuilder.getInstance().isWidePortrait(baseActivity)) {
                            Point padding = ABApplication.getPaddings(module);
                            leftPadding = padding.x;
                            rightPadding = padding.y;
                        }
                    	// Paddings are converted with parent width / 320 × additionalScale,
                    	// without the subtraction getScale does; a 1080 px parent and a left
                    	// padding of 20 give 1080 × 20 / 320 = 67.5, rounded to 68.
                    	int lpd = (int) Math.round(1f * parent.getWidth() * leftPadding * additionalScale / 320);
                    	int rpd = (int) Math.round(1f * parent.getWidth() * rightPadding * additionalScale / 320);
                    	
                    	if( additionalScale == 1f ) {
                    		backLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                        			lp.width - lpd - rpd, lp.height));
                    	} else {
                    		backLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                        			lp.width - lpd - rpd, lp.height));
                    	}
                        
                        backLayout.setLeft(lpd);
                        // The same insets pad the row, and RelativeLayout places children inside
                        // its padding, so component margins are measured from the padded edge.
                        layout.setPadding(lpd, 0, rpd, 0);
                        layout.addView(backLayout);
                        
	                	// The frame's layers replace the row background; with no colors or images
	                	// this is an empty LayerDrawable, which draws nothing.
	                	ArrayList<Drawable> drawables = getBackgroundDrawablesFromTemplate(baseActivity, tc, scale);
	                    LayerDrawable layerDrawable = new LayerDrawable(drawables.toArray(new Drawable[drawables.size()]));
	                	layout.setBackgroundDrawable( layerDrawable );
                }
            }

        }
        return layout;
    }

    /**
     * Picks a thumbnail URL and loads it into a square image view, which is the returned view. The
     * template's grid thumb URL option is used when it parses to non-empty text; otherwise the
     * first RemoteImage or LocalImage component whose data field parses to non-empty text,
     * HTML-decoded, is used; if neither gives one, an empty URL is passed to the task. template
     * and its options must be non-null.
     */
    public View buildCustomCell(ViewGroup convertView, BaseActivity baseActivity, SLTemplateModel template,
                    FeedStoryModel rssStory) throws ABSystemException {
        LinearLayout linearLayout = new LinearLayout(baseActivity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            linearLayout.setBackground(new ColorDrawable(ConvertHelper.hexToDecimal("CCCCCC")));
        } else {
            linearLayout.setBackgroundDrawable(new ColorDrawable(ConvertHelper.hexToDecimal("CCCCCC")));
        }
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(lp);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        SquareImageView imageView = new SquareImageView(baseActivity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams iLp = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(lp);

        SLFeedModel rssFeed = Session.getInstance().getConfig().getFeeds().get(rssStory.getFeedId());
        Map<String, Object> map = new CompactMap<String, Object>();
        map.putAll(rssStory.getData());
        String thumbUrl = "";
        if( !ConvertHelper.isEmpty(template.getOptions().getGridThumbUrl()) ) {
        	String data = TemplateParser.getInstance().parse(rssFeed, template, template.getOptions().getGridThumbUrl(), map);
        	if( !ConvertHelper.isEmpty( data )) {
        		thumbUrl = data;
        	}
        }
        if( ConvertHelper.isEmpty( thumbUrl )) {
	        for (SLTemplateComponentModel tc : template.getListComponents()) {
	            if (tc.getComponentType() == SLComponentType.RemoteImage
	                            || tc.getComponentType() == SLComponentType.LocalImage) {
	                // A component whose data field throws while parsing is passed over and the
	                // search moves on to the next component.
	                try {
	                    String data = Html.fromHtml(
	                                    TemplateParser.getInstance().parse(rssFeed, template, tc.getDataField(), map))
	                                    .toString();
	                    if( !ConvertHelper.isEmpty( data)) {
	                    	thumbUrl = data; 
	                    	break;
	                    }
	                } catch (Exception e) {
	                }
	            }
	        }
        }
        // The task gets no corner radius; an exception from creating or starting it is swallowed,
        // and the image view is returned either way.
        try {
            LoadImagesAsyncTask task = new LoadImagesAsyncTask(baseActivity, imageView, 0, 0, false);
            task.execute(thumbUrl);
        } catch (Exception e) {
        }
        
        return imageView;
    }
    
    /**
     * Recomputes a story's derived fields from its template's options with quickParse, where row
     * building uses parse. A null story or template makes this a no-op.
     */
    public void fillStory(FeedStoryModel story, SLTemplateModel template) {
    	
    	if( story == null || template == null) return;
    	
    	Map<String, Object> data = story.getData();
    	SLTemplateOptionsModel model = template.getOptions();
    	TemplateParser parser = TemplateParser.getInstance();
    	SLFeedModel rssFeed = Session.getInstance().getConfig().getFeeds().get( story.getFeedId() );
    	// Keys in the story's template variables are removed from the map returned by getData
    	// before parsing, so those entries are not in the data the parser sees.
    	for( String key : story.getTemplateVariables().keySet() ) {
    		data.remove( key );
    	}
    	
    	// The title is always reparsed, even from an empty option; every later field is set only
    	// when its option is non-empty, so the story keeps earlier values for empty options.
    	story.setTitle( parser.quickParse( rssFeed, template, model.getTitleField(), data));
    	
    	if( !ConvertHelper.isEmpty( model.getSearchField1() ) ) {
    		story.setSearchField1( parser.quickParse( rssFeed, template, model.getSearchField1(), data));
    	}
    	
    	if( !ConvertHelper.isEmpty( model.getSearchField2() ) ) {
    		story.setSearchField2( parser.quickParse( rssFeed, template, model.getSearchField2(), data));
    	}
    	
    	if( !ConvertHelper.isEmpty( model.getSearchField3() ) ) {
    		story.setSearchField3( parser.quickParse( rssFeed, template, model.getSearchField3(), data));
    	}
    	
    	if( !ConvertHelper.isEmpty( model.getSearchField4() ) ) {
    		story.setSearchField4( parser.quickParse( rssFeed, template, model.getSearchField4(), data));
    	}
    	
    	if( !ConvertHelper.isEmpty( model.getSearchField5() ) ) {
    		story.setSearchField5( parser.quickParse( rssFeed, template, model.getSearchField5(), data));
    	}
    	
    	if( !ConvertHelper.isEmpty( model.getListAction() ) ) {
    		story.setListAction( parser.quickParse( rssFeed, template, model.getListAction(), data));
    	}
    	
    	if( !ConvertHelper.isEmpty( model.getGridThumbUrl() ) ) {
    		story.setGridThumbUrl( parser.quickParse( rssFeed, template, model.getGridThumbUrl(), data));
    	}
    	
    	if( !ConvertHelper.isEmpty( model.getDetailPicUrl() ) ) {
    		story.setDetailPicUrl( parser.quickParse( rssFeed, template, model.getDetailPicUrl(), data) );
    	}
    	
    	if( !ConvertHelper.isEmpty( model.getDetailPicTitle() ) ) {
    		story.setDetailPicTitle( parser.quickParse( rssFeed, template, model.getDetailPicTitle(), data) );
    	}
    	
    	if( !ConvertHelper.isEmpty( model.getDetailPicDescription() ) ) {
    		story.setDetailPicDescription( parser.quickParse( rssFeed, template, model.getDetailPicDescription(), data) );
    	}
    	
    	if( !ConvertHelper.isEmpty( model.getIdentifier() ) ) {
    		story.setIdentifier( parser.quickParse( rssFeed, template, model.getIdentifier(), data) );
    	}
    	
    	// The content type is stored as written, without going through the parser.
    	if( !ConvertHelper.isEmpty( model.getContentType() ) ) {
    		story.setContentType( model.getContentType() );
    	}
    	
    	// Only the detail web URL is HTML-decoded after parsing; the other fields keep what
    	// quickParse returns.
    	if( !ConvertHelper.isEmpty( model.getDetailWebUrl() ) ) {
    		String detailWebUrl = parser.quickParse( rssFeed, template, model.getDetailWebUrl(), data);
    		// The parsed URL is HTML-decoded, so for example "&amp;" becomes "&".
    		detailWebUrl = Html.fromHtml( detailWebUrl ).toString();
    		story.setDetailWebUrl( detailWebUrl );
    	}
    }
}
