/*
 * A ScrollView meant to hold a vertical form of text and password fields described by
 * AuthFieldSettings. initializeViews creates the padded vertical LinearLayout container, and
 * addTextField wraps each field's EditText in a TextInputLayout and appends it to that container.
 * Because addTextField uses outerLinearLayout directly, initializeViews has to run before the
 * first field is added.
 */
package com.evrorex.ui.views;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evrorex.service.config.transfer.AuthFieldSettings;
import com.evrorex.service.util.ConvertHelper;

public class AuthView extends ScrollView {

    private Context context;
    /**
     * Null until initializeViews runs.
     */
    private LinearLayout outerLinearLayout;


    public AuthView(Context context) {
        // Both shorter constructors chain to the three-argument one, with null attributes and
        // default style 0.
        this(context, null);
    }

    public AuthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AuthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
    }

    private void initializeViews() {
        // The padding is 56dp on top and 24dp on each side, with no bottom padding.
        int topPadding = ConvertHelper.pixelsFromDip(56, context);
        int sidePadding = ConvertHelper.pixelsFromDip(24, context);

        outerLinearLayout = new LinearLayout(context);
        outerLinearLayout.setPadding(sidePadding, topPadding, sidePadding, 0);
        outerLinearLayout.setOrientation(LinearLayout.VERTICAL);

        // FrameLayout params are used because ScrollView is a FrameLayout subclass.
        FrameLayout.LayoutParams llParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        outerLinearLayout.setLayoutParams(llParams);


    }

    public void addTextField(AuthFieldSettings fieldSettings) {
        // A null settings object adds nothing.
        if(fieldSettings != null) {
            int yPadding = ConvertHelper.pixelsFromDip(8, context);

            TextInputLayout textInputLayout = new TextInputLayout(context);
            textInputLayout.setPadding(0, yPadding, 0, yPadding);
            LinearLayout.LayoutParams tilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textInputLayout.setLayoutParams(tilp);

            EditText editText = new EditText(context);
            editText.setHint(fieldSettings.getDisplayName());
            // The form name is stored as the view tag, so the entered value can later be found by
            // tag.
            editText.setTag(fieldSettings.getFormName());

            switch(fieldSettings.getType()) {
                case TextField:
                    // Suggestions are turned off, so the keyboard offers no predictions for this
                    // field.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    break;
                case Password:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                // Any other field type is still added, but as an invisible 1x1 view. Its tagged
                // EditText therefore stays in the hierarchy while taking almost no space.
                default:
                    textInputLayout.setVisibility(View.INVISIBLE);
                    textInputLayout.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
                    break;
            }

            LinearLayout.LayoutParams etlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            editText.setLayoutParams(etlp);
            // Placing the EditText inside a TextInputLayout lets its hint float as a label above
            // the entered text.
            textInputLayout.addView(editText);

            outerLinearLayout.addView(textInputLayout);
        }
    }
}
