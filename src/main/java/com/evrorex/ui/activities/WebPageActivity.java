/*
 * Shows a URL from the intent extras in a WebView with JavaScript on and caching off. Google Docs
 * or PDF URLs go to PdfDownloadAsyncTask when the PDF viewer is supported, and otherwise to a
 * plain WebViewClient with zoom controls; all other URLs get an ABWebViewClient. The back key
 * steps through the WebView's history before falling back to default handling.
 */
package com.evrorex.ui.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.ABUrlEncoder;
import com.evrorex.ui.builders.ChromeBuilder;
import com.evrorex.ui.helpers.PdfHelper;
import com.evrorex.ui.helpers.WebViewHelper;
import com.evrorex.ui.tasks.PdfDownloadAsyncTask;
import com.evrorex.ui.views.ABWebViewClient;

public class WebPageActivity extends BaseActivity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void onCreate(Bundle bundle) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(bundle);
		Bundle extras = getIntent().getExtras();
		String url = (String) extras.get("urlInfo");
		Modules module  = (Modules) extras.get("modulesInfo");
		String storyTitle  = (String) extras.get("storyTitleInfo");
		setContentView(R.layout.webpage);
		ChromeBuilder.getInstance().build(this, module, SLNavigationLocation.detail, "");
		final WebView webview = (WebView)findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		WebViewHelper.clearCache(webview);
		webview.setWebChromeClient(new WebChromeClient() {
		   public void onProgressChanged(WebView view, int progress) { 
		   } 
		});
		// Both checks are substring matches, so ".pdf" anywhere in the URL counts, not only at the
		// end.
		if (url.indexOf("docs.google.com") != -1 || url.indexOf(".pdf") != - 1)  {
	    	if (PdfHelper.getInstance().isViewerSupported()) {
			    PdfDownloadAsyncTask pdfDownloadTask = new PdfDownloadAsyncTask(this,url,null);
		        pdfDownloadTask.execute();
	        }else {
	        	webview.getSettings().setBuiltInZoomControls(true);
	        	webview.setWebViewClient(new WebViewClient());
	        }
		} else {
		    webview.setWebViewClient(new ABWebViewClient(this,module,storyTitle,false));
		}
		// A URL starting with "http" and ending in ".pdf" is never loaded directly: without viewer
		// support it goes through the Google Docs viewer with the URL encoded, and with support
		// nothing is loaded here. Every other URL, including a ".pdf" path without "http", is
		// loaded as is.
		if (url.endsWith(".pdf") && url.indexOf("http") == 0) {
		    if (!PdfHelper.getInstance().isViewerSupported()) {
			   webview.loadUrl("http://docs.google.com/gview?embedded=true&url=" + ABUrlEncoder.encode(url));
		    }
		}else {
			webview.loadUrl(url);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		boolean handled = false;
		WebView webview = (WebView)findViewById(R.id.webview);
		// The back key goes to the previous page while the WebView has history; every other key,
		// and back on the first page, goes to the superclass.
		if(webview != null && keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
			webview.goBack();
		}else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
}
