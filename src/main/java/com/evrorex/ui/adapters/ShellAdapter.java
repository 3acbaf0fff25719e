/*
 * Builds the rows and grid cells of a shell menu from a parent module's visible sub-modules, for a
 * list layout or a springboard-style icon grid. The constructor filters the sub-modules and, for
 * lists, groups them by shell category; after that, subModules, categories and groupedModules line
 * up with one another and are read by the view methods. getCategoryView draws a header for each
 * category and getListItemView builds one item: a template row or a plain row or grid cell, plus a
 * click handler that runs the login/logout flow or opens the module. For grid cells it draws a
 * shaped, tinted icon sized from the container width, the column count and the screen density.
 * measureItems pre-measures one grid item layout against a fixed column width.
 */
package com.evrorex.ui.adapters;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.config.transfer.enums.ShellType;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.builders.LabelBuilder;
import com.evrorex.ui.builders.TemplateBuilder;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.views.ABWebViewClient;
import com.evrorex.ui.views.ColorFilterStateDrawable;
import com.evrorex.ui.views.ShellGridView;
import com.evrorex.ui.views.ShellGridViewItemLayout;

import java.util.ArrayList;
import java.util.List;

public class ShellAdapter extends CategorizedAdapter {

  /**
   * Activity used for inflating views, display metrics, window width and navigation requests from
   * the click handlers.
   */
  private BaseActivity baseActivity = null;
  /**
   * Visible sub-modules; in list mode the constructor replaces this with the category-ordered
   * list, so getItem indexes that order.
   */
  private List<Modules> subModules = null;
  private Modules module;
  private ShellGridView shellGrid;
  /**
   * Row count reported to the list: modules plus one header per category when categories are
   * enabled, otherwise modules only.
   */
  private int listSize = 0;
  private View parent;
    
  /**
   * Distinct category names in first-seen order; index i here matches index i in groupedModules.
   */
  private ArrayList<String> categories = new ArrayList<String>();
  private boolean isCategoriesEnabled = false;
  private List<List<Modules>> groupedModules = new ArrayList<List<Modules>>();

  /**
   * Column count; a value of 0 is replaced by 3 the first time getListItemView runs, and stays 3
   * after that.
   */
  private int gridSize = 1;
  private boolean isGridView = false;
  /**
   * True only for the customgrid shell type, which lets a sub-module's "gridIcon" entry replace
   * its tab icon.
   */
  private boolean isCustomGridView = false;
  
  /**
   * The module passed in is the parent whose sub-modules become the items, and its dictionary
   * supplies the grid settings. Example in list mode: sub-modules A("News"), B(null), C("Sports"),
   * D("News"). If B inherits "News", categories becomes [News, Sports], groupedModules becomes
   * [[A,B,D],[C]], subModules becomes A,B,D,C and listSize is 4 + 2 = 6.
   */
  public ShellAdapter(BaseActivity activity, Modules module, View parent, ShellGridView shellGrid) {
    super();
    
    this.baseActivity = activity;
    this.parent = parent;
    this.module = module;
    this.subModules = populateSubModules(this.module);
    this.isGridView = module.isShellGridView();
    this.isCustomGridView = module.getShellType() == ShellType.customgrid ? true : false;
    this.gridSize = this.module.getGridSize();
    this.shellGrid = shellGrid;
    
    if(!isGridView) {
      // check if any categories exist
      String lastShellCategory = "";
      for(Modules subModule: this.subModules) {
        // a module without a category inherits the previous one
        if(subModule.getShellCategory() == null) {
          subModule.setShellCategory(lastShellCategory);
        }
        // Any module whose category is non-null after the inheritance step turns categories on and
        // adds its name once.
        if(subModule.getShellCategory() != null) {
          lastShellCategory = subModule.getShellCategory();
          isCategoriesEnabled = true;
          if(!categories.contains(subModule.getShellCategory()))
            categories.add(subModule.getShellCategory());
        }
      }

      // sort items grouped by category
      ArrayList<Modules> arrangedModules = new ArrayList<Modules>();
      // Each pass walks the whole module list, so modules within a category keep their original
      // relative order.
      for(String cat: categories) {
        List<Modules> categorizedModules = new ArrayList<Modules>();
        for(Modules subModule: subModules) {
          // check if module exists in this category
          if(subModule.getShellCategory() != null && subModule.getShellCategory().equals(cat)) {
            categorizedModules.add(subModule);
            arrangedModules.add(subModule);
          }
        }
        // Adds a group for every category, even an empty one, so groupedModules stays parallel to
        // categories.
        groupedModules.add(categorizedModules);
      }
      // A module whose category is still null matches no category and is left out of the rebuilt
      // list.
      subModules = arrangedModules;
    }

    listSize = isCategoriesEnabled ? subModules.size() + categories.size() : subModules.size();
  }

  /**
   * Counts header rows too when categories are on, so it can exceed the number of modules.
   */
  @Override
  public int getCount() {
    return listSize;
  }

  /**
   * Indexes only the module list, with no header rows counted; a position at or beyond the module
   * count throws IndexOutOfBoundsException.
   */
  @Override
  public Modules getItem(int position) {
    return subModules.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public boolean isCategoriesEnabled() { 
    return isCategoriesEnabled; 
  }

  /**
   * categoryPosition indexes groupedModules; the result is how many modules sit under that header.
   */
  public int itemsInSection(int categoryPosition) {
    return groupedModules.get(categoryPosition).size();
  }
  
  /**
   * show a divider for a category
   */
  public View getCategoryView(View convertView, int position) {
    // clean up views before reusing
    if(convertView != null && convertView instanceof ViewGroup) {
      ((ViewGroup)convertView).removeAllViews();
    }

    ViewGroup divider;
    Settings settings = Session.getInstance().getConfig().getSettings();
    // position indexes categories. A blank or whitespace-only name gets an empty LinearLayout
    // instead of a styled heading.
    if(categories.get(position) != null && categories.get(position).trim().length() > 0) {
      divider = (ViewGroup) View.inflate(baseActivity, R.layout.sub_heading, null);
      divider.setBackgroundDrawable(new ColorDrawable(ConvertHelper.hexToDecimal(settings.getHeadingColor())));

      TextView textView = (TextView) divider.findViewById(R.id.subheading);
      if(textView != null) {
        textView.setTextColor(ConvertHelper.hexToDecimal(settings.getHeadingTextColor()));
      
        String text = "";
        if(position < categories.size()){
          text = categories.get(position);
          text = ConfigHelper.localize(text);
        }
        textView.setText(text);
        Typeface typeface = ABActivity.getTypeFace();
        if(typeface != null){
              textView.setTypeface(typeface);
        }
      }
    } else {
      divider = new LinearLayout(baseActivity);
    }
    return divider;
  }

  /**
   * Ratio of the available width to a 320-unit base, or a 480-unit base for grid shells in
   * landscape on a non-wide screen. Example: 720 px wide in portrait gives 720 / 320 = 2.25. The
   * navigation fragment's width replaces the window width only when the fragment has a view whose
   * width is positive.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static float getScale(BaseActivity baseActivity, Modules module) {

    int vW = baseActivity.getWindow().getDecorView().getWidth();

    Fragment listFragment = ActionBarBuilder.getInstance().getNavigationFragment(baseActivity);

    if(listFragment != null && listFragment.getView() != null && listFragment.getView().getWidth() > 0) {
      vW = listFragment.getView().getWidth();
    }

    boolean wideScreen = ActionBarBuilder.getInstance().isWideScreen();
    
    // special check for landscape mode
    boolean gridView = module.isShellGridView();
    if(gridView && ABApplication.isLandscape() && !wideScreen) {
      return vW * 1.0f /480f;
    } else {
      return vW * 1.0f /320f;  
    }
  }

  /**
   * Starts from the decor view's width, and uses the navigation fragment's view width instead
   * whenever that fragment has a view.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static int getContainerWidth(BaseActivity baseActivity) {
    int vW = baseActivity.getWindow().getDecorView().getWidth();

    Fragment listFragment = ActionBarBuilder.getInstance().getNavigationFragment(baseActivity);
    if(listFragment != null && listFragment.getView() != null){
      vW = listFragment.getView().getWidth();
    }
    return vW;
  }

  /**
   * Builds one item for the module at position. catPosition is not read here. Removing the
   * recycled view's children does not make it the result; a new view is always inflated or built.
   */
  @SuppressWarnings("deprecation")
  public View getListItemView(View convertView, int position, int catPosition) {
    // fall back to three columns when no grid size is set
    if(gridSize == 0)
      gridSize = 3;

    // clean up views before reusing
    if(convertView != null && convertView instanceof ViewGroup) {
      ((ViewGroup)convertView).removeAllViews();
    }

    // Reads the category-ordered module list, so position must already exclude header rows.
    Modules subModule = getItem(position);
    
    Settings settings = Session.getInstance().getConfig().getSettings();

    // user has selected a template, this is a special setting
    boolean templateView = false;
    
    View v;
    boolean templateShell = this.module.isTemplateShell();
    // Only list-style template shells use the template row; grid shells always inflate
    // shell_grid_item.
    if(!isGridView && templateShell) {
      int templateId = this.module.getTemplateId();
      SLTemplateModel templateModel = Session.getInstance().getConfig().getTemplates().get(templateId);
      
      FeedStoryModel story = new FeedStoryModel();
      story.setData(new CompactMap<String, Object>());
      story.getData().putAll(subModule.getTemplateVariables());
      
      // A row that falls back to the plain layout gets the styling and icon below.
      templateView = true;
      
      // If building the row throws ABSystemException, the plain layout is inflated and
      // templateView is reset so that the default styling and icon below are still applied.
      try {
        v = TemplateBuilder.getInstance().buildCustomRow(null, baseActivity, templateModel, story, this.module, parent);
      } catch(ABSystemException e) {
        v = View.inflate(baseActivity, isGridView ? R.layout.shell_grid_item : R.layout.shell_row, null);
        templateView = false;
      }
    } else {
      v = View.inflate(baseActivity, isGridView ? R.layout.shell_grid_item : R.layout.shell_row, null);  
    }

    // Turns off the system click sound; the click handler plays the app's own menu cue instead.
    v.setSoundEffectsEnabled(false);

    // Set click events for item.
    if(subModule.getRequiresAuth() != null && subModule.getRequiresAuth() && Session.getInstance().getConfig().getSettings().getAuthEnabled() != null && Session.getInstance().getConfig().getSettings().getAuthEnabled()) {
      // When both the item and the global settings require auth, AuthHelper wires up the view, and
      // the local click listener below is not attached.
      ABWebViewClient.clearOffsets();
      AuthHelper.routeAuth(baseActivity, v, subModule);
    } else {
    
      // Runs at click time, so login state is checked when the user taps, not when the row was
      // built.
      v.setOnClickListener(new View.OnClickListener(){        
        @Override
        public void onClick(View v) {
                  ABWebViewClient.clearOffsets();

                  ((ABApplication)baseActivity.getApplication()).playContextMedia("UI_MENU_SIDE_SELECT");
                  
                  // an auth shell item toggles between login and logout
                  if("auth".equalsIgnoreCase(subModule.getModuleType()) == true) {
                      
                      // For a logged-in user, a tap logs out; otherwise the user is sent to the
                      // login screen.
                      if(AuthHelper.isLoggedIn()) {
                          
                          AuthHelper.logout(baseActivity, subModule);
                          
                          // determine what to display after logging out
                          Modules nextModule = module;
                          // If "onLogOutSwitchToRoute" is absent, the parent shell module is
                          // requested again after logout.
                          if(subModule.getGenericDictionary().containsKey("onLogOutSwitchToRoute")) {
                              String logoutRouteId = (String) subModule.getGenericDictionary().get("onLogOutSwitchToRoute");
                              nextModule = Session.getInstance().getModuleByRouteId(logoutRouteId);
                          }
                          
                          // Setting this adapter on the shell list again rebuilds its rows, so
                          // titles such as the "authedTitle" entry reflect the logged-out state.
                          ListView mListView = (ListView)(baseActivity.findViewById(R.id.shell_ListView));
                          if(mListView != null) mListView.setAdapter(ShellAdapter.this);
                          RequestProcessor.getInstance().request(baseActivity, new RequestInfo(nextModule, SLNavigationLocation.unknown));
                          
                          
                      } else {
                          NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
                          // The login request names the parent shell module, not the auth item
                          // that was tapped.
                          AuthHelper.showAuth(baseActivity, "login", "module:"+module.getModuleId());
                      }
                      
                  } else {
                      // Access is refused on either of two checks: not logged in (a login prompt
                      // is shown) or logged in without sufficient rights (only a message is
                      // shown).
                      boolean canAccess = true;
                      if(AuthHelper.isAuthEnabledForModule(subModule)) {
                          if(!AuthHelper.isLoggedIn()) {
                              NotificationHelper.longToast(ConfigHelper.localize("please_log_in_message"));
                              AuthHelper.showAuth(baseActivity, "login", "module:"+subModule.getModuleId());
                              canAccess = false;
                          } else if(!AuthHelper.isAuthorized(subModule)) {
                              NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
                              canAccess = false;
                          }
                      }
                      
                      if(canAccess) {
                          RequestInfo requestInfo = new RequestInfo();
                          requestInfo.setModule(subModule);
                          ActionHandler.getInstance().handle(baseActivity, requestInfo);
                      }
                  }
              }
      });

    }
    
    // Template rows supply their own look, so everything below applies only to plain rows and grid
    // cells.
    if(!templateView) {
      if(!isGridView) {
        StateListDrawable backgroundStateList = new StateListDrawable();
        ColorDrawable normalBackground = new ColorDrawable(ConvertHelper.hexToDecimal(settings.getShellBackgroundColor()));
        ColorDrawable selectedBackground = new ColorDrawable(ConvertHelper.hexToDecimal(settings.getShellSelectedBackgroundColor()));

        // StateListDrawable uses the first state that matches, so the pressed colour is added
        // first and the not-pressed colour second.
        backgroundStateList.addState(new int[] { android.R.attr.state_pressed }, selectedBackground);
        backgroundStateList.addState(new int[] { -android.R.attr.state_pressed }, normalBackground);

        v.setBackgroundDrawable(backgroundStateList);
      }

      float scale = getScale(baseActivity, module);
      float containerWidth = getContainerWidth(baseActivity);
      
      // List rows keep a scale of 1.0, which makes their icons a fixed 45 dp. Grid cells convert
      // the scale and width from pixels to dp. Example: 1080 px at density 3 gives a container
      // width of 360.
      if(!isGridView) {
        scale = 1.0f;
      } else {
        Display display = baseActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        scale /= metrics.density;
        containerWidth /= metrics.density;
      }

      // May be null if the parent module has no "gridIconLabelColor" entry; it is only used as the
      // title colour for grid cells.
      String gridLabelColor = (String)module.getGenericDictionary().get("gridIconLabelColor");

      TextView titleView = LabelBuilder.getInstance().getTextView(baseActivity, v, R.id.shell_title,
                          "", "", "",
                          isGridView ? gridLabelColor : settings.getShellTextColor(), isGridView ? gridLabelColor : settings.getShellTextColor(),
                          scale);

      // Hidden grid titles also lose their padding and height, so the icon fills the cell.
      if(isGridView && this.module.getGenericDictionary() != null && "true".equalsIgnoreCase((String) this.module.getGenericDictionary().get("disableGridTitles"))) {
        titleView.setVisibility(View.GONE);
        titleView.setPadding(0,0,0,0);
        titleView.setHeight(0);
      } else {
        titleView.setText(subModule.getTabTitle());
        if(this.module.getGenericDictionary() != null && "true".equalsIgnoreCase((String) this.module.getGenericDictionary().get("shouldWrapTitles"))) {
          titleView.setMaxLines(4);
        }
        
        // an auth shell item shows its logged-in title
              try{
                // Any exception here, such as a missing or non-string "authedTitle", leaves the
                // tab title in place.
                if("auth".equalsIgnoreCase(subModule.getModuleType()) && AuthHelper.isLoggedIn()) {
                  titleView.setText(ConfigHelper.localize((String)subModule.getGenericDictionary().get("authedTitle")));
                }
              } catch (Exception e) {
                // keep the default title
              }

        Typeface typeface = ABActivity.getTypeFace();
        if(typeface != null) {
            titleView.setTypeface(typeface);
        }
      }
      
      ImageView image = (ImageView)v.findViewById(R.id.shell_image);

      String fileName = subModule.getTabIcon();
      String fileNameActive = subModule.getTabIconActive();
      // With no active icon, the normal icon is used for the pressed state too.
      if(ConvertHelper.isEmpty(fileNameActive)) {
          fileNameActive = fileName;
      }
      
      if(isGridView){
          // The configured label size is scaled by 0.7 and then 6 is added. Example: the default
          // 10 gives 16 dip, and a configured "20" gives 14 + 6 = 20 dip.
          float textSize = 10.0f;
          if(this.module.getGenericDictionary() != null && this.module.getGenericDictionary().get("gridIconLabelFontSize") != null) {
              try {
                  textSize = Float.parseFloat((String)this.module.getGenericDictionary().get("gridIconLabelFontSize")) * 0.7f;
              } catch(Exception e) {
                  // keep the default size
              }
          }

          titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6.0f + textSize);
      }

        
        boolean hasCustomGridIcon = false;
        // Only customgrid shells look for a non-blank "gridIcon" entry; when one is found it
        // replaces the normal icon file, and the active icon stays unchanged.
        if(isGridView && isCustomGridView && subModule.getGenericDictionary().get("gridIcon") != null && subModule.getGenericDictionary().get("gridIcon").toString().trim().length() > 0) {
            fileName = subModule.getGenericDictionary().get("gridIcon").toString().trim();
            hasCustomGridIcon = true;
        }
        
        Bitmap bmp = ImageStatic.getInstance().getOptimizedImage(fileName, baseActivity);
        Bitmap activeBmp = ImageStatic.getInstance().getOptimizedImage(fileNameActive, baseActivity);

        // Draws a springboard icon unless this is a custom grid that actually found a custom icon.
        // That case falls to the plain bitmap branch below, and non-grid rows go to the list
        // branch.
        if(isGridView && (!isCustomGridView || !hasCustomGridIcon)) {

            // default icon foreground is white
            int iconFG = Color.WHITE;
            // The default background, highlighted foreground and highlighted background come from
            // fixed hex strings, and each is replaced by a dictionary value when one is present.
            int iconBG = ConvertHelper.hexToDecimal("000000");
            int iconHighlightFG = ConvertHelper.hexToDecimal("000000");
            int iconHighlightBG = ConvertHelper.hexToDecimal("DDDDDD");
            
            // module colors take precedence, then the global settings
            if(module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("springboardIconFgColor")) {
                // The current value is passed as the second argument, together with the configured
                // string.
                iconFG = ConvertHelper.hexToDecimal((String)module.getGenericDictionary().get("springboardIconFgColor"), iconFG);
            } else if(Session.getInstance().getConfig().getSettings().getGenericDictionary() != null && Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("springboardIconFgColor")) {
                iconFG = ConvertHelper.hexToDecimal((String)Session.getInstance().getConfig().getSettings().getGenericDictionary().get("springboardIconFgColor"), iconFG);
            }

            if(module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("springboardIconBgColor")) {
                iconBG = ConvertHelper.hexToDecimal((String)module.getGenericDictionary().get("springboardIconBgColor"), iconBG);
            } else if(Session.getInstance().getConfig().getSettings().getGenericDictionary() != null && Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("springboardIconBgColor")) {
                iconBG = ConvertHelper.hexToDecimal((String)Session.getInstance().getConfig().getSettings().getGenericDictionary().get("springboardIconBgColor"), iconBG);
            }

            if(module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("springboardIconFgHighlightedColor")) {
                iconHighlightFG = ConvertHelper.hexToDecimal((String)module.getGenericDictionary().get("springboardIconFgHighlightedColor"), iconHighlightFG);
            } else if(Session.getInstance().getConfig().getSettings().getGenericDictionary() != null && Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("springboardIconFgHighlightedColor")) {
                iconHighlightFG = ConvertHelper.hexToDecimal((String)Session.getInstance().getConfig().getSettings().getGenericDictionary().get("springboardIconFgHighlightedColor"), iconHighlightFG);
            }

            if(module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("springboardIconBgHighlightedColor")) {
                iconHighlightBG = ConvertHelper.hexToDecimal((String)module.getGenericDictionary().get("springboardIconBgHighlightedColor"), iconHighlightBG);
            } else if(Session.getInstance().getConfig().getSettings().getGenericDictionary() != null && Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("springboardIconBgHighlightedColor")) {
                iconHighlightBG = ConvertHelper.hexToDecimal((String)Session.getInstance().getConfig().getSettings().getGenericDictionary().get("springboardIconBgHighlightedColor"), iconHighlightBG);
            }

            // Reads the normal icon's size, which sets the size of the shape drawn behind it.
            int iconW = bmp.getWidth();
            int iconH = bmp.getHeight();
            int iconSide = Math.max(iconW, iconH);

            // The background shape is 50 px wider and 30 px taller than the icon's longest side.
            // Example: a 100×80 icon gives side 100 and a 150×130 shape.
            Bitmap output = Bitmap.createBitmap(iconSide + 50, iconSide + 30, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final int outerW = iconSide + 50;
            final int outerH = iconSide + 30;
            final Rect rect = new Rect(0, 0, outerW, outerH);
            final RectF rectF = new RectF(rect);
            
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            // Any style other than circle or square, compared without regard to case, is drawn as
            // a rounded square.
            String styleType = "roundedsquare";
            if(module.getGenericDictionary() != null && module.getGenericDictionary().containsKey("springboardIconStyle")) {
                styleType = (String)module.getGenericDictionary().get("springboardIconStyle");
            }

            switch(styleType.toLowerCase()){
                // The corner radius is half the shape's width (75 for the 150-wide example) for
                // circle, and 20% of the width (30) for the rounded-square default.
                case("circle"):{ float roundPx = (iconSide + 50) * 0.5f; canvas.drawRoundRect(rectF, roundPx, roundPx, paint); break;}
                case("square"): { canvas.drawRect(rectF, paint); break; }
                case("roundedsquare"):
                default: { float roundPx = (iconSide + 50) * 0.2f; canvas.drawRoundRect(rectF, roundPx, roundPx, paint); break; }
            }

            // The black shape is tinted with the background colours, and the icon bitmaps with the
            // foreground colours, for the normal and highlighted states.
            ColorFilterStateDrawable outerDrawable = new ColorFilterStateDrawable(output, iconBG, iconHighlightBG);
            ColorFilterStateDrawable iconDrawable = new ColorFilterStateDrawable(bmp, activeBmp, iconFG, iconHighlightFG);

            // Integer division gives equal margins on each side. Example: (150/2 − 100/2, 130/2 −
            // 80/2) = (25, 25); Math.round does not change an int.
            int iconL = Math.round(outerW/2 - iconW/2);
            int iconT = Math.round(outerH/2 - iconH/2);

            // Applying the same inset to opposite edges centres the icon inside the background
            // shape.
            LayerDrawable imageIcon = new LayerDrawable(new Drawable[] {iconDrawable});
            imageIcon.setLayerInset(0, iconL, iconT, iconL, iconT);

            // width of one grid cell
            int imageViewSize = (int)((double) containerWidth /gridSize);
            int paddingSize = 0;
            int outerPaddingSize = 0;
            
            // Inner padding is 6% of the cell, truncated, and the outer grid padding is half of
            // that. Example: a 120 dp cell gives 7 and 3.
            paddingSize = (int) (imageViewSize * 0.06D);
            
            if(paddingSize > 0) {
              outerPaddingSize = paddingSize/2;
            }
            
            // Padding is never below 2 dp inside and 1 dp outside, but a cell narrower than 4 dp
            // gets no inner padding at all.
            if(paddingSize < 2) {
              paddingSize = 2;
              outerPaddingSize = 1;
            }
            
            if(imageViewSize < 4) {
              paddingSize = 0;
            }
            
            int outerPixels = ConvertHelper.pixelsFromDip(outerPaddingSize, baseActivity);
            // The grid's own padding is set again each time a springboard cell is built, using
            // this cell's outer padding.
            if(shellGrid != null) {
              shellGrid.setPadding(outerPixels,outerPixels,outerPixels,outerPixels);
            }
            
            // set the imageView to the layer drawable, with background, size, and padding
            imageViewSize = imageViewSize - (paddingSize * 2) - (outerPaddingSize/gridSize);
            
            // Example: 120 − 2×7 − 3/3 = 105 dp square, converted to pixels for the layout size.
            image.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
            image.getLayoutParams().height = ConvertHelper.pixelsFromDip(imageViewSize, baseActivity);
            image.getLayoutParams().width = ConvertHelper.pixelsFromDip(imageViewSize, baseActivity); 
            image.setImageDrawable(imageIcon);
            image.setBackgroundDrawable(outerDrawable);
            
            // list views
        } else if(!isGridView) {
            // List icons are tinted with the shell text colour and the selected-text colour,
            // matching the row title.
            image.setImageDrawable(new ColorFilterStateDrawable(bmp, activeBmp, 
                                                                ConvertHelper.hexToDecimal(settings.getShellTextColor()), 
                                                                ConvertHelper.hexToDecimal(settings.getShellSelectedTextColor())));
            // scale is 1.0 in list mode, so list icons are 45 dp square.
            image.getLayoutParams().height = ConvertHelper.pixelsFromDip(45.0f * scale, baseActivity);
            image.getLayoutParams().width = ConvertHelper.pixelsFromDip(45.0f * scale, baseActivity);
        } else {
            // Custom grid icons get only 2% padding (at least 2 dp, none below a 4 dp cell) and
            // the untinted bitmap. Example: 120 dp gives 2 dp padding and a 116 dp image.
            int imageViewSize = (int)((double) containerWidth /gridSize); 
            int paddingSize = (int) (imageViewSize * 0.02D);
            
            if(paddingSize < 2) {
              paddingSize = 2;
            }
            
            if(imageViewSize < 4) {
              paddingSize = 0;
            }
            
            imageViewSize = imageViewSize - (paddingSize * 2);
            image.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
            image.getLayoutParams().height = ConvertHelper.pixelsFromDip(imageViewSize, baseActivity);
            image.getLayoutParams().width = ConvertHelper.pixelsFromDip(imageViewSize, baseActivity);  
            
            image.setImageBitmap(bmp);
        }
      
      // FIT_CENTER keeps the icon's aspect ratio inside whatever square size the branch above set.
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
        
    return v;
  }

  /**
   * Returns the field itself, so changes made by a caller alter the adapter's headers.
   */
  public ArrayList<String> getCategories()
  {
    return categories;
  }
  
  /**
   * Keeps non-null sub-modules whose tab-bar flag is unset or true and that AuthHelper reports as
   * visible, in their original order.
   */
  public ArrayList<Modules> populateSubModules(Modules module){
    ArrayList<Modules> subModules = new ArrayList<Modules>();

    for(Modules subModule: module.getSubModules()) {
      if(subModule != null && (subModule.getIsTabBarModule() == null || subModule.getIsTabBarModule() == true) && AuthHelper.isModuleVisibleForAuthorization(subModule)) {
        subModules.add(subModule);
      }
    }
    
    return subModules;
  }
  
  // measures the grid items ahead of time for a smooth grid layout
  public void measureItems(int columnWidth) {
      // Initialize given View
      LayoutInflater inflater = LayoutInflater.from(baseActivity);
      // One inflated layout is reused for every measurement, so no views are created per item.
      ShellGridViewItemLayout itemView = (ShellGridViewItemLayout)inflater.inflate(R.layout.shell_grid_item, null);
      
      // Generate layout according to the style
      int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY);
      // The width is fixed to the column and the height is left free, so each measure pass reports
      // the height the content needs at that width.
      int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      
      // Measure!
      ArrayList<ArrayList<View>> listItems = super.getItemViews();
 
      // Goes over the per-category view lists kept by the superclass, not over this adapter's
      // module list.
      for(int i = 0; i < listItems.size(); i++){
          ArrayList<View> categoryItems = listItems.get(i);
          for(int j = 0; j < categoryItems.size(); j++){
              // The position given to the layout is the category index plus the index within that
              // category; requestLayout makes the following measure call recompute even though the
              // specs are unchanged.
              itemView.setPosition(j + i);
              itemView.requestLayout();
              itemView.measure(widthMeasureSpec, heightMeasureSpec);
          }
      }
  }
}
