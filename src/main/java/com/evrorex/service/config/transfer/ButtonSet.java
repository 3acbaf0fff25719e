package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named group of buttons (settings.buttonSettings), chosen by a module's buttonSetId.
 */
public class ButtonSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<ButtonInfo> buttonConfiguration = new ArrayList<ButtonInfo>();

	/**
	 * Never null.
	 */
	public List<ButtonInfo> getButtonConfiguration() {
		return buttonConfiguration == null ? new ArrayList<ButtonInfo>() : buttonConfiguration;
	}
}
