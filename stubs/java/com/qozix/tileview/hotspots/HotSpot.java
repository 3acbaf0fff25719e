// Stand-in for the TileView library (com.qozix.tileview, not served): a tappable region in unscaled
// map pixels. TileView calls its listener when a tap falls inside the region.
package com.qozix.tileview.hotspots;

import android.graphics.Region;

public class HotSpot extends Region {

    public interface HotSpotTapListener {
        void onHotSpotTap(HotSpot hotSpot, int x, int y);
    }

    private Object tag;
    private HotSpotTapListener hotSpotTapListener;

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public HotSpotTapListener getHotSpotTapListener() {
        return hotSpotTapListener;
    }

    public void setHotSpotTapListener(HotSpotTapListener hotSpotTapListener) {
        this.hotSpotTapListener = hotSpotTapListener;
    }
}
