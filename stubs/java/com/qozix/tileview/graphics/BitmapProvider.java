// Stand-in for the TileView library (com.qozix.tileview, not served): the source of tile images.
// TileView asks it for the bitmap of each visible tile of the current detail level.
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

public interface BitmapProvider {
    Bitmap getBitmap(Tile tile, Context context);
}
