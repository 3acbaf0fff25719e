/*
 * Shows surveys and forms as scrollable AlertDialogs built from survey and form models, and keeps
 * the form feed as one JSON string in shared preferences. For each enabled question,
 * QuestionHelper adds a widget that reads and updates a shared answers map keyed by question id,
 * after the map is seeded with a template-parsed default. Survey submission flattens that map into
 * POST parameters for HttpPostAsyncTask. Form submission is handed to OnSurveySubmitListener along
 * with the map, the per-question views and any matched stored story. When editing, forms prefill
 * answers by matching an instance id against the stories in the stored feed.
 */
package com.evrorex.ui.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.FormResults;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFormModel;
import com.evrorex.service.config.transfer.SLSurveyModel;
import com.evrorex.service.config.transfer.SLSurveyQuestionModel;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.HttpPostAsyncTask;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.OnSurveySubmitListener;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SurveyHelper {

    /**
     * Shared-preferences key under which the whole FeedInfo is stored as a single JSON document.
     */
    private static final String FORM_FEED = "FORM_FEED";
    /**
     * Key inside each story's data map that identifies one form instance; buildForm and findStory
     * match stored stories by this value.
     */
    private static final String INSTANCE_ID = "instanceId";

    public static final String STORY_EDITOR_URL = "https://api-global.formservice.example/content/savecontentitem";

    /**
     * Gathers each stored story's data map, in feed order, into one FormResults; the feed is read
     * and parsed again on every call.
     */
    public static FormResults getFormFeedDataResults() {
        FormResults results = new FormResults();
        for(FeedStoryModel story: getFormFeed().getStories()) {
            results.getResults().add(story.getData());
        }
        return results;
    }

    public static FeedInfo getFormFeedData() {

        String formData = IOHelper.getSharedPreferences(FORM_FEED, "");
        FeedInfo formFeed = new FeedInfo();

        try {
            // Any parse failure, including an absent or malformed stored value, goes to the catch
            // block, which leaves formFeed as the new empty FeedInfo.
            formFeed = ParserHelper.getObjectMapper().readValue(formData, new TypeReference<FeedInfo>(){});
        } catch(Throwable t) {
            Log.e("BookmarkHelper", "Cannot deserialize form feed.");
            // The empty feed is written back, replacing the unreadable stored text, so later reads
            // parse the empty feed instead of failing again.
            saveFormFeedData(formFeed);
        }

        return formFeed;
    }

    /**
     * Replaces the entire stored feed with the serialized feedInfo; if serialization fails, the
     * failure is logged and the stored value is left unchanged.
     */
    public static void saveFormFeedData(FeedInfo feedInfo) {

        try {
            String formData = ParserHelper.getObjectMapper().writeValueAsString(feedInfo);
            IOHelper.writeSharedPreferences(FORM_FEED, formData);
        } catch(Throwable t) {
            Log.e("BookmarkHelper", "Cannot serialize form feed.");
        }
    }

    /**
     * Builds and shows a survey dialog and logs a "Survey Initiated" event; friendlyName, the
     * survey title, question texts and defaults are template-parsed against the session
     * localization values before display.
     */
    public static void buildSurvey(final Context context, final SLSurveyModel survey, final String friendlyName, final String instanceId) {

        CompactMap<String, String> localizations = Session.getInstance().getLocalization().getValues();

        ScrollView scrollView = new ScrollView(context);
        scrollView.setPadding(5,5,5,5);

        final LinearLayout view = new LinearLayout(context);
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.addView(view);

        TextView captionView = new TextView(context);

        String friendlyNameParse = TemplateParser.getInstance().parse(friendlyName, localizations);
        captionView.setText(friendlyNameParse);
        captionView.setPadding(5, 5, 5, 5);
        captionView.setTypeface(null, Typeface.BOLD);

        float currentSize = captionView.getTextSize();
        // Enlarges the caption by 20 percent in pixels, so a 20px default text size becomes 24px.
        captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize * 1.2f);

        view.addView(captionView);

        // Analytics label is the survey id, followed by "|" and the parsed title when that title
        // is non-empty; for id "S1" and title "Feedback" it becomes "S1|Feedback".
        String surveyName = survey.getSurveyId();

        String surveyTitle = TemplateParser.getInstance().parse(survey.getTitle(), localizations);
        if(!ConvertHelper.isEmpty(surveyTitle)) {
            surveyName += "|" + surveyTitle;
        }
        final String analyticName = surveyName;

        view.setOrientation(LinearLayout.VERTICAL);

        // Answers are keyed by question id and start as the parsed default answer; the question
        // widgets update these entries as the user changes them.
        final Map<String, Object> answers = new CompactMap<>();

        for (SLSurveyQuestionModel question : survey.getSurveyQuestions()) {

            // Disabled questions get no view and no entry in answers, so they are never submitted.
            if(question.isDisabled()) {
                continue;
            }

            String defaultAnswer = TemplateParser.getInstance().parse(question.getDefaultAnswer(), localizations);
            answers.put(question.getQuestionId(), defaultAnswer);

            LinearLayout questionView = new LinearLayout(context);
            questionView.setHorizontalGravity(Gravity.CENTER);
            questionView.setOrientation(LinearLayout.VERTICAL);

            TextView textView = new TextView(context);
            String textViewText = TemplateParser.getInstance().parse(question.getText(), localizations);
            textView.setText(textViewText);
            textView.setPadding(5, 5, 5, 5);
            textView.setTextColor(Color.BLACK);
            questionView.addView(textView);

            // Types 3 and 9 both render a slider; a type not listed here leaves the question with
            // only its text label.
            switch (question.getQuestionType()) {

                case 1:
                    QuestionHelper.buildLongAnswer(context, answers, question, questionView, false);
                    break;
                case 2:
                    QuestionHelper.buildStars(context, answers, question, questionView);
                    break;
                case 3:
                case 9:
                    QuestionHelper.buildSlider(context, answers, question, questionView);
                    break;
                case 4:
                    QuestionHelper.buildShortAnswer(context, answers, question, questionView, false, false);
                    break;
                case 5: {
                    QuestionHelper.buildDropDownList(context, answers, question, questionView);
                    break;
                }
                case 6:
                    QuestionHelper.buildSwitch(context, answers, question, questionView);
                    break;
                case 7:
                    QuestionHelper.buildDateTimePicker(context, answers, question, questionView);
                    break;
                case 8:
                    QuestionHelper.buildNumberAnswer(context, answers, question, questionView, false);
                    break;
                case 10:
                    QuestionHelper.buildMultipleChoice(context, answers, question, questionView);
                    break;
            }

            view.addView(questionView);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ((ABApplication)((Activity)context).getApplication()).playContextMedia("UI_INTERFACE_LOADOUT_OPEN");
                // Device id comes from the secure ANDROID_ID setting, and the user name from the
                // "user_name" preference, which defaults to empty.
                final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                final String appId = ConfigService.getAppId();
                final String userName = IOHelper.getSharedPreferences("user_name", "");

                final CompactMap<String, String> params = new CompactMap<>();
                params.add("INSTANCE_ID", instanceId);
                params.add("appId", appId);
                params.add("friendlyName", friendlyName);
                params.add("surveyId", survey.getSurveyId());
                params.add("deviceId", deviceId);
                params.add("userName", userName);
                // Each answer becomes a parameter named "answers[<questionId>]", so question "q1"
                // with value "5" is sent as answers[q1]=5; each value is cast to String.
                for(String key: answers.keySet()) {
                    String value = (String)answers.get(key);
                    params.add("answers[" + key + "]", value);
                }

                // A no-argument Handler binds to the Looper of the thread running this click
                // callback, so the runner runs later on that same thread, after onClick returns.
                Handler handler = new Handler();

                Runnable runner = new Runnable() {
                    @Override
                    public void run() {

                        try {

                            String tag = "survey";
                            HttpPostAsyncTask task = new HttpPostAsyncTask((BaseActivity)context, context.getString(com.evrorex.R.string.survey_submit_url), params, tag);
                            // The thank-you toast and the "Completed" event follow right after the
                            // task starts, not after a server response; the catch only covers
                            // failures while creating or starting the task.
                            task.execute();
                            NotificationHelper.shortToast(ConfigHelper.localize("survey_thank_you_message"));
                            AnalyticsHelper.logEvent(context, "Survey", "Completed", analyticName);
                        } catch (Throwable t) {
                            Log.e("Survey", t.getMessage(), t);
                            NotificationHelper.shortToast(ConfigHelper.localize("survey_error_message"));
                        }
                    }
                };

                handler.post(runner);
            }
        }).setNegativeButton(ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((ABApplication)((Activity)context).getApplication()).playContextMedia("UI_MENU_BACK");
                dialog.dismiss();
                AnalyticsHelper.logEvent(context, "Survey", "Cancelled", analyticName);
            }
        });


        builder.setView(scrollView);

        AlertDialog alertDialog = builder.create();

        // The dialog title is the survey title parsed again against the current localization
        // values.
        alertDialog.setTitle(TemplateParser.getInstance().parse(survey.getTitle(), Session.getInstance().getLocalization().getValues()));
        alertDialog.show();
        AnalyticsHelper.logEvent(context, "Survey", "Initiated", analyticName);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void buildForm(final Context context, final Modules module, final SLFormModel form, final String friendlyName, final String instanceId, boolean editMode) {
        buildForm(context, module, form, friendlyName, instanceId, editMode, null);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void buildForm(final Context context, final Modules module, final SLFormModel form, final String friendlyName, final String instanceId, boolean editMode, final FeedStoryModel storyModel) {

        ScrollView scrollView = new ScrollView(context);
        scrollView.setPadding(5, 5, 5, 5);
        scrollView.setBackgroundColor(Color.WHITE);

        final LinearLayout view = new LinearLayout(context);
        scrollView.addView(view);

        // The scroll view takes focus ahead of its children, and the activity window uses
        // adjust-resize, so the on-screen keyboard shrinks the window instead of covering fields.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        ((Activity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping anywhere in the scroll view moves focus to the view touched; returning
                // false lets the normal touch handling, such as scrolling, go on.
                v.requestFocusFromTouch();
                return false;
            }

        });

        // The caption is shown only for a non-blank friendlyName and, unlike the survey caption,
        // is not template-parsed.
        if(friendlyName!= null && friendlyName.trim().length() > 0) {
            TextView captionView = new TextView(context);
            captionView.setText(friendlyName);
            captionView.setPadding(5, 5, 5, 5);
            captionView.setTypeface(null, Typeface.BOLD);

            // Adds 2px to the current size, so an 18px caption becomes 20px.
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, captionView.getTextSize() + 2);

            view.addView(captionView);
        }

        view.setOrientation(LinearLayout.VERTICAL);

        Map<String, Object> answers = new CompactMap<>();

        FeedStoryModel story = null;

        // For a non-blank instanceId, the first stored story whose instanceId matches ignoring
        // case supplies both the story and the answers map, by reference to whatever getData
        // returns.
        if(instanceId != null && instanceId.trim().length() > 0) {
            for(FeedStoryModel formStory: getFormFeed().getStories()) {
                if(instanceId.equalsIgnoreCase((String)formStory.getData().get(INSTANCE_ID))) {
                    story = formStory;
                    answers = formStory.getData();
                    break;
                }
            }
        }

        // With no stored match, a supplied storyModel provides the story and its data map as the
        // answers.
        if(story== null && storyModel != null) {
            story = storyModel;
            answers = story.getData();
        }

        // Only a brand-new item opened in edit mode is flagged, via the string "true", as a new
        // content item.
        if(story == null && editMode && storyModel == null) {
            answers.put("isNewContentItem", "true");
        }

        final FeedStoryModel savedStory = story;

        View firstView = null;
        final HashMap<SLSurveyQuestionModel, LinearLayout> questionViews = new HashMap<>();

        for (SLSurveyQuestionModel question : form.getFormQuestions()) {

            if(question.isDisabled()) {
                continue;
            }

            // Each question's id is overwritten with its key, so answers and widgets use the
            // question key for lookups.
            question.setQuestionId(question.getQuestionKey());

            // formId and formKey are re-put for every enabled question, so they are present
            // whenever at least one question is enabled.
            answers.put("formId", form.getFormId());
            answers.put("formKey", form.getFormKey());

            // With no instanceId, every enabled question puts a fresh UUID object under
            // instanceId, so the value left is the one from the last enabled question; defaults
            // are then template-parsed and stored on the question and in answers.
            if(instanceId == null || instanceId.trim().length() == 0) {
                answers.put(INSTANCE_ID, UUID.randomUUID());

                String defaultAnswer = question.getDefaultAnswer();

                // Edit mode with a current session story parses defaults against that story's
                // data; otherwise it parses them against the configured generic dictionary.
                if(editMode && Session.getInstance().getCurrentStory() != null) {
                    defaultAnswer = TemplateParser.getInstance().parse(defaultAnswer, Session.getInstance().getCurrentStory().getData());
                    question.setCurrentDefaultAnswer(defaultAnswer);
                } else {
                    defaultAnswer = TemplateParser.getInstance().parse(defaultAnswer, Session.getInstance().getConfig().getSettings().getGenericDictionary());
                    question.setCurrentDefaultAnswer(defaultAnswer);
                }

                answers.put(question.getQuestionId(), defaultAnswer);
            }

            LinearLayout questionView = new LinearLayout(context);
            // This question-to-view map goes to the submit listener, letting it reach each
            // question's widgets.
            questionViews.put(question, questionView);

            questionView.setHorizontalGravity(Gravity.CENTER);
            questionView.setOrientation(LinearLayout.VERTICAL);
            questionView.setFocusable(true);

            TextView textView = new TextView(context);
            textView.setText(question.getText());
            textView.setPadding(5, 5, 5, 5);
            textView.setTextColor(Color.BLACK);
            questionView.addView(textView);

            // Remembers the first enabled question's view as the scroll target below.
            if(firstView == null) {
                firstView = questionView;
            }

            boolean visible = true;

            switch(question.getQuestionType()) {

                case 1:
                    QuestionHelper.buildLongAnswer(context, answers, question, questionView, editMode);
                    break;
                case 2:
                    QuestionHelper.buildStars(context, answers, question, questionView);
                    break;
                case 3:
                case 9:
                    QuestionHelper.buildSlider(context, answers, question, questionView);
                    break;
                case 4:
                    QuestionHelper.buildShortAnswer(context, answers, question, questionView, false, editMode);
                    break;
                case 5: {
                    QuestionHelper.buildDropDownList(context, answers, question, questionView);
                    break;
                }
                case 6:
                    QuestionHelper.buildSwitch(context, answers, question, questionView);
                    break;
                case 7:
                    QuestionHelper.buildDateTimePicker(context, answers, question, questionView);
                    break;
                case 8:
                    QuestionHelper.buildNumberAnswer(context, answers, question, questionView, editMode);
                    break;
                case 10:
                    QuestionHelper.buildMultipleChoice(context, answers, question, questionView);
                    break;
            }

            if(!visible) {
                questionView.setVisibility(View.GONE);
            }

            view.addView(questionView);
        }

        // Both calls reset the inner layout's vertical scroll to the top before the dialog is
        // shown.
        view.scrollTo(0, 0);
        view.setScrollY(0);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
        .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNegativeButton(ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((ABApplication)((Activity)context).getApplication()).playContextMedia("UI_MENU_BACK");
                // Cancel is logged with the same form analytics id used for "Initiated".
                AnalyticsHelper.logEvent(context, "Form", "Cancelled", getFormAnalyticsId(form));
                dialog.dismiss();
            }
        });

        if(firstView != null) {
            // Scrolls the outer view to the top position currently reported by the first
            // question's view.
            scrollView.scrollTo(0, firstView.getTop());
        }

        builder.setView(scrollView);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle(form.getTitle());
        alertDialog.show();
        AnalyticsHelper.logEvent(context, "Form", "Initiated", getFormAnalyticsId(form));

        // The submit listener is attached after show() so it can keep the dialog open on validation errors
        OnSurveySubmitListener submitListener = new OnSurveySubmitListener(context, alertDialog, form, module, savedStory, questionViews, answers, editMode);
        // AlertDialog creates its buttons during show(), so this lookup has to follow it; setting
        // the button's own listener replaces the dialog's default click handling, which would
        // otherwise dismiss it.
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(submitListener);
    }

    /**
     * Returns the form id, plus "|" and the title when the title is non-empty; form "F7" titled
     * "Signup" gives "F7|Signup". An empty form id yields "" even if a title exists.
     */
    public static String getFormAnalyticsId(final SLFormModel form) {
        String id = "";

        if(!ConvertHelper.isEmpty(form.getFormId())) {
            id = form.getFormId();
            if(!ConvertHelper.isEmpty(form.getTitle())) {
                id += "|" + form.getTitle();
            }
        }

        return id;
    }


    /**
     * Returns the first stored story whose instanceId equals the model's, using a case-sensitive
     * equals unlike buildForm; a null model, null model data or null model instanceId yields null.
     */
    public static FeedStoryModel findStory(final FeedInfo info, final FeedStoryModel model) {
        FeedStoryModel result = null;

        if(model != null) {
            for(FeedStoryModel storedStory: info.getStories()) {
                if(model != null && model.getData() != null && model.getData().get(INSTANCE_ID) != null && model.getData().get(INSTANCE_ID).equals(storedStory.getData().get(INSTANCE_ID))) {
                    result = storedStory;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Reads and parses the feed from shared preferences on every call, with no caching.
     */
    public static FeedInfo getFormFeed() {
        return SurveyHelper.getFormFeedData();
    }

}
