package com.evrorex.service.config.transfer.enums;

/**
 * Module types, named as in the configuration's moduleType. Renaming a constant changes its name() string.
 */
public enum SLModuleType
{
    unknown,
    genericaction,
    cameraviewer,
    bookmarks,
    notes,
    viewtron,
    twitter,
    youtube,
    genericfeed,
    blog,
    news,
    singleview,
    vivox,
    feedsearch,
    formviewer,
    webpage,
    pdfviewer,
    custommap,
    shell,
    feedslider,
    earthmap,
    tiledimage,
    ps2map,
    auth
}
