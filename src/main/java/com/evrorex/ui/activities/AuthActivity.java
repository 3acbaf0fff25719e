/*
 * Builds a dialog-style sign-in form from the configured auth actions and sends what the user
 * enters. populateFields inflates one row per configured field of the current auth mode into the
 * authbuilder container. The register and forgot-password buttons change that mode and rebuild the
 * rows. submitAuthForm then walks those rows by their tags, checks required text fields, hands
 * each value to AuthHelper and starts an AuthAsyncTask. A successful callBack closes the activity.
 * The form must be built before any submit, because submit looks up fields by the tags that
 * populateFields sets.
 */
package com.evrorex.ui.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrorex.R;
import com.evrorex.service.config.transfer.AuthAction;
import com.evrorex.service.config.transfer.AuthFieldSettings;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.AuthAsyncTask;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.adapters.SpinnerOptionAdapter;
import com.evrorex.ui.framework.IntentFactory;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.models.SpinnerOption;

import java.util.ArrayList;

public class AuthActivity extends BaseActivity {

    @Override
    public void onStop() {
        super.onStop();
        // Resets the auth-shown flag held by AuthHelper each time the activity stops, including
        // when it finishes.
        AuthHelper.setAuthShown(false);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public int getHoloTheme() {
        return android.R.style.Theme_Holo_Dialog;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public int getDynamicHoloTheme() {
        return R.style.AuthDialogTheme;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView adds content, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        final Button continueButton = (Button)findViewById(R.id.continue_button);

        try {

            Bundle extras = getIntent().getExtras();
            // With no extras on the intent this line throws, and the catch below closes the
            // activity.
            RequestInfo requestInfo = (RequestInfo)extras.get("requestInfo");

            setAuthMode(requestInfo.getExtras().get("authmode"));

            // A missing or blank mode, such as "  ", trims to length 0 and falls back to "login".
            if (getAuthMode() == null || getAuthMode().trim().length() == 0) {
                setAuthMode("login");
            }

            // True only when every field of the mode already has a non-blank default; it gates the
            // automatic submit further down.
            boolean found = populateFields(getAuthMode());

            // Register action
            Button registerButton = (Button)findViewById(R.id.register_button);
            // The register heading is shown only when the configuration defines a "registration"
            // action; otherwise the button is removed from the layout.
            if (AuthHelper.authActionExists("registration")) {
                LinearLayout registerHeadingView = (LinearLayout)findViewById(R.id.register_heading_view);
                registerHeadingView.setVisibility(View.VISIBLE);
                registerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ABApplication app = (ABApplication)getApplication();
                        app.playContextMedia("UI_INTERFACE_LOADOUT_OPEN");

                        // Changing the mode before rebuilding makes a later submit use the
                        // registration action and its fields.
                        setAuthMode("registration");
                        LinearLayout registerHeadingView = (LinearLayout)findViewById(R.id.register_heading_view);
                        registerHeadingView.setVisibility(View.GONE);
                        populateFields("registration");
                        continueButton.setText(ConfigHelper.localize("register_message"));
                        AnalyticsHelper.logEvent(getApplicationContext(), "User", "Register");
                    }
                });
            } else {
                registerButton.setVisibility(View.GONE);
            }

            Button forgotPasswordButton = (Button)findViewById(R.id.forgot_password_button);
            if (AuthHelper.authActionExists("forgotPassword")) {
                LinearLayout forgotPasswordHeadingView = (LinearLayout)findViewById(R.id.forgot_password_heading_view);
                forgotPasswordHeadingView.setVisibility(View.VISIBLE);
                forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ABApplication app = (ABApplication)getApplication();
                        app.playContextMedia("UI_INTERFACE_LOADOUT_OPEN");

                        // Same flow as registration: the mode switch, the rebuilt rows and the
                        // relabelled continue button must agree for submitAuthForm to match tags
                        // to fields.
                        setAuthMode("forgotPassword");
                        LinearLayout forgotPasswordHeadingView = (LinearLayout)findViewById(R.id.forgot_password_heading_view);
                        forgotPasswordHeadingView.setVisibility(View.GONE);
                        populateFields("forgotPassword");
                        continueButton.setText(ConfigHelper.localize("forgot_password_message"));
                        AnalyticsHelper.logEvent(getApplicationContext(), "User", "Forgot");
                    }
                });
            } else {
                forgotPasswordButton.setVisibility(View.GONE);
            }

            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode is read at click time, so this listener serves whichever mode is
                    // current.
                    submitAuthForm();
                }
            });

            // When every field is prefilled, the form submits itself without waiting for the user.
            if (Session.getInstance().isPs2App() && found) {
                submitAuthForm();
            }

        } catch (Throwable e) {
            // A form that cannot be built is closed, as the back key cannot leave it.
            Log.e("AuthActivity", e.getMessage(), e);
            finish();
        }
    }

    /**
     * Gathers the values of the current form and starts the auth request for the current mode,
     * unless a required text field is empty.
     */
    private void submitAuthForm() {
        ABApplication app = (ABApplication)getApplication();
        app.playContextMedia("UI_INTERFACE_CERTIFY");

        LinearLayout componentLayout = (LinearLayout)findViewById(R.id.authbuilder);
        // The window is hidden before validation. A required-field failure below calls
        // showLoginPrompt to bring it back.
        hideLoginPrompt();

        Settings config = Session.getInstance().getConfig().getSettings();
        AuthAction action = config.getAuthActionSettings().getAuthActions().get(getAuthMode());

        CompactMap<String, String> encryptedValues = new CompactMap<String, String>();
        CompactMap<String, String> values = new CompactMap<String, String>();

        // Only two levels are searched: direct LinearLayout children of the container, then their
        // children. Views with no tag, a blank tag, or a tag that names no field of the action are
        // ignored.
        for(int i = 0; i < componentLayout.getChildCount(); i++) {
            View item = componentLayout.getChildAt(i);
            if (item instanceof LinearLayout) {
                LinearLayout innerLayout = (LinearLayout)item;
                for (int j = 0; j < innerLayout.getChildCount(); j++) {
                    View innerItem = innerLayout.getChildAt(j);

                    if (innerItem != null && innerItem.getTag() != null) {
                        String key = innerItem.getTag().toString();
                        if (key == null || key.trim().length() <= 0) {
                            continue;
                        }

                        AuthFieldSettings field = action.getField(key);
                        if (field != null) {
                            String value = null;

                            if (innerItem instanceof EditText) {
                                // The required check applies to text inputs only. On failure the
                                // method returns at once: fields read earlier have already been
                                // handed to AuthHelper, and no task starts.
                                if (field.isIsRequired() &&
                                    ((EditText) innerItem).getText().length() == 0) {
                                    NotificationHelper.shortToast("Field " + field.getDisplayName() + " is required.");
                                    showLoginPrompt();
                                    return;
                                }
                                value = ((EditText) innerItem).getText().toString();
                                values.add(key, value);
                                encryptedValues.add(key, value);
                                AuthHelper.encryptDefaultAuthValue(key, value);
                            } else if (innerItem instanceof Spinner) {
                                // A spinner with no selected item, such as one with an empty
                                // adapter, adds no value for its key.
                                SpinnerOption selectedOption = (SpinnerOption) ((Spinner) innerItem).getSelectedItem();
                                if (selectedOption != null) {
                                    value = selectedOption.getKey();
                                    values.add(key, value);
                                    encryptedValues.add(key, value);
                                    AuthHelper.encryptDefaultAuthValue(key, value);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Only the plain values map goes to the task, tagged "login_register".
        new AuthAsyncTask(this, action, values, "login_register").execute();
    }

    public void hideLoginPrompt() {
        // This only hides the window; the activity stays alive and can be shown again.
        setVisible(false);
    }

    public void showLoginPrompt() {
        setVisible(true);
    }

    /**
     * Clears and rebuilds the form rows for the given mode: optional helper text first, then one
     * row per field. It returns true when no field lacks a default.
     */
    public boolean populateFields(String mode) {
        Settings config = Session.getInstance().getConfig().getSettings();
        AuthAction action = config.getAuthActionSettings().getAuthActions().get(mode);

        // The helper text comes from the "loginHelperText" entry of the extra settings; it stays
        // empty when there are no extra settings or no such entry.
        String content = "";
        if (config.getAuthActionSettings().getExtraSettings() != null) {
            CompactMap<String,Object> settings = config.getAuthActionSettings().getExtraSettings();
            if (settings.get("loginHelperText") != null) {
                content = (String)settings.get("loginHelperText");
            }
        }

        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout componentLayout = (LinearLayout)findViewById(R.id.authbuilder);

        View dynamicLayout = null;
        // Clearing first lets a mode switch replace the old rows instead of adding to them.
        componentLayout.removeAllViews();
        if (content != null && content.trim().length() > 0) {
            dynamicLayout = layoutInflater.inflate(R.layout.helper_text_view, null);
            TextView helperText = (TextView)dynamicLayout.findViewById(R.id.helper_text);

            // The configured text is localized, then parsed as HTML, so links in it become
            // URLSpans.
            Spanned spanned = Html.fromHtml(ConfigHelper.localize(content));
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(spanned);
            final URLSpan[] urlSpans = strBuilder.getSpans(0, strBuilder
                    .length(), URLSpan.class);

            // Replace the plain URL spans with ones routed through the action handler
            for (final URLSpan span : urlSpans) {
                // Start and end are read before removeSpan, because a removed span no longer
                // reports its position.
                int start = strBuilder.getSpanStart(span);
                int end = strBuilder.getSpanEnd(span);

                strBuilder.removeSpan(span);
                strBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        try {
                            // A tap passes the link's URL to the ActionHandler with the current
                            // module. Failures are logged so a bad link cannot crash the dialog.
                            ActionHandler.getInstance().handleAction(AuthActivity.this, Session.getInstance().getCurrentModule(), span.getURL());
                        } catch (Exception e) {
                            Log.e("Span Click", e.getMessage(), e);
                        }
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            helperText.setText(strBuilder);
            // Without LinkMovementMethod the TextView would not deliver taps to the
            // ClickableSpans.
            helperText.setMovementMethod(LinkMovementMethod.getInstance());

            componentLayout.addView(dynamicLayout);
        }

        // Lets only the first text or password field request focus.
        boolean focus = true;

        // Starts true and is cleared by any field without a default, so a mode with no fields
        // counts as fully preset.
        boolean presetFound = true;

        for (AuthFieldSettings field : action.getFields()) {
            // A stored value from AuthHelper wins. If it is blank, the field's configured default
            // is parsed as a template against the settings.
            String defaultValue = AuthHelper.decryptDefaultAuthValue(field);

            if (defaultValue == null || defaultValue.trim().length() == 0) {
                TemplateParser.getInstance().parse(field.getDefaultValue(), config.getGenericDictionary());
                defaultValue = TemplateParser.getInstance().parse(field.getDefaultValue(), config);
            }

            if (defaultValue == null || defaultValue.trim().length() == 0) {
                presetFound = false;
            }

            if (field.getType() == AuthFieldSettings.AuthFieldType.TextPicker) {
                dynamicLayout = layoutInflater.inflate(R.layout.authfield, null);

                TextView textLabel = (TextView)dynamicLayout.findViewById(R.id.textLabel);
                textLabel.setText(ConfigHelper.localize(field.getDisplayName()) + (field.isIsRequired() ? "*" : ""));

                Spinner spinner = (Spinner)dynamicLayout.findViewById(R.id.spinner);
                EditText editText = (EditText)dynamicLayout.findViewById(R.id.edit_text);

                spinner.setVisibility(View.VISIBLE);
                editText.setVisibility(View.GONE);

                spinner.setTag(field.getFormName());
                // Possible values are comma-separated "value|label" pairs
                String[] options = field.getPossibleValues().split("\\,");
                ArrayList<SpinnerOption> items = new ArrayList<SpinnerOption>();

                for (String option : options) {
                    // An entry such as "us" with no "|" yields one part and is dropped. In "a|b|c"
                    // only the first two parts are used.
                    String[] parts = option.split("\\|");
                    if (parts.length > 1) {
                        items.add(new SpinnerOption(parts[1], parts[0]));
                    }
                }

                spinner.setPrompt("Select...");
                spinner.setAdapter(new SpinnerOptionAdapter(items, this));

                if (defaultValue != null && defaultValue.trim().length() > 0) {
                    for (SpinnerOption option : items) {
                        if (option.getKey().equals(defaultValue)) {
                            // Selects the first option whose key equals the default. With no match
                            // the spinner keeps its usual first position.
                            spinner.setSelection(items.indexOf(option), true);
                            break;
                        }
                    }
                }
                componentLayout.addView(dynamicLayout);
                // Skips the text-field setup below, which is for non-picker types only.
                continue;
            }

            dynamicLayout = layoutInflater.inflate(R.layout.authfield, null);

            TextView textLabel = (TextView)dynamicLayout.findViewById(R.id.textLabel);
            textLabel.setText(ConfigHelper.localize(field.getDisplayName()) + (field.isIsRequired() ? "*" : ""));

            EditText editText = (EditText)dynamicLayout.findViewById(R.id.edit_text);
            // The hint repeats the label, including the "*" for required fields.
            editText.setHint(ConfigHelper.localize(field.getDisplayName()) + (field.isIsRequired() ? "*" : ""));
            editText.setTag(field.getFormName());

            switch (field.getType()) {
                case TextField:
                    // Plain text with keyboard suggestions turned off.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT |
                                          InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    if (focus) {
                        focus = false;
                        editText.requestFocus();
                    }
                    break;
                case Password:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT |
                                          InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    if (focus) {
                        focus = false;
                        editText.requestFocus();
                    }
                    break;
                default:
                    // Other field types are kept as hidden form values
                    dynamicLayout.setVisibility(View.INVISIBLE);
                    // The row is left in the tree, invisible and 1 by 1 pixel, so submitAuthForm
                    // still finds its tag and reads its preset text.
                    dynamicLayout.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
                    break;
            }
            // Every non-picker row gets its default here, hidden rows included; a null default
            // leaves the field empty.
            editText.setText(defaultValue);
            componentLayout.addView(dynamicLayout);
        }

        return presetFound;
    }

    @Override
    public boolean callBack(String callbackTag, Modules currentModule, Object data, String userName) {
        // Only a successful callback closes the form. On failure it stays open for another try.
        boolean success = super.callBack(callbackTag, currentModule, data, userName);
        if (success) {
            finish();
        }
        return success;
    }

    @Override
    public void onBackPressed() {
        // Ignores back requests that arrive through onBackPressed. A back key press reaches
        // onKeyDown below instead.
        return;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back leaves through the default intent: the form finishes, then that intent starts
            // with FLAG_ACTIVITY_NEW_TASK, and the key is reported as handled.
            Intent homeIntent = IntentFactory.getDefaultIntent();
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            finish();
            startActivity(homeIntent);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
