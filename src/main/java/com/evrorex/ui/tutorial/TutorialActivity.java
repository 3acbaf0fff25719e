/*
 * Shows a swipeable tutorial chosen by the id in the launching intent, or by the launchTutorial
 * setting when that id is unknown. It routes to the home screen when no usable tutorial exists,
 * when the user taps skip, or when they drag past the last slide. onCreate wires the pager-style
 * flipper to an adapter that builds one card per slide, plus a page indicator and a listener that
 * swaps the full-screen background and logs analytics per page. applyBackground cross-fades
 * between two stacked image views, with the first field alternating which one receives the next
 * bitmap. All analytics events share an id built by getAnalyticsId.
 */
package com.evrorex.ui.tutorial;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.TutorialConfig;
import com.evrorex.service.config.transfer.TutorialSlide;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.RouteHelper;

/**
 * Activity used to show slide-style tutorial.
 */
public class TutorialActivity extends BaseActivity {
	/**
	 * Keeps the Completed event to a single log, although the last-slide drag can route home on
	 * several scroll callbacks.
	 */
	private Boolean tutorialFinished = false;

	/**
	 * Intent extra holding the id of the tutorial to show.
	 */
	public static final String TUTORIAL_ID = "tutorial_id";

	public TutorialConfig tutorialConfig;
	public String tutorialId = "";
	/**
	 * Selects which of the two background views receives the next animated image; toggled after
	 * each animated change.
	 */
	private boolean first = true;

	@Override
	public void onDestroy() {
	    super.onDestroy();
	   
	    // The tutorial is logged as cancelled whenever the activity is destroyed
	    if(tutorialConfig!= null){
	    	// tutorialConfig is null here only if neither the requested nor the launch tutorial
	    	// was found, or onCreate never reached the lookup.
	    	AnalyticsHelper.logEvent(getApplicationContext(), "Tutorial", "Cancelled", getAnalyticsId(tutorialConfig));
	    }
	}
	
	/**
	 * OnCreate() method called when the activity is created.
	 * 
	 * @param savedInstanceState Bundle object with saved state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.intro_flipper);
        
        final TutorialFlipper flipper = (TutorialFlipper) findViewById(R.id.intro_flipper);
        
        Uri intentUri = null;
        
        // Extras are read defensively: a missing or unparsable INTENT_URI leaves intentUri null,
        // and a failed read of TUTORIAL_ID keeps the empty id.
        try {
        	if (getIntent() != null && getIntent().hasExtra("INTENT_URI")) {
        		intentUri = Uri.parse(getIntent().getExtras().getString("INTENT_URI")); 
        	}
        }
        catch (Exception ex) {}
        
        // Final copy so the anonymous listeners below can capture it.
        final Uri finalUri = intentUri;
        
        try {
        	if (getIntent() != null && getIntent().hasExtra(TUTORIAL_ID)) {
        		tutorialId = getIntent().getExtras().getString(TUTORIAL_ID);
        	}
        }
        catch (Exception ex) {}
        
        
        flipper.setIntentUri(intentUri);
        
        flipper.setPagination(true);
        
        // Get tutorial info;
        tutorialConfig = Session.getInstance().getConfig().findTutorial(tutorialId);
        
        if (tutorialConfig == null) {
        	// Fallback: the settings' launchTutorial value becomes the id when the requested
        	// tutorial is not found.
        	tutorialId = (String) Session.getInstance().getConfig().getSettings().getGenericDictionary().get("launchTutorial");
        	tutorialConfig = Session.getInstance().getConfig().findTutorial(tutorialId);
        }
      
        // Check for valid tutorial info
        if (tutorialConfig == null || tutorialConfig.getSlides() == null || tutorialConfig.getSlides().size() == 0) {
        	// With no tutorial or an empty slide list, the activity routes home at once and sets
        	// up no pages.
        	RouteHelper.routeToHome(this, intentUri);
        }
        else {
        	//get analytics id 
            final String analyticId = getAnalyticsId(tutorialConfig); 
              
            final TutorialPageIndicator pageIndicator = (TutorialPageIndicator)this.findViewById(R.id.page_indicatgor);
            // The indicator is sized to the slide count and starts on slide 0, whose background is
            // then applied without a transition.
            pageIndicator.setPageCount(tutorialConfig.getSlides().size());
            pageIndicator.setCurrentPage(0);
            
            // Set background of first slide
            applyBackground(tutorialConfig, 0, 0);

            final TutorialConfig finalTutorialConfig = tutorialConfig;
            
            // Clears any views already in the flipper before the adapter supplies the slide pages.
            flipper.removeAllViewsInLayout();
                            
           //Tutorial initiated
            AnalyticsHelper.logEvent(getApplicationContext(), "Tutorial", "Initiated", analyticId);
            
            flipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                 // Set while the user drags on the last slide
                 private boolean draggingLastSlide = false;              	
                 // Each newly selected page updates the indicator, cross-fades the background with
                 // transition 1 and logs an Index event with its position.
                 public void onPageSelected(int position) {
                 	pageIndicator.setCurrentPage(position);   
                 	
                 	// Set background image;
                    applyBackground(finalTutorialConfig, position, 1);
                    AnalyticsHelper.logEvent(getApplicationContext(), "Tutorial", "Index", analyticId, position);
                 }
               
                 public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                	 Log.d("onPageScrolled", position + " " + positionOffset + " " + positionOffsetPixels);
                	 
                	 // Dragging past the last slide ends the tutorial
                	 if(flipper.getCurrentItem() == position && position == finalTutorialConfig.getSlides().size() - 1 && draggingLastSlide == true){
                		 	// Reached while the user drags on the last slide and the pager still
                		 	// reports that slide as the scrolled position, i.e. pulling beyond the
                		 	// end; routing home happens on each such callback, while
                		 	// tutorialFinished limits Completed to one event.
                		 	RouteHelper.routeToHome(TutorialActivity.this, finalUri);

                		 	if (tutorialFinished == false) {
	                		 	tutorialFinished = true;
	                		 	
	                		 	AnalyticsHelper.logEvent(getApplicationContext(), "Tutorial", "Completed", analyticId);
                		 	}
                		 }
                 }
                
                @Override
                 public void onPageScrollStateChanged( int state) {
                	  Log.d("onPageScrollStateChange", "" + state);
                	  
                	  // True only in the dragging state while the last slide is current; idle and
                	  // settling states clear it, so merely settling onto the last slide does not
                	  // end the tutorial.
                	  draggingLastSlide = flipper.getCurrentItem() == finalTutorialConfig.getSlides().size() - 1 && state == ViewPager.SCROLL_STATE_DRAGGING;
                 }
            });
            
            flipper.setAdapter(new PagerAdapter() {
            	 
                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // instantiateItem returns the card layout itself as the page key, so identity
                    // comparison is enough.
                    return view == object;
                }
              
                @Override
                public int getCount() {
                    return finalTutorialConfig.getSlides().size();
                }
              
                @Override
                public Object instantiateItem(ViewGroup container, final int position) {
                	
                    final TutorialSlide slide = finalTutorialConfig.getSlides().get(position);
                    
                    final RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.intro_flipper_card, container, false);
                    final ImageView layoutGraphic = (ImageView) layout.findViewById(R.id.layout_graphic);
                	    
                	final Bitmap featuredBitmap = ImageStatic.getInstance().getImage(slide.getFgImage().replace("cache://", "").replace("support://", ""), TutorialActivity.this);
                	        	
              	    layoutGraphic.setImageBitmap(featuredBitmap); 
                    
                	    TextView textViewTitle = (TextView) layout.findViewById(R.id.textview_title);
          	        TextView textViewDescription = (TextView) layout.findViewById(R.id.textview_description);
          	      
          	        // Title and description may hold placeholders, filled from the settings'
          	        // generic dictionary.
          	        textViewTitle.setText(TemplateParser.getInstance().parse(slide.getTitle(), Session.getInstance().getConfig().getSettings().getGenericDictionary()));
                    textViewDescription.setText(TemplateParser.getInstance().parse(slide.getDescription(), Session.getInstance().getConfig().getSettings().getGenericDictionary()));
                	  
              container.addView(layout);
              
              // onPageSelected logs positions as pages get selected; slide 0 gets its Index event
              // here instead, each time its card is built.
              if(position == 0){
                 AnalyticsHelper.logEvent(getApplicationContext(), "Tutorial", "Index", analyticId, position);
              }
              return layout;
              }

              @Override
              public void destroyItem(ViewGroup container, int position, Object object) {
                  // Removes the card that instantiateItem added for this position.
                  container.removeView((RelativeLayout) object);
              }              
              
          });


            // The skip view is optional in the layout; when present, tapping it routes home and
            // logs Cancelled.
            final View skip = this.findViewById(R.id.text_skip);

            if(skip != null){
              skip.setOnClickListener(new View.OnClickListener() {
     
              @Override
              public void onClick(View view) {
                  RouteHelper.routeToHome(TutorialActivity.this, finalUri);
                  
                  AnalyticsHelper.logEvent(getApplicationContext(), "Tutorial", "Cancelled", getAnalyticsId(tutorialConfig));
              }
            });
            }
        }
	}
	
	/**
	 * Apply background image.
	 * 
	 * @param config Tutorial config.
	 * @param position Slide position.
	 * @param transition Use transition animation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void applyBackground(TutorialConfig config, int position, int transition) {
		// The slide at position supplies the background image name, with the same marker stripping
		// as the cards.
		final TutorialSlide backgroundConfig = config.getSlides().get(position);
		Bitmap bm = ImageStatic.getInstance().getImage(backgroundConfig.getBgImage().replace("cache://", "").replace("support://", ""), this);
		
		// A missing bitmap leaves the background untouched and does not toggle first.
		if (bm != null) {
        	final ImageView backgroundImage = (ImageView) findViewById(R.id.background_image);
        	final ImageView backgroundImageNew = (ImageView) findViewById(R.id.background_image_new);
        	
        	// The initial call (transition 0) or a non-Holo setup sets the image directly on
        	// background_image_new without fading.
        	if (transition == 0 || !ActionBarBuilder.getInstance().isHolo()) {
        		backgroundImageNew.setImageBitmap(bm);
        	}
        	else {
        		// Trace: after the initial image lands on background_image_new, the first page
        		// change loads background_image and fades it in over 500 ms while the other fades
        		// out; the next change loads background_image_new and reverses the fade.
        		if (first) {
        			backgroundImage.setImageBitmap(bm);
        			backgroundImageNew.animate().alpha(0f).setDuration(500);
        			backgroundImage.animate().alpha(1.0f).setDuration(500);
        		}
        		else {
        			backgroundImageNew.setImageBitmap(bm);
        			backgroundImage.animate().alpha(0f).setDuration(500);
        			backgroundImageNew.animate().alpha(1.0f).setDuration(500);
        		}
        		
        		first = !first;
        	}
        }
	}
	
	/**
	 * Builds the analytics id from the tutorial identifier and, if present, its title.
	 */
	private static String getAnalyticsId(TutorialConfig tutorialConfig) {
		String analyticsId = "";
		
		// Example: identifier "intro" with title "Welcome" gives "intro|Welcome"; an empty title
		// gives just "intro".
		if (ConvertHelper.isEmpty(tutorialConfig.getTitle())) {
			analyticsId = tutorialConfig.getIdentifier();
		}
		else {
			analyticsId = tutorialConfig.getIdentifier() + "|" + tutorialConfig.getTitle();
		}
		
		return analyticsId;
	} 
}
