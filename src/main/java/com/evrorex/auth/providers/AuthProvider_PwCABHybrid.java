/*
 * Provider subclass that hands its context and model to the AuthProvider constructor; authenticate
 * and the login, authorize, logout and prompt hooks have empty bodies, and authorizedRequest
 * returns false.
 */
package com.evrorex.auth.providers;

import android.content.Context;

import com.evrorex.auth.AuthProvider;
import com.evrorex.service.config.transfer.AuthProviderModel;

public class AuthProvider_PwCABHybrid extends AuthProvider {

	public AuthProvider_PwCABHybrid(Context context, AuthProviderModel providerModel) {
		super(context, providerModel);
	}

	@Override
	public void authenticate(Context context) {

	}
	
	public void login(Context context) { }
	public void authorize(Context context) { }
	public void logout(Context context) { }
	public void promptLogin(Context context) { }
	public void silentLogin(Context context) { }
	public boolean authorizedRequest() { return false; }
}
