package com.evrorex.ui.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.WebPageBuilder;
import com.evrorex.ui.helpers.PdfHelper;

/**
 * The detail of a webpage or pdfviewer module: the module's page, local HTML or PDF in the webview
 * layout.
 */
public class GenericDetailWebPageFragment extends GenericDetailFragment {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void populate(Bundle savedInstanceState) throws ABSystemException {
		// A remote PDF shown in the PDF view takes the whole screen.
		if(PdfHelper.getInstance().isViewerSupported()){
			String feedUrl = this.getModule().getFeedUrl();
			this.setFullScreen(feedUrl != null
					&& feedUrl.toLowerCase().endsWith(".pdf")
					&& feedUrl.indexOf("http") == 0);
		}
		WebPageBuilder.executeWebPageBuilder((BaseActivity)this.getActivity(), this.getModule(), new OnEndProgressCallBackListener() {
			@Override
			public void onProgressEnd() {
				GenericDetailWebPageFragment.this.endProgress();
			}
		});
	}
}
