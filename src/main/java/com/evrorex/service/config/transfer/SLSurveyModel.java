package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A survey of the configuration (config.surveys, keyed by lower-case id); its answers are posted to
 * the survey server.
 */
public class SLSurveyModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String surveyId;
	private String title;
	private List<SLSurveyQuestionModel> surveyQuestions = new ArrayList<SLSurveyQuestionModel>();

	public String getSurveyId() {
		return surveyId;
	}

	public String getTitle() {
		return title;
	}

	public List<SLSurveyQuestionModel> getSurveyQuestions() {
		return surveyQuestions;
	}
}
