package com.evrorex.service.config.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of an auth request. The same JSON also carries the user id keys, which are ignored
 * here. errors and its lists are never null.
 */
public class AuthStats {

	private boolean success;
	private String token;
	private String message;
	/** Comma separated, stored as it is in the auth_roles preference. */
	private String roles = "";
	private Errors errors = new Errors();

	public static class Errors {
		private List<String> messages = new ArrayList<String>();
		private List<Object> user = new ArrayList<Object>();

		public List<String> getMessages() {
			if (messages == null) {
				messages = new ArrayList<String>();
			}
			return messages;
		}

		public List<Object> getUser() {
			if (user == null) {
				user = new ArrayList<Object>();
			}
			return user;
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRoles() {
		return roles;
	}

	public Errors getErrors() {
		if (errors == null) {
			errors = new Errors();
		}
		return errors;
	}
}
