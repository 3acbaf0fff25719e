package com.evrorex.service.util;

/**
 * The kinds of entries kept in the ABCache; the same key may be used in each kind.
 */
public enum CacheType
{
    STORY
}
