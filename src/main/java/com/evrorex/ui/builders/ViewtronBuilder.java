package com.evrorex.ui.builders;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.camera.ViewtronListFragment;
import com.evrorex.ui.fragments.EmptyNavigationFragment;
import com.evrorex.ui.framework.RequestInfo;

/**
 * Opens the DVR (Viewtron) module: the list of the user's DVR sites as the only column.
 */
public class ViewtronBuilder {

	private static ViewtronBuilder instance = new ViewtronBuilder();

	protected ViewtronBuilder() {
	}

	public static ViewtronBuilder getInstance() {
		return instance;
	}

	public void build(final BaseActivity baseActivity, final RequestInfo requestInfo) {
		if (ActionBarBuilder.getInstance().getNavigationFragment(baseActivity) == null) {
			baseActivity.setContentView(R.layout.dualpane);
		}
		baseActivity.getHandler().post(new Runnable() {
			@Override
			public void run() {
				showList(baseActivity, requestInfo.getModule(), requestInfo.getNavLocation(), new MultiTypedMap());
			}
		});
	}

	/**
	 * Shows the DVR list; the params carry "requestCode"/"resultCode" when a DVR screen returns to it.
	 */
	public void showList(BaseActivity baseActivity, Modules module, SLNavigationLocation navLocation, MultiTypedMap params) {
		ViewtronListFragment list = new ViewtronListFragment();
		list.init(module, navLocation, R.layout.viewtron_list);
		list.setParams(params);
		ActionBarBuilder.getInstance().addNavigationFragment(baseActivity, new EmptyNavigationFragment(), list);
	}
}
