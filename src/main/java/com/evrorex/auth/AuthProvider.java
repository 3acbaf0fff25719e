/*
 * Base class for sign-in providers: it keeps the Context and configuration model passed to the
 * constructor plus a credential slot for subclasses, and declares the login, logout,
 * authentication and authorization operations each subclass implements.
 */
package com.evrorex.auth;

import android.content.Context;

import com.evrorex.service.config.transfer.AuthProviderModel;

public abstract class AuthProvider {

    protected Context context;
    protected AuthProviderModel providerModel;

    protected AuthCredential credential;


    // ctor
    protected AuthProvider(Context aContext, AuthProviderModel aProviderModel) {

        context = aContext;
        providerModel = aProviderModel;
    }

    // abstract function definitions
    public abstract void promptLogin(Context aContext);
    public abstract void silentLogin(Context aContext);
    public abstract void logout(Context aContext);

    public abstract void authenticate(Context aContext);
    public abstract void authorize(Context aContext);

    public abstract boolean authorizedRequest();

    public abstract void login(Context aContext);
}
