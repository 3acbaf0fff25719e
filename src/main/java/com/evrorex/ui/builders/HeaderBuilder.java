package com.evrorex.ui.builders;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;

/**
 * Writes a screen's titles: the module's tab title on the toolbar (unless the company logo is
 * shown there) and the given heading in the subheading, when the screen has one.
 */
public class HeaderBuilder {
	private static HeaderBuilder instance = new HeaderBuilder();

	protected HeaderBuilder() {
	}

	public static HeaderBuilder getInstance() {
		return instance;
	}

	/**
	 * Must run on the UI thread. An empty heading hides the subheading.
	 */
	public void build(BaseActivity baseActivity, Modules module, SLNavigationLocation navLocation, String heading) {
		Settings settings = Session.getInstance().getConfig().getSettings();

		TextView subheading = LabelBuilder.getInstance().getTextViewHeading(baseActivity, R.id.subheading, settings);
		if(subheading != null){
			String text = heading;
			if(ConvertHelper.isEmpty(text) && module != null){
				text = module.getSubHeading();
			}
			subheading.setText(text == null ? "" : text);
			subheading.setVisibility(ConvertHelper.isEmpty(text) ? View.GONE : View.VISIBLE);
		}

		ActionBar actionBar = baseActivity.getSupportActionBar();
		if(actionBar != null && module != null){
			View logo = baseActivity.findViewById(R.id.company_logo_wrapper);
			boolean logoShown = logo != null && logo.getVisibility() == View.VISIBLE;
			actionBar.setTitle(logoShown || module.getTabTitle() == null ? "" : module.getTabTitle());
			View toolbar = baseActivity.findViewById(R.id.toolbar);
			if(toolbar instanceof Toolbar && settings != null && !ConvertHelper.isEmpty(settings.getLogoBarTextColor())){
				((Toolbar) toolbar).setTitleTextColor(ConvertHelper.hexToDecimal(settings.getLogoBarTextColor()));
			}
		}
	}
}
