package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A form of the configuration (config.forms): stored locally as a form feed entry, or, as the
 * content form of a module, posted to the story editor.
 */
public class SLFormModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String formId;
	private String formKey;
	private String title;
	private List<SLSurveyQuestionModel> formQuestions = new ArrayList<SLSurveyQuestionModel>();

	public String getFormId() {
		return formId;
	}

	public String getFormKey() {
		return formKey;
	}

	public String getTitle() {
		return title;
	}

	public List<SLSurveyQuestionModel> getFormQuestions() {
		return formQuestions;
	}
}
