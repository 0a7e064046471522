/*
 * Loads a level for the game screen as a state machine that does one step per call. The first ten
 * calls are a lead-in. The first of them picks a loading animation from the old and new area
 * types, moves MapLoader.pendingMapId into MapLoader.mapId and sets delayTimer; the rest only
 * advance phaseStep. After that, each call runs the one stage selected by tileFlags[0] and then
 * increments it. The stages run from per-level resets through area assets, map tiles, the player
 * and object pools, shared sprites, actor placement and saving, to bounty setup. When tileFlags[0]
 * reaches tileFlags[10], the next call resets phaseStep and related counters, so a later load
 * starts with the lead-in again.
 */
package game;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import unnamed.EventHandler;

/**
 * Holds the per-level state that advanceLoadPhase fills in; most arrays here are rebuilt by one
 * loading stage and read by a later stage of the same load.
 */
public final class GameCanvas extends AnimationData implements EventHandler

{
    private int hitCount = 0;
    /**
     * Bounty state set by stage 7. Slot 0 holds the target value, slot 1 a pass counter, slot 2
     * the bounty table row, and slot 3 a flag that is reset to -1 at the start of every stage 7
     * and set to 1 when a target is chosen. A value of -1 in slots 0 to 2 means there is no
     * bounty.
     */
    private int[] bossState =
    {
        -1, -1, -1, -1
    };
    /**
     * Set to 80 on the first lead-in call of every load.
     */
    private int delayTimer = 0;
    private int maxLives = 5;
    private int elapsedTicks;
    private long animTick = 0L;
    private boolean dirty = false;
    /**
     * Follows bit 8 of doneFlags[159] at stage 0. Stage 3 uses it to size the enemy pool on large
     * maps, and stage 7 requires it before it creates a bounty.
     */
    private boolean musicOn = false;
    private int currentIndex2 = -1;
    private int fadeCounter = 0;
    /**
     * One counter per boss index 0 to 2. Stage 1 passes the current value to GameBoard.setup and
     * then increments it, so each load of the same boss map passes a value one higher; being a
     * byte, it wraps to -128 after 127.
     */
    private byte[] colorRgb =
    {
        0, 0, 0
    };
    /**
     * Ten rows of six values; stage 6 sets every element of a row to -1 when that row's element 5
     * is 0, then calls updateSlots.
     */
    private short[][] slotTable = new short[10][6];
    /**
     * Rows chosen per area in stage 1, one row per frame image in every area branch. Most rows
     * hold three values, but map 46 has a row of five that starts with -1. It is null for ordinary
     * maps and for map 56.
     */
    private int[][] gridData = null;
    /**
     * Element 1 is set to 30 when a load finishes.
     */
    private int[] animationDelays =
    {
        8, 8
    };
    private int actionCount = 0;
    /**
     * Progress bit flags, three entries per MapLoader.moveCost entry. Stage 0 reads bit 8 of entry
     * 159 and bit 0x10 of entry 144, so the array needs at least 160 entries; stage 6 saves it
     * through backupEvent.
     */
    private int[] doneFlags = new int[MapLoader.moveCost.length * 3];
    private int clipX = 0;
    /**
     * When mapIndex is present, stage 3 copies element 0 from defaultStats[7] and computes element
     * 1 from the player kind.
     */
    private int[] goldCounts =
    {
        0, 0
    };
    /**
     * Recomputed in stage 3 as (kind - 1) / 10 with integer division, so kinds 1 to 10 give 0, 11
     * to 20 give 1 and 41 to 50 give 4. Stage 7 uses it as the bounty table row.
     */
    private int difficulty = 3;
    /**
     * When 1, the lead-in treats the load as entering an area of type 1, and stage 1 forces
     * MapLoader.areaType to 1 and then clears mode to 0, so it affects a single load.
     */
    private int mode = 0;
    /**
     * Queued spawn triple for the player. Stage 3 uses it only when all three values are set and
     * no area is selected, and then resets all three to -1.
     */
    private byte queuedItemA = -1;
    private byte queuedItemB = -1;
    private byte queuedItemC = -1;
    /**
     * Nine stats. Stage 0 overwrites all nine with fixed values in the teleport case, and stage 3
     * copies element 7 into goldCounts[0].
     */
    private int[] defaultStats =
    {
        2600, 2600, 2300, 2300, 400, 300, 60, 0, 0
    };
    /**
     * Stat snapshot of nine values. Stage 0 fills it in the teleport case; stage 3 applies
     * elements 0 to 6 and 8 to the player and then sets it back to null.
     */
    private int[] mapIndex = null;
    /**
     * Element 0 is the current loading stage and element 10 is the stage value at which loading
     * ends. Element 0 is incremented after every stage, including values that match no branch.
     */
    private byte[] tileFlags;
    /**
     * Counts lead-in calls up to phaseStepsTotal; the tileFlags stages run only once the two are
     * equal.
     */
    private int phaseStep = 0;
    private int phaseStepsTotal = 10;
    private byte lockFlag = 0;
    /**
     * Element 0 is reloaded from a PNG at stage 0 of each load. If that load throws, the
     * assignment never happens and the previous image stays.
     */
    private Image[] arrowImages = new Image[2];
    /**
     * Set only for maps 54 and 55; cleared at the start of stage 1 and for map 56.
     */
    private Image backgroundImage = null;
    /**
     * Area images named by letter and index, for example /B0.png to /B3.png for map 45. An entry
     * stays null if its PNG fails to load.
     */
    private Image[] frameImages = null;
    /**
     * Shared table of 85 image slots; every GameUtil.loadImages result is assigned back to it.
     * Fixed slots are also written directly: 16 for the map image, 53 to 59 for enemy vision, and
     * 61, which stage 4 clears.
     */
    public static Image[] animations = new Image[85];
    /**
     * Five shorts, recreated at stage 0 and passed to ActorMover.initActorPositions at stage 5.
     */
    private short[] flags;
    private short[][] portalTable;
    private int[][] hitBoxes;
    /**
     * One row of fourteen values, filled with -1 at stage 0 and passed to actor placement at stage
     * 5.
     */
    private short[][] attributeMap;
    /**
     * Element 0 selects how stage 6 plans its route: -1 picks the first open mission, 40 or more
     * names a target of that value minus 40, and any other value is a mission index.
     */
    private byte[] actionFlags =
    {
        -1, -1, -1, -1
    };
    private Particle[] actorGroupsA;
    private Particle[] actorGroupsB;
    private Area[] areas;
    /**
     * Created once and then reused; stage 3 allocates it only when it is null and reinitialises
     * element 0 on every load.
     */
    private Turret[] players = null;
    /**
     * Four values passed to loadBattleImages in stage 3; when element 3 is 4 or less, targeting is
     * turned off for both accessory sprites. The teleport case in stage 0 sets all four to 0.
     */
    public int[] costTable =
    {
        0, -1, 0, -1
    };
    /**
     * Four rows, one per costTable entry. The teleport case replaces them with four rows of five
     * values, and element 1 of each row then feeds both costTable and animTable.
     */
    private byte[][] equipSlots =
    {
        {
            0, 0, 0, 0, 0, 0, 4, 0, 1, 1
        },
        {
            1, 0, 0, 0, 0, 1, 4, 3, 1, 1
        },
        {
            2, 0, 0, 0, 0, 2, 8, 0, 1, 1
        },
        {
            3, 0, 0, 0, 0, 3, 4, 0, 1, 1
        }
    };
    /**
     * Built only in the teleport case. Each row has one entry per group of five values in the
     * matching equipSlots row, taken from element 1 of that group; with five-value rows, every row
     * holds a single 0.
     */
    private byte[][] animTable = null;
    /**
     * Replaced in stage 1 by the frameTables entry for maps 44 to 47; maps 48 to 53 keep whichever
     * table was last set.
     */
    private byte[][] frameTable =
    {
        {
            0, 1, 2, 3
        },
        {
            0, 2, 3, 5
        },
        {
            0, 4, 7, 8, 9, 12
        },
        {
            0, 5
        }
    };
    /**
     * Object pools built in stages 3 and 4. Every slot is filled with a new object, so once its
     * stage has run none of these arrays holds null.
     */
    private Effect[] actorTypes;
    private Counter[] bouncers;
    private Physics[] crawlers;
    private Enemy[] effects;
    /**
     * Cleared at the start of stage 1 and set there only for maps 54 to 56; stage 5 uses it to
     * choose the boss instead of the player as the actor to place.
     */
    private GameBoard[] bosses;
    private Unit[] projectiles;
    private Chaser[] accessorySprites;
    private Frame[] bullets;
    /**
     * Mission slots. Stage 7 treats rarity 127 as a bounty and rarity -1 as a free slot; stage 0
     * sizes missionMarks from this array, and stage 6 saves it through archive.
     */
    private Mission[] missions;
    private int[] missionMarks;
    /**
     * Index of the mission slot that holds the bounty. It stays unchanged if stage 7 finds neither
     * a matching slot nor a free one.
     */
    private int agentIndex = -1;
    /**
     * Scratch fields from which stage 7 builds the bounty mission it hands to Mission.set.
     */
    private String missionName = "";
    private String missionDesc = "";
    private byte missionCount;
    private byte missionLevel;
    private byte missionGroup;
    private byte missionIndex;
    private byte missionRange;
    private byte missionTime;
    private byte missionReward;
    private int gameStateCount;
    private int[] clipTable;
    private int[] clipTableAlt;
    /**
     * Record stores written in stage 6: actorStore through writeSave, backupEvent with doneFlags,
     * and archive with the missions.
     */
    private RecordStoreHelper backupEvent;
    private RecordStoreHelper archive;
    public RecordStoreHelper actorStore;

    // Loads the next level, one loading step per call.
    private void advanceLoadPhase()
    {
        // Lead-in: while phaseStep is below phaseStepsTotal, only the first call does any work and
        // the others just count. With the default total of 10, the stages begin on the eleventh
        // call.
        if (phaseStep != phaseStepsTotal)
        {
            if (phaseStep == 0)
            {
                // MapLoader.areaType still holds the previous area at this point. The first test
                // covers mode 1, or a pending map 44 to 53, when the old type is 0 or 2. The
                // second covers leaving type 1 for any other map. For example, type 0 with pending
                // map 45 loads the inward animation; type 1 with pending map 10, or with no
                // pending map (-1), loads the outward one; type 1 with pending map 47 loads
                // neither.
                if ((mode == 1 &&
                     (MapLoader.areaType == 0 || MapLoader.areaType == 2)) ||
                    (MapLoader.pendingMapId >= 44 &&
                     MapLoader.pendingMapId <= 53 &&
                     (MapLoader.areaType == 0 || MapLoader.areaType == 2)))
                {
                    animations = GameUtil.loadImages(animations,
                                                     "loading_animation_in",
                                                     frameSpecs[21]);
                    loadGroupData(16, "loading_data_in", null, 0);
                    // Records whether a transition animation was loaded for this load.
                    dirty = true;
                }
                else if (MapLoader.areaType == 1 &&
                         (MapLoader.pendingMapId < 44 ||
                          MapLoader.pendingMapId > 53))
                {
                    animations = GameUtil.loadImages(animations,
                                                     "loading_animation_out",
                                                     frameSpecs[21]);
                    loadGroupData(16, "loading_data_out", null, 0);
                    dirty = true;
                }
                else
                {
                    dirty = false;
                }

                // A value of -1 means no map is pending, so mapId stays as it is and the same map
                // is loaded again.
                if (MapLoader.pendingMapId != -1)
                {
                    MapLoader.mapId = MapLoader.pendingMapId;
                    MapLoader.pendingMapId = -1;
                }

                delayTimer = 80;
            }

            phaseStep++;
            return;
        }

        // One stage per call until tileFlags[0] catches up with tileFlags[10].
        if (tileFlags[0] != tileFlags[10])
        {
            if (tileFlags[0] == 0)
            {
                // Stage 0 needs missions to be allocated already; the marks array is rebuilt to
                // the same length, and earlier marks are dropped.
                missionMarks = new int[missions.length];
                try
                {
                    arrowImages[0] = Image.createImage("/frame/newfolder/hp.png");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                Effect.effectCounter = 0;
                lockFlag = 0;
                attributeMap = new short[1][14];
                for (int i = 0; i < attributeMap.length; i++)
                {
                    for (int j = 0; j < attributeMap[i].length; j++)
                    {
                        attributeMap[i][j] = -1;
                    }
                }

                flags = new short[5];
                int startX = 4;
                int startY = 48;
                int defaultX = 3;
                int defaultY = 53;
                // Teleport case: bit 8 of doneFlags[159] is set and bit 0x10 of doneFlags[144] is
                // clear.
                boolean teleport = (doneFlags[159] & 8) != 0 &&
                                   (doneFlags[144] & 0x10) == 0;
                if (teleport)
                {
                    // These fixed stats go into both defaultStats and mapIndex. Stage 3 then
                    // applies them to the player, so element 6 sets the player kind to 1 and
                    // element 8 sets the slot to 0.
                    int[] data =
                    {
                        100, 100, 100, 100, 5, 5, 1, 0, 0
                    };

                    mapIndex = new int[data.length];
                    for (int i = 0; i < data.length; i++)
                    {
                        defaultStats[i] = mapIndex[i] = data[i];
                    }

                    // Each replacement row has five values whose element 1 is 0, so costTable and
                    // animTable both end up all zeros.
                    equipSlots = new byte[][]
                    {
                        {
                            0, 0, 0, 1, 0
                        },
                        {
                            1, 0, 0, 1, 0
                        },
                        {
                            2, 0, 0, 1, 0
                        },
                        {
                            3, 0, 0, 1, 0
                        },
                    };
                    for (int i = 0; i < costTable.length; i++)
                    {
                        costTable[i] = equipSlots[i][1];
                    }

                    animTable = new byte[4][];
                    for (int i = 0; i < equipSlots.length; i++)
                    {
                        animTable[i] = new byte[equipSlots[i].length / 5];
                        for (int j = 0; j < animTable[i].length; j++)
                        {
                            animTable[i][j] = equipSlots[i][j * 5 + 1];
                        }
                    }
                }

                // musicOn depends only on bit 8 of doneFlags[159], so it can be true outside the
                // teleport case when bit 0x10 of doneFlags[144] is set.
                if ((doneFlags[159] & 8) != 0)
                {
                    musicOn = true;
                }
                else
                {
                    musicOn = false;
                }
            }
            else if (tileFlags[0] == 1)
            {
                // Stage 1, area assets. Boss data from the previous map is dropped first, so
                // bosses is non-null after this stage only for maps 54 to 56.
                backgroundImage = null;
                bosses = null;
                prepareGroup(5);
                releaseGroup(15);
                // Maps 44 to 53 share group 25 and always become area type 1. Maps 48 to 53 share
                // one asset set, while 44 to 47 each choose their own letter, frameTable, number
                // of frame images, gridData rows and sound.
                if (MapLoader.mapId >= 44 &&
                    MapLoader.mapId <= 53)
                {
                    frameImages = null;
                    gridData = null;
                    prepareGroup(25);
                    if (MapLoader.mapId >= 48)
                    {
                        animations = GameUtil.loadImages(animations, "E",
                                                         frameSpecs[12]);
                        loadGroupData(25, "E_data", null, 0);
                        frameImages = new Image[1];
                        for (int i = 0; i < frameImages.length; i++)
                        {
                            try
                            {
                                frameImages[i] = Image.createImage(
                                    "/E" + i + ".png");
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        gridData = new int[][]
                        {
                            {
                                0, 80, 111
                            }
                        };
                        SoundManager.play(4);
                    }
                    else if (MapLoader.mapId == 44)
                    {
                        frameTable = frameTables[0];
                        animations = GameUtil.loadImages(animations, "A",
                                                         frameSpecs[12]);
                        loadGroupData(25, "A_data", null, 0);
                        frameImages = new Image[3];
                        for (int i = 0; i < frameImages.length; i++)
                        {
                            try
                            {
                                frameImages[i] = Image.createImage(
                                    "/A" + i + ".png");
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        gridData = new int[][]
                        {
                            {
                                0, 80, 201
                            },
                            {
                                0, 66, 170
                            },
                            {
                                0, 64, 0
                            }
                        };
                        SoundManager.play(0);
                    }
                    else if (MapLoader.mapId == 45)
                    {
                        frameTable = frameTables[1];
                        animations = GameUtil.loadImages(animations, "B",
                                                         frameSpecs[12]);
                        loadGroupData(25, "B_data", null, 0);
                        frameImages = new Image[4];
                        for (int i = 0; i < frameImages.length; i++)
                        {
                            try
                            {
                                frameImages[i] = Image.createImage(
                                    "/B" + i + ".png");
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        gridData = new int[][]
                        {
                            {
                                0, 80, 204
                            },
                            {
                                0, 68, 172
                            },
                            {
                                0, 56, 120
                            },
                            {
                                0, 64, 0
                            }
                        };
                        SoundManager.play(1);
                    }
                    else if (MapLoader.mapId == 46)
                    {
                        frameTable = frameTables[2];
                        animations = GameUtil.loadImages(animations, "C",
                                                         frameSpecs[12]);
                        loadGroupData(25, "C_data", null, 0);
                        frameImages = new Image[4];
                        for (int i = 0; i < frameImages.length; i++)
                        {
                            try
                            {
                                frameImages[i] = Image.createImage(
                                    "/C" + i + ".png");
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // The second row has five values starting with -1 rather than three, so
                        // code that reads gridData cannot assume a fixed row length.
                        gridData = new int[][]
                        {
                            {
                                0, 80, 193
                            },
                            {
                                -1, 0, 184, 310, 184
                            },
                            {
                                0, 80, 163
                            },
                            {
                                0, 64, -6
                            }
                        };
                        SoundManager.play(2);
                    }
                    else if (MapLoader.mapId == 47)
                    {
                        frameTable = frameTables[3];
                        animations = GameUtil.loadImages(animations, "D",
                                                         frameSpecs[12]);
                        loadGroupData(25, "D_data", null, 0);
                        frameImages = new Image[4];
                        for (int i = 0; i < frameImages.length; i++)
                        {
                            try
                            {
                                frameImages[i] = Image.createImage(
                                    "/D" + i + ".png");
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        gridData = new int[][]
                        {
                            {
                                0, 80, 204
                            },
                            {
                                0, 80, 321
                            },
                            {
                                0, 66, 161
                            },
                            {
                                0, 64, 0
                            }
                        };
                        SoundManager.play(3);
                    }
                    MapLoader.areaType = 1;
                }
                else if (MapLoader.mapId >= 54 &&
                         MapLoader.mapId <= 55)
                {
                    frameImages = null;
                    gridData = new int[][]
                    {
                        {
                            0, 120, 320
                        },
                        {
                            0, 120, 160
                        },
                        {
                            0, 120, 0
                        }
                    };
                    MapLoader.areaType = 2;
                    // Map 54 gives 0 and map 55 gives 1, which selects /test_0.png or /test_1.png,
                    // the boss_0 or boss_1 assets, and colorRgb[0] or colorRgb[1].
                    int bossIndex = MapLoader.mapId - 54;
                    try
                    {
                        backgroundImage = Image.createImage(
                            "/test_" + bossIndex + ".png");
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    animations = GameUtil.loadImages(animations,
                                                     "boss_" + bossIndex +
                                                     "_animation",
                                                     frameSpecs[15]);
                    prepareGroup(5);
                    loadGroupData(5, "boss_" + bossIndex + "_data", null, 0);
                    bosses = new GameBoard[1];
                    bosses[0] = new GameBoard();
                    // The counter is read before it is incremented, so the first visit passes 0
                    // and the next visit passes 1.
                    bosses[0].setup(bossIndex, 3, 0, 1, colorRgb[bossIndex]);
                    colorRgb[bossIndex]++;
                    SoundManager.play(5);
                }
                else if (MapLoader.mapId == 56)
                {
                    // Map 56 reuses the boss 2 assets but stays area type 0 with no background,
                    // grid or frame images, and sets up the boss with arguments that differ from
                    // maps 54 and 55.
                    backgroundImage = null;
                    frameImages = null;
                    gridData = null;
                    MapLoader.areaType = 0;
                    animations =
                        GameUtil.loadImages(animations,
                                            "boss_" + 2 +
                                            "_animation",
                                            frameSpecs[15]);
                    prepareGroup(5);
                    loadGroupData(5,
                                  "boss_" + 2 + "_data",
                                  null, 0);
                    bosses = new GameBoard[1];
                    bosses[0] = new GameBoard();
                    bosses[0].setup(2, 9, 6, 1,
                                    colorRgb[2]);
                    colorRgb[2]++;
                    SoundManager.play(5);
                }
                else
                {
                    // Every other map is a plain area with no area images.
                    frameImages = null;
                    gridData = null;
                    MapLoader.areaType = 0;
                    SoundManager.play(6);
                }

                // Comes after the map branches so that it overrides the areaType they set; mode is
                // cleared here.
                if (mode == 1)
                {
                    MapLoader.areaType = 1;
                    mode = 0;
                }

                resetResources();
                // The NPC group loads only once areaType is final, after resetResources.
                if (MapLoader.areaType == 1)
                {
                    prepareGroup(9);
                    loadGroupData(9, "npc_data", null, 0);
                    animations = GameUtil.loadImages(animations,
                                                     "npc_animation",
                                                     frameSpecs[28]);
                }
            }
            else if (tileFlags[0] == 2)
            {
                // Stage 2, map tiles. loadMap runs before MapLoader.mapType is read for the map
                // image, and the image must be in animations[16] before buildCellRects reads it.
                clipX = 1;
                loadLevel("npcs", MapLoader.mapId);
                MapLoader.loadMap(MapLoader.mapId);
                animations[16] = GameUtil.loadImage("map_img",
                    MapLoader.mapType);
                MapLoader.buildTileInfo();
                MapLoader.buildCellRects(animations[16]);
            }
            else if (tileFlags[0] == 3)
            {
                // Stage 3, the player.
                if (players == null)
                {
                    players = new Turret[1];
                    players[0] = new Turret();
                }

                // The spawn source is chosen in priority order: a selected area, then a complete
                // queued triple, then the fixed default (-17, 9, 2). Each source is cleared once
                // it is used, so it applies to one load only.
                if (MapLoader.selectedIndex != -1)
                {
                    int turretKind;
                    // In area type 1, areas of kind -1, 0 or 1 spawn with kind 2; in every other
                    // case the area kind goes through GameUtil.toggleParity.
                    if (MapLoader.areaType == 1)
                    {
                        if (areas[MapLoader.
                               selectedIndex].kind == 1 ||
                            areas[MapLoader.
                            selectedIndex].kind == 0 ||
                            areas[MapLoader.
                            selectedIndex].kind == -1)
                        {
                            turretKind = 2;
                        }
                        else
                        {
                            turretKind = GameUtil.toggleParity(areas[MapLoader.
                                selectedIndex].kind);
                        }
                    }
                    else
                    {
                        turretKind = GameUtil.toggleParity(areas[MapLoader.
                            selectedIndex].kind);
                    }

                    players[0].init(areas[MapLoader.selectedIndex].spawnX,
                                    areas[MapLoader.selectedIndex].spawnY,
                                    turretKind, 12);
                    MapLoader.selectedIndex = -1;
                }
                else if (queuedItemA != -1 &&
                         queuedItemB != -1 &&
                         queuedItemC != -1)
                {
                    players[0].init(queuedItemA, queuedItemB, queuedItemC, 12);
                    queuedItemA = -1;
                    queuedItemB = -1;
                    queuedItemC = -1;
                }
                else
                {
                    players[0].init(-17, 9, 2, 12);
                }

                // mapIndex comes from the stage 0 teleport case and is set to null below, so the
                // snapshot is applied once.
                if (mapIndex != null)
                {
                    players[0].setFrameRect(mapIndex[0],
                                            mapIndex[1],
                                            mapIndex[2],
                                            mapIndex[3],
                                            mapIndex[4],
                                            mapIndex[5]);
                    players[0].kind = (byte) mapIndex[6];
                    players[0].slot = mapIndex[8];
                    goldCounts[0] = defaultStats[7];
                    // goldCounts[1] is computed by a separate formula for each band of ten kinds.
                    // Kind 5 gives 50 * 7 * 5 / 5 = 350, 15 gives 16 * 15 * 7 = 1680, 25 gives 26
                    // * 24 * 9 = 5616, 35 gives 37 * 34 * 10 = 12580, and 45 gives 47 * 46 * 11 =
                    // 23782. A negative kind leaves the value unchanged.
                    if (players[0].kind >= 40)
                    {
                        goldCounts[1] = (players[0].kind + 1 + 1) *
                                              (players[0].kind + 1) * 11;
                    }
                    else if (players[0].kind < 40 &&
                             players[0].kind >= 30)
                    {
                        goldCounts[1] = (players[0].kind + 1 + 1) *
                                              (players[0].kind - 1) * 10;
                    }
                    else if (players[0].kind < 30 &&
                             players[0].kind >= 20)
                    {
                        goldCounts[1] = (players[0].kind + 1) *
                                              (players[0].kind - 1) * 9;
                    }
                    else if (players[0].kind < 20 &&
                             players[0].kind >= 10)
                    {
                        goldCounts[1] = (players[0].kind + 1) * players[0].kind * 7;
                    }
                    else if (players[0].kind < 10 &&
                             players[0].kind >= 0)
                    {
                        goldCounts[1] = 50 *
                                              (players[0].kind + 1 + 1) *
                                              players[0].kind /
                                              players[0].kind;
                    }

                    mapIndex = null;
                    // Both branches load the battle images from costTable. Only this branch then
                    // sets atlasX and atlasW from the player totals, after the images have loaded.
                    loadBattleImages(costTable[0], costTable[1],
                                     costTable[2], costTable[3]);
                    players[0].atlasX = players[0].getTotalA();
                    players[0].atlasW = players[0].getTotalB();
                }
                else
                {
                    loadBattleImages(costTable[0], costTable[1],
                                     costTable[2], costTable[3]);
                }

                // Two accessory sprites start next to the player, using the shape offset row
                // pixelBufB. The x position is the player's pixel x plus half of hitX plus the
                // offset at index 2i. The y position is pixel y minus half of hitY plus the offset
                // at 2i + 1, so sprite 1 uses offsets 2 and 3.
                accessorySprites = new Chaser[2];
                for (int i = 0; i < accessorySprites.length; i++)
                {
                    accessorySprites[i] =
                        new Chaser(0, 0, players[0].pixelX() +
                                   (players[0].hitX >> 1) +
                                   Chaser.shapeOffsets[players[0].pixelBufB][i << 1],
                                   players[0].pixelY() -
                                   (players[0].hitY >> 1) +
                                   Chaser.shapeOffsets[players[0].pixelBufB][(i <<
                                   1) + 1], players[0].pixelBufB);
                }

                if (costTable[3] <= 4)
                {
                    for (int i = 0; i < accessorySprites.length; i++)
                    {
                        accessorySprites[i].targetMode = -1;
                    }
                }

                // Integer division truncates toward zero, so kind 0 also gives 0; kind 45 gives 4,
                // the largest value stage 7 accepts for a bounty.
                difficulty = (players[0].kind - 1) / 10;
                crawlers = new Physics[3];
                for (int i = 0; i < crawlers.length; i++)
                {
                    crawlers[i] = new Physics();
                }

                bouncers = new Counter[1];
                for (int i = 0; i < bouncers.length; i++)
                {
                    bouncers[i] = new Counter();
                }

                // Enemy pool size follows the map area in cells: 20 x 18 = 360 gives 6, 25 x 20 =
                // 500 gives 10, and 30 x 20 = 600 gives 16 when musicOn is set or 48 otherwise.
                if (MapLoader.mapSize[0] * MapLoader.mapSize[1] <= 375)
                {
                    effects = new Enemy[6];
                }
                else if (MapLoader.mapSize[0] * MapLoader.mapSize[1] <= 510)
                {
                    effects = new Enemy[10];
                }
                else
                {
                    effects = musicOn ? new Enemy[16] : new Enemy[48];
                }

                for (int i = 0; i < effects.length; i++)
                {
                    effects[i] = new Enemy();
                }

                bullets = new Frame[40];
                for (int i = 0; i < bullets.length; i++)
                {
                    bullets[i] = new Frame();
                }

                actorTypes = new Effect[40];
                for (int i = 0; i < actorTypes.length; i++)
                {
                    actorTypes[i] = new Effect();
                }

                actorGroupsA = new Particle[40];
                for (int i = 0; i < actorGroupsA.length; i++)
                {
                    actorGroupsA[i] = new Particle();
                }

                actorGroupsB = new Particle[5];
                for (int i = 0; i < actorGroupsB.length; i++)
                {
                    actorGroupsB[i] = new Particle();
                }
            }
            else if (tileFlags[0] == 4)
            {
                // Stage 4, shared sprites.
                if (MapLoader.areaType == 1)
                {
                    animations =
                        GameUtil.loadImages(animations, "npc_self_animation",
                                            frameSpecs[29]);
                    prepareGroup(27);
                    loadGroupData(27, "npc_self_data", null, 0);
                }

                prepareGroup(6);
                // Slot 61 is cleared before the trap set loads. Map 54 shares trap set 1 with maps
                // 16 to 28, while maps 44 to 53, 55 and 56 match no range and load no trap set.
                animations[61] = null;
                if (MapLoader.mapId >= 0 &&
                    MapLoader.mapId <= 15)
                {
                    animations = GameUtil.loadImages(animations, "trap_pic_0",
                                                     frameSpecs[32]);
                    loadGroupData(6, "trap_data_0", null, 0);
                }
                else if ((MapLoader.mapId >= 16 &&
                          MapLoader.mapId <= 28) ||
                         MapLoader.mapId == 54)
                {
                    animations = GameUtil.loadImages(animations, "trap_pic_1",
                                                     frameSpecs[32]);
                    loadGroupData(6, "trap_data_1", null, 0);
                }
                else if (MapLoader.mapId >= 29 &&
                         MapLoader.mapId <= 35)
                {
                    animations = GameUtil.loadImages(animations, "trap_pic_2",
                                                     frameSpecs[32]);
                    loadGroupData(6, "trap_data_2", null, 0);
                }
                else if (MapLoader.mapId >= 36 &&
                         MapLoader.mapId <= 43)
                {
                    animations = GameUtil.loadImages(animations, "trap_pic_3",
                                                     frameSpecs[32]);
                    loadGroupData(6, "trap_data_3", null, 0);
                }

                animations = GameUtil.loadImages(animations, "vision_animation",
                                                 frameSpecs[13]);
                loadGroupData(7, "vision_data", null, 0);
                animations = GameUtil.loadImages(animations, "bullet_animation",
                                                 frameSpecs[14]);
                loadGroupData(17, "bullet_data", null, 0);
                animations = GameUtil.loadImages(animations, "item_animation",
                                                 frameSpecs[22]);
                loadGroupData(15, "item_data", null, 0);
                animations = GameUtil.loadImages(animations, "shadow_animation",
                                                 frameSpecs[23]);
                loadGroupData(20, "shadow_data", null, 0);
                animations = GameUtil.loadImages(animations, "mix_animation",
                                                 frameSpecs[24]);
                loadGroupData(21, "mix_data", null, 0);

                // Enemy vision images go into fixed slots 53 to 59 only outside area type 1; in
                // type 1 those slots keep whatever they held.
                if (MapLoader.areaType != 1)
                {
                    animations[53] = GameUtil.loadImage("enemy_vision_0", 0);
                    animations[54] = GameUtil.loadImage("enemy_vision_1", 0);
                    animations[55] = GameUtil.loadImage("enemy_vision_2", 0);
                    animations[56] = GameUtil.loadImage("enemy_vision_3", 0);
                    animations[57] = GameUtil.loadImage("enemy_vision_4", 0);
                    animations[58] = GameUtil.loadImage("enemy_vision_5", 0);
                    animations[59] = GameUtil.loadImage("enemy_vision_6", 0);
                }

                // Unit.actionStates is static and runs in parallel to projectiles: both have 50
                // entries and every state starts at -1.
                projectiles = new Unit[50];
                Unit.actionStates = new byte[50];
                for (int i = 0; i < projectiles.length; i++)
                {
                    projectiles[i] = new Unit();
                    Unit.actionStates[i] = -1;
                }

                animations = GameUtil.loadImages(animations, "number_animation",
                                                 frameSpecs[20]);
                loadGroupData(29, "number_data", null, 0);
            }
            else if (tileFlags[0] == 5)
            {
                // Stage 5, placement. When a boss was set up in stage 1, the boss is placed
                // instead of the player, using the same attribute map, map size and flags.
                if (bosses != null)
                {
                    ActorMover.initActorPositions(1, 5, 0, bosses[0],
                                                  attributeMap,
                                                  MapLoader.mapSize, flags);
                }
                else
                {
                    ActorMover.initActorPositions(1, 4, 0, players[0],
                                                  attributeMap,
                                                  MapLoader.mapSize, flags);
                }

                // Event frames load before the sprite lists are built, and the tile grid is built
                // last from portalTable.
                loadFrames("event", MapLoader.mapId);
                buildSpriteLists();
                MapLoader.buildTileGrid(portalTable);
            }
            else if (tileFlags[0] == 6)
            {
                // Stage 6, saving and routes. Actors, doneFlags and missions are written before
                // this stage changes slotTable or plans routes.
                writeSave(actorStore);
                writeInts(backupEvent, doneFlags);
                serializeTasks(missions, archive);
                // A row whose element 5 is 0 is overwritten entirely with -1; for example {3, 1,
                // 0, 2, 0, 0} becomes six values of -1. Other rows are kept.
                for (int i = 0; i < slotTable.length; i++)
                {
                    if (slotTable[i][5] == 0)
                    {
                        for (int j = 0; j < slotTable[i].length; j++)
                        {
                            slotTable[i][j] = -1;
                        }
                    }
                }

                updateSlots();
                // Route target from actionFlags[0]. A value of -1 picks the first incomplete
                // mission whose rarity is neither -1 nor 127. A value of 40 or above targets that
                // value minus 40, so 43 targets 3. Any other value indexes missions and uses the
                // mission's progress if it is complete, or its tier otherwise.
                if (actionFlags[0] == -1)
                {
                    for (int i = 0; i < missions.length; i++)
                    {
                        if (missions[i].rarity != 127 &&
                            missions[i].rarity != -1 &&
                            !missions[i].isComplete())
                        {
                            planRoute(actionFlags, MapLoader.mapId, missions[i].tier, i);
                            break;
                        }
                    }
                }
                else if (actionFlags[0] >= 40)
                {
                    planRoute(actionFlags, MapLoader.mapId, actionFlags[0] - 40,
                              actionFlags[0]);
                }
                else if (missions[actionFlags[0]].isComplete())
                {
                    planRoute(actionFlags, MapLoader.mapId, missions[actionFlags[0]].progress,
                              actionFlags[0]);
                }
                else
                {
                    planRoute(actionFlags, MapLoader.mapId, missions[actionFlags[0]].tier,
                              actionFlags[0]);
                }

                // After that choice, the first incomplete mission with a rarity other than -1 and
                // cost 5 gets planPath and a further planRoute call.
                for (int i = 0; i < missions.length; i++)
                {
                    if (missions[i].rarity != -1 &&
                        !missions[i].isComplete() &&
                        missions[i].cost == 5)
                    {
                        planPath(MapLoader.mapId, missions[i]);
                        planRoute(actionFlags, MapLoader.mapId, missions[i].tier, i);
                        break;
                    }
                }
            }
            else if (tileFlags[0] == 7)
            {
                // Stage 7, bounty. The flag in slot 3 starts every pass at -1.
                bossState[3] = -1;
                // Bounty table: four values per difficulty step.
                int[] arr =
                {
                    14, 7, 7, 3, 14, 7, 7, 3, 33, 17, 7, 4, 24, 7, 7, 8, 41, 17, 10, 8
                };
                // With no target yet, an existing bounty mission (rarity 127) supplies one: its
                // tier becomes the target, the counter is set to 10, and slot 2 becomes the first
                // row whose first value equals that tier. Tier 33 gives row 2. Tier 14 gives row
                // 0, because row 1 also starts with 14 but the search never reaches it. A tier
                // that matches no row leaves slot 2 unchanged.
                if (bossState[0] == -1)
                {
                    for (int i = 0; i < missions.length; i++)
                    {
                        if (missions[i].rarity == 127)
                        {
                            bossState[3] = 1;
                            bossState[0] = missions[i].tier;
                            bossState[1] = 10;
                            for (int j = 0; j < arr.length / 4; j++)
                            {
                                if (bossState[0] == arr[(j << 2)])
                                {
                                    bossState[2] = j;
                                    break;
                                }
                            }

                            break;
                        }
                    }
                }

                // Still no target: the counter advances only while the player kind is above 10, so
                // starting from -1 it takes eleven such passes to reach 10.
                if (bossState[0] == -1)
                {
                    if (players[0].kind > 10)
                    {
                        bossState[1]++;
                    }

                    if (bossState[1] == 10)
                    {
                        // A difficulty of at most 4 keeps difficulty * 4 + 3 inside the 20-value
                        // table. The new bounty takes its target and count from the first value of
                        // the row and clipTableAlt[0] from the fourth; difficulty 2 gives target
                        // 33, count 33 and 4.
                        if (difficulty <= 4 &&
                            musicOn)
                        {
                            bossState[3] = 1;
                            bossState[2] = difficulty;
                            bossState[0] = arr[bossState[2] << 2];
                            missionGroup = 127;
                            missionIndex = 0;
                            missionLevel = 6;
                            missionCount = (byte) arr[difficulty << 2];
                            missionRange = (byte) MapLoader.mapId;
                            missionTime = -1;
                            missionReward = 0;
                            missionName = "\u8d4f\u91d1\u730e\u4eba";
                            missionDesc = "\u60ac\u8d4f\u76ee\u6807\u51fa\u73b0\u4e86\uff0c\u6740\u6b7b\u4ed6\u53ef\u83b7\u5f97\u6750\u6599\u5956\u52b1";
                            gameStateCount = 0;
                            clipTable = new int[2];
                            clipTable[0] = 0;
                            clipTable[1] = 0;
                            clipTableAlt = new int[5];
                            for (int i = 0; i < clipTableAlt.length; i++)
                            {
                                clipTableAlt[i] = 0;
                            }

                            clipTableAlt[0] = arr[(difficulty << 2) + 3];
                            clipTableAlt[1] = 1;
                            // An existing mission with the bounty group and level 0 is reused;
                            // otherwise the bounty is written into the first free slot (rarity
                            // -1). If there is no free slot, nothing is written and agentIndex
                            // keeps its old value.
                            boolean sameid = false;
                            for (int j = 0; j < missions.length;
                                 j++)
                            {
                                if (missions[j].rarity ==
                                    missionGroup &&
                                    missions[j].level ==
                                    missionIndex)
                                {
                                    agentIndex = j;
                                    sameid = true;
                                    break;
                                }
                            }

                            if (!sameid)
                            {
                                for (int j = 0; j < missions.length;
                                     j++)
                                {
                                    if (missions[j].rarity == -1)
                                    {
                                        missions[j].set(missionName, missionDesc,
                                            missionCount,
                                            missionLevel, missionGroup,
                                            missionIndex,
                                            missionRange, missionTime,
                                            missionReward,
                                            gameStateCount,
                                            clipTable,
                                            clipTableAlt);
                                        agentIndex = j;
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Bounty conditions not met: target, counter and row all return to -1,
                            // so the counter starts over.
                            bossState[0] = -1;
                            bossState[1] = -1;
                            bossState[2] = -1;
                        }

                        // Receives the row index, which is -1 when no bounty was created on this
                        // pass.
                        applyPending(arr, bossState[2]);
                    }
                }
                else
                {
                    // Once a target is set, applyPending runs with its row on every stage 7 pass.
                    applyPending(arr, bossState[2]);
                }
            }

            // Incremented after every stage, so the next call runs the next stage; values that
            // match no branch are simply skipped.
            tileFlags[0]++;
        }
        else
        {
            // Loading is done: these counters restart so the next load begins with a fresh
            // ten-call lead-in, while tileFlags[0] is left unchanged here.
            fadeCounter = 0;
            hitBoxes = null;
            animationDelays[1] = 30;
            phaseStep = 0;
            phaseStepsTotal = 10;
        }
    }

}
