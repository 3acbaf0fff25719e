package com.evrorex.service.util;

import com.evrorex.service.config.transfer.SLSurveyModel;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.SurveyHelper;

/**
 * Polls: a poll is a (usually one-question) survey of the configuration, shown and submitted like
 * any survey.
 */
public class PollHelper {
    private static PollHelper instance = new PollHelper();

    protected PollHelper() {
    }

    public static PollHelper getInstance() {
        return instance;
    }

    /**
     * Shows the survey whose id is the poll id (URL-encoded, any case); tells the user when the
     * configuration has no such survey.
     */
    public void buildPoll(BaseActivity baseActivity, String pollId) {
        String id = pollId == null ? "" : ABUrlEncoder.decode(pollId).trim().toLowerCase();
        SLSurveyModel survey = Session.getInstance().getConfig().getSurveys().get(id);
        if (survey == null) {
            NotificationHelper.shortToast(ConfigHelper.localize("feature_not_supported_message"));
            return;
        }
        SurveyHelper.buildSurvey(baseActivity, survey, survey.getTitle() == null ? "" : survey.getTitle(), "");
    }
}
