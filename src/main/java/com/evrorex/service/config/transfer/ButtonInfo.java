package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One toolbar or menu button of a button set: its action, title, where it is shown and its
 * packaged image. A button with an empty action and items shows the items as a choice.
 */
public class ButtonInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Where a button is shown; a button's location holds one of these names.
	 */
	public enum ButtonLocation {
		listNavBar, listToolBar, detailNavBar, detailToolBar, search
	}

	private String action;
	private String title;
	private String location;
	private String normalImageName;
	private String normalImageColor;
	private String toggledImageColor;
	private String promptTitle;
	private List<ActionItemInfo> items = new ArrayList<ActionItemInfo>();

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The name of a ButtonLocation.
	 */
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getNormalImageName() {
		return normalImageName;
	}

	public void setNormalImageName(String normalImageName) {
		this.normalImageName = normalImageName;
	}

	public String getNormalImageColor() {
		return normalImageColor;
	}

	public void setNormalImageColor(String normalImageColor) {
		this.normalImageColor = normalImageColor;
	}

	/**
	 * The tint of a bookmark toggle while the story is bookmarked, of the audio play/pause button
	 * while the audio plays.
	 */
	public String getToggledImageColor() {
		return toggledImageColor;
	}

	public String getPromptTitle() {
		return promptTitle;
	}

	/**
	 * Never null.
	 */
	public List<ActionItemInfo> getItems() {
		return items == null ? new ArrayList<ActionItemInfo>() : items;
	}
}
