/*
 * Loads one map's objects and warps from a resource that packs several maps, then files them into
 * the monster, static, moving and item pools and builds a table of target tiles. Each frame it
 * moves the first player (warp entry, turning, stepping), picks player and boss animations through
 * setAnimation, and reacts to one-shot animations reaching their last frame. State is shared
 * through the actor arrays, the flags, eventState and triggers arrays, and static MapLoader
 * fields. loadMapObjects must run before initMapObjects, and the monster slots must already exist
 * before initMapObjects runs.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;
import unnamed.EventHandler;

public final class GameCanvas extends GameData implements EventHandler {
    /**
     * Advanced one step at a time by nextStage; checkSpriteEnd sets it to -1 when a watched sprite
     * finishes.
     */
    private int stage = 0;
    private int stageTimer = 0;
    private int pendingEvent = -1;
    private int counter = 0;
    public static ActorMover renderer;
    /**
     * Entering a warp sets transition[1] to 21.
     */
    private int[] transition = {8, 8};
    private int pendingState = 0;
    private int monsterLevel = 3;
    /**
     * Entering a warp sets flags[0] to 0 and flags[10] to 15.
     */
    private byte[] flags;
    private int warpTimer = 0;
    /**
     * Entering a warp sets eventState[0] to -1 and eventState[1] to 0.
     */
    public byte[] eventState;
    /**
     * Built by initMapObjects, with one row for each type 6 or type 9 object whose target tile x
     * is not -1.
     */
    private short[][] targetTable;
    private int[][] drawList;
    private Camera camera = new Camera();
    /**
     * bossWaitTrigger polls triggers[4]; a value of 1 is consumed once and reset to -1.
     */
    private byte[] triggers = {-1, 0, 0, -1, -1, 0, 5};
    private Overlay[] overlays;
    private MapObject[] mapObjects;
    private MapObject[] items;
    /**
     * Filled with blank objects by loadMapObjects, so every slot is non-null before initMapObjects
     * writes into it.
     */
    private MapObject[] movingObjects;
    private MapObject[] staticObjects;
    private Warp[] warps;
    private Player[] players = null;
    private Monster[] monsters;
    private Boss[] bosses;
    private Projectile[] projectiles;
    private Effect[] effects;

    /**
     * Plays animation 0 on boss 0 in group 5, state 3, which plays once. It freezes player 0 for
     * 30 and sets pendingState to 8 only on the call where counters[9] equals startTime + 12
     * exactly; if the counter passes that value without landing on it, nothing fires.
     */
    private void bossRoar(Boss[] list, int startTime) {
        setAnimation(list, 0, 5, 3, 0);
        if (list[0].counters[9] == startTime + 12) {
            players[0].freezeTimer = 30;
            pendingState = 8;
        }
    }

    /**
     * Loops animation 3 on the boss. On the tick startTime + 5 it fires one attack at player 0's
     * pixel position with 3/2 of the boss speed in integer math, so speed 4 gives 6 and speed 5
     * gives 7. Every call moves the boss down by 50 offset units.
     */
    private void bossDescend(Boss[] list, int startTime) {
        setAnimation(list, 0, 5, 1, 3);
        if (list[0].counters[9] == startTime + 5) {
            renderer.launchAttack(overlays, players[0], players[0].direction, movingObjects, list[0].speed * 3 / 2,
                    (byte) 4, -1, players[0].pixelX(), players[0].pixelY());
        }
        list[0].offsetY += 50;
        list[0].normalizePosition((byte) 24, (byte) 24);
        // below the bottom of the map: wrap back to the top
        if (list[0].tileY >= MapLoader.mapSize[1] + 10) {
            list[0].tileY = 0;
            list[0].counters[5]++;
        }
        // Once the boss is back at row 8 or below after a wrap, counters[19] is raised. Clearing
        // counters[5] makes this happen only once per wrap.
        if (list[0].tileY >= 8 && list[0].counters[5] > 0) {
            list[0].counters[19]++;
            list[0].counters[5] = 0;
        }
    }

    /**
     * Shows animation 2 as a one-shot. On the tick startTime + 10 it raises event 4, then waits on
     * later calls until triggers[4] becomes 1.
     */
    private void bossWaitTrigger(Boss[] list, int startTime) {
        setAnimation(list, 0, 5, 3, 2);
        if (list[0].counters[9] == startTime + 10) {
            triggerEvent(4);
        }
        if (triggers[4] == 1) {
            // Consuming the trigger sets the boss timer to 50, raises counters[19], sets
            // counters[24] to 3 and zeroes counters[9]. Zeroing counters[9] restarts the time base
            // that the startTime comparisons use.
            list[0].timer = 50;
            triggers[4] = -1;
            list[0].counters[19]++;
            list[0].counters[24] = 3;
            list[0].counters[9] = 0;
        }
    }

    /**
     * Does nothing while player 0 is inactive (state -1).
     */
    private void updatePlayer(byte[] input, byte inputFlags) {
        if (players[0].state != -1) {
            // entering a warp in the direction it faces
            for (int i = 0; i < warps.length; i++) {
                // A warp is taken when it is active, has a direction, its 24x24 box overlaps the
                // player's, and the player is pushing in the warp's direction. The loop does not
                // stop at the first match, so if several warps match, the last one's target is
                // kept.
                if (warps[i].state != -1 && warps[i].direction != -1
                        && GameUtil.rectsIntersect(warps[i].pixelX(), warps[i].pixelY(), 24, 24, players[0].pixelX(),
                                players[0].pixelY(), 24, 24)
                        && warps[i].direction == players[0].nextDirection) {
                    MapLoader.targetMap = warps[i].targetMap;
                    MapLoader.targetEntry = warps[i].targetEntry;
                    flags[0] = 0;
                    flags[10] = 15;
                    warpTimer = 0;
                    transition[1] = 21;
                    eventState[0] = -1;
                    eventState[1] = 0;
                }
            }
            // In view mode 0, a new direction first turns the player in place. It resets
            // counters[4], runs one update with the final flag set to true, and returns so the
            // player gets no second update this frame.
            if (players[0].nextDirection != players[0].direction && players[0].nextDirection != -1
                    && MapLoader.viewMode == 0) {
                players[0].direction = players[0].nextDirection;
                players[0].counters[4] = 0;
                players[0].update(MapLoader.tileData, MapLoader.tileAttributes, MapLoader.layerData, input,
                        inputFlags, MapLoader.tileProperties, targetTable, MapLoader.mapSize, drawList, players, 0,
                        players, monsters, projectiles, bosses, movingObjects, staticObjects, overlays, camera, 4,
                        true);
                return;
            }
            if (players[0].nextDirection != -1) {
                // In view mode 1 only a reversal turns the player at once. Any other pushed
                // direction leaves the facing as it is and updates with the flag false.
                if (MapLoader.viewMode == 1
                        && players[0].direction == GameUtil.oppositeDirection(players[0].nextDirection)) {
                    players[0].counters[4] = 0;
                    players[0].direction = players[0].nextDirection;
                }
                players[0].update(MapLoader.tileData, MapLoader.tileAttributes, MapLoader.layerData, input,
                        inputFlags, MapLoader.tileProperties, targetTable, MapLoader.mapSize, drawList, players, 0,
                        players, monsters, projectiles, bosses, movingObjects, staticObjects, overlays, camera, 4,
                        false);
            }
        }
    }

    /**
     * The view mode chooses between two tables, each made of blocks of four entries indexed by
     * base + direction. The checks run in priority order: an explicit animation in counters[28],
     * then counters[16] differing from counters[6], then counters[15], then hurt, then
     * counters[4], then idle, then moving.
     */
    private void updatePlayerAnimations(Player[] list) {
        short[] animTable;
        if (MapLoader.viewMode == 1) {
            animTable = Player.altAnimTable;
        } else {
            animTable = Player.animTable;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i].state != -1) {
                if (list[i].counters[28] != -1) {
                    // The row index is counters[28] * 4 + direction, and the state comes from
                    // counters[29]. For example, counters[28] = 2 with direction 3 reads entry 11.
                    short animId = animTable[(list[i].counters[28] << 2) + list[i].direction];
                    setAnimation(list, i, 4, list[i].counters[29], animId);
                } else if (list[i].counters[16] != list[i].counters[6]) {
                    setAnimation(list, i, 4, 5, animTable[20 + list[i].direction]);
                    list[i].counters[4] = 0;
                } else if (list[i].counters[15] != 0) {
                    setAnimation(list, i, 4, 4, animTable[20 + list[i].direction]);
                } else if (list[i].hurtTimer > 0) {
                    setAnimation(list, i, 4, 8, animTable[12 + list[i].direction]);
                } else if (list[i].counters[4] != 0) {
                    // Only the value 1 picks a new animation; any other non-zero value keeps the
                    // current one.
                    if (list[i].counters[4] == 1) {
                        short animId;
                        if (list[i].holding != 0) {
                            animId = animTable[28 + list[i].direction];
                        } else {
                            animId = animTable[4 + list[i].direction];
                        }
                        setAnimation(list, i, 4, 3, animId);
                    }
                } else if (list[i].nextDirection == -1) {
                    // No pushed direction selects block 24, played in state 0, which loops.
                    setAnimation(list, i, 4, 0, animTable[24 + list[i].direction]);
                } else {
                    short animId;
                    if (list[0].moveMode == 0) {
                        animId = animTable[0 + list[i].direction];
                    } else {
                        animId = animTable[16 + list[i].direction];
                    }
                    setAnimation(list, i, 4, 1, animId);
                }
            }
        }
    }

    private void nextStage() {
        stage++;
        stageTimer = 0;
    }

    /**
     * Only play-once sprites (mode 0) are checked, and only on their last frame.
     */
    private void checkSpriteEnd(Sprite sprite, int index, int animId) {
        switch (sprite.playMode) {
            case 0:
                if (sprite.frame == sprite.frameCount - 1) {
                    // The else-if lets only one stage step happen per call. Stage 0 moves to 1,
                    // and the stage 2 test is then skipped.
                    if (stage == 0) {
                        nextStage();
                    } else if (stage == 2) {
                        nextStage();
                    }
                    // A finished sprite whose animId equals the given one ends the sequence and
                    // overrides any step just taken.
                    if (animId == sprite.animId) {
                        stage = -1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Acts only when a play-once animation (mode 0) is on its last frame. Group 4 entries must be
     * Player objects and group 7 entries must be Effect objects; otherwise the casts throw
     * ClassCastException.
     */
    private void checkAnimationEnd(Actor[] actors, int index, int group) {
        switch (actors[index].playMode) {
            case 0:
                if (actors[index].frame == actors[index].frameCount - 1) {
                    if (group == 4) {
                        // For players, animations 24 and above clear the hurt state by setting
                        // hurtTimer to -1; all other player animations are left alone.
                        if (actors[index].animId >= 24) {
                            ((Player) actors[index]).hurtTimer = -1;
                            return;
                        }
                        break;
                    }
                    if (group != 3 && group == 7) {
                        // When a kind 28 effect ends, it clears player 0's counters[15] and
                        // retires every effect whose animId lies between 23 and 49, inclusive.
                        if (((Effect) actors[index]).kind == 28) {
                            players[0].counters[15] = 0;
                            for (int i = 0; i < effects.length; i++) {
                                if (effects[i].animId >= 23 && effects[i].animId <= 49) {
                                    effects[i].state = -1;
                                }
                            }
                        }
                        // While boss 0 is in phase 1, a kind 5 effect ending animation 8 spawns a
                        // follow-up effect at the same pixel position.
                        if (bosses != null && bosses[0].phase == 1 && actors[index].animId == 8
                                && ((Effect) actors[index]).kind == 5) {
                            ActorMover.spawnEffect(effects, 0, 0, actors[index].pixelX(), actors[index].pixelY(), 0,
                                    0, 0, 48, 0, 9, 0, 5, 0, 0, 5);
                        }
                        // Every finished group 7 effect is retired here, after any follow-up has
                        // been spawned.
                        actors[index].state = -1;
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
        if (actors[index].state != state && actors[index].state != -1) {
            actors[index].state = (short) state;
            actors[index].frame = 0;
            actors[index].frameTimer = 0;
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
                        actors[index].animId = (short) animId;
                        break outer;
                    case 3:
                    case 5:
                        actors[index].playMode = 0;
                        actors[index].animId = (short) animId;
                        break outer;
                    case 4:
                        actors[index].playMode = 1;
                        actors[index].animId = (short) animId;
                        break outer;
                    case 7:
                        actors[index].playMode = 2;
                        actors[index].animId = (short) animId;
                        break outer;
                    case 8:
                        actors[index].playMode = 0;
                        actors[index].animId = (short) animId;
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
                        actors[index].animId = (short) animId;
                        return;
                    case 3:
                    case 4:
                        actors[index].playMode = 0;
                        actors[index].animId = (short) animId;
                        return;
                    case 5:
                    case 6:
                        actors[index].playMode = 1;
                        actors[index].animId = (short) animId;
                        return;
                    case 7:
                        actors[index].playMode = 2;
                        actors[index].animId = (short) animId;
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
                        actors[index].animId = (short) animId;
                        break outer;
                    case 3:
                        actors[index].playMode = 0;
                        actors[index].animId = (short) animId;
                        break outer;
                    case 7:
                        actors[index].playMode = 2;
                        actors[index].animId = (short) animId;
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
            mapObjects = new MapObject[stream.readShort()];
            int[] typeCounts = new int[5];
            for (int i = 0; i < mapObjects.length; i++) {
                mapObjects[i] = new MapObject();
                // Each object record holds an ignored short, a type byte, an ignored byte, the
                // tile x and tile y bytes, a short length followed by that many data bytes, and
                // then 4 trailing bytes that are skipped.
                stream.readShort();
                mapObjects[i].state = 1;
                mapObjects[i].type = stream.readByte();
                stream.readByte();
                mapObjects[i].tileX = (short) stream.readByte();
                mapObjects[i].tileY = (short) stream.readByte();
                mapObjects[i].offsetX = 0;
                mapObjects[i].offsetY = 0;
                mapObjects[i].depth = 24;
                short dataLength;
                byte[] data = new byte[dataLength = stream.readShort()];
                for (int j = 0; j < dataLength; j++) {
                    data[j] = stream.readByte();
                }
                // data[0] is always read, so every record needs at least one data byte. Types 6
                // and 9 read up to data[4], and type 25 reads data[2].
                mapObjects[i].kind = data[0];
                switch (mapObjects[i].type) {
                    case 3:
                        mapObjects[i].direction = data[1];
                        // typeCounts[0] counts type 25, [1] type 3, [2] type 6, [3] type 9 and [4]
                        // type 23.
                        typeCounts[1]++;
                        break;
                    case 6:
                        mapObjects[i].param = data[1];
                        mapObjects[i].targetTileX = data[2];
                        mapObjects[i].targetTileY = data[3];
                        mapObjects[i].playMode = data[4];
                        typeCounts[2]++;
                        break;
                    case 9:
                        mapObjects[i].param = data[1];
                        mapObjects[i].targetTileX = data[2];
                        mapObjects[i].targetTileY = data[3];
                        mapObjects[i].playMode = data[4];
                        typeCounts[3]++;
                        break;
                    case 23:
                        typeCounts[4]++;
                        break;
                    case 25:
                        mapObjects[i].value = data[2];
                        typeCounts[0]++;
                        break;
                    default:
                        break;
                }
                stream.skip(4L);
            }
            items = new MapObject[typeCounts[0]];
            movingObjects = new MapObject[typeCounts[3]];
            movingObjects = new MapObject[100];
            staticObjects = new MapObject[50];
            for (int i = 0; i < movingObjects.length; i++) {
                movingObjects[i] = new MapObject();
            }
            for (int i = 0; i < staticObjects.length; i++) {
                staticObjects[i] = new MapObject();
            }
            // Two bytes come between the object block and the warp count. Each warp record is 8
            // bytes long.
            stream.skip(2L);
            short warpCount = stream.readShort();
            warps = new Warp[warpCount];
            for (int i = 0; i < warpCount; i++) {
                warps[i] = new Warp();
                warps[i].state = 0;
                warps[i].tileX = (short) stream.readByte();
                warps[i].tileY = (short) stream.readByte();
                warps[i].offsetX = 0;
                warps[i].offsetY = 0;
                // Direction is stored plus one in the file, so a 0 there becomes -1, which
                // updatePlayer treats as a warp that cannot be entered.
                warps[i].direction = (short) (stream.readByte() - 1);
                warps[i].animId = (short) (4 + warps[i].direction);
                warps[i].playMode = 1;
                // Directions 2 and 3 get a faster frame delay of 2 and depth 20; directions 0 and
                // 1 get delay 4 and depth 22.
                if (warps[i].direction >= 2) {
                    warps[i].frameDelay = 2;
                    warps[i].depth = 20;
                } else {
                    warps[i].frameDelay = 4;
                    warps[i].depth = 22;
                }
                warps[i].targetMap = stream.readByte();
                warps[i].targetEntry = stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
                warps[i].posX = 24;
                warps[i].posY = 24;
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
        for (int i = 0; i < mapObjects.length; i++) {
            switch (mapObjects[i].type) {
                case 3:
                    // Type 3 objects spawn a monster only in view mode 0, into the first free slot
                    // (state -1). If no slot is free, the object is dropped.
                    if (MapLoader.viewMode == 0) {
                        for (int j = 0; j < monsters.length; j++) {
                            if (monsters[j].state == -1) {
                                monsters[j].spawn(mapObjects[i].kind, mapObjects[i].tileX, mapObjects[i].tileY,
                                        mapObjects[i].direction, monsterLevel);
                                break;
                            }
                        }
                    }
                    break;
                case 6:
                    // Kinds are folded into a range-local animation: kind 2 stays 2, kind 7 gives
                    // 3, kind 15 gives 2, and kind 30 gives 5.
                    if (mapObjects[i].kind < 4) {
                        mapObjects[i].animId = (short) mapObjects[i].kind;
                    } else if (mapObjects[i].kind < 13) {
                        mapObjects[i].animId = (short) (mapObjects[i].kind - 4);
                    } else if (mapObjects[i].kind < 25) {
                        mapObjects[i].animId = (short) (mapObjects[i].kind - 13);
                    } else {
                        mapObjects[i].animId = (short) (mapObjects[i].kind - 25);
                    }
                    // Pixel position is 24 times the target tile, so target tile 3 becomes 72.
                    // startX and startY remember this spot.
                    mapObjects[i].posX = (short) (24 * mapObjects[i].targetTileX);
                    mapObjects[i].posY = (short) (24 * mapObjects[i].targetTileY);
                    mapObjects[i].startX = mapObjects[i].posX;
                    mapObjects[i].startY = mapObjects[i].posY;
                    mapObjects[i].nextDirection = -1;
                    mapObjects[i].health = 100;
                    staticObjects[objectCount] = new MapObject();
                    // The slot holds the very same instance as mapObjects[i], so later changes
                    // through either array are visible in both.
                    staticObjects[objectCount] = mapObjects[i];
                    staticObjects[objectCount].setMove(-1, 0, 0, 0, 0);
                    objectCount++;
                    break;
                case 9:
                    // A negative kind maps straight to animation |kind| - 1, so -3 gives 2. Other
                    // kinds read the first column of kindAnims.
                    if (mapObjects[i].kind < 0) {
                        mapObjects[i].animId = (short) (GameUtil.abs(mapObjects[i].kind) - 1);
                    } else {
                        mapObjects[i].animId = (short) MapObject.kindAnims[mapObjects[i].kind][0];
                    }
                    mapObjects[i].posX = (short) (24 * mapObjects[i].targetTileX);
                    mapObjects[i].posY = (short) (24 * mapObjects[i].targetTileY);
                    mapObjects[i].startX = mapObjects[i].posX;
                    mapObjects[i].startY = mapObjects[i].posY;
                    mapObjects[i].nextDirection = -1;
                    // Direction alternates between 2 and 3 according to whether the object's index
                    // is even or odd.
                    mapObjects[i].direction = 2 + i % 2;
                    // Kinds 6 to 8 move at speed 1 and all others at speed 6.
                    if (mapObjects[i].kind >= 6 && mapObjects[i].kind <= 8) {
                        mapObjects[i].speed = 1;
                    } else {
                        mapObjects[i].speed = 6;
                    }
                    mapObjects[i].health = 1;
                    movingObjects[objectCount] = new MapObject();
                    movingObjects[objectCount] = mapObjects[i];
                    movingObjects[objectCount].setMove(-1, 0, 0, 0, 0);
                    objectCount++;
                    break;
                case 25:
                    mapObjects[i].animId = (short) mapObjects[i].kind;
                    mapObjects[i].depth = 24;
                    // Items fill from slot 0; items was sized from the type 25 count in
                    // loadMapObjects, so the two counts must agree.
                    items[itemCount] = new MapObject();
                    items[itemCount] = mapObjects[i];
                    itemCount++;
                    break;
                default:
                    break;
            }
            // This test must match the one in the second loop, or the row count and the filled
            // rows will disagree.
            if ((mapObjects[i].type == 9 || mapObjects[i].type == 6) && mapObjects[i].targetTileX != -1) {
                targetCount++;
            }
        }
        // rows: object index, tile index on the map, target tile x, target tile y
        targetTable = new short[targetCount][4];
        int row = 0;
        for (int i = 0; i < mapObjects.length; i++) {
            if ((mapObjects[i].type == 9 || mapObjects[i].type == 6) && mapObjects[i].targetTileX != -1) {
                targetTable[row][0] = (short) i;
                // The tile index is row-major, tileY * width + tileX. On a map 20 wide, tile (5,
                // 3) gives 65.
                targetTable[row][1] = (short) (mapObjects[i].tileY * MapLoader.mapSize[0] + mapObjects[i].tileX);
                targetTable[row][2] = (short) mapObjects[i].targetTileX;
                targetTable[row][3] = (short) mapObjects[i].targetTileY;
                row++;
            }
        }
    }

    // Bubble sort of the draw list by its fourth column.
    private void sortDrawList() {
        // Sorts in ascending order. Rows are swapped only on a strictly greater key, so rows with
        // equal keys keep their relative order. Rows move by reference, and the cost grows with
        // the square of the list length.
        for (int i = 0; i < drawList.length; i++) {
            for (int j = 0; j < drawList.length - i - 1; j++) {
                if (drawList[j][3] > drawList[j + 1][3]) {
                    int[] entry = drawList[j];
                    drawList[j] = drawList[j + 1];
                    drawList[j + 1] = entry;
                }
            }
        }
    }
}
