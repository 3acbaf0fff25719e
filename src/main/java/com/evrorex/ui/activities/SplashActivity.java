/*
 * Shows the full-screen splash, works out an incoming link, records the app id in the Session and
 * finishes any existing main activity before starting a SplashAsyncTask. The task is kept in a
 * static field: while it is set onCreate starts no other task, orientation changes are passed to
 * it, and onDestroy clears it and releases the splash image and views.
 */
package com.evrorex.ui.activities;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.tasks.SplashAsyncTask;

public class SplashActivity extends BaseActivity {

	private RelativeLayout splashContainer;
	private ImageView splashLayout;
	private static SplashAsyncTask splashTask = null;
	
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	    // Link sources in order: the intent's data, then a "link" extra, then the application's
	    // stored requested link. The stored link is cleared afterwards so it is used once; any
	    // exception is swallowed, keeping whatever link was reached.
	    Uri link = Uri.parse("");
	    try {
	    	if (getIntent() != null) {
	    		link = getIntent().getData();
	    		if (link == null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("link")) {
	    		   link = Uri.parse(getIntent().getStringExtra("link"));
	    		}
	    		if (link == null && ABApplication.getRequestedLink() != null && ABApplication.getRequestedLink().trim().length() > 0) {
	    			link = Uri.parse(ABApplication.getRequestedLink());
	    		}
	    	}
	    	ABApplication.setRequestedLink("");
	    }catch (Exception ex) {}
	    
	    String appId = ConfigService.getAppId();
	    Session.getInstance().setAppId(appId);	    
	    // The flag is true only for the four listed app ids, compared ignoring case.
	    Session.getInstance().setPs2App("PLAN2833".equalsIgnoreCase(appId) || "PLAN7097".equalsIgnoreCase(appId) || 
	    		"PS2M1740".equalsIgnoreCase(appId) || "DCUO3064".equalsIgnoreCase(appId));
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.splash);
	    splashContainer = (RelativeLayout)findViewById(R.id.splash_container);
	    splashLayout = (ImageView) findViewById(R.id.splash_layout);
		try {
			if (ABApplication.getMainActivity() != null) {
	    	   ABApplication.getMainActivity().finish();
			}
	    }catch (Exception ex) {}
		if (getSplashTask() == null) {
		    setSplashTask(new SplashAsyncTask(this,link));
		    getSplashTask().execute();
		}
		// Tapping the progress indicator twice shows the app version
		final View indicator = findViewById(R.id.progress_indicator);
		   indicator.setOnClickListener(new View.OnClickListener() {
			// count++ == 1 holds on the second tap; count then resets to 0, so the version shows
			// on taps 2, 4, 6 and so on.
			int count = 0;
			public void onClick(View v) {
				if (count++ == 1) {
					ActionBarBuilder.getInstance().displayAppVer(SplashActivity.this);
					count = 0;
				}
			}
		   });
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the shared task lets the next onCreate start a new one.
		setSplashTask(null);
		if (splashLayout != null) {
			splashLayout.setImageBitmap(null);
		}
		if (splashContainer != null) {
		    splashContainer.removeAllViews();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if (SplashActivity.splashTask != null) {
	    	SplashActivity.splashTask.handleOrientation();
	    }
	}

	public static SplashAsyncTask getSplashTask() {
		return splashTask;
	}

	public static void setSplashTask(SplashAsyncTask splashTask) {
		SplashActivity.splashTask = splashTask;
	}

}
