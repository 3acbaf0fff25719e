/*
 * Builds the map screens: a selector that lists the module's map configurations as buttons, and
 * the map screen itself. build subscribes to world events over the WebSocket, stores the localized
 * world name, resets the TileMapView and loads its marker bitmaps, then calls displayMap.
 * displayMap sets the configuration and title, then either asks to download the artwork package or
 * calls getControlDataAndRoute. That method loads control data and map config off the UI thread
 * and hands a MappingData to the activity's callBack. The MapManager singleton holds the chosen
 * map index and world name: a selector click and build write them, and displayMap reads them.
 */
package com.evrorex.ui.builders;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.mapv2.MapConfiguration;
import com.evrorex.mapv2.MappingData;
import com.evrorex.mapv2.TileMapView;
import com.evrorex.mapv2.control.ControlData;
import com.evrorex.mapv2.hex.MapConfig;
import com.evrorex.mapv2.hex.MapManager;
import com.evrorex.service.config.transfer.ContentPackage;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.PackageConfig;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.tasks.OnDemandConfigAsyncTask;
import com.evrorex.websocket.WebSocketClient;
import com.samskivert.mustache.encode.LocalizeOperator;

import java.util.ArrayList;
import java.util.Map;

public class PS2MapBuilder {

    /**
     * Created eagerly, so every caller of getInstance shares this one object; the constructor is
     * protected rather than private, so subclasses can still be made.
     */
    private static PS2MapBuilder instance = new PS2MapBuilder();
    protected PS2MapBuilder(){}
    public static PS2MapBuilder getInstance() {
        return instance;
    }

    /**
     * Each button records its position in MapManager before asking RequestProcessor to navigate
     * the same module to the ps2map location, so the map screen opens with the chosen map; the
     * data argument is not read here.
     */
    public void buildMapSelector(final BaseActivity baseActivity, final Modules module, final Object data) throws ABSystemException {
        ActionBarBuilder.getInstance().hide(baseActivity);
        baseActivity.setContentView(R.layout.ps2map_select);

        // A null module gets an empty title instead of failing on getTabTitle.
        ChromeBuilder.getInstance().build(baseActivity,module, SLNavigationLocation.detail,(null==module ? "" : module.getTabTitle()));

        View v = baseActivity.findViewById(R.id.background);
        if(null != v) {
            ModuleBuilder.drawBackground(v, baseActivity);
        }

        LinearLayout list = (LinearLayout)baseActivity.findViewById(R.id.map_selector);
        if(null != list) {
            ArrayList<MapConfiguration> mapConfigurations = MapManager.getInstance().getMapConfigurations(module);
            for(int i=0;i<mapConfigurations.size();i++){
                // The loop counter is copied into a final local because the anonymous click
                // listener must capture a value that does not change; i itself keeps changing.
                final int mapIndex = i;
                MapConfiguration configuration = mapConfigurations.get(i);
                Button button = new Button(baseActivity);
                // Buttons are a fixed 250dp wide, converted to pixels for this screen's density,
                // and as tall as their text.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ConvertHelper.pixelsFromDip(250,baseActivity),ViewGroup.LayoutParams.WRAP_CONTENT);
                button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                int padding = ConvertHelper.pixelsFromDip(10,baseActivity);
                button.setPadding(padding,padding,padding,padding);
                button.setLayoutParams(params);
                button.setText(configuration.getName());
                button.setPadding(5,5,5,5);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is set before the request so that whatever the request builds
                        // already sees the selected map.
                        MapManager.getInstance().setMapIndex(mapIndex);
                        RequestProcessor.getInstance().request(baseActivity,new RequestInfo(module,SLNavigationLocation.ps2map));
                    }
                });
                list.addView(button);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void build(final BaseActivity baseActivity, final Modules module, final Map<String,Object> data) throws ABSystemException {
        //Layout
        ActionBarBuilder.getInstance().hide(baseActivity);

        // Two route ids subscribe in the same way but read different keys: myplanetstatus uses
        // server_id and mapstatus uses world_id; the value is placed as a string inside the worlds
        // array, so world_id 17 sends "worlds":["17"].
        if(null != data && data.containsKey("server_id") && "myplanetstatus".equalsIgnoreCase(module.getRouteId())) {
            //Send the subscribe command
            WebSocketClient.getInstance().send(" {\"service\":\"event\",\"action\":\"subscribe\", \"worlds\":[\"" + data.get("server_id") + "\"]} ");
        }
        if(null != data && data.containsKey("world_id") && "mapstatus".equalsIgnoreCase(module.getRouteId())) {
            //Send the subscribe command
            WebSocketClient.getInstance().send(" {\"service\":\"event\",\"action\":\"subscribe\", \"worlds\":[\"" + data.get("world_id") + "\"]} ");
        }

        // The raw name value goes through LocalizeOperator before it is stored, and displayMap
        // later reads it back for the title.
        if(null != data && data.containsKey("name")) {
            LocalizeOperator localizeOperator = new LocalizeOperator(null);
            String worldName = localizeOperator.operate(data.get("name"));
            MapManager.getInstance().setWorldName(worldName);
        }

        baseActivity.setContentView(R.layout.ps2map);

        //Setup the sliding panel
        ChromeBuilder.getInstance().build(baseActivity,module, SLNavigationLocation.detail, module.getTabTitle());

        //Background
        View v = baseActivity.findViewById(R.id.background);
        if(null != v) {
            ModuleBuilder.drawBackground(v, baseActivity);
        }

        //Remove existing map data
        TileMapView map = (TileMapView)baseActivity.findViewById(R.id.map);
        map.setVisibility(View.INVISIBLE);
        // A software layer is requested on Honeycomb and later; any Throwable is swallowed so that
        // the map still builds if the call fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try{
                map.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            catch(Throwable t) {
                //Software layer is optional
            }
        }
        map.setModule(module);
        // A drawable over a null bitmap and an empty MapConfiguration replace whatever the reused
        // view showed before, so stale map data is not drawn while the new configuration loads.
        Bitmap emptyBitmap = null;
        map.setImageDrawable(new BitmapDrawable(baseActivity.getResources(), emptyBitmap));
        map.setConfiguration(new MapConfiguration());
        // Marker bitmaps are loaded before displayMap so they are in place when the map data
        // arrives.
        initBitmaps(baseActivity, map);

        // A failure in displayMap is logged, and build returns normally with the blank, hidden map.
        try {
            // Catching Throwable here also covers failures thrown in displayMap while it sets the
            // configuration and title.
            displayMap(baseActivity, module, data);
        } catch (Throwable t) {
            Log.e("displayMap", t.getMessage(), t);
        }
    }

    /**
     * Takes the configuration MapManager returns for the module, then chooses between a download
     * prompt and loading the map data straight away.
     */
    private void displayMap(final BaseActivity baseActivity, final Modules module, final Object data) {
        //Display the title
        final MapConfiguration configuration = MapManager.getInstance().getMapConfiguration(module);

        TileMapView map = (TileMapView)baseActivity.findViewById(R.id.map);
        map.setConfiguration(configuration);

        TextView mapTitle = (TextView)baseActivity.findViewById(R.id.map_title);
        // The title reads as world name, a bar, then the map configuration's name, for example
        // "Name | Map".
        mapTitle.setText(MapManager.getInstance().getWorldName() + " | " + configuration.getName());
        Typeface typeface = ABActivity.getTypeFace();
        if(null != typeface) {
            mapTitle.setTypeface(typeface);
        }

        // The cached package list is keyed by name so the update check can look packages up; if
        // two packages share a name, the later one wins.
        PackageConfig packageConfig = ConfigHelper.getCachedPackageConfig();
        CompactMap<String, ContentPackage> packages = new CompactMap<String, ContentPackage>();
        for(ContentPackage pack : packageConfig.getPackages()) {
            packages.put(pack.getName(), pack);
        }
        //If we need to download a large content package we show an alert dialog and allow a user to cancel
        if(ConfigHelper.isPackageUpdateAvailable(baseActivity, packages, configuration.getArtworkPackage())) {
            AlertDialog ad = new AlertDialog.Builder(baseActivity).create();
            ad.setCancelable(true);
            ad.setMessage(ConfigHelper.localize("download_large_map_message"));
            ad.setButton(AlertDialog.BUTTON_POSITIVE,ConfigHelper.localize("button_download_message"),new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    OnDemandConfigAsyncTask odcAsync = new OnDemandConfigAsyncTask(baseActivity,module, configuration.getArtworkPackage());
                    odcAsync.execute(new Object[]{data});
                }
            });
            ad.setButton(AlertDialog.BUTTON_NEGATIVE,ConfigHelper.localize("button_cancel_message"),new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        // Cancel always goes back to the selector of the mapstatus module,
                        // whichever module opened this map.
                        buildMapSelector(baseActivity, Session.getInstance().getModuleByRouteId("mapstatus"), data);
                    } catch (Exception ex) {
                        Log.e("displayMap", "Cannot route back to continent list: " + ex.getMessage(), ex);
                    }

                }
            });
            ad.show();
        }
        else {
            getControlDataAndRoute(baseActivity,data,configuration,module);
        }
    }

    /**
     * Runs the two network loads in the background behind a spinner, then passes the combined
     * result to the activity's callBack on the UI thread.
     */
    public void getControlDataAndRoute(final BaseActivity baseActivity, final Object data, final MapConfiguration configuration, final Modules module) {
        InlineAsyncTask<Void, Void, Object> async = new InlineAsyncTask<Void, Void, Object>(){
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    // The dialog belongs to this one task instance, so it is created once and then
                    // shown.
                    if(null == progressDialog) {
                        progressDialog = new ProgressDialog(baseActivity);
                        progressDialog.setMessage(ConfigHelper.localize("acquiring_control_data_message"));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        // Not cancelable, so the user cannot dismiss the spinner while the loads
                        // run.
                        progressDialog.setCancelable(false);
                        progressDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                    }
                    progressDialog.show();
                }
                catch(Throwable t){}
            }
            @Override
            protected Object doInBackground(Void... params) {
                // Both values start as empty objects and each load is guarded on its own, so a
                // failure in one keeps the other's result; the task therefore always returns a
                // MappingData.
                ControlData control = new ControlData();
                MapConfig config = new MapConfig();
                try {
                    control = getControlData(baseActivity, data, configuration);
                }
                catch(Throwable t) {
                    Log.e("getControlData",t.getMessage(), t);
                }
                try {
                    config = getMapConfig(baseActivity, module);
                }
                catch(Throwable t) {
                    Log.e("getMapConfig",t.getMessage(), t);
                }
                return new MappingData(config,control);
            }
            @Override
            protected void onPostExecute(Object result){
                // Dismiss errors are swallowed so that the callBack below still runs.
                if(null != progressDialog) {
                    try {progressDialog.dismiss();}
                    catch(Throwable t){}
                }
                if(null != result) {
                    // The activity receives the MappingData along with the module type and module,
                    // and handles displaying it.
                    baseActivity.callBack(module.getModuleType(),module,(MappingData)result,null);
                }
            }
        };
        async.execute();
    }

    public ControlData getControlData(BaseActivity baseActivity,Object data, MapConfiguration configuration) {
        // The URL comes from the configuration's region control template filled in from the
        // request data; if the load throws ABSystemException, an empty ControlData is returned,
        // while other exceptions reach the caller.
        String url = TemplateParser.getInstance().parse(configuration.getRegionControlUrl(),data);
        ControlData controlData = new ControlData();
        try {
            controlData = IOHelper.loadUrl(url, ControlData.class);
        } catch (ABSystemException e) {
            Log.e("getControlData",e.getMessage(),e);
        }
        return controlData;
    }

    public MapConfig getMapConfig(BaseActivity baseActivity, Modules module) {
        MapConfiguration configuration = MapManager.getInstance().getMapConfiguration(module);
        MapConfig config = new MapConfig();
        try {
            // Unlike control data, the config URL template is filled from the session settings'
            // generic dictionary, not from the request data; either exception path returns an
            // empty MapConfig.
            String url = TemplateParser.getInstance().parse(configuration.getConfigUrl(),Session.getInstance().getConfig().getSettings().getGenericDictionary());
            config = IOHelper.loadUrl(url, MapConfig.class);
        } catch (ABSystemException e) {
            Log.e("getControlData",e.getMessage(),e);
        } catch (Exception ex) {
            Log.e("map-init",ex.getMessage(),ex);
        }
        return config;
    }

    private void initBitmaps(BaseActivity baseActivity, TileMapView map) {
        try {
            CompactMap<String, Bitmap> bitmaps = new CompactMap<String, Bitmap>();
            //Static resources
            for (int i=1;i<=4;i++) {
                String fileName = "resources/"+i+".png";
                Bitmap bm = ImageStatic.getInstance().getImage(fileName, baseActivity);
                if (null != bm) {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm,bm.getWidth()/2, bm.getHeight()/2, true);
                    bitmaps.put("resource_"+i,scaledBitmap);
                } else {
                    Log.e("Slice","Cannot find resource: " + fileName);
                }
            }
            //Facilities
            for (int faction=0;faction<4;faction++) {
                for (int facility=2;facility<8;facility++) {
                    Bitmap bm = ImageStatic.getInstance().getImage("facilities/" + faction + "_" + facility+".png",baseActivity);
                    bitmaps.put("facility_/"+faction+"_"+facility,bm);
                }
            }
            // Any exception above skips this call, so the view keeps whatever bitmaps it had
            // before.
            map.setBitmaps(bitmaps);
        } catch (Exception ex) {
            Log.e("Slice",ex.getMessage(),ex);
        }
    }

    /**
     * Flips the control overlay flag; if the current layout has no map view, nothing happens.
     */
    public void toggleControl(BaseActivity baseActivity) {
        TileMapView map = (TileMapView)baseActivity.findViewById(R.id.map);
        if(null != map) {
            if(map.isControl()) {
                map.setControl(false);
            }
            else {
                map.setControl(true);
            }
        }
    }

    /**
     * Flips the grid flag in the same way, and does nothing without a map view.
     */
    public void toggleGrid(BaseActivity baseActivity) {
        TileMapView map = (TileMapView)baseActivity.findViewById(R.id.map);
        if(null != map) {
            if(map.isGrid()) {
                map.setGrid(false);
            }
            else {
                map.setGrid(true);
            }
        }
    }

    /**
     * Adds the option if it is absent and removes it if present, then sets the list back on the
     * map.
     */
    public void toggle(BaseActivity baseActivity,int option) {
        TileMapView map = (TileMapView)baseActivity.findViewById(R.id.map);
        if(null != map) {
            ArrayList<Integer> options = map.getOptions();
            // Boxing to Integer makes remove take the overload that removes by value, not by
            // position: with options [5, 2] and option 2, the value 2 is removed, leaving [5].
            Integer opt = option;
            if(options.indexOf(opt) == -1) {
                options.add(opt);
            }
            else {
                options.remove(opt);
            }
            map.setOptions(options);
        }
    }

}
