package com.evrorex.ui.builders;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.evrorex.service.config.transfer.SLTemplateComponentModel;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;

/**
 * Styles the app's labels: text colour (with a pressed/selected colour), size and font.
 */
public class LabelBuilder {
	/** Size in sp of a template label that names none. */
	private static final float DEFAULT_TEMPLATE_FONT_SIZE = 14f;

	private static LabelBuilder instance = new LabelBuilder();

	protected LabelBuilder() {
	}

	public static LabelBuilder getInstance() {
		return instance;
	}

	/**
	 * Same as the form with a scale, at scale 1.
	 */
	public TextView getTextView(BaseActivity baseActivity, View parent, int id, String fontName, String fontSize, String text, String colorHex, String selectedColorHex) {
		return getTextView(baseActivity, parent, id, fontName, fontSize, text, colorHex, selectedColorHex, 1.0f);
	}

	/**
	 * Finds the text view by id in parent (or in the activity when parent is null) and styles it.
	 * Empty values leave the view's own: no colour keeps its colour, no size its size (a size is in
	 * sp and multiplied by scale), no font its font, no text its text. Null when there is no such
	 * view.
	 */
	public TextView getTextView(BaseActivity baseActivity, View parent, int id, String fontName, String fontSize, String text, String colorHex, String selectedColorHex, float scale) {
		View view = parent != null ? parent.findViewById(id) : baseActivity.findViewById(id);
		if(!(view instanceof TextView)){
			return null;
		}
		TextView textView = (TextView) view;
		style(textView, fontName, ConvertHelper.stringToFloat(fontSize, 0f), colorHex, selectedColorHex, scale);
		if(!ConvertHelper.isEmpty(text)){
			textView.setText(text);
		}
		return textView;
	}

	/**
	 * A new label styled from a template component: font colour and selected font colour, font
	 * size (sp, 14 when absent) times fontScale, and font name.
	 */
	public TextView getTextView(BaseActivity baseActivity, SLTemplateComponentModel tc, float fontScale) {
		TextView textView = new TextView(baseActivity);
		float size = ConvertHelper.stringToFloat(tc.getFontSize(), DEFAULT_TEMPLATE_FONT_SIZE);
		if(size <= 0){
			size = DEFAULT_TEMPLATE_FONT_SIZE;
		}
		style(textView, tc.getFontName(), size, tc.getFontColor(), tc.getSelectedFontColor(), fontScale);
		return textView;
	}

	/**
	 * The heading text view with this id in the activity, coloured with the heading colours of the
	 * settings; null when the activity has none.
	 */
	public TextView getTextViewHeading(BaseActivity baseActivity, int id, Settings settings) {
		View view = baseActivity.findViewById(id);
		if(!(view instanceof TextView)){
			return null;
		}
		TextView textView = (TextView) view;
		if(settings != null){
			if(!ConvertHelper.isEmpty(settings.getHeadingColor())){
				textView.setBackgroundColor(ConvertHelper.hexToDecimal(settings.getHeadingColor()));
			}
			if(!ConvertHelper.isEmpty(settings.getHeadingTextColor())){
				textView.setTextColor(ConvertHelper.hexToDecimal(settings.getHeadingTextColor()));
			}
		}
		return textView;
	}

	private void style(TextView textView, String fontName, float fontSize, String colorHex, String selectedColorHex, float scale) {
		if(!ConvertHelper.isEmpty(colorHex)){
			int normal = ConvertHelper.hexToDecimal(colorHex);
			int selected = ConvertHelper.isEmpty(selectedColorHex) ? normal : ConvertHelper.hexToDecimal(selectedColorHex);
			textView.setTextColor(new ColorStateList(
					new int[][] { { android.R.attr.state_pressed }, { android.R.attr.state_selected }, {} },
					new int[] { selected, selected, normal }));
		}
		if(fontSize > 0){
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize * scale);
		}
		if(!ConvertHelper.isEmpty(fontName)){
			String lower = fontName.toLowerCase();
			int style = Typeface.NORMAL;
			if(lower.contains("bold")){
				style |= Typeface.BOLD;
			}
			if(lower.contains("italic") || lower.contains("oblique")){
				style |= Typeface.ITALIC;
			}
			textView.setTypeface(Typeface.create(fontName, style));
		}
	}
}
