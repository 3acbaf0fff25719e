/*
 * Uses ArrayAdapter's row, built from the platform select_dialog_item layout, and then sets the
 * title and icon of its text1 view from the option at that position. The image is looked up by the
 * option's image name and scaled to a 32 dp square to the left of the text.
 */
package com.evrorex.ui.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrorex.service.config.transfer.ActionItemInfo;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.activities.BaseActivity;

import java.util.List;

/**
 * The rows of a choice prompt: each option's title, with its packaged image before it when the
 * image exists.
 */
public class PromptOptionAdapter extends ArrayAdapter<ActionItemInfo> {
	private BaseActivity baseActivity;

	public PromptOptionAdapter(BaseActivity baseActivity, List<ActionItemInfo> items) {
		super(baseActivity, android.R.layout.select_dialog_item, android.R.id.text1, items);
		this.baseActivity = baseActivity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates or reuses the row and fills text1 from the item's toString; the
		// title set below replaces that text.
		View v = super.getView(position, convertView, parent);
		TextView text = (TextView) v.findViewById(android.R.id.text1);
		ActionItemInfo option = getItem(position);
		if (text != null && option != null) {
			text.setText(option.getTitle() == null ? "" : option.getTitle());
			Drawable icon = null;
			if (!ConvertHelper.isEmpty(option.getImageName())) {
				Bitmap bitmap = ImageStatic.getInstance().getOptimizedImage(option.getImageName(), baseActivity);
				if (bitmap != null) {
					icon = new BitmapDrawable(baseActivity.getResources(), bitmap);
					int size = ConvertHelper.pixelsFromDip(32f, baseActivity);
					// setCompoundDrawables draws within the drawable's own bounds, so without them
					// the icon would not appear.
					icon.setBounds(0, 0, size, size);
				}
			}
			// This also runs with a null icon, so a reused row drops the image of the option it
			// showed before.
			text.setCompoundDrawables(icon, null, null, null);
			text.setCompoundDrawablePadding(ConvertHelper.pixelsFromDip(8f, baseActivity));
		}
		return v;
	}
}
