/*
 * Builds the shell, or home, screen: build sets the dual-pane layout if no navigation fragment
 * exists, then posts work that adds a shell navigation fragment (grid or list layout) and may open
 * a home detail module. executeShellBuilder runs once the shell views exist: it builds the chrome,
 * fills either the grid or the list with a ShellAdapter, then applies the module's background.
 * Configuration, route lookup and the current feed come from the shared Session.
 */
package com.evrorex.ui.builders;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.AdZone;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.adapters.ShellAdapter;
import com.evrorex.ui.ads.AdEventListener;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.GenericShellNavigationFragment;
import com.evrorex.ui.framework.ImageNames;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.AdHelper;
import com.evrorex.ui.views.ShellGridView;

import java.util.HashMap;

public class ShellBuilder implements ImageNames {
	/**
	 * Eagerly created shared instance returned by getInstance.
	 */
	private static ShellBuilder instance = new ShellBuilder();
	
	public static final String CUSTOM_GRID = "customgrid";

	public static ShellBuilder getInstance() {
		return instance;
	}

	protected ShellBuilder() {
	}

	public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) throws ABSystemException {
		final Modules module = requestInfo.getModule();
		
		final boolean isShellGrid = (module != null && module.isShellGridView());
		
		// The dual-pane layout is set only when no navigation fragment is present, so a repeat
		// build keeps the current content view.
		if (ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null) {
			baseActivity.setContentView(R.layout.dualpane);
		}

		// The fragment work is posted to the activity's handler, so it runs after this call
		// returns.
		baseActivity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				GenericNavigationFragment navigation = new GenericShellNavigationFragment();

				// isShellGrid is false when module is null, so the list layout is the fallback
				// choice.
				navigation.init(module, requestInfo.getNavLocation(), isShellGrid ? R.layout.shell_grid_navigation : R.layout.shell_list_navigation);

				// A non-blank "homeViewRouteId" names another module to open beside the
				// navigation; a missing or blank id, or an unknown route, opens nothing.
				String homeViewRouteId = (String) module.getGenericDictionary().get("homeViewRouteId");

				Modules detailModule = null;
				
				if (homeViewRouteId != null && homeViewRouteId.trim().length() > 0) {
					detailModule = Session.getInstance().getModuleByRouteId(homeViewRouteId);
				}				
				
				ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, navigation);

				if (detailModule != null) {
					// A video URI in the request opens the video detail instead; a failure there
					// is logged and the navigation stays on screen.
					if (requestInfo.getVideoUri() != null) {					
						try {
							VideoDetailBuilder.getInstance().routeTo(baseActivity, detailModule, requestInfo.getVideoUri());						
						} catch (Exception ex) {
							Log.e("build", "Video load failed: " + ex.getMessage(), ex);
						}
					} else {
						DetailFragmentBuilder.getInstance().build(baseActivity, detailModule);
					}					
				}
			}
		});
	}

	/**
	 * A null module does nothing; any Exception from the chrome, population or background steps is
	 * logged and not rethrown, and an earlier failure skips the later steps.
	 */
	public static void executeShellBuilder(BaseActivity baseActivity, Modules module, final View parent) throws ABSystemException {
		if (module != null) {
			try {
				ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.unknown, module.getTabTitle(), false, module.getSubHeading());
				
				final boolean gridView = module.isShellGridView();

				if (gridView) {
					populateShellGrid(baseActivity, module, parent);
				} else {
					populateShellList(baseActivity, module, parent);
				}

				applyBackground(baseActivity, module);
			} catch (Exception ex) {

				if (ex != null) {

					// A null exception message is logged as "no message".
					Log.e("ShellBuilder", ex.getMessage() == null ? "no message" : ex.getMessage(), ex);

				} else {

					Log.e("ShellBuilder", "" + ex, ex);

				}

			}
		}
	}

	private static void populateShellGrid(BaseActivity baseActivity, Modules module, final View parent) throws ABSystemException {
		ShellGridView mGridView = (ShellGridView) baseActivity.findViewById(R.id.shell_GridView);

		// Non-positive grid sizes fall back to 3 columns: a size of 0 gives 3 and a size of 4
		// gives 4.
		mGridView.setNumColumns(module.getGridSize() > 0 ? module.getGridSize() : 3);

		// The grid adapter receives the grid view, while the list adapter below receives null.
		ShellAdapter shellAdapter = new ShellAdapter(baseActivity, module, parent, mGridView);

		mGridView.setAdapter(shellAdapter);
	}

	private static void populateShellList(BaseActivity baseActivity, Modules module, final View parent) throws ABSystemException {
		Settings settings = Session.getInstance().getConfig().getSettings();

		ListView mListView = (ListView) baseActivity.findViewById(R.id.shell_ListView);

		ShellAdapter shellAdapter = new ShellAdapter(baseActivity, module, parent, null);
		
		// An ad footer is added only when "shellAdZone" is set, non-empty and names a known zone.
		if (module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("shellAdZone")) {
			final String zoneKey = module.getGenericDictionary().get("shellAdZone").toString();
			
			if (zoneKey != null && zoneKey.length() > 0) {
				final AdZone adZone = AdHelper.getInstance().findAdZoneByKey(zoneKey);
				
				if (adZone != null) {
					final LinearLayout adContainer = new LinearLayout(baseActivity);
					
					final AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
					adContainer.setLayoutParams(params);
					adContainer.setGravity(Gravity.CENTER);
					
					// The footer starts hidden; onLoad shows it and onFailure hides it again, so a
					// failed ad takes no space.
					adContainer.setVisibility(View.GONE);
					
					adContainer.setBackgroundColor(Color.TRANSPARENT);
					
					// The container is new, so its tag is null and this reduces to the zone being
					// enabled; a disabled zone still gets a footer that stays hidden.
					if (adZone != null && adContainer.getTag() == null && adZone.isEnabled()) {
						AdHelper.getInstance().build(baseActivity, adZone, adContainer, new AdEventListener() {
							@Override
							public void onLoad(BaseActivity baseActivity, CompactMap<String, String> properties, boolean shouldOverrideImageSize) {
							    adContainer.setVisibility(View.VISIBLE);
								
							    AdHelper.getInstance().logAdImpression(baseActivity, properties);
							}

							@Override
							public void onFailure(BaseActivity baseActivity, CompactMap<String, String> properties) {
								adContainer.setVisibility(View.GONE);

								AdHelper.getInstance().logAdFailed(baseActivity, properties);
							}

							@Override
							public void onClose(BaseActivity baseActivity, CompactMap<String, String> properties) {
								
							}

							@Override
							public void onAction(BaseActivity baseActivity, CompactMap<String, String> properties) {
								AdHelper.getInstance().logAdClicked(baseActivity, properties);
							}
						});
					}
					
					mListView.addFooterView(adContainer);
				}
			}
		}
		
		// The divider uses the heading colour in the PS2 app and the logo bar colour otherwise, at
		// 1px high.
		mListView.setDivider(new ColorDrawable(ConvertHelper.hexToDecimal(Session.getInstance().isPs2App() ? settings.getHeadingColor() : settings.getLogoBarColor())));
		mListView.setDividerHeight(1);

		mListView.setAdapter(shellAdapter);

		// The subheading is hidden when categories are enabled and the first category is
		// non-blank.
		if (shellAdapter.getCategories() != null && shellAdapter.getCategories().size() > 0 && shellAdapter.getCategories().get(0) != null && shellAdapter.getCategories().get(0).trim().length() > 0 && shellAdapter.isCategoriesEnabled()) {
			TextView textView = LabelBuilder.getInstance().getTextViewHeading(baseActivity, R.id.subheading, settings);

			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Background colour priority is the module's "backgroundColor", then the settings' shell
	 * background colour, then white; a "moduleBackgroundImage", when set, is applied afterwards on
	 * the handler and replaces that colour.
	 */
	public static void applyBackground(final BaseActivity baseActivity, Modules module) {
		final View mView = baseActivity.findViewById(R.id.shell_layout);
		
		Settings settings = Session.getInstance().getConfig().getSettings();
		
		int defaultColor = Color.WHITE;

		if (settings != null && settings.getShellBackgroundColor() != null) {
			defaultColor = ConvertHelper.hexToDecimal(settings.getShellBackgroundColor());
		}

		if (mView != null) {
			if (module.getGenericDictionary() != null && module.getGenericDictionary().get("backgroundColor") != null && module.getGenericDictionary().get("backgroundColor").toString().trim().length() > 0) {
				int backgroundColor = ConvertHelper.hexToDecimal(module.getGenericDictionary().get("backgroundColor").toString().trim());

				mView.setBackgroundColor(backgroundColor);
			} else {
				mView.setBackgroundColor(defaultColor);
			}
		}

		if (module.getGenericDictionary().get("moduleBackgroundImage") != null && module.getGenericDictionary().get("moduleBackgroundImage").toString().trim().length() > 0) {
			final HashMap<String, String> map = new HashMap<String, String>();

			// These values fill the template placeholders in the image name, always for Android in
			// portrait.
			map.put("DEVICE_SCREEN_KEY", "android");
			map.put("orientation", "portrait");

			final String fileName = TemplateParser.getInstance().parse(module.getGenericDictionary().get("moduleBackgroundImage").toString().trim(), map);

			// Loading is posted to the handler, so the image appears after the colour has been
			// set.
			baseActivity.getHandler().post(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = ImageStatic.getInstance().getOptimizedImage(fileName, baseActivity);

					BitmapDrawable backgroundDrawable = new BitmapDrawable(null, bitmap);

					ViewCompat.setBackground(mView, backgroundDrawable);
				}
			});
		}
	}
}
