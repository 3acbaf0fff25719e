package com.evrorex.service.config.transfer.enums;

/**
 * Template component kinds. Renaming a constant changes its name() string.
 */
public enum SLComponentType
{
    Label,
    RemoteImage,
    LocalImage,
    SectionFrame
}
