/*
 * Loads a level for the game screen as a state machine that does one step per call. The first ten
 * calls are a lead-in. The first of them picks a loading animation from the old and new area
 * types, moves MapLoader.lastIndex into MapLoader.seed and sets cursorRow; the rest only
 * advance phaseStep. After that, each call runs the one stage selected by phaseQueue[0] and then
 * increments it. The stages run from per-level resets through area assets, map tiles, the player
 * and object pools, shared sprites, actor placement and saving, to bounty setup. When phaseQueue[0]
 * reaches phaseQueue[10], the next call resets phaseStep and related counters, so a later load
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
                // MapLoader.counter still holds the previous area at this point. The first test
                // covers mode 1, or a pending map 44 to 53, when the old type is 0 or 2. The
                // second covers leaving type 1 for any other map. For example, type 0 with pending
                // map 45 loads the inward animation; type 1 with pending map 10, or with no
                // pending map (-1), loads the outward one; type 1 with pending map 47 loads
                // neither.
                if ((mode == 1 &&
                     (MapLoader.counter == 0 || MapLoader.counter == 2)) ||
                    (MapLoader.lastIndex >= 44 &&
                     MapLoader.lastIndex <= 53 &&
                     (MapLoader.counter == 0 || MapLoader.counter == 2)))
                {
                    images = GameUtil.loadImages(images,
                                                     "loading_animation_in",
                                                     frameSpecs[21]);
                    loadData(16, "loading_data_in", null, 0);
                    // Records whether a transition animation was loaded for this load.
                    dirty = true;
                }
                else if (MapLoader.counter == 1 &&
                         (MapLoader.lastIndex < 44 ||
                          MapLoader.lastIndex > 53))
                {
                    images = GameUtil.loadImages(images,
                                                     "loading_animation_out",
                                                     frameSpecs[21]);
                    loadData(16, "loading_data_out", null, 0);
                    dirty = true;
                }
                else
                {
                    dirty = false;
                }

                // A value of -1 means no map is pending, so seed stays as it is and the same map
                // is loaded again.
                if (MapLoader.lastIndex != -1)
                {
                    MapLoader.seed = MapLoader.lastIndex;
                    MapLoader.lastIndex = -1;
                }

                cursorRow = 80;
            }

            phaseStep++;
            return;
        }

        // One stage per call until phaseQueue[0] catches up with phaseQueue[10].
        if (phaseQueue[0] != phaseQueue[10])
        {
            if (phaseQueue[0] == 0)
            {
                // Stage 0 needs missions to be allocated already; the marks array is rebuilt to
                // the same length, and earlier marks are dropped.
                scoreValues = new int[missions.length];
                try
                {
                    arrowImages[0] = Image.createImage("/frame/newfolder/hp.png");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                Effect.effectCounter = 0;
                subState = 0;
                attributeMap = new short[1][14];
                for (int i = 0; i < attributeMap.length; i++)
                {
                    for (int j = 0; j < attributeMap[i].length; j++)
                    {
                        attributeMap[i][j] = -1;
                    }
                }

                itemSlots = new short[5];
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

                    // Each replacement row has five values whose element 1 is 0, so spawnPoint and
                    // layoutRows both end up all zeros.
                    layoutTable = new byte[][]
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
                    for (int i = 0; i < spawnPoint.length; i++)
                    {
                        spawnPoint[i] = layoutTable[i][1];
                    }

                    layoutRows = new byte[4][];
                    for (int i = 0; i < layoutTable.length; i++)
                    {
                        layoutRows[i] = new byte[layoutTable[i].length / 5];
                        for (int j = 0; j < layoutRows[i].length; j++)
                        {
                            layoutRows[i][j] = layoutTable[i][j * 5 + 1];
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
            else if (phaseQueue[0] == 1)
            {
                // Stage 1, area assets. Boss data from the previous map is dropped first, so
                // bosses is non-null after this stage only for maps 54 to 56.
                backgroundImage = null;
                bosses = null;
                prepareGroup(5);
                releaseGroup(15);
                // Maps 44 to 53 share group 25 and always become area type 1. Maps 48 to 53 share
                // one asset set, while 44 to 47 each choose their own letter, patternTable, number
                // of frame images, gridData rows and sound.
                if (MapLoader.seed >= 44 &&
                    MapLoader.seed <= 53)
                {
                    frameImages = null;
                    gridData = null;
                    prepareGroup(25);
                    if (MapLoader.seed >= 48)
                    {
                        images = GameUtil.loadImages(images, "E",
                                                         frameSpecs[12]);
                        loadData(25, "E_data", null, 0);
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
                    else if (MapLoader.seed == 44)
                    {
                        patternTable = frameTables[0];
                        images = GameUtil.loadImages(images, "A",
                                                         frameSpecs[12]);
                        loadData(25, "A_data", null, 0);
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
                    else if (MapLoader.seed == 45)
                    {
                        patternTable = frameTables[1];
                        images = GameUtil.loadImages(images, "B",
                                                         frameSpecs[12]);
                        loadData(25, "B_data", null, 0);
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
                    else if (MapLoader.seed == 46)
                    {
                        patternTable = frameTables[2];
                        images = GameUtil.loadImages(images, "C",
                                                         frameSpecs[12]);
                        loadData(25, "C_data", null, 0);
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
                    else if (MapLoader.seed == 47)
                    {
                        patternTable = frameTables[3];
                        images = GameUtil.loadImages(images, "D",
                                                         frameSpecs[12]);
                        loadData(25, "D_data", null, 0);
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
                    MapLoader.counter = 1;
                }
                else if (MapLoader.seed >= 54 &&
                         MapLoader.seed <= 55)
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
                    MapLoader.counter = 2;
                    // Map 54 gives 0 and map 55 gives 1, which selects /test_0.png or /test_1.png,
                    // the boss_0 or boss_1 assets, and colorRgb[0] or colorRgb[1].
                    int bossIndex = MapLoader.seed - 54;
                    try
                    {
                        backgroundImage = Image.createImage(
                            "/test_" + bossIndex + ".png");
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    images = GameUtil.loadImages(images,
                                                     "boss_" + bossIndex +
                                                     "_animation",
                                                     frameSpecs[15]);
                    prepareGroup(5);
                    loadData(5, "boss_" + bossIndex + "_data", null, 0);
                    bosses = new GameBoard[1];
                    bosses[0] = new GameBoard();
                    // The counter is read before it is incremented, so the first visit passes 0
                    // and the next visit passes 1.
                    bosses[0].setup(bossIndex, 3, 0, 1, colorRgb[bossIndex]);
                    colorRgb[bossIndex]++;
                    SoundManager.play(5);
                }
                else if (MapLoader.seed == 56)
                {
                    // Map 56 reuses the boss 2 assets but stays area type 0 with no background,
                    // grid or frame images, and sets up the boss with arguments that differ from
                    // maps 54 and 55.
                    backgroundImage = null;
                    frameImages = null;
                    gridData = null;
                    MapLoader.counter = 0;
                    images =
                        GameUtil.loadImages(images,
                                            "boss_" + 2 +
                                            "_animation",
                                            frameSpecs[15]);
                    prepareGroup(5);
                    loadData(5,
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
                    MapLoader.counter = 0;
                    SoundManager.play(6);
                }

                // Comes after the map branches so that it overrides the counter they set; mode is
                // cleared here.
                if (mode == 1)
                {
                    MapLoader.counter = 1;
                    mode = 0;
                }

                resetResources();
                // The NPC group loads only once counter is final, after resetResources.
                if (MapLoader.counter == 1)
                {
                    prepareGroup(9);
                    loadData(9, "npc_data", null, 0);
                    images = GameUtil.loadImages(images,
                                                     "npc_animation",
                                                     frameSpecs[28]);
                }
            }
            else if (phaseQueue[0] == 2)
            {
                // Stage 2, map tiles. loadMap runs before MapLoader.mapType is read for the map
                // image, and the image must be in images[16] before buildCellRects reads it.
                clipX = 1;
                loadMapObjects("npcs", MapLoader.seed);
                MapLoader.loadMap(MapLoader.seed);
                images[16] = GameUtil.loadImage("map_img",
                    MapLoader.mapType);
                MapLoader.buildTileInfo();
                MapLoader.buildCellRects(images[16]);
            }
            else if (phaseQueue[0] == 3)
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
                    if (MapLoader.counter == 1)
                    {
                        if (areas[MapLoader.
                               selectedIndex].direction == 1 ||
                            areas[MapLoader.
                            selectedIndex].direction == 0 ||
                            areas[MapLoader.
                            selectedIndex].direction == -1)
                        {
                            turretKind = 2;
                        }
                        else
                        {
                            turretKind = GameUtil.toggleParity(areas[MapLoader.
                                selectedIndex].direction);
                        }
                    }
                    else
                    {
                        turretKind = GameUtil.toggleParity(areas[MapLoader.
                            selectedIndex].direction);
                    }

                    players[0].init(areas[MapLoader.selectedIndex].tileX,
                                    areas[MapLoader.selectedIndex].tileY,
                                    turretKind, 12);
                    MapLoader.selectedIndex = -1;
                }
                else if (queuedItemA != -1 &&
                         flagB != -1 &&
                         flagC != -1)
                {
                    players[0].init(queuedItemA, flagB, flagC, 12);
                    queuedItemA = -1;
                    flagB = -1;
                    flagC = -1;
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
                    players[0].points = mapIndex[8];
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
                    // Both branches load the battle images from spawnPoint. Only this branch then
                    // sets atlasX and atlasW from the player totals, after the images have loaded.
                    loadBattleImages(spawnPoint[0], spawnPoint[1],
                                     spawnPoint[2], spawnPoint[3]);
                    players[0].atlasX = players[0].getTotalA();
                    players[0].atlasW = players[0].getTotalB();
                }
                else
                {
                    loadBattleImages(spawnPoint[0], spawnPoint[1],
                                     spawnPoint[2], spawnPoint[3]);
                }

                // Two accessory sprites start next to the player, using the shape offset row
                // pixelBufB. The x position is the player's pixel x plus half of hitX plus the
                // offset at index 2i. The y position is pixel y minus half of hitY plus the offset
                // at 2i + 1, so sprite 1 uses offsets 2 and 3.
                indicators = new Chaser[2];
                for (int i = 0; i < indicators.length; i++)
                {
                    indicators[i] =
                        new Chaser(0, 0, players[0].pixelX() +
                                   (players[0].hitX >> 1) +
                                   Chaser.shapeOffsets[players[0].pixelBufB][i << 1],
                                   players[0].pixelY() -
                                   (players[0].hitY >> 1) +
                                   Chaser.shapeOffsets[players[0].pixelBufB][(i <<
                                   1) + 1], players[0].pixelBufB);
                }

                if (spawnPoint[3] <= 4)
                {
                    for (int i = 0; i < indicators.length; i++)
                    {
                        indicators[i].mode = -1;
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
            else if (phaseQueue[0] == 4)
            {
                // Stage 4, shared sprites.
                if (MapLoader.counter == 1)
                {
                    images =
                        GameUtil.loadImages(images, "npc_self_animation",
                                            frameSpecs[29]);
                    prepareGroup(27);
                    loadData(27, "npc_self_data", null, 0);
                }

                prepareGroup(6);
                // Slot 61 is cleared before the trap set loads. Map 54 shares trap set 1 with maps
                // 16 to 28, while maps 44 to 53, 55 and 56 match no range and load no trap set.
                images[61] = null;
                if (MapLoader.seed >= 0 &&
                    MapLoader.seed <= 15)
                {
                    images = GameUtil.loadImages(images, "trap_pic_0",
                                                     frameSpecs[32]);
                    loadData(6, "trap_data_0", null, 0);
                }
                else if ((MapLoader.seed >= 16 &&
                          MapLoader.seed <= 28) ||
                         MapLoader.seed == 54)
                {
                    images = GameUtil.loadImages(images, "trap_pic_1",
                                                     frameSpecs[32]);
                    loadData(6, "trap_data_1", null, 0);
                }
                else if (MapLoader.seed >= 29 &&
                         MapLoader.seed <= 35)
                {
                    images = GameUtil.loadImages(images, "trap_pic_2",
                                                     frameSpecs[32]);
                    loadData(6, "trap_data_2", null, 0);
                }
                else if (MapLoader.seed >= 36 &&
                         MapLoader.seed <= 43)
                {
                    images = GameUtil.loadImages(images, "trap_pic_3",
                                                     frameSpecs[32]);
                    loadData(6, "trap_data_3", null, 0);
                }

                images = GameUtil.loadImages(images, "vision_animation",
                                                 frameSpecs[13]);
                loadData(7, "vision_data", null, 0);
                images = GameUtil.loadImages(images, "bullet_animation",
                                                 frameSpecs[14]);
                loadData(17, "bullet_data", null, 0);
                images = GameUtil.loadImages(images, "item_animation",
                                                 frameSpecs[22]);
                loadData(15, "item_data", null, 0);
                images = GameUtil.loadImages(images, "shadow_animation",
                                                 frameSpecs[23]);
                loadData(20, "shadow_data", null, 0);
                images = GameUtil.loadImages(images, "mix_animation",
                                                 frameSpecs[24]);
                loadData(21, "mix_data", null, 0);

                // Enemy vision images go into fixed slots 53 to 59 only outside area type 1; in
                // type 1 those slots keep whatever they held.
                if (MapLoader.counter != 1)
                {
                    images[53] = GameUtil.loadImage("enemy_vision_0", 0);
                    images[54] = GameUtil.loadImage("enemy_vision_1", 0);
                    images[55] = GameUtil.loadImage("enemy_vision_2", 0);
                    images[56] = GameUtil.loadImage("enemy_vision_3", 0);
                    images[57] = GameUtil.loadImage("enemy_vision_4", 0);
                    images[58] = GameUtil.loadImage("enemy_vision_5", 0);
                    images[59] = GameUtil.loadImage("enemy_vision_6", 0);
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

                images = GameUtil.loadImages(images, "number_animation",
                                                 frameSpecs[20]);
                loadData(29, "number_data", null, 0);
            }
            else if (phaseQueue[0] == 5)
            {
                // Stage 5, placement. When a boss was set up in stage 1, the boss is placed
                // instead of the player, using the same attribute map, map size and itemSlots.
                if (bosses != null)
                {
                    ActorMover.initActorPositions(1, 5, 0, bosses[0],
                                                  attributeMap,
                                                  MapLoader.mapSize, itemSlots);
                }
                else
                {
                    ActorMover.initActorPositions(1, 4, 0, players[0],
                                                  attributeMap,
                                                  MapLoader.mapSize, itemSlots);
                }

                // Event frames load before the sprite lists are built, and the tile grid is built
                // last from portalTable.
                loadFrames("event", MapLoader.seed);
                initMapObjects();
                MapLoader.buildTileGrid(portalTable);
            }
            else if (phaseQueue[0] == 6)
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
                            planRoute(actionFlags, MapLoader.seed, missions[i].tier, i);
                            break;
                        }
                    }
                }
                else if (actionFlags[0] >= 40)
                {
                    planRoute(actionFlags, MapLoader.seed, actionFlags[0] - 40,
                              actionFlags[0]);
                }
                else if (missions[actionFlags[0]].isComplete())
                {
                    planRoute(actionFlags, MapLoader.seed, missions[actionFlags[0]].range,
                              actionFlags[0]);
                }
                else
                {
                    planRoute(actionFlags, MapLoader.seed, missions[actionFlags[0]].tier,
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
                        planPath(MapLoader.seed, missions[i]);
                        planRoute(actionFlags, MapLoader.seed, missions[i].tier, i);
                        break;
                    }
                }
            }
            else if (phaseQueue[0] == 7)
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
                            missionRange = (byte) MapLoader.seed;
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
                                    missions[j].power ==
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
            phaseQueue[0]++;
        }
        else
        {
            // Loading is done: these counters restart so the next load begins with a fresh
            // ten-call lead-in, while phaseQueue[0] is left unchanged here.
            fadeCounter = 0;
            hitBoxes = null;
            animationDelays[1] = 30;
            phaseStep = 0;
            phaseStepsTotal = 10;
        }
    }

}
