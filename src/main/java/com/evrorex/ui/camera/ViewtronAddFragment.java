/*
 * Shows a five-field form for one DVR site, prefilled when editing. Save checks the fields and
 * hands a DVR_Manager.DVRItem to DVR_Manager; Save and Cancel both go through backToList.
 * backToList asks ViewtronBuilder to put a new list fragment in the navigation column, passing the
 * request and result codes in its params.
 */
package com.evrorex.ui.camera;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evrorex.R;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.ViewtronBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.viewtron.util.DVR_Manager;

/**
 * Adds a DVR site (param "action" ADD) or edits one (MODIFY, with the site in the "dvr_*" params and
 * its "position"). Save stores it and returns to the list with requestCode = param "result" and
 * resultCode DF_DVRLIST_ADD (refresh); Cancel returns without a change.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ViewtronAddFragment extends GenericDetailFragment {

	@Override
	public void populate(Bundle savedState) throws ABSystemException {
		final View view = getView();
		if (view == null) {
			return;
		}
		final EditText name = (EditText) view.findViewById(R.id.dvr_name);
		final EditText ipAddress = (EditText) view.findViewById(R.id.dvr_ipaddress);
		final EditText port = (EditText) view.findViewById(R.id.dvr_port);
		final EditText userId = (EditText) view.findViewById(R.id.dvr_userid);
		final EditText password = (EditText) view.findViewById(R.id.dvr_password);

		// The form is prefilled only on a fresh populate. After a restore (savedState not null)
		// the fields keep what the user typed. getParamInteger gives 0 for a missing port, so the
		// port field then shows "0".
		if ("MODIFY".equals(getParamString("action")) && savedState == null) {
			name.setText(getParamString("dvr_name"));
			ipAddress.setText(getParamString("dvr_ipaddress"));
			port.setText(String.valueOf(getParamInteger("dvr_port")));
			userId.setText(getParamString("dvr_userid"));
			password.setText(getParamString("dvr_password"));
		}

		((Button) view.findViewById(R.id.dvr_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DVR_Manager.DVRItem item = new DVR_Manager.DVRItem();
				item.m_strName = name.getText().toString().trim();
				item.m_strIP = ipAddress.getText().toString().trim();
				// A port text that yields the default 0 fails the range check below, so the entry
				// is not saved.
				item.m_iPort = ConvertHelper.stringToInt(port.getText().toString().trim(), 0);
				item.m_strID = userId.getText().toString().trim();
				// The password is kept as typed, not trimmed, so spaces at either end are part of
				// it.
				item.m_strPW = password.getText().toString();
				// For example, a port of 70000 or 0, or a blank name, shows the toast and leaves
				// the form open with nothing stored.
				if (item.m_strName.length() == 0 || item.m_strIP.length() == 0 || item.m_iPort <= 0 || item.m_iPort > 65535) {
					NotificationHelper.shortToast("Enter a name, an IP address and a port (1-65535).");
					return;
				}
				// The action is read again at click time. Only MODIFY replaces the entry at
				// "position", which is 0 when that param is missing; any other action, or none,
				// adds a new site.
				if ("MODIFY".equals(getParamString("action"))) {
					DVR_Manager.ModifyDVR(getParamInteger("position"), item);
				} else {
					DVR_Manager.AddDVR(item);
				}
				// DF_DVRLIST_ADD as the result code makes the list refresh; Cancel passes 0
				// instead.
				backToList(ViewtronListFragment.DF_DVRLIST_ADD);
			}
		});
		((Button) view.findViewById(R.id.dvr_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToList(0);
			}
		});
	}

	/**
	 * requestCode comes from the "result" param and is 0 when it is absent.
	 */
	private void backToList(int resultCode) {
		MultiTypedMap params = new MultiTypedMap();
		params.add("requestCode", getParamInteger("result"));
		params.add("resultCode", resultCode);
		ViewtronBuilder.getInstance().showList((BaseActivity) getActivity(), getModule(), getNavLocation(), params);
	}
}
