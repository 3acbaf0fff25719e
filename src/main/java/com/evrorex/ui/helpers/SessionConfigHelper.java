package com.evrorex.ui.helpers;

import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.Config;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.LogHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.NotificationDelegate;
import com.evrorex.ui.listeners.ProgressListener;

import java.io.File;

/**
 * Puts the configuration and its localization into the Session.
 */
public class SessionConfigHelper
{
    /**
     * With force, both are downloaded again (the kept ones serve when the server can't be
     * reached); without it only the kept ones are read, and with none kept nothing changes.
     */
    public static void updateConfig(BaseActivity baseActivity, boolean force, NotificationDelegate notificationDelegate, ProgressListener progressListener) throws ABSystemException
    {
        if (!force && !new File(ConfigService.getConfigDirectory(), ConfigService.CONFIG + ".json").exists())
            return;
        Config config;
        try
        {
            config = ParserHelper.getObjectMapper().readValue(ConfigService.getInstance().getDocument(ConfigService.CONFIG, force, progressListener), Config.class);
        }
        catch (ABSystemException ex)
        {
            throw ex;
        }
        catch (Exception e)
        {
            throw new ABSystemException(e.getMessage(), e);
        }
        Session session = Session.getInstance();
        try
        {
            session.setLocalization(ConfigService.getInstance().getLocalization(baseActivity, force, notificationDelegate, null));
        }
        catch (ABSystemException ex)
        {
            // without texts every key shows as itself
            Log.e(LogHelper.getLog(), "Localization not loaded: " + ex.getMessage(), ex);
        }
        session.setConfig(config);
        session.setConfigAlreadyLoaded(true);
    }
}
