/*
 * Authentication provider that reuses the app's single stored credential when it belongs to this
 * provider and has not expired, and otherwise deletes it and calls promptLogin. It also builds an
 * OAuth2Model of the implicit-grant type from the provider's settings.
 */
package com.evrorex.auth.providers;

import android.content.Context;

import com.evrorex.auth.AuthCredential;
import com.evrorex.auth.AuthProvider;
import com.evrorex.auth.AuthType;
import com.evrorex.auth.OAuth2Model;
import com.evrorex.service.config.transfer.AuthProviderModel;

public class AuthProvider_Parallels extends AuthProvider {

	private OAuth2Model oAuth2Model;
	
	public AuthProvider_Parallels(Context context, AuthProviderModel providerModel) {
		super(context, providerModel);
		oAuth2Model = new OAuth2Model(providerModel.getSettings(), AuthType.OAuth2ImplicitGrant);
	}
	
	@Override
	public void authenticate(Context context) {
		AuthCredential credential = AuthCredential.retrieveSingletonCredential();
		// first check if we already have a token
		if (credential == null || !credential.getProviderId().equalsIgnoreCase(providerModel.getProviderId()) || credential.isExpired()) {
			AuthCredential.deleteSingletonCredential();
			// Passes the inherited context field rather than the context argument.
			promptLogin(this.context);
		} else {
			// Keeps the reused credential on this provider instance.
			this.credential = credential;
		}
	}
	
	public void login(Context context) { promptLogin(context); }
	public void authorize(Context context) { }
	public void logout(Context context) { }
	public void promptLogin(Context context) { }
	public void silentLogin(Context context) { }
	public boolean authorizedRequest() { return false; }
}
