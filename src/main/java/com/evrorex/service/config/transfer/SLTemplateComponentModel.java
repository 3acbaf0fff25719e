/*
 * Holds one template component's settings as a serializable bean: its type, field names, frame
 * geometry and flexibility, alignment, border, background and font styling in plain and selected
 * variants. Every value is stored as set, with no parsing or validation, and boxed numbers, flags
 * and strings stay null until a setter runs. Only the two alignment getters replace an unset
 * value, returning the enum's unknown constant instead of null.
 */
package com.evrorex.service.config.transfer;

import com.evrorex.service.config.transfer.enums.SLComponentType;
import com.evrorex.service.config.transfer.enums.SLHorizontalTextAlignment;
import com.evrorex.service.config.transfer.enums.SLVerticalTextAlignment;

import java.io.Serializable;

/**
 * Object model for a template component record in the configuration data.
 */
public class SLTemplateComponentModel implements Serializable {

	/**
	 * Changing this value makes instances serialized with the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 7356920345714999988L;

	/**
	 * Fields have package-private access, so classes in this package can read and write them
	 * directly, bypassing the setters and the null-to-unknown defaulting in getAlignX and
	 * getAlignY.
	 */
	SLComponentType componentType;
	String dataField;
	String actionField;
	/**
	 * Frame coordinates and size are boxed Doubles that stay null until set; unboxing an unset one
	 * into a primitive double throws NullPointerException.
	 */
	Double frameX;
	Double frameY;
	Double frameW;
	Double frameH;
	/**
	 * Boxed Booleans carry three states: true, false, or null when never set.
	 */
	Boolean isFlexibleH;
	Boolean isFlexibleW;
	Double cornerRadius;
	SLHorizontalTextAlignment alignX;
	SLVerticalTextAlignment alignY;
	String borderColor;
	Double borderWidth;
	
	/**
	 * Colors, image names, font name and even font size are kept as raw strings; nothing here
	 * parses or checks their format.
	 */
	String backgroundColor;
	String selectedBackgroundImage;
	String backgroundImage;
	String fontName;
	String fontSize;
	String fontColor;
	String selectedFontColor;
	
	/**
	 * The selected-prefixed fields sit beside the plain background and font fields, but nothing
	 * here links the two sets or falls back between them, so an unset selected value stays null
	 * even when its plain counterpart is set.
	 */
	String backgroundColorAlpha;
	String selectedBackgroundColor;
	String selectedBackgroundColorAlpha;
	
	
	// getters and setters
	public SLComponentType getComponentType() {
		return componentType;
	}

	public void setComponentType(SLComponentType componentType) {
		this.componentType = componentType;
	}

	public String getDataField() {
		return dataField;
	}

	public void setDataField(String dataField) {
		this.dataField = dataField;
	}
	
	public String getActionField() {
		return actionField;
	}

	public void setActionField(String actionField) {
		this.actionField = actionField;
	}
	
	public Double getFrameX() {
		return frameX;
	}

	public void setFrameX(Double frameX) {
		this.frameX = frameX;
	}

	public Double getFrameY() {
		return frameY;
	}

	public void setFrameY(Double frameY) {
		this.frameY = frameY;
	}

	public Double getFrameW() {
		return frameW;
	}

	public void setFrameW(Double frameW) {
		this.frameW = frameW;
	}

	public Double getFrameH() {
		return frameH;
	}

	public void setFrameH(Double frameH) {
		this.frameH = frameH;
	}

	public Boolean getIsFlexibleH() {
		return isFlexibleH;
	}

	public void setIsFlexibleH(Boolean isFlexibleH) {
		this.isFlexibleH = isFlexibleH;
	}

	public Boolean getIsFlexibleW() {
		return isFlexibleW;
	}

	public void setIsFlexibleW(Boolean isFlexibleW) {
		this.isFlexibleW = isFlexibleW;
	}

	public Double getCornerRadius() {
		return cornerRadius;
	}

	public void setCornerRadius(Double cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	/**
	 * For example, after setAlignX(null) the field is null but this returns
	 * SLHorizontalTextAlignment.unknown, so the getter never yields null.
	 */
	public SLHorizontalTextAlignment getAlignX() {
		// always return 'unknown', if not set, to avoid NullPointerException
		return (alignX == null ? SLHorizontalTextAlignment.unknown : alignX);
	}

	/**
	 * Accepts null, which clears the value; the getter then reports unknown rather than the
	 * previous setting.
	 */
	public void setAlignX(SLHorizontalTextAlignment alignX) {
		this.alignX = alignX;
	}

	/**
	 * Same defaulting as getAlignX for the vertical axis: a null field yields
	 * SLVerticalTextAlignment.unknown.
	 */
	public SLVerticalTextAlignment getAlignY() {
		// always return 'unknown', if not set, to avoid NullPointerException
		return (alignY == null ? SLVerticalTextAlignment.unknown : alignY);
	}

	public void setAlignY(SLVerticalTextAlignment alignY) {
		this.alignY = alignY;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}
	
	public Double getBorderWidth() {
		return borderWidth;
	}

	public void setBorderWidth(Double borderWidth) {
		this.borderWidth = borderWidth;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	public String getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}
	
	public String getSelectedBackgroundImage() {
		return selectedBackgroundImage;
	}

	public void setSelectedBackgroundImage(String selectedBackgroundImage) {
		this.selectedBackgroundImage = selectedBackgroundImage;
	}
	
	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	
	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}
	
	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}
	public String getSelectedFontColor() {
		return selectedFontColor;
	}

	public void setSelectedFontColor(String selectedFontColor) {
		this.selectedFontColor = selectedFontColor;
	}
	public String getBackgroundColorAlpha() {
		return backgroundColorAlpha;
	}

	public void setBackgroundColorAlpha(String backgroundColorAlpha) {
		this.backgroundColorAlpha = backgroundColorAlpha;
	}

	public String getSelectedBackgroundColor() {
		return selectedBackgroundColor;
	}

	public void setSelectedBackgroundColor(String selectedBackgroundColor) {
		this.selectedBackgroundColor = selectedBackgroundColor;
	}

	public String getSelectedBackgroundColorAlpha() {
		return selectedBackgroundColorAlpha;
	}

	public void setSelectedBackgroundColorAlpha(String selectedBackgroundColorAlpha) {
		this.selectedBackgroundColorAlpha = selectedBackgroundColorAlpha;
	}

}
