package com.evrorex.auth;

/**
 * The OAuth2 flow an OAuth2Model builds its requests for: response_type=token or =code.
 */
public enum OAuth2TokenFlow {
    ImplicitGrant,
    AuthorizationCode,
    Unknown
}
