/*
 * Chooses where a guide should head next and keeps a small table of markers for the current
 * map (MapLoader.seed). planRoute and planPath both clear routeBuffer plus a second scratch array and call
 * permute. They then look for MapLoader.seed in that array; the entry after it names the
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
    /**
     * pending holds four ints per slot, so slot 2 reads indices 11, 9 and 10 for the three spawn
     * arguments.
     */
    private void applyPending(int[] pending, int slot) {
        if (MapLoader.seed == bossState[0] && MapLoader.counter == 0) {
            for (int j = 0; j < effects.length; j++) {
                if (effects[j].mode == -1) {
                    effects[j].spawn(pending[(slot << 2) + 3], pending[(slot << 2) + 1], pending[(slot << 2) + 2], 2, slot);
                    break;
                }
            }
            // The slots are reset even when no free effect was found, so the pending spawn is then
            // dropped.
            bossState[0] = -1;
            bossState[1] = -1;
            bossState[2] = -1;
        }
    }

    private void updateSlots() {
        for (int t = 0; t < missions.length; t++) {
            // First pass: a cost 3 mission whose base kind (range) is active clears its matching row
            // before its tier is handled.
            byte kind = missions[t].range;
            if (missions[t].rarity != -1 && kind == MapLoader.seed) {
                for (int j = 0; j < slotTable.length; j++) {
                    if (slotTable[j][0] == kind && slotTable[j][3] == missions[t].rarity
                            && slotTable[j][4] == missions[t].power
                            && missions[t].cost == 3) {
                        for (int m = 0; m < slotTable[j].length; m++) slotTable[j][m] = -1;
                        break;
                    }
                }
            }
            // Cost 3 missions use tier from here on, so their marker belongs to a different
            // kind than the one cleared above.
            if (missions[t].cost == 3) kind = missions[t].tier;
            if (missions[t].rarity != -1 && kind == MapLoader.seed) {
                boolean found = false;
                int foundAt = -1;
                for (int j = 0; j < slotTable.length; j++) {
                    if (slotTable[j][0] != kind || slotTable[j][3] != missions[t].rarity
                            || slotTable[j][4] != missions[t].power) continue;
                    found = true;
                    foundAt = j;
                    if (missions[t].cost == 3) {
                        // A cost 3 match is cleared and then re-added below, which refreshes its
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
                        int slotId = missions[t].rarity;
                        if (missions[t].cost == 3) slotId = missions[t].paramsB[0];
                        boolean hit = false;
                        for (int e = 0; e < enemies.length; e++) {
                            if (enemies[e].spriteId != slotId) continue;
                            hit = true;
                            slotTable[m][1] = (short) enemies[e].pixelX();
                            slotTable[m][2] = (short) enemies[e].pixelY();
                            slotTable[m][3] = (short) missions[t].rarity;
                            slotTable[m][4] = (short) missions[t].power;
                            // State 1 marks a non-pending mission that is not cost 3; every other
                            // case gets state 2.
                            if (missions[t].isComplete() && missions[t].cost != 3) slotTable[m][5] = 1;
                            else slotTable[m][5] = 2;
                            break;
                        }
                        if (!hit) slotTable[m][0] = -1;
                        break;
                    }
                } else {
                    if (missions[t].isComplete() && missions[t].cost != 3) slotTable[foundAt][5] = 1;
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
            // The entry after MapLoader.seed is the next area id; a trailing -1 leaves target at -1.
            for (int m = 0; m < cellBuffer.length && cellBuffer[m] != -1; m++) {
                if (cellBuffer[m] != MapLoader.seed) continue;
                if (cellBuffer[m + 1] != -1) target = cellBuffer[m + 1];
                break;
            }
            if (target != -1) {
                for (int n = 0; n < areas.length; n++) {
                    if (areas[n].targetMap != target) continue;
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
        int dx = players[0].pixelX() - areas[buf[2]].pixelX();
        int dy = players[0].pixelY() - areas[buf[2]].pixelY();
        buf[1] = -1;
        // Ties go vertical, so dx=3, dy=-3 gives 1, while dx=5, dy=-3 gives 2.
        if (GameUtil.absValue(dx) > GameUtil.absValue(dy)) {
            if (dx > 0) buf[1] = 2;
            else    buf[1] = 3;
        } else {
            if (dy > 0) buf[1] = 0;
            else    buf[1] = 1;
        }
    }

    private void planPath(int from, SpellInfo task) {
        for (int j = 0; j < areas.length; j++) areas[j].mode = -1;
        for (int j = 0; j < bouncers.length; j++) {
            // Only bouncers[0] is placed, one tile in front of the player; dir 0..3 gives offsets
            // (0,-1), (0,1), (-1,0) and (1,0).
            if (j > 0) continue;
            int[][] offsets = {{0, 0, -1, 1}, {-1, 1, 0, 0}};
            bouncers[j].spawn(0,
                players[0].tileX + offsets[0][players[0].pixelBufB] * (j + 1),
                players[0].tileY + offsets[1][players[0].pixelBufB] * (j + 1), 2, -1);
            bouncers[j].value = 0;
        }
        for (int j = 0; j < routeBuffer.length; j++) {
            routeBuffer[j] = -1;
            columnBuffer[j] = -1;
        }
        permute(from, task.paramsB[2], routeBuffer, columnBuffer, 0);
        byte target = -1;
        int tx = -1, ty = -1;
        for (int ii = 0; ii < columnBuffer.length && columnBuffer[ii] != -1; ii++) {
            if (columnBuffer[ii] != MapLoader.seed) continue;
            // When MapLoader.seed is the last entry, the task's own paramsB[0] and paramsB[1] become the
            // goal instead of an area.
            if (columnBuffer[ii + 1] == -1) {
                tx = task.paramsB[0];
                ty = task.paramsB[1];
            } else {
                target = columnBuffer[ii + 1];
            }
            break;
        }
        if (target != -1) {
            for (int m = 0; m < areas.length; m++) {
                if (areas[m].targetMap == target) {
                    tx = areas[m].tileX;
                    ty = areas[m].tileY;
                } else {
                    areas[m].mode = -1;
                }
            }
        }
        // Without a goal, moveSteps and dataBuffer keep their values from the last path.
        if (tx != -1 && ty != -1) {
            moveSteps = new byte[250];
            ImageLoader.findPath((byte) bouncers[0].tileX,
                (byte) bouncers[0].tileY, (byte) tx, (byte) ty, MapLoader.tileGrid, moveSteps, (byte) 24, (byte) 24);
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
