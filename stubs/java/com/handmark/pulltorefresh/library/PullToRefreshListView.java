// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView (the handmark PullToRefresh library is not
// served). A plain ListView, inflatable from XML, that watches its touches: a drag downwards that starts while the
// list is scrolled to its top and travels at least PULL_DISTANCE_DIP before the finger is lifted starts a refresh,
// which tells the OnRefreshListener once and lasts until onRefreshComplete(). It adds no header rows, so adapter
// positions are the ListView's own.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class PullToRefreshListView extends ListView implements PullToRefreshBase {
	private static final float PULL_DISTANCE_DIP = 80f;

	private OnRefreshListener onRefreshListener;
	private boolean refreshing = false;
	private boolean tracking = false;
	private float startY;
	private float pulled;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnRefreshListener(OnRefreshListener listener) {
		this.onRefreshListener = listener;
	}

	@Override
	public void onRefreshComplete() {
		refreshing = false;
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			tracking = isAtTop();
			startY = event.getY();
			pulled = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!tracking && isAtTop()) {
				// the list reached its top during this gesture: measure the pull from here
				tracking = true;
				startY = event.getY();
			}
			if (tracking) {
				pulled = Math.max(pulled, event.getY() - startY);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (tracking && !refreshing && onRefreshListener != null
					&& pulled >= PULL_DISTANCE_DIP * getResources().getDisplayMetrics().density) {
				refreshing = true;
				tracking = false;
				boolean handled = super.dispatchTouchEvent(event);
				onRefreshListener.onRefresh();
				return handled;
			}
			tracking = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(event);
	}
}
