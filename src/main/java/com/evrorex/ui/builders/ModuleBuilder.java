/*
 * Chooses and builds the screen for a configured module, and paints the activity window's
 * background. build(activity, forceRefresh) first checks app-wide login. It then works out a
 * RequestInfo from the intent extras or from the session's defaults and passes it to
 * build(activity, requestInfo). That method switches on the module type and calls the matching
 * builder's getInstance(). After the screen is built, the first method may route a deep-link URI
 * and schedule a launch interstitial. drawBackground runs at the start of every routed build and
 * keeps cropped global background bitmaps in a static per-display-size cache shared by all
 * callers. Session carries the current module and story, which both build methods read and write.
 */
package com.evrorex.ui.builders;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;

import com.evrorex.compat.ViewUtil;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.SLStartingViewType;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.NoteBuilder;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.AuthActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.ImageNames;
import com.evrorex.ui.framework.IntentExtraCodes;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.AdHelper;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.WebIntentHelper;
import com.evrorex.ui.tasks.StoryLookupAsyncTask;

public class ModuleBuilder implements IntentExtraCodes, ImageNames {

	public static final String SHOW_INTERSTITIAL = "SHOW_INTERSTITIAL";
	/**
	 * Intent extra key for a deep-link URI; build(activity, forceRefresh) reads it after routing
	 * and removes it before handing it to WebIntentHelper.
	 */
	public static final String INTENT_URI = "INTENT_URI";
	/**
	 * Created eagerly and returned by getInstance(); the constructor is protected, so other
	 * classes get this shared object.
	 */
	private static ModuleBuilder instance = new ModuleBuilder();
	/**
	 * Cache of cropped global backgrounds keyed by display pixels as "widthxheight", e.g.
	 * "1080x1920"; no code here removes entries, so a size seen once is reused for the process
	 * lifetime.
	 */
	private static CompactMap<String,BitmapDrawable> backgrounds = new CompactMap<String,BitmapDrawable>();
	/**
	 * Display width/height ratio from the most recent cache miss in drawBackground, e.g. 1080/1920
	 * = 0.5625.
	 */
	static float currentScale = 0;

	protected ModuleBuilder() {
	}

	public static ModuleBuilder getInstance() {
		return instance;
	}

	public void build(final BaseActivity baseActivity,
			boolean forceRefresh) throws ABSystemException {

		// A null requiresAuth counts as false; login is only forced when a "login" auth action
		// exists and the user is logged out, and finishing the activity means no module screen is
		// built behind the auth screen.
		if (Session.getInstance().getConfig().getSettings().getRequiresAuth() != null
				&& Session.getInstance().getConfig().getSettings()
						.getRequiresAuth() && AuthHelper.authActionExists("login") && !AuthHelper.isLoggedIn()) {

			NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));

			AuthHelper.showAuth(baseActivity, "login", "route:");

			baseActivity.finish();

		} else {

			RequestInfo requestInfo;

			SLNavigationLocation navLocation = SLNavigationLocation.unknown;
			if (isExtras(baseActivity)) {

				// The request arrives as the serializable "requestInfo" extra built by the caller
				// that started this activity.
				requestInfo = (RequestInfo) baseActivity.getIntent().getExtras()
						.getSerializable("requestInfo");
				// Extras without a request (e.g. only a deep link) start at the default module below.
				if (requestInfo == null) {
					requestInfo = new RequestInfo();
				}

				if (requestInfo != null) {

					navLocation = requestInfo.getNavLocation();

					// A position of -1 or a null story leaves the session's current story
					// untouched.
					if (requestInfo.getStoryPosition() > -1
							&& requestInfo.getStory() != null) {
						Session.getInstance().setCurrentStory(
								requestInfo.getStoryPosition(),
								requestInfo.getStory());
					}

					if (requestInfo.getModule() != null) {
						// Case-insensitive: a "mapdetails" route is rewritten to "map" and forced
						// to render as a generic feed through the override type read by
						// getModuleType() below.
						if ("mapdetails"
								.equalsIgnoreCase(requestInfo.getModule()
										.getRouteId())) {
							requestInfo.getModule().setRouteId("map");
							requestInfo
									.setOverrideModuleType(SLModuleType.genericfeed);
						}
					} else {
						// No module in the request: use the first configured module, but prefer
						// the session's current module when set, so an activity rebuilt without a
						// module resumes the last one; this path assumes at least one configured
						// module.
						Modules newModule = Session.getInstance().getConfig()
								.getModules().get(0);
						requestInfo.setModule(newModule);
						requestInfo.setNavLocation(SLNavigationLocation.unknown);
	
						if (Session.getInstance().getCurrentModule() != null) {
							newModule = Session.getInstance().getCurrentModule();
							requestInfo.setModule(newModule);
							requestInfo
									.setNavLocation(SLNavigationLocation.unknown);
						}
					}

				}

			} else {
				requestInfo = new RequestInfo();

				// A fresh launch with no extras needs a loaded config with at least one module;
				// otherwise an error toast is shown and the process ends with System.exit(0).
				if (Session.getInstance().getConfig() == null
						|| Session.getInstance().getConfig().getModules() == null
						|| Session.getInstance().getConfig().getModules()
								.size() == 0) {
					NotificationHelper.longToast(ConfigHelper
							.localize("error_loading_configuration_message"));
					System.exit(0);
					return;
				}

				Modules newModule = Session.getInstance().getConfig()
						.getModules().get(0);
				requestInfo.setModule(newModule);
				requestInfo.setNavLocation(SLNavigationLocation.unknown);

				if (Session.getInstance().getCurrentModule() != null) {
					newModule = Session.getInstance().getCurrentModule();
					requestInfo.setModule(newModule);
					requestInfo.setNavLocation(SLNavigationLocation.unknown);
				}

			}

			// The module screen is built before the deep link is handled, so a link opens on top
			// of an already built screen.
			build(baseActivity, requestInfo);

			try{

			// The extra is removed before routing so rebuilding with the same intent won't follow
			// the link twice; a true result returns early and skips the interstitial, while any
			// exception is only logged and the interstitial check still runs.
			if(baseActivity.getIntent() != null && baseActivity.getIntent().hasExtra(INTENT_URI)){
				
				String uri  = baseActivity.getIntent().getExtras().getString(INTENT_URI);
				
				if (uri != null && uri.trim().length() != 0){
					AnalyticsHelper.logEvent(baseActivity, "Action", "DeepLinked", uri);

					ActionBarBuilder.getInstance().buildAppBar(baseActivity,true);
					
					baseActivity.getIntent().removeExtra(INTENT_URI);
					
					boolean result = WebIntentHelper.getInstance().routeWebIntent(baseActivity, Uri.parse(uri));
					
					if(result){

						return;

					}

				}
			}

			}catch(Exception ex){
				
				Log.e("mobulebuild", ex.getMessage(),ex);
				
			}

			// The interstitial waits for the decor view's first global layout; the listener
			// removes itself and clears the flag before building the ad, so one flag setting
			// yields one ad. A null decor view schedules nothing and leaves the flag set.
			if (ABApplication.isShowInterstitial()) {
				final View decorView = baseActivity.getDecorView();
				if (decorView != null) {
					ViewTreeObserver vto = decorView.getViewTreeObserver();
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							ViewUtil.removeOnGlobalLayoutListener(decorView, this);

							ABApplication.setShowInterstitial(false);

							AdHelper.getInstance().buildInterstitial(
									baseActivity, "launchInterstitial");

						}

					});
				}

			}

		}

	}

	/**
	 * A null request or module builds nothing. Checks run in order: per-module login, then config
	 * load error, then the module screen.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void build(BaseActivity baseActivity, RequestInfo requestInfo)
			throws ABSystemException {
		if (requestInfo != null && requestInfo.getModule() != null) {

			Modules requestModule = requestInfo.getModule();
			// Logged-out users asking for an auth-protected module are handed to the auth flow
			// with the original request, and no screen is built here.
			if (!AuthHelper.isLoggedIn() && AuthHelper.isAuthEnabledForModule(requestModule)) {

				AuthHelper.routeAuthRequestInfo(baseActivity, requestInfo);

			}else if (Session.getInstance().isErrorLoadingConfig()){

				//exit app 
				baseActivity.setVisible(false);

				NotificationHelper.longToast(ConfigHelper
						.localize("error_loading_configuration_message"));

				System.exit(0);

			}else{


				// Only top-level modules (no parent) change the action bar's module; child modules
				// leave the parent's in place.
				if(requestModule.getParent() == null){

					ActionBarBuilder.getInstance().setModule(requestModule);

				}

				// This runs before the session's current module is updated below, so a
				// template-based background comes from the module that was current before this
				// call.
				drawBackground(null, baseActivity);

				// Read once here; the notes and ps2map cases use it, and it may be null.
				FeedStoryModel story = Session.getInstance().getCurrentStory();
	

				//see if there is an override module type; otherwise do normal routing
				//based on the module type.

				Session.getInstance().setCurrentModule(requestModule);

				switch (requestInfo.getModuleType()) {

				case genericaction:

					// A request carrying a video URI opens the video detail screen instead of
					// running an action.
					if (requestInfo.getVideoUri() != null) {

						VideoDetailBuilder.getInstance().build(baseActivity, requestInfo);

					} else {

						ActionHandler.getInstance().handle(baseActivity, requestInfo);

					}

					break;

				case cameraviewer:

					CameraViewBuilder.getInstance().build(baseActivity,  requestInfo);

					break;

				case bookmarks:

					// Bookmarks and notes share the list builder, told apart by BookmarkType; only
					// the detail screens differ.
					if (requestInfo.getNavLocation() == SLNavigationLocation.detail) {

						BookmarkFeedDetailBuilder.getInstance().build(baseActivity, requestInfo);

					} else {

						BookmarkFeedListBuilder.getInstance().build(baseActivity, requestInfo,
								BookmarkType.bookmark);

					}

					break;

				case notes:

					if (requestInfo.getNavLocation() == SLNavigationLocation.detail) {

						NoteBuilder.buildNote(baseActivity, requestInfo, story);

					} else {

						BookmarkFeedListBuilder.getInstance().build(baseActivity, requestInfo,
								BookmarkType.note);

					}

					break;

				case viewtron:

					ViewtronBuilder.getInstance().build(baseActivity, requestInfo);

					break;

				case twitter:
				case youtube:
				case genericfeed:
				case blog:
				case news:

					// At the detail location a video URI wins over the generic detail screen.
					// Otherwise, a module whose starting view is detail skips the list: the
					// request is tagged goto=singleview and StoryLookupAsyncTask finds the story
					// in the background.
					if (requestInfo.getNavLocation() == SLNavigationLocation.detail) {
						
						if (requestInfo.getVideoUri() != null) {

							VideoDetailBuilder.getInstance().build(baseActivity, requestInfo);

						} else {

							GenericFeedDetailBuilder.getInstance().build(baseActivity,
									requestInfo);

						}

					} else {

						if (requestModule.getStartingViewType() == SLStartingViewType.detail) {

							requestInfo.setKeyName("goto");
							requestInfo.setKeyValue("singleview");

							StoryLookupAsyncTask storyLookupTask = new StoryLookupAsyncTask(
									baseActivity, requestInfo);
							storyLookupTask.execute();

						} else {
							GenericFeedListBuilder.getInstance().build(baseActivity, requestInfo);

						}

					}

					break;

				case singleview:
					// Goes straight to detail when the location is detail or both key name and
					// value are non-empty; e.g. keyName "" with keyValue "5" still falls through
					// to the goto=singleview lookup.
					if (requestInfo.getNavLocation() == SLNavigationLocation.detail
							|| (requestInfo.getKeyName() != null
							&& requestInfo.getKeyValue() != null
							&& requestInfo.getKeyName().length() > 0 && requestInfo
							.getKeyValue().length() > 0)) {

						GenericFeedDetailBuilder.getInstance().build(baseActivity,
								requestInfo);
						
					}else{
						
						requestInfo.setKeyName("goto");
						requestInfo.setKeyValue("singleview");
						
						StoryLookupAsyncTask storyLookupTask = new StoryLookupAsyncTask(
								baseActivity, requestInfo);
						storyLookupTask.execute();
						
					}

					break;

				case vivox:

					if (requestInfo.getNavLocation() == SLNavigationLocation.detail) {

						VivoxBuilder.getInstance().build(baseActivity, requestInfo);

					} else {

						GenericFeedListBuilder.getInstance().build(baseActivity, requestInfo);

					}

					break;

				case feedsearch:

					if (requestInfo.getNavLocation() == SLNavigationLocation.detail) {

						if (requestInfo.getVideoUri() != null) {

							VideoDetailBuilder.getInstance().build(baseActivity, requestInfo);

						} else {

							// Search results are always refetched for the detail screen.
							requestInfo.setForceRefresh(true);
							GenericFeedDetailBuilder.getInstance().build(baseActivity,
									requestInfo);

						}

					} else {

						GenericFeedListBuilder.getInstance().build(baseActivity, requestInfo);

					}

					break;
				case formviewer:

					if (requestInfo.getNavLocation() == SLNavigationLocation.detail) {

						FormBuilder.getInstance().build(baseActivity, requestInfo);

					} else {

						GenericFeedListBuilder.getInstance().build(baseActivity, requestInfo);

					}

					break;
				case webpage:
				case pdfviewer:

					WebPageBuilder.getInstance().build(baseActivity, requestInfo);

					break;
				case custommap:

					if (requestInfo.getNavLocation() == SLNavigationLocation.detail) {

						GenericFeedDetailBuilder.getInstance().build(baseActivity,
								requestInfo);

					} else {

						GenericFeedListBuilder.getInstance().build(baseActivity, requestInfo);

					}

					break;
				// Shell and unknown types both get the shell screen; types not listed hit default
				// and build nothing.
				case shell:
				case unknown:

					ShellBuilder.getInstance().build(baseActivity, requestInfo);

					break;

				case feedslider:

					if (requestInfo.getNavLocation() == SLNavigationLocation.detail) {

						// Slider detail screens always refetch their story.
						requestInfo.setForceRefresh(true);
						GenericFeedDetailBuilder.getInstance().build(baseActivity,
								requestInfo);

					} else {

						FeedSliderBuilder.getInstance().build(baseActivity, requestInfo);

					}

					break;

				case earthmap:

					// A popover request builds the detail screen in popover form with a forced
					// refresh, then marks the same request object as detail; any other location is
					// rewritten to list before the map is built.
					if (requestInfo.getNavLocation() == SLNavigationLocation.popover) {
						requestInfo.setForceRefresh(true);
						requestInfo.setNavLocation(SLNavigationLocation.popover);
						GenericFeedDetailBuilder.getInstance().build(baseActivity,
								requestInfo);
						requestInfo.setNavLocation(SLNavigationLocation.detail);
					} else {
						requestInfo.setNavLocation(SLNavigationLocation.list);
						EarthmapBuilder.getInstance().build(baseActivity, requestInfo);
					}

					break;

				case ps2map:

					// The world data is the current story (a world picked in a list). The continent
					// buttons of the selector request the map itself at nav location ps2map.
					if (requestInfo.getNavLocation() == SLNavigationLocation.ps2map) {
						PS2MapBuilder.getInstance().build(baseActivity, requestModule, story == null ? null : story.getData());
					} else {
						PS2MapBuilder.getInstance().buildMapSelector(baseActivity, requestModule, story == null ? null : story.getData());
					}

					break;

				default:
					// do nothing
					break;

				}



				// save the current module in the session for state restore
				Session.getInstance().setCurrentModule(requestModule);

			}

		}

	}

	/**
	 * True when the intent carries any extras bundle; assumes the activity has an intent.
	 */
	private boolean isExtras(BaseActivity baseActivity) {

		return !(baseActivity.getIntent().getExtras() == null);

	}


	/**
	 * Same as the three-argument form with no module.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void drawBackground(View mainLayout, Context context) {
		drawBackground(mainLayout, context, null);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void drawBackground(View mainLayout, Context context, Modules module) {

		// not setting the backgound on the auth activity
		if (!(context instanceof AuthActivity)) {

			// Window layout sizes are negative for MATCH_PARENT (-1) and WRAP_CONTENT (-2), so
			// those are replaced below by the display's pixel size.
			int dW=0;

			boolean backgroundSet = false;

			int h = ((BaseActivity) context).getWindow().getAttributes().height;
			int w = ((BaseActivity) context).getWindow().getAttributes().width;

			Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			  
			display.getMetrics(outMetrics);

			dW = outMetrics.widthPixels;
			int dH = outMetrics.heightPixels;

			if (h <0){
				h = dH;
			}
			
			if (w <0){
				w = dW;
			}
			
			
		
			// Zero guards keep the width/height ratio below from dividing by zero.
			if(dH == 0){
				dH = 1;
			}

			if(dW == 0){
				dW = 1;
			}
			
			if(mainLayout != null && mainLayout.getHeight() > mainLayout.getWidth()){
				
				
			}

			// A null enable flag counts as off; the global background then falls back to the
			// template or shell color below.
			if (Session.getInstance().getConfig().getSettings()
					.isEnableGlobalBackground() != null
					&& Session.getInstance().getConfig().getSettings()
							.isEnableGlobalBackground()) {
				
				try{
					
				
				if (mainLayout != null) {

					mainLayout.setBackgroundColor(Color.TRANSPARENT);

				}

				BitmapDrawable bitmapDrawable = null;
				// A cache hit skips decoding, so only the first call per display size pays for
				// loading and cropping the image.
				String key = dW + "x" + dH;
				if (backgrounds.containsKey(key)) {

					bitmapDrawable = backgrounds.get(key);

				} else {

					try{
					Runtime.getRuntime().gc();
					
						
					Bitmap originalImage = ImageStatic.getInstance().getOptimizedImage("bg@2x.jpg", (BaseActivity)context);
					currentScale = dW * 1.0f / dH;
					float imageScale = originalImage.getWidth() * 1.0f / originalImage.getHeight();

					int bH = 0;
					int bW = 0;

					// crop the image to the display's aspect ratio
					if (imageScale > currentScale){
						bH = originalImage.getHeight();
						bW = Math.round(originalImage.getHeight()*currentScale);
					}else{
						bH = Math.round(originalImage.getWidth()/currentScale);
						bW = originalImage.getWidth();
					}
					
					Matrix m = new Matrix();

					RectF drawableRect = new RectF(0, 0, bW, bH);
					RectF viewRect = new RectF(0, 0, dW, dH);
					m.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
					bitmapDrawable = new BitmapDrawable(null , Bitmap.createBitmap(originalImage, 0, 0, bW,bH, m, false));
					originalImage.recycle();
					
					
					backgrounds.put(key, bitmapDrawable);

					}catch(Throwable tex){
						
						Log.e("drawBackground", tex.getMessage(), tex);
						
					}

				}
				
				if(bitmapDrawable != null){

					((BaseActivity) context).getWindow().setBackgroundDrawable(bitmapDrawable);
					
				}
				backgroundSet = true;
				
				}catch(VirtualMachineError ex){
					
					Log.e("drawBackground", ex.getMessage(), ex);
					
				}

			}

			if (!backgroundSet) {

				if (Session.getInstance().getConfig().getSettings().isEnableGlobalBackground() != null
						&& Session.getInstance().getConfig().getSettings()
								.isEnableGlobalBackground() && mainLayout != null) {

					mainLayout.setBackgroundColor(Color.TRANSPARENT);

				}

				// Uses the current module's template: a non-empty color is applied first, then a
				// non-empty image sized to w by h replaces it. Without a template the shell color
				// from settings is used, light gray by default. Any exception here, e.g. no
				// current module, is swallowed and leaves the window background as it was.
				try {

					SLTemplateModel template = Session.getInstance()
							.getConfig()
							.getTemplates()
							.get(Session.getInstance().getCurrentModule()
									.getTemplateId());

					if (template != null) {
						if (template.getOptions().getBackgroundColor() != null
								&& template.getOptions()
										.getBackgroundColor().trim()
										.length() > 0) {

							((BaseActivity) context).getWindow()
									.setBackgroundDrawable(
											new ColorDrawable(ConvertHelper
													.hexToDecimal(template
															.getOptions()
															.getBackgroundColor())));

						}
						if (template.getOptions().getBackgroundImage() != null
								&& template.getOptions()
										.getBackgroundImage().trim()
										.length() > 0) {

							BitmapDrawable bg = new BitmapDrawable(
									null, ImageStatic.getInstance().getImage(
											template.getOptions()
													.getBackgroundImage(),(ABActivity) context));

							bg.setBounds(0, 0, w, h);

							((BaseActivity) context).getWindow()
									.setBackgroundDrawable(bg);

						}

					} else {

						Settings settings = Session.getInstance()
								.getConfig().getSettings();

						int backgroundColor = Color.LTGRAY;
						if (settings != null
								&& settings.getShellBackgroundColor() != null) {

							backgroundColor = ConvertHelper
									.hexToDecimal(settings
											.getShellBackgroundColor());

						}

						((BaseActivity) context).getWindow()
								.setBackgroundDrawable(
										new ColorDrawable(backgroundColor));

						
					}

				} catch (Exception e) {

					// do nothing

				}

			}

			// Repeated after every path so a layout never hides the window background while the
			// global background is enabled.
			if (Session.getInstance().getConfig().getSettings()
					.isEnableGlobalBackground() != null
					&& Session.getInstance().getConfig().getSettings()
							.isEnableGlobalBackground()
					&& mainLayout != null) {

				mainLayout.setBackgroundColor(Color.TRANSPARENT);

			}

		}

	}

}
