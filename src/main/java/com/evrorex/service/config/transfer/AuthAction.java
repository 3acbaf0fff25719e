package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One auth request (login, registration or forgotPassword): where it goes, how it is sent and the
 * form fields it is built from.
 */
public class AuthAction implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	/** "httppost" sends a form POST; anything else a GET with the values in the query. */
	private String methodType;
	/** "CAS" logs in over the web socket, "CASCookie" accepts a login without a token; else plain. */
	private String authType;
	/** Action run after a CAS login in the PS2 app, e.g. evrorex://soeLoginAndSelectCharacter. */
	private String successAction;
	private List<AuthFieldSettings> fields = new ArrayList<AuthFieldSettings>();
	/** Form keys / response keys that carry the user's name or id; AuthHelper has the default. */
	private List<String> userIdKeys = new ArrayList<String>();

	public String getUrl() {
		return url;
	}

	public String getMethodType() {
		return methodType;
	}

	public String getAuthType() {
		return authType;
	}

	public String getSuccessAction() {
		return successAction;
	}

	public List<AuthFieldSettings> getFields() {
		return fields;
	}

	public List<String> getUserIdKeys() {
		return userIdKeys;
	}

	/**
	 * The field with this form name, or null when the action has none.
	 */
	public AuthFieldSettings getField(String formName) {
		if (formName != null && fields != null) {
			for (AuthFieldSettings field : fields) {
				if (formName.equals(field.getFormName())) {
					return field;
				}
			}
		}
		return null;
	}
}
