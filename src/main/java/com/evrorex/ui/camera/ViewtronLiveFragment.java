/*
 * Shows one DVR's live picture from a single background thread. The thread logs in through Global,
 * then polls channel 0 every FRAME_INTERVAL_MS and posts each frame to the ImageView on the UI
 * thread. It shares the running flag and the player field with the lifecycle methods: onPause
 * stops the thread and onResume starts a new one.
 */
package com.evrorex.ui.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.ViewtronBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.smartvision.Global;

/**
 * Live view of one DVR (site in the "dvr_*" params): logs in and shows the first channel's frames
 * until the screen goes away. A failed login returns to the list with requestCode DF_LIVE_ACTIVITY
 * and resultCode 3 (host not found), 4 (authentication failed) or 5 (other error).
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ViewtronLiveFragment extends GenericDetailFragment {

	private static final long FRAME_INTERVAL_MS = 500;

	/**
	 * This flag is volatile because it is written on the UI thread and read by the player thread
	 * and the posted runnables.
	 */
	private volatile boolean running;
	/**
	 * The field is null when no thread runs; onResume uses this to decide whether to restart.
	 */
	private Thread player;

	@Override
	public void populate(Bundle savedState) throws ABSystemException {
		View view = getView();
		if (view == null) {
			return;
		}
		((TextView) view.findViewById(R.id.live_title)).setText(getParamString("dvr_name"));
		// populate runs before onResume, so that first resume finds player set and does not start
		// a second thread.
		start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// a pause stopped the frames; start them again
		if (player == null && getView() != null) {
			start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		stopPlayer();
	}

	private void start() {
		final ImageView image = (ImageView) getView().findViewById(R.id.live_image);
		final String ip = getParamString("dvr_ipaddress");
		final int port = getParamInteger("dvr_port");
		// Missing credentials are sent to the login as empty strings.
		final String userId = getParamString("dvr_userid") == null ? "" : getParamString("dvr_userid");
		final String password = getParamString("dvr_password") == null ? "" : getParamString("dvr_password");

		// The player is stopped first, so only one thread polls at a time and the previous session
		// is logged out before the new login.
		stopPlayer();
		running = true;
		player = new Thread(new Runnable() {
			@Override
			public void run() {
				int result = Global.DVRLogin(ip, port, userId, password);
				if (result != Global.DVR_OK) {
					// Any failure other than host or authentication is reported as
					// DVR_ERR_UNKNOWN, so the list sees only three codes.
					finish(result == Global.DVR_ERR_HOST || result == Global.DVR_ERR_AUTH ? result : Global.DVR_ERR_UNKNOWN);
					return;
				}
				while (running) {
					final Bitmap frame = Global.DVRGetFrame(0);
					Activity activity = getActivity();
					// After the fragment detaches, getActivity returns null and the frame is
					// dropped.
					if (frame != null && activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// running is checked again because a frame posted just before a
								// pause can arrive after it.
								if (running) {
									image.setImageBitmap(frame);
								}
							}
						});
					}
					try {
						Thread.sleep(FRAME_INTERVAL_MS);
					} catch (InterruptedException ex) {
						// The interrupt from stopPlayer ends the loop during its sleep.
						break;
					}
				}
			}
		}, "dvr-live");
		// As a daemon thread, the player does not keep the process alive.
		player.setDaemon(true);
		player.start();
	}

	/** Back to the DVR list with the live-view result. */
	private void finish(final int resultCode) {
		final Activity activity = getActivity();
		// Once stopped, a late login failure does not navigate. Clearing running makes sure only
		// one return to the list happens.
		if (!running || activity == null) {
			return;
		}
		running = false;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MultiTypedMap params = new MultiTypedMap();
				params.add("requestCode", ViewtronListFragment.DF_LIVE_ACTIVITY);
				params.add("resultCode", resultCode);
				ViewtronBuilder.getInstance().showList((BaseActivity) activity, getModule(), getNavLocation(), params);
			}
		});
	}

	/**
	 * The interrupt does not wait for the thread to end. Logout runs only when a thread existed.
	 */
	private void stopPlayer() {
		running = false;
		if (player != null) {
			player.interrupt();
			player = null;
			Global.DVRLogout();
		}
	}
}
