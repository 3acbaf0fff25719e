package com.evrorex.service.config.transfer.enums;

/**
 * How a new fragment enters the back stack. Renaming a constant changes its name() string.
 */
public enum SLViewTransitionOption
{
    POP,
    REPLACE
}
