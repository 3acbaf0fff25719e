package com.evrorex.ui.builders;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.OnSwipeTouchListener;
import com.evrorex.ui.views.ImageFlipper;

/**
 * The image viewer of a story detail: the detail pictures (detailPicUrl) of a feed's stories, one at a time,
 * starting at a given story. A swipe to the left shows the next picture and one to the right the previous one; the
 * story shown becomes the session's current story.
 */
public class ImageFlipperBuilder {
	private static ImageFlipperBuilder instance = new ImageFlipperBuilder();

	protected ImageFlipperBuilder() {
	}

	public static ImageFlipperBuilder getInstance() {
		return instance;
	}

	/**
	 * Adds the image viewer as the detail fragment of the request.
	 */
	public void build(final BaseActivity baseActivity, final RequestInfo requestInfo, final FeedInfo feedInfo, final int startPos) {
		baseActivity.getHandler().post(new Runnable() {
			public void run() {
				ImageFlipperFragment fragment = new ImageFlipperFragment();
				fragment.setFeed(feedInfo, startPos);
				fragment.init(requestInfo.getModule(), requestInfo.getNavLocation(), R.layout.image_flipper);
				ActionBarBuilder.getInstance().addDetailFragment(baseActivity, fragment, requestInfo);
			}
		});
	}

	/**
	 * Fills the image viewer found in the activity. Where the activity shows a story web view instead (the bookmark
	 * detail layout), the web view is replaced by an image viewer.
	 */
	public void executeFlipperBuilder(BaseActivity baseActivity, FeedInfo feedInfo, int startPos) {
		executeFlipperBuilder(baseActivity, null, null, feedInfo, startPos);
	}

	private static View findView(BaseActivity baseActivity, View root, int id) {
		return root != null ? root.findViewById(id) : baseActivity.findViewById(id);
	}

	private void executeFlipperBuilder(final BaseActivity baseActivity, View root, final Modules module, final FeedInfo feedInfo, int startPos) {
		View background = findView(baseActivity, root, R.id.background);
		if (background != null) {
			ModuleBuilder.drawBackground(background, baseActivity);
		}

		ImageFlipper found = (ImageFlipper) findView(baseActivity, root, R.id.image_flipper);
		if (found == null) {
			found = replaceWebView(baseActivity, root);
		}
		if (found == null || feedInfo == null || feedInfo.getStories().isEmpty()) {
			return;
		}
		final ImageFlipper flipper = found;

		int pos = Math.max(0, Math.min(startPos, feedInfo.getStories().size() - 1));
		flipper.setBaseActivity(baseActivity);
		flipper.setFeedInfo(feedInfo);
		flipper.setImagePosition(pos);
		// the picture shown and its neighbours; the flipper keeps this window of three as it moves
		if (pos > 0) {
			flipper.addView(baseActivity, pos - 1, false);
		}
		flipper.addView(baseActivity, pos, false);
		if (!flipper.lastPosition(pos)) {
			flipper.addView(baseActivity, pos + 1, false);
		}
		flipper.setDisplayedChild(pos > 0 ? 1 : 0);
		showStory(baseActivity, module, feedInfo, pos);

		flipper.setOnTouchListener(new OnSwipeTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				super.onTouch(v, event);
				// keep the gesture, so that the fling at its end reaches the detector
				return true;
			}

			@Override
			public void onSwipeLeft() {
				flipper.showNext();
				flipper.showNextUpdate();
				showStory(baseActivity, module, feedInfo, flipper.getImagePosition());
			}

			@Override
			public void onSwipeRight() {
				flipper.showPrevious();
				flipper.showPreviousUpdate();
				showStory(baseActivity, module, feedInfo, flipper.getImagePosition());
			}
		});
	}

	private void showStory(BaseActivity baseActivity, Modules module, FeedInfo feedInfo, int pos) {
		FeedStoryModel story = feedInfo.getStory(pos);
		if (story == null) {
			return;
		}
		Session.getInstance().setCurrentStory(pos, story);
		if (module != null) {
			String title = ConvertHelper.isEmpty(story.getDetailPicTitle()) ? story.getTitle() : story.getDetailPicTitle();
			ChromeBuilder.getInstance().build(baseActivity, module, SLNavigationLocation.detail, title);
		}
	}

	private ImageFlipper replaceWebView(BaseActivity baseActivity, View root) {
		View webview = findView(baseActivity, root, R.id.webview);
		if (webview == null || !(webview.getParent() instanceof ViewGroup)) {
			return null;
		}
		ViewGroup parent = (ViewGroup) webview.getParent();
		int index = parent.indexOfChild(webview);
		ImageFlipper flipper = new ImageFlipper(baseActivity, null);
		flipper.setId(R.id.image_flipper);
		parent.removeViewAt(index);
		parent.addView(flipper, index, webview.getLayoutParams());
		return flipper;
	}

	/**
	 * Detail fragment holding the image viewer. After a re-creation by the system it shows the session's feed at
	 * the session's story.
	 */
	public static class ImageFlipperFragment extends GenericDetailFragment {
		private FeedInfo feedInfo;
		private int startPos = -1;

		void setFeed(FeedInfo feedInfo, int startPos) {
			this.feedInfo = feedInfo;
			this.startPos = startPos;
		}

		@Override
		public void populate(Bundle savedInstanceState) throws ABSystemException {
			FeedInfo feed = feedInfo != null ? feedInfo : Session.getInstance().getFeedInfo();
			int pos = startPos >= 0 ? startPos : Session.getInstance().getStoryPosition();
			getInstance().executeFlipperBuilder((BaseActivity) getActivity(), getView(), getModule(), feed, pos);
			endProgress();
		}
	}
}
