/*
 * Builds the input for one question into the given layout and ties it to the caller's answers map,
 * which every listener keeps a reference to. Each public builder reads its starting value through
 * getAnswer, which also writes that value back as a String, and each widget listener overwrites
 * the entry under the question id on every change. The switch, date/time and drop-down builders
 * also write an answer at build time, so an untouched question still has one. Drop-down and
 * multiple-choice inputs get parallel value and label lists from readOptions, so a position in the
 * widget is also an index into the values.
 */
package com.evrorex.ui.helpers;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evrorex.service.config.transfer.SLSurveyQuestionModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the input of one survey or form question into its LinearLayout. Each input starts from
 * the question's answer in the answers map (else its current default answer) and writes every
 * change back into that map as a String, under the question id.
 */
public class QuestionHelper {

    /** The stored form of a date/time answer. */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Only static builders are used; no instance is ever made.
     */
    private QuestionHelper() {
    }

    /**
     * Type 1: a multi-line text. In edit mode (an existing story's text) the box is taller.
     */
    public static void buildLongAnswer(Context context, Map<String, Object> answers, SLSurveyQuestionModel question, LinearLayout layout, boolean editMode) {
        // buildText has already added the box to the layout, set its text and attached the writer,
        // so only the input settings change here.
        EditText editText = buildText(context, answers, question, layout, editMode);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setSingleLine(false);
        // Minimum height only; longer text still grows the box.
        editText.setMinLines(editMode ? 6 : 3);
    }

    /**
     * Type 4: one line of text, masked when password is true.
     */
    public static void buildShortAnswer(Context context, Map<String, Object> answers, SLSurveyQuestionModel question, LinearLayout layout, boolean password, boolean editMode) {
        EditText editText = buildText(context, answers, question, layout, editMode);
        // The password variation drops the capitalisation flag, so typed secrets are not
        // auto-capitalised.
        editText.setInputType(password
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setSingleLine(true);
    }

    /**
     * Type 8: a signed decimal number.
     */
    public static void buildNumberAnswer(Context context, Map<String, Object> answers, SLSurveyQuestionModel question, LinearLayout layout, boolean editMode) {
        EditText editText = buildText(context, answers, question, layout, editMode);
        // The answer stays the typed text, e.g. "-1.5", and is not parsed into a number here.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setSingleLine(true);
    }

    /**
     * Type 2: a rating of 1 to maxValue stars (5 by default); the answer is the number of stars.
     */
    public static void buildStars(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, LinearLayout layout) {
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(question.getMaxValue(5));
        // Keeping the maximum equal to the star count, with a step of 1, limits ratings to whole
        // stars.
        ratingBar.setMax(question.getMaxValue(5));
        ratingBar.setStepSize(1f);
        // parseInt rounds, so a stored "3.6" shows 4 stars; an empty or unreadable answer shows 0
        // stars.
        ratingBar.setRating(parseInt(getAnswer(answers, question), 0));
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // Rounding turns the float rating into whole text such as "4" rather than "4.0".
                answers.put(question.getQuestionId(), String.valueOf(Math.round(rating)));
            }
        });
        layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Types 3 and 9: a whole number from minValue (0) to maxValue (10), shown beside the slider.
     */
    public static void buildSlider(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, LinearLayout layout) {
        final int min = question.getMinValue(0);
        // Clamping max to at least min keeps the SeekBar range from going negative; with min 5 and
        // max 3 the range is 0 and the slider stays at 5.
        int max = Math.max(min, question.getMaxValue(10));

        final TextView valueView = new TextView(context);
        valueView.setTextColor(Color.BLACK);
        valueView.setPadding(5, 5, 5, 5);

        SeekBar seekBar = new SeekBar(context);
        // A SeekBar always counts from 0, so progress is offset by min: with min 2 and max 7 the
        // bar runs 0 to 5 and an answer "4" sits at progress 2.
        seekBar.setMax(max - min);
        // Out-of-range answers are clamped for display, e.g. "15" on 0 to 10 shows 10; the clamped
        // value reaches the map only once the slider moves.
        int value = Math.min(max, Math.max(min, parseInt(getAnswer(answers, question), min)));
        seekBar.setProgress(value - min);
        valueView.setText(String.valueOf(value));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Adds the offset back, so progress 2 with min 2 stores "4".
                String answer = String.valueOf(min + progress);
                valueView.setText(answer);
                answers.put(question.getQuestionId(), answer);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        layout.addView(valueView);
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Type 5: one of the options; the answer is the option's value. Without an answer the first
     * option is chosen.
     */
    public static void buildDropDownList(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, LinearLayout layout) {
        final List<String> values = new ArrayList<String>();
        List<String> labels = new ArrayList<String>();
        // values and labels share indexes, so a spinner position maps straight to
        // values.get(position).
        readOptions(question, values, labels);

        Spinner spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // With no stored answer this looks up "", which matches only an option whose value is
        // empty.
        int selected = values.indexOf(getAnswer(answers, question));
        // Without a matching answer the first option is chosen and written at once, so the form
        // holds a value even when the user never opens the list.
        if (selected < 0 && !values.isEmpty()) {
            selected = 0;
            answers.put(question.getQuestionId(), values.get(0));
        }
        // With no options selected stays -1 and nothing is selected or stored.
        if (selected >= 0) {
            spinner.setSelection(selected);
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                answers.put(question.getQuestionId(), values.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        layout.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Type 6: on or off; the answer is "true" or "false".
     */
    public static void buildSwitch(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, LinearLayout layout) {
        Switch toggle = new Switch(context);
        // Any text other than "true" in any case counts as off.
        boolean on = "true".equalsIgnoreCase(getAnswer(answers, question));
        toggle.setChecked(on);
        // Normalises the answer to "true" or "false", so an untouched switch still answers.
        answers.put(question.getQuestionId(), String.valueOf(on));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                answers.put(question.getQuestionId(), String.valueOf(isChecked));
            }
        });
        layout.addView(toggle);
    }

    /**
     * Type 7: a date, then a time, picked in dialogs; the answer reads "yyyy-MM-dd HH:mm".
     */
    public static void buildDateTimePicker(final Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, LinearLayout layout) {
        // Locale.US keeps the stored digits and layout the same whatever the device locale.
        final SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
        final Calendar calendar = Calendar.getInstance();
        final String answer = getAnswer(answers, question);
        // With no answer the calendar stays at the current time.
        if (answer.length() > 0) {
            try {
                // On a parse failure the calendar keeps the current time while the button still
                // shows the unreadable answer.
                calendar.setTime(format.parse(answer));
            } catch (ParseException e) {
                // an answer in another form: start from now
            }
        }

        final Button button = new Button(context);
        button.setText(answer.length() > 0 ? answer : format.format(calendar.getTime()));
        // Stores what the button shows, so an untouched picker answers with the time the input was
        // built.
        answers.put(question.getQuestionId(), button.getText().toString());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The shared calendar keeps each pick, so the next click opens both
                        // dialogs at the last chosen date and time.
                        calendar.set(year, month, dayOfMonth);
                        // The time dialog opens only after a date is set; cancelling either dialog
                        // leaves the stored answer unchanged, though a set date already sits in
                        // the calendar.
                        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minute);
                                String value = format.format(calendar.getTime());
                                button.setText(value);
                                answers.put(question.getQuestionId(), value);
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Type 10: any number of the options; the answer is the chosen values, comma separated, in
     * option order.
     */
    public static void buildMultipleChoice(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, LinearLayout layout) {
        final List<String> values = new ArrayList<String>();
        List<String> labels = new ArrayList<String>();
        readOptions(question, values, labels);

        List<String> chosen = new ArrayList<String>();
        // Splitting "" yields one empty piece, which the trim check drops; "a, b" gives "a" and
        // "b".
        for (String value : getAnswer(answers, question).split(",")) {
            if (value.trim().length() > 0) {
                chosen.add(value.trim());
            }
        }

        final List<CheckBox> boxes = new ArrayList<CheckBox>();
        // One listener serves every box and rebuilds the answer from all boxes, so the order
        // follows the options, not the clicks: checking c then a on options a, b, c stores "a,c";
        // unchecking every box stores "".
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                StringBuilder answer = new StringBuilder();
                for (int i = 0; i < boxes.size(); i++) {
                    if (boxes.get(i).isChecked()) {
                        if (answer.length() > 0) {
                            answer.append(",");
                        }
                        answer.append(values.get(i));
                    }
                }
                answers.put(question.getQuestionId(), answer.toString());
            }
        };

        for (int i = 0; i < values.size(); i++) {
            CheckBox box = new CheckBox(context);
            box.setText(labels.get(i));
            box.setTextColor(Color.BLACK);
            // The box is ticked before its listener is attached, so initial ticks do not rewrite
            // the stored answer.
            box.setChecked(chosen.contains(values.get(i)));
            box.setOnCheckedChangeListener(listener);
            // Boxes are added in option order, so boxes.get(i) matches values.get(i) in the
            // listener.
            boxes.add(box);
            layout.addView(box);
        }
    }

    private static EditText buildText(Context context, final Map<String, Object> answers, final SLSurveyQuestionModel question, LinearLayout layout, boolean editMode) {
        EditText editText = new EditText(context);
        editText.setTextColor(Color.BLACK);
        String answer = getAnswer(answers, question);
        editText.setText(answer);
        // Placing the cursor needs the text set first, as setText has done above.
        if (editMode) {
            // editing existing text: continue at its end
            editText.setSelection(answer.length());
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit writes the whole current text, not only when the box loses focus.
                answers.put(question.getQuestionId(), s.toString());
            }
        });
        layout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return editText;
    }

    /**
     * The answer as text: the stored answer when there is one, else the current default answer,
     * else "". A non-String answer (from a story's data) is stored back as its String form.
     */
    private static String getAnswer(Map<String, Object> answers, SLSurveyQuestionModel question) {
        Object answer = answers.get(question.getQuestionId());
        if (answer == null) {
            // The default is used only when the map has no entry or a null one.
            answer = question.getCurrentDefaultAnswer();
        }
        String text = answer == null ? "" : answer.toString();
        // Writing the String form back means building a question stores its default or converted
        // answer, e.g. a stored Integer 7 becomes "7".
        if (answer != null) {
            answers.put(question.getQuestionId(), text);
        }
        return text;
    }

    /**
     * Splits the options, "value" or "value|label", into values and labels.
     */
    private static void readOptions(SLSurveyQuestionModel question, List<String> values, List<String> labels) {
        if (question.getOptions() == null) {
            return;
        }
        for (String option : question.getOptions()) {
            // Null options are skipped in both lists at once, keeping values and labels aligned.
            if (option == null) {
                continue;
            }
            // The limit of 2 splits only at the first bar: "a|b|c" gives value "a" and label
            // "b|c"; an option "x" uses "x" for both.
            String[] parts = option.split("\\|", 2);
            values.add(parts[0].trim());
            labels.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
        }
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            // Parsing as a double and rounding accepts decimal text, e.g. "2.5" becomes 3; empty
            // or non-numeric text falls to the default.
            return (int) Math.round(Double.parseDouble(value.trim()));
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
