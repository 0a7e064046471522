/*
 * Moves a camera over a map of 24 px tiles and resolves hits between actors. Each camera is one
 * short row of positions. Entries 0 and 1 hold the top-left of a 240 by 320 px view, 2 and 3 hold
 * their negatives, 4 to 7 the visible tile range, 8 and 9 the previous 2 and 3, and 10 to 13 the
 * tiles to redraw. initActorPositions fills the row and moveActor updates it once per call.
 * findTarget scans candidates in one direction and hands the chosen one to performAttack or
 * applyHitDamage, which show numbers through showDamage and spawnNumber. The autoSteer and
 * cooldown fields tie findTarget, moveActor, decayCooldown and resetSteer together.
 */
package game;

public final class ActorMover {
    /**
     * Created lazily by getInstance; the static methods here don't use it.
     */
    private static ActorMover instance = null;
    /**
     * 1 lets moveActor drift the view 10 px toward the actor's facing when no steer speed is set.
     * 0, set by findTarget, switches that branch to a 1 px jitter. resetSteer puts 1 back.
     */
    private int autoSteer = 1;
    /**
     * Counted down by decayCooldown. In jitter mode moveActor reloads it to 4 on reaching 0, and
     * its parity picks the jitter sign.
     */
    private int cooldown = 0;
    /**
     * Holds the kind and subKind last passed to initActorPositions; nothing in this class reads it
     * back.
     */
    public static int[] spawnOffset = new int[]{0, 0};

    /**
     * synchronized so that two threads calling at once can't both see null and each build an
     * instance.
     */
    public static synchronized ActorMover getInstance() {
        if (instance == null) {
            instance = new ActorMover();
        }
        return instance;
    }

    /**
     * Moves the view in positions[actorIndex] for one frame, then recomputes its visible and dirty
     * tile ranges. Modes 0 and 3 follow the actor with a dead zone, using the per-direction speeds
     * in steer (up, down, left, right). Mode 1 pans toward a point, mode 2 scrolls one step in a
     * given direction, and mode 4 scrolls a fixed step for a counted number of frames. mapCols and
     * mapRows count 24 px tiles, and limits caps the end of the tile range. The row needs at least
     * 14 entries.
     */
    public final void moveActor(int actorIndex, Actor actor, byte mapCols, byte mapRows, short[][] positions, int unusedA, int unusedB, byte extraA, byte extraB, int mode, int[] steer, byte[] limits, short[] steerState, byte[] scroll) {
        // Saves the old negated position so the dirty-range step at the end can tell which axes
        // moved.
        positions[actorIndex][8] = positions[actorIndex][2];
        positions[actorIndex][9] = positions[actorIndex][3];
        if (mode == 0 || mode == 3) {
            int dx = 0;
            int rem;
            if (mode == 3) {
                // A larger margin makes the actor get closer to the edge it moves toward before
                // the view follows. With margin 106 the view scrolls up only once the actor is in
                // the top 214 px.
                dx = actor.moveSpeed + 80;
            }
            // A smaller divisor gives a wider dead zone: 320/3 = 106 px becomes 320/2 = 160 px
            // when MapLoader.areaType is 1 or 2.
            int speedDiv = 3;
            if (MapLoader.areaType == 1 || MapLoader.areaType == 2) {
                speedDiv = 2;
            }
            if (!MapLoader.isSmallWidth) {
                // Upward follow. rem is the gap from the actor's next y (y minus steer[0]) to the
                // view's bottom, less the margin. Example with margin 106: camY 100, actor y 250,
                // steer[0] 4 gives 420 - 246 - 106 = 68. That exceeds 2 × 4, so camY drops by 6 to
                // 94.
                rem = positions[actorIndex][1] + 320 - (actor.tileY * 24 + actor.offsetY - steer[0]) - (320 / speedDiv + dx);
                if (rem > 0 && steer[0] >= 0) {
                    if (positions[actorIndex][1] - steer[0] > 0) {
                        // Lagging by more than twice the speed moves 1.5 times the speed to catch
                        // up; otherwise the view moves at the actor's speed. The top edge clamps
                        // to 0.
                        if (rem > steer[0] << 1) {
                            positions[actorIndex][1] -= steer[0] * 3 / 2;
                        } else {
                            positions[actorIndex][1] -= steer[0];
                        }
                    } else {
                        positions[actorIndex][1] = 0;
                    }
                }
                // Downward follow mirrors the upward case, using the gap from the view's top to
                // the actor's next y.
                rem = actor.pixelY() + steer[1] - positions[actorIndex][1] - (320 / speedDiv + dx);
                if (rem > 0 && steer[1] >= 0) {
                    if (positions[actorIndex][1] + 320 + steer[1] < mapRows * 24) {
                        if (rem > steer[1] << 1) {
                            positions[actorIndex][1] += steer[1] * 3 / 2;
                        } else {
                            positions[actorIndex][1] += steer[1];
                        }
                    } else {
                        // Adding the shortfall puts camY exactly on mapRows × 24 - 320, the
                        // largest top that keeps the 320 px view inside the map.
                        positions[actorIndex][1] += mapRows * 24 - (positions[actorIndex][1] + 320);
                    }
                }
            }
            // The horizontal axis repeats the vertical logic with the 240 px width, mapCols,
            // steer[2] (left) and steer[3] (right). MapLoader.isSmallHeight skips this axis, while
            // isSmallWidth skips the vertical one.
            if (!MapLoader.isSmallHeight) {
                rem = positions[actorIndex][0] + 240 - (actor.tileX * 24 + actor.offsetX - steer[2]) - (240 / speedDiv + dx);
                if (rem > 0 && steer[2] >= 0) {
                    if (positions[actorIndex][0] - steer[2] > 0) {
                        if (rem > steer[2] << 1) {
                            positions[actorIndex][0] -= steer[2] * 3 / 2;
                        } else {
                            positions[actorIndex][0] -= steer[2];
                        }
                    } else {
                        positions[actorIndex][0] = 0;
                    }
                }
                rem = actor.tileX * 24 + actor.offsetX + steer[3] - positions[actorIndex][0] - (240 / speedDiv + dx);
                if (rem > 0 && steer[3] >= 0) {
                    if (positions[actorIndex][0] + 240 + steer[3] < mapCols * 24) {
                        if (rem > steer[3] << 1) {
                            positions[actorIndex][0] += steer[3] * 3 / 2;
                        } else {
                            positions[actorIndex][0] += steer[3];
                        }
                    } else {
                        positions[actorIndex][0] += mapCols * 24 - (positions[actorIndex][0] + 240);
                    }
                }
            }
            // When the actor faces a direction but every speed is 0, the view drifts 10 px along
            // the offs entry for actor.direction, which must then be 0 to 3. Each axis moves only
            // if the new top-left stays inside the map. The actor must also be more than 48 px
            // inside both view edges on that axis before the move.
            if (this.autoSteer == 1 && actor.direction != -1 && steer[0] == 0 && steer[1] == 0 && steer[2] == 0 && steer[3] == 0) {
                int[][] offs = new int[][]{{0, -10}, {0, 10}, {-10, 0}, {10, 0}};
                if (positions[actorIndex][0] + offs[actor.direction][0] > 0 && positions[actorIndex][0] + offs[actor.direction][0] < mapCols * 24 - 240 && positions[actorIndex][0] < actor.tileX * 24 + actor.offsetX - 48 && positions[actorIndex][0] > (actor.tileX + 1) * 24 + actor.offsetX - 240 + 48 && !MapLoader.isSmallHeight) {
                    positions[actorIndex][0] = (short) (positions[actorIndex][0] + offs[actor.direction][0]);
                }
                if (positions[actorIndex][1] + offs[actor.direction][1] > 0 && positions[actorIndex][1] + offs[actor.direction][1] < mapRows * 24 - 320 && positions[actorIndex][1] < actor.tileY * 24 + actor.offsetY - 48 && positions[actorIndex][1] > (actor.tileY + 1) * 24 + actor.offsetY - 320 + 48 && !MapLoader.isSmallWidth) {
                    positions[actorIndex][1] = (short) (positions[actorIndex][1] + offs[actor.direction][1]);
                }
            } else if (this.autoSteer == 0 && actor.direction != -1 && steer[0] == 0 && steer[1] == 0 && steer[2] == 0 && steer[3] == 0) {
                // Jitter branch, reached after findTarget clears autoSteer. A zero cooldown is
                // only reloaded to 4. Later calls shift the view 1 px: down or right on even
                // counts, up or left on odd ones. A direction of 0 or 1 picks the vertical axis; a
                // higher one picks the horizontal axis.
                if (this.cooldown == 0) {
                    this.cooldown = 4;
                } else {
                    int steerDir;
                    int cd = actor.direction;
                    int[][] delta = new int[][]{{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
                    // If decayCooldown runs once between calls, the counts go 4, 3, 2, 1. The
                    // shifts are then +1, -1, +1, -1, and the view is back where it started before
                    // the reload.
                    if (this.cooldown % 2 == 0) {
                        if (cd <= 1) {
                            steerDir = 0;
                        } else {
                            steerDir = 2;
                        }
                    } else if (cd <= 1) {
                        steerDir = 1;
                    } else {
                        steerDir = 3;
                    }
                    // Writes row 0 of positions whatever actorIndex is.
                    positions[0][0] = (short) (positions[0][0] + delta[steerDir][0]);
                    positions[0][1] = (short) (positions[0][1] + delta[steerDir][1]);
                }
            }
        } else if (mode == 1) {
            int steerX = 0;
            int steerY = 0;
            // steerState holds a target point for the view centre (entries 0 and 1) and the steps
            // left (entry 2). Each call moves the centre (top-left plus 120 and 160) by the
            // remaining distance over the steps left, so the last step covers whatever remains.
            // Example: target x 600, camX 300: 180/3 = 60, then 120/2 = 60, then 60/1 = 60, ending
            // with the centre on 600.
            if (steerState[2] != 0) {
                int stepLimit = steerState[2];
                int targetX = steerState[0];
                int targetY = steerState[1];
                steerX = (targetX - (positions[actorIndex][0] + 120)) / stepLimit;
                steerY = (targetY - (positions[actorIndex][1] + 160)) / stepLimit;
                steerState[2] = (short) (steerState[2] - 1);
            }
            // Unlike the follow modes, each axis is clamped on both sides, to 0 to mapCols × 24 -
            // 240 here and 0 to mapRows × 24 - 320 below.
            if (!MapLoader.isSmallHeight) {
                positions[actorIndex][0] = (short) (positions[actorIndex][0] + steerX);
                if (positions[actorIndex][0] < 0) {
                    positions[actorIndex][0] = 0;
                } else if (positions[actorIndex][0] + 240 > mapCols * 24) {
                    positions[actorIndex][0] = (short) (mapCols * 24 - 240);
                }
            }
            if (!MapLoader.isSmallWidth) {
                positions[actorIndex][1] = (short) (positions[actorIndex][1] + steerY);
                if (positions[actorIndex][1] < 0) {
                    positions[actorIndex][1] = 0;
                } else if (positions[actorIndex][1] + 320 > mapRows * 24) {
                    positions[actorIndex][1] = (short) (mapRows * 24 - 320);
                }
            }
        } else if (mode == 2) {
            // Mode 2 also uses a margin: the actor's moveSpeed plus 4 px.
            int dx = actor.moveSpeed + 4;
            // The last argument holds the scroll: entry 1 the direction (0 up, 1 down, 2 left, 3
            // right) and entry 2 the step in pixels.
            if (scroll[1] == 0) {
                // Scrolls up by scroll[2] only while the actor's distance to the view bottom after
                // the step exceeds half the view height plus the margin. The top clamps to 0.
                if (positions[actorIndex][1] + 320 - (actor.tileY * 24 + actor.offsetY - scroll[2]) > dx + 160) {
                    if (positions[actorIndex][1] - scroll[2] > 0) {
                        positions[actorIndex][1] = (short) (positions[actorIndex][1] - scroll[2]);
                    } else {
                        positions[actorIndex][1] = 0;
                    }
                }
            } else if (scroll[1] == 1 && actor.tileY * 24 + actor.offsetY + scroll[2] - positions[actorIndex][1] > dx + 160) {
                // Scrolling down needs the actor more than half the view plus the margin below the
                // top. Near the map bottom the view lands on mapRows × 24 - 320.
                if (positions[actorIndex][1] + 320 + scroll[2] < mapRows * 24) {
                    positions[actorIndex][1] = (short) (positions[actorIndex][1] + scroll[2]);
                } else {
                    positions[actorIndex][1] = (short) (positions[actorIndex][1] + (mapRows * 24 - (positions[actorIndex][1] + 320)));
                }
            }
            // Horizontal scrolling uses the same tests with 120, half the 240 px width. A single
            // scroll[1] value enables only one of the four directions.
            if (scroll[1] == 2) {
                if (positions[actorIndex][0] + 240 - (actor.tileX * 24 + actor.offsetX - scroll[2]) > dx + 120) {
                    if (positions[actorIndex][0] - scroll[2] > 0) {
                        positions[actorIndex][0] = (short) (positions[actorIndex][0] - scroll[2]);
                    } else {
                        positions[actorIndex][0] = 0;
                    }
                }
            } else if (scroll[1] == 3 && actor.tileX * 24 + actor.offsetX + scroll[2] - positions[actorIndex][0] > dx + 120) {
                if (positions[actorIndex][0] + 240 + scroll[2] < mapCols * 24) {
                    positions[actorIndex][0] = (short) (positions[actorIndex][0] + scroll[2]);
                } else {
                    positions[actorIndex][0] = (short) (positions[actorIndex][0] + (mapCols * 24 - (positions[actorIndex][0] + 240)));
                }
            }
        } else if (mode == 4) {
            int steerX = 0;
            int steerY = 0;
            // steerState here holds a direction (0 up, 1 down, 2 left, 3 right), a step in pixels
            // and a frame count. Each call moves one step and uses up one count. A direction
            // outside 0 to 3 uses up a count without moving.
            if (steerState[2] != 0) {
                switch (steerState[0]) {
                    case 0: {
                        steerY = -steerState[1];
                        break;
                    }
                    case 1: {
                        steerY = steerState[1];
                        break;
                    }
                    case 2: {
                        steerX = -steerState[1];
                        break;
                    }
                    case 3: {
                        steerX = steerState[1];
                    }
                }
                steerState[2] = (short) (steerState[2] - 1);
            }
            // Both axes are clamped to the map whatever the isSmall flags say.
            positions[actorIndex][0] = (short) (positions[actorIndex][0] + steerX);
            positions[actorIndex][1] = (short) (positions[actorIndex][1] + steerY);
            if (positions[actorIndex][0] < 0) {
                positions[actorIndex][0] = 0;
            } else if (positions[actorIndex][0] + 240 > mapCols * 24) {
                positions[actorIndex][0] = (short)(mapCols * 24 - 240);
            }
            if (positions[actorIndex][1] < 0) {
                positions[actorIndex][1] = 0;
            } else if (positions[actorIndex][1] + 320 > mapRows * 24) {
                positions[actorIndex][1] = (short)(mapRows * 24 - 320);
            }
        }
        short[] tempRange = new short[4];
        tempRange[0] = positions[actorIndex][4];
        tempRange[1] = positions[actorIndex][5];
        tempRange[2] = positions[actorIndex][6];
        tempRange[3] = positions[actorIndex][7];
        // Entries 2 and 3 keep the negated top-left. Comparing them with the copies saved in 8 and
        // 9 at the start shows which axes moved.
        positions[actorIndex][2] = (short)(- positions[actorIndex][0]);
        positions[actorIndex][3] = (short)(- positions[actorIndex][1]);
        // First visible column and row: the top-left divided by 24, floored at 0.
        positions[actorIndex][4] = (short)(positions[actorIndex][0] / 24 < 0 ? (short)0 : (short)(positions[actorIndex][0] / 24));
        positions[actorIndex][5] = (short)(positions[actorIndex][1] / 24 < 0 ? (short)0 : (short)(positions[actorIndex][1] / 24));
        // One past the last visible column, counting the columns the 240 px span touches. Example
        // camX 30: 30/24 = 1, plus 1 for the partial tile. The first partial tile takes 18 px,
        // leaving 222; 222/24 = 9, plus 1 for its remainder, so 12, which covers columns 1 to 11.
        // A tile-aligned camX 48 gives 2 + 10 = 12.
        positions[actorIndex][6] = (short)(positions[actorIndex][0] / 24 + (positions[actorIndex][0] % 24 == 0 ? 0 : 1) + (240 - (positions[actorIndex][0] % 24 == 0 ? 0 : 24 - positions[actorIndex][0] % 24)) / 24 + ((240 - (positions[actorIndex][0] % 24 == 0 ? 0 : 24 - positions[actorIndex][0] % 24)) % 24 == 0 ? 0 : 1));
        // Capped at limits[0].
        positions[actorIndex][6] = positions[actorIndex][6] > 0 + limits[0] ? (short)(0 + limits[0]) : positions[actorIndex][6];
        // Rows use the 320 px height and are capped at limits[1].
        positions[actorIndex][7] = (short)(positions[actorIndex][1] / 24 + (positions[actorIndex][1] % 24 == 0 ? 0 : 1) + (320 - (positions[actorIndex][1] % 24 == 0 ? 0 : 24 - positions[actorIndex][1] % 24)) / 24 + ((320 - (positions[actorIndex][1] % 24 == 0 ? 0 : 24 - positions[actorIndex][1] % 24)) % 24 == 0 ? 0 : 1));
        positions[actorIndex][7] = positions[actorIndex][7] > 0 + limits[1] ? (short)(0 + limits[1]) : positions[actorIndex][7];
        // Sets the dirty range in entries 10 to 13. A row still full of -1 from
        // initActorPositions, or a move on both axes, marks the whole visible range.
        if (((positions[actorIndex][10] == -1 && positions[actorIndex][11] == -1 && positions[actorIndex][12] == -1 && positions[actorIndex][13] == -1 ? 1 : 0) | (positions[actorIndex][2] != positions[actorIndex][8] && positions[actorIndex][3] != positions[actorIndex][9] ? 1 : 0)) != 0) {
            positions[actorIndex][10] = positions[actorIndex][4];
            positions[actorIndex][11] = positions[actorIndex][5];
            positions[actorIndex][12] = positions[actorIndex][6];
            positions[actorIndex][13] = positions[actorIndex][7];
        } else if (((positions[actorIndex][2] != positions[actorIndex][8] ? 1 : 0) | (positions[actorIndex][3] != positions[actorIndex][9] ? 1 : 0)) == 0) {
            // No axis moved, so the dirty range becomes all zeros. The three locals all refer to
            // this same row.
            short[] sArray = positions[actorIndex];
            short[] sArray2 = positions[actorIndex];
            short[] sArray3 = positions[actorIndex];
            positions[actorIndex][13] = 0;
            sArray3[12] = 0;
            sArray2[11] = 0;
            sArray[10] = 0;
        } else {
            // Only x moved. A larger entry 2 means camX shrank, so the new strip runs from the
            // first visible column to the old left edge rounded up, capped at the end column.
            // Example: old camX 48, new 42 gives columns 1 to 2, meaning column 1 with an
            // exclusive end. Moving right starts at the old right edge's column, (old camX + 240)
            // / 24, but never below the first visible column.
            if (positions[actorIndex][2] != positions[actorIndex][8]) {
                if (positions[actorIndex][2] > positions[actorIndex][8]) {
                    positions[actorIndex][10] = positions[actorIndex][4];
                    positions[actorIndex][12] = (short)GameUtil.min((-positions[actorIndex][8] % 24 == 0 ? (short)(-positions[actorIndex][8] / 24) : (short)(-positions[actorIndex][8] / 24 + 1)), positions[actorIndex][6]);
                } else {
                    positions[actorIndex][10] = (short)GameUtil.max((-positions[actorIndex][8] + 240) / 24, positions[actorIndex][4]);
                    positions[actorIndex][12] = positions[actorIndex][6];
                }
                // A vertical strip of new columns spans every visible row.
                positions[actorIndex][11] = positions[actorIndex][5];
                positions[actorIndex][13] = positions[actorIndex][7];
            } else if (positions[actorIndex][3] != positions[actorIndex][9]) {
                if (positions[actorIndex][3] > positions[actorIndex][9]) {
                    positions[actorIndex][11] = positions[actorIndex][5];
                    positions[actorIndex][13] = (short)GameUtil.min((-positions[actorIndex][9] % 24 == 0 ? (short)(-positions[actorIndex][9] / 24) : (short)(-positions[actorIndex][9] / 24 + 1)), positions[actorIndex][7]);
                } else {
                    positions[actorIndex][11] = (short)GameUtil.max((-positions[actorIndex][9] + 320) / 24, positions[actorIndex][5]);
                    positions[actorIndex][13] = positions[actorIndex][7];
                }
                positions[actorIndex][10] = positions[actorIndex][4];
                positions[actorIndex][12] = positions[actorIndex][6];
            }
        }
    }

    /**
     * Lowers cooldown by one per call and never below 0; a negative value is reset to 0.
     */
    public final void decayCooldown() {
        if (this.cooldown > 0) {
            --this.cooldown;
        } else {
            this.cooldown = 0;
        }
    }

    /**
     * Shifts row 0 of pos. An even strength moves it down by steps[strength / 2] and 3 px left; an
     * odd one moves it up by that step and 3 px right. Example: strength 5 gives idx 2 and step 5,
     * so y - 5 and x + 3. A strength of 0 or less changes nothing. strength must be at most 11,
     * because idx indexes six entries.
     */
    public static void applyKnockback(int strength, short[][] pos) {
        int[] steps = new int[]{0, 3, 5, 7, 9, 11};
        int idx = strength / 2;
        if (strength > 0) {
            if (strength % 2 == 0) {
                pos[0][1] = (short)(pos[0][1] + steps[idx]);
                pos[0][0] = (short)(pos[0][0] - 3);
            } else {
                pos[0][1] = (short)(pos[0][1] - steps[idx]);
                pos[0][0] = (short)(pos[0][0] + 3);
            }
        }
    }

    /**
     * Sets every entry of every row to -1. The next moveActor then finds the dirty range unset and
     * redraws the whole view. Row 0 then gets a top-left that centres the 240 by 320 view on the
     * actor.
     */
    public static void initActorPositions(int slot, int kind, int subKind, Actor actor, short[][] positions, byte[] bounds, short[] extra) {
        spawnOffset[0] = kind;
        spawnOffset[1] = subKind;
        for (int row = 0; row < positions.length; ++row) {
            for (int col = 0; col < positions[row].length; ++col) {
                positions[row][col] = -1;
            }
        }
        // kind 5 centres on the actor's pixel position plus half its hitWidth. It clamps only at 0
        // and leaves the tile ranges at -1.
        if (kind == 5) {
            positions[0][0] = (short)(actor.pixelX() + actor.hitWidth / 2 - 120);
            positions[0][1] = (short)(actor.pixelY() - 160);
            positions[0][0] = positions[0][0] < 0 ? (short)0 : positions[0][0];
            positions[0][1] = positions[0][1] < 0 ? (short)0 : positions[0][1];
            positions[0][2] = (short)(- positions[0][0]);
            positions[0][3] = (short)(- positions[0][1]);
            return;
        }
        // An actor with a negative pixel coordinate puts the view centre at the map centre;
        // mapSize × 12 is half the map's size in 24 px tiles.
        if (actor.pixelX() < 0 || actor.pixelY() < 0) {
            positions[0][0] = (short)(MapLoader.mapSize[0] * 12 - 120);
            positions[0][1] = (short)(MapLoader.mapSize[1] * 12 - 160);
            positions[0][2] = (short)(- positions[0][0]);
            positions[0][3] = (short)(- positions[0][1]);
            return;
        }
        // Otherwise the view centres on the actor's tile, ignoring its pixel offsets.
        positions[0][0] = (short)(actor.tileX * 24 - 120);
        positions[0][1] = (short)(actor.tileY * 24 - 160);
        positions[0][2] = (short)(- positions[0][0]);
        positions[0][3] = (short)(- positions[0][1]);
        // When MapLoader.isSmallWidth is set, the vertical position is fixed at three fifths of
        // the scrollable height. For example, 20 rows give (480 - 320) / 5 × 3 = 96.
        if (MapLoader.isSmallWidth) {
            positions[0][1] = (short)((MapLoader.mapSize[1] * 24 - 320) / 5 * 3);
            positions[0][3] = (short)(- positions[0][1]);
        } else {
            // Near the top, or near the bounds[1] bottom, the view is pinned to that edge. The
            // bottom test runs second, so it wins when both hold.
            if (actor.tileY * 24 < 160) {
                positions[0][1] = 0;
                positions[0][3] = 0;
            }
            if (bounds[1] * 24 - actor.tileY * 24 < 160) {
                positions[0][1] = (short)(bounds[1] * 24 - 320);
                positions[0][3] = (short)(- positions[0][1]);
            }
        }
        // When MapLoader.isSmallHeight is set, the map is centred horizontally in the view and the
        // method returns.
        if (MapLoader.isSmallHeight) {
            positions[0][0] = (short)((MapLoader.mapSize[0] * 24 - 240) / 2);
            positions[0][2] = (short)(- positions[0][0]);
            return;
        }
        // Pins the view against the left edge or against bounds[0], in the same way as the
        // vertical case.
        if (actor.tileX * 24 < 120) {
            positions[0][0] = 0;
            positions[0][2] = 0;
        }
        if (bounds[0] * 24 - actor.tileX * 24 < 120) {
            positions[0][0] = (short)(bounds[0] * 24 - 240);
            positions[0][2] = (short)(- positions[0][0]);
        }
    }

    /**
     * Finds the nearest candidate in direction dirIdx (0 up, 1 down, 2 left, 3 right) within range
     * px of actors[actorIdx] and acts on it. Returns five ints. Entry dirIdx holds the gap, or
     * range when nothing is found; the other direction entries stay 0; entry 4 is 1 on a hit, else
     * 0. Each candidates row holds a kind index 0 to 7, an index into that kind's array, and the
     * box's x and bottom y.
     */
    public final int[] findTarget(Actor[] actors, int actorIdx, int actionId, int range, int dirIdx, int[][] candidates, Turret[] players, Enemy[] foes, GameBoard[] bosses, Monster[] enemies, Monster[] hazards, short[][] positions, byte[][] tiles, byte[] bytes, Particle[] numbers) {
        int[] data = new int[]{0, 0, 0, 0, 1};
        // An actor with no box reaches nothing, so the method reports range with the flag cleared.
        if (actors[actorIdx].boxW != 0 || actors[actorIdx].boxH != 0) {
            // Maps a candidate's kind index to its type id: 0 to 4, 1 to 23, 2 to 3, 3 to 9, 4 to
            // 2, 5 to 5, 6 to 26, 7 to 6.
            int[] typeIds = new int[]{4, 23, 3, 9, 2, 5, 26, 6};
            boolean isRanged = false;
            short tw = 0;
            short th = 0;
            int offsetAdj = 0;
            // Only the component along dirIdx is read; it grows the search box by range on that
            // side.
            int[][] dirOffsets = new int[][]{{0, -range}, {0, range}, {-range, 0}, {range, 0}};
            // A melee target must be less than 100 px away to be chosen.
            int bestDist = 100;
            int bestIdx = -1;
            if (actionId == 2) {
                isRanged = true;
            }
            // actionId 26 skips the scan, so it always reports no target.
            if (actionId != 26) {
                for (int c = 0; c < candidates.length; ++c) {
                    // The negated test lists candidates to skip. For actionId 2 the actor is cast
                    // to Unit. Owner 4 or 23 skips types 4, 23 and 26, owner 3 skips 3, and owner
                    // 5 skips 5. Types 4, 3 or 5 with nonzero slots[20] are skipped, as is type 2
                    // and the entry matching actionId and actorIdx. Other actions skip types 2, 9
                    // and 26 and that same entry.
                    if (!(isRanged ? ((Unit) actors[actorIdx]).ownerKind == 4 && (typeIds[candidates[c][0]] == 4 || typeIds[candidates[c][0]] == 23 || typeIds[candidates[c][0]] == 26) || ((Unit) actors[actorIdx]).ownerKind == 23 && (typeIds[candidates[c][0]] == 4 || typeIds[candidates[c][0]] == 23 || typeIds[candidates[c][0]] == 26) || ((Unit) actors[actorIdx]).ownerKind == 3 && typeIds[candidates[c][0]] == 3 || ((Unit) actors[actorIdx]).ownerKind == 5 && typeIds[candidates[c][0]] == 5 || typeIds[candidates[c][0]] == 4 && (players[candidates[c][1]]).slots[20] != 0 || typeIds[candidates[c][0]] == 3 && (foes[candidates[c][1]]).slots[20] != 0 || typeIds[candidates[c][0]] == 5 && (bosses[candidates[c][1]]).slots[20] != 0 || typeIds[candidates[c][0]] == 2 || actionId == typeIds[candidates[c][0]] && actorIdx == candidates[c][1] : typeIds[candidates[c][0]] == 2 || typeIds[candidates[c][0]] == 9 || typeIds[candidates[c][0]] == 26 || actionId == typeIds[candidates[c][0]] && actionId == typeIds[candidates[c][0]] && actorIdx == candidates[c][1])) {
                        if (candidates[c][0] != 5) {
                            offsetAdj = 0;
                        }
                        // Ranged shots size players and foes by hit size rather than box size. A
                        // boss's box is lifted 50 px through offsetAdj, and kind 1 is a fixed 24
                        // by 48 box.
                        if (actionId == 2) {
                            switch (candidates[c][0]) {
                                case 0: {
                                    tw = (players[candidates[c][1]]).hitWidth;
                                    th = (players[candidates[c][1]]).hitHeight;
                                    break;
                                }
                                case 2: {
                                    tw = (foes[candidates[c][1]]).hitWidth;
                                    th = (foes[candidates[c][1]]).hitHeight;
                                    break;
                                }
                                case 3: {
                                    tw = (enemies[candidates[c][1]]).boxW;
                                    th = (enemies[candidates[c][1]]).boxH;
                                    break;
                                }
                                case 5: {
                                    tw = bosses[candidates[c][1]].boxW;
                                    th = bosses[candidates[c][1]].boxH;
                                    offsetAdj = -50;
                                    break;
                                }
                                case 7: {
                                    tw = (hazards[candidates[c][1]]).boxW;
                                    th = (hazards[candidates[c][1]]).boxH;
                                    break;
                                }
                                case 1: {
                                    tw = 24;
                                    th = 48;
                                }
                            }
                        } else {
                            // Melee uses box sizes throughout, with kind 1 as a 24 px square.
                            switch (candidates[c][0]) {
                                case 0: {
                                    tw = (players[candidates[c][1]]).boxW;
                                    th = (players[candidates[c][1]]).boxH;
                                    break;
                                }
                                case 2: {
                                    tw = (foes[candidates[c][1]]).boxW;
                                    th = (foes[candidates[c][1]]).boxH;
                                    break;
                                }
                                case 3: {
                                    tw = (enemies[candidates[c][1]]).boxW;
                                    th = (enemies[candidates[c][1]]).boxH;
                                    break;
                                }
                                case 5: {
                                    tw = bosses[candidates[c][1]].boxW;
                                    th = bosses[candidates[c][1]].boxH;
                                    break;
                                }
                                case 7: {
                                    tw = (hazards[candidates[c][1]]).boxW;
                                    th = (hazards[candidates[c][1]]).boxH;
                                    break;
                                }
                                case 1: {
                                    tw = 24;
                                    th = 24;
                                }
                            }
                        }
                        int px = 0;
                        int py = 0;
                        // Builds the search box: the actor's box, whose top is pixelY - boxH + 24,
                        // stretched by range toward dirIdx. For up and left the origin moves back
                        // by range; for down and right only the size grows.
                        switch (dirIdx) {
                            case 0: {
                                px = actors[actorIdx].pixelX();
                                py = actors[actorIdx].pixelY() - actors[actorIdx].boxH - GameUtil.absValue(dirOffsets[dirIdx][1]) + 24;
                                break;
                            }
                            case 1: {
                                px = actors[actorIdx].pixelX();
                                py = actors[actorIdx].pixelY() - actors[actorIdx].boxH + 24;
                                break;
                            }
                            case 2: {
                                px = actors[actorIdx].pixelX() - GameUtil.absValue(dirOffsets[dirIdx][0]);
                                py = actors[actorIdx].pixelY() - actors[actorIdx].boxH + 24;
                                break;
                            }
                            case 3: {
                                px = actors[actorIdx].pixelX();
                                py = actors[actorIdx].pixelY() - actors[actorIdx].boxH + 24;
                            }
                        }
                        // A candidate's box spans th pixels up from its bottom y, shifted by
                        // offsetAdj.
                        if (GameUtil.rectsIntersect(px, py, actors[actorIdx].boxW + GameUtil.absValue(dirOffsets[dirIdx][0]), actors[actorIdx].boxH + GameUtil.absValue(dirOffsets[dirIdx][1]), candidates[c][2], candidates[c][3] + offsetAdj - th, tw, th)) {
                            // A ranged shot takes any overlapping candidate with a gap of 0, and a
                            // later overlapping candidate replaces an earlier one.
                            if (actionId == 2) {
                                bestDist = 0;
                                bestIdx = c;
                                continue;
                            }
                            // Melee keeps the smallest gap between the facing edges, allowing up
                            // to 12 px of overlap; ties keep the earlier candidate. Example facing
                            // right: actor x 100 with boxW 24, candidate x 130, gap 6, which beats
                            // 100.
                            switch (dirIdx) {
                                case 0: {
                                    int dist;
                                    if (!((dist = actors[actorIdx].pixelY() - actors[actorIdx].boxH + 24 - (candidates[c][3] + offsetAdj)) < bestDist) || dist < -12) break;
                                    bestDist = dist;
                                    bestIdx = c;
                                    break;
                                }
                                case 1: {
                                    int dist;
                                    if (!((dist = candidates[c][3] + offsetAdj - th - (actors[actorIdx].pixelY() + 24)) < bestDist) || dist < -12) break;
                                    bestDist = dist;
                                    bestIdx = c;
                                    break;
                                }
                                case 2: {
                                    int dist;
                                    if (!((dist = actors[actorIdx].pixelX() - (candidates[c][2] + tw)) < bestDist) || dist < -12) break;
                                    bestDist = dist;
                                    bestIdx = c;
                                    break;
                                }
                                case 3: {
                                    int dist;
                                    if (!((dist = candidates[c][2] - (actors[actorIdx].pixelX() + actors[actorIdx].boxW)) < bestDist) || dist < -12) break;
                                    bestDist = dist;
                                    bestIdx = c;
                                }
                            }
                            continue;
                        }
                        continue;
                    }
                }
            }
            if (bestIdx != -1) {
                data[dirIdx] = bestDist;
                if (actionId == 2) {
                    // When the Unit's hitFlag is set, the slot carries its moveDelay instead of
                    // the gap.
                    if (((Unit) actors[actorIdx]).hitFlag != 0) {
                        data[dirIdx] = ((Unit) actors[actorIdx]).moveDelay;
                    }
                    // Kinds 0, 2 and 5 are attacked as targetKind 4, 3 and 5 with the Unit's
                    // atkPower and type, pushed along players[0].faceDir. Kind 7 loses hit points
                    // through applyHitDamage.
                    switch (candidates[bestIdx][0]) {
                        case 0: {
                            this.performAttack(numbers, players[candidates[bestIdx][1]], players[0].faceDir, enemies, ((Unit) actors[actorIdx]).atkPower, (byte)4, ((Unit) actors[actorIdx]).type, actors[actorIdx].pixelX(), actors[actorIdx].pixelY());
                            break;
                        }
                        case 2: {
                            this.performAttack(numbers, foes[candidates[bestIdx][1]], players[0].faceDir, enemies, ((Unit) actors[actorIdx]).atkPower, (byte)3, ((Unit) actors[actorIdx]).type, actors[actorIdx].pixelX(), actors[actorIdx].pixelY());
                            break;
                        }
                        case 5: {
                            this.performAttack(numbers, bosses[candidates[bestIdx][1]], players[0].faceDir, enemies, ((Unit) actors[actorIdx]).atkPower, (byte)5, ((Unit) actors[actorIdx]).type, actors[actorIdx].pixelX(), actors[actorIdx].pixelY());
                            break;
                        }
                        case 7: {
                            ActorMover.applyHitDamage(actors, actorIdx, hazards, candidates[bestIdx][1]);
                        }
                    }
                } else if (actionId == 4) {
                    // A probe with actionId 4 that finds kind 2 clears autoSteer, which puts
                    // moveActor into its jitter branch until resetSteer runs.
                    if (candidates[bestIdx][0] == 2) {
                        this.autoSteer = 0;
                    }
                } else if (actionId != 23 && actionId != 3 && actionId == 5 && candidates[bestIdx][0] == 0) {
                    // The condition comes down to actionId 5 finding kind 0. That player takes a
                    // fixed 100 damage as targetKind 4, with the number drawn at the player's own
                    // position.
                    this.performAttack(numbers, players[candidates[bestIdx][1]], players[0].faceDir, enemies, 100, (byte)4, -2, players[candidates[bestIdx][1]].pixelX(), players[candidates[bestIdx][1]].pixelY());
                }
            } else {
                // Nothing found: report the full range and clear the flag.
                data[dirIdx] = range;
                data[4] = 0;
            }
        } else {
            data[dirIdx] = range;
            data[4] = 0;
        }
        return data;
    }

    /**
     * Turns the follow drift back on after findTarget cleared it; the argument is not read.
     */
    public final void resetSteer(int ignored) {
        this.autoSteer = 1;
    }

    /**
     * Applies damage to the target actor. targetKind picks the rules: 4 for a merchant, 3 for an
     * npc, 5 for a hero2. Despite its name, pushDir is the push direction 0..3 used in kind 3,
     * and hitPoints serves as the target's health. hitType -2 and -3 are special variants, and -1 is
     * the default.
     */
    public final void performAttack(Particle[] numbers, Actor target, int pushDir, Monster[] enemies, int damage, byte targetKind, int hitType, int px, int py) {
        int dmg;
        if (targetKind == 4) {
            // A merchant is hit only when slots[7] has caught up with slots[17] and invulnTimer is
            // -1. Zeroing slots[6] and slots[7] afterwards closes that gate while slots[17] is
            // nonzero.
            if (target.slots[7] == target.slots[17] && target.invulnTimer == -1) {
                // Armor comes from the Turret's getTotalArmor, and a hit it fully absorbs still
                // deals 10.
                dmg = damage - ((Turret) target).getTotalArmor();
                if (dmg <= 0) {
                    dmg = 10;
                }
                target.hitPoints -= dmg;
                this.showDamage(numbers, 4, dmg, false, px, py);
                target.slots[6] = 0;
                target.slots[7] = 0;
            }
        } else if (targetKind == 3) {
            int critBound;
            // critBound here is the bound passed to randomUpTo for critical rolls. With 0 the roll
            // always returns 0, so every hit is a critical.
            if (hitType != -1) {
                if (hitType == -2) {
                    critBound = 0;
                } else {
                    if (hitType == 0) {
                        target.slots[7] = (short)(target.slots[17] - 3);
                    } else if (hitType == 1) {
                        target.slots[7] = (short)(target.slots[17] - 8);
                    } else if (hitType == 3) {
                        target.slots[7] = (short)(target.slots[17] - 5);
                    }
                    critBound = 2;
                }
            } else {
                critBound = 2;
            }
            // Most targets take armor-reduced damage. Subtype 1 or 7 with a nonzero slots[5] loses
            // exactly 1 hit point per hit.
            if (target.subtype != 1 && target.subtype != 7 || target.slots[5] == 0) {
                dmg = damage - target.armor;
                if (dmg <= 0) {
                    dmg = 10;
                }
                // Adds a tenth and subtracts a roll bounded by a fifth. Example: damage 150
                // against armor 50 gives 100, then 110 minus randomUpTo(hitPoints, 20). A critical
                // roll doubles the result before it is shown and subtracted.
                dmg = dmg + dmg / 10 - GameUtil.randomUpTo(target.hitPoints, dmg / 5);
                if (GameUtil.randomUpTo(target.hitPoints, critBound) == 0) {
                    dmg <<= 1;
                    this.showDamage(numbers, 3, dmg, true, px, py);
                } else {
                    this.showDamage(numbers, 3, dmg, false, px, py);
                }
                target.hitPoints -= dmg;
            } else {
                target.hitPoints--;
                // This roll only chooses how the 1 is drawn.
                if (GameUtil.randomUpTo(target.hitPoints, critBound) == 0) {
                    this.showDamage(numbers, 3, 1, true, px, py);
                } else {
                    this.showDamage(numbers, 3, 1, false, px, py);
                }
            }
            // hitType -3 skips the reset and the push. Otherwise the target is pushed 4 px in the
            // direction, but only if findFreeDirection finds that tile open.
            if (hitType != -3) {
                // aiType 3 keeps slots[6] except on hitType 1 and -1; other targets always have it
                // cleared.
                if (target.aiType == 3) {
                    if (hitType == 1 || hitType == -1) {
                        target.slots[6] = 0;
                    }
                } else {
                    target.slots[6] = 0;
                }
                int freeDir;
                // Mode 1 checks only the tile in pushDir, so the push never turns aside.
                if ((freeDir = ActorMover.findFreeDirection(target, pushDir, 1)) != -1) {
                    if (pushDir == 0) {
                        target.offsetY = (short)(target.offsetY - 4);
                    } else if (pushDir == 1) {
                        target.offsetY = (short)(target.offsetY + 4);
                    } else if (pushDir == 2) {
                        target.offsetX = (short)(target.offsetX - 4);
                    } else if (pushDir == 3) {
                        target.offsetX = (short)(target.offsetX + 4);
                    }
                    target.snapToGrid((byte)24, (byte)24);
                }
            }
            // A nonzero slots[20] makes findTarget's ranged scan skip this foe. It is set even for
            // hitType -3.
            target.slots[20] = 3;
        } else if (targetKind == 5 && target.slots[7] == target.slots[17]) {
            // A hero2 is hit only when slots[7] equals slots[17], and slots[6] and slots[7] are
            // zeroed at once.
            target.slots[6] = 0;
            target.slots[7] = 0;
            int critBound;
            // hitType -2 or -3, or a running weakTimer, makes every roll critical and sets
            // slots[7] one below slots[17].
            if (hitType != -1 && (hitType == -2 || hitType == -3)) {
                critBound = 0;
                target.slots[7] = (short)(target.slots[17] - 1);
            } else {
                critBound = 2;
            }
            if (((GameBoard) target).weakTimer > 0) {
                critBound = 0;
                target.slots[7] = (short)(target.slots[17] - 1);
            }
            dmg = damage - target.armor;
            if (dmg <= 0) {
                dmg = 10;
            }
            // Uses the same spread as targetKind 3: 100 becomes 110 minus the roll, doubled on a
            // critical.
            dmg = dmg + dmg / 10 - GameUtil.randomUpTo(target.hitPoints, dmg / 5);
            if (GameUtil.randomUpTo(target.hitPoints, critBound) == 0) {
                dmg <<= 1;
            }
            // Subtype 1 treats slots[5] as a phase. Phase 0 takes full damage only from hitType 0,
            // 1 or -3; phase 1 only from 3 or -2; any other hit deals a third. Full damage loses a
            // hundredth of slots[15] but never drops below 200. For example, a slots[15] of 5000
            // takes off 50.
            if (target.subtype == 1) {
                if (target.slots[5] == 0) {
                    if (hitType == 0 || hitType == 1 || hitType == -3) {
                        dmg -= target.slots[15] / 100;
                        if (dmg < 200) {
                            dmg = 200;
                        }
                    } else {
                        dmg /= 3;
                    }
                } else if (target.slots[5] == 1) {
                    if (hitType == 3 || hitType == -2) {
                        dmg -= target.slots[15] / 100;
                        if (dmg < 200) {
                            dmg = 200;
                        }
                    } else {
                        dmg /= 3;
                    }
                }
                // A non-negative slots[15] adds each hit's damage, so full-damage hits shrink as
                // it grows.
                if (target.slots[15] >= 0) {
                    target.slots[15] = (short)(target.slots[15] + dmg);
                }
            }
            // A fresh roll with the same bound chooses the style of the number.
            if (GameUtil.randomUpTo(target.hitPoints, critBound) == 0) {
                this.showDamage(numbers, 5, dmg, true, px, py);
            } else {
                this.showDamage(numbers, 5, dmg, false, px, py);
            }
            target.hitPoints -= dmg;
        }
    }

    /**
     * Returns the first direction 0..3 (up, down, left, right) whose neighbouring tile is inside
     * the map and empty, or -1. Mode 0 tests only the axis across faceDir, mode 1 tests only the
     * preferred direction, and mode 2 tests only the faceDir direction. An offset of at least
     * half a tile checks two tiles away. Row 3 is the top limit and column 1 the left limit.
     */
    public static int findFreeDirection(Actor actor, int preferred, int mode) {
        int[][] dirs = new int[][]{{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        int found = -1;
        // Any mode other than 0 to 2 tests all four directions, in order up, down, left, right.
        for (int d = 0; d < 4; ++d) {
            if (mode == 0) {
                if (!(actor.faceDir >= 2 ? d < 2 : d >= 2)) continue;
            } else if (mode == 1) {
                if (preferred != d) continue;
            } else if (mode == 2 && actor.faceDir != d) continue;
            int dx = dirs[d][0];
            int dy = dirs[d][1];
            // Each axis doubles on its own. For example, tileX 5 with offsetX 14, tested to the
            // right, looks at column 7.
            if (actor.offsetX >= 12) {
                dx = dirs[d][0] << 1;
            }
            if (actor.offsetY >= 12) {
                dy = dirs[d][1] << 1;
            }
            int nx = actor.tileX + dx;
            int ny = actor.tileY + dy;
            // tileGrid is indexed row first, and any nonzero entry blocks the direction.
            if (nx <= 0 || nx > MapLoader.mapSize[0] - 1 || ny < 3 || (ny > MapLoader.mapSize[1] - 1) || MapLoader.tileGrid[ny][nx] != 0) continue;
            return d;
        }
        // Reached only when no tested direction is open, returning -1.
        return found;
    }

    /**
     * Spawns a floating damage number, clamping a negative value to 0. A critical shot gets
     * curAnim 10 instead of 0.
     */
    private void showDamage(Particle[] numbers, int victimKind, int damage, boolean critical, int px, int py) {
        if (damage < 0) {
            damage = 0;
        }
        if (!critical) {
            // Every number starts with velY -6 and life 6.
            ActorMover.spawnNumber(numbers, 0, 0, px, py, 0, 0, 1, 0, 1, 0, -6, 6, damage, victimKind);
        } else {
            ActorMover.spawnNumber(numbers, 0, 0, px, py, 0, 0, 1, 10, 1, 0, -6, 6, damage, victimKind);
        }
    }

    /**
     * Claims the first slot whose mode is -1 for a floating number; when every slot is busy, no
     * number appears. Of the arguments, only numbers, originX, originY, animId, velY, life, damage
     * and victimKind are read.
     */
    public static void spawnNumber(Particle[] numbers, int paramA, int paramB, int originX, int originY, int paramE, int paramF, int paramG, int animId, int paramH, int paramI, int velY, int life, int damage, int victimKind) {
        int slot = 0;
        while (slot < numbers.length) {
            if (numbers[slot].mode == -1) {
                numbers[slot].mode = 1;
                numbers[slot].tileX = 0;
                numbers[slot].tileY = 0;
                // The origin is stored as offsets from tile 0, then passed to snapToGrid with 24
                // px tiles.
                numbers[slot].offsetX = (short)originX;
                numbers[slot].offsetY = (short)originY;
                numbers[slot].snapToGrid((byte)24, (byte)24);
                numbers[slot].active = 1;
                numbers[slot].curAnim = (short)animId;
                numbers[slot].velX = 0;
                numbers[slot].frameTick = 0;
                numbers[slot].active = 2;
                numbers[slot].drawOffsetX = 0;
                numbers[slot].drawOffsetY = 0;
                numbers[slot].collision = 0;
                numbers[slot].velY = (short)velY;
                numbers[slot].life = (short)life;
                numbers[slot].victimKind = victimKind;
                // One byte per decimal digit, most significant first. damage arrives from
                // showDamage as 0 or more.
                numbers[slot].digits = new byte[new Integer(damage).toString().length()];
                // Example 305: divisor 100 gives 3 and leaves 305 % 100 = 5; divisor 10 gives 0
                // and leaves 5; divisor 1 gives 5. The digits are 3, 0, 5.
                int remaining = damage;
                for (int digitIdx = 0; digitIdx < numbers[slot].digits.length; ++digitIdx) {
                    int divisor = 1;
                    for (int k2 = 0; k2 < numbers[slot].digits.length - digitIdx - 1; ++k2) {
                        divisor *= 10;
                    }
                    numbers[slot].digits[digitIdx] = (byte)(remaining / divisor);
                    remaining = damage % divisor;
                }
                return;
            }
            ++slot;
        }
    }

    /**
     * Clears the attacker's hitFlag. Only monsters in groupIndex 26, 27 or 10 then lose the
     * attacker's atkPower in hit points. Both arrays' entries must be a Unit and a Monster for the
     * casts.
     */
    public static void applyHitDamage(Actor[] actors, int actorIdx, Actor[] enemies, int enemyIdx) {
        ((Unit) actors[actorIdx]).hitFlag = 0;
        if (((Monster) enemies[enemyIdx]).groupIndex == 26 || ((Monster) enemies[enemyIdx]).groupIndex == 27 || ((Monster) enemies[enemyIdx]).groupIndex == 10) {
            ((Monster) enemies[enemyIdx]).hitPoints -= ((Unit) actors[actorIdx]).atkPower;
        }
    }

    /**
     * Fills the first slot of items whose mode is -1 from the arguments; with no free slot the
     * effect is dropped. paramB is not read, and tileY starts at 0.
     */
    public static void spawnFx(Frame[] items, int tileX, int paramB, int offX, int offY, int drawDx, int drawDy, int faceDir, int speed, int delay, int anim, int kind, int a0, int sourceIndex, int c0, int effectKind) {
        int slot = 0;
        while (slot < items.length) {
            if (items[slot].mode == -1) {
                items[slot].mode = 1;
                items[slot].tileX = (short)tileX;
                items[slot].tileY = 0;
                items[slot].offsetX = (short)offX;
                items[slot].offsetY = (short)offY;
                items[slot].itemKind = (short)kind;
                items[slot].curAnim = (short)anim;
                items[slot].itemFlag = 0;
                items[slot].frameTick = 0;
                items[slot].drawOffsetX = (short)drawDx;
                items[slot].drawOffsetY = (short)drawDy;
                items[slot].faceDir = (short)faceDir;
                items[slot].moveSpeed = (short)speed;
                items[slot].delay = (short)delay;
                items[slot].left = (short)a0;
                items[slot].sourceIndex = (short)sourceIndex;
                items[slot].width2 = (short)c0;
                items[slot].effectKind = (short)effectKind;
                return;
            }
            ++slot;
        }
    }

    /**
     * Uses the same first-free-slot claim for a drop placed on a tile, with zero pixel offsets and
     * drawOffsetY 24. paramC to paramF and paramH are not read.
     */
    public static void spawnDrop(Effect[] drops, int tileX, int tileY, int paramC, int paramD, int paramE, int paramF, int animId, int paramH, int dropKind, int dropItem, int dropValue) {
        int slot = 0;
        while (slot < drops.length) {
            if (drops[slot].mode == -1) {
                drops[slot].mode = 1;
                drops[slot].tileX = (short)tileX;
                drops[slot].tileY = (short)tileY;
                drops[slot].offsetX = 0;
                drops[slot].offsetY = 0;
                drops[slot].active = 1;
                drops[slot].curAnim = (short)animId;
                drops[slot].frameTick = 0;
                drops[slot].frameIndex = 0;
                drops[slot].drawOffsetX = 0;
                drops[slot].drawOffsetY = 24;
                drops[slot].subtype = dropKind;
                drops[slot].dropItem = dropItem;
                drops[slot].dropValue = dropValue;
                drops[slot].collision = 0;
                return;
            }
            ++slot;
        }
    }

    /**
     * Starts the projectile at offsets 120 and 160, the centre of the 240 by 320 view, with the
     * given animation and playMode. Of the numbered arguments, only animId and loopMode are read.
     */
    public static void initHero(Projectile hero, int paramA, int paramB, int paramC, int paramD, int paramE, int paramF, int animId, int loopMode) {
        hero.mode = 1;
        hero.tileX = 0;
        hero.tileY = 0;
        hero.offsetX = 120;
        hero.offsetY = 160;
        hero.playMode = loopMode;
        hero.curAnim = (short)animId;
        hero.frameTick = 0;
        hero.frameIndex = 0;
        hero.drawOffsetX = 0;
        hero.drawOffsetX = 0;
    }

    /**
     * Tells which side of actor2 actor1 touches, judged by box centres. Centres within half of
     * actor2's width horizontally give 0 when actor1's y is larger, else 1. Otherwise, centres
     * within half its height give 2 when actor1 is further right, else 3; anything else gives -1.
     * Example: x 110 against 100 with boxW 24 passes, and y 200 against 180 gives 0.
     */
    public static int getContactSide(Actor actor1, Actor actor2, int ignored) {
        int side = -1;
        // Either actor with mode -1 counts as no contact.
        if (actor1.mode != -1 && actor2.mode != -1) {
            int cx1 = actor1.pixelX() + (actor1.boxW >> 1);
            int cy1 = actor1.pixelY() + (actor1.boxH >> 1);
            int cx2 = actor2.pixelX() + (actor2.boxW >> 1);
            int cy2 = actor2.pixelY() + (actor2.boxH >> 1);
            if (GameUtil.absValue(cx1 - cx2) <= actor2.boxW / 2) {
                if (cy1 > cy2) {
                    side = 0;
                } else {
                    side = 1;
                }
            } else if (GameUtil.absValue(cy1 - cy2) <= actor2.boxH / 2) {
                if (cx1 > cx2) {
                    side = 2;
                } else {
                    side = 3;
                }
            }
            return side;
        }
        return -1;
    }

    /**
     * Tests a square of side 2 × radius around (px, py) against a box whose left is tx and bottom
     * is ty. The square's left and top are clamped at 0 without shrinking it. On overlap, entry 0
     * is 0 when py is greater than ty and 1 otherwise, and entry 1 is 2 when px is greater than tx
     * and 3 otherwise. Without overlap both stay -1.
     */
    public static int[] computeCollisionSides(int px, int py, int tx, int ty, int tw, int th, int radius) {
        int[] sides = new int[2];
        sides[0] = -1;
        sides[1] = -1;
        int left = px - radius;
        int top = py - radius;
        if (left <= 0) {
            left = 0;
        }
        if (top <= 0) {
            top = 0;
        }
        if (GameUtil.rectsIntersect(left, top, radius << 1, radius << 1, tx, ty - th, tw, th)) {
            if (py > ty) {
                sides[0] = 0;
            } else {
                sides[0] = 1;
            }
            if (px > tx) {
                sides[1] = 2;
            } else {
                sides[1] = 3;
            }
        }
        return sides;
    }
}
