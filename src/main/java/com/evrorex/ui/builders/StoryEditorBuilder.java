/*
 * Looks up the form whose id is the module's content form id in the session config and, when one
 * is found, passes it with the activity, module and story to SurveyHelper.buildForm; one eagerly
 * created instance serves every call.
 */
package com.evrorex.ui.builders;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFormModel;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.SurveyHelper;

public class StoryEditorBuilder {

    private static StoryEditorBuilder instance = new StoryEditorBuilder();

    public static StoryEditorBuilder getInstance() {
        return instance;
    }

    private StoryEditorBuilder() {}

    /**
     * Does nothing when the form id is null or blank, or when the config holds no form under that
     * id; storyPosition is not read.
     */
    public void build(BaseActivity activity, Modules module, FeedStoryModel story, int storyPosition) {
        String formId = module.getContentFormId();
        if (formId != null && formId.trim().length() > 0) {
            SLFormModel form = Session.getInstance().getConfig().getForms().get(formId);
            if (form != null) {
                SurveyHelper.buildForm(activity, module, form, "", "", true, story);
            }
        }
    }

}
