package com.evrorex.service.util;

import android.app.Activity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * A process-wide in-memory cache of computed results (e.g. a module's filtered and sorted story
 * list), per cache type and key, each valid for its own number of seconds. Safe to use from
 * background threads.
 */
public class ABCache
{
    private static final ABCache instance = new ABCache();

    private final Map<CacheType, Map<String, ABCacheEntry>> entries = new EnumMap<CacheType, Map<String, ABCacheEntry>>(CacheType.class);

    private ABCache()
    {
        for (CacheType type : CacheType.values())
        {
            entries.put(type, new HashMap<String, ABCacheEntry>());
        }
    }

    public static ABCache getInstance()
    {
        return instance;
    }

    /**
     * The entry kept under the key, or null when there is none. An expired entry is dropped and
     * gives null.
     */
    public synchronized ABCacheEntry getCacheEntry(CacheType type, String key)
    {
        Map<String, ABCacheEntry> byKey = entries.get(type);
        ABCacheEntry entry = byKey.get(key);
        if (entry != null && !entry.isValid())
        {
            byKey.remove(key);
            return null;
        }
        return entry;
    }

    /**
     * Keeps the value under the key for cacheTimeSeconds, replacing any earlier entry. A cache
     * time of 0 or less keeps nothing. The cache is app-wide; the activity is not needed to keep
     * the value.
     */
    public synchronized void setCacheEntry(Activity activity, CacheType type, String key, Object value, int cacheTimeSeconds)
    {
        Map<String, ABCacheEntry> byKey = entries.get(type);
        if (cacheTimeSeconds <= 0)
        {
            byKey.remove(key);
            return;
        }
        byKey.put(key, new ABCacheEntry(value, System.currentTimeMillis() + cacheTimeSeconds * 1000L));
    }

    public synchronized void removeCacheEntry(CacheType type, String key)
    {
        entries.get(type).remove(key);
    }
}
