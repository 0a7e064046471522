/*
 * Holds one game object's tile-based position, hit box, stats and animation counters, and moves it
 * one step per update. update asks the shared CollisionChecker for a per-direction move vector.
 * When that path is open and endpoints are given, ActorMover replaces the vector. The actor then
 * turns toward any corner slide and steps along one axis. snapToGrid renormalises tile and offset,
 * the position is clamped to the world edges, and it is written into matching endpoints rows.
 * After init or resetDirection the direction is -1, and update then takes no step.
 */
package game;

public class Actor {
    public short active;
    public short frameIndex;
    public short flagH;
    public short curAnim;
    public short drawOffsetX;
    public short drawOffsetY;
    public short frameTick;
    public short mode;
    /**
     * The pixel position is tile * 24 + offset; snapToGrid keeps a nonnegative position's offsets
     * within 0 to 23.
     */
    public short tileX, tileY;
    public short offsetX, offsetY;
    /**
     * boxW and boxH are the collision box width and height that computeMove measures from the
     * point one tile below the position, extending right and up.
     */
    public short boxW, boxH;
    public short hitWidth, hitHeight;
    public int subtype;
    public int faceDir;
    public int direction;
    public int hitPoints, maxHitPoints, mana, maxMana;
    public int moveSpeed;
    public int atkPower;
    public int armor;
    public int attackFlag;
    public int attackTimer;
    public int comboStep;
    public int invulnTimer;
    public int aiType;
    public int pendingHits;
    public int[] slots;
    /**
     * Last move vector: pixel steps up, down, left, right, then a blocked flag. It must already
     * hold at least five elements, since update copies into it without allocating.
     */
    public int[] moveDelta;
    // How the current animation plays (0 once, 1 in a loop) and how many frames it has.
    public int playMode;
    public int frameCount;
    /**
     * Static singletons shared by every actor; each constructor re-fetches them, so update needs
     * at least one Actor to have been built.
     */
    public static CollisionChecker collision;
    public static ActorMover interactor;

    public Actor() {
        collision = CollisionChecker.getInstance();
        interactor = ActorMover.getInstance();
        this.mode = -1;
        if (this.slots != null) this.slots[28] = -1;
    }

    /**
     * Enters mode 1 on the first animation frame; direction -1 leaves the actor standing until a
     * direction is set. w and h become the draw offsets, not the hit box.
     */
    public final void init(int tx, int ty, int ox, int oy, int faceDir,
                           int w, int h, int anim, int extra) {
        this.mode = 1;
        this.setTilePosition(tx, ty, ox, oy, faceDir, w, h);
        this.active = 1;
        this.curAnim = (short) anim;
        this.frameIndex = 0;
        this.frameTick = 0;
        this.direction = -1;
        this.invulnTimer = -1;
    }

    public final void setTilePosition(int tx, int ty, int ox, int oy,
                                      int faceDir, int w, int h) {
        this.tileX = (short) tx;
        this.tileY = (short) ty;
        this.offsetX = (short) ox;
        this.offsetY = (short) oy;
        this.drawOffsetX = (short) w;
        this.drawOffsetY = (short) h;
        this.faceDir = faceDir;
    }

    public final void setHitBox(int hx, int hy, int hw, int hh) {
        this.boxW = (short) hx;
        this.boxH = (short) hy;
        this.hitWidth = (short) hw;
        this.hitHeight = (short) hh;
    }

    public final void setStats(int hp, int maxHp, int mp, int maxMp,
                                   int atk, int def) {
        this.hitPoints = hp;
        this.maxHitPoints = maxHp;
        this.mana = mp;
        this.maxMana = maxMp;
        this.atkPower = atk;
        this.armor = def;
    }

    public final void update(byte[][] board, byte[][] collisionA,
                             byte[][] collisionB, byte[] solidTiles,
                             byte surfaceKind, byte[][] tileMeta,
                             short[][] targetTiles, byte[] worldBounds,
                             int[][] endpoints, Actor[] actors,
                             int actorIdx, Turret[] players,
                             Enemy[] foes, Unit[] shots,
                             GameBoard[] bosses, Monster[] enemies,
                             Monster[] hazards, Particle[] numbers,
                             EntryBuffer entries, int actorKind,
                             boolean turning) {
        // Turning halves the step with integer division, so a speed of 7 moves 3 pixels.
        int stepSize = turning ? this.moveSpeed / 2 : this.moveSpeed;
        int[] delta = new int[5];

        if (delta[4] == 0) {
            // Kind 9 uses a fixed 24 by 24 hit box instead of boxW and boxH.
            if (actorKind == 9) {
                delta = collision.computeMove(this.tileX,
                        (short)(this.tileY + 1), this.offsetX, this.offsetY,
                        (short) 24,
                        (short) 24,
                        (short) this.direction, (short) stepSize,
                        board, collisionA, collisionB, solidTiles, surfaceKind,
                        tileMeta, entries);
            } else {
                delta = collision.computeMove(this.tileX,
                        (short)(this.tileY + 1), this.offsetX, this.offsetY,
                        this.boxW, this.boxH,
                        (short) this.direction, (short) stepSize,
                        board, collisionA, collisionB, solidTiles, surfaceKind,
                        tileMeta, entries);
            }
        }

        if (endpoints != null && delta[4] == 0) {
            delta = interactor.findTarget(actors, actorIdx, actorKind,
                    (short) stepSize, (short) this.direction, endpoints,
                    players, foes, bosses, enemies, hazards,
                    targetTiles, board, worldBounds, numbers);
        }

        for (int k = 0; k < delta.length; k++) this.moveDelta[k] = delta[k];

        // A corner slide across the current axis turns the actor for good: heading up (0) with
        // moveDelta[3] = 5 switches direction to 3, and the up distance is not applied this frame.
        if (this.direction == 0) {
            if (this.moveDelta[2] != 0)      this.direction = 2;
            else if (this.moveDelta[3] != 0) this.direction = 3;
        } else if (this.direction == 1) {
            if (this.moveDelta[2] != 0)      this.direction = 2;
            else if (this.moveDelta[3] != 0) this.direction = 3;
        } else if (this.direction == 2) {
            if (this.moveDelta[0] != 0)      this.direction = 0;
            else if (this.moveDelta[1] != 0) this.direction = 1;
        } else if (this.direction == 3) {
            if (this.moveDelta[0] != 0)      this.direction = 0;
            else if (this.moveDelta[1] != 0) this.direction = 1;
        }

        // Only the final direction's component is applied, so each update moves along one axis.
        switch (this.direction) {
            case 0: this.offsetY -= this.moveDelta[0]; break;
            case 1: this.offsetY += this.moveDelta[1]; break;
            case 2: this.offsetX -= this.moveDelta[2]; break;
            case 3: this.offsetX += this.moveDelta[3]; break;
        }

        // The step can push an offset outside 0..23; this folds the overflow into the tile number
        // before the edge checks read pixelX and pixelY.
        this.snapToGrid((byte) 24, (byte) 24);

        // Clamps to the world edges and zeroes the step toward that edge. With worldBounds[0] =
        // 20, a pixelX of 456 or more snaps to tile 19, offset 0.
        if (this.pixelX() >= (worldBounds[0] - 1) * 24) {
            this.tileX = (short)(worldBounds[0] - 1);
            this.offsetX = 0;
            this.moveDelta[3] = 0;
        } else if (this.pixelX() <= 0) {
            this.tileX = 0;
            this.offsetX = 0;
            this.moveDelta[2] = 0;
        }

        // Vertical checks use the bottom edge pixelY + 24. Kind 3 stops at tile row 2 (once pixelY
        // is 48 or less); every other kind stops at row 0.
        if (this.pixelY() + 24 >= worldBounds[1] * 24) {
            this.tileY = (short)(worldBounds[1] - 1);
            this.offsetY = 0;
            this.moveDelta[1] = 0;
        } else if (this.pixelY() + 24 <= (actorKind == 3 ? 3 : 1) * 24) {
            this.tileY = (short)(actorKind == 3 ? 2 : 0);
            this.offsetY = 0;
            this.moveDelta[0] = 0;
        }

        // Rows are read as {kind code, owner index, x, y} and receive the actor's x and bottom y.
        // Kind 4 updates every row with code 0, whatever its owner. Kinds 23, 3 and 26 match codes
        // 1, 2 and 6, and only rows owned by actorIdx.
        if (endpoints != null) {
            if (actorKind == 4) {
                for (int j = 0; j < endpoints.length; j++)
                    if (endpoints[j][0] == 0) {
                        endpoints[j][2] = actors[actorIdx].pixelX();
                        endpoints[j][3] = actors[actorIdx].pixelY() + 24;
                    }
            } else if (actorKind == 23) {
                for (int j = 0; j < endpoints.length; j++)
                    if (endpoints[j][0] == 1 && endpoints[j][1] == actorIdx) {
                        endpoints[j][2] = actors[actorIdx].pixelX();
                        endpoints[j][3] = actors[actorIdx].pixelY() + 24;
                    }
            } else if (actorKind == 3) {
                for (int j = 0; j < endpoints.length; j++)
                    if (endpoints[j][0] == 2 && endpoints[j][1] == actorIdx) {
                        endpoints[j][2] = actors[actorIdx].pixelX();
                        endpoints[j][3] = actors[actorIdx].pixelY() + 24;
                    }
            } else if (actorKind == 26) {
                for (int j = 0; j < endpoints.length; j++)
                    if (endpoints[j][0] == 6 && endpoints[j][1] == actorIdx) {
                        endpoints[j][2] = actors[actorIdx].pixelX();
                        endpoints[j][3] = actors[actorIdx].pixelY() + 24;
                    }
            }
        }
    }

    /**
     * Rebuilds tile and offset from the pixel position: tileX 3 with offsetX -5 is pixel 67,
     * giving tileX 2 and offsetX 19. Division truncates toward zero, so a negative pixel keeps
     * tile 0 and a negative offset, which update's edge clamps then reset.
     */
    public final void snapToGrid(byte cellW, byte cellH) {
        // Both parts are computed from the pixel position before either is stored.
        short tx = (short)(this.pixelX() / 24);
        short ox = (short)(this.pixelX() % 24);
        this.tileX = tx;
        this.offsetX = ox;
        short ty = (short)(this.pixelY() / 24);
        short oy = (short)(this.pixelY() % 24);
        this.tileY = ty;
        this.offsetY = oy;
    }

    /**
     * Inclusive test against region[0][4..7]: columns from region[0][4] - leftTol to region[0][6]
     * + 2, rows from region[0][5] - 2 to region[0][7] + bottomTol.
     */
    public final boolean inRegion(short[][] region, int extraPx,
                                  int leftTol, int bottomTol) {
        return this.tileX <= region[0][6] + 2
            && this.tileX >= region[0][4] - leftTol
            && this.tileY <= region[0][7] + bottomTol
            && this.tileY >= region[0][5] - 2;
    }

    /**
     * With direction -1, the next update gets a no-move vector from computeMove and takes no step.
     */
    public final void resetDirection() {
        this.direction = -1;
        this.attackFlag = -1;
    }

    public final int pixelX() {
        return this.tileX * 24 + this.offsetX;
    }

    public final int pixelY() {
        return this.tileY * 24 + this.offsetY;
    }
}
