package com.evrorex.service.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * An ordered map that can also be walked by position (getKey(i), getValue(i)).
 */
public class CompactMap<K, V> extends LinkedHashMap<K, V>
{
    private static final long serialVersionUID = 1L;

    public CompactMap()
    {
        super();
    }

    public void add(K key, V value)
    {
        put(key, value);
    }

    public K getKey(int index)
    {
        return new ArrayList<K>(keySet()).get(index);
    }

    public V getValue(int index)
    {
        return new ArrayList<V>(values()).get(index);
    }
}
