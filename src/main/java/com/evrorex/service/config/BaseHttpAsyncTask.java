/*
 * The dialog is opened when the task starts and held in progressDialog until a subclass calls the
 * no-argument onPostExecute() from its own override. AsyncTask never calls that overload itself,
 * so a subclass that skips the call leaves the dialog showing.
 */
package com.evrorex.service.config;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.evrorex.service.util.LogHelper;
import com.evrorex.ui.activities.BaseActivity;

/**
 * A request run in the background behind a progress dialog that shows the task's status message;
 * subclasses close the dialog with the no-argument onPostExecute().
 */
public abstract class BaseHttpAsyncTask extends AsyncTask<Object, Integer, String> {
    private final BaseActivity baseActivity;
    private ProgressDialog progressDialog;

    public BaseHttpAsyncTask(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

    public abstract String getStatusMessage();

    @Override
    protected void onPreExecute() {
        try {
            // The last two arguments make it indeterminate and not cancelable, so the user cannot
            // close it. If showing fails, the field stays null and onPostExecute() has nothing to
            // close.
            progressDialog = ProgressDialog.show(baseActivity, "", getStatusMessage(), true, false);
        } catch (Exception e) {
            Log.e(LogHelper.getLog(), e.getMessage(), e);
        }
    }

    protected void onPostExecute() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e(LogHelper.getLog(), e.getMessage(), e);
            }
            // Cleared so a second call does nothing.
            progressDialog = null;
        }
    }
}
