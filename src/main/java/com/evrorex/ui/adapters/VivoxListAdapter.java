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

/**
 * Adapter for the voice participant list. The constructor keeps the given list itself, so later
 * changes to it appear here after the adapter is notified.
 */
public class VivoxListAdapter extends BaseAdapter {
	private BaseActivity ba;
	private List<VivoxParticipant> participants;

	public VivoxListAdapter(final BaseActivity ba,
		final List<VivoxParticipant> participants) {
		this.participants = participants;
		this.ba = ba;
	}

	@Override
	public int getCount() {
		return participants.size();
	}

	@Override
	public VivoxParticipant getItem(final int i) {
		return participants.get(i);
	}

	@Override
	public long getItemId(final int i) {
		// The id is the row position, so ids change whenever the list is reordered or shortened.
		return i;
	}

	@Override
	public View getView(final int i, final View view, final ViewGroup viewgroup) {
		Settings settings = Session.getInstance().getConfig().getSettings();
		// A new row is inflated on every call and the recycled view is ignored, so each row gets
		// fresh drawables and layout params.
		ViewGroup linearLayout = (ViewGroup) View.inflate(ba, R.layout.vivox_row, null);
		int tColor = ConvertHelper.hexToDecimal(settings.getShellTextColor());
		int hcolor = ConvertHelper.hexToDecimal(settings.getShellSelectedTextColor());

		StateListDrawable stateDrawable = new StateListDrawable();
		SlickDrawable sd = new SlickDrawable(ConvertHelper.hexToDecimal(settings
			.getShellSelectedBackgroundColor()), SectionType.detailitem);
		SlickDrawable nd = new SlickDrawable(ConvertHelper.hexToDecimal(settings
			.getShellBackgroundColor()), SectionType.detailitem);
		// The pressed state uses the selected background and every other state uses the normal
		// one.
		stateDrawable.addState(new int[] { android.R.attr.state_pressed }, sd);
		stateDrawable.addState(new int[] { -android.R.attr.state_pressed }, nd);
		linearLayout.setBackgroundDrawable(stateDrawable);
		// A freshly inflated row has not been laid out yet, so width and height are 0 here.
		sd.rebase(linearLayout.getWidth() * 2, linearLayout.getHeight() / 2);
		nd.rebase(linearLayout.getWidth() * 2, linearLayout.getHeight() / 2);

		TextView txtTitle = LabelBuilder.getInstance().getTextView(ba, linearLayout,
			R.id.vivox_title, "", "", "", settings.getShellTextColor(),
			settings.getShellSelectedTextColor());
		txtTitle.setText(getItem(i).getName());
		Typeface tf = ABActivity.getTypeFace();
		if (tf != null) {
			txtTitle.setTypeface(tf);
		}

		// 45 dp converted to pixels for the current density; both icons are forced into a square
		// of this size.
		int size = ConvertHelper.pixelsFromDip(45f, ba);
		ImageView imgIcon = (ImageView) linearLayout.findViewById(R.id.vivox_image);
		// The icon reflects whether this participant is currently speaking.
		Bitmap bmImage = ImageStatic.getInstance().getOptimizedImage(
			getItem(i).isSpeaking() ? "ccicon-136.png" : "ccicon-133.png", ba);
		imgIcon.setImageDrawable(new ColorFilterStateDrawable(bmImage, tColor, hcolor));
		imgIcon.setScaleType(ScaleType.CENTER_INSIDE);
		imgIcon.getLayoutParams().height = size;
		imgIcon.getLayoutParams().width = size;

		ImageView imgChat = (ImageView) linearLayout.findViewById(R.id.chat_icon);
		bmImage = ImageStatic.getInstance().getOptimizedImage("custom-ps2-social.png", ba);
		imgChat.setImageDrawable(new ColorFilterStateDrawable(bmImage, tColor, hcolor));
		imgChat.setScaleType(ScaleType.CENTER_INSIDE);
		imgChat.getLayoutParams().height = size;
		imgChat.getLayoutParams().width = size;

		return linearLayout;
	}
}
