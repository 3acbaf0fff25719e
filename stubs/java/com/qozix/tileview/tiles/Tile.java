// Stand-in for the TileView library (com.qozix.tileview, not served): one tile of a detail level,
// addressed by column and row, carrying the level's data (for example a file name pattern).
package com.qozix.tileview.tiles;

public class Tile {
    private final int column;
    private final int row;
    private final Object data;

    public Tile(int column, int row, Object data) {
        this.column = column;
        this.row = row;
        this.data = data;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public Object getData() {
        return data;
    }
}
