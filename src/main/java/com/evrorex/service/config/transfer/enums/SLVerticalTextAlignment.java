package com.evrorex.service.config.transfer.enums;

/**
 * Vertical alignment of a template label. Renaming a constant changes its name() string.
 */
public enum SLVerticalTextAlignment
{
    unknown,
    top,
    middle,
    bottom
}
