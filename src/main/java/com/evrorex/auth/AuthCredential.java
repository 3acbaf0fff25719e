/*
 * Holds one set of sign-in tokens (access and refresh token, token type, expiration, roles) tagged
 * with a provider id, and persists it as JSON through KeyStoreHelper. The static helpers serialize
 * with the Jackson ObjectMapper from ParserHelper and read back into a new instance, whose
 * provider id Jackson supplies through the @JsonCreator constructor. The public static entry
 * points all use one fixed key, so they read and delete a single stored credential.
 */
package com.evrorex.auth;

import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.ui.helpers.KeyStoreHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.ArrayList;

public class AuthCredential {

    /**
     * Key shared by the singleton store, retrieve and delete helpers.
     */
    private static final String SingletonCredentialKey = "AuthSingletonCredentialKey";

    private String providerId;

    private String accessToken;
    private String TokenType;
    private String RefreshToken;
    private String Expiration;
    private ArrayList<String> Roles;


    // static keystore functions
    private static boolean storeCredential(AuthCredential aCredential, String keyIdentifier) {

        // Returns false only when Jackson cannot serialize the object; the result of the key store
        // write is not checked here.
        boolean result = false;

        try {

            String jsonString = ParserHelper.getObjectMapper().writeValueAsString(aCredential);

            KeyStoreHelper.getInstance().setValue(keyIdentifier, jsonString);

            result = true;
        }
        catch (JsonProcessingException jpe) {

            result = false;
        }

        return result;
    }

    /**
     * Returns true unconditionally, whether or not a value was stored under the key.
     */
    private static boolean deleteCredential(String keyIdentifier) {

        KeyStoreHelper.getInstance().clearValue(keyIdentifier);

        return true;
    }

    private static AuthCredential retrieveCredential(String keyIdentifier) {

        String jsonString = KeyStoreHelper.getInstance().getValue(keyIdentifier);
        // An empty stored value short-circuits to null before any parsing.
        if (ConvertHelper.isEmpty(jsonString))
            return null;

        AuthCredential retrievedCredential = null;

        try {

            // A read or mapping error is swallowed, so corrupt JSON also yields null, and callers
            // cannot tell it apart from a missing credential.
            retrievedCredential = ParserHelper.getObjectMapper().readValue(jsonString, new TypeReference<AuthCredential>(){});
        }
        catch (IOException e) {
        }

        return retrievedCredential;
    }


    private static boolean storeSingletonCredential(AuthCredential aCredential) {

        return storeCredential(aCredential, SingletonCredentialKey);
    }

    public static boolean deleteSingletonCredential() {

        return deleteCredential(SingletonCredentialKey);
    }

    public static AuthCredential retrieveSingletonCredential() {

        return retrieveCredential(SingletonCredentialKey);
    }


    // constructor
    @JsonCreator
    public AuthCredential(@JsonProperty("providerId") String aProviderId) {

        // Jackson calls this constructor with the JSON providerId value, then fills the remaining
        // properties through their setters.
        providerId = aProviderId;
    }


    // getters / setters
    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenType() {
        return TokenType;
    }

    public void setTokenType(String tokenType) {
        TokenType = tokenType;
    }

    public String getRefreshToken() {
        return RefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        RefreshToken = refreshToken;
    }

    public String getExpiration() {
        return Expiration;
    }

    public void setExpiration(String expiration) {
        Expiration = expiration;
    }

    public ArrayList<String> getRoles() {
        return Roles;
    }

    public void setRoles(ArrayList<String> roles) {
        Roles = roles;
    }

    // credential management functions
    public boolean isExpired() {

        return true;
    }
}
