// Stand-in for the handmark PullToRefresh library (com.handmark.pulltorefresh.library, 1.x API), which is not
// served. Here it is only the contract of a refreshable list: a listener told when the user pulls the list down
// from its top, and the call that ends the refresh.
package com.handmark.pulltorefresh.library;

public interface PullToRefreshBase {

	/**
	 * Told once per completed pull (the 1.x listener takes no arguments).
	 */
	public interface OnRefreshListener {
		public void onRefresh();
	}

	public void setOnRefreshListener(OnRefreshListener listener);

	public void onRefreshComplete();
}
