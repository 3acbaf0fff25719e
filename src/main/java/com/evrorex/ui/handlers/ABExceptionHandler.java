package com.evrorex.ui.handlers;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.evrorex.service.util.LogHelper;

/**
 * The default handler for uncaught exceptions, installed by each activity as it is created: logs
 * the exception with the activity's name, reports it to Crashlytics, then hands it on to the
 * handler that was in place before the app's own, so the process still ends (or the test still
 * fails) as it would without it. Handlers installed by later activities replace this one instead
 * of wrapping it, so an exception is reported once.
 */
public class ABExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final String activityName;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public ABExceptionHandler(Activity activity) {
		this.activityName = activity == null ? "no activity" : activity.getClass().getSimpleName();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof ABExceptionHandler) {
			current = ((ABExceptionHandler) current).previousHandler;
		}
		this.previousHandler = current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(LogHelper.getLog(), "Uncaught exception in " + activityName + " on thread " + thread.getName(), ex);
		try {
			Crashlytics.logException(ex);
		} catch (Throwable t) {
			Log.e(LogHelper.getLog(), "Crash report failed: " + t.getMessage(), t);
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		} else {
			// what the JVM prints when no default handler is set
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			ex.printStackTrace(System.err);
		}
	}
}
