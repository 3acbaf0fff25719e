/*
 * Downloads and loads one named content package on demand while a horizontal progress dialog
 * tracks the work, then reports back to the calling activity. For map routes it also builds
 * MappingData from control data and map configuration before the package step. The background step
 * refreshes the session config and then loads the package whose name matches, with both steps
 * sharing one progress listener. The cancel button stops the task and routes the user back to the
 * map selector instead of the callback. The `data` field links these steps: it is set from the
 * execute argument and reused by the cancel handler.
 */
package com.evrorex.ui.tasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;

import com.evrorex.mapv2.MapConfiguration;
import com.evrorex.mapv2.MappingData;
import com.evrorex.mapv2.control.ControlData;
import com.evrorex.mapv2.hex.MapConfig;
import com.evrorex.mapv2.hex.MapManager;
import com.evrorex.service.config.transfer.ContentPackage;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.PackageConfig;
import com.evrorex.service.util.CompactMap;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.PS2MapBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.SessionConfigHelper;
import com.evrorex.ui.listeners.ProgressListener;
import com.crashlytics.android.Crashlytics;

import java.util.Map;

public class OnDemandConfigAsyncTask extends AsyncTask<Object, Integer, Boolean>
{
	private BaseActivity baseActivity;
	private String packageName;
	private ProgressDialog progressDialog;
	private MappingData mappingData = null;
	private Modules module;
	/**
	 * Set from the first execute argument in doInBackground; the cancel handlers pass it to the
	 * map selector, so it is still null if the user cancels before the background step has
	 * started.
	 */
	private Object data = null;
	
	public OnDemandConfigAsyncTask(BaseActivity baseActivity, Modules module, String packageName)
	{
		this.baseActivity = baseActivity;
		this.packageName = packageName;
		this.module = module;
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		try
		{
			if(progressDialog == null)
			{
				progressDialog = new ProgressDialog(baseActivity);
				progressDialog.setMessage(getStatusMessage());
				
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// The back key and outside touches cannot dismiss the dialog, so the negative
				// button below is the only way out while the task runs.
				progressDialog.setCancelable(false);
				progressDialog.getWindow().setGravity(Gravity.CENTER);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling means AsyncTask will not call onPostExecute, so
						// baseActivity.callBack is skipped and the map selector is shown instead.
						cancel(true);
				        dialog.dismiss();
				        
				        try 
				        {
							PS2MapBuilder.getInstance().buildMapSelector(baseActivity, Session.getInstance().getModuleByRouteId("mapstatus"), data);
				        } 
				        catch (Exception e) 
				        {
				        	Log.e("displayMap", "Cannot route back to continent list: " + e.getMessage(), e);
				        }
					}
				});
		        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener()  
		        {
		            public void onClick(DialogInterface dialog, int id)  
		            {
		            	cancel(true);
				        dialog.dismiss();
				        
				        try 
				        {
							PS2MapBuilder.getInstance().buildMapSelector(baseActivity, Session.getInstance().getModuleByRouteId("mapstatus"), data);
				        } 
				        catch (Exception e) 
				        {
				        	Log.e("displayMap", "Cannot route back to continent list: " + e.getMessage(), e);
				        }
		            }
		        });
			}
			
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
		}
		catch(Throwable t)
		{
			
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		
		if(progressDialog != null)
		{
			try
			{
				progressDialog.dismiss();
			}
			catch(Throwable t)
			{
			}
		}
		
		// Runs for both true and false results; mappingData stays null unless the route was a map
		// route and an execute argument was given.
		baseActivity.callBack(module.getModuleType(), module, mappingData, null);
	}
	
	public String getStatusMessage()
	{
		return ConfigHelper.localize("downloading_message");
	}

	@Override
	protected Boolean doInBackground(Object... params)
	{
		// A null or blank package name ends the task before any progress is published, giving a
		// false result.
		if(packageName == null || packageName.trim().length() == 0)
		{
			return false;
		}
		
		data = params.length > 0 ? params[0] : null;
		
		ProgressListener progressListener = new ProgressListener() 
		{
			@Override
			public void progressUpdate(int progress)
			{
				// Maps listener progress into the first three quarters of the bar, e.g. 80 becomes
				// Math.round(60.0) = 60; publishProgress(100) at the end fills the rest.
				publishProgress((int)Math.round((progress * .75)));
			}
		};
			
		publishProgress(0);
		
		// MappingData is built only for these three route ids, and only when an argument was
		// passed to execute.
		if("planetstatus".equals(module.getRouteId()) || "myplanetstatus".equals(module.getRouteId()) || "mapstatus".equals(module.getRouteId()))
		{
			if(params.length > 0)
			{
				MapConfiguration mapConfiguration = MapManager.getInstance().getMapConfiguration(module); 
				
				ControlData controlData = new ControlData();
				MapConfig mapConfig = new MapConfig();
				
				try
				{
					// If either builder throws, the fresh ControlData or MapConfig created above
					// is kept, so MappingData is still built.
					controlData = PS2MapBuilder.getInstance().getControlData(baseActivity, data, mapConfiguration);
				}
				catch(Throwable e)
				{
					
				}
				
				try
				{
					mapConfig = PS2MapBuilder.getInstance().getMapConfig(baseActivity, module);
				}
				catch(Throwable e)
				{
					
				}
				
				mappingData = new MappingData(mapConfig, controlData);
			}
		}
		
		PackageConfig packageConfig = ConfigHelper.getCachedPackageConfig();
		
		if(packageConfig != null)
		{
			try
			{
				SessionConfigHelper.updateConfig(baseActivity, false, null, progressListener);
				
				// Resets the bar after the config update, because the package load reuses the same
				// listener and climbs from 0 toward 75 again.
				publishProgress(0);
				
				// Keyed by package name, so when two packages share a name the later one replaces
				// the earlier.
				Map<String, ContentPackage> packages = new CompactMap<String, ContentPackage>();
				
				for(ContentPackage pack : packageConfig.getPackages())
				{
					packages.put(pack.getName(), pack);
				}
				
				for(ContentPackage pack : packages.values())
				{
					if(packageName.equals(pack.getName()))
					{
						// Only the package whose name equals packageName is loaded; if none
						// matches, nothing is loaded and the task still returns true.
						ConfigHelper.loadConfigPackage(baseActivity, packages, pack.getName(), false, progressListener);
					}
				}
			}
			catch(Exception ex)
			{
				// Failures are reported to Crashlytics and not rethrown, so the task still
				// publishes 100 and returns true.
				Crashlytics.logException(ex);
			}
		}
		
		publishProgress(100);
			
		return true;
	}
	
    @Override
    protected void onProgressUpdate(Integer... progress) 
    {
    	progressDialog.setProgress(progress[0]);
    }
}
