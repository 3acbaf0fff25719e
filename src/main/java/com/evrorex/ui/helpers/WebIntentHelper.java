/*
 * Turns an incoming link Uri into navigation inside the app, and the Uri authority chooses one of
 * three forms. switchToDetail opens one record of a module found by route id. switchToModule opens
 * a module's list. Any other authority reads the last path segment as a web id with an optional
 * item id. When a matched module needs auth, a login action exists and nobody is logged in, a
 * toast is shown and the login flow gets a target string; otherwise a RequestInfo goes to
 * RequestProcessor.
 */
package com.evrorex.ui.helpers;

import android.net.Uri;
import android.util.Log;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLNavigationLocation;
import com.evrorex.service.util.AuthHelper;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.RequestProcessor;
import com.evrorex.ui.framework.Session;

import java.util.Arrays;
import java.util.List;

public class WebIntentHelper 
{
	/**
	 * Prefixes of the target strings passed to AuthHelper.showAuth, which carry the link's fields
	 * joined by colons.
	 */
	public static final String ROUTE = "route:";
	public static final String UNIVERSE = "universe:";
	/**
	 * Authorities for the two explicit forms; any other authority falls through to the web id
	 * form.
	 */
	private static final String SWITCH_TO_MODULE = "switchToModule";
	private static final String SWITCH_TO_DETAIL = "switchToDetail";
	
	private static WebIntentHelper instance = new WebIntentHelper();
	public static WebIntentHelper getInstance()
	{
		return instance;
	}
	
	private WebIntentHelper()
	{
		
	}
	
	/**
	 * Any exception from performRoute is logged and reported as false.
	 */
	public boolean routeWebIntent(BaseActivity baseActivity, Uri intentUri)
	{
		boolean found = false;
		try
		{
			found = performRoute(baseActivity, intentUri);
		}
		catch(Exception ex)
		{
			Log.e("routeWebIntent", ex.getMessage(), ex);
		}
		return found;
	}

	private boolean performRoute(BaseActivity baseActivity, Uri intentUri)
	{
		boolean found = false;
		
		// A null Uri or activity returns false without touching the Session.
		if ((intentUri != null) && (baseActivity != null))
		{
			List<String> segments = intentUri.getPathSegments();
			
			if (SWITCH_TO_DETAIL.equals(intentUri.getAuthority()))
			{
				// Needs exactly three segments; for example the path /news/id/42 gives routeId
				// "news", keyName "id" and keyValue "42". Any other count returns false.
				if (segments.size() == 3)
				{
					String routeId = segments.get(0);
					String keyName = segments.get(1);
					String keyValue = segments.get(2);
					
					Modules module = Session.getInstance().getModuleByRouteId(routeId);
					if (module != null)
					{
						// The current module is set before the auth check, so it changes even when
						// login is shown instead.
						Session.getInstance().setCurrentModule(module);
					
						// The gate applies only when the flag is exactly TRUE (null counts as
						// false) and a "login" action exists. Without that action the request goes
						// ahead whatever the login state.
						if (Boolean.TRUE.equals(module.getRequiresAuth()) && AuthHelper.authActionExists("login") && !AuthHelper.isLoggedIn())
						{
							NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
							AuthHelper.showAuth(baseActivity, "login", ROUTE + routeId + ":" + keyName + ":" + keyValue);
						}
						else
						{
							RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
			            	requestInfo.setKeyName(keyName);
			            	requestInfo.setKeyValue(keyValue);
			            	
			            	RequestProcessor.getInstance().request(baseActivity, requestInfo);
		            	}
		            	
		            	// True once the module matched, whether the request was sent or login was
		            	// shown.
		            	found = true;
					}
				}
			}
			else if (SWITCH_TO_MODULE.equals(intentUri.getAuthority()))
			{
				if (segments.size() == 1)
				{
					String routeId = segments.get(0);
					Modules module = Session.getInstance().getModuleByRouteId(routeId);
					if (module != null)
					{
						if (Boolean.TRUE.equals(module.getRequiresAuth()) && AuthHelper.authActionExists("login") && !AuthHelper.isLoggedIn())
						{
							NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
							AuthHelper.showAuth(baseActivity, "login", ROUTE + routeId);
						}
						else
						{
		            		Session.getInstance().setCurrentStory(0, null);
		            		RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
		            		RequestProcessor.getInstance().request(baseActivity, requestInfo);
						}
						
						found = true;
					}
				}
			}
			else 
			{
				if (segments.size() > 0)
				{
					// Only the last segment counts, so /a/b/news-12 reads "news-12".
					String webId = segments.get(segments.size()-1);
					String itemId = "";
					// Text before the first dash becomes the web id, and the rest, dashes
					// included, becomes the item id: "news-12-x" gives "news" and "12-x".
					// String.split drops trailing empty parts, so "news-" gives an empty item id
					// and takes the list branch.
					if (webId.contains("-"))
					{
						String[] split = webId.split("-");
						webId = split[0];
						
						String[] itemIdSplit = Arrays.copyOfRange(split, 1, split.length);
						
						StringBuilder builder = new StringBuilder();
					    for (int i = 0; i < itemIdSplit.length; i++) 
					    {
					    	String part = itemIdSplit[i];
					    	if (i == itemIdSplit.length-1)
					    		builder.append(part);
					    	else
					    		builder.append(part + "-");				        
					    }
					    itemId = builder.toString();
					}
					
					// This form looks the module up by web id rather than by route id; a null
					// module returns false.
					Modules module = Session.getInstance().getModuleByWebId(webId);
					
					// If the itemId passed in is valid, then retrieve details story
					if ((module != null) && !ConvertHelper.isEmpty(itemId))
					{
						if (Boolean.TRUE.equals(module.getRequiresAuth()) && AuthHelper.authActionExists("login") && !AuthHelper.isLoggedIn())
						{
							NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
							// The key is always "universeItemId", e.g.
							// "universe:news:universeItemId:12-x".
							AuthHelper.showAuth(baseActivity, "login", UNIVERSE + webId + ":" + "universeItemId" + ":" + itemId);
						}
						else
						{
			        		RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
			            	requestInfo.setKeyName("universeItemId");
			            	requestInfo.setKeyValue(itemId);
			            	
			            	RequestProcessor.getInstance().request(baseActivity, requestInfo);
		            	}
		            	
		            	found = true;
					}
					// If the itemId passed in is empty, then just retrieve a list
					else if (module != null)
					{
						if (Boolean.TRUE.equals(module.getRequiresAuth()) && AuthHelper.authActionExists("login") && !AuthHelper.isLoggedIn())
						{
							NotificationHelper.shortToast(ConfigHelper.localize("please_log_in_message"));
							AuthHelper.showAuth(baseActivity, "login", UNIVERSE + webId);
						}
						else
						{
		            		Session.getInstance().setCurrentStory(0, null);
		            		RequestInfo requestInfo = new RequestInfo(module, SLNavigationLocation.unknown);
		            		RequestProcessor.getInstance().request(baseActivity, requestInfo);
					    }
			            	
					    found = true;
					}
				}
			}
		}

		return found;
    }
}
