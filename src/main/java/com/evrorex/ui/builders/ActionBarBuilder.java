/*
 * Builds and maintains the screen chrome of a BaseActivity: the toolbar and its colours, the
 * toolbar menu built from the configured button sets, the bottom tab bar of tab-bar modules, and
 * the navigation, detail and detail-popup fragment columns. One shared instance, reached through
 * getInstance, keeps state between calls: a tab module, the last tapped tab position, the last
 * search widget, a clickable flag, and a static map from a tab module to a shell module opened
 * under it. init builds the logo, tab bar and colours once the toolbar view exists. The fragment
 * methods replace, hide or stack fragments and then call handleOrientation, which reads the
 * fragments now present, decides which columns are visible and rebuilds the chrome through
 * ChromeBuilder. Colours, modules and button sets are read from the Session's Config and Settings
 * throughout.
 */
package com.evrorex.ui.builders;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.compat.ViewUtil;
import com.evrorex.service.config.transfer.ButtonInfo;
import com.evrorex.service.config.transfer.ButtonSet;
import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.SLViewTransitionOption;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.EmptyNavigationFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericFragment;
import com.evrorex.ui.fragments.GenericNavigationBookmarkFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;
import com.evrorex.ui.fragments.ScannerFragment;
import com.evrorex.ui.framework.ImageNames;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.AdHelper;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.DrawableHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.listeners.MenuButtonListener;
import com.evrorex.ui.listeners.ToolbarButtonListener;
import com.evrorex.ui.views.ABToolBarView;
import com.evrorex.ui.views.ColorFilterStateDrawable;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint( "DefaultLocale" )
@TargetApi( Build.VERSION_CODES.ICE_CREAM_SANDWICH )
public class ActionBarBuilder implements ImageNames {
    /**
     * Fragment tags. buildOverflowMenu and refreshBookmarkFragments find the navigation fragment
     * by NAVIGATION_FRAGMENT, while the detail fragment is found by its container, because
     * addDetailFragment may tag it with a module route id instead of DETAIL_FRAGMENT.
     */
    public final static String NAVIGATION_FRAGMENT = "navigation_fragment";
    public final static String DETAIL_FRAGMENT = "detail_fragment";
    /**
     * Tag of the detail popup column; the navigation and detail methods reset this column to a
     * hidden EmptyDetailFragment under this tag.
     */
    public final static String DETAIL_POPUP_FRAGMENT = "detail_popup_fragment";
    public final static String POPOVER_FRAGMENT = "popover_fragment";
    /**
     * Popover dialogs are shown under this tag, and getPopoverFragment and dismissPopoverFragment
     * look them up by it.
     */
    private final static String DIALOG_TAG = "dialog";
    private static final String AUTOSELECT = "autoselect";
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it, so every caller shares the fields below.
     */
    private static ActionBarBuilder instance = new ActionBarBuilder();
    /**
     * Assigned only while it is null, from the first non-blank logo bar colour seen by
     * setToolbarColor, so a later change of that colour in Settings does not reach it;
     * updateModuleMenu works with its own local drawable of the same name.
     */
    private static ColorDrawable bgDrawable = null;

    /**
     * Maps a top-level tab module to the shell module passed to buildModuleTabLayout under it. The
     * tab listener opens the stored shell module instead of the tab's own module, so a tab returns
     * to where the user was. Being static, it is shared by all activities.
     */
    private static HashMap< Modules, Modules > selectedModules = new HashMap< Modules, Modules >();
    /**
     * Set through setModule; handleOrientation falls back to it when the navigation fragment has
     * no module, and always passes it to ChromeBuilder.
     */
    private Modules module;
    /**
     * Position of the last tapped bottom tab; -1 means none yet, so the first tap at any position
     * counts as a new selection in the tab listener.
     */
    private int currentSelectedTab = -1;
    /**
     * The SearchView made by the latest buildOverflowMenu that showed search; null until then, and
     * replaced on each such rebuild.
     */
    private SearchView searchWidget = null;
    /**
     * Kept false while buildModuleTabLayout runs, so tab selections fired during that build only
     * record the position and open no module.
     */
    private boolean clickable = true;

    private ActionBarBuilder()
    {
    }

    /**
     *
     * @return A ActionBarBuilder object
     */
    public static ActionBarBuilder getInstance()
    {
        return instance;
    }

    /**
     *
     * @return true
     */
    public boolean isHolo()
    {
        return true;
    }

    /**
     * The toolbar must exist in the activity's layout; without it nothing is set up, and no
     * support action bar is installed.
     */
    public void init(final BaseActivity baseActivity)
    {
        final ABToolBarView toolbar = (ABToolBarView) baseActivity.findViewById( R.id.toolbar );
        if ( toolbar == null )
            return;

        ViewTreeObserver vto = toolbar.getViewTreeObserver();
        // Runs setToolbarColor once more after the toolbar's first layout pass; the listener
        // removes itself first so it does not run on every later layout.
        vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                ViewUtil.removeOnGlobalLayoutListener( toolbar, this );
                setToolbarColor( baseActivity );
            }
        } );

        // The menu is inflated before the toolbar becomes the support action bar; logo, tab bar
        // and colours are built only when that action bar is then available.
        toolbar.inflateMenu( R.menu.toolbar_menu );
        baseActivity.setSupportActionBar( toolbar );
        if ( baseActivity.getSupportActionBar() != null ) {
            buildLogo( baseActivity );
            buildAppBar( baseActivity, true );
            setToolbarColor( baseActivity );
        }
    }

    /**
     * Uses the tab bar's measured height. If called before layout, it is 0, so no padding is added.
     * The tab bar goes above the banner, which renderers may fill after this runs.
     */
    public void adjustBottomNavigationBarPadding(Activity activity) {
        AHBottomNavigation bottomNavigation = (AHBottomNavigation) activity.findViewById(R.id.bottom_navigation);
        View contentContainer = activity.findViewById(R.id.content_container);

        if (bottomNavigation == null || contentContainer == null) {
            return;
        }

        // Uses the bar's laid-out height as bottom padding; for a 56 px bar the content gets 56 px
        // bottom padding so its last rows stay above the bar.
        int bottomNavigationHeight = bottomNavigation.getHeight();

        // Apply padding to content container to prevent content from being hidden behind the bottom navigation bar
        contentContainer.setPadding(0, 0, 0, bottomNavigationHeight);

        // Check for initialized BottomBannerAd
        View bottomBannerAd = activity.findViewById(R.id.ad_container);
        if (bottomBannerAd != null) {
            ViewGroup.LayoutParams bottomNavParams = bottomNavigation.getLayoutParams();
            // The tab bar is placed above the ad only when it sits in a RelativeLayout; any
            // other parent leaves its params untouched.
            if (bottomNavParams instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) bottomNavParams;
                // Passing 0 as the subject clears ALIGN_PARENT_BOTTOM, so the ABOVE rule alone
                // places the tab bar on top of the ad container instead of at the parent's bottom
                // edge.
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                relativeParams.addRule(RelativeLayout.ABOVE, R.id.ad_container);
                bottomNavigation.setLayoutParams(relativeParams);
            }
        }
    }

    /**
     * With no module, buildModuleTabLayout chooses the selected tab from the tab layout's own
     * position.
     */
    public void buildAppBar(BaseActivity baseActivity, boolean constructNav)
    {
        buildAppBar( baseActivity, null, constructNav );
    }

    /**
     * Errors while building the tab bar are logged and not passed on, so the action bar is still
     * shown afterwards.
     */
    public void buildAppBar(BaseActivity baseActivity, Modules module, boolean constructNav)
    {
        if ( constructNav ) {
            try {
                buildModuleTabLayout( baseActivity, module );
            } catch ( Exception ex ) {
                Log.e( "buildAppBar", ex.getMessage(), ex );
            }
        }

        ActionBar actionBar = baseActivity.getSupportActionBar();
        if ( actionBar != null ) {
            if ( !actionBar.isShowing() ) {
                actionBar.show();
            }
        }
    }

    @TargetApi( Build.VERSION_CODES.HONEYCOMB )
    private static float getScale(BaseActivity baseActivity)
    {
        // The ratio of the window's decor width to a base of 320, or 480 for a wide screen in
        // landscape. A 1080 px wide window gives 3.375; a wide landscape window of 1920 px gives
        // 4.0. Before layout the width is 0, and so is the result.
        int viewWidth = baseActivity.getWindow().getDecorView().getWidth();

        float scaleFactor = (viewWidth * 1.0f) / 320f;
        if (ActionBarBuilder.getInstance().isWideScreen() && ABApplication.isLandscape()) {
            scaleFactor = (viewWidth * 1.0f) / 480f;
        }

        return scaleFactor;
    }

    /**
     * Colours only when a support action bar exists and the logo bar colour is non-blank.
     * Everything sits in a catch of Throwable, so a colour that cannot be parsed leaves the
     * toolbar as it was.
     */
    public void setToolbarColor(BaseActivity baseActivity)
    {
        ActionBar actionBar = baseActivity.getSupportActionBar();
        ABToolBarView toolbar = (ABToolBarView) baseActivity.findViewById( R.id.toolbar );
        TabLayout tabLayout = (TabLayout) baseActivity.findViewById( R.id.tab_layout );
        if ( actionBar != null ) {
            try {
                Settings settings = Session.getInstance().getConfig().getSettings();
                if ( settings != null && settings.getLogoBarColor() != null && settings.getLogoBarColor().trim().length() != 0) {
                    synchronized ( this ) {
                        if ( bgDrawable == null ) {
                            bgDrawable = new ColorDrawable( ConvertHelper.hexToDecimal( settings.getLogoBarColor() ) );
                        }
                    }

                    int logoBarColor = ConvertHelper.hexToDecimal( settings.getLogoBarColor() );
                    int logoBarTextColor = ConvertHelper.hexToDecimal( settings.getLogoBarTextColor() );

                    if (tabLayout != null) {
                        // The tab layout gets a transparent background rather than a colour of its
                        // own.
                        ViewCompat.setBackground( tabLayout, new ColorDrawable( Color.TRANSPARENT ) );
                    }
                    if (toolbar != null) {
                        // The toolbar takes the logo bar colour, and its overflow and navigation
                        // icons are tinted with the logo bar text colour; SRC_ATOP keeps each
                        // icon's shape and replaces its colour.
                        ViewCompat.setBackground( toolbar, new ColorDrawable( logoBarColor ) );
                        toolbar.setBackgroundColor( logoBarColor );
                        if ( toolbar.getOverflowIcon() != null ) {
                            toolbar.getOverflowIcon().setColorFilter( logoBarTextColor, PorterDuff.Mode.SRC_ATOP );
                        }
                        if ( toolbar.getNavigationIcon() != null ) {
                            toolbar.getNavigationIcon().setColorFilter( logoBarTextColor, PorterDuff.Mode.SRC_ATOP );
                        }
                    }

                    // The bar is shown again only when the activity still wants it, so a bar
                    // hidden through hide stays hidden.
                    if ( baseActivity.isShowActionBar() ) {
                        if ( !actionBar.isShowing() ) {
                            actionBar.show();
                        }
                    }
                }
            }
            catch ( Throwable t ) {
            }
        }
    }

    /**
     * Rebuilds the toolbar menu from scratch: an optional search item, then buttons from the
     * configured button sets, then tints the toolbar's child views once they exist. Returns true
     * when the menu ends with at least one item, and false when the toolbar is missing; other
     * errors are logged and the result reflects whatever was added before them.
     */
    public boolean buildOverflowMenu(final BaseActivity baseActivity)
    {
        Menu menu = null;
        try {
            final ABToolBarView toolbar = (ABToolBarView) baseActivity.findViewById( R.id.toolbar );
            if ( toolbar == null ) {
                return false;
            }
            menu = toolbar.getMenu();

            Config config = Session.getInstance().getConfig();
            Settings settings = config.getSettings();

            // Clearing first keeps repeated calls from adding the same items twice.
            menu.clear();

            FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
            Fragment detailFragment = fragmentManager.findFragmentById( R.id.detail_fragment_container );
            final GenericNavigationFragment navigationFragment = (GenericNavigationFragment) fragmentManager.findFragmentByTag( NAVIGATION_FRAGMENT );

            // Add default value.
            SLModuleType slModuleType = SLModuleType.unknown;
            SLNavigationLocation navLocation = SLNavigationLocation.unknown;

            if ( navigationFragment != null && navigationFragment.isVisible() && navigationFragment.getModule() != null ) {
                slModuleType = ConvertHelper.getModuleType( navigationFragment.getModule() );
                navLocation = navigationFragment.getNavLocation();
            }

            // Any detail fragment other than EmptyDetailFragment must be a GenericFragment for
            // this cast to hold.
            if ( detailFragment != null && !( detailFragment instanceof EmptyDetailFragment ) && ( (GenericFragment) detailFragment ).getModule() != null ) {

                slModuleType = ConvertHelper.getModuleType( ( (GenericFragment) detailFragment ).getModule() );
                navLocation = ( (GenericFragment) detailFragment ).getNavLocation();
            }

            // Search is offered only when the navigation fragment supplies a search handler and
            // the navigation pane is visible.
            boolean showSearch = false;
            final View navContainer = baseActivity.findViewById( R.id.navigation_pane_container );
            if ( navigationFragment != null && navigationFragment.getOnActionBarSearch() != null && navContainer.getVisibility() == View.VISIBLE ) {
                showSearch = true;
            }

            // The text colour falls back to white when the setting cannot be parsed.
            final int logoBarTextColor = ConvertHelper.hexToDecimal( settings.getLogoBarTextColor(), Color.WHITE );
            if ( showSearch ) {
                MenuItem menuItem = menu.add( "Search" );

                // mutate gives this drawable its own state, so the colour filter does not tint
                // other users of the same system search icon.
                Drawable d = ResourcesCompat.getDrawable( baseActivity.getResources(), android.R.drawable.ic_menu_search, null );
                if ( d != null ) {
                    d.mutate();
                    d.setColorFilter( new PorterDuffColorFilter( logoBarTextColor, PorterDuff.Mode.SRC_ATOP ) );
                }
                menuItem.setIcon( d );

                menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
                final SearchView widget = new SearchView( baseActivity );

                // The SearchView's own icons are looked up by their appcompat ids and tinted like
                // the other toolbar icons.
                ImageView collapsedSearchIcon = (ImageView) widget.findViewById( R.id.search_button );
                collapsedSearchIcon.setColorFilter( logoBarTextColor, PorterDuff.Mode.SRC_ATOP );

                ImageView closeSearchIcon = (ImageView) widget.findViewById( R.id.search_close_btn );
                closeSearchIcon.setColorFilter( logoBarTextColor, PorterDuff.Mode.SRC_ATOP );

                ImageView expandedSearchIcon = (ImageView) widget.findViewById( R.id.search_mag_icon );
                expandedSearchIcon.setColorFilter( logoBarTextColor, PorterDuff.Mode.SRC_ATOP );

                // The query text uses the tab bar text colour, not the logo bar text colour used
                // for the icons.
                AutoCompleteTextView editText = (AutoCompleteTextView) widget.findViewById( R.id.search_src_text );
                editText.setTextColor( ConvertHelper.hexToDecimal( settings.getTabBarTextColor() ) );

                // set cursor colour
                Field fCursorDrawableRes = null;
                // Tints the text cursor by reading TextView's private cursor resource and editor
                // through reflection, then setting the editor's cursor drawable array to two
                // tinted copies; SRC_IN keeps only the cursor's shape. Any failure, such as a
                // field missing on this platform, is swallowed and the default cursor stays.
                try {
                    fCursorDrawableRes = TextView.class.getDeclaredField( "mCursorDrawableRes" );
                    fCursorDrawableRes.setAccessible( true );
                    int mCursorDrawableRes = fCursorDrawableRes.getInt( editText );
                    Field fEditor = TextView.class.getDeclaredField( "mEditor" );
                    fEditor.setAccessible( true );
                    Object editor = fEditor.get( editText );
                    Field fCursorDrawable = editor.getClass().getDeclaredField( "mCursorDrawable" );
                    fCursorDrawable.setAccessible( true );
                    Drawable[] drawables = new Drawable[ 2 ];
                    drawables[ 0 ] = ContextCompat.getDrawable( editText.getContext(), mCursorDrawableRes );
                    drawables[ 1 ] = ContextCompat.getDrawable( editText.getContext(), mCursorDrawableRes );
                    drawables[ 0 ].setColorFilter( logoBarTextColor, PorterDuff.Mode.SRC_IN );
                    drawables[ 1 ].setColorFilter( logoBarTextColor, PorterDuff.Mode.SRC_IN );
                    fCursorDrawable.set( editor, drawables );
                }
                catch ( Throwable t ) {
                }
                searchWidget = widget;
                menuItem.setActionView( widget );
                // The bottom banner ad is hidden while search is opened or focused and shown again
                // when it closes or loses focus, so it does not crowd the keyboard and results.
                widget.setOnClickListener( new View.OnClickListener() {
                    public void onClick( View v )
                    {
                        hideBottomBannerAd(baseActivity);
                    }
                } );
                widget.setOnSearchClickListener( new View.OnClickListener() {
                    public void onClick( View v )
                    {
                        hideBottomBannerAd(baseActivity);
                    }
                } );
                // Returning false lets the SearchView carry out its default close behaviour after
                // the ad is restored.
                widget.setOnCloseListener( new SearchView.OnCloseListener() {
                    public boolean onClose()
                    {
                        showBottomBannerAd(baseActivity);
                        return false;
                    }
                } );
                widget.setOnFocusChangeListener( new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange( View view, boolean hasFocus )
                    {
                        if ( hasFocus ) {
                            hideBottomBannerAd(baseActivity);
                        } else {
                            showBottomBannerAd(baseActivity);
                        }
                    }
                } );
                // A submitted query goes to the navigation fragment's search handler as typed;
                // returning true marks the submit as handled.
                widget.setOnQueryTextListener( new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit( String query )
                    {
                        navigationFragment.getOnActionBarSearch().performSearch( query );
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange( String newText )
                    {
                        if ( newText != null ) {
                            if ( newText.trim().length() > 2 ) {
                                navigationFragment.getOnActionBarSearch().performSearch( newText );
                            } else {
                                navigationFragment.getOnActionBarSearch().performSearch( "" );
                            }
                            return true;
                        }

                        return false;
                    }
                } );
            }

            // A notes module in its detail view gets only the detail button locations; every other
            // case adds all four locations, and this call order sets the order of the menu items.
            if ( navLocation == SLNavigationLocation.detail && slModuleType == SLModuleType.notes ) {
                getInstance().buildToolbar( baseActivity, menu, slModuleType, navLocation, ButtonInfo.ButtonLocation.detailNavBar );
                getInstance().buildToolbar( baseActivity, menu, slModuleType, navLocation, ButtonInfo.ButtonLocation.detailToolBar );
            } else {
                getInstance().buildToolbar( baseActivity, menu, slModuleType, navLocation, ButtonInfo.ButtonLocation.listNavBar );
                getInstance().buildToolbar( baseActivity, menu, slModuleType, navLocation, ButtonInfo.ButtonLocation.listToolBar );
                getInstance().buildToolbar( baseActivity, menu, slModuleType, navLocation, ButtonInfo.ButtonLocation.detailNavBar );
                getInstance().buildToolbar( baseActivity, menu,  slModuleType, navLocation, ButtonInfo.ButtonLocation.detailToolBar );
            }

            // Posted so it runs after the toolbar has laid out its children. Each ImageButton
            // child, such as the navigation icon, and each compound drawable of the action menu
            // items is tinted with the logo bar text colour.
            toolbar.post( new Runnable() {
                public void run()
                {
                    for ( int i = 0; i < toolbar.getChildCount(); i++ ) {
                        View v = toolbar.getChildAt( i );

                        if ( v instanceof ImageButton ) {
                            // Use generic ImageButton
                            Drawable d = ( (ImageButton) v ).getDrawable();
                            if ( d != null ) {
                                d.mutate();
                                d.setColorFilter( logoBarTextColor, PorterDuff.Mode.SRC_ATOP );
                            }
                        } else if ( v instanceof ActionMenuView ) {
                            ActionMenuView actionMenuView = ( (ActionMenuView) v );

                            for ( int j = 0; j < actionMenuView.getChildCount(); j++ ) {

                                final View innerView = actionMenuView.getChildAt( j );

                                if ( innerView instanceof ActionMenuItemView ) {
                                    final ActionMenuItemView actionMenuItemView = (ActionMenuItemView) innerView;
                                    // Each compound drawable is tinted in a further post on the
                                    // ActionMenuView, once more after the menu view itself is laid
                                    // out.
                                    int drawablesCount = actionMenuItemView.getCompoundDrawables().length;
                                    for ( int k = 0; k < drawablesCount; k++ ) {
                                        if ( actionMenuItemView.getCompoundDrawables()[ k ] != null ) {
                                            final int finalK = k;
                                            actionMenuView.post( new Runnable() {
                                                public void run()
                                                {
                                                    actionMenuItemView.getCompoundDrawables()[ finalK ].setColorFilter( logoBarTextColor, PorterDuff.Mode.SRC_ATOP );
                                                }
                                            } );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } );
        }
        catch ( Exception ex ) {
            Log.e( "OnCreateMenuListener", ex.getMessage(), ex );
        }

        return menu != null && menu.size() > 0;
    }

    /**
     * Only acts when the layout has a tab layout. Sets the app icon, scaled to the action bar
     * height, with an empty title; when a company logo image exists it replaces the home icon, and
     * the header wrapper is collapsed.
     */
    private void buildLogo(BaseActivity baseActivity)
    {
        ActionBar actionBar = baseActivity.getSupportActionBar();
        if ( actionBar != null ) {
            TabLayout tabLayout = (TabLayout) baseActivity.findViewById( R.id.tab_layout );
            if ( tabLayout != null ) {
                BitmapDrawable iconDrawable = (BitmapDrawable) ResourcesCompat.getDrawable( baseActivity.getResources(), R.drawable.icon, null );
                // The icon is scaled to the bar height only after the bar has a height; before
                // layout it keeps its original size.
                if ( iconDrawable != null && actionBar.getHeight() > 0 ) {
                    iconDrawable = new BitmapDrawable( baseActivity.getResources(), ImageStatic.scaleBitmap( iconDrawable.getBitmap(), actionBar.getHeight(), false ) );
                }
                actionBar.setIcon( iconDrawable );
                actionBar.setTitle( "" );

                Config config = Session.getInstance().getConfig();
                ArrayList< Modules > validModules = getValidModules( config );

                FrameLayout frameLayout = (FrameLayout) baseActivity.findViewById( R.id.company_logo_wrapper );
                ImageView imageView = (ImageView) baseActivity.findViewById( R.id.company_logo );
                // The logo is shown only when its wrapper, its image view and the bitmap all
                // exist; the home icon and the tab layout bounds are then removed and the wrapper
                // is resized to the navigation pane.
                Bitmap bitmap = ImageStatic.getInstance().getImage( "company_logo@2x.png", baseActivity );
                if ( frameLayout != null && imageView != null && bitmap != null ) {
                    imageView.setImageBitmap( bitmap );
                    frameLayout.setVisibility( View.VISIBLE );
                    View tabLayoutBounds = baseActivity.findViewById( R.id.tab_layout_bounds );
                    actionBar.setDisplayShowHomeEnabled( false );
                    if ( tabLayoutBounds != null ) {
                        tabLayoutBounds.setVisibility( View.GONE );
                    }

                    resizeCompanyLogo( baseActivity );
                }

                View headerWrapper = baseActivity.findViewById( R.id.header_wrapper );
                if ( headerWrapper != null ) {
                    headerWrapper.setVisibility( View.INVISIBLE );
                    // Invisible with height 0, so the header takes no space once the layout is
                    // next measured.
                    headerWrapper.getLayoutParams().height = 0;
                }
                actionBar.show();
            }
        }
    }

    /**
     * Sets the logo wrapper's width to the navigation pane width less twice the toolbar's left
     * content inset; a 400 px pane with a 16 px inset gives 368 px. The wrapper's params must be
     * Toolbar.LayoutParams, so it has to be a direct child of the toolbar.
     */
    private void resizeCompanyLogo(BaseActivity baseActivity)
    {
        Config config = Session.getInstance().getConfig();
        ArrayList< Modules > validModules = getValidModules( config );
        FrameLayout frameLayout = (FrameLayout) baseActivity.findViewById( R.id.company_logo_wrapper );
        if ( frameLayout != null ) {
            LinearLayout navigationPane = (LinearLayout) baseActivity.findViewById( R.id.navigation_pane_container );
            if ( navigationPane != null ) {
                int width = navigationPane.getWidth();
                Toolbar.LayoutParams tblp = (Toolbar.LayoutParams) frameLayout.getLayoutParams();
                ABToolBarView toolbar = (ABToolBarView) baseActivity.findViewById( R.id.toolbar );
                if ( tblp != null && toolbar != null ) {
                    width -= toolbar.getContentInsetLeft() * 2;
                    tblp.width = width;
                    frameLayout.setLayoutParams( tblp );
                }
            }
        }
    }

    /**
     * Adds to the menu the buttons for one location. Candidates are the detail fragment's own
     * buttons first, then the button set's buttons; the set id comes from the current module
     * unless the detail fragment names a non-blank one. Returns false without a current module or
     * location, otherwise whether the menu now has items.
     */
    private boolean buildToolbar(BaseActivity baseActivity, Menu menu, SLModuleType slModuleType, SLNavigationLocation slNavigationLocation, ButtonInfo.ButtonLocation location) throws ABSystemException
    {
        Modules module = Session.getInstance().getCurrentModule();
        if ( module == null || location == null ) {
            return false;
        }

        boolean wideScreen = getInstance().isWideScreen();
        Config config = Session.getInstance().getConfig();
        Settings settings = config.getSettings();
        Map< String, ButtonSet > buttonSettings = settings.getButtonSettings();
        String buttonSetId = module.getButtonSetId();

        // Override button set for detail fragments.
        GenericDetailFragment fragment = (GenericDetailFragment) getDetailFragment( baseActivity );
        if ( fragment != null && fragment.getButtonSetId() != null && fragment.getButtonSetId().trim().length() > 0 ) {
            buttonSetId = fragment.getButtonSetId();
        }

        ArrayList< ButtonInfo > buttonsForMenu = new ArrayList< ButtonInfo >();

        // Scanner fragments get no menu buttons.
        if ( !( fragment instanceof ScannerFragment ) ) {
            if ( fragment != null && fragment.getButtons() != null && fragment.getButtons().size() > 0 ) {
                buttonsForMenu.addAll( fragment.getButtons() );
            }
            // Button set ids are trimmed before lookup, so " main " finds the set stored under
            // "main".
            if ( buttonSetId != null && buttonSetId.trim().length() > 0 && buttonSettings != null && buttonSettings.containsKey( buttonSetId.trim() ) ) {
                ButtonSet buttonSet = buttonSettings.get( buttonSetId.trim() );
                if ( buttonSet != null ) {
                    buttonsForMenu.addAll( buttonSet.getButtonConfiguration() );
                }
            }
        }

        if ( !buttonsForMenu.isEmpty() && menu != null ) {
            // Use buttonsForMenu to generate menu button content.
            for ( ButtonInfo buttonInfo : buttonsForMenu ) {
                if ( buttonInfo == null ) {
                    continue;
                }

                // A button is skipped when its action is unsupported and it has no sub-items, when
                // it has no normal image, or when its location differs from this location's string
                // form; the location comparison ignores case and surrounding spaces.
                if ( !ActionHandler.getInstance().isSupported( buttonInfo.getAction() ) && ( buttonInfo.getItems() == null || buttonInfo.getItems().size() < 1 ) ) {
                    continue;
                } else if ( buttonInfo.getNormalImageName() == null ) {
                    continue;
                } else if ( buttonInfo.getLocation() == null || !buttonInfo.getLocation().trim().equalsIgnoreCase( location + "" ) ) {
                    continue;
                }


                // Previous and next buttons are hidden at the ends of the story list: position 0
                // hides previous, and with 5 stories position 4 hides next.
                if ( "module://previousNote".equalsIgnoreCase( buttonInfo.getAction() ) ) {
                    if ( Session.getInstance().getStoryPosition() == 0 ) {
                        continue;
                    }
                } else if ( "module://nextNote".equalsIgnoreCase( buttonInfo.getAction() ) ) {
                    if ( Session.getInstance().getStoryPosition() == Session.getInstance().getFeedInfo().getStories().size() - 1 ) {
                        continue;
                    }
                } else if ( "module://previousItem".equalsIgnoreCase( buttonInfo.getAction() ) ) {
                    if ( Session.getInstance().getStoryPosition() == 0 ) {
                        continue;
                    }
                } else if ( "module://nextItem".equalsIgnoreCase( buttonInfo.getAction() ) ) {
                    if ( Session.getInstance().getStoryPosition() == Session.getInstance().getFeedInfo().getStories().size() - 1 ) {
                        continue;
                    }
                }

                // Comment viewer buttons are not added to the menu.
                if ( "module://viewComments/tctmdCommentProvider".equalsIgnoreCase( buttonInfo.getAction() ) || "evrorex://viewComments/tctmdCommentProvider".equalsIgnoreCase( buttonInfo.getAction() ) ) {
                    continue;
                }


                // The title is added as configured, without the localisation buildSubMenu applies.
                MenuItem menuItem = menu.add( buttonInfo.getTitle() );

                // The ButtonInfo overload of action2Icon returns 0, so the icon here comes from
                // getIcon.
                int icon = getInstance().action2Icon( baseActivity, buttonInfo );
                if ( icon != 0 ) {
                    menuItem.setIcon( icon );
                } else {
                    BitmapDrawable d = getIcon( baseActivity, module, buttonInfo );
                    menuItem.setIcon( d );
                }

                // With neither IF_ROOM nor ALWAYS set, the item goes into the overflow menu rather
                // than onto the toolbar.
                menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW );
                // Each click handler gets a fresh, empty story model and parameter map along with
                // the button and current module.
                menuItem.setOnMenuItemClickListener( new ToolbarButtonListener( baseActivity, module, buttonInfo, new FeedStoryModel(), new CompactMap< String, Object >() ) );
            }
        }

        return menu != null && menu.size() > 0;
    }

    /**
     * The bookmark toggle button is tinted with its toggled colour when the current story is
     * bookmarked and a toggled colour is set, the audio play/pause button while the audio plays.
     * Every other case uses the normal image colour.
     */
    private BitmapDrawable getIcon(BaseActivity baseActivity, Modules module, ButtonInfo buttonInfo)
    {
        FeedStoryModel story = Session.getInstance().getCurrentStory();

        BitmapDrawable d = new BitmapDrawable( null, ImageStatic.getInstance().getOptimizedImage( buttonInfo.getNormalImageName(), baseActivity ) );
        // The bookmark rule matches the action case-sensitively here, while the play/pause rule
        // ignores case.
        if ( story != null && buttonInfo.getToggledImageColor() != null && buttonInfo.getToggledImageColor().length() > 0 && "evrorex://toggleBookmark".equals( buttonInfo.getAction() ) ) {
            if ( BookmarkHelper.isBookmarked( baseActivity, story, module, BookmarkType.bookmark ) ) {
                int color = ConvertHelper.hexToDecimal( buttonInfo.getToggledImageColor() );
                d.setColorFilter( color, PorterDuff.Mode.SRC_ATOP );
            } else {
                int color = ConvertHelper.hexToDecimal( buttonInfo.getNormalImageColor() );
                d.setColorFilter( color, PorterDuff.Mode.SRC_ATOP );
            }
        } else if ( buttonInfo.getToggledImageColor() != null && buttonInfo.getToggledImageColor().length() > 0 && "module://audioplaypause".equalsIgnoreCase( buttonInfo.getAction() ) && ( (ABApplication) baseActivity.getApplication() ).isMediaPlaying() ) {
            // The play/pause button shows its toggled colour while the audio plays.
            d.setColorFilter( ConvertHelper.hexToDecimal( buttonInfo.getToggledImageColor() ), PorterDuff.Mode.SRC_ATOP );
        } else {
            int color = ConvertHelper.hexToDecimal( buttonInfo.getNormalImageColor() );
            d.setColorFilter( color, PorterDuff.Mode.SRC_ATOP );
        }

        return d;
    }

    /**
     * Fills a submenu from the current module's own button set only; detail fragment buttons and
     * overrides are not used. Titles are localised and every item is shown as an action. Returns
     * whether the menu has items.
     */
    public boolean buildSubMenu(final BaseActivity baseActivity, SubMenu menu, SLNavigationLocation slNavigationLocation, ButtonInfo.ButtonLocation location) throws ABSystemException
    {
        Modules module = Session.getInstance().getCurrentModule();
        if ( module == null || location == null ) {
            return false;
        }

        Config config = Session.getInstance().getConfig();
        Settings settings = config.getSettings();
        Map< String, ButtonSet > buttonSettings = settings.getButtonSettings();

        // Ensure the module has a valid buttonset with buttons, if not then don't
        // add anything to the menu.
        if ( module.getButtonSetId() == null || module.getButtonSetId().trim().length() <= 0 || buttonSettings == null || !buttonSettings.containsKey( module.getButtonSetId().trim() ) ) {
            // Without a usable button set the submenu is left as it is, and the result reports
            // whether it already had items.
            return menu != null ? menu.size() > 0 : false;
        }

        ButtonSet buttonSet = buttonSettings.get( module.getButtonSetId().trim() );

        if ( menu == null ) {
            return false;
        }

        // Use buttonsForMenu to generate menu button content.
        for ( ButtonInfo buttonInfo : buttonSet.getButtonConfiguration() ) {

            // Unlike buildToolbar, no support check is made on the action; only a missing button,
            // image or matching location skips it.
            if ( buttonInfo == null || buttonInfo.getNormalImageName() == null || buttonInfo.getLocation() == null || !buttonInfo.getLocation().trim().equalsIgnoreCase( location + "" ) ) {
                continue;
            }

            // Same end-of-list rules as buildToolbar, written as negations: previous buttons are
            // skipped at position 0, next buttons at the last story.
            if (
                    ( "module://previousNote".equalsIgnoreCase( buttonInfo.getAction() ) && !( Session.getInstance().getStoryPosition() != 0 ) ) ||
                            ( "module://nextNote".equalsIgnoreCase( buttonInfo.getAction() ) && !( Session.getInstance().getStoryPosition() != Session.getInstance().getFeedInfo().getStories().size() - 1 ) ) ||
                            ( "module://previousItem".equalsIgnoreCase( buttonInfo.getAction() ) && !( Session.getInstance().getStoryPosition() != 0 ) ) ||
                            ( "module://nextItem".equalsIgnoreCase( buttonInfo.getAction() ) && !( Session.getInstance().getStoryPosition() != Session.getInstance().getFeedInfo().getStories().size() - 1 ) ) ) {
                continue;
            }

            MenuItem menuItem = menu.add( ConfigHelper.localizeViaMustache( buttonInfo.getTitle() ) );

            int icon = getInstance().action2Icon( baseActivity, buttonInfo );
            if ( icon != 0 ) {
                menuItem.setIcon( icon );
            } else {
                BitmapDrawable d = new BitmapDrawable( null, ImageStatic.getInstance().getOptimizedImage( buttonInfo.getNormalImageName(), baseActivity ) );
                menuItem.setIcon( d );
            }
            menuItem.setOnMenuItemClickListener( new ToolbarButtonListener( baseActivity, module, buttonInfo, new FeedStoryModel(), new CompactMap< String, Object >() ) );
            menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        }

        return menu != null ? menu.size() > 0 : false;
    }

    /**
     * Synchronized on the shared instance, and clickable stays false until the end so selection
     * callbacks fired while building do not open modules. Needs a tab layout and at least two
     * tab-bar modules; the tab layout supplies the selected position and text colours, while the
     * items live on the bottom navigation bar.
     */
    public synchronized void buildModuleTabLayout(final BaseActivity baseActivity, Modules module)
    {
        clickable = false;
        final TabLayout tabLayout = (TabLayout) baseActivity.findViewById( R.id.tab_layout );
        if ( tabLayout == null )
            clickable = true;
        else {
            final Config config = Session.getInstance().getConfig();
            final ArrayList< Modules > validModules = getValidModules( config );

            // With fewer than two tab modules no tab bar is built at all.
            if ( validModules.size() < 2 ) {
                clickable = true;
                return;
            }

            int foregroundColor = ConvertHelper.hexToDecimal( config.getSettings().getTabBarTextColor() );

            int backgroundColor = ConvertHelper.hexToDecimal( config.getSettings().getTabBarColor() );

            final AHBottomNavigation bottomNavigationView = (AHBottomNavigation) baseActivity.findViewById( R.id.bottom_navigation );

            // Active items use the tab bar text colour, inactive ones a darker shade of it, with
            // titles always shown.
            bottomNavigationView.setDefaultBackgroundColor( backgroundColor );
            // change colors
            bottomNavigationView.setAccentColor(foregroundColor);
            bottomNavigationView.setInactiveColor(ConvertHelper.darkerColor(foregroundColor, 0.8f));
            bottomNavigationView.setTitleState( AHBottomNavigation.TitleState.ALWAYS_SHOW );
            bottomNavigationView.setForceTint( true );

            // Get the module that is currently selected in the tablayout.
            Modules selectedModule = null;

            // With no tab selected in the tab layout, the first tab module is taken as selected.
            if ( tabLayout.getSelectedTabPosition() < 0 ) {
                selectedModule = validModules.get( 0 );
            } else {
                selectedModule = validModules.get( tabLayout.getSelectedTabPosition() );
            }

            // Walks up the module's parents to the top; for module C under B under tab module A
            // this yields A, which becomes the selected tab if A is a tab module. A shell module
            // is then remembered under that tab in selectedModules.
            if ( module != null ) {
                // Find the top level module to see if we are a child and need to highlight
                // another tab in the tabgroup.
                Modules parent = module;
                while ( parent.getParent() != null ) {
                    parent = parent.getParent();
                }
                if ( validModules.contains( parent ) ) {
                    selectedModule = parent;
                }
                if ( selectedModule != null && SLModuleType.shell.toString().equalsIgnoreCase( module.getModuleType() ) ) {
                    selectedModules.put( selectedModule, module );
                }
            }

            tabLayout.setTabTextColors( foregroundColor, foregroundColor );
            // Items are added only while the bar is empty, so later calls recolour the bar and
            // update selectedModules but keep the first items and listener.
            if (bottomNavigationView.getItemsCount() == 0) {
                for ( int i = 0; i < validModules.size(); i++ ) {
                    Modules currentModule = validModules.get( i );
                    if ( selectedModule != null && selectedModule.getModuleId() == validModules.get(i).getModuleId() ) {
                    }
                    // Normal lighter font color
                    int buttonColor = foregroundColor;
                    // A module that turns on custom icon styling may give its own icon colour,
                    // falling back to the tab bar text colour.
                    if ( isUseCustomActionColors( currentModule ) ) {
                        // customizeColor
                        buttonColor = ConvertHelper.hexToDecimal( (String) currentModule.getGenericDictionary().get( "customIconColor" ), foregroundColor );
                    }

                    String filename = currentModule.getTabIcon();
                    String filenameActive = currentModule.getTabIconActive();
                    Drawable buttonDrawable;
                    // Without an active icon the tab gets one tinted bitmap; with one it gets a
                    // drawable switching between the normal and active bitmaps, both tinted with
                    // the same colour.
                    if (ConvertHelper.isEmpty(filenameActive)) {
                        buttonDrawable = DrawableHelper.getInstance().getBitmapDrawable(buttonColor, currentModule.getTabIcon());
                    } else {
                        Bitmap normalBmp = ImageStatic.getInstance().getOptimizedIcon(filename, baseActivity);
                        Bitmap activeBmp = ImageStatic.getInstance().getOptimizedIcon(filenameActive, baseActivity);

                        buttonDrawable = new ColorFilterStateDrawable(normalBmp, activeBmp, buttonColor, buttonColor);
                    }
                    // Concatenation turns a null tab title into the text "null".
                    AHBottomNavigationItem item = new AHBottomNavigationItem(currentModule.getTabTitle() + "", buttonDrawable );
                    bottomNavigationView.addItem(item);
                }
                // A tap on a new position opens the shell module stored for that tab, or else the
                // tab module, but only while clickable. Tapping the same tab again reopens the tab
                // module when the session's current module is a different object. Returning true
                // lets the bar mark the tab selected.
                bottomNavigationView.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
                    public boolean onTabSelected(int position, boolean wasSelected)
                    {
                        if ( position != currentSelectedTab ) {
                            Modules activeModule = selectedModules.get( validModules.get( position ) );
                            if ( activeModule == null ) {
                                activeModule = validModules.get( position );
                            }

                            if ( clickable ) {
                                new MenuButtonListener( baseActivity, activeModule ).handleClick( activeModule );
                            }
                            currentSelectedTab = position;
                        } else {
                            // Reselecting a tab whose module is not the current one reopens that module.
                            if ( Session.getInstance().getCurrentModule() != validModules.get( position ) ) {

                                Modules activeModule = validModules.get( position );

                                new MenuButtonListener( baseActivity, activeModule ).handleClick( activeModule );
                                currentSelectedTab = position;
                            } else {
                                currentSelectedTab = position;
                            }
                        }
                        return true;
                    }
                });
            }

            clickable = true;
        }
    }

    /**
     * True only when the module's generic dictionary holds "true", in any case, under
     * "useCustomIconStyling"; a missing dictionary gives false.
     */
    private boolean isUseCustomActionColors( Modules currentModule )
    {
        return currentModule != null && currentModule.getGenericDictionary() != null && "true".equalsIgnoreCase( (String) currentModule.getGenericDictionary().get( "useCustomIconStyling" ) );
    }

    /**
     * Keeps config order and takes only modules flagged as tab-bar modules, a null flag counting
     * as not flagged, that the user is authorised to see.
     */
    private ArrayList< Modules > getValidModules(Config config)
    {
        ArrayList< Modules > validModules = new ArrayList<>();
        for ( Modules module : config.getModules() ) {
            if ( module.getIsTabBarModule() != null && module.getIsTabBarModule() && AuthHelper.isModuleVisibleForAuthorization( module ) ) {
                validModules.add( module );
            }
        }
        return validModules;
    }

    /**
     * Styles the action bar's own tabs: the background comes from the logo bar colour, the tab
     * text follows orientation, and modules with custom styling get their own colours and icons.
     * Tab i is matched with the i-th tab module. It ends by reapplying the toolbar colours.
     */
    public void updateModuleMenu(BaseActivity baseActivity)
    {
        ActionBar actionBar = baseActivity.getSupportActionBar();
        if ( actionBar != null ) {
            boolean wideScreen = ActionBarBuilder.getInstance().isWideScreen();

            Config config = Session.getInstance().getConfig();
            ArrayList< Modules > validModules = getValidModules( config );
            Settings settings = Session.getInstance().getConfig().getSettings();

            ColorDrawable bgDrawable = new ColorDrawable( ConvertHelper.hexToDecimal( settings.getLogoBarColor() ) );


            ViewGroup tabScrollView = null;
            try {
                // The tab strip is read from the action bar's private mTabScrollView field. If
                // reading fails, tabScrollView stays null and the custom tab colouring below is
                // skipped.
                Field scrollViewField = actionBar.getClass().getDeclaredField( "mTabScrollView" );
                scrollViewField.setAccessible( true );
                tabScrollView = (ViewGroup) scrollViewField.get( actionBar );
                if ( tabScrollView != null ) {
                    ( (ABActivity) baseActivity ).setTypeFace( tabScrollView );
                    tabScrollView.setBackgroundDrawable( bgDrawable );
                }

                // The view three levels above the tab strip also gets the bar colour, when that
                // ancestor exists and is a View.
                if ( tabScrollView != null && tabScrollView.getParent() != null && tabScrollView.getParent().getParent() != null && tabScrollView.getParent().getParent().getParent() != null && tabScrollView.getParent().getParent().getParent() instanceof View ) {
                    ( (View) tabScrollView.getParent().getParent().getParent() ).setBackgroundDrawable( bgDrawable );
                }
            }
            catch ( Exception ignore ) {
            }
            int foregroundColor = ConvertHelper.hexToDecimal( settings.getTabBarTextColor() );

            // Runs over the smaller of the module count and the tab count, so a mismatch never
            // indexes past either list.
            for ( int i = 0; i < validModules.size() && i < actionBar.getTabCount(); i++ ) {
                ActionBar.Tab tab = actionBar.getTabAt( i );

                // If we are a landscape view hide the titles on some tablets if that option is selected.
                // and populate them if in any other view.
                if ( ABApplication.isLandscape() ) {
                    // In landscape the title is shown after a tab character, unless the screen is
                    // not wide and the hide-title setting is true; in portrait the text is always
                    // empty.
                    if ( ( !wideScreen && Session.getInstance().getConfig().getSettings().getAndroidHideTabTitle() != null && Session.getInstance().getConfig().getSettings().getAndroidHideTabTitle() ) ) {
                        tab.setText( "" );
                    } else {
                        tab.setText( "\t" + validModules.get( i ).getTabTitle() );
                    }
                } else {
                    tab.setText("");
                }

                //noinspection ConstantConditions
                tab.setContentDescription( validModules.get( i ).getTabTitle() );


                try {
                    if ( isUseCustomActionColors( validModules.get( i ) ) ) {
                        // Relies on the internal tab view hierarchy.
                        if ( tabScrollView!=null && tabScrollView.getChildCount() >= 1 && tabScrollView.getChildAt( 0 ) instanceof ViewGroup ) {
                            ViewGroup tabGroup = (ViewGroup) tabScrollView.getChildAt( 0 );
                            // Custom colours are applied only when the tab group holds a child
                            // view for every tab.
                            if ( tabGroup.getChildCount() >= actionBar.getTabCount() ) {
                                if ( tabGroup.getChildAt( i ) != null ) {
                                    boolean selected = false;
                                    if ( actionBar.getSelectedTab() != null && actionBar.getSelectedTab().getPosition() == i ) {
                                        selected = true;
                                    }
                                    // Background colours for normal and selected tabs fall back to
                                    // the logo bar colour; icon colours below fall back to the tab
                                    // bar text colour.
                                    int bgColor = ConvertHelper.hexToDecimal( (String) validModules.get( i ).getGenericDictionary().get( "customIconBgColor" ), ConvertHelper.hexToDecimal( settings.getLogoBarColor() ) );
                                    int bgSelectedColor = ConvertHelper.hexToDecimal( (String) validModules.get( i ).getGenericDictionary().get( "customIconSelectedBgColor" ), ConvertHelper.hexToDecimal( settings.getLogoBarColor() ) );
                                    if ( selected ) {
                                        tabGroup.getChildAt( i ).setBackgroundDrawable( DrawableHelper.getInstance().getColorSelectedDrawable( bgSelectedColor ) );
                                    } else {
                                        tabGroup.getChildAt( i ).setBackgroundDrawable( DrawableHelper.getInstance().getColorDrawable( bgColor ) );
                                    }

                                    int buttonColor = ConvertHelper.hexToDecimal( (String) validModules.get( i ).getGenericDictionary().get( "customIconColor" ), foregroundColor );
                                    int buttonSelectedColor = ConvertHelper.hexToDecimal( (String) validModules.get( i ).getGenericDictionary().get( "customIconSelectedColor" ), foregroundColor );
                                    String filename = validModules.get(i).getTabIcon();
                                    String filenameActive = validModules.get(i).getTabIconActive();
                                    Drawable buttonDrawable;
                                    // A single tinted bitmap cannot change with selection, so its
                                    // colour is picked here from whether this tab is currently
                                    // selected.
                                    if (ConvertHelper.isEmpty(filenameActive)) {
                                        int iconColor = buttonColor;
                                        if (selected) {
                                            iconColor = buttonSelectedColor;
                                        }

                                        buttonDrawable = DrawableHelper.getInstance().getBitmapDrawable(iconColor, validModules.get(i).getTabIcon());
                                    } else {
                                        Bitmap normalBmp = ImageStatic.getInstance().getOptimizedImage(filename, baseActivity);
                                        Bitmap activeBmp = ImageStatic.getInstance().getOptimizedImage(filenameActive, baseActivity);

                                        buttonDrawable = new ColorFilterStateDrawable(normalBmp, activeBmp, buttonColor, buttonSelectedColor);
                                    }

                                    tab.setIcon(buttonDrawable);

                                    // Padding is in raw pixels, 20 on each side, not scaled by
                                    // density.
                                    float padding = 20f;
                                    View tabView = tabGroup.getChildAt( i );
                                    tabView.setPadding( (int) ( padding ), 0, (int) padding, 0 );
                                }
                            }
                        }
                    }

                }
                catch ( Exception ex ) {
                    Log.e( "colorizeTab", ex.getMessage(), ex );
                }

            }
            getInstance().setToolbarColor( baseActivity );
        }
    }

    /**
     * Sets the drawable as background on the action bar's inner views, found through private
     * fields by name: the container view, the bar view, the tab strip and the tab spinner's popup.
     * A missing field throws and ends that block silently; a second block does the same for the
     * mActionView layout.
     */
    @TargetApi( Build.VERSION_CODES.JELLY_BEAN )
    public void forceColor(BaseActivity baseActivity, ActionBar actionBar, Drawable d)
    {
        // Fix the ActionBar background
        try {
            Field containerViewField = actionBar.getClass().getDeclaredField( "mContainerView" );
            containerViewField.setAccessible( true );
            View containerView = (View) containerViewField.get( actionBar );
            if ( containerView != null ) {
                containerView.setBackground( d );

                // Fix the ActionBarView as well
                Field actionBarViewField = containerView.getClass().getDeclaredField( "mActionBarView" );
                actionBarViewField.setAccessible( true );
                View actionBarView = (View) actionBarViewField.get( containerView );


                if ( actionBarView != null ) {
                    actionBarView.setBackground( d );

                    Field tabScrollViewField = actionBarView.getClass().getDeclaredField( "mTabScrollView" );
                    tabScrollViewField.setAccessible( true );
                    View tabScrollView = (View) tabScrollViewField.get( actionBarView );

                    if ( tabScrollView != null ) {
                        tabScrollView.setBackgroundDrawable( d );

                        Field tabLayoutField = tabScrollView.getClass().getDeclaredField( "mTabLayout" );
                        tabLayoutField.setAccessible( true );
                        LinearLayout tabLayout = (LinearLayout) tabLayoutField.get( tabScrollView );
                        if ( tabLayout != null && tabLayout.getChildCount() > 0 ) {
                            for ( int j = 0; j < tabLayout.getChildCount(); j++ ) {
                                if ( tabLayout.getChildAt( j ) instanceof ViewGroup ) {
                                    ViewGroup tabView = (ViewGroup) tabLayout.getChildAt( j );
                                    for ( int i = 0; i < tabView.getChildCount(); i++ ) {
                                        View child = tabView.getChildAt( 1 );
                                        if ( child instanceof android.widget.TextView ) {
                                            TextView view = (TextView) child;
                                        }
                                    }
                                }
                            }
                        }

                        Field tabSpinnerField = tabScrollView.getClass().getDeclaredField( "mTabSpinner" );
                        tabSpinnerField.setAccessible( true );
                        Spinner tabSpinner = (Spinner) tabSpinnerField.get( tabScrollView );
                        if ( tabSpinner != null ) {
                            Field spinnerPopupField = tabSpinner.getClass().getDeclaredField( "mPopup" );
                            spinnerPopupField.setAccessible( true );
                            ListPopupWindow spinnerPopup = (ListPopupWindow) spinnerPopupField.get( tabSpinner );
                            if ( spinnerPopup != null ) {
                                spinnerPopup.setBackgroundDrawable( d );
                            }
                            if ( tabSpinner.getChildCount() > 0 && tabSpinner.getChildAt( 0 ) instanceof ViewGroup ) {
                                ViewGroup tabView = (ViewGroup) tabSpinner.getChildAt( 0 );
                                for ( int i = 0; i < tabView.getChildCount(); i++ ) {
                                    View child = tabView.getChildAt( 1 );
                                    if ( child instanceof android.widget.TextView ) {
                                    }
                                }
                            }
                        }
                    }
                }
                // The parent of the container view gets match-parent width, wrap-content height
                // and fill gravity. Each check passes when the parent's params class is that
                // LayoutParams class itself or one of its superclasses.
                ViewGroup decorContentViewGroup = (ViewGroup) containerView.getParent();
                if ( decorContentViewGroup != null ) {
                    if ( decorContentViewGroup.getLayoutParams().getClass().isAssignableFrom( LinearLayout.LayoutParams.class ) ) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
                        layoutParams.gravity = Gravity.FILL;
                        decorContentViewGroup.setLayoutParams( layoutParams );
                    }
                    if ( decorContentViewGroup.getLayoutParams().getClass().isAssignableFrom( FrameLayout.LayoutParams.class ) ) {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT );
                        layoutParams.gravity = Gravity.FILL;
                        decorContentViewGroup.setLayoutParams( layoutParams );
                    }
                }

            }
        }
        catch ( Throwable t ) {
        }

        // Fix the legacy action view background as well
        try {

            Field actionViewField = actionBar.getClass().getDeclaredField( "mActionView" );
            actionViewField.setAccessible( true );
            View actionView = (View) actionViewField.get( actionBar );
            if ( actionView != null ) {
                actionView.setBackgroundDrawable( d );

                Field tabScrollViewField = actionView.getClass().getDeclaredField( "mTabScrollView" );
                tabScrollViewField.setAccessible( true );
                View tabScrollView = (View) tabScrollViewField.get( actionView );
                if ( tabScrollView != null ) {
                    tabScrollView.setBackgroundDrawable( d );

                    Field tabSpinnerField = tabScrollView.getClass().getDeclaredField( "mTabSpinner" );
                    tabSpinnerField.setAccessible( true );
                    Spinner spinner = (Spinner) tabSpinnerField.get( tabScrollView );
                    if ( spinner != null ) {
                        // From Jelly Bean the spinner's popup background is set through the public
                        // setter; older versions reach the popup through the private mPopup field.
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                            spinner.setPopupBackgroundDrawable( d );
                        } else {

                            Field spinnerPopupField = spinner.getClass().getDeclaredField( "mPopup" );
                            spinnerPopupField.setAccessible( true );
                            ListPopupWindow spinnerPopup = (ListPopupWindow) spinnerPopupField.get( spinner );
                            spinnerPopup.setBackgroundDrawable( d );
                        }
                    }
                }
            }

        }
        catch ( Throwable t ) {
        }

    }

    /**
     * @param baseActivity The activity this fragment is to be added to.
     * @return null if module is not present that fragment
     */
    public Fragment getNavigationFragment(BaseActivity baseActivity)
    {
        return baseActivity.getSupportFragmentManager().findFragmentById( R.id.navigation_fragment_container );
    }

    /**
     * @param baseActivity The activity this fragment is to be added to.
     * @return null if module is not present that fragment
     */
    public Fragment getPopoverFragment(BaseActivity baseActivity)
    {
        // A popover is found by its dialog tag, not by a container.
        return baseActivity.getSupportFragmentManager().findFragmentByTag( DIALOG_TAG );
    }

    /**
     * @param baseActivity The activity this fragment is to be added to.
     * @return null if module is not present that fragment
     */
    public Fragment getDetailFragment(BaseActivity baseActivity)
    {
        return baseActivity.getSupportFragmentManager().findFragmentById( R.id.detail_fragment_container );
    }

    /**
     * @param baseActivity The activity this fragment is to be added to.
     * @return null if module is not present that fragment
     */
    public Fragment getDetailPopupFragment(BaseActivity baseActivity)
    {
        return baseActivity.getSupportFragmentManager().findFragmentById( R.id.detail_popup_fragment_container );
    }

    /**
     * Pairs the navigation fragment with an empty detail fragment and no callback.
     */
    public void addNavigationFragment(BaseActivity baseActivity, GenericNavigationFragment fragment)
    {
        addNavigationFragment( baseActivity, fragment, new EmptyDetailFragment(), null );
    }

    public void addNavigationFragment(BaseActivity baseActivity, GenericNavigationFragment fragment, GenericFeedListBuilder.OnCallback onCallback)
    {
        addNavigationFragment( baseActivity, fragment, new EmptyDetailFragment(), onCallback );
    }

    public void addNavigationFragment(BaseActivity baseActivity, GenericNavigationFragment fragment, GenericDetailFragment detailFragment)
    {
        addNavigationFragment( baseActivity, fragment, detailFragment, null );
    }

    /**
     * Runs on the UI thread. Replaces the navigation fragment, optionally the detail fragment, and
     * resets the popup column to a hidden empty fragment, in one transaction. The change is added
     * to the back stack only when a navigation fragment was already present; the first one logs a
     * view instead. An EmptyNavigationFragment counts as a detail view for handleOrientation.
     */
    public void addNavigationFragment(final BaseActivity baseActivity, final GenericNavigationFragment fragment, final GenericDetailFragment detailFragment, final GenericFeedListBuilder.OnCallback onCallback)
    {
        baseActivity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                boolean isDetail = false;
                if ( fragment instanceof EmptyNavigationFragment ) {
                    isDetail = true;
                }
                Fragment navFragment = getNavigationFragment( baseActivity );
                boolean prepopulated = navFragment != null;
                // This runs before the commit, so the new fragments build their chrome after it; the
                // columns are decided again from the new fragments once the commit has run.
                handleOrientation( baseActivity, isDetail );
                int containerId = R.id.navigation_fragment_container;
                String tag = NAVIGATION_FRAGMENT;

                // Nothing is committed unless the navigation container exists and the fragment has
                // a layout; handleOrientation and the callback still run.
                if ( baseActivity.findViewById( containerId ) != null && fragment.getLayoutId() > 0 ) {

                    FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    if (navFragment != null) {
                        fragmentTransaction.remove(navFragment);
                    }

                    fragmentTransaction.replace( containerId, fragment, tag );
                    fragmentTransaction.show( fragment );

                    // The detail column is replaced only when a detail fragment with a layout is
                    // given; otherwise the current detail stays.
                    if (detailFragment != null && detailFragment.getLayoutId() > 0) {
                        containerId = R.id.detail_fragment_container;

                        fragmentTransaction.replace( containerId, detailFragment, DETAIL_FRAGMENT );
                        fragmentTransaction.show( detailFragment );
                    }

                    Fragment detailPopupFragment = new EmptyDetailFragment();
                    fragmentTransaction.replace( R.id.detail_popup_fragment_container, detailPopupFragment, DETAIL_POPUP_FRAGMENT );
                    fragmentTransaction.hide( detailPopupFragment );

                    try {
                        if ( prepopulated ) {
                            fragmentTransaction.addToBackStack( tag );
                        } else {
                            fragment.logView();
                        }
                        // May commit after state was saved, at the cost of losing this change if
                        // the activity is restored.
                        fragmentTransaction.commitAllowingStateLoss();
                        // Running the pending transaction now means the following
                        // handleOrientation call sees the new fragments.
                        fragmentManager.executePendingTransactions();
                    } catch (Throwable t) {
                        Log.e( "addNavigationFragment", t.getMessage(), t );
                    }
                }
                handleOrientation( baseActivity, isDetail, false );

                View baseDetailFragmentContainer = baseActivity.findViewById( R.id.detail_fragment_container );

                ActionBar actionBar = baseActivity.getSupportActionBar();
                if ( actionBar != null ) {
                    if ( fragment.getModule() != null && fragment.getModule().getParent() != null ) {
                        actionBar.setDisplayHomeAsUpEnabled( false );
                    } else {
                        actionBar.setDisplayHomeAsUpEnabled( false );
                    }
                }
                // The callback runs last, on the UI thread, after the columns have been decided.
                if (onCallback != null)
                    onCallback.callback();
            }
        } );
    }

    /**
     * Swaps the navigation fragment on the calling thread without a back stack entry and leaves
     * the detail column alone. The commit is only scheduled, so handleOrientation at the end may
     * still see the previous navigation fragment.
     */
    public void replaceNavigationFragment(BaseActivity baseActivity, GenericNavigationFragment fragment)
    {
        int containerId = R.id.navigation_fragment_container;

        if ( baseActivity.findViewById( containerId ) == null )
            return;

        String tag = NAVIGATION_FRAGMENT;
        Fragment navFragment = ActionBarBuilder.getInstance().getNavigationFragment(baseActivity);

        FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (navFragment != null) {
            fragmentTransaction.remove(navFragment);
        }

        fragmentTransaction.replace( containerId, fragment, tag );
        fragmentTransaction.show( fragment );

        try {
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Throwable t) {
            Log.e( "addNavigationFragment", t.getMessage(), t );
        }

        boolean isDetail = false;
        if ( fragment instanceof EmptyNavigationFragment ) {
            isDetail = true;
        }
        handleOrientation( baseActivity, isDetail );
    }

    /**
     * Replaces the detail or popup fragment with an EmptyDetailFragment rather than removing it,
     * then shows the columns as a detail view. Finishing is checked again inside the runnable
     * because it may run later. Plain commit throws after state has been saved; that is logged and
     * the old fragment stays.
     */
    public void removeDetailFragment(final BaseActivity baseActivity, final Boolean isDetailPopupFragment)
    {
        if ( baseActivity.isFinishing() )
            return;

        baseActivity.runOnUiThread( new Runnable() {
            public void run()
            {
                try {
                    if ( baseActivity.isFinishing() )
                        return;

                    int containerId = R.id.detail_fragment_container;
                    String tag = DETAIL_FRAGMENT;
                    if ( isDetailPopupFragment ) {
                        containerId = R.id.detail_popup_fragment_container;
                        tag = DETAIL_POPUP_FRAGMENT;
                    }
                    if ( baseActivity.findViewById( containerId ) != null ) {
                        FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();

                        Fragment fragment = new EmptyDetailFragment();

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace( containerId, fragment, tag );

                        try {
                            fragmentTransaction.commit();
                        }
                        catch ( IllegalStateException ex ) {
                            Log.e( "removeDetailFragment", ex.getMessage(), ex );
                        }
                    }
                    handleOrientation( baseActivity, true );
                }
                catch ( Exception ex ) {
                    Log.e( "removeDetailFragment", ex.getMessage(), ex );
                }
            }
        } );
    }

    public void hideDetailFragment(final BaseActivity baseActivity)
    {
        hideDetailFragment( baseActivity, false );
    }

    /**
     * Hides whatever fragment sits in the detail or popup container and then recomputes the
     * columns; the page view event is sent at once, before the posted hide has run.
     */
    public void hideDetailFragment(final BaseActivity baseActivity, final Boolean isDetailPopupFragment)
    {
        if ( baseActivity.isFinishing() )
            return;

        baseActivity.runOnUiThread( new Runnable() {
            public void run()
            {
                try {
                    if ( baseActivity.isFinishing() )
                        return;

                    int containerId = R.id.detail_fragment_container;
                    if (isDetailPopupFragment) {
                        containerId = R.id.detail_popup_fragment_container;
                    }
                    if ( baseActivity.findViewById( containerId ) != null ) {
                        FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();

                        Fragment fragment = fragmentManager.findFragmentById( containerId );

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        fragmentTransaction.hide( fragment );

                        try {
                            fragmentTransaction.commit();
                        }
                        catch ( IllegalStateException ex ) {
                            Log.e( "hideDetailFragment", ex.getMessage(), ex );
                        }

                    }
                    handleOrientation( baseActivity, true );
                }
                catch ( Exception ex ) {
                    Log.e( "hideDetailFragment", ex.getMessage(), ex );
                }
            }
        } );


        AnalyticsHelper.pageViewEvent( baseActivity );
    }

    /**
     * An empty request uses the default detail container and tag.
     */
    public void addDetailFragment(BaseActivity baseActivity, Fragment fragment)
    {
        RequestInfo emptyRequest = new RequestInfo();
        addDetailFragment( baseActivity, fragment, emptyRequest );
    }

    /**
     * Puts a fragment into the detail container, or into the popup container for a detailpopup
     * request, with fade animations, then updates the columns and may build an interstitial ad. A
     * module route id, when present, replaces the tag in either container.
     */
    public void addDetailFragment(final BaseActivity baseActivity, final Fragment fragment, final RequestInfo requestInfo)
    {
        if ( baseActivity.isFinishing() )
            return;

        baseActivity.runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                try {
                    if ( baseActivity.isFinishing() )
                        return;

                    int containerId = R.id.detail_fragment_container;

                    String tag = DETAIL_FRAGMENT;

                    if ( requestInfo.getNavLocation() == SLNavigationLocation.detailpopup ) {
                        containerId = R.id.detail_popup_fragment_container;
                        tag = DETAIL_POPUP_FRAGMENT;
                    }

                    if ( requestInfo.getModule() != null && requestInfo.getModule().getRouteId() != null && requestInfo.getModule().getRouteId().trim().length() > 0 ) {
                        tag = requestInfo.getModule().getRouteId().trim();
                    }

                    if ( baseActivity.findViewById( containerId ) != null ) {
                        FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations( android.R.anim.fade_in, android.R.anim.fade_out );
                        // With the POP option and a fragment already under this tag, the back
                        // stack is popped down to that entry, which stays, and the new fragment
                        // takes its place without a new entry.
                        if ( requestInfo.containsTransitionOption( SLViewTransitionOption.POP ) && fragmentManager.findFragmentByTag( tag ) != null ) {
                            fragmentManager.popBackStack( tag, 0 );
                            fragmentTransaction.replace( containerId, fragment, tag );
                            fragmentTransaction.show( fragment );
                        } else {
                            // Otherwise the fragment replaces the column, a non-popup request
                            // resets the popup column to a hidden empty fragment, and a back stack
                            // entry is added unless the REPLACE option asks to overwrite the
                            // current entry.
                            fragmentTransaction.replace( containerId, fragment, tag );

                            // Ensure all the other detail_popup_fragments are hidden.
                            if ( requestInfo.getNavLocation() != SLNavigationLocation.detailpopup ) {
                                Fragment detailPopupFragment = new EmptyDetailFragment();
                                fragmentTransaction.replace( R.id.detail_popup_fragment_container, detailPopupFragment, DETAIL_POPUP_FRAGMENT );
                                fragmentTransaction.hide( detailPopupFragment );
                            }

                            fragmentTransaction.show( fragment );
                            if ( !requestInfo.containsTransitionOption( SLViewTransitionOption.REPLACE ) ) {
                                fragmentTransaction.addToBackStack( tag );
                            }
                        }

                        try {
                            fragmentTransaction.commit();
                        }
                        catch ( IllegalStateException ex ) {
                            Log.e( "addDetailFragment", ex.getMessage(), ex );
                        }
                        // A narrow screen shows the detail in place of the list, and the list again
                        // for an empty detail.
                        if ( requestInfo.getNavLocation() != SLNavigationLocation.detailpopup ) {
                            handleOrientation( baseActivity, !( fragment instanceof EmptyDetailFragment ) );
                        }
                    }

                    // Don't show an interstitial on an empty detail fragment.
                    if ( fragment != null && !( fragment instanceof EmptyDetailFragment ) ) {
                        AdHelper.getInstance().buildInterstitial( baseActivity, "detailInterstitial" );
                    }
                }
                catch ( Exception ex ) {
                    Log.e( "addDetailFragment", ex.getMessage(), ex );
                }
            }
        } );


        AnalyticsHelper.pageViewEvent( baseActivity );
    }

    public void addSyncDetailFragment(BaseActivity baseActivity, Fragment fragment)
    {
        addSyncDetailFragment( baseActivity, fragment, false );
    }

    /**
     * Same as addDetailFragment, but on the calling thread, with an unnamed back stack entry, no
     * route id tag or transition options, and the columns always shown as a detail view.
     */
    public void addSyncDetailFragment(BaseActivity baseActivity, Fragment fragment, Boolean isDetailPopupFragment)
    {
        if ( baseActivity.isFinishing() )
            return;

        try {
            if ( baseActivity.isFinishing() )
                return;

            int containerId = R.id.detail_fragment_container;
            String tag = DETAIL_FRAGMENT;

            if (isDetailPopupFragment) {
                containerId = R.id.detail_popup_fragment_container;
                tag = DETAIL_POPUP_FRAGMENT;
            }

            if ( baseActivity.findViewById( containerId ) != null ) {
                FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace( containerId, fragment, tag );
                fragmentTransaction.show( fragment );
                fragmentTransaction.addToBackStack( null );

                try {
                    fragmentTransaction.commit();
                }
                catch ( IllegalStateException ex ) {
                    Log.e( "addDetailFragment", ex.getMessage(), ex );
                }
            }
            handleOrientation( baseActivity, true );

            // Don't show an interstitial on an empty detail fragment.
            if ( fragment != null && !( fragment instanceof EmptyDetailFragment ) ) {
                AdHelper.getInstance().buildInterstitial( baseActivity, "detailInterstitial" );
            }
        }
        catch ( Exception ex ) {
            Log.e( "addDetailFragment", ex.getMessage(), ex );
        }

        AnalyticsHelper.pageViewEvent( baseActivity );
    }

    /**
     * Dismisses any current popover, then shows the new one. A DialogFragment is shown through its
     * own show call under the dialog tag; the outer transaction removes a remaining previous
     * dialog and adds a back stack entry.
     */
    public void addPopoverFragment(BaseActivity baseActivity, Fragment fragment)
    {
        dismissPopoverFragment( baseActivity );

        FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag( DIALOG_TAG );
        if ( prev != null ) {
            fragmentTransaction.remove( prev );
        }
        fragmentTransaction.addToBackStack( null );

        // Create and show the dialog.
        if ( fragment instanceof DialogFragment ) {
            DialogFragment pop = (DialogFragment) fragment;
            pop.show( fragmentManager, DIALOG_TAG );
        } else {
            fragmentTransaction.show( fragment );
        }

        fragmentTransaction.commit();
    }

    /**
     * Removes the fragment under the dialog tag, if one exists, with a plain commit.
     */
    public void dismissPopoverFragment(BaseActivity baseActivity)
    {
        Fragment fragment = getPopoverFragment( baseActivity );
        if ( fragment != null ) {
            FragmentTransaction transaction = baseActivity.getSupportFragmentManager().beginTransaction();
            transaction.remove( fragment );
            transaction.commit();
        }
    }

    /**
     * Hides or shows the tabs and back button on the action bar depending on
     * orientation and layout.
     *
     * @param baseActivity The activity this fragment is to be added to.
     * @param detail       Whether the detail column is requested.
     */
    public void handleOrientation(final BaseActivity baseActivity, boolean detail)
    {
        handleOrientation( baseActivity, detail, true );
    }

    /** As above; without chrome only the columns are shown or hidden, and the fragments are left as they are. */
    public void handleOrientation(final BaseActivity baseActivity, boolean detail, boolean chrome)
    {
        View navContainer = baseActivity.findViewById( R.id.navigation_pane_container );
        View detailContainer = baseActivity.findViewById( R.id.detail_fragment_container );
        View detailPopupContainer = baseActivity.findViewById( R.id.detail_popup_fragment_container );

        try {
            Fragment detailFragment = ActionBarBuilder.getInstance().getDetailFragment( baseActivity );
            Fragment navFragment = ActionBarBuilder.getInstance().getNavigationFragment( baseActivity );

            Fragment detailPopupFragment = ActionBarBuilder.getInstance().getDetailPopupFragment( baseActivity );

            // Only the detail container's first child stays visible; any later children are set to
            // GONE.
            if ( detailContainer != null && ( (ViewGroup) detailContainer ).getChildCount() > 1 ) {
                for ( int i = 1; i < ( (ViewGroup) detailContainer ).getChildCount(); i++ ) {
                    ( (ViewGroup) detailContainer ).getChildAt( i ).setVisibility( View.GONE );
                }
            }

            boolean wideScreen = isWideScreen();

            /*
             * Decide which columns to show.
             */
            boolean emptyNav = false;
            // An empty navigation fragment or a full-screen detail hides the navigation column. A
            // full-screen navigation fragment hides navigation when a real detail is present and
            // hides the detail otherwise. A missing or empty popup fragment counts as empty.
            boolean emptyDetail = false;
            boolean emptyDetailPopup = false;
            if ( navFragment != null && navFragment instanceof EmptyNavigationFragment ) {
                emptyNav = true;
            }
            if ( detailFragment != null && detailFragment instanceof GenericDetailFragment && ( (GenericDetailFragment) detailFragment ).isFullScreen() ) {
                emptyNav = true;
            }
            if ( navFragment != null && navFragment instanceof GenericNavigationFragment && ( (GenericNavigationFragment) navFragment ).isFullScreen() ) {
                if ( detailFragment != null && !( detailFragment instanceof EmptyDetailFragment ) ) {
                    emptyNav = true;
                } else {
                    emptyDetail = true;
                }
            }
            if ( detailPopupFragment == null || detailPopupFragment instanceof EmptyDetailFragment ) {
                emptyDetailPopup = true;
            }

            Boolean isNavVisible = false;
            Boolean isDetailVisible = false;
            Boolean isDetailPopupVisible = false;
            // On a wide screen the navigation column shows unless hidden, and the detail column
            // shows unless empty; a non-empty popup takes the detail column's place. For example,
            // a normal list, a real detail and a real popup give navigation and popup visible,
            // detail gone.
            if ( wideScreen ) {

                isNavVisible = !emptyNav;

                if ( emptyDetail ) {
                    isDetailVisible = false;
                } else if ( emptyDetailPopup ) {
                    isDetailVisible = true;
                    isDetailPopupVisible = false;
                } else {
                    isDetailVisible = false;
                    isDetailPopupVisible = true;
                }
            } else {
                // Show either the detail or the nav.
                if ( detail || emptyNav ) {
                    isDetailVisible = true;
                    if ( !emptyDetailPopup ) {
                        isDetailVisible = false;
                        isDetailPopupVisible = true;
                    }
                } else {
                    isNavVisible = true;
                }
            }

            /*
             * Show/hide nav column as needed.
             */
            if ( navContainer != null ) {
                navContainer.setVisibility( isNavVisible ? View.VISIBLE : View.GONE );
            }

            /*
             * Populate detail column as needed.
             */
            if ( detailContainer != null ) {
                detailContainer.setVisibility( isDetailVisible ? View.VISIBLE : View.GONE );
            }

            /*
             * Populate detail popup column as needed.
             */
            if ( detailPopupContainer != null ) {
                detailPopupContainer.setVisibility( isDetailPopupVisible ? View.VISIBLE : View.GONE );
            }

            if ( navContainer != null && detailContainer != null ) {
                if ( navContainer.getVisibility() == View.VISIBLE && detailContainer.getVisibility() == View.VISIBLE ) {
                    Log.d( "orientation", "Both views are visible." );
                }
            }
            // Title and subheading come from the navigation fragment's module, or from the module
            // field when it has none.
            Modules currentModule = null;

            if ( navFragment != null && navFragment instanceof GenericNavigationFragment && ( (GenericNavigationFragment) navFragment ).getModule() != null ) {
                currentModule = ( (GenericNavigationFragment) navFragment ).getModule();
            }

            if ( currentModule == null ) {
                currentModule = module;
            }

            final String tabTitle = currentModule.getTabTitle();
            final String subHeadingTitle = currentModule.getSubHeading();

            // runOnUiThread runs the block at once when already on the UI thread. ChromeBuilder
            // gets the module field with the detail or list location and is followed by a logo
            // resize, since the navigation pane width may have changed.
            if ( chrome ) baseActivity.runOnUiThread( new Runnable() {
                public void run()
                {
                    ChromeBuilder.getInstance().build( baseActivity, module, detail ? SLNavigationLocation.detail : SLNavigationLocation.list, tabTitle, true, subHeadingTitle );
                    resizeCompanyLogo( baseActivity );
                }
            } );

            if ( baseActivity.getSupportActionBar() != null ) {
                baseActivity.getSupportActionBar().show();
            }

            if ( chrome && navFragment != null && navFragment instanceof GenericNavigationFragment && ( (GenericNavigationFragment) navFragment ).getModule() != null ) {
                ( (GenericNavigationFragment) navFragment ).handleOrientation();
            }
        }
        catch ( Exception ex ) {
            Log.e( "handleOrientation", ex.getMessage(), ex );
        }
    }

    /**
     * Handles the transition from nav to detail column when clicking a row in
     * the nav column while in portrait but not widescreen.
     *
     * @param baseActivity The activity this fragment is to be added to.
     */
    public void triggerDetail(BaseActivity baseActivity)
    {
        View navContainer = baseActivity.findViewById( R.id.navigation_pane_container );
        View detailContainer = baseActivity.findViewById( R.id.detail_fragment_container );

        boolean wideScreen = isWideScreen();
        if ( !wideScreen ) {
            FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if ( navContainer != null ) {
                navContainer.setVisibility( View.GONE );
            }

            if ( detailContainer != null ) {
                detailContainer.setVisibility( View.VISIBLE );
            }
            fragmentTransaction.addToBackStack( "detailview" );
            fragmentTransaction.commit();
        }
    }

    /**
     * True only in portrait with the navigation column visible, the detail column gone, and a
     * screen size above 6 as reported by ABApplication.getScreenSize.
     */
    public boolean isWidePortrait(BaseActivity baseActivity)
    {
        View navContainer = baseActivity.findViewById( R.id.navigation_pane_container );
        View detailContainer = baseActivity.findViewById( R.id.detail_fragment_container );

        boolean onlyNavShown = navContainer != null && detailContainer != null && navContainer.getVisibility() == View.VISIBLE && detailContainer.getVisibility() == View.GONE ? true : false;
        return ( ABApplication.isPortrait() && onlyNavShown && ABApplication.getScreenSize() > 6.f );
    }

    /**
     * @return a boolean on if we're running on a tablet mode
     */
    public boolean isWideScreen()
    {
        // Wide means large in landscape, xlarge in any orientation, or any landscape screen above
        // 300 dpi. A normal-size 420 dpi phone counts as wide in landscape but not in portrait; a
        // large tablet in portrait does not.
        Configuration config = Session.getInstance().getApplicationContext().getResources().getConfiguration();

        int orientation = config.orientation;
        int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if ( ( orientation == Configuration.ORIENTATION_LANDSCAPE && screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ) || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ) {
            return true;
        } else if ( orientation == Configuration.ORIENTATION_LANDSCAPE && Session.getInstance().getApplicationContext().getResources().getDisplayMetrics().densityDpi > 300 ) {
            // High-density devices in landscape also count as wide.
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return a boolean on if we're running on a tablet mode
     */
    public boolean isLargeScreen()
    {
        // True for any landscape screen and for large or xlarge screens in any orientation.
        Configuration config = Session.getInstance().getApplicationContext().getResources().getConfiguration();

        int orientation = config.orientation;
        int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if ( orientation == Configuration.ORIENTATION_LANDSCAPE || screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE )
            return true;
        return false;
    }

    public boolean isEmbedTabs()
    {
        // Same as isLargeScreen, and also true in portrait above 300 dpi.
        Configuration config = Session.getInstance().getApplicationContext().getResources().getConfiguration();

        int orientation = config.orientation;
        int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if ( orientation == Configuration.ORIENTATION_LANDSCAPE || screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ) {
            return true;
        } else if ( orientation == Configuration.ORIENTATION_PORTRAIT && Session.getInstance().getApplicationContext().getResources().getDisplayMetrics().densityDpi > 300 ) {
            // High-density devices in portrait also embed the tabs.
            return true;
        }
        return false;
    }

    /**
     * higher level function to determine if showing detail view
     *
     * @param requestInfo The original request object
     * @return Does request indicate it is for rendering a detail view.
     */
    public boolean isDetailView(RequestInfo requestInfo, SLModuleType slModuleType)
    {
        // A detail location counts as a detail view only for the listed feed, bookmark, notes, web
        // page, PDF and map module types; form viewers never do. A list location is never a detail
        // view.
        boolean detailView = false;
        if ( requestInfo.getNavLocation().equals( SLNavigationLocation.detail ) ) {
            if ( slModuleType == SLModuleType.genericfeed || slModuleType == SLModuleType.feedsearch || slModuleType == SLModuleType.bookmarks || slModuleType == SLModuleType.notes || slModuleType == SLModuleType.webpage || slModuleType == SLModuleType.pdfviewer || slModuleType == SLModuleType.earthmap ) {
                detailView = true;
            }
        }
        if ( slModuleType == SLModuleType.formviewer ) {
            detailView = false;
        }
        return detailView;
    }

    public int action2Icon(BaseActivity baseActivity, ButtonInfo buttonInfo)
    {
        return 0;
    }

    public int action2Icon(BaseActivity baseActivity, String action)
    {
        int menuIcon = 0;

        if ( action == null || action.trim().length() == 0 ) {
            return menuIcon;
        }

        if ( "module://refreshFeed".equalsIgnoreCase( action ) ) {
            menuIcon = R.drawable.navigation_refresh;
        } else if ( "module://launchFeedSliderConfig".equalsIgnoreCase( action ) ) {
            menuIcon = R.drawable.ic_menu_settings;
        } else if ( "evrorex://sharearticle".equalsIgnoreCase( action ) ) {
            menuIcon = android.R.drawable.ic_menu_share;
        } else if ( "evrorex://toggleBookmark".equalsIgnoreCase( action ) || "module://toggleBookmark".equalsIgnoreCase( action ) ) {
            FeedStoryModel story = Session.getInstance().getCurrentStory();
            Modules module = Session.getInstance().getCurrentModule();
            menuIcon = BookmarkHelper.isBookmarked( baseActivity, story, module, BookmarkType.bookmark ) ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off;
        } else if ( action.toLowerCase().contains( "evrorex://createNote/notes".toLowerCase() ) ) {
            menuIcon = R.drawable.content_edit;
        } else if ( action.toLowerCase().contains( "module://newNote".toLowerCase() ) ) {
            menuIcon = android.R.drawable.ic_menu_add;
        }

        return menuIcon;
    }

    public void refreshMenu(BaseActivity baseActivity)
    {
        if (baseActivity != null) {
            // Asks the activity to recreate its options menu.
            baseActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Tells whether a visible, non-empty detail fragment is shown.
     * Form viewer modules never count as detail.
     *
     * @param baseActivity  The activity this fragment is to be added to.
     * @return boolean
     */
    @TargetApi( Build.VERSION_CODES.HONEYCOMB )
    public boolean isDetail(BaseActivity baseActivity)
    {
        boolean detail = false;
        if ( baseActivity != null ) {
            FragmentManager fragmentManager = baseActivity.getSupportFragmentManager();
            int containerId = R.id.detail_fragment_container;

            Fragment detailFragment = fragmentManager.findFragmentById( containerId );
            // Counts only a visible fragment that is not an EmptyDetailFragment.
            detail = detailFragment != null && detailFragment.isVisible() && !( detailFragment instanceof EmptyDetailFragment ) ? true : false;

            if ( detailFragment != null && detailFragment instanceof GenericFragment && ( (GenericFragment) detailFragment ).getModule() != null ) {
                // Form Builder case
                if ( SLModuleType.formviewer.toString().equalsIgnoreCase( ( (GenericFragment) detailFragment ).getModule().getModuleType() ) ) {
                    detail = false;
                }
            }
        }
        return detail;
    }

    /**
     * Shows and returns the version name, a dot, and the svn_revision string resource, such as
     * "2.4.118" for version "2.4" and resource "118". If anything fails the toast is skipped and
     * the text built so far, possibly empty, is returned.
     */
    public String displayAppVer(Context context)
    {
        String appVer = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
            if ( packageInfo != null ) {
                appVer = packageInfo.versionName.trim();
            }
            appVer += "." + context.getResources().getString( R.string.svn_revision );

            NotificationHelper.shortToast( appVer );
        }
        catch ( Exception ex ) {
        }
        return appVer;
    }

    /**
     * This function is only used for the tabs
     *
     * @return the module
     */
    public Modules getModule()
    {
        return module;
    }

    /**
     * This function is only used for the tabs
     *
     * @param module The module
     */
    public void setModule(Modules module)
    {
        this.module = module;
    }

    public void toggleFullScreen(final BaseActivity baseActivity)
    {
        ActionBar actionBar = baseActivity.getSupportActionBar();

        // A showing bar means the screen is not yet full screen, so this call enters full screen;
        // otherwise it leaves it.
        forceFullScreen( baseActivity, actionBar.isShowing() );
    }

    /**
     * Entering full screen hides the bar, the navigation column and the bottom ad. Leaving shows
     * the bar, recomputes the columns as a detail view and restores the ad.
     */
    public void forceFullScreen(BaseActivity baseActivity, boolean fullScreen)
    {
        ActionBar actionBar = baseActivity.getSupportActionBar();

        View navContainer = baseActivity.findViewById( R.id.navigation_pane_container );

        if ( fullScreen ) {
            actionBar.hide();
            if ( navContainer != null ) {
                navContainer.setVisibility( View.GONE );
            }
            hideBottomBannerAd(baseActivity);
        } else {
            actionBar.show();
            handleOrientation( baseActivity, true );
            showBottomBannerAd(baseActivity);
        }
    }

    public void hide(BaseActivity baseActivity)
    {
        try {
            // Records the choice on the activity first, so setToolbarColor will not show the bar
            // again; errors while hiding are ignored.
            baseActivity.setShowActionBar( false );
            ActionBar actionBar = baseActivity.getSupportActionBar();
            if ( actionBar != null ) {
                actionBar.hide();
            }
        }
        catch ( Throwable t ) {
            // action bar probably didn't initialize
        }
    }

    /**
     * Internal helper that collapses the bottom banner ad.
     *
     * @param baseActivity The activity this fragment is to be added to.
     */
    private void hideBottomBannerAd(BaseActivity baseActivity)
    {
        // Height 0 as well as INVISIBLE, so the ad stops taking space instead of leaving an empty
        // gap.
        final View adContainer = baseActivity.findViewById( R.id.ad_container );
        adContainer.setVisibility( View.INVISIBLE );
        ViewGroup.LayoutParams params = adContainer.getLayoutParams();
        params.height = 0;
        adContainer.setLayoutParams( params );
    }

    /**
     * Internal helper that settles the bottom ad.
     *
     * @param baseActivity The activity this fragment is to be added to.
     */
    private void showBottomBannerAd(final BaseActivity baseActivity)
    {
        final View adContainer = baseActivity.findViewById( R.id.ad_container );
        ViewGroup.LayoutParams params = adContainer.getLayoutParams();
        // Undoes hideBottomBannerAd by restoring wrap-content height and visibility, then rebuilds
        // the banner 200 ms later for the detail or unknown location, depending on isDetail at
        // that time.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        adContainer.setLayoutParams( params );
        adContainer.setVisibility( View.VISIBLE );

        // Rebuild the bottom banner after a short delay.
        adContainer.postDelayed( new Runnable() {
            public void run()
            {
                try {
                    SLNavigationLocation location = ActionBarBuilder.getInstance().isDetail( baseActivity ) ? SLNavigationLocation.detail : SLNavigationLocation.unknown;
                    AdBarBuilder.getInstance().buildBottomBanner( baseActivity, location );
                }
                catch ( Exception ex ) {
                    Log.e( "toggleFullScreen", ex.getMessage(), ex );
                }
            }
        }, 200 );
    }

    /**
     * Null until buildOverflowMenu has shown a search item.
     */
    public SearchView getSearchWidget()
    {
        return searchWidget;
    }

    public void refreshBookmarkFragments(BaseActivity baseActivity)
    {
        // Repopulates the navigation fragment only when it is a bookmark list; other navigation
        // fragments are left alone.
        GenericNavigationFragment navigationFragment = (GenericNavigationFragment) baseActivity.getSupportFragmentManager().findFragmentByTag( NAVIGATION_FRAGMENT );
        if ( navigationFragment != null && navigationFragment instanceof GenericNavigationBookmarkFragment ) {
            try {
                navigationFragment.populate( null );
            }
            catch ( ABSystemException e ) {
                Log.e( "refreshBookmarkFragment", e.getMessage(), e );
            }
        }
    }

    public void reloadDetailFragment(BaseActivity baseActivity)
    {
        // Found by its container, since a detail fragment is tagged with its module's route id when
        // it has one.
        Fragment detailFragment = getDetailFragment( baseActivity );
        if ( detailFragment != null && detailFragment instanceof GenericDetailFragment ) {
            ( (GenericDetailFragment) detailFragment ).reload();
        }
    }
}
