/*
 * A horizontal tab item made of an icon ImageView followed by a single-line, centered
 * AutoResizeTextView label. When the item is narrower than 100dp, the label is set to GONE; it
 * comes back once the item grows again. The parent is invalidated on these switches. After every
 * size change the item re-measures and re-lays itself out at its current bounds, so the children
 * reflect the new label visibility right away.
 */
package com.evrorex.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrorex.service.util.ConvertHelper;

public class ABTabItemView extends LinearLayout {
    /**
     * The label's left padding, in dp, converted to pixels in the constructor.
     */
    private int mInteriorPadding = 6;
    private int mIconSize = 60;
    private ImageView mImageView;
    private AutoResizeTextView mTextView;
    /**
     * Kept so getText returns exactly what was last passed to setText.
     */
    private CharSequence mText = "";
    private boolean mIsTextHidden;
    private Context mContext;

    public ABTabItemView(Context context) {
        super(context);
        mContext = context;

        mImageView = new ImageView(context);
        android.widget.LinearLayout.LayoutParams imageViewParams = new android.widget.LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(imageViewParams);
        addView(mImageView);

        mTextView = new AutoResizeTextView(context);
        android.widget.LinearLayout.LayoutParams textViewParams = new android.widget.LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        mTextView.setLayoutParams(textViewParams);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextSize(ConvertHelper.pixelsFromDip(12, context));
        mTextView.setPadding(ConvertHelper.pixelsFromDip(mInteriorPadding, context), 0, 0, 0);
        mTextView.setSingleLine(true);
        addView(mTextView);
    }

    public void setImageDrawable(Drawable drawable) {
        this.mImageView.setImageDrawable(drawable);
    }

    public Drawable getImageDrawable() {
        return this.mImageView.getDrawable();
    }

    public void setText(CharSequence text) {
        mText = text;
        mTextView.setText(mText);
    }

    public CharSequence getText() {
        return mText;
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public int getTextColor() {
        return mTextView.getCurrentTextColor();
    }

    /**
     * getParent is null while the item is detached, and then nothing is invalidated.
     */
    private void invalidateParent() {
        View parent = (View) getParent();
        if (parent != null) {
            parent.invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        int hideTextThreshold = ConvertHelper.pixelsFromDip(100, mContext);

        mTextView.setTextSize(ConvertHelper.pixelsFromDip(500, mContext));

        // The threshold is 100dp converted by ConvertHelper. Below it only the icon remains. This
        // branch invalidates the parent on every narrow resize, even when the label is already
        // gone.
        if (width < hideTextThreshold) {
            mTextView.setVisibility(GONE);
            invalidateParent();
        } else {
            // The label is turned back on, and the parent invalidated, only when the label was
            // actually GONE.
            if (mTextView.getVisibility() == GONE) {
                mTextView.setVisibility(VISIBLE);
                invalidateParent();
            }
        }

        // Manually lay out the child views again after re-measuring
        layoutChildren();

        super.onSizeChanged(width, height, oldw, oldh);
    }

    private void layoutChildren() {
        // Re-measures at exactly the current measured size and lays out at the current bounds, so
        // the children are placed for the new label visibility.
        measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
    }
}
