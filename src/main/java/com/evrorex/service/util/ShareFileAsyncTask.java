/*
 * Downloads the file at a url, or reuses a cached copy, in the background while a horizontal
 * progress dialog runs from 0 to 100, then offers the result for sharing as an email attachment.
 * The constructor fixes the activity, url, extension and subject; onPreExecute shows the dialog,
 * doInBackground fetches the file and publishes percentages that onProgressUpdate shows, and
 * onPostExecute dismisses the dialog and opens a chooser with the file.
 */
package com.evrorex.service.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;

import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.listeners.ProgressListener;

import java.io.File;

public class ShareFileAsyncTask extends AsyncTask<Object, Integer, String> {

	private ProgressDialog progressDialog = null;
	private BaseActivity baseActivity;
	
	/**
	 * The url is both the download source and, with the extension, the key for the cached path and
	 * the shared content Uri.
	 */
	private String url, subject;
	private String extension;
	
	public ShareFileAsyncTask(BaseActivity activity, String url, String extension, String subject) {
		this.baseActivity = activity;
		this.subject = subject;
		this.url = url;
		this.extension = extension;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Any failure while building or showing the dialog is swallowed, so the download still
		// runs with no dialog shown.
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(baseActivity);
				progressDialog.setMessage(getStatusMessage());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(false);
				progressDialog.getWindow().setGravity(Gravity.CENTER);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						cancel(true);
					}
				});
			}
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
		} catch (Throwable th) {
			// NO OP
		}
	}

	@Override
	protected void onPostExecute(String tempFile) {
		super.onPostExecute(tempFile);
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Throwable th) { }
		}
		// A null or blank path, from a blank url or a failed download, skips sharing once the
		// dialog is dismissed.
		if (tempFile != null && tempFile.trim().length() > 0) {
    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        	// A content Uri from the app's FileProvider: a file:// Uri in an intent is refused from
        	// Android 7 on.
        	Uri uri = ShareHelper.getFileProviderPath(baseActivity, url, extension);
    		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
    		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    		emailIntent.setType("message/rfc822");
    		baseActivity.startActivity(Intent.createChooser(emailIntent, ConfigHelper.localize("send_using_message")));
		}
	}
	
	/**
	 * Obtain the localized message
	 * @return
	 */
	public String getStatusMessage() {
		return ConfigHelper.localize("loading_message");
	}	

	@Override
	protected String doInBackground(Object... objects) {
		
		// A null path makes onPostExecute skip sharing.
		if (url == null || url.trim().length() == 0) {
			return null;
		}
		
		publishProgress(0);
		
		// check for file in cache first 
		String tempFile = ShareHelper.getDownloadedPath(baseActivity, url, extension);
		// The cached file is kept when ShareHelper reports it exists and is current; otherwise it
		// is downloaded and the listener forwards each percentage to onProgressUpdate.
		try {
			if (!ShareHelper.fileExistsAndCurrent(tempFile)) { 
				tempFile = IOHelper.saveFile(baseActivity, url, tempFile, new ProgressListener() {				
					public void progressUpdate(int percentage) {
						publishProgress(percentage);
					}
				});
			}
		} catch (Exception e) {
			// Any download failure yields a null path, so nothing is shared.
			tempFile = null;
		}
		return tempFile;		
	}
 
	/**
	 * Updates the progress dialog with the download progress.
	 */
	protected void onProgressUpdate(Integer... progress) {
		progressDialog.setProgress(progress[0]);   	        	
	}
}
