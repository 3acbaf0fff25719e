package com.evrorex.service.config.transfer.enums;

/**
 * The view a module starts on. Renaming a constant changes its name() string.
 */
public enum SLStartingViewType
{
    unknown,
    list,
    detail
}
