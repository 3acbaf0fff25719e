/*
 * Builds a zoomable tiled floor map sized and pointed at tile images by settings in the module's
 * generic dictionary, then starts a MapAsyncTask with the module's feed, cache settings and any
 * requested booth. callBack takes a loaded ExhibitionConfig, overlays a CustomMapView, registers
 * one tap hotspot per exhibitor and can centre the view on one exhibitor. A hotspot tap opens a
 * dialog of ActionButtonInfo entries whose numeric action codes handleAction routes to the
 * bookmark, visited or detail handlers. BitmapProviderCache supplies each tile's bitmap through
 * ImageStatic.
 */
package com.evrorex.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Region;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.evrorex.custommap.map.CustomMapView;
import com.evrorex.custommap.map.ExhibitionConfig;
import com.evrorex.custommap.map.Exhibitor;
import com.evrorex.custommap.map.MapAsyncTask;
import com.evrorex.custommap.map.MapUtil;
import com.evrorex.custommap.view.ActionButtonAdapter;
import com.evrorex.custommap.view.ActionButtonInfo;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.framework.IntentExtraCodes;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.qozix.tileview.TileView;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.hotspots.HotSpot;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ScalingLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapActivity extends BaseActivity 	implements IntentExtraCodes {

	/**
	 * The action dialog currently open, if any; each new tap dismisses it before building a
	 * replacement, so at most one stays open.
	 */
	private AlertDialog dialog; 
	private Modules module;
	private TileView tileView;
	
	@Override
	public void onCreate(Bundle bundle) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundle);
		RequestInfo requestInfo = new RequestInfo();
		// Without a "requestInfo" extra, a fresh empty RequestInfo is used instead.
		if (getIntent().getExtras().containsKey("requestInfo")) {
			requestInfo = (RequestInfo)getIntent().getExtras().get("requestInfo");
		}
		module = requestInfo.getModule();
		// Full-scale map size in pixels, defaulting to 0; it sizes the TileView, sets the centring
		// point and bounds the hotspot clip region in callBack.
		int width = MapUtil.getInt(module,"mapW",0);
		int height = MapUtil.getInt(module,"mapH",0);
		String dir = MapUtil.getString(module,"mapDirectory");
		// Strips one leading slash, so "/maps" becomes "maps"; a lone "/" is kept because its
		// length is 1.
		if (dir.startsWith("/") && dir.length() > 1) {
			dir = dir.substring(1);
		}
		String tileExtension = (String) module.getGenericDictionary().get("tileExtension");
		if (tileExtension == null || tileExtension.trim().length() == 0) {
			tileExtension = "png";
		}
		int tileSize = MapUtil.getInt(module,"tileSize",256);
		tileView = new TileView(this);
		tileView.setSize(width,height);
		// Each pattern keeps two %d placeholders that BitmapProviderCache fills with column and
		// row; for dir "maps", png tiles, column 3 and row 2 at scale 0.25 this gives
		// "maps\map_250_3_2.png".
		tileView.addDetailLevel(0.125f, dir + "\\map_125_%d_%d." + tileExtension, tileSize,tileSize);
		tileView.addDetailLevel(0.25f, dir + "\\map_250_%d_%d." + tileExtension, tileSize,tileSize);
		tileView.addDetailLevel(0.5f, dir + "\\map_500_%d_%d." + tileExtension, tileSize,tileSize);
		tileView.setBitmapProvider(new BitmapProviderCache(this));
		tileView.setShouldScaleToFit(true);
		// Centres on the middle of the map, e.g. (2000,1500) for a 4000x3000 map, and starts at
		// the smallest detail level of 0.125.
		tileView.scrollToAndCenter(width/2,height/2);
		tileView.setScale(0.125F);
		tileView.setScaleLimits(0.0F,3.0F);
        setTitle(MapUtil.getString(module,"navBarTitle")); 
        setTitleColor(MapUtil.getColor(module,"navBarColor")); 
        // must use layout params on this view
        RelativeLayout layout = new RelativeLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
        // must use layout params on this view
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        tileView.setLayoutParams(params1);
		layout.addView(tileView);
		setContentView(layout);
		// The requested booth, which may be null; it is passed to the task with a fresh
		// CacheSettings built from the module's cache id and time.
		String booth = requestInfo.getExtras().get("booth");
		MapAsyncTask mapAsyncTask = new MapAsyncTask(this,tileView,module,module.getFeedUrl(),module.getFeedFormat(),new CacheSettings(module.getCacheId(),module.getCacheTime()),booth,false);
		mapAsyncTask.execute();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Overlay and hotspots are added only when the config has at least one exhibitor; the separate
	 * exhibitor argument, when non-null, only decides where the view is centred.
	 */
	public void callBack(final Modules module,FeedInfo feedInfo,String booth,final ExhibitionConfig config,final Exhibitor exhibitor) {
		if (config.getExhibitors() != null && config.getExhibitors().size() > 0) {
			ScalingLayout customMapView = new CustomMapView(this,config,1);
			tileView.addScalingViewGroup(customMapView);
			int width = MapUtil.getInt(module,"mapW",0);
			int height = MapUtil.getInt(module,"mapH",0);
			// One clip region covering the whole map is shared by every hotspot path.
			Region r = new Region(0,0,width,height);
			for (final Exhibitor ex : config.getExhibitors()) {
				 HotSpot hotSpot = new HotSpot();
				 // The tag carries this activity so the tap listener can use it as the context for
				 // bookmark lookups and the dialog.
				 hotSpot.setTag(this);
				 hotSpot.setPath(ex.getPath(),r);
				 hotSpot.setHotSpotTapListener(new HotSpot.HotSpotTapListener() {
			     @Override
			     public void onHotSpotTap(HotSpot hotSpot, int x, int y) {
			    	 final MapActivity activity = (MapActivity)hotSpot.getTag();
			    	 // Tap coordinates are in scaled view pixels, so dividing by the current scale
			    	 // gives map pixels: a tap at (300,150) at scale 0.5 looks up (600,300). The
			    	 // lookup goes through config.locate, so the exhibitor found can differ from
			    	 // the one that owns this hotspot.
			    	 Exhibitor exhibitor = config.locate(Math.round(x/tileView.getScale()),Math.round(y/tileView.getScale()));	
			    	 if (exhibitor != null) {
			    		 // Action codes must match handleAction: 2 details, 3 or 4 add or remove
			    		 // bookmark, 5 or 6 mark or unmark visited, 1 cancel. Each toggle shows
			    		 // only the option that fits the current bookmark state.
			    		 final List<ActionButtonInfo> buttonItems = new ArrayList<>();
			    		 buttonItems.add(new ActionButtonInfo(activity,exhibitor,exhibitor.getCompany(), 2));
			    		 if (BookmarkHelper.isBookmarked(activity,exhibitor.getStory(),exhibitor.getModule(),BookmarkType.bookmark)) {
			    			 buttonItems.add(new ActionButtonInfo(activity, exhibitor, ConfigHelper.localize("button_un_bookmark_message"), 4));
					    }else {
						     buttonItems.add(new ActionButtonInfo(activity, exhibitor, ConfigHelper.localize("button_bookmark_message") + " (" + "\u2605" + ")", 3));
					    }
			    		if (BookmarkHelper.isBookmarked(activity,exhibitor.getStory(),exhibitor.getModule(),BookmarkType.booth_visited)) {
					     	buttonItems.add(new ActionButtonInfo(activity, exhibitor, ConfigHelper.localize("button_un_visit_message"), 6));
					    }else {
					    	buttonItems.add(new ActionButtonInfo(activity, exhibitor, ConfigHelper.localize("visited_message") + " (" + "\u2713" + ")", 5));
					    }
			    		buttonItems.add(new ActionButtonInfo(activity, exhibitor, ConfigHelper.localize("button_cancel_message"), 1));
			    		if (dialog != null) {
			    			dialog.dismiss();
			    			dialog = null;
			    		}
			    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    		builder.setTitle(exhibitor.getBooth() + " - " + exhibitor.getCompany());
				    	   // No item is preselected (-1); the clicked index reads buttonItems
				    	   // directly, so the adapter must keep the list order.
				    	   builder.setSingleChoiceItems(new ActionButtonAdapter(activity,android.R.layout.select_dialog_item,buttonItems), -1, new DialogInterface.OnClickListener() {
					       public void onClick(DialogInterface dialog, int item) {
					    	  final ActionButtonInfo buttonInfo = buttonItems.get(item);
					    	  dialog.dismiss();
					    	  handleAction(buttonInfo);
				    	   }
				    	});
			    		dialog = builder.create();
			    		dialog.show();
			    	}
			     }
			});
			tileView.addHotSpot(hotSpot);
			}
		}
		if (exhibitor != null) {
		    // A config scale of 0 is treated as 1. The target is the centre of the exhibitor's
		    // bounds divided by the scale, e.g. left 100, right 300, scale 2 gives x = 400 / 4 =
		    // 100.
		    float scale = config.getScale() == 0.0F ? 1F : config.getScale();
			float x = (exhibitor.getLeft() + exhibitor.getRight())/(2 * scale);
			float y = (exhibitor.getTop() + exhibitor.getBottom())/(2 * scale);
			// A 0 on either axis skips centring; otherwise the view jumps to full scale before
			// scrolling.
			if (x != 0F && y != 0F) {
				tileView.setScale(1F);
				// scrollToAndCenter puts the point itself in the middle of the view
			    tileView.scrollToAndCenter(Math.round(x),Math.round(y));
			}
		}
	}
	

	/**
	 * Code 1 (cancel) and any unlisted code do nothing.
	 */
	private void handleAction(ActionButtonInfo buttonInfo) {
		switch(buttonInfo.getAction()) {
		case 3:
			handleAddFavorite(buttonInfo.getExhibitor(),buttonInfo.getContext());
			break;
		case 4:
			handleRemoveFavorite(buttonInfo.getExhibitor(),buttonInfo.getContext());
			break;
		case 1:
			break;
		case 2:
			handleDetails(buttonInfo.getExhibitor(),buttonInfo.getContext());
			break;
		case 5:
			handleVisited(buttonInfo.getExhibitor(),buttonInfo.getContext());
			break;
		case 6:
			handleRemoveVisited(buttonInfo.getExhibitor(),buttonInfo.getContext());
			break;
		}
	}

	/**
	 * Stores the exhibitor's story as current in the Session, marks its module route as
	 * "mapdetails" and closes the map. The detail request is posted on the main activity's handler
	 * with a 1000 ms delay, so it runs after this activity has finished.
	 */
	private void handleDetails(final Exhibitor exhibitor, Context context) {
		Session.getInstance().setCurrentStory(exhibitor.getIndex(),exhibitor.getStory());
		exhibitor.getModule().setRouteId("mapdetails");
		finish();
		// Request the detail view after a short delay.
		ABApplication.getMainActivity().handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				RequestProcessor.getInstance().request(ABApplication.getMainActivity(), new RequestInfo(exhibitor.getModule(), SLNavigationLocation.detail));
			}

		}, 1000);
	}
	
	/**
	 * The four bookmark handlers share one sequence: persist the change through BookmarkHelper,
	 * show a toast, set the exhibitor's in-memory flag, then set the scaling layout's scale to 1
	 * when both views exist.
	 */
	private void handleVisited(Exhibitor exhibitor, Context context) {
		BookmarkHelper.addBookmark(context,exhibitor.getStory(),exhibitor.getModule(),BookmarkType.booth_visited);
		NotificationHelper.shortToast("Marked as visited...");
		exhibitor.setVisited(true);
		if (tileView != null && tileView.getScalingLayout() != null) {
			tileView.getScalingLayout().setScale(1F);
		}
	}
	
	private void handleRemoveVisited(Exhibitor exhibitor, Context context) {
		BookmarkHelper.removeBookmark(context,exhibitor.getStory(),exhibitor.getModule(),BookmarkType.booth_visited);
		NotificationHelper.shortToast("No longer marked as visited...");
		exhibitor.setVisited(false);
		if (tileView != null && tileView.getScalingLayout() != null) {
			tileView.getScalingLayout().setScale(1F);
		}
	}

	private void handleAddFavorite(Exhibitor exhibitor, Context context) {
		BookmarkHelper.addBookmark(context,exhibitor.getStory(),exhibitor.getModule(),BookmarkType.bookmark);
		NotificationHelper.shortToast("Favorite added...");
		exhibitor.setBookmarked(true);
		if (tileView != null && tileView.getScalingLayout() != null) {
			tileView.getScalingLayout().setScale(1F);
		}
	}
	
	private void handleRemoveFavorite(Exhibitor exhibitor, Context context) {
		BookmarkHelper.removeBookmark(context,exhibitor.getStory(),exhibitor.getModule(),BookmarkType.bookmark);
		NotificationHelper.shortToast("Favorite removed...");
		exhibitor.setBookmarked(false);
		if (tileView != null && tileView.getScalingLayout() != null) {
			tileView.getScalingLayout().setScale(1F);
		}
	}
	
	/**
	 * Tile data is the file pattern given to addDetailLevel; non-String data and any failure while
	 * loading the image both yield null.
	 */
	public class BitmapProviderCache implements BitmapProvider {

		  private final BitmapFactory.Options OPTIONS;
		  private BaseActivity baseActivity;

		  public BitmapProviderCache(BaseActivity baseActivity) {
		    OPTIONS = new BitmapFactory.Options();
		    this.baseActivity = baseActivity;
		    OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
		  }

		  @Override
		  public Bitmap getBitmap(Tile tile, Context context) {
			Object data = tile.getData();
		    if(data instanceof String) {
		        String unformattedFileName = (String)tile.getData();
		        // Locale.US keeps the column and row digits ASCII in the file name whatever the
		        // device locale.
		        String formattedFileName = String.format(Locale.US,unformattedFileName,tile.getColumn(),tile.getRow());
		        try {
		        	return ImageStatic.getInstance().getImage(formattedFileName,this.baseActivity);
		        }catch (Exception ex) {
		       	    return null;
		        }
		    }
		    return null;
		  }

	}
	
}
