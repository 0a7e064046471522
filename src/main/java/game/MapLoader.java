/*
 * Loads one map from the "map" chunk table into shared static fields and derives drawing and
 * collision tables from it. loadMap must run first, because buildTileInfo reads layerPixels and
 * buildTileGrid reads mapSize, layerInfo, layerIndices and layerPixels. buildCellRects works on
 * its own, cutting a tile image into 24-pixel cells. All state is static, so each loadMap replaces
 * the previous map's data for every caller.
 */
package game;

import javax.microedition.lcdui.Image;

public final class MapLoader {
    public static byte[][] tileGrid;
    public static int spawnArea = -1;
    public static int currentMapId = 53;
    public static int mapType;
    public static int pendingMapId = -1;
    public static int areaType = 0;
    public static short[][] cellRects;
    private static byte[] header;
    public static byte[] mapSize;
    public static boolean isSmallWidth = false;
    public static boolean isSmallHeight = false;
    private static byte[][] rawMapData;
    public static byte[][] layerInfo;
    public static byte[][] layerPixels;
    public static byte[][] layerIndices;
    public static byte[][] tileInfo;
    public static byte[][] solidKinds;
    /**
     * Holds 67 entries, each giving how many chunks a map index takes up.
     */
    public static int[] chunksPerMap = new int[]
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                    1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                    1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                    1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                    1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                    1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                    1, 1, 1, 1, 1, 1, 1};

    /**
     * The index is turned into a chunk position by summing chunksPerMap over the entries before it;
     * with every entry 1, index 5 maps to chunk 5.
     */
    public static void loadMap(int index) {
        index = GameUtil.sumPrefix(chunksPerMap, 0, index);
        // The table is loaded only while rawMapData is null, and it is set back to null at the end
        // of this method, so each call reads it again.
        if (rawMapData == null) rawMapData = GameUtil.readChunkTable(rawMapData, "map");
        mapSize = new byte[2];
        // A chunk starts with two map-size bytes, then a header-length byte, then the header
        // itself. Two layer records follow the header.
        System.arraycopy(rawMapData[index], 0, mapSize, 0, mapSize.length);
        int off = 0 + mapSize.length;
        // mapType is the byte after the length byte, which is also the first byte of the header.
        mapType = rawMapData[index][off + 1];
        header = new byte[rawMapData[index][off++]];
        System.arraycopy(rawMapData[index], off, header, 0, header.length);
        off += header.length;
        layerInfo = new byte[2][];
        layerPixels = new byte[2][];
        layerIndices = new byte[2][];
        // Each layer record holds 6 info bytes, then a count byte and count 4-byte tile entries,
        // then width * height index bytes, where width and height are info bytes 2 and 3. For
        // example, a count of 5 copies 20 bytes.
        for (int i = 0; i < 2; i++) {
            layerInfo[i] = new byte[6];
            System.arraycopy(rawMapData[index], off, layerInfo[i], 0, layerInfo[i].length);
            // Info bytes 4 and 5 are replaced with 24, the cell size, whatever the data holds.
            layerInfo[i][4] = 24;
            layerInfo[i][5] = 24;
            off += layerInfo[i].length;
            layerPixels[i] = new byte[rawMapData[index][off++] << 2];
            System.arraycopy(rawMapData[index], off, layerPixels[i], 0, layerPixels[i].length);
            off += layerPixels[i].length;
            layerIndices[i] = new byte[layerInfo[i][2] * layerInfo[i][3]];
            System.arraycopy(rawMapData[index], off, layerIndices[i], 0, layerIndices[i].length);
            off += layerIndices[i].length;
        }
        // After parsing, only the extracted arrays stay referenced.
        rawMapData = null;
        isSmallWidth = false;
        isSmallHeight = false;
        // At 24 pixels per tile, a map 13 tiles wide is 312 pixels, which is under 320, so
        // isSmallWidth is set. The height check uses 240 in the same way.
        if (mapSize[1] * 24 < 320) isSmallWidth = true;
        if (mapSize[0] * 24 < 240) isSmallHeight = true;
    }

    /**
     * Builds one {x, y, 24, 24} rectangle for each whole 24-pixel cell of the image, row by row.
     * Integer division drops any partial cell at the right or bottom edge. A null image leaves
     * cellRects unchanged.
     */
    public static void buildCellRects(Image image) {
        if (image != null) {
            short[] flatRects = new short[(image.getWidth() / 24) * 4 * (image.getHeight() / 24)];
            flatRects[0] = 0;
            flatRects[1] = 0;
            flatRects[2] = 24;
            flatRects[3] = 24;
            int rowY = 0;
            if (flatRects.length > 4) {
                // The loop visits every index but only writes at multiples of 4. An index that is
                // a multiple of the row stride (columns * 4) starts a new row at x 0. Any other
                // such index takes the previous cell's x plus 24. For a 72x48 image the stride is
                // 12, so the cells get x 0, 24 and 48, and index 12 starts the row at y 24.
                for (int i = 4; i < flatRects.length; i++) {
                    if (i % ((image.getWidth() / 24) * 4) == 0) {
                        rowY += 24;
                        flatRects[i] = 0;
                        flatRects[i + 1] = (short) rowY;
                        flatRects[i + 2] = 24;
                        flatRects[i + 3] = 24;
                    } else if (i % 4 == 0) {
                        flatRects[i] = (short) (flatRects[i - 4] + 24);
                        flatRects[i + 1] = (short) rowY;
                        flatRects[i + 2] = 24;
                        flatRects[i + 3] = 24;
                    }
                }
            }
            int ind = 0;
            // Regroups the flat list into one 4-element array per cell.
            cellRects = new short[flatRects.length / 4][4];
            for (int i = 0; i < cellRects.length; i++) for (int j = 0; j < cellRects[i].length; j++) {
                cellRects[i][j] = flatRects[ind];
                ind++;
            }
        }
    }

    /**
     * Makes one 6-byte record for each 4-byte tile entry of layer 1. Slot 0 takes the entry's
     * first byte as its kind, and the other slots start at -1. Kinds 4 to 7 and 8 to 11 store a 0
     * to 3 offset in slot 4, so kind 9 gets 1. Kind 3 sets slot 5 to 2. Kind 2 sets slot 2 to 1
     * and slot 5 to 2. Kind 1 sets slot 5 to 1.
     */
    public static void buildTileInfo() {
        tileInfo = new byte[layerPixels[1].length / 4][6];
        solidKinds = new byte[3][];
        for (int i = 0; i < tileInfo.length; i++) {
            tileInfo[i][0] = layerPixels[1][i << 2];
            tileInfo[i][1] = -1;
            tileInfo[i][2] = -1;
            tileInfo[i][3] = -1;
            tileInfo[i][4] = -1;
            tileInfo[i][5] = -1;
        }
        for (int i = 0; i < tileInfo.length; i++) {
            if (tileInfo[i][0] >= 4 && tileInfo[i][0] <= 7) {
                tileInfo[i][4] = (byte) (tileInfo[i][0] - 4);
            } else if (tileInfo[i][0] >= 8 && tileInfo[i][0] <= 11) {
                tileInfo[i][4] = (byte) (tileInfo[i][0] - 8);
            }
        }
        for (int i = 0; i < tileInfo.length; i++) if (tileInfo[i][0] == 3) {
            tileInfo[i][5] = 2;
        }
        for (int i = 0; i < tileInfo.length; i++) {
            if (tileInfo[i][0] == 2) {
                tileInfo[i][2] = 1;
                tileInfo[i][5] = 2;
            }
        }
        for (int i = 0; i < tileInfo.length; i++) if (tileInfo[i][0] == 1) {
            tileInfo[i][5] = 1;
        }
        // Three fixed lists of tile kinds: 1 to 7 twice, then 2 to 11.
        solidKinds[0] = new byte[7];
        solidKinds[0][0] = 1;
        solidKinds[0][1] = 2;
        solidKinds[0][2] = 3;
        solidKinds[0][3] = 4;
        solidKinds[0][4] = 5;
        solidKinds[0][5] = 6;
        solidKinds[0][6] = 7;
        solidKinds[1] = new byte[7];
        solidKinds[1][0] = 1;
        solidKinds[1][1] = 2;
        solidKinds[1][2] = 3;
        solidKinds[1][3] = 4;
        solidKinds[1][4] = 5;
        solidKinds[1][5] = 6;
        solidKinds[1][6] = 7;
        solidKinds[2] = new byte[10];
        solidKinds[2][0] = 2;
        solidKinds[2][1] = 3;
        solidKinds[2][2] = 4;
        solidKinds[2][3] = 5;
        solidKinds[2][4] = 6;
        solidKinds[2][5] = 7;
        solidKinds[2][6] = 8;
        solidKinds[2][7] = 9;
        solidKinds[2][8] = 10;
        solidKinds[2][9] = 11;
    }

    /**
     * First marks each region's cells with 3. Then every cell inside layer 1 whose index is not
     * -1, and whose tile entry's first byte is nonzero, takes that byte. This second pass
     * overwrites region marks.
     */
    public static void buildTileGrid(short[][] noGrowRegions) {
        tileGrid = new byte[mapSize[1]][mapSize[0]];
        for (int i = 0; i < noGrowRegions.length; i++) {
            for (int h = 0; h < noGrowRegions[i][3]; h++) for (int w = 0; w < noGrowRegions[i][2]; w++) {
                // Region element 1 is a linear start position, 2 is the width and 3 is the height.
                // Each step of h subtracts one row of mapSize[0]. With mapSize[0] at 10 and a
                // start of 55, w 2 and h 1 give 47, which is row 4, col 7. Positions that fall
                // outside the grid are skipped.
                int pos = noGrowRegions[i][1] + w - mapSize[0] * h;
                int row = pos / mapSize[0];
                int col = pos % mapSize[0];
                if (row < mapSize[1] && col < mapSize[0] && row >= 0 && col >= 0) tileGrid[row][col] = 3;
            }
        }
        for (int row = 0; row < tileGrid.length; row++) for (int col = 0; col < tileGrid[row].length; col++) {
            if (col >= 0 && col <= mapSize[0] - 1 && row >= 0 && row <= mapSize[1] - 1 && layerInfo[1][0] <= col && layerInfo[1][1] <= row && layerInfo[1][0] + layerInfo[1][2] > col && layerInfo[1][1] + layerInfo[1][3] > row) {
                // Layer 1's origin is info bytes 0 and 1, and its row width is info byte 2, which
                // turns the map cell into an index into that layer.
                int ind = (col - layerInfo[1][0]) + (row - layerInfo[1][1]) * layerInfo[1][2];
                if (layerIndices[1][ind] != -1 && layerPixels[1][layerIndices[1][ind] << 2] != 0) {
                    tileGrid[row][col] = layerPixels[1][layerIndices[1][ind] << 2];
                }
            }
        }
    }
}
