/*
 * Adapts a list of voice chat participants to list rows, one row per participant in list order,
 * with the position used as the item id. Each row is built fresh and styled from the session's
 * shell settings. It gets a background that changes when pressed, the participant's name in the
 * shell text colors and the app typeface when there is one, and two tinted icons sized to 45 dp.
 * The participant list is held by reference and is not copied, so the caller's list is what the
 * rows show.
 */
package com.evrorex.ui.adapters;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.activities.ABActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.builders.LabelBuilder;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.views.ColorFilterStateDrawable;
import com.evrorex.ui.views.SlickDrawable;
import com.evrorex.ui.views.SlickDrawable.SectionType;
import com.evrorex.vivox.VivoxParticipant;

import java.util.List;

public class VivoxListAdapter extends BaseAdapter {
	private BaseActivity baseActivity;
	private List<VivoxParticipant> participants;

	public VivoxListAdapter(final BaseActivity baseActivity,
		final List<VivoxParticipant> participants) {
		this.participants = participants;
		this.baseActivity = baseActivity;
	}

	@Override
	public int getCount() {
		// Count and items come straight from the shared list, so the list must not shrink between
		// getCount and getView without the adapter being refreshed.
		return participants.size();
	}

	@Override
	public VivoxParticipant getItem(final int position) {
		return participants.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		Settings settings = Session.getInstance().getConfig().getSettings();
		// A new row is inflated on every call and convertView is not reused, so no drawable or
		// text carries over from another row.
		ViewGroup linearLayout = (ViewGroup) View.inflate(baseActivity, R.layout.vivox_row, null);
		int textColor = ConvertHelper.hexToDecimal(settings.getShellTextColor());
		int selectedTextColor = ConvertHelper.hexToDecimal(settings.getShellSelectedTextColor());

		// The pressed state gets the selected shell background and every non-pressed state the
		// normal one, both drawn with the detail item section shape.
		StateListDrawable stateDrawable = new StateListDrawable();
		SlickDrawable selectedBackground = new SlickDrawable(ConvertHelper.hexToDecimal(settings
			.getShellSelectedBackgroundColor()), SectionType.detailitem);
		SlickDrawable normalBackground = new SlickDrawable(ConvertHelper.hexToDecimal(settings
			.getShellBackgroundColor()), SectionType.detailitem);
		stateDrawable.addState(new int[] { android.R.attr.state_pressed }, selectedBackground);
		stateDrawable.addState(new int[] { -android.R.attr.state_pressed }, normalBackground);
		linearLayout.setBackgroundDrawable(stateDrawable);
		selectedBackground.rebase(linearLayout.getWidth() * 2, linearLayout.getHeight() / 2);
		normalBackground.rebase(linearLayout.getWidth() * 2, linearLayout.getHeight() / 2);

		// The builder is given empty values for its three string arguments; the visible text is
		// set on the next line from the participant's name.
		TextView txtTitle = LabelBuilder.getInstance().getTextView(baseActivity, linearLayout,
			R.id.vivox_title, "", "", "", settings.getShellTextColor(),
			settings.getShellSelectedTextColor());
		txtTitle.setText(getItem(position).getName());
		Typeface tf = ABActivity.getTypeFace();
		if (tf != null) {
			txtTitle.setTypeface(tf);
		}

		// 45 dp converted to pixels, for example about 90 px at density 2, used as both width and
		// height of each icon.
		int size = ConvertHelper.pixelsFromDip(45f, baseActivity);
		ImageView imgIcon = (ImageView) linearLayout.findViewById(R.id.vivox_image);
		// Speaking participants get one icon file and silent ones another, so the icon shows the
		// speaking flag as it was when the row was built.
		Bitmap bmImage = ImageStatic.getInstance().getOptimizedImage(
			getItem(position).isSpeaking() ? "ccicon-136.png" : "ccicon-133.png", baseActivity);
		// The icon drawable gets the same normal and selected text colors as the title.
		imgIcon.setImageDrawable(new ColorFilterStateDrawable(bmImage, textColor, selectedTextColor));
		imgIcon.setScaleType(ScaleType.CENTER_INSIDE);
		// The size is written into the existing layout params, so the row layout must give this
		// image view layout params.
		imgIcon.getLayoutParams().height = size;
		imgIcon.getLayoutParams().width = size;

		ImageView imgChat = (ImageView) linearLayout.findViewById(R.id.chat_icon);
		bmImage = ImageStatic.getInstance().getOptimizedImage("custom-ps2-social.png", baseActivity);
		imgChat.setImageDrawable(new ColorFilterStateDrawable(bmImage, textColor, selectedTextColor));
		imgChat.setScaleType(ScaleType.CENTER_INSIDE);
		imgChat.getLayoutParams().height = size;
		imgChat.getLayoutParams().width = size;

		return linearLayout;
	}
}
