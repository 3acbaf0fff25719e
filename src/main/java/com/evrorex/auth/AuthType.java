package com.evrorex.auth;

/**
 * How an auth provider obtains its token.
 */
public enum AuthType {
    OAuth2ImplicitGrant,
    OAuth2AuthorizationCode,
    Unknown
}
