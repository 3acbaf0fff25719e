/*
 * Chooses a detail builder from a module's type: for the feed-like types it hands the module to
 * GenericFeedDetailBuilder, and for any other type it does nothing. The single instance is created
 * eagerly and reached only through getInstance.
 */
package com.evrorex.ui.builders;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.activities.BaseActivity;

public class DetailFragmentBuilder {

    private static DetailFragmentBuilder instance = new DetailFragmentBuilder();

    public static DetailFragmentBuilder getInstance() {
        return instance;
    }

    private DetailFragmentBuilder() {

    }

    public void build(final BaseActivity baseActivity, final Modules detailModule) {
        final SLModuleType slModuleType = ConvertHelper.getModuleType(detailModule);

        // Switching on an enum reference throws NullPointerException if getModuleType returns
        // null.
        switch (slModuleType) {
        case genericfeed:
        case youtube:
        case twitter:
        case blog:
        case news:
            // build the detail fragment
            GenericFeedDetailBuilder.getInstance().buildDetailFragment(baseActivity, detailModule);

            break;
        default:
            break;
        }
    }

    /**
     * Single-method callback that hands back an untyped result object.
     */
    public interface OnDataReady {
        public void ready(Object object);
    }
}
