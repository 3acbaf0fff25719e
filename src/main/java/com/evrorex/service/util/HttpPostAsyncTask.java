/*
 * Runs a form POST through HttpClientHelper off the main thread, then passes the response text,
 * the caller's tag and the session's current module to the activity's callBack.
 */
package com.evrorex.service.util;

import android.util.Log;

import com.evrorex.service.config.BaseHttpAsyncTask;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;

public class HttpPostAsyncTask extends BaseHttpAsyncTask {
	private String url = "";
	private CompactMap<String,String> params = null;
	private String tag = "";
	public HttpPostAsyncTask(BaseActivity baseActivity,String url,CompactMap<String,String> params,String tag) {
		super(baseActivity);
		this.url = url;
		this.params = params;
		this.tag = tag;
	}
	@Override
	public String getStatusMessage() {
		return ConfigHelper.localize("loading_message");
	}
	@Override
	protected String doInBackground(Object... uri) {
		String responseString = "";
		try
		{
			responseString = HttpClientHelper.getInstance().getDataAsStringPost(url, params);
		}
		catch(ABSystemException e)
		{
			Log.e("AuthAsyncTask", e.getMessage());
		}
		return responseString;
	}
	@Override
    protected void onPostExecute(String result) {
		super.onPostExecute();
		// The module is read when the task finishes, not when it was created.
		getBaseActivity().callBack(tag, Session.getInstance().getCurrentModule(), result, null);
	}
}
