/*
 * Lists the kinds of view a detail screen can be configured to show.
 */
package com.evrorex.service.config.transfer.enums;

public enum SLDetailViewType
{
    imageviewer,

    html,

    webpage,

    pdf,

    action,

    standard,

    notepad,

    vivox,

    unknown
}
