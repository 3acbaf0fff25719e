/*
 * Runs a login request in the background and hands the result string back to the calling activity.
 * The constructor takes the auth action settings and the form parameters. doInBackground
 * template-parses each value, picks out the user name and folds dotted keys into JSON objects. It
 * then logs in through the web socket client for CAS, or sends the parameters over HTTP by post or
 * by getDataAsString. The CAS path and any failure produce serialized AuthStats JSON, and the HTTP
 * paths return the helper's response string. onPostExecute passes the activity the task's tag, the
 * current module, that result and the user name.
 */
package com.evrorex.service.util;

import android.util.Log;

import com.evrorex.service.config.BaseHttpAsyncTask;
import com.evrorex.service.config.transfer.AuthAction;
import com.evrorex.service.config.transfer.AuthStats;
import com.evrorex.service.exceptions.ABIOException;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helpers.ConfigHelper;
import com.evrorex.websocket.WebSocketClient;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;

public class AuthAsyncTask extends BaseHttpAsyncTask {
	/**
	 * The constructor stores the caller's map itself, so the values parsed in doInBackground are
	 * written into that same map.
	 */
	private CompactMap<String, String> params = new CompactMap<String, String>();
	private AuthAction authSettings;
	/**
	 * Filled in doInBackground from the first matching key whose value is non-blank after
	 * trimming, and read in onPostExecute; it stays empty when no key matches.
	 */
	private String userName = "";
    private String tag = "";

	public AuthAsyncTask(BaseActivity context, AuthAction actionDataSource, CompactMap<String, String> params, String tag) {
		super(context);
		this.params = params;
		this.authSettings = actionDataSource;
        this.tag = tag;
	}

	@Override
	public String getStatusMessage() {
        return ConfigHelper.localize("loading_message");
	}

	@Override
	protected String doInBackground(Object... args) {
		String result = "";
		try {
			CompactMap<String, CompactMap<String, String>> complexParams = new CompactMap<String, CompactMap<String, String>>();
			CompactMap<String, String> simpleParams = new CompactMap<String, String>();

            // A parameter key counts as the user name key when its lowercased form contains any of
            // these strings.
            ArrayList<String> userIdKeysToMatch = AuthHelper.getUserIdKeys(authSettings);

			for(int i = 0; i < params.size(); i++) {
				String key = params.getKey(i);
				String value = params.getValue(i);
                value = TemplateParser.getInstance().parse(value, Session.getInstance().getConfig().getSettings().getGenericDictionary());
				// The parsed value is stored back under the same key in params.
				params.put(params.getKey(i), value);

                for (String userIdKey : userIdKeysToMatch) {
                    // Once userName is non-empty, later matches are ignored, so the first
                    // non-blank match wins.
                    if (userName.length() < 1 && key.toLowerCase().contains(userIdKey)) {
                        userName = params.getValue(i);
                        userName = userName.trim();
                    }
                }

				// A key such as "user.name" is stored in a nested map under "user" with the entry
				// "name". Only the first two dot-separated parts are used, so "a.b.c" is stored
				// under "a" as "b".
				if(key.contains(".")) {
					String[] keys = key.split("\\.");

					if(!complexParams.containsKey(keys[0])) {
						complexParams.put(keys[0], new CompactMap<String, String>());
					}

					complexParams.get(keys[0]).put(keys[1], params.getValue(i));
				} else {
					 simpleParams.put(key, params.getValue(i));
				}
			}

			for(String key: complexParams.keySet()) {
                // Each group becomes one parameter whose value is a JSON object string; for
                // example, user.name=bob and user.pin=1 give a user parameter holding both name
                // and pin.
                String objAsString = ParserHelper.getObjectMapper().writeValueAsString(complexParams.get(key));
                simpleParams.add(key, objAsString);
			}

			// Auth type CAS, in any letter case, selects the web socket path; a null or any other
			// type goes over HTTP.
			if(authSettings.getAuthType() != null && authSettings.getAuthType().equalsIgnoreCase("CAS")) {
				//CAS authentication goes through the web socket client.
                AuthStats authStats = new AuthStats();
                // Polling for the char ids starts only if this connect call reports success.
                authStats.setSuccess(WebSocketClient.getInstance().connect(authSettings.getUrl(), simpleParams));

				if(authStats.isSuccess() == true) {
					//Success means the char ids stored in the user preferences come back non-empty.
					//Check for both empty and non-existing values, and give up after 30 seconds.
                    String charIdsKey = (String) Session.getInstance().getConfig().getSettings().getExtraSettings().get("webSocketCharIdsKey");
					long ticks = System.currentTimeMillis();
					// The loop ends either when the timeout sets success to false or at the break
					// once the key exists.
					while(authStats.isSuccess() == true) {
                        Map<String, Object> userPreferences = UserHelper.getUserPreferences();
						if(userPreferences.containsKey(charIdsKey) == false) {
							if(System.currentTimeMillis() - ticks > 30000) {
								//Assume that things have timed out.
								Log.e("AuthAsyncTask", "Timeout.");
								authStats.setSuccess(false);
                                authStats.setMessage(ConfigHelper.localize("unable_to_log_in_message"));
							}
						} else {
							// Only an exact empty string counts as failure; any other value,
							// including null, is accepted.
							if("".equals(userPreferences.get(charIdsKey))) {
								Log.e("AuthAsyncTask", "Got an empty list back.");
								authStats.setSuccess(false);
                                authStats.setMessage(ConfigHelper.localize("unable_to_log_in_message"));
							}
							break;
						}
					}
				} else {
					Log.e("AuthAsyncTask", "Failed to connect.");
                    authStats.setMessage(ConfigHelper.localize("unable_to_log_in_message"));
				}

				// A failed login keeps no token, so it is not taken as a login without success.
				if(authStats.isSuccess() == true) {
					authStats.setToken(WebSocketClient.getInstance().getToken());
				}
                result = ParserHelper.getObjectMapper().writeValueAsString(authStats);
			} else {
				// Method type httppost, in any case, posts the parameters; every other value,
				// including null, goes to getDataAsString.
				if("httppost".equalsIgnoreCase(authSettings.getMethodType())) {
					result = HttpClientHelper.getInstance().getDataAsStringPost(authSettings.getUrl(), simpleParams);
				} else {
					//Acronis login: substitute the credentials into the request template.
                    if(Session.getInstance().getConfig().getSettings().getGenericDictionary() != null && Session.getInstance().getConfig().getSettings().getGenericDictionary().containsKey("acronisLogin") && "true".equalsIgnoreCase(Session.getInstance().getConfig().getSettings().getGenericDictionary().get("acronisLogin").toString())) {
						String login = "";
						String password = "";
						String request = "";
						for(int i = 0; i < simpleParams.size(); i++) {
							if(simpleParams.getKey(i).equalsIgnoreCase("login")) {
								login = simpleParams.getValue(i);
							}
							if(simpleParams.getKey(i).equalsIgnoreCase("password")) {
								password = simpleParams.getValue(i);
							}
							if(simpleParams.getKey(i).equalsIgnoreCase("request")) {
								request = simpleParams.getValue(i);
							}
						}

						// All three values must be non-empty; otherwise simpleParams is sent
						// unchanged.
						if(login.length() > 0 && password.length() > 0 && request.length() > 0) {
							// Example: request "<l>[[login]]</l>" with login "bob" gives
							// "<l>bob</l>". quoteReplacement keeps any $ or \ in the credentials
							// literal, and afterwards only the request parameter is sent.
							request = request.replaceAll("\\[\\[login\\]\\]", Matcher.quoteReplacement(login)).replaceAll("\\[\\[password\\]\\]", Matcher.quoteReplacement(password));
							simpleParams = new CompactMap<String, String>();
							simpleParams.put("request", request);
						}
					}

                    result = HttpClientHelper.getInstance().getDataAsString(authSettings.getUrl(), simpleParams);
				}
			}
		} catch (Throwable ex) {
            // An ABIOException, or any other failure, yields failure JSON with
            // critical_error_message.
            Log.e("AuthAsyncTask", ex.getMessage(), ex);

            AuthStats authStats = new AuthStats();
            authStats.setSuccess(false);
            authStats.setMessage(ConfigHelper.localize("critical_error_message"));

            // Cleared so that the caller gets an empty string if even the failure JSON cannot be
            // written.
            result = "";
            try {
                result = ParserHelper.getObjectMapper().writeValueAsString(authStats);
            } catch (JsonProcessingException exx) {

            }

		}

        return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// Calls the base class's no-argument onPostExecute before the callback.
		super.onPostExecute();
		// AsyncTask runs this on the UI thread after doInBackground has returned, so the userName
		// set there is visible here.
		this.getBaseActivity().callBack(tag, Session.getInstance().getCurrentModule(), result, userName);
	}
}
