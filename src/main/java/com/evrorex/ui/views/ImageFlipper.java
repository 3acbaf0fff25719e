/*
 * A ViewFlipper that steps through the detail images of a feed's stories while keeping only a
 * small window of ImageViews around imagePosition. showNextUpdate and showPreviousUpdate move
 * imagePosition, add a neighbouring image loaded by LoadImagesAsyncTask and trim the window back.
 * showNext and showPrevious only flip the displayed child and stop at the ends. imageViewArrayList
 * mirrors the child order, so children should be added and removed through the overloads defined
 * here. setFeedInfo and setBaseActivity must be called before any navigation.
 */
package com.evrorex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.util.LoadImagesAsyncTask;
import com.evrorex.ui.activities.BaseActivity;

import java.util.ArrayList;

public class ImageFlipper extends ViewFlipper {
	private BaseActivity baseActivity;

	private FeedInfo feedInfo;
	private int imagePosition = 0;
	private ArrayList<ImageView> imageViewArrayList = new ArrayList<ImageView>();

	public ImageFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean lastPosition(int position) {
		// Example: with 5 stories, only position 4 is last.
		return (position + 1) == feedInfo.getStories().size();
	}

	public void showNextUpdate() {
		//Don't create new ImageView if there are no more slides.
		if (!lastPosition(imagePosition)) { 
			imagePosition++;
			//Check again to see if there is an image to the right of the current.
			if(!lastPosition(imagePosition)) {
				// Preloads the image that comes after the new current one.
				addView(baseActivity, imagePosition + 1, false);
			}

			// Example: the children are [p-1, p, p+1] showing p. Moving forward adds p+2, dropping
			// index 0 leaves [p, p+1, p+2], and index 1 is the new current image.
			if(getChildCount() > 3 || lastPosition(imagePosition)) {
				removeView(0);
				setDisplayedChild(1);
			}
		}	
	}

	@Override
	public void showNext() {
		if(!lastPosition(imagePosition)) {
			super.showNext();
		}
	}

	public void showPreviousUpdate() {
		if (imagePosition > 0) { 
			imagePosition--;

			if(imagePosition > 0) {
				// Prepends the image before the new current one, then shows index 1, which is the
				// new current image after the prepend.
				addView(baseActivity, imagePosition - 1, true);
				setDisplayedChild(1);
			}

			if(getChildCount() > 3 || imagePosition == 0) {
				// Drops the rightmost view to bring the window back to three, or to drop the
				// unneeded tail at the first image.
				removeView(getChildCount() - 1);
			}
		}	
	}

	@Override
	public void showPrevious() {
		if(imagePosition > 0) {
			super.showPrevious();
		}
	}

	public void removeView(int pos) {
		removeViewAt(pos);
		// Removing by the same index keeps the list in step with the children.
		imageViewArrayList.remove(pos);
	}

	public void addView(BaseActivity baseActivity, int pos, boolean doInBeginning) {
		try {
			// An out-of-range position throws here. The exception is caught and logged, and no
			// view is added.
			String pictureURL = feedInfo.getStories().get(pos).getDetailPicUrl();

			ImageView imageView = new ImageView(baseActivity);
			// The image loads asynchronously. The empty ImageView is added right away and filled
			// in later.
			new LoadImagesAsyncTask(baseActivity, imageView, 0, 0, true).execute(pictureURL);

			if(doInBeginning) {
				this.addView(imageView, 0);
				imageViewArrayList.add(0, imageView);
			}
			else {
				this.addView(imageView);
				imageViewArrayList.add(imageView);
			}
		}
		catch(Exception ex) {
			Log.e("imageflip", ex.getMessage(), ex);
		}
	}

	public BaseActivity getBaseActivity() {
		return baseActivity;
	}

	public void setBaseActivity(BaseActivity baseActivity) {
		this.baseActivity = baseActivity;
	}

	public FeedInfo getFeedInfo() {
		return feedInfo;
	}

	public void setFeedInfo(FeedInfo feedInfo) {
		this.feedInfo = feedInfo;
	}

	public int getImagePosition() {
		return imagePosition;
	}

	public void setImagePosition(int imagePosition) {
		this.imagePosition = imagePosition;
	}
	
	public String getCurrentImageURL() {
		// Returns null when imagePosition falls outside the story list.
		if(imagePosition >= 0 && imagePosition < feedInfo.getStories().size()) {
			return feedInfo.getStories().get(imagePosition).getDetailPicUrl();
		}
		else {
			return null;
		}
	}

}
