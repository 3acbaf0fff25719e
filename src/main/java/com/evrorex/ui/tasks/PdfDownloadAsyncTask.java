/*
 * Fetches a PDF to a local file and shows it in an embedded PDF viewer, building on
 * FileDownloadAsyncTask. downloadFile chooses between reusing a current local copy and downloading
 * again, guided by the "shouldRedownloadPdfs" setting. It returns the local path, or null on
 * failure. onPostExecute then swaps the web view for the PDF layout, loads the file and puts the
 * detail fragment into full screen. Analytics events record the save and the opening.
 */
package com.evrorex.ui.tasks;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.evrorex.R;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ShareHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.animations.ABAnimations;
import com.evrorex.ui.builders.ActionBarBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.ProgressListener;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.File;

public class PdfDownloadAsyncTask extends FileDownloadAsyncTask
{
	public PdfDownloadAsyncTask(BaseActivity activity, String url, OnEndProgressCallBackListener endProgressCallBackListener)
	{
		// The ".pdf" extension goes to the parent and is read back through getExtension when the
		// local path is built.
		super(activity, url, ".pdf", endProgressCallBackListener);
	}
	
	@Override
	public String downloadFile(Context context, String url, ProgressListener progressListener)
	{
		String result = null;
		
		try
		{
			String downloadedPath = ShareHelper.getDownloadedPath(context, url, this.getExtension());
			
			boolean redownloadPdfsExists = false;
			
			// Any value other than a case-insensitive "true" (including a missing key) keeps the
			// existing file; a non-String value throws ClassCastException, which the catch below
			// turns into a null result.
			String shouldRedownloadPdfs = (String) Session.getInstance().getConfig().getSettings().getGenericDictionary().get("shouldRedownloadPdfs");
		
			redownloadPdfsExists = "true".equalsIgnoreCase(shouldRedownloadPdfs);
			
			if(ShareHelper.fileExistsAndCurrent(downloadedPath))
			{
				if (redownloadPdfsExists)
				{
					AnalyticsHelper.logDownload(context, url);
					
					// A forced refresh writes over the current copy; if saveFile returns null, the
					// existing path is still returned so the viewer has a file.
					result = IOHelper.saveFile(context, url, downloadedPath, progressListener);
					
					AnalyticsHelper.logEvent(getBaseActivity(), "Document", "Saved", getUrl());
					
					if(result == null)
					{
						result = downloadedPath;
					}
				}
				else
				{
					result = downloadedPath;
			      
				   	if (progressListener != null)
					{
						// Reusing the copy reports 100 at once so any progress UI completes
						// without a download.
						progressListener.progressUpdate(100);
					}
				}
			}
			else
			{
				AnalyticsHelper.logDownload(context, url);
					
				AnalyticsHelper.logEvent(getBaseActivity(), "Document", "Saved", getUrl());
				
				// With no current copy there is no fallback: a null from saveFile becomes the task
				// result, and nothing is shown.
				result = IOHelper.saveFile(context, url, downloadedPath, progressListener);	
			}
		}
		catch(Exception ex)
		{
			// Any exception gives a null result, which onPostExecute treats as nothing to display.
			Log.e("downloadFile", ex.getMessage(), ex);
			result = null;
		}
		
		return result;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onPostExecute(Object result)
	{
		super.onPostExecute(result);
		
		if(result != null)
		{
			// The result is the local file path returned by downloadFile.
			String fileUrl = (String)result;
			
			View pdfLayout = getBaseActivity().findViewById(R.id.pdfLayout);
			
			if(pdfLayout != null)
			{
				PDFView pdfViewer = (PDFView)pdfLayout.findViewById(R.id.pdfView);
				
				WebView webview = (WebView)getBaseActivity().findViewById(R.id.webview);
				
				if(pdfLayout != null)
				{
					if(ABAnimations.FADE_IN != null)
					{
						pdfLayout.startAnimation(ABAnimations.FADE_IN);
					}
					
					pdfLayout.setVisibility(View.VISIBLE);
				}
				
				if(webview != null)
				{
					// The web view is hidden so the PDF layout takes its place on screen.
					webview.setVisibility(View.GONE);
				}
				
				File pdfFile = new File(fileUrl);
				
				// The load and error listeners do nothing, so load failures are not shown to the
				// user.
				pdfViewer.fromFile(pdfFile).onLoad(new OnLoadCompleteListener() 
				{
					@Override
					public void loadComplete(int nbPages) 
					{
						
					}
				})
				.onError(new OnErrorListener() 
				{
					@Override
					public void onError(Throwable t) 
					{
						
					}
				})
				.load();
				
				// Shows the document full screen, updates the orientation handling and rebuilds
				// the options menu to match.
				GenericDetailFragment fragment = (GenericDetailFragment)ActionBarBuilder.getInstance().getDetailFragment(getBaseActivity());
				
				if(fragment != null)
				{
					fragment.setFullScreen(true);
					ActionBarBuilder.getInstance().handleOrientation(getBaseActivity(), true);
					
					getBaseActivity().invalidateOptionsMenu();
				}
				
				AnalyticsHelper.logEvent(getBaseActivity(), "Document", "Opened", getUrl());
			}
		}
	}
}
