/*
 * Validates and submits a survey form when its submit button is tapped, using answers gathered
 * into a shared map keyed by question id. Validation stops at the first enabled required question
 * whose answer is missing, null or blank. It toasts that question's text, focuses its view and
 * leaves the dialog open. In edit mode every answer is posted to the story editor URL from
 * resources. Otherwise the answers become the data of the matching story in the local form feed,
 * or of a new story appended to it; the feed is saved, the module's list is refreshed and a
 * completion event is logged.
 */
package com.evrorex.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFormModel;
import com.evrorex.service.config.transfer.SLSurveyQuestionModel;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.HttpPostAsyncTask;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.helpers.SurveyHelper;

import java.util.HashMap;
import java.util.Map;

public class OnSurveySubmitListener implements View.OnClickListener {

    private AlertDialog alertDialog;
    private Context context;
    private SLFormModel form;
    private Modules module;
    private FeedStoryModel storyModel;
    private HashMap<SLSurveyQuestionModel, LinearLayout> questionViews;
    /**
     * Shared with the form's input views, so it holds whatever was entered up to the tap; keys are
     * question ids.
     */
    private Map<String, Object> answers;
    private boolean editMode;

    public OnSurveySubmitListener(Context context, AlertDialog alertDialog, SLFormModel form,
                                  Modules module, FeedStoryModel storyModel, HashMap<SLSurveyQuestionModel, LinearLayout> questionViews,
                                  Map<String, Object> answers, boolean isEditMode) {
        this.context = context;
        this.alertDialog = alertDialog;
        this.form = form;
        this.module = module;
        this.storyModel = storyModel;
        this.questionViews = questionViews;
        this.answers = answers;
        this.editMode = isEditMode;
    }

    public void onClick(View view) {

        // Example: if required questions A (answered "  ") and B (unanswered) come in that order,
        // A's trimmed answer has length 0, so A is reported and B is never checked because of the
        // break.
        boolean allRequiredCompleted = true;
        for(SLSurveyQuestionModel question : form.getFormQuestions()){
            // Disabled questions are skipped even when marked required.
            if (!question.isDisabled() && question.isRequired()
                    && (!answers.containsKey(question.getQuestionId()) || answers.get(question.getQuestionId()) == null
                    || answers.get(question.getQuestionId()).toString().trim().length() == 0)) {
                allRequiredCompleted = false;
                NotificationHelper.shortToast("Field " + question.getText() + " is required");
                if(questionViews.get(question) != null){
                    questionViews.get(question).requestFocus();
                }
                break;
            }
        }

        if(allRequiredCompleted){
            if (editMode) {
                // Every answer is sent as its toString value, a null answer as an empty one.
                CompactMap<String,String> params = new CompactMap<String, String>();
                for(String key : answers.keySet()){
                    params.add(key,answers.get(key) == null ? "" : answers.get(key).toString());
                }

                // The context is cast to BaseActivity, so in edit mode this listener must be built
                // with an activity as its context.
                HttpPostAsyncTask asyncTask = new HttpPostAsyncTask((BaseActivity) context, context.getString(com.evrorex.R.string.story_editor_url), params, "edit");
                asyncTask.execute();
            } else {
                FeedInfo feedInfo = SurveyHelper.getFormFeed();
                FeedStoryModel editStory = SurveyHelper.findStory(feedInfo, storyModel);

                // When no stored story matches storyModel, a new one is appended so the answers
                // still end up in the saved feed.
                if(editStory == null){
                    editStory = new FeedStoryModel();
                    feedInfo.getStories().add(editStory);
                }
                editStory.setData(answers);
                SurveyHelper.saveFormFeedData(feedInfo);
                RequestInfo info = new RequestInfo(module, SLNavigationLocation.list);
                RequestProcessor.getInstance().refresh(context, info);
                AnalyticsHelper.logEvent(context, "Form", "Completed", SurveyHelper.getFormAnalyticsId(form));
            }
            // Reached only when validation passed; a failed check keeps the dialog open for
            // correction.
            alertDialog.dismiss();
        }

    }
}
