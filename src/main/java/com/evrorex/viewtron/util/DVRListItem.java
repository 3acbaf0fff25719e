/*
 * Builds a list row in code: a weighted text column with the site's name and address, then Modify
 * and Delete buttons. bind stores the item and mode that the three click handlers read, so a tap
 * before bind passes a null item. The handlers report to the Listener given at construction; with
 * a null listener every tap does nothing.
 */
package com.evrorex.viewtron.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the DVR list: the site's name and address. A tap selects the site; in edit mode the
 * row shows "Modify" and "Delete" buttons instead.
 */
public class DVRListItem extends LinearLayout {

	public interface Listener {
		void OnDVRItemSelect(DVR_Manager.DVRItem item);

		void OnDVRItemModify(DVR_Manager.DVRItem item);

		void OnDVRItemDelete(DVR_Manager.DVRItem item);
	}

	private final TextView nameView;
	private final TextView addressView;
	private final Button modifyButton;
	private final Button deleteButton;
	private final Listener listener;
	private DVR_Manager.DVRItem item;
	private boolean editMode;

	public DVRListItem(Context context, Listener listener) {
		super(context);
		this.listener = listener;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// 8dp turned into pixels by the display density and rounded, e.g. 16 px at density 2.0.
		int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		nameView = new TextView(context);
		// A single-argument setTextSize takes sp, so the name is 18sp.
		nameView.setTextSize(18);
		addressView = new TextView(context);
		texts.addView(nameView);
		texts.addView(addressView);
		// Width 0 with weight 1 gives the texts all the space the buttons leave, which pushes the
		// buttons to the right edge.
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		modifyButton = new Button(context);
		modifyButton.setText("Modify");
		modifyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DVRListItem.this.listener != null) {
					DVRListItem.this.listener.OnDVRItemModify(item);
				}
			}
		});
		addView(modifyButton);

		deleteButton = new Button(context);
		deleteButton.setText("Delete");
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DVRListItem.this.listener != null) {
					DVRListItem.this.listener.OnDVRItemDelete(item);
				}
			}
		});
		addView(deleteButton);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the row selects only outside edit mode; in edit mode only the two
				// buttons act.
				if (!editMode && DVRListItem.this.listener != null) {
					DVRListItem.this.listener.OnDVRItemSelect(item);
				}
			}
		});
	}

	/** Shows the site, with the edit buttons when in edit mode. */
	public void bind(DVR_Manager.DVRItem item, boolean editMode) {
		this.item = item;
		this.editMode = editMode;
		// item must not be null, since its fields are read directly here.
		nameView.setText(item.m_strName);
		addressView.setText(item.m_strIP + ":" + item.m_iPort);
		modifyButton.setVisibility(editMode ? VISIBLE : GONE);
		deleteButton.setVisibility(editMode ? VISIBLE : GONE);
	}
}
