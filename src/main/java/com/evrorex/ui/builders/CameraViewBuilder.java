/*
 * Opens a camera screen in two steps. build sets up the two-column layout and posts the creation
 * of the camera fragment. executeCameraViewBuilder then fills that fragment once its view exists:
 * it adjusts the toolbar for the orientation, picks the URL and starts loadPicture. Each load
 * schedules the next only after it ends, so there is only ever one load in the chain. The chain
 * ends once the ImageView is detached from its window or refreshSeconds is not positive.
 */
package com.evrorex.ui.builders;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.ImageView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.CameraViewDetailFragment;
import com.evrorex.ui.fragments.EmptyNavigationFragment;
import com.evrorex.ui.framework.RequestInfo;

/**
 * Shows a network camera: the picture at the module's "cameraUrl" (else its feed URL), loaded again
 * every "refreshSeconds" (generic dictionary; 0 = once) while it is on screen. In landscape the
 * picture takes the whole screen.
 */
public class CameraViewBuilder {

	private static final String TAG = "CameraViewBuilder";

	private static CameraViewBuilder instance = new CameraViewBuilder();

	protected CameraViewBuilder() {
	}

	public static CameraViewBuilder getInstance() {
		return instance;
	}

	public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) {
		// The dualpane layout is set only when no navigation fragment exists yet; otherwise the
		// current two-column layout is reused.
		if (ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null) {
			baseActivity.setContentView(R.layout.dualpane);
		}
		// The fragment is created in a posted task, so it is added after build returns and the
		// layout above is in place.
		baseActivity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				CameraViewDetailFragment fragment = new CameraViewDetailFragment();
				fragment.setRequestInfo(requestInfo);
				fragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.camera_view);
				ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, new EmptyNavigationFragment(), fragment);
			}
		});
	}

	/**
	 * Fills the camera fragment in the detail column: the toolbar for the orientation, then the
	 * picture.
	 */
	public static void executeCameraViewBuilder(BaseActivity baseActivity) {
		Fragment fragment = ActionBarBuilder.getInstance().getDetailFragment(baseActivity);
		// It returns quietly when the detail column holds another fragment or its view is not yet
		// created.
		if (!(fragment instanceof CameraViewDetailFragment) || fragment.getView() == null) {
			return;
		}
		CameraViewDetailFragment cameraFragment = (CameraViewDetailFragment) fragment;
		Modules module = cameraFragment.getModule();
		ImageView imageView = (ImageView) cameraFragment.getView().findViewById(R.id.camera_image);
		if (module == null || imageView == null) {
			return;
		}
		attemptToDisplayToolbar(baseActivity);
		// A module without "cameraUrl" uses its feed URL; a value that is blank after trimming is
		// logged, and nothing loads.
		String url = module.getVariableString("cameraUrl", module.getFeedUrl());
		if (url == null || url.trim().length() == 0) {
			Log.e(TAG, "No camera URL for module " + module.getModuleId());
			return;
		}
		loadPicture(imageView, url.trim(), module.getVariableInt("refreshSeconds", 0));
	}

	/**
	 * Hides the toolbar (and the other column) in landscape and shows it in portrait.
	 */
	public static void attemptToDisplayToolbar(BaseActivity baseActivity) {
		// Without an action bar or an ad_container view the toolbar is left as it is.
		if (baseActivity == null || baseActivity.getSupportActionBar() == null || baseActivity.findViewById(R.id.ad_container) == null) {
			return;
		}
		boolean landscape = baseActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The toolbar changes only when it disagrees with the orientation. In landscape with the
		// toolbar showing, full screen is forced on; in portrait with it hidden, full screen is
		// forced off.
		if (landscape == baseActivity.getSupportActionBar().isShowing()) {
			ActionBarBuilder.getInstance().forceFullScreen(baseActivity, landscape);
		}
	}

	private static void loadPicture(final ImageView imageView, final String url, final int refreshSeconds) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					// A failed download gives null, and the previous picture stays on screen.
					return HttpClientHelper.getInstance().getImage(url);
				} catch (Exception ex) {
					Log.e(TAG, "Cannot load the camera picture: " + ex.getMessage(), ex);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
				// The next load is scheduled from the end of this one, even after a failure. With
				// refreshSeconds 5 the next request starts 5000 ms after each result, so one cycle
				// lasts 5 s plus the download time.
				if (refreshSeconds > 0) {
					imageView.postDelayed(new Runnable() {
						@Override
						public void run() {
							// only while the picture is still on screen
							if (imageView.getWindowToken() != null) {
								loadPicture(imageView, url, refreshSeconds);
							}
						}
					}, refreshSeconds * 1000L);
				}
			}
		}.execute();
	}
}
