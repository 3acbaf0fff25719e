/*
 * Runs the startup splash screen while a ConfigAsyncTask loads the app configuration in parallel.
 * It then routes the user on to an error dialog, a login prompt or the interstitial route.
 * onPreExecute shows the default splash and, once the opt-out check answers, starts the config
 * task. That task's status messages update currentState and refresh the label through
 * publishProgress(MARKER). doInBackground polls once a second until config and packages are
 * loaded, then steps through the configured splash screens, timing each one, and publishes each
 * screen to onProgressUpdate. onProgressUpdate loads the portrait and landscape images and caches
 * them, which handleOrientation also uses.
 */
package com.evrorex.ui.tasks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.SplashScreens;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.activities.SplashActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.OptOutAction;
import com.evrorex.ui.helpers.OptOutHelper;
import com.evrorex.ui.helpers.RouteHelper;
import com.evrorex.ui.helpers.SessionConfigHelper;
import com.evrorex.ui.listeners.NotificationDelegate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SplashAsyncTask extends AsyncTask<String, SplashScreens, Integer>
{
	private static final String PORTRAIT = "portrait";
	private static final String LANDSCAPE = "landscape";
	
	/**
	 * onProgressUpdate compares these two arrays by identity: NONE (an empty screen list) brings
	 * back the default splash, while MARKER only refreshes the status text. Passing an array to
	 * varargs hands over that same array object, so the identity test holds.
	 */
	private static final SplashScreens[] NONE = new SplashScreens[0];
	private static SplashScreens[] MARKER = new SplashScreens[0];
	
	private BaseActivity activity;
	/**
	 * Status text shown in the progress label; set from the config task's notifications through
	 * updateStatus.
	 */
	private String currentState = "";
	private HashSet<Bitmap> bitmaps = new HashSet<Bitmap>();
	private ImageView splashLayout;
	private ConfigAsyncTask configAsyncTask = null;
	private Uri intentUri = null;
	private SplashScreens currentSplash = null;
	
	/**
	 * Cache from splash file name to an orientation key (PORTRAIT/LANDSCAPE) and its drawable, so
	 * each image file is decoded only once.
	 */
	private HashMap<String, HashMap<String, BitmapDrawable>> drawables = new HashMap<String, HashMap<String, BitmapDrawable>>();
	
	public SplashAsyncTask(BaseActivity activity, Uri intentUri)
	{
		this.activity = activity;
		this.currentState = ConfigHelper.localize("loading_message");
		this.intentUri  = intentUri;
	}
	
	public BaseActivity getActivity()
	{
		return activity;
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		// Must be found here: showDefaultSplash and onProgressUpdate use splashLayout without a
		// null check.
		splashLayout = (ImageView)getActivity().findViewById(R.id.splash_layout);
		
		try
		{
			SessionConfigHelper.updateConfig(getActivity(), false, null, null);
		}
		catch(ABSystemException ex)
		{
			Log.e("updateConfig", ex.getMessage(), ex);
		}
		
		showDefaultSplash();
		
		OptOutHelper.verifyOptOut(getActivity().getApplicationContext(), new OptOutAction()
		{
			public void execute(boolean optOut)
			{
				// The config task is started only after the opt-out result is known, and that
				// result is passed on to it.
				runSplashSequence(optOut);
			}
		});
	}
	
	public void runSplashSequence(boolean optOut)
	{
		TextView progressIndicator = (TextView)getActivity().findViewById(R.id.progress_indicator);
		
		if (progressIndicator != null)
		{
			progressIndicator.setText(currentState);
		}
		
		configAsyncTask = new ConfigAsyncTask(getActivity(), false, optOut, new NotificationDelegate()
		{
			@Override
			public void notify(String message)
			{				
				updateStatus(message);
					
				publishProgress(MARKER);
			}
		});
		
		// Running on the thread pool lets the config task run alongside this task's polling loop,
		// which waits for it to finish.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			configAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} 
		else 
		{
			configAsyncTask.execute();
		}
	}
	
	@Override
	protected Integer doInBackground(String... args)
	{
		int i = 0;
		int currentCounter = -1;
		long currentTime = 0;
		boolean finishedShowingPictures = false;
		
		while(true)
		{
			try
			{
				// One-second polling tick; an interrupt is only logged, and the loop keeps going.
				Thread.sleep(1000);
			}
			catch (InterruptedException ex)
			{
				Log.e("SplashAsyncTask", ex.getMessage(), ex);
			}
			
			// Nothing is shown or counted until the session has both config and packages and the
			// config task reports it has loaded.
			if(Session.getInstance().isConfigAlreadyLoaded() && Session.getInstance().isPackagesLoaded())
			{
				if((configAsyncTask == null || configAsyncTask.isLoaded()))
				{
					// Given the check above, this is true while the config task is null or
					// pictures remain; when all screens are done, the else path breaks out of the
					// loop.
					if(configAsyncTask == null || !configAsyncTask.isLoaded() || !finishedShowingPictures)
					{
						List<SplashScreens> splashScreens = Session.getInstance().getConfig().getSettings().getSplashScreens();
						
						if(splashScreens.size() == 0)
						{
							//no screens, therefore proceed immediately
							publishProgress(NONE);
							
							break;
						}
						else if(i != -1)
						{
							if(i < splashScreens.size())
							{	
								SplashScreens screen = splashScreens.get(i);
								
								// A new index publishes its screen once and starts its timer;
								// later ticks only measure elapsed time.
								if(currentCounter != i)
								{									
									currentTime = System.currentTimeMillis();

									publishProgress(screen);
									
									currentCounter = i;
								}
								
								long elapsedTime = System.currentTimeMillis() - currentTime;
								long displayTime = (screen.getSecondsToDisplay() * 1000); 
								
								// For a screen set to 3 seconds, displayTime is 3000 ms; since
								// elapsed time is checked once a second, the move to the next
								// screen happens on about the third or fourth tick after it
								// appeared.
								if(elapsedTime > displayTime)
								{
									i++;
									
									if(i >= splashScreens.size())
									{
										finishedShowingPictures = true;
									}
								}
							}
						}
						
						continue;
					}
					
					break;
				}
			}
		}
			
		return null;
	}
	
    @Override
    protected void onProgressUpdate(SplashScreens... splashScreens) 
    {
        super.onProgressUpdate(splashScreens);
        
        // MARKER calls skip the image work and only refresh the label below.
        if(MARKER != splashScreens)
        {
        	if(splashScreens == null || splashScreens.length == 0)
	        {
	        	showDefaultSplash();
	        }
	        else
	        {
	        	String fileName = splashScreens[0].getFileName();
	        	
	        	HashMap<String, BitmapDrawable> drawableMap = null;
	        	
	        	if(!drawables.containsKey(fileName))
	        	{
	        		Bitmap bm = ImageStatic.getInstance().getImage(fileName, getActivity());
	        		drawableMap = new HashMap<String, BitmapDrawable>();
		        	
	        		if(bm != null)
	        		{
	        			BitmapDrawable portraitBitmapDrawable = new BitmapDrawable(null, bm);
	        			drawableMap.put(PORTRAIT, portraitBitmapDrawable);
		        		bitmaps.add(bm);
	        		}
		        	
		        	// Derives the landscape variant name, e.g. "splash.png" becomes
		        	// "splash_landscape.png".
		        	String landscapeFilename = fileName.replace(".", "_" + LANDSCAPE + ".");
		        	
		        	bm = ImageStatic.getInstance().getImage(landscapeFilename, getActivity());
		        	
		        	if(bm != null)
		        	{
		        		BitmapDrawable landscapeBitmapDrawable = new BitmapDrawable(null, bm);
			        	drawableMap.put(LANDSCAPE, landscapeBitmapDrawable);
		        		bitmaps.add(bm);
		        	}
		        	
		        	// Stored even when neither image loaded, so a missing file is not looked up
		        	// again; an empty map then leaves the current image in place.
		        	drawables.put(fileName, drawableMap);
		        		
	        	}
	        	else
	        	{
	        		drawableMap = drawables.get(fileName);
	        	}
	        	
	        	if(drawableMap != null && drawableMap.size() > 0)
	        	{
	        		Drawable drawable = drawableMap.get(PORTRAIT);
	        		
	        		// Portrait is the default; landscape is used only when the device is in
	        		// landscape and that variant exists.
	        		if(ABApplication.isLandscape() && drawableMap.containsKey(LANDSCAPE))
	        		{
	        			drawable = drawableMap.get(LANDSCAPE);
	        		}
	        		
	        		if(drawable != null)
	        		{
	        			// Recorded only when an image is actually shown, so handleOrientation
	        			// redraws the screen that is really visible.
	        			currentSplash = splashScreens[0];
	        			calculateMatrix(drawable);
		        		splashLayout.setImageDrawable(drawable);
	        		}
	        	}
	        }
        }
        
        TextView progressIndicator = (TextView)getActivity().findViewById(R.id.progress_indicator);
        
        if (progressIndicator != null)
        {
        	progressIndicator.setText(currentState);
        }
    }
    
    private void calculateMatrix(Drawable drawable)
    {
    	try
		{
			Display display = getActivity().getWindowManager().getDefaultDisplay(); 
			
			DisplayMetrics outMetrics = new DisplayMetrics (); 
		
			display.getMetrics(outMetrics);
	
			int width = outMetrics.widthPixels;
			int height = outMetrics.heightPixels;
			
			Matrix matrix = splashLayout.getImageMatrix();
			
			RectF drawableRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			RectF viewRect = new RectF(0, 0, width, height);
			
			// CENTER scaling keeps the aspect ratio and centres the image, e.g. a 1080×1920 image
			// on a 720×1280 display is scaled by 0.6667 in both directions.
			matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
			
			splashLayout.setImageMatrix(matrix);
			
			// Errors in measuring or scaling are caught below and logged, leaving the previous
			// matrix in place.
			drawable.setBounds(0, 0, width, height);
		}
		catch(Throwable t)
		{
			Log.e("SplashAsyncTask", t.getMessage(), t);
		}
    }
    
    public void handleOrientation()
    {
    	// Before any configured screen has been shown, rotation just reloads the default splash
    	// for the new orientation.
    	if(currentSplash == null)
    	{
    		showDefaultSplash();
    	}
    	else if(this.splashLayout != null)
    	{
    		HashMap<String, BitmapDrawable> drawableMap = drawables.get(currentSplash.getFileName());
    		
    		if(drawableMap != null && drawableMap.size() > 0)
    		{
    			Drawable drawable = drawableMap.get(PORTRAIT);
    			
    			// Picks the landscape variant from the cache when the device is in landscape,
    			// falling back to portrait.
    			if(Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    			{
    				Drawable landDrawable = drawableMap.get(LANDSCAPE);
    				
    				if(landDrawable != null)
    				{
    					drawable = landDrawable;
    				}
    			}
    			
    			if(drawable != null)
    			{
    				splashLayout.setImageDrawable(drawable);
    				calculateMatrix(drawable);
    			}
    		}
    	}
    }
    
    private void showDefaultSplash()
    {
    	int resourceId = getResourceId();
    	
    	Drawable drawable = getActivity().getResources().getDrawable(resourceId);
    	
		calculateMatrix(drawable);
		
    	splashLayout.setImageDrawable(drawable);
    }
   
    private int getResourceId()
    {
    	String packageName = Session.getInstance().getApplicationContext().getPackageName();
    	
    	// getIdentifier returns 0 for a missing resource, so the landscape id is used only when it
    	// is positive; the portrait "defaultsplash" drawable has to exist.
    	int resourceId = Session.getInstance().getApplicationContext().getResources().getIdentifier("defaultsplash", "drawable", packageName);
    	int resourceIdLandscape = Session.getInstance().getApplicationContext().getResources().getIdentifier("defaultsplash_landscape", "drawable", packageName);
    	
    	if(Session.getInstance().getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    	{
    		if(resourceIdLandscape > 0)
    		{
    			resourceId = resourceIdLandscape;
    		}
    	}
    	
    	return resourceId;
    }
    
    protected void updateStatus(String status)
    {
    	currentState = status;
    }
    
    @Override
    protected void onPostExecute(Integer unused)
    {
        super.onPostExecute(unused);
        
        // A catastrophic config failure shows a dialog that cannot be dismissed; its OK button
        // ends the process.
        if(configAsyncTask != null && configAsyncTask.isCatastrope())
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		
    		final AlertDialog ad = builder.create();
    		
        	ad.setCancelable(false);
        	ad.setMessage(ConfigHelper.localize("application_network_error"));
        	ad.setButton(DialogInterface.BUTTON_POSITIVE, ConfigHelper.localize("button_ok_message"), 
        			new DialogInterface.OnClickListener() 
        	            {
        	                public void onClick(DialogInterface dialog, int which) 
        	                {
        	                	dialog.dismiss();
        	                	android.os.Process.killProcess(android.os.Process.myPid());
        	                	System.exit(0);
        	                }
        	            });
        	
        	ad.show();
    	}
        else if((Session.getInstance().getConfig().getSettings().getRequiresAuth() != null && Session.getInstance().getConfig().getSettings().getRequiresAuth() && AuthHelper.authActionExists("login") && !AuthHelper.isLoggedIn()))
        {
			NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
			AuthHelper.showAuth(getActivity(), "login", "route:");
        }
        else
        {
        	RouteHelper.routeToInterstitial(getActivity(), intentUri);
        }
    	
    	// Clears the task reference held by SplashActivity once routing has been decided.
    	SplashActivity.setSplashTask(null);
    }
}
