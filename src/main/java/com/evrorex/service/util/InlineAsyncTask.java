package com.evrorex.service.util;

import android.os.AsyncTask;

/**
 * A background task written in place: it takes no parameters and publishes no progress,
 * doInBackground(Void...) returns an Object, and onPostExecute receives it on the UI thread.
 *
 * Most callers use the plain type (new InlineAsyncTask() { ... }.execute()); one spells it out
 * as InlineAsyncTask&lt;Void, Void, Object&gt;. The type parameters exist only so that both forms
 * compile; they change nothing. The plain form calls execute with an Object[], which an
 * AsyncTask&lt;Void, ...&gt; would fail to cast to Void[], so the task is an AsyncTask over
 * Objects whose doInBackground ignores the (always empty) parameters and calls the Void one.
 */
public abstract class InlineAsyncTask<Params, Progress, Result> extends AsyncTask<Object, Object, Object>
{
    @Override
    protected final Object doInBackground(Object... params)
    {
        return doInBackground(new Void[0]);
    }

    protected abstract Object doInBackground(Void... params);
}
