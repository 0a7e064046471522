/*
 * Chooses where a guide should head next and keeps a small table of markers for the current
 * activeKind. planRoute and planPath both clear routeBuffer plus a second scratch array and call
 * permute. They then look for GameState.activeKind in that array; the entry after it names the
 * next area. planRoute reduces that area to an area index and a facing direction (0..3) relative
 * to players[0]. planPath places bouncers[0] beside the player and expands a tile path into (x, y)
 * pairs. updateSlots syncs slotTable rows with missions and enemy positions, and applyPending
 * spawns one effect from a pending array.
 */
package game;

import unnamed.EventHandler;

/**
 * Reads players[0], areas, enemies, missions, effects and bouncers, so these must be filled before
 * any method runs.
 */
public final class GameCanvas extends GameData implements EventHandler {
    private Enemy[]      enemies;
    private Bullet[]     areas;
    private Merchant[]   players = null;
    /**
     * Only entry 0 is compared, with activeKind in applyPending, and entries 0..2 are reset to -1
     * there.
     */
    private int[]        slotIndices     = {-1, -1, -1, -1};
    /**
     * routeBuffer, columnBuffer and cellBuffer are scratch arrays for permute; -1 in them means
     * empty, and planPath and planRoute clear them before each use.
     */
    private byte[]       routeBuffer     = new byte[60];
    private byte[]       columnBuffer    = new byte[60];
    private byte[]       cellBuffer      = new byte[60];
    private Task[]       missions;

    /**
     * Filled by ImageLoader.findPath with one step code per entry, and replaced by a fresh array
     * on every path.
     */
    private byte[]       moveSteps       = new byte[250];
    /**
     * Holds (x, y) byte pairs, so 500 bytes give 250 pairs to match the 250 step codes.
     */
    private byte[]       dataBuffer = new byte[500];
    /**
     * Each row is {kind, screen x, screen y, mission id, variant, state}, and kind -1 marks a free
     * row.
     */
    private short[][]    slotTable  = new short[10][6];
    private int          actionCount       = 0;

    private Boss[]       bouncers;

    private Npc[]        effects;

    /**
     * pending holds four ints per slot, so slot 2 reads indices 11, 9 and 10 for the three spawn
     * arguments.
     */
    private void applyPending(int[] pending, int slot) {
        if (GameState.activeKind == slotIndices[0] && GameState.phase == 0) {
            for (int j = 0; j < effects.length; j++) {
                if (effects[j].owner == -1) {
                    effects[j].spawn(pending[(slot << 2) + 3], pending[(slot << 2) + 1], pending[(slot << 2) + 2], 2, slot);
                    break;
                }
            }
            // The slots are reset even when no free effect was found, so the pending spawn is then
            // dropped.
            slotIndices[0] = -1;
            slotIndices[1] = -1;
            slotIndices[2] = -1;
        }
    }

    private void updateSlots() {
        for (int t = 0; t < missions.length; t++) {
            // First pass: a mode 3 mission whose base kind is active clears its matching row
            // before its altKind is handled.
            byte kind = missions[t].kind;
            if (missions[t].id != -1 && kind == GameState.activeKind) {
                for (int j = 0; j < slotTable.length; j++) {
                    if (slotTable[j][0] == kind && slotTable[j][3] == missions[t].id
                            && slotTable[j][4] == missions[t].variant
                            && missions[t].mode == 3) {
                        for (int m = 0; m < slotTable[j].length; m++) slotTable[j][m] = -1;
                        break;
                    }
                }
            }
            // Mode 3 missions use altKind from here on, so their marker belongs to a different
            // kind than the one cleared above.
            if (missions[t].mode == 3) kind = missions[t].altKind;
            if (missions[t].id != -1 && kind == GameState.activeKind) {
                boolean found = false;
                int foundAt = -1;
                for (int j = 0; j < slotTable.length; j++) {
                    if (slotTable[j][0] != kind || slotTable[j][3] != missions[t].id
                            || slotTable[j][4] != missions[t].variant) continue;
                    found = true;
                    foundAt = j;
                    if (missions[t].mode == 3) {
                        // A mode 3 match is cleared and then re-added below, which refreshes its
                        // position from the enemy.
                        found = false;
                        for (int m = 0; m < slotTable[j].length; m++) slotTable[j][m] = -1;
                    }
                    break;
                }
                if (!found) {
                    // Takes the first free row; if every row is in use, the mission gets no
                    // marker.
                    for (int m = 0; m < slotTable.length; m++) {
                        if (slotTable[m][0] != -1) continue;
                        slotTable[m][0] = (byte) kind;
                        int slotId = missions[t].id;
                        if (missions[t].mode == 3) slotId = missions[t].params[0];
                        boolean hit = false;
                        for (int e = 0; e < enemies.length; e++) {
                            if (enemies[e].spriteId != slotId) continue;
                            hit = true;
                            slotTable[m][1] = (short) enemies[e].screenX();
                            slotTable[m][2] = (short) enemies[e].screenY();
                            slotTable[m][3] = (short) missions[t].id;
                            slotTable[m][4] = (short) missions[t].variant;
                            // State 1 marks a non-pending mission that is not mode 3; every other
                            // case gets state 2.
                            if (!missions[t].isPending() && missions[t].mode != 3) slotTable[m][5] = 1;
                            else slotTable[m][5] = 2;
                            break;
                        }
                        if (!hit) slotTable[m][0] = -1;
                        break;
                    }
                } else {
                    if (!missions[t].isPending() && missions[t].mode != 3) slotTable[foundAt][5] = 1;
                    else slotTable[foundAt][5] = 2;
                }
            }
        }
    }

    private void planRoute(byte[] buf, int from, int to, int cost) {
        // Costs of 40 or more store -1 in buf[3], so a cost of 12 gives buf[0]=12 and buf[3]=12,
        // while 45 gives buf[3]=-1.
        if      (cost >= 40) buf[3] = -1;
        else buf[3] = (byte) cost;
        buf[0] = (byte) cost;
        if (from != to) {
            for (int m = 0; m < routeBuffer.length; m++) {
                routeBuffer[m] = -1;
                cellBuffer[m]   = -1;
            }
            permute(from, to, routeBuffer, cellBuffer, 0);
            byte target = -1;
            // The entry after activeKind is the next area id; a trailing -1 leaves target at -1.
            for (int m = 0; m < cellBuffer.length && cellBuffer[m] != -1; m++) {
                if (cellBuffer[m] != GameState.activeKind) continue;
                if (cellBuffer[m + 1] != -1) target = cellBuffer[m + 1];
                break;
            }
            if (target != -1) {
                for (int n = 0; n < areas.length; n++) {
                    if (areas[n].id != target) continue;
                    // buf[2] gets the index in areas, not the id, because chooseDirection indexes
                    // areas with it.
                    buf[2] = (byte) n;
                    break;
                }
                chooseDirection(buf);
            } else {
                // buf[0]=-1 tells the caller there is no step, and that happens when from equals
                // to or no next area was found.
                buf[0] = -1;
            }
        } else {
            buf[0] = -1;
        }
    }

    // Stores in buf[1] the direction (0..3) from the area at buf[2] towards the player
    private void chooseDirection(byte[] buf) {
        int dx = players[0].screenX() - areas[buf[2]].screenX();
        int dy = players[0].screenY() - areas[buf[2]].screenY();
        buf[1] = -1;
        // Ties go vertical, so dx=3, dy=-3 gives 1, while dx=5, dy=-3 gives 2.
        if (GameMath.abs(dx) > GameMath.abs(dy)) {
            if (dx > 0) buf[1] = 2;
            else    buf[1] = 3;
        } else {
            if (dy > 0) buf[1] = 0;
            else    buf[1] = 1;
        }
    }

    private void planPath(int from, Task task) {
        for (int j = 0; j < areas.length; j++) areas[j].blocked = -1;
        for (int j = 0; j < bouncers.length; j++) {
            // Only bouncers[0] is placed, one tile in front of the player; dir 0..3 gives offsets
            // (0,-1), (0,1), (-1,0) and (1,0).
            if (j > 0) continue;
            int[][] offsets = {{0, 0, -1, 1}, {-1, 1, 0, 0}};
            bouncers[j].place(0,
                players[0].tileX + offsets[0][players[0].dir] * (j + 1),
                players[0].tileY + offsets[1][players[0].dir] * (j + 1), 2, -1);
            bouncers[j].timer = 0;
        }
        for (int j = 0; j < routeBuffer.length; j++) {
            routeBuffer[j] = -1;
            columnBuffer[j] = -1;
        }
        permute(from, task.params[2], routeBuffer, columnBuffer, 0);
        byte target = -1;
        int tx = -1, ty = -1;
        for (int ii = 0; ii < columnBuffer.length && columnBuffer[ii] != -1; ii++) {
            if (columnBuffer[ii] != GameState.activeKind) continue;
            // When activeKind is the last entry, the task's own params[0] and params[1] become the
            // goal instead of an area.
            if (columnBuffer[ii + 1] == -1) {
                tx = task.params[0];
                ty = task.params[1];
            } else {
                target = columnBuffer[ii + 1];
            }
            break;
        }
        if (target != -1) {
            for (int m = 0; m < areas.length; m++) {
                if (areas[m].id == target) {
                    tx = areas[m].tileX;
                    ty = areas[m].tileY;
                } else {
                    areas[m].blocked = -1;
                }
            }
        }
        // Without a goal, moveSteps and dataBuffer keep their values from the last path.
        if (tx != -1 && ty != -1) {
            moveSteps = new byte[250];
            ImageLoader.findPath((byte) bouncers[0].tileX,
                (byte) bouncers[0].tileY, (byte) tx, (byte) ty, GameState.grid, moveSteps, (byte) 24, (byte) 24);
            // Pair 0 is the start tile.
            dataBuffer[0] = (byte) bouncers[0].tileX;
            dataBuffer[1] = (byte) bouncers[0].tileY;
            // Step codes: 1 = y-1, 2 = y+1, 3 = x-1, 4 = x+1; dataBuffer holds the resulting (x, y) pairs
            for (int m = 0; m < moveSteps.length; m++) {
                if (moveSteps[m] == 0) continue;
                if (moveSteps[m] == 1) {
                    // Because + binds tighter than <<, m + 1 << 1 means (m+1)*2, so from (5,7) a
                    // step code 4 at m=0 writes pair 1 as (6,7).
                    dataBuffer[m + 1 << 1]      = dataBuffer[m << 1];
                    dataBuffer[(m + 1 << 1) + 1] = (byte) (dataBuffer[(m << 1) + 1] - 1);
                }
                if (moveSteps[m] == 2) {
                    dataBuffer[m + 1 << 1]      = dataBuffer[m << 1];
                    dataBuffer[(m + 1 << 1) + 1] = (byte) (dataBuffer[(m << 1) + 1] + 1);
                }
                if (moveSteps[m] == 3) {
                    dataBuffer[m + 1 << 1]      = (byte) (dataBuffer[m << 1] - 1);
                    dataBuffer[(m + 1 << 1) + 1] = dataBuffer[(m << 1) + 1];
                }
                if (moveSteps[m] == 4) {
                    dataBuffer[m + 1 << 1]      = (byte) (dataBuffer[m << 1] + 1);
                    dataBuffer[(m + 1 << 1) + 1] = dataBuffer[(m << 1) + 1];
                }
            }
        }
    }

}
