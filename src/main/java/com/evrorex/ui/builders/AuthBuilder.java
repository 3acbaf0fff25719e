/*
 * Exposes one shared instance through getInstance; its build and executeAuthBuilder methods take
 * an activity, request and view but have empty bodies, so calling them has no effect.
 */
package com.evrorex.ui.builders;

import android.view.View;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;

public class AuthBuilder {
	private static AuthBuilder instance = new AuthBuilder();

	protected AuthBuilder() {
	}

	public static AuthBuilder getInstance() {
		return instance;
	}

	public void build(BaseActivity baseActivity, RequestInfo requestInfo) throws ABSystemException {

	}

	public void executeAuthBuilder(BaseActivity baseActivity, RequestInfo requestInfo, View fragmentView) throws ABSystemException {

	}
}
