package com.evrorex.service.config.transfer.enums;

/**
 * Where a module or story is shown on screen. Renaming a constant changes its name() string.
 */
public enum SLNavigationLocation
{
    unknown,
    list,
    detail,
    detailpopup,
    popover,
    ps2map
}
