package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A story template of the configuration ("templates", keyed by template id): the options that
 * derive a story's fields and detail view, and the components that draw its list row.
 */
public class SLTemplateModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private int templateId;
	private String name;
	private SLTemplateOptionsModel options;
	private List<SLTemplateComponentModel> listComponents;

	/** Starts with empty options and no components, so a template made in code can fill a story. */
	public SLTemplateModel() {
		options = new SLTemplateOptionsModel();
		listComponents = new ArrayList<SLTemplateComponentModel>();
	}

	public int getTemplateId() {
		return templateId;
	}

	public String getName() {
		return name;
	}

	public SLTemplateOptionsModel getOptions() {
		return options;
	}

	public List<SLTemplateComponentModel> getListComponents() {
		return listComponents;
	}
}
