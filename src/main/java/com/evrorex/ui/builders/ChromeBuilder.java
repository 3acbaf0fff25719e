package com.evrorex.ui.builders;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.ui.activities.BaseActivity;

/**
 * Builds the header and top menu shared by module screens. One instance, reached through
 * getInstance().
 */
public class ChromeBuilder {
	protected ChromeBuilder() {
	}
	
	/**
	 * initialize the static field
	 */
	private static ChromeBuilder instance = new ChromeBuilder();

	/**
	 * Method that gets the single instance of this class
	 * @return
	 */
	public static ChromeBuilder getInstance() {
		return instance;
	}
	

	/**
	 * Method that builds the chrome
	 * @param baseActivity
	 * @param navLocation
	 * @param subTitle
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void build(BaseActivity baseActivity, Modules module, SLNavigationLocation navLocation, String subTitle) {
		this.build(baseActivity, module, navLocation, subTitle, false);
	}
	
	/**
	 * @param baseActivity
	 * @param module
	 * @param navLocation
	 * @param subTitle
	 * @param dualpane
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void build(BaseActivity baseActivity, Modules module, SLNavigationLocation navLocation, String subTitle, boolean dualpane) {
		// The shorter overloads pass subTitle as both the subheading and the header title.
		this.build(baseActivity, module, navLocation, subTitle, dualpane, subTitle);
	}

	/**
	 * @param baseActivity
	 * @param module
	 * @param navLocation
	 * @param subheading
	 * @param dualpane
	 * @param subHeadingTitle
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void build(final BaseActivity baseActivity, final Modules module, final SLNavigationLocation navLocation, final String subheading,
			boolean dualpane, final String subHeadingTitle) {

		//add upper title and lower sub title headings
		baseActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// Runs on the UI thread because it changes views. The header is built before the
				// top menu, and a failure in either is only logged, never thrown to the caller.
				try {
					HeaderBuilder.getInstance().build(
					        	baseActivity, module, navLocation, subHeadingTitle);
					// add top nav menu
					MenuBuilder.getInstance().build(
					        baseActivity);

				} catch (Exception e) {
					Log.e("ChromeBuilder",e.getMessage(),e);
				}
				
			}
			
		});
		
	}
}
