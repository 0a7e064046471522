/*
 * Computes how far, in pixels, a box moving one step in one of four directions may go before a
 * solid tile in MapLoader's static grid. computeMove probes both corners of the box's leading edge
 * through checkTileCollision and returns {up, down, left, right, blocked}. When only one corner
 * hits and the box is within half a tile of clearing it, the result also holds a sideways slide.
 * In probe mode 2 a probe can break a tile, logging its index into an EntryBuffer and clearing the
 * cell, or set the shared blockedFlag, which stays set until resetBlocked. One instance is shared
 * through getInstance.
 */
package game;

public final class CollisionChecker {
    private static CollisionChecker instance = null;
    private int blockedFlag = 0;

    public static synchronized CollisionChecker getInstance() {
        if (instance == null)
            instance = new CollisionChecker();
        return instance;
    }

    /**
     * Returns 1 << dir (up 1, down 2, left 4, right 8) when the cell reached by moving the probe
     * point step pixels in dir holds a solid id that has a tileKinds row, else 0. computeMove
     * compares against exactly these bits.
     */
    private byte checkTileCollision(int worldX, int worldY, short step,
                                    short dir, byte[][] mapInfo,
                                    byte[] solidTiles, byte probeMode,
                                    byte[][] tileKinds, EntryBuffer brokenTiles) {
        byte result = 0;
        int[][] delta = {
            {0, -step}, {0, step}, {-step, 0}, {step, 0}
        };
        // Clamping keeps the cell inside tileGrid; negative coordinates end at row or column 0.
        int col = (worldX + delta[dir][0]) / 24;
        int row = (worldY + delta[dir][1]) / 24;

        if (row >= MapLoader.tileGrid.length)
            row = MapLoader.tileGrid.length - 1;
        else if (row <= 0)
            row = 0;

        if (col >= MapLoader.tileGrid[0].length)
            col = MapLoader.tileGrid[0].length - 1;
        else if (col <= 0)
            col = 0;

        for (int i = 0; i < solidTiles.length; i++) {
            int tileType = -1;
            // Finds the tileKinds row for this solid id by its first byte; an id without such a
            // row never blocks.
            for (int j = 0; j < tileKinds.length; j++) {
                if (tileKinds[j][0] == solidTiles[i]) {
                    tileType = j;
                    break;
                }
            }
            if (MapLoader.tileGrid[row][col] == solidTiles[i] && tileType != -1) {
                // Breakable case: the cell index relative to mapInfo[1] (origin column, origin
                // row, row width) is logged as four big-endian bytes and the cell becomes 0, so
                // later probes see it open. For example, col 10, row 5 and mapInfo[1] = {2, 1, 16}
                // give 8 + 4 * 16 = 72.
                if (probeMode == 2 && tileKinds[tileType][2] == 1) {
                    int idx = col - mapInfo[1][0]
                            + (row - mapInfo[1][1]) * mapInfo[1][2];
                    byte[] da = GameUtil.intToBytes(idx);
                    if (brokenTiles.count < brokenTiles.entries.length) {
                        brokenTiles.entries[brokenTiles.count] = new byte[da.length];
                        System.arraycopy(da, 0, brokenTiles.entries[brokenTiles.count], 0, da.length);
                    } else {
                        byte[][] temp = new byte[brokenTiles.entries.length + 10][];
                        System.arraycopy(brokenTiles.entries, 0, temp, 0, brokenTiles.entries.length);
                        temp[brokenTiles.count] = da;
                        brokenTiles.entries = temp;
                    }
                    brokenTiles.count++;
                    MapLoader.tileGrid[row][col] = 0;
                } else {
                    // In probe mode 2, a kind whose fifth byte isn't -1 is passable: the loop
                    // stops with result still 0.
                    if (probeMode == 2 && tileKinds[tileType][4] != -1)
                        break;
                    if (probeMode == 2)
                        blockedFlag = 1;
                }
                result = (byte)(1 << dir);
                break;
            }
        }
        return result;
    }

    public final int getBlockedFlag() {
        return blockedFlag;
    }

    public final void resetBlocked(int val) {
        blockedFlag = 0;
    }

    public final int[] computeMove(short tileX, short tileY, short offsetX,
                                   short offsetY, short boxW, short boxH,
                                   short direction, short moveSize,
                                   byte[][] mapInfo, byte[][] tile_info,
                                   byte[][] tile_info_2, byte[] solidTiles,
                                   byte probeMode, byte[][] tileKinds,
                                   EntryBuffer brokenTiles) {
        // Index 4 starts at 1 (blocked) and is cleared only when the step is fully open; an
        // unknown direction such as -1 returns this vector unchanged.
        int[] resultVec = {0, 0, 0, 0, 1};

        // x, y is the box's top-left corner and y0 its bottom edge; the box spans boxW to the
        // right and boxH upward.
        int x  = tileX * 24 + offsetX;
        int y  = tileY * 24 + offsetY - boxH;
        int x0 = x;
        int y0 = tileY * 24 + offsetY;
        int x1 = x0 + boxW;

        switch (direction) {

            // Probes run in order and, in probe mode 2, may clear cells, so reordering them
            // changes which tiles break.
            case 0: // up
                if (checkTileCollision(x + 1, y, moveSize, direction,
                        mapInfo, solidTiles, probeMode, tileKinds, brokenTiles) == 1) {
                    // Only the left corner hit: if the box is at least half past its column, it
                    // slides right by up to moveSize. x = 65 gives 65 % 24 = 17 and a slide of
                    // min(7, moveSize).
                    if (!(checkTileCollision(x1 - 1, y, moveSize, direction,
                            mapInfo, solidTiles, probeMode, tileKinds, brokenTiles) == 1)
                            && x % 24 >= 12)
                        resultVec[3] = (24 - x % 24 < moveSize)
                            ? 24 - x % 24 : moveSize;
                    // Steps only up to the blocking tile's edge, measured relative to the origin
                    // in mapInfo[1].
                    resultVec[0] = y - mapInfo[1][1] * 24
                        - ((y - moveSize) / 24 - mapInfo[1][1] + 1)
                        * 24;
                } else if (checkTileCollision(x1 - 1, y, moveSize, direction,
                        mapInfo, solidTiles, probeMode, tileKinds, brokenTiles) == 1) {
                    // With origin row 0, y = 50 and moveSize 6: (44 / 24 + 1) * 24 = 48, so the
                    // box moves 2 pixels, to the bottom of the blocking row.
                    resultVec[0] = y - mapInfo[1][1] * 24
                        - ((y - moveSize) / 24 - mapInfo[1][1] + 1)
                        * 24;
                    // Only the right corner hit: slide left when the right edge is at most 12
                    // pixels into its column.
                    if (x1 % 24 <= 12)
                        resultVec[2] = (x1 % 24 < moveSize)
                            ? x1 % 24 : moveSize;
                } else {
                    // Both corners are clear, so the full step is allowed and the blocked flag is
                    // dropped.
                    resultVec[0] = moveSize;
                    resultVec[4] = 0;
                }
                break;

            case 1: // down
                if (checkTileCollision(x + 1, y0, moveSize, direction,
                        mapInfo, solidTiles, probeMode, tileKinds, brokenTiles) == 2) {
                    if (!(checkTileCollision(x1 - 1, y0, moveSize, direction,
                            mapInfo, solidTiles, probeMode, tileKinds, brokenTiles) == 2)
                            && x % 24 >= 12)
                        resultVec[3] = (24 - x % 24 < moveSize)
                            ? 24 - x % 24 : moveSize;
                    // Distance from the bottom edge to the top of the row being entered: with
                    // origin row 0, y0 = 40 and moveSize 10, 50 / 24 * 24 = 48, so 8 pixels.
                    resultVec[1] = ((y0 + moveSize) / 24 - mapInfo[1][1]) * 24
                        - (y0 - mapInfo[1][1] * 24);
                } else if (checkTileCollision(x1 - 1, y0, moveSize, direction,
                        mapInfo, solidTiles, probeMode, tileKinds, brokenTiles) == 2) {
                    resultVec[1] = ((y0 + moveSize) / 24 - mapInfo[1][1]) * 24
                        - (y0 - mapInfo[1][1] * 24);
                    if (x1 % 24 <= 12)
                        resultVec[2] = (x1 % 24 < moveSize)
                            ? x1 % 24 : moveSize;
                } else {
                    resultVec[1] = moveSize;
                    resultVec[4] = 0;
                }
                break;

            case 2: // left
                // Horizontal moves probe the top (y + 1) and bottom (y0 - 1) of the leading side,
                // mirroring the vertical cases.
                if (checkTileCollision(x, y + 1, moveSize, direction,
                        mapInfo, solidTiles, probeMode, tileKinds, brokenTiles) == 4) {
                    if (!(checkTileCollision(x, y0 - 1, moveSize, direction,
                            mapInfo, solidTiles, probeMode, tileKinds, brokenTiles) == 4)
                            && y % 24 >= 12)
                        resultVec[1] = (24 - y % 24 < moveSize)
                            ? 24 - y % 24 : moveSize;
                    resultVec[2] = x - mapInfo[1][0] * 24
                        - ((x - moveSize) / 24 - mapInfo[1][0] + 1)
                        * 24;
                } else if (checkTileCollision(x, y0 - 1, moveSize, direction,
                        mapInfo, solidTiles, probeMode, tileKinds, brokenTiles) == 4) {
                    resultVec[2] = x - mapInfo[1][0] * 24
                        - ((x - moveSize) / 24 - mapInfo[1][0] + 1)
                        * 24;
                    if (y0 % 24 <= 12)
                        resultVec[0] = (y0 % 24 < moveSize)
                            ? y0 % 24 : moveSize;
                } else {
                    resultVec[2] = moveSize;
                    resultVec[4] = 0;
                }
                break;

            case 3: // right
                if (checkTileCollision(x1, y + 1, moveSize, direction,
                        mapInfo, solidTiles, probeMode, tileKinds, brokenTiles) == 8) {
                    if (!(checkTileCollision(x1, y0 - 1, moveSize, direction,
                            mapInfo, solidTiles, probeMode, tileKinds, brokenTiles) == 8)
                            && y % 24 >= 12)
                        resultVec[1] = (24 - y % 24 < moveSize)
                            ? 24 - y % 24 : moveSize;
                    // Distance from the right edge x1 to the left side of the column being
                    // entered.
                    resultVec[3] = ((x1 + moveSize) / 24 - mapInfo[1][0]) * 24
                        - (x1 - mapInfo[1][0] * 24);
                } else if (checkTileCollision(x1, y0 - 1, moveSize, direction,
                        mapInfo, solidTiles, probeMode, tileKinds, brokenTiles) == 8) {
                    resultVec[3] = ((x1 + moveSize) / 24 - mapInfo[1][0]) * 24
                        - (x1 - mapInfo[1][0] * 24);
                    if (y0 % 24 <= 12)
                        resultVec[0] = (y0 % 24 < moveSize)
                            ? y0 % 24 : moveSize;
                } else {
                    resultVec[3] = moveSize;
                    resultVec[4] = 0;
                }
                break;
        }

        return resultVec;
    }
}
