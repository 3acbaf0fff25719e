package com.evrorex.service.config.transfer.enums;

/**
 * Horizontal alignment of a template label. Renaming a constant changes its name() string.
 */
public enum SLHorizontalTextAlignment
{
    unknown,
    left,
    center,
    right
}
