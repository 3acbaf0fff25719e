package com.evrorex.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.evrorex.ui.models.SpinnerOption;

import java.util.ArrayList;

/**
 * Shows the labels of SpinnerOptions (their toString) in a Spinner; getItem, and so
 * Spinner.getSelectedItem, gives the option itself, whose key is submitted.
 */
public class SpinnerOptionAdapter extends ArrayAdapter<SpinnerOption> {

	public SpinnerOptionAdapter(ArrayList<SpinnerOption> options, Context context) {
		super(context, android.R.layout.simple_spinner_item, options);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
