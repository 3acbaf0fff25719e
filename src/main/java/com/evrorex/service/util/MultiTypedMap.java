package com.evrorex.service.util;

/**
 * Parameters of mixed types (strings, numbers) handed to a fragment.
 */
public class MultiTypedMap extends CompactMap<String, Object>
{
    private static final long serialVersionUID = 1L;
}
