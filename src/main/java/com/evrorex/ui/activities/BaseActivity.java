/*
 * Acts as the shared base for the app's screens. It picks the theme from the loaded configuration
 * and reads the serialized "requestInfo" extra to decide modal layout. Its lifecycle callbacks
 * drive analytics sessions, the config-update check, media-playback listening and the release of
 * other activities' drawables: onResume registers a listener that onPause removes. Screens that
 * finish a login, map or edit step call callBack, which dispatches to loginOrRegister,
 * displayPs2Map or reloadStory. loginOrRegister parses the server reply, writes the token, roles,
 * user name and user data to shared preferences, then follows the post-auth action carried in the
 * launching intent's RequestInfo. The purged-activity list and the update-prompt flag are static,
 * so every instance shares them.
 */
package com.evrorex.ui.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evrorex.R;
import com.evrorex.mapv2.MappingData;
import com.evrorex.mapv2.TileMapView;
import com.evrorex.mapv2.hex.MapManager;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.AuthAction;
import com.evrorex.service.config.transfer.AuthStats;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.MailHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.ShareHelper;
import com.evrorex.service.util.UserHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.builders.ModuleBuilder;
import com.evrorex.ui.builders.SearchBuilder;
import com.evrorex.ui.builders.ShellBuilder;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.GenericFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.framework.IntentExtraCodes;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ABExceptionHandler;
import com.evrorex.ui.helpers.ActiveActivitiyHelper;
import com.evrorex.ui.helpers.AdHelper;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.VivoxHelper;
import com.evrorex.ui.listeners.NotificationDelegate;
import com.evrorex.ui.listeners.OnActivityStateChange;
import com.evrorex.ui.tasks.ConfigAsyncTask;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements IntentExtraCodes {
    /**
     * callBack compares its tag with these three constants to choose a handler for the data an
     * activity delivers.
     */
    public static final String TAG_LOGIN_REGISTER = "login_register";
    public static final String TAG_PS2_MAP = "ps2map";
    public static final String EDIT = "edit";
    public static final String TAG_SYNC_BOOKMARKS="sync_bookmarks";
    /**
     * These hold the same values as IntentRequestCode.SyncBookmarks and PickContact (100 and 101),
     * so either name matches the same result in onActivityResult.
     */
    public static final int SYNC_BOOKMARKS = 100;
    public static final int PICK_CONTACT = 101;
    /**
     * This flag is static, so at most one update prompt is raised across all activities. It is set
     * when the prompt is built and cleared by either of its buttons.
     */
    private static boolean updateAlertDisplayed=false;
    /**
     * This static list holds the activities whose views are released on the next pause of a
     * different BaseActivity. Each purge empties it and re-adds the pausing activity. For example,
     * when A pauses with [A, B], B's views are unbound and the list becomes [A].
     */
    private static ArrayList<BaseActivity> purgedContexts =new ArrayList<BaseActivity>();

    private ProgressDialog progressDialog;

    /**
     * loginOrRegister uses this as the key into the configured auth actions. Both of its success
     * branches also require it to equal "login", ignoring case, so any other mode always ends in
     * the failure path.
     */
    private String authMode="login";

    public String getAuthMode() {
        return authMode;
    }

    public void setAuthMode(String authMode) {
        this.authMode = authMode;
    }

    /**
     * No duplicate check is made, so an activity registered twice is simply visited twice in the
     * next purge.
     */
    public void addPurgedContext() {
        purgedContexts.add(this);
    }

    /**
     * Null entries and the caller itself are skipped, so the pausing activity never tears down its
     * own visible views. Throwable is caught per activity so that one failing view tree does not
     * stop the rest. After the GC request, the list is reset to contain only this activity, so it
     * is released when another activity pauses.
     */
    private void purgeContexts() {
        for (BaseActivity context : purgedContexts) {
            if(context!=null) {
                if (context != this) {
                    try {
                        context.unbindDrawables(context.findViewById(android.R.id.content));
                    } catch (Throwable t) {
                        // probably surfaceview
                    }
                }
            }
        }

        Runtime.getRuntime().gc();
        purgedContexts.clear();
        purgedContexts.add(this);
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /**
     * This is a per-activity bitmap store keyed by string. It is handed out through getBitmaps for
     * other code to fill and read.
     */
    private CompactMap<String, Bitmap> bitmaps = new CompactMap<String, Bitmap>();

    /**
     * onCreate and onNewIntent set this from the delivered RequestInfo. It stays false when no
     * "requestInfo" extra is present.
     */
    private boolean modal = false;

    private boolean detail = false;

    private boolean hasMenu = false;

    // use this handler for common stuff
    public Handler handler = new Handler();

    private boolean showActionBar=true;

    /**
     * This callback receives the Menu to populate and returns the usual boolean that decides
     * whether the menu is shown.
     */
    public interface OnCreateMenuListener{
        boolean create(Menu menu);
    }

    /**
     * This listener is told about resume and pause after the class's own work in those callbacks.
     * A null value skips the notification.
     */
    private OnActivityStateChange onActivityStateChange;

    /**
     * After the framework invalidates the menu, the overflow menu is rebuilt through
     * ActionBarBuilder. updateToolbar relies on this override to refresh the toolbar buttons.
     */
    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();

        ActionBarBuilder.getInstance().buildOverflowMenu(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session starts and an "App/Opened" event is logged with the full version
        // only when ActiveActivitiyHelper.activityStarted() reports true, not on every activity
        // start.
        if(ActiveActivitiyHelper.activityStarted())
        {
            AnalyticsHelper.startSession(this);
            AnalyticsHelper.logEvent(this, "App", "Opened", ConfigService.getFullVersion());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // This marks that the user left while a share or mail flow may still be open.
        // onActivityResult reads the mark, and onResume clears it.
        userLeftActivity=true;
        // Only when ActiveActivitiyHelper.activityStopped() reports true does this log
        // "App/Closed", end the analytics session and stop ads.
        if(ActiveActivitiyHelper.activityStopped()) {
            AnalyticsHelper.logEvent(this, "App", "Closed", ConfigService.getFullVersion());
            AnalyticsHelper.endSession(this);
            AdHelper.stopAds();
        }
    }

    /**
     * Unlike getDynamicHoloTheme, this always returns the light no-action-bar style, whatever the
     * configuration says.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public int getHoloTheme() {
        return R.style.Theme_AppCompat_Light_NoActionBar;
    }

    /**
     * An explicit "androidActionBarTheme" dictionary entry decides first. Without it, the
     * brightness of the logo bar color decides. With no settings at all, the light default is
     * kept.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public int getDynamicHoloTheme() {
        // determine theme and set it
        int theme = R.style.Theme_AppCompat_Light_NoActionBar;
        Settings settings = Session.getInstance().getConfig().getSettings();
        if (settings != null) {
            if (settings.getGenericDictionary() != null && settings.getGenericDictionary().containsKey("androidActionBarTheme")) {
                // explicit theme setting
                if (!"light".equalsIgnoreCase("" + settings.getGenericDictionary().get("androidActionBarTheme"))) {
                    theme = R.style.Theme_AppCompat_Light_DarkActionBar_NoActionBar;
                }
            } else {
                // determine based on color contrast
                int logoBarColor = ConvertHelper.hexToDecimal(settings.getLogoBarColor());
                // hsbvals[2] is the HSV value, the largest of the red, green and blue components
                // divided by 255. For example, 0x3366CC gives 204/255 = 0.8 and keeps the light
                // theme, while 0x1A2B3C gives 60/255 ≈ 0.24 and selects the dark action bar.
                float[] hsbvals = new float[4];
                Color.RGBToHSV(Color.red(logoBarColor), Color.green(logoBarColor), Color.blue(logoBarColor), hsbvals);
                float brightness = hsbvals[2];
                if (brightness < 0.60) {
                    // dark bar color, use the dark action bar theme
                    theme = R.style.Theme_AppCompat_Light_DarkActionBar_NoActionBar;
                }
            }
        }
        return theme;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that it applies to the window and the
        // views the framework builds from it.
        setTheme(getDynamicHoloTheme());
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
        }

        // catch uncaught errors
        Thread.setDefaultUncaughtExceptionHandler(new ABExceptionHandler(this));

        if(getIntent()!=null && getIntent().getExtras()!=null) {
			try {
				// The extra is read as a Serializable. A modal request widens the window to
				// MATCH_PARENT. Any Throwable raised while reading it ends the whole process.
				RequestInfo requestInfo = (RequestInfo) getIntent().getExtras().getSerializable("requestInfo");
				if (requestInfo != null) {
					modal = requestInfo.isModal();

                    if(modal){
                        this.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
				}
			}catch(Throwable t) {
                android.os.Process.killProcess(android.os.Process.myPid());
			}
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // The new intent is stored so that later getIntent() calls see it, including
        // loginOrRegister reading "requestInfo". Unlike onCreate, this path also hands the request
        // to RequestProcessor.
        this.setIntent(intent);
        if(getIntent()!=null && getIntent().getExtras()!=null) {
			try {
				RequestInfo requestInfo = (RequestInfo) getIntent().getExtras().getSerializable("requestInfo");
				if (requestInfo != null) {
					modal = requestInfo.isModal();

                    if(modal){
                        this.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }

					RequestProcessor.getInstance().request(this, requestInfo);
				}
			}catch(Throwable t) {
                android.os.Process.killProcess(android.os.Process.myPid());
			}
        }
    }

    /**
     * setBackgroundView stores this view so that it can be redrawn when the configuration changes.
     * A null value skips the redraw.
     */
    private View backgroundView=null;
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // After the framework handles the change, the stored background is redrawn. The shell
        // background is reapplied when the navigation fragment's module is a shell grid.
        // updateToolBar runs last; it does nothing here unless a subclass overrides it.
        super.onConfigurationChanged(newConfig);

        // background redraw
        if(backgroundView!=null){
            ModuleBuilder.drawBackground(backgroundView, this);
        }

        // shell applyBackground redraw
        if(ActionBarBuilder.getInstance().getNavigationFragment(this) != null &&
                ((GenericFragment) ActionBarBuilder.getInstance().getNavigationFragment(this)).getModule() != null &&
                ((GenericFragment) ActionBarBuilder.getInstance().getNavigationFragment(this)).getModule().isShellGridView()){
            ShellBuilder.getInstance();
            ShellBuilder.applyBackground(this, ((GenericFragment) ActionBarBuilder.getInstance().getNavigationFragment(this)).getModule());
        }

        updateToolBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built entirely by ActionBarBuilder, and its boolean is returned as the
        // framework's show-menu result.
        return ActionBarBuilder.getInstance().buildOverflowMenu(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // from action bar home (up to a higher module)
                try {
                    // A navigation fragment that is not a GenericNavigationFragment throws
                    // ClassCastException here, which the outer catch logs. The event still reaches
                    // super.
                    GenericNavigationFragment fragment = (GenericNavigationFragment) ActionBarBuilder.getInstance().getNavigationFragment(this);

                    // are we on the detail?
                    if (ActionBarBuilder.getInstance().isDetail(this)) {
                        // off to the list view
                        ActionBarBuilder.getInstance().addDetailFragment(this, new EmptyDetailFragment());
                    } else {
                        // up one level
                        if (fragment != null && fragment.getModule() != null && fragment.getModule().getParent() != null) {
                            // Going up rebuilds the parent module with forceRefresh set and an
                            // unknown navigation location. A module with no parent leaves the
                            // screen unchanged.
                            Modules parentModule = fragment.getModule().getParent();
                            RequestInfo requestInfo = new RequestInfo();
                            requestInfo.setModule(parentModule);
                            requestInfo.setForceRefresh(true);
                            requestInfo.setNavLocation(SLNavigationLocation.unknown);
                            try {
                                ModuleBuilder.getInstance().build(this, requestInfo);
                            } catch (ABSystemException e) {
                                Log.e("onOptionsItemSelected", e.getMessage(), e);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("onOptionsItemSelected", e.getMessage(), e);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void startActivity(Intent intent) {
        // A start failure, such as ActivityNotFoundException when no app handles the intent, is
        // logged and shown as the localized "feature not supported" toast instead of propagating.
        try {
            super.startActivity(intent);
        } catch (Throwable t) {
            android.util.Log.e("startActivity", t.getMessage(), t);
            NotificationHelper.shortToast(ConfigHelper.localize("feature_not_supported_message"));
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void updateConfigCheck() {
        // The session is kept alive on every call. The version check itself runs off the main
        // thread, and its result is handled back on it in onPostExecute.
        Session.getInstance().keepAlive();

        // make sure we aren't on the splash activity
        if (!SplashActivity.class.isInstance(this)) {
            // is version under the minimum or is there an update?
            InlineAsyncTask asyncTask = new InlineAsyncTask() {
                protected Object doInBackground(Void... params) {
                    // version compare
                    ConfigHelper.ConfigStatus status;
                    try {
                        // Any Throwable from the check becomes NO_UPDATE, so a failed check never
                        // raises a prompt or forces a download.
                        status = ConfigHelper.isUpdateAvailable(BaseActivity.this);
                    } catch (Throwable t) {
                        status = ConfigHelper.ConfigStatus.NO_UPDATE;
                    }

                    // return the status
                    return status;
                }

                protected void onPostExecute(Object o) {
                    ConfigHelper.ConfigStatus status = (ConfigHelper.ConfigStatus) o;

                    if (status == ConfigHelper.ConfigStatus.UPDATE_NECESSARY) {
                        // download and replace config and restart activity
                        ConfigAsyncTask configTask = new ConfigAsyncTask(BaseActivity.this,true,false, notificationDelegate);
                        configTask.execute();
                    } else if (status == ConfigHelper.ConfigStatus.UPDATE_AVAILABLE && !updateAlertDisplayed) {
                        // prompt for update
                        updateAlertDisplayed=true;
                        AlertDialog ad = new AlertDialog.Builder(BaseActivity.this).create();
                        ad.setCancelable(false); // This blocks the 'BACK' button
                        ad.setMessage(ConfigHelper.localize("updates_are_available_would_message"));
                        ad.setButton(ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ABApplication app = ((ABApplication) BaseActivity.this.getApplication());
                                app.playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
                                dialog.dismiss();
                                updateAlertDisplayed=false;

                                // clear and restart (start the initialization splash screen)
                                ConfigService.getInstance().clearCache();
                                // restart the activity
                                Intent mStartActivity = new Intent(BaseActivity.this, SplashActivity.class);
                                int mPendingIntentId = 299456;
                                // The fixed request code combined with FLAG_CANCEL_CURRENT means a
                                // second tap replaces the pending restart instead of queuing
                                // another one.
                                PendingIntent mPendingIntent = PendingIntent.getActivity(BaseActivity.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                AlarmManager mgr = (AlarmManager) BaseActivity.this.getSystemService(Context.ALARM_SERVICE);
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                BaseActivity.this.finish();
                            }
                        });
                        ad.setButton2(ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                ABApplication app = ((ABApplication) BaseActivity.this.getApplication());
                                app.playContextMedia("UI_MENU_BACK");

                                dialog.dismiss();
                                updateAlertDisplayed=false;
                            }
                        });
                        try {
                            // Showing can throw when the activity's window is gone by the time the
                            // background step finishes. That Throwable is ignored.
                            ad.show();
                        } catch (Throwable t) {
                        }
                    }
                }
            };
            asyncTask.execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing the flag here means a result arriving after this point is judged as if the user
        // stayed in the app.
        userLeftActivity=false;

        try {
            updateConfigCheck();

            ABApplication app = ((ABApplication) BaseActivity.this.getApplication());
            onCompletionListener=new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if(mp!=null) {
                        updateToolbar("module://audioplaypause", mp.isPlaying());
                        ((ABApplication) BaseActivity.this.getApplication()).updateSleepFunction(mp.isPlaying());
                    }
                }
            };
            app.addMediaPlaybackListener(onCompletionListener);

            // end the call in the event we left the quit functionality
            // if the state changed and we are connected in chat and the active activity is
            // not the chat room then leave
            if(!VivoxHelper.getInstance().isInChat()) {
                // log them out
                VivoxHelper.getInstance().quit();
            }
        } catch (Throwable ex) {
           // A failure in the config check, listener setup or Vivox handling is only logged. The
           // state listener below is still notified.
           Log.e("onResume",ex.getMessage(),ex);
        }

        if(onActivityStateChange!=null)
            onActivityStateChange.resume();
    }

    @Override
    protected void onPause() {
        // On pause, drawables of the other registered activities are released and the playback
        // listener registered on resume is removed, then the listener is notified.
        super.onPause();

        // release drawables of previously registered activities
        purgeContexts();

        ((ABApplication) getApplication()).removeMediaPlaybackListener(onCompletionListener);

        if(onActivityStateChange!=null)
            onActivityStateChange.pause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }


    public void toggleSearch() {
        // The current module's type, compared ignoring case, selects a search prompt for
        // feedsearch or a filter prompt for genericfeed. Any other type does nothing.
        Modules module = Session.getInstance().getCurrentModule();

        if (module.getModuleType().equalsIgnoreCase(SLModuleType.feedsearch.toString())) {
            SearchBuilder.getInstance().buildPrompt(this, module);
        } else if (module.getModuleType().equalsIgnoreCase(SLModuleType.genericfeed.toString())) {
            SearchBuilder.getInstance().buildFilterPrompt(this, module);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret=false;
        // The search key is consumed and returns true. All other keys return whatever the
        // framework's handling reports.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                toggleSearch();
                ret=true;
                break;
            case KeyEvent.KEYCODE_BACK:
                // reset the map, then continue with the default handling
                MapManager.getInstance().resetMap();
            default:
                ret=super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After the framework tears down, the content view's drawables are unbound and GC is
        // requested.
        Log.i("activity note", "destroying activity");

        // unbind all drawables
        unbindDrawables(findViewById(android.R.id.content));

        // hint to GC
        System.gc();
    }

    /**
     * When ActionBarBuilder reports holo, nothing is done. Otherwise each background's callback is
     * detached and replaced with an empty BitmapDrawable, children are handled depth-first, and
     * then the group's children are removed. A null view throws NullPointerException.
     */
    public void unbindDrawables(View view) {
        if (!ActionBarBuilder.getInstance().isHolo()) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
                view.setBackgroundDrawable(new BitmapDrawable(getResources()));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                try {
                    ((ViewGroup) view).removeAllViews();
                }
                catch (Throwable t) {
                    // could be adaptor view
                }
            }
        }
    }

    /**
     * These are the request codes passed when starting activities for a result. onActivityResult
     * acts on SyncBookmarks, ShareArticle and MailTo.
     */
    public static class IntentRequestCode {
        public static final int SyncBookmarks = 100;
        public static final int PickContact = 101;
        public static final int ShareArticle = 102;
        public static final int MailTo = 103;
    }

    /**
     * This is true from onStop until the next onResume.
     */
    private boolean userLeftActivity=false;
    // the playback listener this screen registered on resume
    private MediaPlayer.OnCompletionListener onCompletionListener=null;

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // The session is kept alive on every result, whatever its code.
        Session.getInstance().keepAlive();

        // result code success
        if (resultCode == RESULT_OK) {

            switch (reqCode) {
                case IntentRequestCode.SyncBookmarks:
                    BookmarkHelper.syncBookmarks(this);
                    break;
                case IntentRequestCode.ShareArticle:
                    ShareHelper.intentCompleted(this);
                    break;
                case IntentRequestCode.MailTo:
                    MailHelper.getInstance().intentCompleted(this);
                    break;
            }
        }
        else if (resultCode == RESULT_CANCELED)
        {
            // A cancelled share or mail result counts as completed when onStop ran while the other
            // app was open, and as cancelled otherwise. For example, when the user switches to a
            // mail app and comes back with RESULT_CANCELED, the flag is true and intentCompleted
            // is called.
            switch (reqCode) {
                case IntentRequestCode.ShareArticle:
                    if (userLeftActivity)
                        ShareHelper.intentCompleted(this);
                    else
                        ShareHelper.intentCancelled(this);
                    break;
                case IntentRequestCode.MailTo:
                    if (userLeftActivity)
                        MailHelper.getInstance().intentCompleted(this);
                    else
                        MailHelper.getInstance().intentCancelled(this);
                    break;
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean hasToolbar(){
        // This is true only when the current layout contains a view with the toolbar id.
        return getToolBar() != null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Toolbar getToolBar(){
        return ((Toolbar) findViewById(com.evrorex.R.id.toolbar));
    }

    /**
     * Neither argument is read here. When the toolbar container exists, the menu is invalidated,
     * and the invalidateOptionsMenu override rebuilds the overflow menu through ActionBarBuilder.
     */
    public void updateToolbar(String action, boolean state){

            LinearLayout ll = ((LinearLayout) findViewById(com.evrorex.R.id.toolbar_container));
            // The toolbar's buttons are built again; the action's button shows the new state.
            if (ll != null) {
                invalidateOptionsMenu();
            }
    }

    public void drawButton(ImageButton btn, String fileName){
        // The button's layout params must already exist, meaning the button is inflated or
        // attached, because their height and width are overwritten with 50 and 55 dp converted to
        // pixels.
        BitmapDrawable d = new BitmapDrawable(null, ImageStatic.getInstance().getOptimizedImage(fileName, this));
        btn.setImageDrawable(d);
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btn.getLayoutParams().height= ConvertHelper.pixelsFromDip(50, this);
        btn.getLayoutParams().width= ConvertHelper.pixelsFromDip(55, this);
    }
    // called by various activities to deliver auth information
    public boolean callBack(String callbackTag, Modules currentModule, Object data, String userName) {
        Session.getInstance().keepAlive();

        if (BaseActivity.TAG_LOGIN_REGISTER.equals(callbackTag)) {
            // auth module
            if (this instanceof SplashActivity) {
                finish();
            }
            return loginOrRegister(data, userName);
        } else if (BaseActivity.TAG_PS2_MAP.equals(callbackTag)) {
            displayPs2Map(currentModule, (MappingData) data);
        } else if (BaseActivity.EDIT.equals(callbackTag)) {
            // edit success page
            reloadStory(data);
        }
        return true;
    }

    private void reloadStory(Object data) {
        // update current story for the detail fragment
        FeedStoryModel currentStory = Session.getInstance().getCurrentStory();
        try {
            // data must be a JSON string. Otherwise the cast or the parse throws, the error is
            // logged, and the detail view is reloaded with the story unchanged.
            Map<String, Object> storyMap = ParserHelper.getObjectMapper().readValue((String) data, new TypeReference<CompactMap<String, Object>>() {});
            currentStory.getData().putAll(storyMap);
            currentStory.setData(storyMap);
        } catch (Exception e) {
            Log.e("reloadStory", e.getMessage(), e);
        }
        // refresh the detail view
        ActionBarBuilder.getInstance().reloadDetailFragment(this);
    }

    private void displayPs2Map(Modules currentModule, MappingData mappingData) {
        // MapManager is initialised first, with the module's map configuration and the delivered
        // data. A layout without the map view stops after that step.
        MapManager.getInstance().init(this, MapManager.getInstance().getMapConfiguration(currentModule), currentModule, mappingData);

        // init the map view
        TileMapView map = (TileMapView) this.findViewById(R.id.map);
        if(map!=null) {
            map.init(0, true);
            // Zoom is capped at 5 before the map is shown and redrawn.
            map.setMaxZoom(5f);

            map.setVisibility(View.VISIBLE);
            map.invalidate();
        }
    }

    /**
     * return true or false to indicate if auth succeeded so that
     * base activity can finish if true
     *
     * @param data the json string data
     * return true or false to indicate if auth succeeded
     */
    public boolean loginOrRegister(Object data, String userName) {
        // ret starts false and becomes true only in one of the two token branches below.
        boolean ret=false;

        // parser
        String jsonString = (String) data;

        // string buffer result
        StringBuffer sb = new StringBuffer();

        // normalize
        userName=(userName==null?"":userName.trim());

        Settings settings = Session.getInstance().getConfig().getSettings();

        // get the user id keys
        AuthAction loginSettings = settings.getAuthActionSettings().getAuthActions().get("login");
        ArrayList<String> userIdKeys = AuthHelper.getUserIdKeys(loginSettings);

        JsonParser parser = new JsonParser();
        // On success the whole object is saved as "user_data". A reply that is not a JSON object
        // (an empty body from a failed request) counts as a failed login.
        JsonObject userObject = null;
        try {
            // A reply that cannot be parsed clears jsonString, so the block below is skipped, ret
            // stays false and the failure toast appears.
            userObject = parser.parse(jsonString).getAsJsonObject();
        } catch (RuntimeException e) {
            jsonString = "";
        }

        if (jsonString != null && jsonString.trim().length() > 0) {
            try {
                AuthStats authStats = ParserHelper.getObjectMapper().readValue(jsonString, AuthStats.class);
                if (authStats.getMessage() != null && authStats.getMessage().trim().length() > 0)
                    sb.append(authStats.getMessage()).append("\n");

                // The settings for the current mode are read only when success is reported. A mode
                // missing from the auth actions then throws, and the outer catch leaves ret false.
                AuthAction authSettings = settings.getAuthActionSettings().getAuthActions().get(authMode);

                // if the auth call was for token auth then the user token most likely is empty
                if(authStats.isSuccess() && "CASCookie".equalsIgnoreCase(authSettings.getAuthType())){
                    if(authStats.getToken()==null || authStats.getToken().trim().length()==0)
                        authStats.setToken("(dummy token)");
                }            // check for success
                // The first branch needs the success flag, login mode, no error messages, no user
                // errors and a non-blank token. The second branch accepts the same reply without
                // the success flag.
                if (authStats.isSuccess() && "login".equalsIgnoreCase(authMode) && authStats.getErrors().getMessages().size() == 0 && authStats.getErrors().getUser().size() == 0 && authStats.getToken() != null && authStats.getToken().trim().length() > 0) {
                    ret = authStats.isSuccess();

                    // write the token
                    IOHelper.writeSharedPreferences("auth_token", authStats.getToken());

                    IOHelper.writeSharedPreferences("auth_roles", authStats.getRoles());

                    // also set the user name in case other calls need it
                    IOHelper.writeSharedPreferences("user_name", (userName==null?"":userName.trim()));

                    // populate the tokens
                    AuthHelper.populateTokens();
                } else if (authStats.getToken() != null && authStats.getToken().length() > 0 && "login".equalsIgnoreCase(authMode) && authStats.getErrors().getMessages().size() == 0 && authStats.getErrors().getUser().size() == 0 && authStats.getToken() != null && authStats.getToken().trim().length() > 0) {
                    ret = true;

                    // write the token
                    IOHelper.writeSharedPreferences("auth_token", authStats.getToken());

                    IOHelper.writeSharedPreferences("auth_roles", authStats.getRoles());

                    // also set the user name in case other calls need it
                    IOHelper.writeSharedPreferences("user_name", (userName==null?"":userName.trim()));

                    // user data, parse the jsonString for it
                    JSONObject jsonObject=new JSONObject(jsonString);

                    Boolean success=false;
                    for(int i=0;i<userIdKeys.size();i++) {
                        // The first listed key with a non-blank value becomes userName, which is
                        // later stored as the analytics user id. For example, with keys ["userId",
                        // "id"] and a reply {"id":"42"}, userName becomes "42".
                        if(jsonObject.has(userIdKeys.get(i))) {
                            String userId = jsonObject.getString(userIdKeys.get(i));
                            if(userId!=null && userId.trim().length()>0) {
                                userName = userId.trim();
                                success=true;
                                break;
                            }
                        }
                    }
                } else
                    ret = false;

                // collect the error messages to be displayed
                if (authStats.getErrors().getMessages().size()>0) {
                    for (String m : authStats.getErrors().getMessages()) {
                        sb.append(m).append("\n");
                    }
                }
            } catch (Throwable t) {
            }
        }

        // on success store the user data and run the post auth action
        if (ret) {
            Gson gson=new GsonBuilder().create();
            IOHelper.writeSharedPreferences("user_data", gson.toJson(userObject));

            RequestInfo requestInfo = (RequestInfo) getIntent().getExtras().get("requestInfo");
            String postAuthAction = requestInfo.getExtras().get("postauthaction");

            if (ConvertHelper.isEmpty(postAuthAction))
                postAuthAction = "";

            // how we handle this depends on how we started the auth process
            Intent returnIntent = this.getIntent();

            // store userName
            IOHelper.writeSharedPreferences("analytic_user_id",userName);

            // set analytics information
            AnalyticsHelper.setUserId();

            // new user event
            AnalyticsHelper.logEvent(this, "User", "Login", userName);

            // In the PS2 app, CAS and CASCookie logins finish here and return true, skipping the
            // post-auth routing below. The success action runs on the main activity when one is
            // registered, otherwise on this activity.
            if(Session.getInstance().isPs2App())
            {
                if(loginSettings.getAuthType()!=null &&
                    loginSettings.getAuthType().trim().equalsIgnoreCase("CAS"))
                {
                    // launch the success action only if the webSocketCharIdsKey is present in the user preferences
                    Map<String,Object> userPreferences = UserHelper.getUserPreferences();
                    String webSocketCharacterIdKey=(String) Session.getInstance().getConfig().getSettings().getExtraSettings().get("webSocketCharIdsKey");
                    // CAS runs the success action only when the configured character-ids key has a
                    // non-empty value in the user preferences. Otherwise it toasts that no
                    // characters were found.
                    if (!userPreferences.containsKey(webSocketCharacterIdKey) || ("" + userPreferences.get(webSocketCharacterIdKey)).length() == 0)
                    {
                        NotificationHelper.longToast(ConfigHelper.localize("no_characters_found_message"));
                    }
                    else
                    {
                        BaseActivity _this=this;
                        if(ABApplication.getMainActivity()!=null)
                        {
                            _this = ABApplication.getMainActivity();
                        }

                        // show the char
                        handleSuccessUrl(loginSettings.getSuccessAction(), _this);
                    }

                    finish();

                    return true;
                }
                else if(loginSettings.getAuthType()!=null &&
                    loginSettings.getAuthType().trim().equalsIgnoreCase("CASCookie"))
                {
                    BaseActivity _this=this;
                    if(ABApplication.getMainActivity()!=null)
                    {
                        _this = ABApplication.getMainActivity();
                    }

                    // show the char
                    handleSuccessUrl(loginSettings.getSuccessAction(), _this);
                    // CASCookie always runs the success action and marks the session as logged in.
                    Session.getInstance().setLoggedId(true);


                    finish();

                    return true;
                }
            }

            // based on the post action route to anything there
            if (postAuthAction.equalsIgnoreCase("passRequestInfo")) {
                Context _this = this;
                if (ABApplication.getMainActivity() != null) {
                    _this = ABApplication.getMainActivity();
                }
                RequestProcessor.getInstance().request(_this, requestInfo);
            } else if (postAuthAction.equalsIgnoreCase("module://remoteBookmarkSync")) {
                // cause bookmarks to sync

                // success
                setResult(RESULT_OK, returnIntent);
            } else if (postAuthAction.indexOf("module:") > -1) {
                // launch a last selected or configured module on login
                String[] splitLink = postAuthAction.split(":");
                int moduleId = Integer.parseInt(splitLink[1]);
                Modules module = Session.getInstance().getModuleById(moduleId);

                if (!AuthHelper.isAuthorized(module)) {
                    NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
                } else {
                    Context _this = this;
                    if (ABApplication.getMainActivity() != null) {
                        _this = ABApplication.getMainActivity();
                    }

                    RequestInfo reqInfo = new RequestInfo(module, SLNavigationLocation.unknown);
                    RequestProcessor.getInstance().request(_this, reqInfo);
                }
            } else if (postAuthAction.indexOf("route:") > -1) {
                // launch a last selected or configured module on login
                String[] tokens = postAuthAction.split(":");
                // "route:" splits into just ["route"] because trailing empty strings are dropped.
                // With length 1, the default intent is started instead of a module.
                if (tokens.length == 1) {
                    Intent intent = IntentFactory.getDefaultIntent();
                    this.finish(); // finish current activity
                    this.startActivity(intent); // start
                } else {
                    Modules module = Session.getInstance().getModuleByRouteId(tokens[1]);

                    if (!AuthHelper.isAuthorized(module)) {
                        NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
                    } else {
                        Context _this = this;
                        if (ABApplication.getMainActivity() != null) {
                            _this = ABApplication.getMainActivity();
                        }

                        RequestInfo reqInfo = new RequestInfo(module, SLNavigationLocation.unknown);
                        // Key values are set only with exactly four tokens. For example,
                        // "route:news:storyId:99" sets key name "storyId" and value "99"; three
                        // tokens request the module without a key.
                        if (tokens.length == 4) {
                            reqInfo.setKeyName(tokens[2]);
                            reqInfo.setKeyValue(tokens[3]);
                        }

                        RequestProcessor.getInstance().request(_this, reqInfo);
                    }
                }
            } else if (postAuthAction.indexOf("universe:") > -1) {
                // launch a last selected or configured module on login
                String[] tokens = postAuthAction.split(":");
                if (tokens.length == 1) {
                    Intent intent = IntentFactory.getDefaultIntent();
                    this.finish(); // finish current activity
                    this.startActivity(intent); // start
                } else {
                    // The universe form mirrors the route form but looks the module up by web id.
                    Modules module = Session.getInstance().getModuleByWebId(tokens[1]);

                    if (!AuthHelper.isAuthorized(module)) {
                        NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
                    } else {
                        Context _this = this;
                        if (ABApplication.getMainActivity() != null) {
                            _this = ABApplication.getMainActivity();
                        }

                        RequestInfo reqInfo = new RequestInfo(module, SLNavigationLocation.unknown);
                        if (tokens.length == 4) {
                            reqInfo.setKeyName(tokens[2]);
                            reqInfo.setKeyValue(tokens[3]);
                        }

                        RequestProcessor.getInstance().request(_this, reqInfo);
                    }
                }
            } else
                // no post auth action
                setResult(RESULT_CANCELED, returnIntent);

            // Every successful route ends by finishing this activity, including the branches that
            // already called finish.
            finish();
        } else {
            // attempt to show login form again
            if (this instanceof AuthActivity) {
                ((AuthActivity) this).showLoginPrompt();
            }

            // notify that login failed
            NotificationHelper.longToast(sb.length() == 0 ? ConfigHelper.localize("bad_credentials_message") : sb.toString());

        }

        return ret;
    }

    public static void handleSuccessUrl(String successAction, BaseActivity activity) {
        String successEvent = successAction.replace("evrorex://","");

        if(successEvent.equalsIgnoreCase("soeSocketLoginAndSelectCharacter") ||
           successEvent.equalsIgnoreCase("soeLoginAndSelectCharacter"))
        {
            selectCharacter(activity);
        }
    }

    public static void selectCharacter(BaseActivity activity)
    {
        // This runs only in the PS2 app. When no module has the "selectCharacter" route, nothing
        // happens.
        if(Session.getInstance().isPs2App()) {
            String alias = "selectCharacter";
            Modules module = Session.getInstance().getModuleByRouteId(alias);
            if(module!=null) {
                RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown, true);
                RequestProcessor.getInstance().request(activity, requestInfo);
            }
        }
    }

    /**
     * Any route alias works here. It is requested the same way as selectCharacter, and an unknown
     * alias does nothing.
     */
    public static void modalModule(BaseActivity activity, String alias)
    {
        if(Session.getInstance().isPs2App()) {
            Modules module = Session.getInstance().getModuleByRouteId(alias);
            if(module!=null) {
                RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown, true);
                RequestProcessor.getInstance().request(activity, requestInfo);
            }
        }
    }

    private static Modules getCharacterModule() {
        Modules characterModule = null;
        // This returns the first module, in the map's value order, whose feed title equals
        // "azureMyCharacters" ignoring case, or null when none does.
        for (Modules m : Session.getInstance().getModulesByRouteId().values()) {
            if ("azureMyCharacters".equalsIgnoreCase(m.getFeedTitle())) {
                characterModule = m;
                break;
            }
        }

        return characterModule;
    }

    public View getBackgroundView() {
        return backgroundView;
    }

    public void setBackgroundView(View backgroundView) {
        this.backgroundView = backgroundView;
    }

    /**
     * This is true when the request that opened the activity, or last re-delivered it, was modal.
     */
    public boolean isModal() {
        return modal;
    }

    public CompactMap<String, Bitmap> getBitmaps() {
        return bitmaps;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
    }

    public OnActivityStateChange getOnActivityStateChange() {
        return onActivityStateChange;
    }

    public void setOnActivityStateChange(OnActivityStateChange onActivityStateChange) {
        this.onActivityStateChange = onActivityStateChange;
    }

    public boolean hasMenu() {
        return hasMenu;
    }

    public void setHasMenu(boolean hasMenu) {
        this.hasMenu = hasMenu;
    }

    /**
     * The handler was created when the activity object was constructed, so it posts to that
     * thread's looper.
     */
    public Handler getHandler(){
        return handler;
    }

    /**
     * onConfigurationChanged calls this hook. It is empty here, so only a subclass override does
     * anything.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) // API 11
    public void updateToolBar() {
    }

    private boolean isToolbarSetup=false;
    public boolean getIsToolbarSetup(){return isToolbarSetup;}
    public void setIsToolbarSetup(boolean val){
        isToolbarSetup=val;
    }


    public boolean isShowActionBar() {
        return showActionBar;
    }

    public void setShowActionBar(boolean showActionBar) {
        this.showActionBar = showActionBar;
    }

    public View getDecorView(){
        return this.getWindow().getDecorView();
    }

    /**
     * The delegate is shared by all instances and discards every message. It is passed to the
     * forced config download so that task shows no notices.
     */
    private static final NotificationDelegate notificationDelegate = new NotificationDelegate() {

        @Override
        public void notify(String message) {
        }
    };
    /**
     * Any view wired to this method shows a short "Click" toast.
     */
    public void onClick(View v){
        Toast.makeText(BaseActivity.this, "Click", Toast.LENGTH_SHORT).show();
    }

    private static final int LOCATION_REQUEST = 1337;
    private static final String[] LOCATION_PERMS={
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private boolean hasWritePremission=false;
    public boolean hasWriteStoragePermission(){
        // Below API 23 (M), storage access needs no runtime grant, so this reports true. From M
        // on, it returns the stored flag, which starts false.
        return (Build.VERSION.SDK_INT<Build.VERSION_CODES.M?true:hasWritePremission);
    }


}
