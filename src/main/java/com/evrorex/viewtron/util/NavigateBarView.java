/*
 * Builds a horizontal bar in code: a left button, a centred title and a right button. Clicks on
 * either button go to the one Listener set with setListener, together with this bar; while no
 * listener is set, clicks do nothing. SetLeftButton_Text can change the left button's text, and no
 * method here changes the right one.
 */
package com.evrorex.viewtron.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar with a left button (starts as "Edit"), a title (the view's android:text) and a right
 * button ("Add").
 */
public class NavigateBarView extends LinearLayout {

	public interface Listener {
		void OnNavigateBar_LButton(NavigateBarView navigateBarView);

		void OnNavigateBar_RButton(NavigateBarView navigateBarView);
	}

	private final Button leftButton;
	private final TextView titleView;
	private final Button rightButton;
	private Listener listener;

	public NavigateBarView(Context context) {
		// Uses the XML constructor with null attrs, so the title does not get text from layout
		// XML.
		this(context, null);
	}

	public NavigateBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		leftButton = new Button(context);
		leftButton.setText("Edit");
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.OnNavigateBar_LButton(NavigateBarView.this);
				}
			}
		});

		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		// Reads android:text from the view's XML attributes for the title; recycle is needed
		// afterwards to hand the TypedArray back.
		TypedArray attributes = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		titleView.setText(attributes.getText(0));
		attributes.recycle();

		rightButton = new Button(context);
		rightButton.setText("Add");
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.OnNavigateBar_RButton(NavigateBarView.this);
				}
			}
		});

		addView(leftButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Width 0 with weight 1 gives the title all the width between the two buttons, with its
		// text centred in it.
		addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(rightButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void SetLeftButton_Text(String text) {
		leftButton.setText(text);
	}
}
