package com.evrorex.service.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evrorex.service.exceptions.ABIOException;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.ProgressListener;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Response;

/**
 * Static access to the app's storage: String preferences in the default SharedPreferences, the
 * folder that content packages are unpacked into, the folder for feed cache files and notes,
 * text files, MD5 names and downloads.
 */
public class IOHelper
{
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String STORAGE_FOLDER = "storage";
    private static final String HTML_CACHE_PREFIX = "htmlcache-";
    private static final String HTML_CACHE_SUFFIX = ".html";
    private static final String PART_SUFFIX = ".part";

    private static SharedPreferences getPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(Session.getInstance().getApplicationContext());
    }

    public static String getSharedPreferences(String key, String def)
    {
        return getPreferences().getString(key, def);
    }

    /**
     * Stores the value at once; a null value removes the key.
     */
    public static void writeSharedPreferences(String key, String value)
    {
        getPreferences().edit().putString(key, value).commit();
    }

    /**
     * The app's own files folder on external storage while that is mounted, otherwise the one in
     * internal storage; created when missing.
     */
    private static File getRootDirectory()
    {
        Context context = Session.getInstance().getApplicationContext();
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            dir = context.getExternalFilesDir(null);
        }
        if (dir == null)
        {
            dir = context.getFilesDir();
        }
        if (!dir.isDirectory())
        {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The folder that content-package files are unpacked into. It ends with a separator, so that
     * "file://" + this is a base URL under which relative links in local pages resolve.
     */
    public static String getExternalDirectory()
    {
        return getRootDirectory().getAbsolutePath() + File.separator;
    }

    /**
     * The folder for feed cache files (named by feed id) and exported notes, inside the root
     * folder; created when missing.
     */
    public static String getExternalStorageDirectory()
    {
        File dir = new File(getRootDirectory(), STORAGE_FOLDER);
        if (!dir.isDirectory())
        {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static boolean isReadEnabled()
    {
        File dir = getRootDirectory();
        return dir.isDirectory() && dir.canRead();
    }

    public static boolean isWriteEnabled()
    {
        File dir = getRootDirectory();
        return dir.isDirectory() && dir.canWrite();
    }

    /**
     * Deletes the files kept directly in the storage folder (the feed caches, so feeds are
     * downloaded again). Sub folders are left alone. Every file is tried; the exception names the
     * ones that could not be deleted.
     */
    public static void removeConfigFiles() throws ABSystemException
    {
        File[] files = new File(getExternalStorageDirectory()).listFiles();
        if (files == null)
        {
            throw new ABSystemException("Cannot list " + getExternalStorageDirectory());
        }
        StringBuilder failed = new StringBuilder();
        for (File file : files)
        {
            if (file.isFile() && !file.delete())
            {
                failed.append(' ').append(file.getName());
            }
        }
        if (failed.length() > 0)
        {
            throw new ABSystemException("Cannot delete config files:" + failed);
        }
    }

    /**
     * Deletes the rendered story pages (htmlcache-&lt;md5&gt;.html) kept in the package folder, so
     * they are rendered again. The cache is app-wide, so the activity is not needed to find it.
     */
    public static void clearHtmlCache(Activity activity)
    {
        File[] files = getRootDirectory().listFiles();
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            String name = file.getName();
            if (file.isFile() && name.startsWith(HTML_CACHE_PREFIX) && name.endsWith(HTML_CACHE_SUFFIX) && !file.delete())
            {
                Log.e(LogHelper.getLog(), "Cannot delete " + file.getAbsolutePath());
            }
        }
    }

    /**
     * The MD5 hash of the text's UTF-8 bytes as 32 lower-case hex digits; null counts as "".
     */
    public static String md5(String text)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest((text == null ? "" : text).getBytes(UTF8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash)
            {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the text as UTF-8, replacing the file and creating its folder. A failure is logged.
     */
    public static void writeStorage(String path, String text)
    {
        Writer writer = null;
        try
        {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory())
            {
                parent.mkdirs();
            }
            writer = new OutputStreamWriter(new FileOutputStream(file), UTF8);
            writer.write(text == null ? "" : text);
        }
        catch (Exception e)
        {
            Log.e(LogHelper.getLog(), "Cannot write " + path + ": " + e.getMessage(), e);
        }
        finally
        {
            close(writer);
        }
    }

    /**
     * The file's text read as UTF-8, or null when it cannot be read (the failure is logged).
     */
    public static String readStringFromFile(File file)
    {
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), UTF8);
        }
        catch (Exception e)
        {
            Log.e(LogHelper.getLog(), "Cannot read " + file + ": " + e.getMessage(), e);
            return null;
        }
        finally
        {
            close(in);
        }
    }

    /**
     * GETs the URL and reads the JSON reply into the type. No reply, an unsuccessful status or an
     * unreadable reply throw.
     */
    public static <T> T loadUrl(String url, Class<T> type) throws ABSystemException
    {
        Response response = HttpClientHelper.getInstance().getDataResponse(url, null);
        if (response == null)
        {
            throw new ABSystemException("No response from " + url);
        }
        try
        {
            if (!response.isSuccessful())
            {
                throw new ABSystemException("HTTP " + response.code() + " from " + url);
            }
            return ParserHelper.getObjectMapper().readValue(response.body().string(), type);
        }
        catch (JsonProcessingException e)
        {
            throw new ABSystemException("Unreadable reply from " + url + ": " + e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new ABIOException(e.getMessage(), e);
        }
        finally
        {
            response.close();
        }
    }

    /**
     * Downloads the URL to the path, reporting progress in percent. The download goes to a
     * temporary file that replaces the path only when complete, so a failure leaves no partial
     * file behind. Returns the path, or null when the download failed (logged).
     */
    public static String saveFile(Context context, String url, String path, ProgressListener progressListener)
    {
        Response response = null;
        File partFile = null;
        try
        {
            File file = new File(path);
            partFile = new File(path + PART_SUFFIX);
            response = HttpClientHelper.getInstance().getDataResponse(url, null);
            if (response == null || !response.isSuccessful())
            {
                Log.e(LogHelper.getLog(), "Download failed (" + (response == null ? "no response" : "HTTP " + response.code()) + "): " + url);
                return null;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory())
            {
                parent.mkdirs();
            }
            InputStream in = new ProgressInputStream(response.body().byteStream(), response.body().contentLength(), progressListener);
            OutputStream out = new FileOutputStream(partFile);
            try
            {
                copy(in, out);
            }
            finally
            {
                close(out);
                close(in);
            }
            if (file.exists() && !file.delete())
            {
                throw new IOException("Cannot replace " + path);
            }
            if (!partFile.renameTo(file))
            {
                throw new IOException("Cannot move the download to " + path);
            }
            return path;
        }
        catch (Exception e)
        {
            Log.e(LogHelper.getLog(), "Download failed: " + e.getMessage() + ": " + url, e);
            if (partFile != null)
            {
                partFile.delete();
            }
            return null;
        }
        finally
        {
            if (response != null)
            {
                response.close();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    private static void close(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                Log.e(LogHelper.getLog(), e.getMessage(), e);
            }
        }
    }
}
