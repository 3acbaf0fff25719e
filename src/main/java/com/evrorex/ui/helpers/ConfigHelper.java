package com.evrorex.ui.helpers;

import android.content.Context;
import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.ContentPackage;
import com.evrorex.service.config.transfer.Localization;
import com.evrorex.service.config.transfer.PackageConfig;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.ImageInfo;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.service.util.LogHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.NotificationDelegate;
import com.evrorex.ui.listeners.ProgressListener;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's texts, the configuration update check, and the content packages: their list from the
 * server (kept in the preference PACKAGE_CONFIG), their download and unpacking into the external
 * directory, and the registration of their files as named images and sounds.
 */
public class ConfigHelper
{
    public static final String PACKAGE_CONFIG = "PACKAGE_CONFIG";
    private static final String PACKAGE_VERSION = "PACKAGE_VERSION_";
    private static final String PACKAGE_FILES = "PACKAGE_FILES_";

    public enum ConfigStatus
    {
        NO_UPDATE, UPDATE_AVAILABLE, UPDATE_NECESSARY
    }

    /**
     * The text for a key in the loaded localization; while none is loaded, the app's string
     * resource of that name if there is one; else the key itself.
     */
    public static String localize(String key)
    {
        Localization localization = Session.getInstance().getLocalization();
        if (localization != null && key != null)
        {
            String value = localization.getValues().get(key);
            if (value != null)
                return value;
        }
        Context context = Session.getInstance().getApplicationContext();
        int id = localization != null || key == null ? 0 : context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? key : context.getString(id);
    }

    /**
     * Compares the loaded configuration's version with the server's: below its minimum version an
     * update is necessary, below its version one is available.
     */
    public static ConfigStatus isUpdateAvailable(BaseActivity baseActivity) throws ABSystemException
    {
        JsonNode versions;
        try
        {
            versions = ParserHelper.getObjectMapper().readTree(ConfigService.download(ConfigService.getServiceUrl("version"), null));
        }
        catch (ABSystemException ex)
        {
            throw ex;
        }
        catch (Exception e)
        {
            throw new ABSystemException(e.getMessage(), e);
        }
        int current = Session.getInstance().getConfig().getVersion();
        if (current < versions.path("minVersion").asInt())
            return ConfigStatus.UPDATE_NECESSARY;
        if (current < versions.path("version").asInt())
            return ConfigStatus.UPDATE_AVAILABLE;
        return ConfigStatus.NO_UPDATE;
    }

    /**
     * The start-up load: configuration and localization from the server (the kept ones when it
     * can't be reached), then the package list and every package that is new or changed. The
     * loaded flags are set even when this fails, so the splash can end and report the error.
     *
     * @return whether the configuration changed, so feeds are to be downloaded again
     */
    public static boolean loadPackagedResources(BaseActivity baseActivity, NotificationDelegate notificationDelegate, boolean showProgress) throws ABSystemException
    {
        Session session = Session.getInstance();
        try
        {
            int before = session.getConfig().getVersion();
            session.setErrorLoadingConfig(false);
            SessionConfigHelper.updateConfig(baseActivity, true, notificationDelegate, null);
            if (notificationDelegate != null)
                notificationDelegate.notify(localize("splash_status_loading_additional_message"));
            PackageConfig packageConfig = getPackageConfig(baseActivity, true);
            if (packageConfig != null)
            {
                Map<String, ContentPackage> packages = new CompactMap<String, ContentPackage>();
                for (ContentPackage pack : packageConfig.getPackages())
                    packages.put(pack.getName(), pack);
                for (String name : packages.keySet())
                {
                    try
                    {
                        loadConfigPackage(baseActivity, packages, name, false, null);
                    }
                    catch (ABSystemException ex)
                    {
                        Log.e(LogHelper.getLog(), "Package " + name + " not loaded: " + ex.getMessage(), ex);
                    }
                }
            }
            return session.getConfig().getVersion() != before;
        }
        catch (ABSystemException ex)
        {
            session.setErrorLoadingConfig(true);
            throw ex;
        }
        finally
        {
            session.setConfigAlreadyLoaded(true);
            session.setPackagesLoaded(true);
        }
    }

    /**
     * The package list: with force, downloaded again and kept; otherwise the kept one. Never
     * throws: a failed download gives the kept list.
     */
    public static PackageConfig getPackageConfig(Context context, boolean force)
    {
        if (force)
        {
            try
            {
                String json = ConfigService.download(ConfigService.getServiceUrl("packages"), null);
                ParserHelper.getObjectMapper().readValue(json, PackageConfig.class);
                IOHelper.writeSharedPreferences(PACKAGE_CONFIG, json);
            }
            catch (Exception e)
            {
                Log.e(LogHelper.getLog(), "Package list not loaded: " + e.getMessage(), e);
            }
        }
        return getCachedPackageConfig();
    }

    public static PackageConfig getCachedPackageConfig()
    {
        String json = IOHelper.getSharedPreferences(PACKAGE_CONFIG, "");
        if (json == null || json.trim().length() == 0)
            return null;
        try
        {
            return ParserHelper.getObjectMapper().readValue(json, PackageConfig.class);
        }
        catch (Exception e)
        {
            Log.e(LogHelper.getLog(), "Kept package list unreadable: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Whether the named package's version differs from the one installed (or none is).
     */
    public static boolean isPackageUpdateAvailable(BaseActivity baseActivity, Map<String, ContentPackage> packages, String name)
    {
        ContentPackage pack = packages.get(name);
        return pack != null && !String.valueOf(pack.getVersion()).equals(IOHelper.getSharedPreferences(PACKAGE_VERSION + name, ""));
    }

    /**
     * Makes the named package's files available: downloads and unpacks it when forced or changed,
     * then registers its files under their names relative to the external directory.
     */
    public static void loadConfigPackage(Context context, Map<String, ContentPackage> packages, String name, boolean force, ProgressListener progressListener) throws ABSystemException
    {
        ContentPackage pack = packages.get(name);
        if (pack == null)
            throw new ABSystemException("Unknown package " + name);
        if (force || isPackageUpdateAvailable(null, packages, name))
        {
            StringBuilder files = new StringBuilder();
            InputStream in = HttpClientHelper.getInstance().getDataAsInputStream(pack.getUrl(), progressListener);
            try
            {
                ZipInputStream zip = new ZipInputStream(in);
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null)
                {
                    if (entry.isDirectory())
                        continue;
                    File file = new File(IOHelper.getExternalDirectory(), entry.getName());
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try
                    {
                        int read;
                        while ((read = zip.read(buffer)) != -1)
                            out.write(buffer, 0, read);
                    }
                    finally
                    {
                        out.close();
                    }
                    files.append(entry.getName()).append('\n');
                }
                zip.close();
            }
            catch (Exception e)
            {
                throw new ABSystemException("Package " + name + " could not be unpacked: " + e.getMessage(), e);
            }
            IOHelper.writeSharedPreferences(PACKAGE_FILES + name, files.toString());
            IOHelper.writeSharedPreferences(PACKAGE_VERSION + name, String.valueOf(pack.getVersion()));
        }
        ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
        for (String file : IOHelper.getSharedPreferences(PACKAGE_FILES + name, "").split("\n"))
        {
            if (file.length() > 0)
                images.add(new ImageInfo(file, new File(IOHelper.getExternalDirectory(), file).getAbsolutePath()));
        }
        ImageStatic.getInstance().addImages(context, images, true, true);
    }

    /**
     * A text whose {{key}} tags are replaced by the localization's texts, e.g. a button title
     * "{{search_message}}"; "" for null.
     */
    public static String localizeViaMustache(String text)
    {
        Localization localization = Session.getInstance().getLocalization();
        return com.evrorex.service.util.TemplateParser.getInstance().parse(text, localization == null ? null : localization.getValues());
    }
}
