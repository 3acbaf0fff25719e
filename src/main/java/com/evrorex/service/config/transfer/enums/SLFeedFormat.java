package com.evrorex.service.config.transfer.enums;

/**
 * Formats a feed is delivered in. Renaming a constant changes its name() string.
 */
public enum SLFeedFormat
{
    JSON
}
