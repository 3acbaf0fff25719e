package com.evrorex.service.config.transfer;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.io.Serializable;

/**
 * One field of an auth form. TextField and Password are typed in, TextPicker is chosen from
 * possibleValues ("value|label,value|label"); any other type is sent hidden with its default.
 */
public class AuthFieldSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum AuthFieldType {
		TextField, Password, TextPicker, Hidden;

		/**
		 * Names match without regard to case; a type this app does not know is sent hidden.
		 */
		@JsonCreator
		public static AuthFieldType fromName(String name) {
			for (AuthFieldType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return Hidden;
		}
	}

	private String formName;
	private String displayName;
	/** A template, expanded against the settings when no earlier value is stored. */
	private String defaultValue;
	private String possibleValues = "";
	private AuthFieldType type = AuthFieldType.TextField;
	private boolean isRequired;

	public String getFormName() {
		return formName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getPossibleValues() {
		return possibleValues;
	}

	public AuthFieldType getType() {
		return type;
	}

	public boolean isIsRequired() {
		return isRequired;
	}
}
