/*
 * Declares a two-step builder contract: build prepares a screen for a request, and executeBuilder
 * fills a given view for that request.
 */
package com.evrorex.ui.builders;

import android.view.View;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;

public interface ABBuilder {

	public abstract void build(BaseActivity baseActivity,
			RequestInfo requestInfo) throws ABSystemException;

	public abstract void executeBuilder(BaseActivity baseActivity,
			RequestInfo requestInfo, View view);

}
