/*
 * Turns a provider's configuration map into OAuth 2 request parameters and requests. The
 * constructor copies known keys (url or authorize_uri, client id and secret, redirect and token
 * URIs, access type, scope) into fields, optionally generates a random state, and picks the token
 * flow from the auth type. The methods then assemble parameter maps from those fields: authorize
 * requests use only the non-secret values plus a response type, while the code-exchange and
 * refresh maps add the client secret and grant fields.
 */
package com.evrorex.auth;

import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.HttpClientHelper;

import java.util.UUID;

import okhttp3.Request;

public class OAuth2Model {

    /**
     * Parameter key names; the code in this class writes its keys as literals instead of referring
     * to these constants.
     */
    public static final String OAuth2Model_BaseUrl = "base_url";

    public static final String OAuth2Model_Response_Type = "response_type";
    public static final String OAuth2Model_Grant_Type = "grant_type";

    public static final String OAuth2Model_Client_Id = "client_id";
    public static final String OAuth2Model_Client_Secret = "client_secret";
    public static final String OAuth2Model_Redirect_Uri = "redirect_uri";
    public static final String OAuth2Model_State = "state";
    public static final String OAuth2Model_Access_Type = "access_type";
    public static final String OAuth2Model_Scope = "scope";

    public static final String OAuth2Model_Authorize_Uri = "authorize_uri";
    public static final String OAuth2Model_Token_Uri = "token_uri";
    public static final String OAuth2Model_Code = "code";

    public static final String OAuth2Model_Refresh_Token = "refresh_token";


    private String baseUrl;

    private String clientId;
    private String clientSecret;
    private String redirectUri;
    private String state;
    private String accessType;
    private String scope;

    private String tokenUri;

    private OAuth2TokenFlow tokenFlow;


    public OAuth2Model(CompactMap<String,Object> configurationMap, AuthType configuredAuthType) {

        // With a null map every field, tokenFlow included, stays null.
        if (configurationMap != null) {

            // we need to strip out the known values from map
            if (configurationMap.containsKey("url"))
                baseUrl = configurationMap.get("url").toString();
            // authorize_uri is the fallback only when url is absent or empty, so with both present
            // url wins.
            if (ConvertHelper.isEmpty(baseUrl)) {
                if (configurationMap.containsKey("authorize_uri"))
                    baseUrl = configurationMap.get("authorize_uri").toString();
            }

            if (configurationMap.containsKey("client_id"))
                clientId = configurationMap.get("client_id").toString();
            if (configurationMap.containsKey("client_secret"))
                clientSecret = configurationMap.get("client_secret").toString();

            if (configurationMap.containsKey("redirect_uri"))
                redirectUri = configurationMap.get("redirect_uri").toString();

            if (configurationMap.containsKey("token_uri"))
                tokenUri = configurationMap.get("token_uri").toString();

            if (configurationMap.containsKey("access_type"))
                accessType = configurationMap.get("access_type").toString();
            if (configurationMap.containsKey("scope"))
                scope = configurationMap.get("scope").toString();

            if (configurationMap.containsKey("state")) {

                // The state entry is a switch, not a value: only a value ConvertHelper reads as
                // true generates a random state; otherwise state stays unset and is never sent.
                boolean autoGenerateState = ConvertHelper.stringToBoolean(configurationMap.get("state").toString(), false);
                if (autoGenerateState)
                    resetState();
            }

            // Only the two OAuth2 auth types map to a flow; any other value, including null, gives
            // Unknown.
            if (configuredAuthType == AuthType.OAuth2ImplicitGrant)
                tokenFlow = OAuth2TokenFlow.ImplicitGrant;
            else if (configuredAuthType == AuthType.OAuth2AuthorizationCode)
                tokenFlow = OAuth2TokenFlow.AuthorizationCode;
            else
                tokenFlow = OAuth2TokenFlow.Unknown;
        }
    }


    public String urlWithBaseUrl(String baseUrl, CompactMap<String,String> paramsMap) {

        String encodedParams = "";
        if (paramsMap != null && paramsMap.size() > 0)
            encodedParams = "?" + HttpClientHelper.getInstance().urlEncodeCompactMap(paramsMap);

        // The parameters follow a '?' only when the map has entries; with a null or empty map the
        // base URL comes back unchanged.
        return baseUrl + encodedParams;
    }


    public Request implicitGrantUrlRequest() {

        return authUrlRequestWithResponseType("token");
    }

    public Request authorizationCodeUrlRequest() {

        return authUrlRequestWithResponseType("code");
    }

    /**
     * Holds the client id and redirect address, the secret, code and fixed values, but not the
     * scope, state or configured access type that refreshTokenParams adds.
     */
    public CompactMap<String,String> tokenForCodeParams(String authorizationCode) {

        CompactMap<String,String> configMap = new CompactMap<>();

        if (!ConvertHelper.isEmpty(clientId))
            configMap.put("client_id", clientId);
        if (!ConvertHelper.isEmpty(redirectUri))
            configMap.put("redirect_uri", redirectUri);
        if (!ConvertHelper.isEmpty(clientSecret))
            configMap.put("client_secret", clientSecret);

        // add auth code, grant
        configMap.put("code", authorizationCode);
        configMap.put("grant_type", "authorization_code");
        configMap.put("approval_prompt", "force");
        configMap.put("access_type", "offline");

        return configMap;
    }

    public CompactMap<String,String> refreshTokenParams(String refreshToken) {

        CompactMap<String, String> configMap = new CompactMap<>();

        addNonSecretParams(configMap);

        if (!ConvertHelper.isEmpty(clientSecret))
            configMap.put("client_secret", clientSecret);

        // add refresh token, grant
        configMap.put("refresh_token", refreshToken);
        configMap.put("grant_type", "refresh_token");

        return configMap;
    }

    public Request authUrlRequestWithResponseType(String responseType) {

        CompactMap<String,String> configMap = new CompactMap<>();

        addNonSecretParams(configMap);

        // The response type is added after the shared parameters; implicitGrantUrlRequest passes
        // "token" and authorizationCodeUrlRequest passes "code".
        configMap.put("response_type", responseType);

        // If baseUrl was never set, string concatenation produces a URL starting with "null",
        // which OkHttp's url() rejects with an IllegalArgumentException.
        String requestUrl = urlWithBaseUrl(baseUrl, configMap);

        // Request.Builder defaults to GET, so this is a plain GET of the authorize URL with a
        // fixed User-Agent header.
        return (new Request.Builder())
                .url(requestUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.17 Safari/537.36")
                .addHeader("Accept-Encoding", "UTF-8")
                .build();
    }

    /**
     * Each value is added only when non-empty, in the order client id, scope, redirect URI, state
     * and access type; the client secret is left to the callers that need it.
     */
    private void addNonSecretParams(CompactMap<String,String> configMap) {

        if (!ConvertHelper.isEmpty(clientId))
            configMap.put("client_id", clientId);
        if (!ConvertHelper.isEmpty(scope))
            configMap.put("scope", scope);
        if (!ConvertHelper.isEmpty(redirectUri))
            configMap.put("redirect_uri", redirectUri);

        // state is only set when auto generated
        if (!ConvertHelper.isEmpty(state))
            configMap.put("state", state);

        if (!ConvertHelper.isEmpty(accessType))
            configMap.put("access_type", accessType);
    }


    private void resetState() {

        // A random UUID's string starts with eight hex digits, so the first seven characters are
        // always hex digits; for example "3f2a9c1b-..." gives "3f2a9c1".
        state = UUID.randomUUID().toString().substring(0, 7);
    }


}
