package com.evrorex.ui.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;

import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.ShareHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.listeners.ProgressListener;

public class FileDownloadAsyncTask extends InlineAsyncTask
{
    private BaseActivity baseActivity;
    private ProgressDialog progressDialog;
    private String url;
    private OnEndProgressCallBackListener endProgressCallBackListener;
    private String extension;

    public FileDownloadAsyncTask(BaseActivity baseActivity, String url, String extension, OnEndProgressCallBackListener endProgressCallBackListener)
    {
        this.baseActivity = baseActivity;
        this.url = url;
        this.extension = extension;
        this.endProgressCallBackListener = endProgressCallBackListener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        try
        {
            if (progressDialog == null)
            {
                progressDialog = new ProgressDialog(baseActivity);
                progressDialog.setMessage(ConfigHelper.localize("retrieving_information_message"));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setGravity(Gravity.CENTER);
            }
            progressDialog.show();
        }
        catch (Throwable e)
        {
        }
    }

    @Override
    protected void onPostExecute(Object result)
    {
        if (progressDialog != null)
        {
            try
            {
                progressDialog.dismiss();
            }
            catch (Throwable e)
            {
            }
        }
        // Called even when the download failed, so the listener cannot assume the file exists.
        if (endProgressCallBackListener != null)
        {
            endProgressCallBackListener.onProgressEnd();
        }
    }

    @Override
    protected Object doInBackground(Void... params)
    {
        String path;
        String docPath;
        String filePath;
        if (url.startsWith("cache://") || url.startsWith("support://"))
        {
            path = IOHelper.getExternalDirectory();
            docPath = url.replace("cache://", "").replace("support://", "");
            if (docPath != null && docPath.contains("?"))
            {
                int loc = docPath.indexOf("?");
                docPath = docPath.substring(0, loc);
            }
            filePath = path + "/" + docPath;
        }
        else
        {
            filePath = downloadFile(baseActivity, url, new ProgressListener()
            {

                // Percentages map directly onto the dialog's 0 to 100 range set in onPreExecute.
                @Override
                public void progressUpdate(int percentage)
                {
                    progressDialog.setProgress(percentage);
                }
            });
        }
        return filePath;
    }

    /**
     * Works out the target path from the URL and the task's extension first. A file there that
     * exists and is current is reused and reported as 100 percent at once. Otherwise saveFile
     * downloads it, and its returned path replaces the computed one. Any exception yields null,
     * which callers must treat as a failed download.
     */
    public String downloadFile(Context context, String url, ProgressListener listener)
    {
        String filePath = null;

        try
        {
            filePath = ShareHelper.getDownloadedPath(context, url, extension);

            if (ShareHelper.fileExistsAndCurrent(filePath))
            {
                if (listener != null)
                {
                    listener.progressUpdate(100);
                }
            }
            else
            {
                filePath = IOHelper.saveFile(context, url, filePath, listener);
            }
        }
        catch (Exception ex)
        {
            Log.e("downloadFile", ex.getMessage(), ex);
            filePath = null;
        }

        return filePath;
    }

    public ProgressDialog getProgressDialog()
    {
        return progressDialog;
    }

    public BaseActivity getBaseActivity()
    {
        return baseActivity;
    }

    public String getUrl()
    {
        return url;
    }

    public OnEndProgressCallBackListener getEndProgressCallBackListener()
    {
        return endProgressCallBackListener;
    }

    public String getExtension()
    {
        return extension;
    }
}
