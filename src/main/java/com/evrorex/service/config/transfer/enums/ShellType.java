package com.evrorex.service.config.transfer.enums;

/**
 * Shell layout kinds. Renaming a constant changes its name() string.
 */
public enum ShellType
{
    /// This type is unknown
    unknown,
    customgrid,
    grid,
    list,
    segment,
    tabs,
    /// User interface type is templated list
    templatelist,
}
