/*
 * Carries one tutorial from the configuration: an identifier, a title and its slides in order. The
 * slide list starts empty, and getSlides returns that same list, not a copy.
 */
package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A tutorial of the configuration: its id, title and slides.
 */
public class TutorialConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String identifier;
	private String title;
	private List<TutorialSlide> slides = new ArrayList<TutorialSlide>();

	public String getIdentifier() {
		return identifier;
	}

	public String getTitle() {
		return title;
	}

	public List<TutorialSlide> getSlides() {
		return slides;
	}
}
