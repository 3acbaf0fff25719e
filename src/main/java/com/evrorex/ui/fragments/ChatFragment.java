/*
 * Shows a chat view built by ChatBuilder and, while the fragment is resumed, refreshes its channel
 * every five seconds. onResume runs the updater once at once, each run reposts itself on mHandler,
 * and onPause removes the pending run, ending the loop. A refresh starts a ChatChannelAsyncTask
 * only when the tagged view is a ChatView that already has channel data.
 */
package com.evrorex.ui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.ChatBuilder;
import com.evrorex.ui.tasks.ChatChannelAsyncTask;
import com.evrorex.ui.views.ChatView;

public class ChatFragment extends GenericDetailFragment {

	public static final String CHAT_VIEW_TAG = "CHAT_VIEW_TAG";
	
	private Handler mHandler; 
	/**
	 * Delay in milliseconds between refreshes.
	 */
	private int mInterval = 5000; 

	Runnable mChannelUpdater = new Runnable() {
		@Override
		public void run() {

			channelUpdate();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created in onCreate so it exists before onResume starts the updater.
		mHandler = new Handler();
	}

	@Override
	public void onResume() {
		super.onResume();
		startUpdater();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopUpdater();
	}
	
	@Override
	public void populate(Bundle savedState) throws ABSystemException {
		ChatBuilder.executeChatBuilder((BaseActivity)getActivity(), this.getRequestInfo(), this.getView());
	}
	private void channelUpdate()
	{
		try {
			View chatView = this.getView().findViewWithTag(CHAT_VIEW_TAG);
			if (chatView != null && chatView instanceof ChatView)
			{
				if (((ChatView)chatView).getChannelData() != null) 
				{
					ChatChannelAsyncTask task = new ChatChannelAsyncTask((BaseActivity)getActivity(), ((ChatView)chatView));
					// From Honeycomb on, the task runs on the thread pool executor so it is not
					// queued behind other AsyncTasks on the default serial executor.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						task.executeOnExecutor(ChatChannelAsyncTask.THREAD_POOL_EXECUTOR);
					else
						task.execute();
				}
				else return;
			}
		}
		catch (Exception e)
		{
			// Any failure is dropped here.
			e.getMessage();
		} finally {
			// Reschedule the next refresh even when this one failed or was skipped
			mHandler.postDelayed(mChannelUpdater, mInterval);
		}
	}

	private void startUpdater() {
		mChannelUpdater.run();
	}

	private void stopUpdater() {
		mHandler.removeCallbacks(mChannelUpdater);
	}
}
