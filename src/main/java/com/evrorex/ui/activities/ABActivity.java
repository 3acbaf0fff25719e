/*
 * Base screen for the app: onCreate sets the dual-pane layout and, for the PS2 app, the audio
 * mode, and onResume records the activity as main, builds the UI through populate, starts ads and
 * logs the top fragment's view. The populated flag, cleared in onStart and by some configuration
 * changes, lets populate build only once per start. Configuration changes rebuild the profile or
 * pulse screens and refresh the navigation slider. callBack merges bookmarks from a
 * "sync_bookmarks" reply with local entries. A header typeface is loaded once from external
 * storage and applied down the view tree.
 */
package com.evrorex.ui.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.Bookmark;
import com.evrorex.service.config.transfer.BookmarkInfo;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SyncBookmarkList;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.play.GooglePlayHelper;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.builders.ModuleBuilder;
import com.evrorex.ui.fragments.GenericFragment;
import com.evrorex.ui.fragments.GenericNavigationFeedSliderFragment;
import com.evrorex.ui.framework.IntentExtraCodes;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.AdHelper;
import com.evrorex.ui.helpers.BackgroundHelper;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.OptOutAction;
import com.evrorex.ui.helpers.OptOutHelper;
import com.evrorex.ui.views.ABWebViewClient;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.util.ArrayList;

public class ABActivity extends BaseActivity implements IntentExtraCodes,
        FragmentManager.OnBackStackChangedListener {
    /**
     * Static, so one loaded font serves every instance; once set it is never reloaded, even if the
     * settings change.
     */
    private static Typeface typeface = null;

    public static String MY_PROFILE = "myprofile";
    /**
     * True once populate has built the UI for this start; cleared in onStart and before the
     * rebuilds in onConfigurationChanged.
     */
    private boolean populated = false;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        ABApplication.updateApplicationOrientationStatus();
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dualpane);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        if (Session.getInstance().isPs2App()) {
            ((AudioManager) this.getSystemService(AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
            // Volume keys control the system stream.
            setVolumeControlStream(AudioManager.STREAM_SYSTEM);
        }
        // Each back stack change then logs a view for the new top fragment.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    private boolean canAccessLocation() {
        return (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private boolean hasPermission(String perm) {
        // True only when the permission is granted now; a denied or never-requested permission
        // gives false.
        return (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared here so the onResume that follows builds the UI again.
        populated = false;
    }

    @Override
    protected void onResume() {
        // Activities whose class name contains "authactivity", in any case, do not replace the
        // recorded main activity.
        if (!getClass().getName().toLowerCase().contains("authactivity")) {
            ABApplication.setMainActivity(this);
        }
        super.onResume();
        BackgroundHelper.setGlobalBackground(ABActivity.this);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        try {
            // In holo mode the UI is rebuilt only when no navigation fragment exists; otherwise it
            // is rebuilt on every resume, still subject to the populated flag.
            boolean populate = false;
            // repopulate unless a holo navigation fragment is already present
            if (ActionBarBuilder.getInstance().isHolo()) {
                if (ActionBarBuilder.getInstance().getNavigationFragment(ABActivity.this) == null) {
                    populate = true;
                }
            } else {
                populate = true;
            }
            if (populate) {
                populate(false);
            }
        } catch (Throwable t) {
            // Any failure while building the UI is logged, then the process is killed.
            Log.e("onResume", t.getMessage(), t);
            // if error in building the application we quit.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        AdHelper.startAds(this);
        Fragment fragment = getCurrentFragment();
        if (fragment != null && fragment instanceof GenericFragment) {
            ((GenericFragment) fragment).logView();
        }

        // The opt-out result is only logged here.
        OptOutHelper.verifyOptOut(this, new OptOutAction() {
            @Override
            public void execute(boolean optOutStatus) {
                Log.d("OptOut","OptOut: "+optOutStatus);
            }
        });

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onConfigurationChanged(Configuration newConfig) {
        // Orientation is recorded first so ads restart for the new layout before the action bar
        // adapts to it.
        ABApplication.updateApplicationOrientationStatus();
        ActionBarBuilder.getInstance().handleOrientation(this, ActionBarBuilder.getInstance().isDetail(this));
        super.onConfigurationChanged(newConfig);
        if (Session.getInstance().isPs2App() && Session.getInstance().isLoggedId()) {
            Modules root = Session.getInstance().getCurrentModule();
            // Walks up to the top module; for example detail under stats under profile ends at
            // profile, whose parent is null.
            while (root != null && root.getParent() != null) {
                root = root.getParent();
            }
            if (root!=null && MY_PROFILE.equalsIgnoreCase(root.getRouteId())) {
                populated = false;
                populate(false);
            }
        } else {
            if (Session.getInstance().getCurrentModule() != null
                    && "myPulse".equalsIgnoreCase(Session.getInstance().getCurrentModule().getRouteId())) {
                populated = false;
                populate(false);
            }
            Fragment navFragment = ActionBarBuilder.getInstance().getNavigationFragment(ABActivity.this);
            // The slider is filled again with a null argument; its build errors are logged and not
            // passed on.
            if (navFragment != null && navFragment instanceof GenericNavigationFeedSliderFragment) {
                try {
                    ((GenericNavigationFeedSliderFragment) navFragment).populate(null);
                } catch (ABSystemException e) {
                    Log.e("onConfigurationChanged", e.getMessage(), e);
                }
            }
        }

        // The background view, if this layout has one, is drawn again for the new configuration.
        View v = findViewById(R.id.background);
        if (v!=null) {
            ModuleBuilder.drawBackground(v,this);
        }
        // The saved offset for the current story key is reset to 0 on every configuration change.
        ABWebViewClient.saveOffset(ABWebViewClient.getStoryKey(), 0);
    }


    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each new layout gets the global background again, since replacing the content drops the
        // old views.
        BackgroundHelper.setGlobalBackground(ABActivity.this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // With no current module the session cannot restore this screen, so the default intent
        // starts over and this activity finishes.
        if (Session.getInstance().getCurrentModule() == null) {
            Intent intent = IntentFactory.getDefaultIntent();
            startActivity(intent);
            finish();
        } else if ("notes".equalsIgnoreCase(Session.getInstance().getCurrentModule().getModuleType())) {
            // Notes modules call populate with force set, which is passed on to
            // ModuleBuilder.build.
            populate(true);
        }
    }

    /**
     * Without loaded config the process is killed and the app restarts. A ModuleBuilder failure is
     * logged and reported but does not stop the typeface from being applied; other exceptions are
     * reported only for the PS2 app.
     */
    public void populate(boolean force) {
        if (!Session.getInstance().isConfigAlreadyLoaded()) {
            // restart on failure.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        // populate rebuilds at most once between onStart calls. Later calls do nothing until
        // onStart (or a rotation that rebuilds) clears the flag, whatever force says.
        if (!populated) {
            populated = true;
            try {
                try {
                    try {
                        Crashlytics.setString("Revision", ConfigService.getSvnVer());
                        Crashlytics.setString("AppId", ConfigService.getAppId());
                    } catch (Throwable uncatcable) {

                    }

                    try {
                        ModuleBuilder.getInstance().build(this, force);
                        // The audio play/pause toolbar item is set from the player's current state
                        // after each build.
                        updateToolbar("module://audioplaypause", ((ABApplication)getApplication()).isMediaPlaying());
                    } catch (Throwable t) {
                        Log.e("populate", t.getMessage(), t);
                        if (t instanceof Exception) {
                            try {
                                Crashlytics.logException((Exception) t);
                            } catch (Throwable uncatchable) {

                            }
                        }

                        if (t != null && t.getMessage() != null) {
                            Log.e("ABActivity", t.getMessage(), t);
                        }
                    }

                    // The font is applied to the whole content tree after each build, so newly
                    // built views pick it up.
                    Typeface tf = getTypeFace();
                    if (tf != null) {
                        setTypeFace(getWindow().findViewById(android.R.id.content), tf);
                    }
                    return;
                } catch (Exception exception) {
                    if (Session.getInstance().isPs2App()) {
                        try {
                            Crashlytics.logException(exception);
                        } catch (Throwable uncatchable) {

                        }
                    }
                    return;
                }
            } finally {
                if (Session.getInstance().isPs2App()) {
                    //NOP
                }
            }
        }
    }

    /**
     * With "globalHeaderFontName" set, say to "Header", the font is loaded from Header.ttf in the
     * external directory; otherwise the PS2 app uses its own font file. A missing file leaves
     * null, and the next call tries again.
     */
    public static Typeface getTypeFace() {
         if (Session.getInstance().getConfig().getSettings().getExtraSettings().containsKey("globalHeaderFontName")) {
            if (typeface == null) {
                File parentDir = new File(IOHelper.getExternalDirectory());
                 File fontFile = new File(parentDir, (String)Session.getInstance().getConfig().getSettings().getExtraSettings().get("globalHeaderFontName")+".ttf");

                 if (fontFile != null && fontFile.exists()) {
                     typeface = Typeface.createFromFile(fontFile.getAbsolutePath());
                 }
            }
        } else if (Session.getInstance().isPs2App()) {
             if (typeface == null) {
                 File parentDir = new File(IOHelper.getExternalDirectory());
                 File fontFile = new File(parentDir, "planetside2-webfont.ttf");

                 if (fontFile != null && fontFile.exists()) {
                     typeface = Typeface.createFromFile(fontFile.getAbsolutePath());
                 }
             }
         }
        return typeface;
    }

    /**
     * Uses the static typeface, which stays null until getTypeFace has loaded one.
     */
    public void setTypeFace(View v) {
        setTypeFace(v,typeface);
    }

    /**
     * Depth-first: a TextView gets the font, a ViewGroup passes it to each child, other views are
     * skipped.
     */
    public void setTypeFace(View v, Typeface tf) {
        if (v instanceof TextView) {
            ((TextView) v).setTypeface(tf);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                setTypeFace(((ViewGroup) v).getChildAt(i),tf);
            }
        }
    }

    public void onPause() {
        super.onPause();
        try {
            WebView mWebView = (WebView) findViewById(R.id.webview);
            if (mWebView != null) {
                mWebView.stopLoading();
                // WebView.onPause is called by reflection; any failure here is ignored so the
                // pause goes on.
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mWebView, (Object[]) null);
            }
        } catch (Exception e) {

        }
        // The Google Play connection is dropped on every pause.
        GooglePlayHelper.getInstance().disconnect();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean callBack(String action, Modules module, Object param, String userName) {
        // The base class result is returned whatever happens with the bookmark sync.
        boolean result = super.callBack(action, module, param, userName);
        if ("sync_bookmarks".equals(action)) {
            try {
                NotificationHelper.shortToast(ConfigHelper.localize("merging_bookmarks_message"));
                ArrayList<Bookmark> localBookmarks = new ArrayList<Bookmark>();
                localBookmarks.addAll(BookmarkHelper.getBookmarks(this));
                // param must be the JSON reply as a String; a parse error ends in the catch below
                // before anything is saved.
                SyncBookmarkList bookmarkList = ParserHelper.getObjectMapper().readValue((String) param, new TypeReference<SyncBookmarkList>(){});
                if (bookmarkList.isSuccess()) {
                    ArrayList<Bookmark> onlineBookmarks = new ArrayList<Bookmark>();
                    for (BookmarkInfo info : bookmarkList.getBookmarks()) {
                        onlineBookmarks.add(Bookmark.fromBookmarkInfo(info));
                    }
                    // Local plain bookmarks are replaced by the server's list, while local entries
                    // of other types are kept. Example: local [A, note N] and server [A, B] give
                    // [A, B, N].
                    for (Bookmark bm : localBookmarks) {
                        // keep local entries that are not plain bookmarks
                        if (!bm.getType().equals(BookmarkType.bookmark)) {
                            onlineBookmarks.add(bm);
                        }
                    }
                    // set the bookmark feed
                    for (Bookmark bm : onlineBookmarks) {
                        if (bm.getType().equals(BookmarkType.bookmark)) {
                            // The first feed whose content type matches, ignoring case, sets the
                            // feed id; with no match the id is left as it came.
                            for (SLFeedModel feed : Session.getInstance().getConfig().getFeeds().values()) {
                                if ((bm != null) && (bm.getContentType() != null) && (bm.getContentType().equalsIgnoreCase(feed.getContentTypeString()))) {
                                    bm.setFeedId(feed.getFeedId());
                                    break;
                                }
                            }
                        }
                    }

                    // Saving happens only after the whole merge succeeds, so a failure leaves the
                    // stored bookmarks as they were; the rebuild then shows the merged list.
                    BookmarkHelper.saveBookmarks(this, onlineBookmarks);
                    ModuleBuilder.getInstance().build(this, false);
                }
            } catch (Exception e) {
                Log.e("ABActivity", e.getMessage(), e);
                Crashlytics.logException(e);
            }
        }
        return result;
    }

    public void onBackPressed() {
        super.onBackPressed();
        // After the pop, the action bar is set again for the detail or list layout and the toolbar
        // refreshed.
        ActionBarBuilder.getInstance().handleOrientation(this, ActionBarBuilder.getInstance().isDetail(this));
        updateToolBar();
    }

    private Fragment getCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // With an empty back stack the navigation fragment is current; otherwise the top entry's
        // name is the tag, e.g. with 3 entries entry 2 is used. null when no fragment has that
        // tag.
        int count = fm.getBackStackEntryCount();
        Fragment fragment;
        if (count < 1) {
            fragment = fm.findFragmentByTag("navigation_fragment");
        } else {
            String fragTag = fm.getBackStackEntryAt(count - 1).getName();
            fragment = getSupportFragmentManager().findFragmentByTag(fragTag);
        }
        return fragment;
    }

    @Override
    public void onBackStackChanged() {
        Fragment fragment = getCurrentFragment();
        if (fragment != null && fragment instanceof GenericFragment) {
            ((GenericFragment) fragment).logView();
        }
    }
}
