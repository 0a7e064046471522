/*
 * Loads one map's objects and warps from a resource that packs several maps, then files them into
 * the monster, static, moving and item pools and builds a table of target tiles. Each frame it
 * moves the first player (warp entry, turning, stepping), picks player and boss animations through
 * setAnimation, and reacts to one-shot animations reaching their last frame. State is shared
 * through the actor arrays, the phaseQueue, state and triggerFlags arrays, and static MapLoader
 * fields. loadMapObjects must run before initMapObjects, and the monster slots must already exist
 * before initMapObjects runs.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;
import unnamed.EventHandler;

public final class GameCanvas extends GameData implements EventHandler {

    /**
     * Plays animation 0 on boss 0 in group 5, state 3, which plays once. It freezes player 0 for
     * 30 and sets bonusTimer to 8 only on the call where slots[9] equals startTime + 12
     * exactly; if the counter passes that value without landing on it, nothing fires.
     */
    private void bossRoar(GameBoard[] list, int startTime) {
        setAnimation(list, 0, 5, 3, 0);
        if (list[0].slots[9] == startTime + 12) {
            players[0].freezeTimer = 30;
            bonusTimer = 8;
        }
    }

    /**
     * Loops animation 3 on the boss. On the tick startTime + 5 it fires one attack at player 0's
     * pixel position with 3/2 of the boss speed in integer math, so speed 4 gives 6 and speed 5
     * gives 7. Every call moves the boss down by 50 offset units.
     */
    private void bossDescend(GameBoard[] list, int startTime) {
        setAnimation(list, 0, 5, 1, 3);
        if (list[0].slots[9] == startTime + 5) {
            renderer.performAttack(actorGroupsA, players[0], players[0].pixelBufB, enemies, list[0].frameW * 3 / 2,
                    (byte) 4, -1, players[0].pixelX(), players[0].pixelY());
        }
        list[0].offsetY += 50;
        list[0].snapToGrid((byte) 24, (byte) 24);
        // below the bottom of the map: wrap back to the top
        if (list[0].tileY >= MapLoader.mapSize[1] + 10) {
            list[0].tileY = 0;
            list[0].slots[5]++;
        }
        // Once the boss is back at row 8 or below after a wrap, slots[19] is raised. Clearing
        // slots[5] makes this happen only once per wrap.
        if (list[0].tileY >= 8 && list[0].slots[5] > 0) {
            list[0].slots[19]++;
            list[0].slots[5] = 0;
        }
    }

    /**
     * Shows animation 2 as a one-shot. On the tick startTime + 10 it raises event 4, then waits on
     * later calls until triggerFlags[4] becomes 1.
     */
    private void bossWaitTrigger(GameBoard[] list, int startTime) {
        setAnimation(list, 0, 5, 3, 2);
        if (list[0].slots[9] == startTime + 10) {
            showResult(4);
        }
        if (triggerFlags[4] == 1) {
            // Consuming the trigger sets the boss timer to 50, raises slots[19], sets
            // slots[24] to 3 and zeroes slots[9]. Zeroing slots[9] restarts the time base
            // that the startTime comparisons use.
            list[0].phase4 = 50;
            triggerFlags[4] = -1;
            list[0].slots[19]++;
            list[0].slots[24] = 3;
            list[0].slots[9] = 0;
        }
    }

    /**
     * Does nothing while player 0 is inactive (mode -1).
     */
    private void updatePlayer(byte[] input, byte inputFlags) {
        if (players[0].mode != -1) {
            // entering a warp in the direction it faces
            for (int i = 0; i < areas.length; i++) {
                // A warp is taken when it is active, has a direction, its 24x24 box overlaps the
                // player's, and the player is pushing in the warp's direction. The loop does not
                // stop at the first match, so if several warps match, the last one's target is
                // kept.
                if (areas[i].mode != -1 && areas[i].direction != -1
                        && GameUtil.rectsIntersect(areas[i].pixelX(), areas[i].pixelY(), 24, 24, players[0].pixelX(),
                                players[0].pixelY(), 24, 24)
                        && areas[i].direction == players[0].direction) {
                    MapLoader.lastIndex = areas[i].targetMap;
                    MapLoader.selectedIndex = areas[i].targetEntry;
                    phaseQueue[0] = 0;
                    phaseQueue[10] = 15;
                    bonus = 0;
                    animationDelays[1] = 21;
                    state[0] = -1;
                    state[1] = 0;
                }
            }
            // In view mode 0, a new direction first turns the player in place. It resets
            // slots[4], runs one update with the final flag set to true, and returns so the
            // player gets no second update this frame.
            if (players[0].direction != players[0].pixelBufB && players[0].direction != -1
                    && MapLoader.counter == 0) {
                players[0].pixelBufB = players[0].direction;
                players[0].slots[4] = 0;
                players[0].update(MapLoader.layerInfo, MapLoader.layerPixels, MapLoader.layerIndices, input,
                        inputFlags, MapLoader.tileInfo, portalTable, MapLoader.mapSize, hitBoxes, players, 0,
                        players, effects, projectiles, bosses, enemies, hazards, actorGroupsA, camera, 4,
                        true);
                return;
            }
            if (players[0].direction != -1) {
                // In view mode 1 only a reversal turns the player at once. Any other pushed
                // direction leaves the facing as it is and updates with the flag false.
                if (MapLoader.counter == 1
                        && players[0].pixelBufB == GameUtil.toggleParity(players[0].direction)) {
                    players[0].slots[4] = 0;
                    players[0].pixelBufB = players[0].direction;
                }
                players[0].update(MapLoader.layerInfo, MapLoader.layerPixels, MapLoader.layerIndices, input,
                        inputFlags, MapLoader.tileInfo, portalTable, MapLoader.mapSize, hitBoxes, players, 0,
                        players, effects, projectiles, bosses, enemies, hazards, actorGroupsA, camera, 4,
                        false);
            }
        }
    }

    /**
     * The view mode chooses between two tables, each made of blocks of four entries indexed by
     * base + direction. The checks run in priority order: an explicit animation in slots[28],
     * then slots[16] differing from slots[6], then slots[15], then hurt, then
     * slots[4], then idle, then moving.
     */
    private void updatePlayerAnimations(Turret[] list) {
        short[] animTable;
        if (MapLoader.counter == 1) {
            animTable = Turret.frameOffsets;
        } else {
            animTable = Turret.frameMap;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i].mode != -1) {
                if (list[i].slots[28] != -1) {
                    // The row index is slots[28] * 4 + direction, and the state comes from
                    // slots[29]. For example, slots[28] = 2 with direction 3 reads entry 11.
                    short animId = animTable[(list[i].slots[28] << 2) + list[i].pixelBufB];
                    setAnimation(list, i, 4, list[i].slots[29], animId);
                } else if (list[i].slots[16] != list[i].slots[6]) {
                    setAnimation(list, i, 4, 5, animTable[20 + list[i].pixelBufB]);
                    list[i].slots[4] = 0;
                } else if (list[i].slots[15] != 0) {
                    setAnimation(list, i, 4, 4, animTable[20 + list[i].pixelBufB]);
                } else if (list[i].hurtTimer > 0) {
                    setAnimation(list, i, 4, 8, animTable[12 + list[i].pixelBufB]);
                } else if (list[i].slots[4] != 0) {
                    // Only the value 1 picks a new animation; any other non-zero value keeps the
                    // current one.
                    if (list[i].slots[4] == 1) {
                        short animId;
                        if (list[i].holding != 0) {
                            animId = animTable[28 + list[i].pixelBufB];
                        } else {
                            animId = animTable[4 + list[i].pixelBufB];
                        }
                        setAnimation(list, i, 4, 3, animId);
                    }
                } else if (list[i].direction == -1) {
                    // No pushed direction selects block 24, played in state 0, which loops.
                    setAnimation(list, i, 4, 0, animTable[24 + list[i].pixelBufB]);
                } else {
                    short animId;
                    if (list[0].state2 == 0) {
                        animId = animTable[0 + list[i].pixelBufB];
                    } else {
                        animId = animTable[16 + list[i].pixelBufB];
                    }
                    setAnimation(list, i, 4, 1, animId);
                }
            }
        }
    }

    private void nextStage() {
        actionPhase++;
        facing = 0;
    }

    /**
     * Only play-once sprites (mode 0) are checked, and only on their last frame.
     */
    private void checkSpriteEnd(Actor sprite, int index, int animId) {
        switch (sprite.playMode) {
            case 0:
                if (sprite.phase == sprite.frameCount - 1) {
                    // The else-if lets only one stage step happen per call. Stage 0 moves to 1,
                    // and the stage 2 test is then skipped.
                    if (actionPhase == 0) {
                        nextStage();
                    } else if (actionPhase == 2) {
                        nextStage();
                    }
                    // A finished sprite whose animId equals the given one ends the sequence and
                    // overrides any step just taken.
                    if (animId == sprite.animSpeed) {
                        actionPhase = -1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Acts only when a play-once animation (mode 0) is on its last frame. Group 4 entries must be
     * Turret objects and group 7 entries must be Frame objects; otherwise the casts throw
     * ClassCastException.
     */
    private void checkAnimationEnd(Actor[] actors, int index, int group) {
        switch (actors[index].playMode) {
            case 0:
                if (actors[index].phase == actors[index].frameCount - 1) {
                    if (group == 4) {
                        // For players, animations 24 and above clear the hurt state by setting
                        // hurtTimer to -1; all other player animations are left alone.
                        if (actors[index].animSpeed >= 24) {
                            ((Turret) actors[index]).hurtTimer = -1;
                            return;
                        }
                        break;
                    }
                    if (group != 3 && group == 7) {
                        // When a kind 28 effect ends, it clears player 0's slots[15] and
                        // retires every effect whose animId lies between 23 and 49, inclusive.
                        if (((Frame) actors[index]).height2 == 28) {
                            players[0].slots[15] = 0;
                            for (int i = 0; i < bullets.length; i++) {
                                if (bullets[i].animSpeed >= 23 && bullets[i].animSpeed <= 49) {
                                    bullets[i].mode = -1;
                                }
                            }
                        }
                        // While boss 0 is in pixelBufA 1, a kind 5 effect ending animation 8 spawns a
                        // follow-up effect at the same pixel position.
                        if (bosses != null && bosses[0].pixelBufA == 1 && actors[index].animSpeed == 8
                                && ((Frame) actors[index]).height2 == 5) {
                            ActorMover.spawnPickup(bullets, 0, 0, actors[index].pixelX(), actors[index].pixelY(), 0,
                                    0, 0, 48, 0, 9, 0, 5, 0, 0, 5);
                        }
                        // Every finished group 7 effect is retired here, after any follow-up has
                        // been spawned.
                        actors[index].mode = -1;
                    }
                }
                break;
            default:
                break;
        }
    }

    // Switches an actor to a new state and picks the play mode of its animation for the given actor group.
    private static void setAnimation(Actor[] actors, int index, int group, int state, int animId) {
        // Frame and timer are reset only when the state really changes, so calling this every
        // frame does not restart the animation. An inactive actor keeps state -1, but the switch
        // below can still set its play mode and animId.
        if (actors[index].mode != state && actors[index].mode != -1) {
            actors[index].mode = (short) state;
            actors[index].phase = 0;
            actors[index].state = 0;
        }
        // Mode 0 is the play-once mode that the end checks watch. Groups 2, 7 and 8 change only
        // the play mode, never animId. A state not listed for a group leaves both the play mode
        // and animId as they were.
        outer: switch (group) {
            case 2:
                switch (state) {
                    case 1:
                        actors[index].playMode = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
            case 4:
                switch (state) {
                    case 0:
                    case 1:
                    case 2:
                    case 6:
                        actors[index].playMode = 1;
                        actors[index].animSpeed = (short) animId;
                        break outer;
                    case 3:
                    case 5:
                        actors[index].playMode = 0;
                        actors[index].animSpeed = (short) animId;
                        break outer;
                    case 4:
                        actors[index].playMode = 1;
                        actors[index].animSpeed = (short) animId;
                        break outer;
                    case 7:
                        actors[index].playMode = 2;
                        actors[index].animSpeed = (short) animId;
                        break outer;
                    case 8:
                        actors[index].playMode = 0;
                        actors[index].animSpeed = (short) animId;
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (state) {
                    case 0:
                    case 1:
                        actors[index].playMode = 1;
                        actors[index].animSpeed = (short) animId;
                        return;
                    case 3:
                    case 4:
                        actors[index].playMode = 0;
                        actors[index].animSpeed = (short) animId;
                        return;
                    case 5:
                    case 6:
                        actors[index].playMode = 1;
                        actors[index].animSpeed = (short) animId;
                        return;
                    case 7:
                        actors[index].playMode = 2;
                        actors[index].animSpeed = (short) animId;
                        break;
                    default:
                        break;
                }
                break;
            // Both states of group 7 play once, so checkAnimationEnd retires the effect when it
            // ends.
            case 7:
                switch (state) {
                    case 0:
                        actors[index].playMode = 0;
                        break outer;
                    case 1:
                        actors[index].playMode = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                switch (state) {
                    case 0:
                        actors[index].playMode = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                switch (state) {
                    case 0:
                    case 1:
                        actors[index].playMode = 1;
                        actors[index].animSpeed = (short) animId;
                        break outer;
                    case 3:
                        actors[index].playMode = 0;
                        actors[index].animSpeed = (short) animId;
                        break outer;
                    case 7:
                        actors[index].playMode = 2;
                        actors[index].animSpeed = (short) animId;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    // Reads the objects and warps of one map from a resource holding several maps.
    private void loadMapObjects(String fileName, int mapIndex) {
        try {
            // The leading "/" makes the name resolve from the root of the classpath.
            InputStream resourceAsStream = new Object().getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(fileName).toString());
            DataInputStream stream;
            (stream = new DataInputStream(resourceAsStream)).readByte();
            // After a one-byte header, each map starts with a short giving its length, and that
            // length is used to skip whole maps. Map 2, for example, is reached by skipping two
            // such blocks.
            for (int i = 0; i < mapIndex; i++) {
                stream.skip(stream.readShort());
            }
            // This short is read and dropped; the next short is the object count.
            stream.readShort();
            allSprites = new Monster[stream.readShort()];
            int[] typeCounts = new int[5];
            for (int i = 0; i < allSprites.length; i++) {
                allSprites[i] = new Monster();
                // Each object record holds an ignored short, a type byte, an ignored byte, the
                // tile x and tile y bytes, a short length followed by that many data bytes, and
                // then 4 trailing bytes that are skipped.
                stream.readShort();
                allSprites[i].mode = 1;
                allSprites[i].type = stream.readByte();
                stream.readByte();
                allSprites[i].tileX = (short) stream.readByte();
                allSprites[i].tileY = (short) stream.readByte();
                allSprites[i].offsetX = 0;
                allSprites[i].offsetY = 0;
                allSprites[i].height = 24;
                short dataLength;
                byte[] data = new byte[dataLength = stream.readShort()];
                for (int j = 0; j < dataLength; j++) {
                    data[j] = stream.readByte();
                }
                // data[0] is always read, so every record needs at least one data byte. Types 6
                // and 9 read up to data[4], and type 25 reads data[2].
                allSprites[i].groupIndex = data[0];
                switch (allSprites[i].type) {
                    case 3:
                        allSprites[i].pixelBufB = data[1];
                        // typeCounts[0] counts type 25, [1] type 3, [2] type 6, [3] type 9 and [4]
                        // type 23.
                        typeCounts[1]++;
                        break;
                    case 6:
                        allSprites[i].pose = data[1];
                        allSprites[i].targetTileX = data[2];
                        allSprites[i].targetTileY = data[3];
                        allSprites[i].playMode = data[4];
                        typeCounts[2]++;
                        break;
                    case 9:
                        allSprites[i].pose = data[1];
                        allSprites[i].targetTileX = data[2];
                        allSprites[i].targetTileY = data[3];
                        allSprites[i].playMode = data[4];
                        typeCounts[3]++;
                        break;
                    case 23:
                        typeCounts[4]++;
                        break;
                    case 25:
                        allSprites[i].value = data[2];
                        typeCounts[0]++;
                        break;
                    default:
                        break;
                }
                stream.skip(4L);
            }
            doorActors = new Monster[typeCounts[0]];
            enemies = new Monster[typeCounts[3]];
            enemies = new Monster[100];
            hazards = new Monster[50];
            for (int i = 0; i < enemies.length; i++) {
                enemies[i] = new Monster();
            }
            for (int i = 0; i < hazards.length; i++) {
                hazards[i] = new Monster();
            }
            // Two bytes come between the object block and the warp count. Each warp record is 8
            // bytes long.
            stream.skip(2L);
            short warpCount = stream.readShort();
            areas = new TrackedActor[warpCount];
            for (int i = 0; i < warpCount; i++) {
                areas[i] = new TrackedActor();
                areas[i].mode = 0;
                areas[i].tileX = (short) stream.readByte();
                areas[i].tileY = (short) stream.readByte();
                areas[i].offsetX = 0;
                areas[i].offsetY = 0;
                // Direction is stored plus one in the file, so a 0 there becomes -1, which
                // updatePlayer treats as a warp that cannot be entered.
                areas[i].direction = (short) (stream.readByte() - 1);
                areas[i].animSpeed = (short) (4 + areas[i].direction);
                areas[i].playMode = 1;
                // Directions 2 and 3 get a faster frame delay of 2 and depth 20; directions 0 and
                // 1 get delay 4 and depth 22.
                if (areas[i].direction >= 2) {
                    areas[i].frameDelay = 2;
                    areas[i].height = 20;
                } else {
                    areas[i].frameDelay = 4;
                    areas[i].height = 22;
                }
                areas[i].targetMap = stream.readByte();
                areas[i].targetEntry = stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
                areas[i].hitX = 24;
                areas[i].hitY = 24;
            }
            stream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private void initMapObjects() {
        int targetCount = 0;
        int itemCount = 0;
        int objectCount = 0;
        for (int i = 0; i < allSprites.length; i++) {
            switch (allSprites[i].type) {
                case 3:
                    // Type 3 objects spawn a monster only in view mode 0, into the first free slot
                    // (mode -1). If no slot is free, the object is dropped.
                    if (MapLoader.counter == 0) {
                        for (int j = 0; j < effects.length; j++) {
                            if (effects[j].mode == -1) {
                                effects[j].spawn(allSprites[i].groupIndex, allSprites[i].tileX, allSprites[i].tileY,
                                        allSprites[i].pixelBufB, difficulty);
                                break;
                            }
                        }
                    }
                    break;
                case 6:
                    // Kinds are folded into a range-local animation: kind 2 stays 2, kind 7 gives
                    // 3, kind 15 gives 2, and kind 30 gives 5.
                    if (allSprites[i].groupIndex < 4) {
                        allSprites[i].animSpeed = (short) allSprites[i].groupIndex;
                    } else if (allSprites[i].groupIndex < 13) {
                        allSprites[i].animSpeed = (short) (allSprites[i].groupIndex - 4);
                    } else if (allSprites[i].groupIndex < 25) {
                        allSprites[i].animSpeed = (short) (allSprites[i].groupIndex - 13);
                    } else {
                        allSprites[i].animSpeed = (short) (allSprites[i].groupIndex - 25);
                    }
                    // Pixel position is 24 times the target tile, so target tile 3 becomes 72.
                    // hitWidth and hitHeight remember this spot.
                    allSprites[i].hitX = (short) (24 * allSprites[i].targetTileX);
                    allSprites[i].hitY = (short) (24 * allSprites[i].targetTileY);
                    allSprites[i].hitWidth = allSprites[i].hitX;
                    allSprites[i].hitHeight = allSprites[i].hitY;
                    allSprites[i].direction = -1;
                    allSprites[i].atlasX = 100;
                    hazards[objectCount] = new Monster();
                    // The slot holds the very same instance as allSprites[i], so later changes
                    // through either array are visible in both.
                    hazards[objectCount] = allSprites[i];
                    hazards[objectCount].setup(-1, 0, 0, 0, 0);
                    objectCount++;
                    break;
                case 9:
                    // A negative kind maps straight to animation |kind| - 1, so -3 gives 2. Other
                    // kinds read the first column of Monster.typeTable.
                    if (allSprites[i].groupIndex < 0) {
                        allSprites[i].animSpeed = (short) (GameUtil.absValue(allSprites[i].groupIndex) - 1);
                    } else {
                        allSprites[i].animSpeed = (short) Monster.typeTable[allSprites[i].groupIndex][0];
                    }
                    allSprites[i].hitX = (short) (24 * allSprites[i].targetTileX);
                    allSprites[i].hitY = (short) (24 * allSprites[i].targetTileY);
                    allSprites[i].hitWidth = allSprites[i].hitX;
                    allSprites[i].hitHeight = allSprites[i].hitY;
                    allSprites[i].direction = -1;
                    // Direction alternates between 2 and 3 according to whether the object's index
                    // is even or odd.
                    allSprites[i].pixelBufB = 2 + i % 2;
                    // Kinds 6 to 8 move at speed 1 and all others at speed 6.
                    if (allSprites[i].groupIndex >= 6 && allSprites[i].groupIndex <= 8) {
                        allSprites[i].curHeight = 1;
                    } else {
                        allSprites[i].curHeight = 6;
                    }
                    allSprites[i].atlasX = 1;
                    enemies[objectCount] = new Monster();
                    enemies[objectCount] = allSprites[i];
                    enemies[objectCount].setup(-1, 0, 0, 0, 0);
                    objectCount++;
                    break;
                case 25:
                    allSprites[i].animSpeed = (short) allSprites[i].groupIndex;
                    allSprites[i].height = 24;
                    // Items fill from slot 0; doorActors was sized from the type 25 count in
                    // loadMapObjects, so the two counts must agree.
                    doorActors[itemCount] = new Monster();
                    doorActors[itemCount] = allSprites[i];
                    itemCount++;
                    break;
                default:
                    break;
            }
            // This test must match the one in the second loop, or the row count and the filled
            // rows will disagree.
            if ((allSprites[i].type == 9 || allSprites[i].type == 6) && allSprites[i].targetTileX != -1) {
                targetCount++;
            }
        }
        // rows: object index, tile index on the map, target tile x, target tile y
        portalTable = new short[targetCount][4];
        int row = 0;
        for (int i = 0; i < allSprites.length; i++) {
            if ((allSprites[i].type == 9 || allSprites[i].type == 6) && allSprites[i].targetTileX != -1) {
                portalTable[row][0] = (short) i;
                // The tile index is row-major, tileY * width + tileX. On a map 20 wide, tile (5,
                // 3) gives 65.
                portalTable[row][1] = (short) (allSprites[i].tileY * MapLoader.mapSize[0] + allSprites[i].tileX);
                portalTable[row][2] = (short) allSprites[i].targetTileX;
                portalTable[row][3] = (short) allSprites[i].targetTileY;
                row++;
            }
        }
    }

    // Bubble sort of the draw list by its fourth column.
    private void sortDrawList() {
        // Sorts in ascending order. Rows are swapped only on a strictly greater key, so rows with
        // equal keys keep their relative order. Rows move by reference, and the cost grows with
        // the square of the list length.
        for (int i = 0; i < hitBoxes.length; i++) {
            for (int j = 0; j < hitBoxes.length - i - 1; j++) {
                if (hitBoxes[j][3] > hitBoxes[j + 1][3]) {
                    int[] entry = hitBoxes[j];
                    hitBoxes[j] = hitBoxes[j + 1];
                    hitBoxes[j + 1] = entry;
                }
            }
        }
    }
}
