package com.evrorex.ui.builders;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.SLFormModel;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.SurveyHelper;

import java.util.Map;

/**
 * The detail of a formviewer module: reopens the chosen stored form entry in its form dialog, so
 * its answers can be changed and stored again.
 */
public class FormBuilder {

    private static FormBuilder instance = new FormBuilder();

    public static FormBuilder getInstance() {
        return instance;
    }

    private FormBuilder() {}

    /**
     * The entry is the request's story (else the current story); its data names the form (formId)
     * and the entry (instanceId). The stored entry with that instanceId is edited; an entry listed
     * from elsewhere starts from the story's own data and is stored as a new entry. Nothing opens
     * when the entry or its form is unknown.
     */
    public void build(BaseActivity activity, RequestInfo requestInfo) {
        FeedStoryModel story = requestInfo.getStory();
        if (story == null) {
            story = Session.getInstance().getCurrentStory();
        }
        if (story == null || story.getData() == null) {
            return;
        }

        Map<String, Object> data = story.getData();
        Object formId = data.get("formId");
        Object instanceId = data.get("instanceId");
        if (formId == null || instanceId == null) {
            return;
        }

        Map<String, SLFormModel> forms = Session.getInstance().getConfig().getForms();
        SLFormModel form = forms.get(formId.toString().toLowerCase());
        if (form == null) {
            form = forms.get(formId.toString());
        }
        if (form != null) {
            SurveyHelper.buildForm(activity, requestInfo.getModule(), form, "", instanceId.toString(), false, story);
        }
    }
}
