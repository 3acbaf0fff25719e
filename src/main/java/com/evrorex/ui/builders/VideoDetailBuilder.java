package com.evrorex.ui.builders;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.EmptyNavigationFragment;
import com.evrorex.ui.fragments.FragmentFactory;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.YTPlayerFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the video of a request (extra "videoUri"): a YouTube link or video id in the YouTube
 * player, any other URL in a VideoView with media controls.
 */
public class VideoDetailBuilder {

	private static final String TAG = "VideoDetailBuilder";

	/** youtube.com/watch?v=ID, youtube.com/embed/ID, youtube.com/v/ID, youtu.be/ID */
	private static final Pattern YOUTUBE_URL = Pattern.compile(
			"(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/)|youtu\\.be/)([A-Za-z0-9_-]{11})");
	private static final Pattern YOUTUBE_ID = Pattern.compile("[A-Za-z0-9_-]{11}");

	private static VideoDetailBuilder instance = new VideoDetailBuilder();

	protected VideoDetailBuilder() {
	}

	public static VideoDetailBuilder getInstance() {
		return instance;
	}

	/**
	 * Shows the video as the detail: beside the current list, or as a screen of its own when there
	 * is none.
	 */
	public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) {
		final boolean detailOnly = ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null;
		if (detailOnly) {
			baseActivity.setContentView(R.layout.dualpane);
		}
		baseActivity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				GenericDetailFragment fragment = FragmentFactory.getInstance().createDetailFragment(requestInfo.getModule(),
						SLNavigationLocation.detail, R.layout.video, new MultiTypedMap(), new FragmentFactory.OnPopulate<GenericDetailFragment>() {
							@Override
							public void populate(GenericDetailFragment me, MultiTypedMap params) throws ABSystemException {
								executeVideoBuilder(baseActivity, requestInfo, me.getDecorView());
								me.endProgress();
							}
						});
				fragment.setRequestInfo(requestInfo);
				if (detailOnly) {
					ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, new EmptyNavigationFragment(), fragment);
				} else {
					ActionBarBuilder.getInstance().addDetailFragment(baseActivity, fragment, requestInfo);
				}
			}
		});
	}

	/**
	 * Requests the module again with the video to play.
	 */
	public void routeTo(BaseActivity baseActivity, Modules module, String url) {
		RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.detail);
		requestInfo.setExtraValue("videoUri", url);
		RequestProcessor.getInstance().request(baseActivity, requestInfo);
	}

	/**
	 * Starts the request's video in a view built from layout "video" (a VideoView "video_view"
	 * inside the container "video_container").
	 */
	public static void executeVideoBuilder(BaseActivity baseActivity, RequestInfo requestInfo, View decorView) {
		String url = requestInfo == null ? null : requestInfo.getVideoUri();
		if (url == null || url.trim().length() == 0 || decorView == null) {
			return;
		}
		url = url.trim();
		VideoView videoView = (VideoView) decorView.findViewById(R.id.video_view);
		String youTubeId = getYouTubeId(url);
		if (youTubeId != null) {
			if (videoView != null) {
				videoView.setVisibility(View.GONE);
			}
			if (decorView.findViewById(R.id.video_container) != null && !baseActivity.isFinishing()) {
				Fragment player = YTPlayerFragment.newInstance(youTubeId);
				baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.video_container, player).commitAllowingStateLoss();
			}
		} else if (videoView != null) {
			MediaController mediaController = new MediaController(baseActivity);
			mediaController.setAnchorView(videoView);
			videoView.setMediaController(mediaController);
			videoView.setVideoURI(Uri.parse(url));
			videoView.start();
		} else {
			Log.e(TAG, "No video view to play " + url);
		}
	}

	/** The video id of a YouTube link, the text itself when it is a bare id, else null. */
	static String getYouTubeId(String url) {
		Matcher matcher = YOUTUBE_URL.matcher(url);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return YOUTUBE_ID.matcher(url).matches() ? url : null;
	}
}
