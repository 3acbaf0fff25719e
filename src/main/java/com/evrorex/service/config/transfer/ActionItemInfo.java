package com.evrorex.service.config.transfer;

import java.io.Serializable;

/**
 * One choice of a prompt: the title shown, an optional packaged image and the action run when it
 * is picked. In a promptOptions action an option is written title|imageName|action.
 */
public class ActionItemInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String imageName;
	private String action;

	public ActionItemInfo() {
	}

	public ActionItemInfo(String title, String imageName, String action) {
		this.title = title;
		this.imageName = imageName;
		this.action = action;
	}

	public String getTitle() {
		return title;
	}

	public String getImageName() {
		return imageName;
	}

	public String getAction() {
		return action;
	}
}
