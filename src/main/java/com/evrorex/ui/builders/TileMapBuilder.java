package com.evrorex.ui.builders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.TileMapFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.qozix.tileview.TileView;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.Tile;

import java.util.Locale;

/**
 * Class responsible for creating the TileMap and loading its images dynamically.
 * 
 */
public class TileMapBuilder {
	
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static TileMapBuilder instance = new TileMapBuilder();
	
	/**
	 * protected constructor
	 */
	protected TileMapBuilder() {
		
	}
	
	/**
	 * This method returns the singleton instance.
	 * 
	 * @return the singleton instance.
	 */
	public static TileMapBuilder getInstance() {
		return instance;
	}

	/**
	 * build
	 * 
	 * @param baseActivity
	 * @param requestInfo
	 */
	public void build(BaseActivity baseActivity, final RequestInfo requestInfo) {
		final Modules module = requestInfo.getModule();
		
		// Without a navigation fragment the dualpane layout is installed first, so the detail
		// fragment added below has a layout to go into.
		if (ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null) {
			baseActivity.setContentView(R.layout.dualpane);
		}
		
		// Posting defers creating the fragment until the handler runs the task, after this call
		// and any setContentView above have finished.
		baseActivity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				TileMapFragment tileMapFragment = new TileMapFragment();
				tileMapFragment.setRequestInfo(requestInfo);
				tileMapFragment.init(module, requestInfo.getNavLocation(), R.layout.empty);
			
				ActionBarBuilder.getInstance().addDetailFragment(baseActivity, tileMapFragment, requestInfo);
			}
		});
	}
	/**
	 * executes the tileMapBuilder and loads the tiles into the tileView
	 * @param baseActivity
	 * @param requestInfo
	 * @param container 
	 * @throws ABSystemException 
	 */
	public void executeTileMapBuilder(BaseActivity baseActivity, RequestInfo requestInfo, View container) throws ABSystemException {
		try {
			if (requestInfo != null && requestInfo.getModule() != null) {
				final Modules module = requestInfo.getModule();
				
				// Both sizes default to 0 when the module does not set them.
				int mapWidth = module.getVariableInt("mapW", 0);
				int mapHeight = module.getVariableInt("mapH", 0);
				int tileSize = module.getVariableInt("tileSize", 256);
				String extension = module.getVariableString("tileExtension", "png");
				String mapDirectory = module.getVariableString("mapDirectory", "/map");
				
				// Strips one leading slash so tile paths are relative, e.g. "/map" becomes "map".
				// A lone "/" is kept, and "//x" becomes "/x".
				if (mapDirectory.startsWith("/") && mapDirectory.length() > 1) {
					mapDirectory = mapDirectory.substring(1);
				}
				
				TileView tileView = new TileView(baseActivity);
		        tileView.setSize(mapWidth, mapHeight);
		        
		        // a detail level is a tile structure that will coexist within this TileView
		        // multiple calls to addDetailLevel with different detail values will result in a seamless transition between sets of images with differing detail as the user zooms in and out
		        
		        // in this case, we'll add three detail levels, each twice the size of the previous one
		        // note the String.format-compatible String, which will be passed to String.format with the column then row integers
		        tileView.addDetailLevel(0.125F, mapDirectory + "\\map_125_%d_%d." + extension, tileSize, tileSize);
		        tileView.addDetailLevel(0.25F, mapDirectory + "\\map_250_%d_%d." + extension, tileSize, tileSize);
		        tileView.addDetailLevel(0.500F, mapDirectory + "\\map_500_%d_%d." + extension, tileSize, tileSize);
		        
		        tileView.setBitmapProvider(new BitmapProviderCache(baseActivity));
		        
		        ((ViewGroup) container).addView(tileView);
				}

		} catch (Exception ex) {
			if (ex != null) {
				Log.e("TileBuilder", ex.getMessage());
			}
		}
	}
	
	/**
	 * This class provides the tileView bitmaps through ImageStatic
	 *
	 */
	public class BitmapProviderCache implements BitmapProvider {
	    
	    private final BitmapFactory.Options OPTIONS = new BitmapFactory.Options();
	    private BaseActivity baseActivity;
	    
	    public BitmapProviderCache(BaseActivity baseActivity) {
	        this.baseActivity = baseActivity;
	        // RGB_565 uses two bytes per pixel and has no alpha channel, so tiles use half the
	        // memory of ARGB_8888 but lose any transparency.
	        OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
	    }
	    
	    /*
	     * formats the tile's file name with its column and row, loads the image
	     * and returns the Bitmap back to TileView (null if it can't be loaded)
	     */
	    
	    @Override
	    public Bitmap getBitmap(Tile tile, Context context) {
	        Object data = tile.getData();
	        if (data instanceof String) {
	        	String unformattedFileName = (String) tile.getData();
	        	// Locale.US keeps the column and row digits ASCII whatever the device locale, so
	        	// the formatted name matches the stored file name.
	        	String formattedFileName = String.format(Locale.US, unformattedFileName, tile.getColumn(), tile.getRow());
	        	
	        	Bitmap bitmap  = null;
	            try {
	            	bitmap = ImageStatic.getInstance().getImage(formattedFileName, baseActivity);
	            } catch(Exception e){
	            	// A failed load yields null for this tile rather than passing the exception on
	            	// to TileView.
	            	return null;
	            }
	            return bitmap;
	        }
	        return null;
	    }
	}
}
