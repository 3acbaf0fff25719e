package com.evrorex.service.util;

import android.content.Intent;
import android.view.View;

import com.evrorex.service.config.transfer.AuthAction;
import com.evrorex.service.config.transfer.AuthActionSettings;
import com.evrorex.service.config.transfer.AuthFieldSettings;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.Settings;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.activities.AuthActivity;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.handlers.ActionHandler;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.ui.helpers.KeyStoreHelper;
import com.evrorex.ui.helpers.NotificationHelper;
import com.evrorex.ui.listeners.FeedAuthOnClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The login state of the app: the stored token, user name and roles (shared preferences
 * auth_token, user_name, auth_roles, user_data, written by BaseActivity after a successful
 * login), the login screen (AuthActivity) and the module gates.
 */
public final class AuthHelper {

    public static final String AUTH_TOKEN = "auth_token";
    public static final String AUTH_ROLES = "auth_roles";
    public static final String USER_NAME = "user_name";
    public static final String USER_DATA = "user_data";

    private static final String AUTH_MODE = "authmode";
    private static final String POST_AUTH_ACTION = "postauthaction";
    private static final String REMOTE_BOOKMARK_SYNC = "module://remoteBookmarkSync";
    private static final String DEFAULT_VALUE_PREFIX = "AuthDefaultValue_";

    /** Used when the login action names no userIdKeys; lower case, as AuthAsyncTask matches them. */
    private static final List<String> DEFAULT_USER_ID_KEYS = Arrays.asList("username", "user", "email", "login");

    private static boolean authShown = false;

    private AuthHelper() {
    }

    /**
     * True when the configuration has an auth action of this mode ("login", "registration",
     * "forgotPassword").
     */
    public static boolean authActionExists(String name) {
        AuthActionSettings authActionSettings = Session.getInstance().getConfig().getSettings().getAuthActionSettings();
        return name != null && authActionSettings != null && authActionSettings.getAuthActions() != null
                && authActionSettings.getAuthActions().get(name) != null;
    }

    /**
     * Logged in means a non-blank stored token; the preference is read each time, so a login or
     * logout in another activity is seen at once.
     */
    public static boolean isLoggedIn() {
        return !ConvertHelper.isEmpty(getAuthToken());
    }

    public static String getAuthToken() {
        String token = IOHelper.getSharedPreferences(AUTH_TOKEN, "");
        return token == null ? "" : token.trim();
    }

    /**
     * Reads token, user name and roles from the preferences and puts them into the generic
     * dictionary, so templates such as {{auth_token}} in feed URLs and auth parameters resolve.
     */
    public static void populateTokens() {
        Settings settings = Session.getInstance().getConfig().getSettings();
        if (settings.getGenericDictionary() != null) {
            settings.getGenericDictionary().put(AUTH_TOKEN, getAuthToken());
            settings.getGenericDictionary().put(USER_NAME, valueOf(IOHelper.getSharedPreferences(USER_NAME, "")));
            settings.getGenericDictionary().put(AUTH_ROLES, valueOf(IOHelper.getSharedPreferences(AUTH_ROLES, "")));
        }
    }

    /**
     * The keys that name the user: matched as lower-case parts of the form keys (AuthAsyncTask) and
     * looked up in the login response (BaseActivity). The action's userIdKeys, else the defaults.
     */
    public static ArrayList<String> getUserIdKeys(AuthAction authAction) {
        ArrayList<String> keys = new ArrayList<String>();
        if (authAction != null && authAction.getUserIdKeys() != null) {
            for (String key : authAction.getUserIdKeys()) {
                if (!ConvertHelper.isEmpty(key)) {
                    keys.add(key.trim().toLowerCase());
                }
            }
        }
        if (keys.isEmpty()) {
            keys.addAll(DEFAULT_USER_ID_KEYS);
        }
        return keys;
    }

    /**
     * Opens the login dialog in the given mode; after a successful login BaseActivity runs
     * postAuthAction (passRequestInfo, module://remoteBookmarkSync, module:&lt;id&gt;, route:...,
     * universe:...). Does nothing while the dialog is already showing.
     */
    public static void showAuth(BaseActivity activity, String mode, String postAuthAction) {
        if (authShown) {
            return;
        }
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setExtraValue(AUTH_MODE, mode);
        requestInfo.setExtraValue(POST_AUTH_ACTION, postAuthAction);
        startAuthActivity(activity, requestInfo, REMOTE_BOOKMARK_SYNC.equalsIgnoreCase(postAuthAction));
    }

    public static void setAuthShown(boolean shown) {
        authShown = shown;
    }

    /**
     * Asks for a login before the interrupted request; BaseActivity re-runs the request after the
     * login succeeds.
     */
    public static void routeAuthRequestInfo(BaseActivity activity, RequestInfo requestInfo) {
        if (authShown) {
            return;
        }
        requestInfo.setExtraValue(AUTH_MODE, "login");
        requestInfo.setExtraValue(POST_AUTH_ACTION, "passRequestInfo");
        startAuthActivity(activity, requestInfo, false);
    }

    private static void startAuthActivity(BaseActivity activity, RequestInfo requestInfo, boolean forResult) {
        Intent intent = new Intent(activity, AuthActivity.class);
        intent.putExtra("requestInfo", requestInfo);
        if (forResult) {
            activity.startActivityForResult(intent, BaseActivity.IntentRequestCode.SyncBookmarks);
        } else {
            activity.startActivity(intent);
        }
        authShown = true;
    }

    /**
     * Makes the view open the module only for an authorized user: without a login action the
     * settings' passcode prompt gates it; otherwise logged out gives the login dialog (then the
     * module), logged in without access a toast.
     */
    public static void routeAuth(final BaseActivity activity, View view, final Modules module) {
        if (!authActionExists("login")) {
            view.setOnClickListener(new FeedAuthOnClickListener(activity, module));
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ABApplication) activity.getApplication()).playContextMedia("UI_MENU_SIDE_SELECT");

                if (!isLoggedIn()) {
                    NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
                    showAuth(activity, "login", "module:" + module.getModuleId());
                } else if (!isAuthorized(module)) {
                    NotificationHelper.longToast(ConfigHelper.localize("insufficient_access_level_message"));
                } else {
                    RequestInfo requestInfo = new RequestInfo();
                    requestInfo.setModule(module);
                    ActionHandler.getInstance().handle(activity, requestInfo);
                }
            }
        });
    }

    /**
     * The module asks for a login when the settings enable auth, have a login action and the
     * module requires it (without a login action the passcode gates it, see routeAuth).
     */
    public static boolean isAuthEnabledForModule(Modules module) {
        Boolean authEnabled = Session.getInstance().getConfig().getSettings().getAuthEnabled();
        return module != null && Boolean.TRUE.equals(authEnabled) && Boolean.TRUE.equals(module.getRequiresAuth())
                && authActionExists("login");
    }

    /**
     * The configuration names no roles per module, so access is granted to any logged-in user and,
     * for modules without a login requirement, to everyone. A missing module is not authorized.
     */
    public static boolean isAuthorized(Modules module) {
        return module != null && (!isAuthEnabledForModule(module) || isLoggedIn());
    }

    /**
     * Login-gated modules stay listed (their rows lead to the login dialog), so only a missing
     * module is hidden.
     */
    public static boolean isModuleVisibleForAuthorization(Modules module) {
        return module != null;
    }

    /**
     * Forgets the login: token, roles, user name and user data, the cookies of the session and the
     * values derived from them.
     */
    public static void logout(BaseActivity activity, Modules module) {
        IOHelper.writeSharedPreferences(AUTH_TOKEN, "");
        IOHelper.writeSharedPreferences(AUTH_ROLES, "");
        IOHelper.writeSharedPreferences(USER_NAME, "");
        IOHelper.writeSharedPreferences(USER_DATA, "");
        UserHelper.removeUserPreference();
        HttpClientHelper.clearCookies();
        populateTokens();
        Session.getInstance().setLoggedId(false);
    }

    /**
     * Keeps the value last submitted for a form field, so the next login form starts with it.
     */
    public static void encryptDefaultAuthValue(String formName, String value) {
        if (!ConvertHelper.isEmpty(formName)) {
            KeyStoreHelper.getInstance().setValue(DEFAULT_VALUE_PREFIX + formName, value);
        }
    }

    /**
     * The value last submitted for this field, or null.
     */
    public static String decryptDefaultAuthValue(AuthFieldSettings field) {
        if (field == null || ConvertHelper.isEmpty(field.getFormName())) {
            return null;
        }
        return KeyStoreHelper.getInstance().getValue(DEFAULT_VALUE_PREFIX + field.getFormName());
    }

    private static String valueOf(String value) {
        return value == null ? "" : value.trim();
    }
}
