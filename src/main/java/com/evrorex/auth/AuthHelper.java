/*
 * Builds the list of sign-in providers from the session's configuration and gives access to the
 * first one. getProviders fills a static list once, creating an AuthProvider_PwCABHybrid for each
 * entry whose type is "pwcabhybrid" in any letter case and skipping other types. Later calls
 * return the cached list, even an empty one, and ignore their Context.
 */
package com.evrorex.auth;

import android.content.Context;

import com.evrorex.auth.providers.AuthProvider_PwCABHybrid;
import com.evrorex.service.config.transfer.AuthProviderModel;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.framework.Session;

import java.util.ArrayList;

public class AuthHelper {

    private static ArrayList<AuthProvider> providers;


    public ArrayList<AuthProvider> getProviders(Context aContext) {

        if (providers == null) {

            providers = new ArrayList<AuthProvider>();

            ArrayList<AuthProviderModel> configProviders = Session.getInstance().getConfig().getProviders();
            if (configProviders != null && configProviders.size() > 0) {

                for (AuthProviderModel apm : configProviders) {

                    if (!ConvertHelper.isEmpty(apm.getType())) {

                        // based on type specified in config
                        AuthProvider newProvider = null;

                        switch (apm.getType().toLowerCase()) {

                            case "pwcabhybrid":

                                newProvider = new AuthProvider_PwCABHybrid(aContext, apm);
                                break;
                        }

                        if (newProvider != null)
                            providers.add(newProvider);
                    }
                }
            }
        }

        return providers;
    }

    public AuthProvider getCurrentProvider() {

        // we expect a single provider at this time here
        if (providers != null && providers.size() > 0)
            return providers.get(0);

        // Also null when getProviders has not run yet, because the static list is only built
        // there.
        return null;
    }
}
