package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One question of a survey or form. questionType: 1 long text, 2 stars, 3 and 9 slider, 4 short
 * text, 5 drop-down, 6 switch, 7 date and time, 8 number, 10 multiple choice. Options are "value"
 * or "value|label"; minValue/maxValue bound the slider, maxValue is the number of stars.
 * Used as a map key by identity, so equals is not overridden.
 */
public class SLSurveyQuestionModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String questionId;
	private String questionKey;
	private String text;
	private int questionType;
	private String defaultAnswer;
	/** The default answer after template expansion, set when a form is built. */
	private String currentDefaultAnswer;
	private boolean disabled;
	private boolean required;
	private List<String> options = new ArrayList<String>();
	private Integer minValue;
	private Integer maxValue;

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public String getQuestionKey() {
		return questionKey;
	}

	public String getText() {
		return text;
	}

	public int getQuestionType() {
		return questionType;
	}

	public String getDefaultAnswer() {
		return defaultAnswer;
	}

	public String getCurrentDefaultAnswer() {
		return currentDefaultAnswer;
	}

	public void setCurrentDefaultAnswer(String currentDefaultAnswer) {
		this.currentDefaultAnswer = currentDefaultAnswer;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public boolean isRequired() {
		return required;
	}

	public List<String> getOptions() {
		return options;
	}

	/** The lower bound of a slider, or the given default when the config has none. */
	public int getMinValue(int defaultValue) {
		return minValue != null ? minValue : defaultValue;
	}

	/** The upper bound of a slider or the number of stars, or the given default. */
	public int getMaxValue(int defaultValue) {
		return maxValue != null ? maxValue : defaultValue;
	}
}
