package com.evrorex.service.config;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evrorex.BuildConfig;
import com.evrorex.R;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Localization;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLFeedModel;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLFeedFormat;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.ABCache;
import com.evrorex.service.util.CacheType;
import com.evrorex.service.util.CompactMap;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.HttpClientHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.LogHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.service.util.TemplateParser;
import com.evrorex.service.util.parser.CrudeJsonParser;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.NotificationDelegate;
import com.evrorex.ui.listeners.ProgressListener;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

import okhttp3.Response;

/**
 * The app's identity and versions, and the configuration documents of the app's server: the
 * configuration and the localization are downloaded from {global_api_base}{document}/{appId} and
 * kept as files, so a start without network uses the last ones.
 */
public class ConfigService {
    /** The story type of a PS2 character. */
    public static final String CHAR = "char";
    public static final String CONFIG = "config";
    public static final String LOCALIZATION = "localization";

    private static final ConfigService instance = new ConfigService();

    private ConfigService() {
    }

    public static ConfigService getInstance() {
        return instance;
    }

    private static Context getContext() {
        return Session.getInstance().getApplicationContext();
    }

    /** The app code the server knows this app by. */
    public static String getAppId() {
        return getContext().getString(R.string.server_app_id);
    }

    public static String getSvnVer() {
        return getContext().getString(R.string.svn_revision);
    }

    public static String getAppVersion() {
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    public static String getFullVersion() {
        return getAppVersion() + "." + getSvnVer();
    }

    /** The id the app is installed under. */
    public static String getPackageAppId() {
        return getContext().getPackageName();
    }

    /** The address of one of the app's documents on the server. */
    public static String getServiceUrl(String document) {
        return getContext().getString(R.string.global_api_base) + document + "/" + getAppId();
    }

    /** Where the downloaded configuration documents are kept. */
    public static File getConfigDirectory() {
        File dir = new File(IOHelper.getExternalStorageDirectory(), "config");
        dir.mkdirs();
        return dir;
    }

    /**
     * A configuration document as JSON text: the kept file, or, when forced or none is kept, a
     * fresh download that replaces it. A failed download falls back to the kept file; with none,
     * it throws.
     */
    public String getDocument(String document, boolean force, ProgressListener progressListener) throws ABSystemException {
        File file = new File(getConfigDirectory(), document + ".json");
        if (!force && file.exists()) {
            return IOHelper.readStringFromFile(file);
        }
        try {
            String json = download(getServiceUrl(document), progressListener);
            IOHelper.writeStorage(file.getAbsolutePath(), json);
            return json;
        } catch (ABSystemException ex) {
            if (file.exists()) {
                Log.e(LogHelper.getLog(), "Using the kept " + document + ": " + ex.getMessage(), ex);
                return IOHelper.readStringFromFile(file);
            }
            throw ex;
        }
    }

    /** GETs a document; anything but a successful reply is an error. */
    public static String download(String url, ProgressListener progressListener) throws ABSystemException {
        Response response = HttpClientHelper.getInstance().getDataResponse(url, null);
        if (response == null || !response.isSuccessful()) {
            if (response != null) {
                response.close();
            }
            throw new ABSystemException("Could not load " + url + (response == null ? "" : ": HTTP " + response.code()));
        }
        try {
            InputStream in = response.body().byteStream();
            long length = response.body().contentLength();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                if (progressListener != null && length > 0) {
                    progressListener.progressUpdate((int) (total * 100 / length));
                }
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            throw new ABSystemException(e.getMessage(), e);
        } finally {
            response.close();
        }
    }

    /**
     * The app's texts: the kept localization, or a fresh one when forced or none is kept.
     */
    public Localization getLocalization(Context context, boolean force, NotificationDelegate notificationDelegate, ProgressListener progressListener) throws ABSystemException {
        try {
            return ParserHelper.getObjectMapper().readValue(getDocument(LOCALIZATION, force, progressListener), Localization.class);
        } catch (ABSystemException ex) {
            throw ex;
        } catch (Exception e) {
            throw new ABSystemException(e.getMessage(), e);
        }
    }

    /**
     * Forgets the kept configuration, localization and package list, so the next start loads them
     * again from the server.
     */
    public void clearCache() {
        File[] files = getConfigDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        IOHelper.writeSharedPreferences("PACKAGE_CONFIG", "");
    }

    // ---- Feeds ----------------------------------------------------------------------------
    // A feed is a JSON document; its stories are the items of the array at the feed's dotted
    // element path (the document itself when the path is blank), one story per item object,
    // with the item as the story's data. Downloaded documents are kept as files named by the
    // cache id in the external storage directory (first line: the URL they came from), and are
    // used again while younger than the cache time, or whenever the download fails. Feeds with a
    // keyPath (lookup feeds) are stored in the LOOKUP table instead (CrudeJsonParser), and their
    // FeedInfo has no stories: StoryParser reads them from the database.

    /**
     * A feed's stories, unfiltered and without template fields. The feed model may be null; it
     * is then looked up by cacheId. A blank URL gives no stories. Throws when the feed can be
     * neither downloaded nor read from a kept copy of the same URL.
     */
    public FeedInfo getFeed(Activity activity, String url, String cacheId, SLFeedFormat format, CacheSettings cacheSettings,
            boolean forceRefresh, String elementPath, SLFeedModel feed) throws ABSystemException {
        if (feed == null && cacheId != null) {
            feed = Session.getInstance().getConfig().getFeeds().get(cacheId);
        }
        if (url == null || url.trim().length() == 0) {
            return new FeedInfo();
        }
        url = url.trim();
        String id = cacheSettings != null && cacheSettings.getCacheId() != null ? cacheSettings.getCacheId() : cacheId;
        int cacheTime = cacheSettings != null ? cacheSettings.getCacheTime() : 0;
        File cacheFile = getFeedCacheFile(id);
        SLFeedModel lookupFeed = feed != null && feed.isLookupFeed() ? feed : null;

        if (!forceRefresh && cacheFile != null && cacheTime > 0 && cacheFile.exists()
                && System.currentTimeMillis() - cacheFile.lastModified() < cacheTime * 1000L) {
            String kept = readFeedCache(cacheFile, url);
            if (kept != null) {
                if (lookupFeed != null && lookupFeed.isOffloaded()) {
                    // already in the database
                    return new FeedInfo();
                }
                try {
                    return parseFeed(kept, id, elementPath, lookupFeed);
                } catch (ABSystemException ex) {
                    Log.e(LogHelper.getLog(), "Kept feed " + id + " unreadable: " + ex.getMessage(), ex);
                }
            }
        }
        try {
            String json = download(url, null);
            FeedInfo feedInfo = parseFeed(json, id, elementPath, lookupFeed);
            if (cacheFile != null) {
                writeFeedCache(cacheFile, url, json);
            }
            // lists made from an earlier document (or another URL, e.g. an earlier search) are stale
            dropStoryCaches(id);
            return feedInfo;
        } catch (ABSystemException ex) {
            String kept = cacheFile == null ? null : readFeedCache(cacheFile, url);
            if (kept == null) {
                throw ex;
            }
            Log.e(LogHelper.getLog(), "Using the kept feed " + id + ": " + ex.getMessage(), ex);
            return parseFeed(kept, id, elementPath, lookupFeed);
        }
    }

    /**
     * A module's stories without its filter and sort, each filled from the module's template
     * (identifier, title, search fields...).
     */
    public FeedInfo getFeed(Activity activity, Modules module) throws ABSystemException {
        FeedInfo feedInfo = FeedAsyncTask.loadModuleFeed(activity, module, false);
        SLFeedModel feed = Session.getInstance().getConfig().getFeeds().get(module.getCacheId());
        if (feed != null && feed.isOffloaded()) {
            feedInfo = CrudeJsonParser.DatabaseHelper.getInstance().filterStories(feed, "", module.getTaggedFieldId());
        }
        SLTemplateModel template = Session.getInstance().getConfig().getTemplates().get(module.getTemplateId());
        int index = 0;
        for (FeedStoryModel story : feedInfo.getStories()) {
            story.setIndex(index++);
            StoryParser.addAdditionalFieldsFromTemplate(story, template);
        }
        return feedInfo;
    }

    /**
     * The story with its details: when the module names a detail feed, that feed's URL is filled
     * from the story data, and the fields of its first item are added to the story's data (and
     * the template fields derived again). Otherwise the story as it is.
     */
    public FeedStoryModel getFeedStory(BaseActivity baseActivity, FeedStoryModel story, int position, Modules module) throws ABSystemException {
        if (story == null || story.getData() == null || module == null || module.getDetailFeedId() == null) {
            return story;
        }
        SLFeedModel detailFeed = Session.getInstance().getConfig().getFeeds().get(module.getDetailFeedId());
        if (detailFeed == null || detailFeed.getUrl() == null || detailFeed.getUrl().trim().length() == 0) {
            return story;
        }
        String url = TemplateParser.getInstance().parse(detailFeed.getUrl(), story.getData());
        FeedInfo detail = getFeed(baseActivity, url, detailFeed.getFeedId(), detailFeed.getFormat(),
                new CacheSettings(detailFeed.getFeedId(), detailFeed.getCacheTime()), false, detailFeed.getElementPath(), detailFeed);
        FeedStoryModel detailStory = detail.getStory(0);
        if (detailStory != null && detailStory.getData() != null) {
            story.getData().putAll(detailStory.getData());
            int templateId = module.getDetailTemplateId() > 0 ? module.getDetailTemplateId() : module.getTemplateId();
            StoryParser.addAdditionalFieldsFromTemplate(story, Session.getInstance().getConfig().getTemplates().get(templateId));
        }
        return story;
    }

    /**
     * Forgets a feed: its kept document (by the cache id, and by every module showing that URL)
     * and the filtered story lists of the modules showing it, so the next load downloads again.
     * Both arguments may be null.
     */
    public void clearCache(String url, CacheSettings cacheSettings) {
        java.util.Set<String> cacheIds = new java.util.HashSet<String>();
        if (cacheSettings != null && cacheSettings.getCacheId() != null) {
            cacheIds.add(cacheSettings.getCacheId());
        }
        java.util.List<Modules> modules = allModules();
        if (url != null) {
            for (Modules module : modules) {
                if (module.getCacheId() != null && url.trim().equals(module.getFeedUrl() == null ? null : module.getFeedUrl().trim())) {
                    cacheIds.add(module.getCacheId());
                }
            }
        }
        for (String cacheId : cacheIds) {
            File file = getFeedCacheFile(cacheId);
            if (file != null && file.exists() && !file.delete()) {
                Log.e(LogHelper.getLog(), "Cannot delete the kept feed " + file);
            }
            dropStoryCaches(cacheId);
        }
    }

    /**
     * Forgets the filtered story list of the route's module (e.g. after the device data its
     * filter reads has changed), so it is filtered again on its next load.
     */
    public void invalidateRoute(String routeId) {
        Modules module = Session.getInstance().getModuleByRouteId(routeId);
        if (module != null) {
            dropStoryCache(module);
        }
    }

    private static void dropStoryCache(Modules module) {
        ABCache.getInstance().removeCacheEntry(CacheType.STORY, StoryParser.getStoryCacheKey(module));
    }

    /** Forgets the filtered story lists of every module showing the feed. */
    private static void dropStoryCaches(String cacheId) {
        if (cacheId == null) {
            return;
        }
        for (Modules module : allModules()) {
            if (cacheId.equals(module.getCacheId())) {
                dropStoryCache(module);
            }
        }
    }

    /** Every module of the configuration's module tree. */
    private static java.util.List<Modules> allModules() {
        java.util.List<Modules> modules = new java.util.ArrayList<Modules>();
        collectModules(Session.getInstance().getConfig().getModules(), modules);
        return modules;
    }

    private static void collectModules(java.util.List<Modules> modules, java.util.List<Modules> into) {
        if (modules == null) {
            return;
        }
        for (Modules module : modules) {
            into.add(module);
            collectModules(module.getSubModules(), into);
        }
    }

    /** Where a feed's document is kept: a file named by the cache id; null for a blank id. */
    private static File getFeedCacheFile(String cacheId) {
        if (cacheId == null || cacheId.trim().length() == 0) {
            return null;
        }
        return new File(IOHelper.getExternalStorageDirectory(), cacheId.replace('/', '_').replace('\\', '_'));
    }

    /** The kept document, or null when there is none or it came from another URL. */
    private static String readFeedCache(File file, String url) {
        if (!file.exists()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            if (!url.equals(reader.readLine())) {
                return null;
            }
            StringBuilder json = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                json.append(buffer, 0, read);
            }
            return json.toString();
        } catch (IOException ex) {
            Log.e(LogHelper.getLog(), "Cannot read the kept feed " + file, ex);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Keeps a document: written beside the file, then moved over it. */
    private static void writeFeedCache(File file, String url, String json) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File temp = new File(parent, file.getName() + ".tmp");
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
            writer.write(url);
            writer.write('\n');
            writer.write(json);
            writer.close();
            writer = null;
            if (!temp.renameTo(file)) {
                file.delete();
                if (!temp.renameTo(file)) {
                    Log.e(LogHelper.getLog(), "Cannot keep the feed " + file);
                }
            }
        } catch (IOException ex) {
            Log.e(LogHelper.getLog(), "Cannot keep the feed " + file, ex);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The stories of a feed document; for a lookup feed, the items are stored in the database
     * and no stories are returned.
     */
    private static FeedInfo parseFeed(String json, String feedId, String elementPath, SLFeedModel lookupFeed) throws ABSystemException {
        JsonNode node;
        try {
            node = ParserHelper.getObjectMapper().readTree(json);
        } catch (Exception ex) {
            throw new ABSystemException("The feed " + feedId + " is not JSON: " + ex.getMessage(), ex);
        }
        if (node == null || node.isMissingNode()) {
            throw new ABSystemException("The feed " + feedId + " is empty");
        }
        if (lookupFeed != null) {
            try {
                CrudeJsonParser.parseAndStore(lookupFeed, new BufferedReader(new StringReader(json)));
            } catch (IOException ex) {
                throw new ABSystemException(ex.getMessage(), ex);
            }
            return new FeedInfo();
        }
        if (elementPath != null && elementPath.trim().length() > 0) {
            for (String segment : elementPath.trim().split("\\.")) {
                if (node.isArray()) {
                    node = node.path(ConvertHelper.stringToInt(segment, -1));
                } else {
                    node = node.path(segment);
                }
            }
        }
        FeedInfo feedInfo = new FeedInfo();
        TypeReference<CompactMap<String, Object>> itemType = new TypeReference<CompactMap<String, Object>>() {};
        if (node.isArray()) {
            for (JsonNode item : node) {
                if (item.isObject()) {
                    feedInfo.getStories().add(newStory(ParserHelper.getObjectMapper().convertValue(item, itemType), feedId, feedInfo.getStories().size()));
                }
            }
        } else if (node.isObject()) {
            feedInfo.getStories().add(newStory(ParserHelper.getObjectMapper().convertValue(node, itemType), feedId, 0));
        }
        return feedInfo;
    }

    private static FeedStoryModel newStory(CompactMap<String, Object> data, String feedId, int index) {
        FeedStoryModel story = new FeedStoryModel();
        story.setData(data);
        story.setFeedId(feedId);
        story.setIndex(index);
        return story;
    }
}
