package com.evrorex.service.util;

/**
 * A value in the ABCache with the time it expires.
 */
public class ABCacheEntry
{
    private final Object obj;
    private final long expiresAt;

    public ABCacheEntry(Object obj, long expiresAt)
    {
        this.obj = obj;
        this.expiresAt = expiresAt;
    }

    public Object getObj()
    {
        return obj;
    }

    /**
     * True until the entry's cache time has passed.
     */
    public boolean isValid()
    {
        return System.currentTimeMillis() < expiresAt;
    }
}
