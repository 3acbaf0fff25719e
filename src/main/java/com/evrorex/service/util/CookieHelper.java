/*
 * Singleton whose deleteCookies clears HttpClientHelper's cookies only when the session's isPs2App
 * check holds; otherwise the call does nothing.
 */
package com.evrorex.service.util;

import com.evrorex.ui.framework.Session;

public class CookieHelper
{
    private static CookieHelper instance = new CookieHelper();

    public static CookieHelper getInstance()
    {
        return instance;
    }

    private CookieHelper()
    {
    }
    
    public static final String COOKIES = "ALL_COOKIES";
    
    public void deleteCookies()
    {
    	if (Session.getInstance().isPs2App())
    		HttpClientHelper.clearCookies();
    }
}
