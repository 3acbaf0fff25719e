package com.evrorex.ui.builders;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.ButtonSet;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.HeaderButtonListener;
import com.evrorex.ui.listeners.ToolbarButtonListener;

import java.util.HashSet;
import java.util.Map;

/**
 * Class responsible for creating the toolbar buttons for a particular button set.
 * 
 */
public class ToolbarBuilder {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static ToolbarBuilder instance = new ToolbarBuilder();

	/**
	 * protected constructor
	 */
	protected ToolbarBuilder() {
		
	}

	/**
	 * This property gets the singleton instance
	 * 
	 * @return the singleton instance for this Builder
	 */		
	public static ToolbarBuilder getInstance() {
		return instance;
	}

	/**
	 * The build method is responsible for building the toolbar.
	 * 
	 * @param baseActivity the base activity
	 * @param toolbarLayout the toolbar layout that contains all the buttons
	 * @param locations the location to add the button
	 * @param buttonSetId the ID of the button set to build
	 * @param story the story for the button
	 * @param pageContext the page context
	 * @throws ABSystemException 
	 */
	public void build(BaseActivity baseActivity, LinearLayout toolbarLayout, HashSet<String> locations, String buttonSetId, FeedStoryModel story, Map<String, Object> pageContext) throws ABSystemException {
		// Returns before touching the layout, so its current visibility and buttons are left as
		// they were.
		if (toolbarLayout == null || locations == null) return;

		Modules module = Session.getInstance().getCurrentModule();
		// Hidden up front so a missing module leaves the toolbar hidden. The final visibility is
		// set only after the buttons are built.
		toolbarLayout.setVisibility(View.INVISIBLE);

		if (module == null) {
			return;
		}

		Settings settings = Session.getInstance().getConfig().getSettings();
		Map<String, ButtonSet> buttonSettings = settings.getButtonSettings();

		// Clear out any pre-existing buttons //
		toolbarLayout.removeAllViews();

		// Color fallback order is randomColor2, then the logo bar color, then "292525". The values
		// are hex without a leading '#'.
		String barColor = settings.getRandomColor2();
		if (barColor == null || barColor.trim().length() == 0) barColor = settings.getLogoBarColor();
		if (barColor == null || barColor.trim().length() == 0) barColor = "292525";
		int bkgdColor = ConvertHelper.hexToDecimal(barColor);
		if (Session.getInstance().isPs2App()) {
			bkgdColor = Color.TRANSPARENT;
		}
		// pageContext must not be null. When it is non-empty, the same RGB is kept at alpha 50 of
		// 255, about 20% opacity.
		if (!pageContext.isEmpty()) bkgdColor = Color.argb(50, Color.red(bkgdColor), Color.green(bkgdColor), Color.blue(bkgdColor));

		// Add a default search button when not using the holo action bar and not in a modal
		if (!ActionBarBuilder.getInstance().isHolo() && !baseActivity.isModal() && locations.contains(ButtonInfo.ButtonLocation.search.toString().toLowerCase())) {
			
			View buttonLayout = View.inflate(baseActivity, R.layout.toolbar_button, null);
			buttonLayout.setTag(ButtonInfo.ButtonLocation.search.toString());
			ImageButton btn = (ImageButton) buttonLayout.findViewById(R.id.toolbar_button_imagebutton);
			btn.setImageResource(R.drawable.searchicon);
			btn.setSoundEffectsEnabled(false);
			if (Session.getInstance().isPs2App()) {
				btn.setBackgroundColor(Color.TRANSPARENT);
			}
			
			btn.setOnClickListener(new HeaderButtonListener(baseActivity, module, "search"));
			toolbarLayout.addView(buttonLayout);
		}
		
		// The id is trimmed before the lookup, so " main " finds the set stored under "main".
		if (buttonSetId != null && buttonSetId.trim().length() > 0 && buttonSettings != null && buttonSettings.containsKey(buttonSetId.trim())) {
			ButtonSet buttonSet = buttonSettings.get(buttonSetId.trim());
			if (toolbarLayout != null) {
				toolbarLayout.setBackgroundColor(bkgdColor);
				// Weight 1 on every button makes them share the toolbar width equally.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

				for (ButtonInfo buttonInfo : buttonSet.getButtonConfiguration()) {
					if ( buttonInfo != null && 
						buttonInfo.getNormalImageName() != null && 
						buttonInfo.getLocation() != null &&
						locations.contains(buttonInfo.getLocation().toLowerCase())) 
					{
						// Previous buttons are skipped at the first story and next buttons at the
						// last. Checking next requires getFeedInfo to be non-null.
						if ((("module://previousNote".equalsIgnoreCase(buttonInfo.getAction())) && Session.getInstance().getStoryPosition() == 0) ||
								(("module://nextNote".equalsIgnoreCase(buttonInfo.getAction())) && Session.getInstance().getStoryPosition() == Session.getInstance().getFeedInfo().getStories().size() - 1) ||
								(("module://previousItem".equalsIgnoreCase(buttonInfo.getAction())) && Session.getInstance().getStoryPosition() == 0) ||
								(("module://nextItem".equalsIgnoreCase(buttonInfo.getAction())) && Session.getInstance().getStoryPosition() == Session.getInstance().getFeedInfo().getStories().size() - 1)) 
						{
							// Don't build these buttons if they will not have associated stories to navigate to
							continue;
						}
						
						View buttonLayout = View.inflate(baseActivity, R.layout.toolbar_button, null);
						buttonLayout.setLayoutParams(layoutParams);
						// The action is stored as the tag so each button view can be matched to
						// its action.
						buttonLayout.setTag(buttonInfo.getAction());
						ImageButton btn = (ImageButton) buttonLayout.findViewById(R.id.toolbar_button_imagebutton);
						int buttonResourceId = ActionBarBuilder.getInstance().action2Icon(baseActivity, buttonInfo);

						// The configured image is used when no built-in icon maps the action, and
						// always in a Ps2 app.
						if (buttonResourceId == 0 || Session.getInstance().isPs2App()) {
							BitmapDrawable drawable = new BitmapDrawable(null, ImageStatic.getInstance().
									getOptimizedImage(buttonInfo.getNormalImageName(), baseActivity));

							btn.setBackgroundColor(Color.TRANSPARENT);
							
							if (story != null && buttonInfo.getToggledImageColor() != null && buttonInfo.getToggledImageColor().length() > 0 && "evrorex://toggleBookmark".equals(buttonInfo.getAction())) {
								// Check to see if the story is bookmarked. If it is, then use the toggleImageColor
								if (BookmarkHelper.isBookmarked(baseActivity, story, module, BookmarkType.bookmark)) {
									int color = ConvertHelper.hexToDecimal(buttonInfo.getToggledImageColor());
									
									if (Session.getInstance().isPs2App()) {
										btn.setBackgroundColor(Color.TRANSPARENT);
										drawable.setColorFilter(0x77000000 | color, PorterDuff.Mode.SRC_IN);
									} 
									else {
										// SRC_ATOP tints the image while keeping the image's own
										// alpha.
										drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
									}
								}
								else {
									// Use the normal image color if the story is not bookmarked
									if (Session.getInstance().isPs2App()) {
										btn.setBackgroundColor(Color.TRANSPARENT);
										// White at alpha 0x77 (119 of 255, about 47%). SRC_IN
										// keeps the shape of the image's opaque pixels.
										drawable.setColorFilter(0x77FFFFFF, PorterDuff.Mode.SRC_IN);
									}
									else {
										int color = ConvertHelper.hexToDecimal(buttonInfo.getNormalImageColor());
										drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
									}
								}
							}
							else if (Session.getInstance().isPs2App()) {
								btn.setBackgroundColor(Color.TRANSPARENT);
								drawable.setColorFilter(0x77FFFFFF, PorterDuff.Mode.SRC_IN);
							}
							else {
								int color = ConvertHelper.hexToDecimal(buttonInfo.getNormalImageColor());
								drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
							}

							btn.setImageDrawable(drawable);
							btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
							// A fixed 40 dp square, converted to pixels for this device.
							btn.getLayoutParams().height = ConvertHelper.pixelsFromDip(40f, baseActivity);
							btn.getLayoutParams().width = ConvertHelper.pixelsFromDip(40f, baseActivity);
							
							if (Session.getInstance().isPs2App()) {
								buttonLayout.setBackgroundColor(bkgdColor);
							}
							else {
								buttonLayout.setBackgroundColor(bkgdColor);
							}
						}
						else {
							if (story != null && "evrorex://toggleBookmark".equals(buttonInfo.getAction()) && BookmarkHelper.isBookmarked(baseActivity, story, module, BookmarkType.bookmark)) {
								// Bookmarked stories show the platform's filled star in place of
								// the mapped icon.
								buttonResourceId = android.R.drawable.star_big_on;
							}
							
							btn.setImageResource(buttonResourceId);
							btn.setBackgroundColor(Color.TRANSPARENT);
						}

						// Configured buttons click with sound, unlike the default search button.
						btn.setSoundEffectsEnabled(true);
						btn.setOnClickListener(new ToolbarButtonListener(baseActivity, module, buttonInfo, story, pageContext));
						toolbarLayout.addView(buttonLayout);
					}
				}
			}
		}
		
		// This layout should only be visible if it actually has buttons on it -- otherwise hide it
		toolbarLayout.setVisibility(toolbarLayout.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * hides the toolbar
	 * @param toolbarLayout the toolbar layout that contains all the buttons
	 */
	public void hide(LinearLayout toolbarLayout) {
		if (toolbarLayout != null) {
			toolbarLayout.removeAllViews();
			toolbarLayout.setVisibility(View.INVISIBLE);
		}
	}

}
