/*
 * Shows a web page detail for a URL and story title that are set through setters before populate.
 * Remote PDF feeds switch the fragment to full screen when the PDF viewer is supported, and the
 * builder's callback ends progress.
 */
package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.WebPageBuilder;
import com.evrorex.ui.helpers.PdfHelper;

public class GenericWebPageDetailFragment extends GenericDetailFragment {
	/**
	 * Both start as empty strings, so the builder receives "" rather than null when no setter was
	 * called.
	 */
	private String storyTitle = "";
	private String url = "";

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void populate(Bundle savedInstanceState) throws ABSystemException {
		// As in the feed detail fragment, the module and its feed URL must be non-null, and only
		// the suffix check ignores case.
		if(PdfHelper.getInstance().isViewerSupported() == true){
			// Remote PDF feeds are shown full screen
			this.setFullScreen(this
					.getModule()
					.getFeedUrl()
					.toLowerCase()
					.endsWith(".pdf")
					&& this.getModule().getFeedUrl().indexOf("http") == 0);
		}
		WebPageBuilder.executeWebPageBuilder((BaseActivity)this.getActivity(), this.getModule(), this.getUrl(), this.storyTitle, new OnEndProgressCallBackListener() {
			@Override
			public void onProgressEnd() {
				GenericWebPageDetailFragment.this.endProgress();
			}
		});
	}

	public String getStoryTitle() {
		return storyTitle;
	}

	public void setStoryTitle(String storyTitle) {
		this.storyTitle = storyTitle;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
