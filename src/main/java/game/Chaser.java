/*
 * A Chaser first moves in straight steps toward a fixed origin point, then closes on a chosen
 * target and, once near it, rides along with it, adding to the target's pendingHits while its
 * timer lasts. chooseTarget picks the target index, the side to follow on and the follow offset,
 * and resets the approach speed. update runs once per frame: stage 0 heads for the origin, stage 1
 * either re-picks a lost target, approaches the follow point or, when locked, copies the target's
 * motion. The timer caps the number of frames that do any work, and a missing target zeroes it.
 */
package game;

public final class Chaser extends Actor
{
    public static int[][] shapePoints;
    public static int[][] shapeOffsets;
    /**
     * Point approached in stage 0, and the point from which chooseTarget measures target
     * distances.
     */
    private int originX;
    private int originY;
    /**
     * Fixed step length, in pixels per frame, for the stage 0 move to the origin.
     */
    private int speed;
    /**
     * 0 while heading for the origin; set to 1 once that point is under 10 pixels away, and never
     * set back in this class.
     */
    private int stage;
    /**
     * 0 while approaching the follow point, 1 once within 35 pixels of it; after that the chaser
     * moves with the target and is no longer steered.
     */
    private int locked;
    /**
     * Index into the targets array passed to chooseTarget and update, or -1 when no target
     * qualified.
     */
    public int targetIdx;
    public int chaseMode;
    private int followDx;
    private int followDy;
    /**
     * 2 when following on the right (+50) side and 3 on the left, so the locked animation is 8 or
     * 9.
     */
    private int animBase;
    /**
     * Target position seen on the previous locked frame; the difference to its current position is
     * the amount the chaser is shifted.
     */
    private int lastTargetX;
    private int lastTargetY;
    /**
     * Frames of work left; update decrements it once per call while it is above zero and does
     * nothing once it reaches zero.
     */
    public int timer;
    
    public Chaser(final int originX, final int originY, final int startX, final int startY, final int dir) {
        this.originX = originX;
        this.originY = originY;
        // moveSpeed doubles as the approach speed in the chase phase. It starts at 5 and grows by
        // 2 per frame up to 30.
        this.speed = 10;
        this.moveSpeed = 5;
        this.timer = 70;
        this.stage = 0;
        this.init(0, 0, startX, startY, dir, 0, 0, dir, 1);
    }
    
    public final void chooseTarget(final Actor[] targets, final int chaseMode, final short[][] view) {
        // Mode 5 always targets slot 0, provided it is active (mode not -1), with no region or
        // distance test.
        if (chaseMode == 5) {
            if (targets[0].mode != -1) {
                this.targetIdx = 0;
            }
            else {
                this.targetIdx = -1;
            }
        }
        else {
            int bestIndex = -1;
            int bestDist = 10000;
            // Nearest active target inside the view region by Manhattan distance from the origin;
            // the strict comparison lets the lower index win ties, and targets 10000 or more away
            // are never picked. Example: origin (100, 100) and a target at (130, 80) give 30 + 20
            // = 50.
            for (int i = 0; i < targets.length; ++i) {
                if (targets[i].mode != -1 && targets[i].inRegion(view, 0, 1, 1)) {
                    final int dist = Math.abs(this.originX - targets[i].pixelX()) + Math.abs(this.originY - targets[i].pixelY());
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIndex = i;
                    }
                }
            }
            this.targetIdx = bestIndex;
        }
        // With no target, chaseMode, side, follow offset and speed all keep their earlier values.
        if (this.targetIdx == -1) {
            return;
        }
        this.chaseMode = chaseMode;
        int offset;
        if (GameUtil.randomUpTo(this.originY, 1) == 0) {
            offset = -50;
        }
        else {
            offset = 50;
        }
        // The side follows the sign of the offset: +50 gives animBase 2, -50 gives 3.
        if (offset > 0) {
            this.animBase = 2;
        }
        else {
            this.animBase = 3;
        }
        // The follow point sits 50 pixels to one side of the target plus half its boxW, and 55
        // pixels above.
        this.followDx = offset + (targets[this.targetIdx].boxW >> 1);
        this.followDy = -55;
        this.moveSpeed = 5;
    }
    
    public final void update(final Actor[] targets, final short[][] view) {
        // Zeroing the timer makes every later call a no-op until the timer is set again.
        if (this.targetIdx == -1) {
            this.timer = 0;
            return;
        }
        if (this.timer > 0) {
            if (this.stage == 0) {
                // The current pixel position is rebuilt as tile index times 24 plus offset, the
                // same 24-pixel cell passed to snapToGrid.
                final int dx = this.originX - (this.tileX * 24 + this.offsetX);
                final int dy = this.originY - (this.tileY * 24 + this.offsetY);
                final int dist = GameUtil.magnitude(dx, dy);
                int dx2 = 0;
                int dy2 = 0;
                if (dist != 0) {
                    // Each axis gets speed times its share of dist, on absolute values, and the
                    // sign is put back below. Example: dx 30, dy 40 and dist 50 give steps
                    // 10*30/50 = 6 and 10*40/50 = 8.
                    dy2 = GameUtil.absValue(this.speed * dy) / dist;
                    dx2 = GameUtil.absValue(this.speed * dx) / dist;
                }
                if (dx <= 0) {
                    dx2 = -dx2;
                }
                if (dy <= 0) {
                    dy2 = -dy2;
                }
                this.offsetX += dx2;
                this.offsetY += dy2;
                this.snapToGrid((byte)24, (byte)24);
                // dist is measured before this frame's move, so the stage changes on the frame
                // that starts under 10 pixels away.
                if (dist < 10) {
                    this.stage = 1;
                }
            }
            else if (targets[this.targetIdx].mode == -1) {
                // The lost target is replaced using the same chaseMode; if none qualifies,
                // targetIdx becomes -1 and the next call zeroes the timer.
                this.chooseTarget(targets, this.chaseMode, view);
            }
            else {
                if (this.locked == 0) {
                    final int dx2 = targets[this.targetIdx].pixelX() + this.followDx - this.pixelX();
                    final int dy2 = targets[this.targetIdx].pixelY() + this.followDy - this.pixelY();
                    final int dist2 = GameUtil.magnitude(dx2, dy2);
                    // Locking does not skip this frame's approach step; the move below is still
                    // applied.
                    if (dist2 < 35) {
                        this.locked = 1;
                        this.lastTargetX = targets[this.targetIdx].pixelX();
                        this.lastTargetY = targets[this.targetIdx].pixelY();
                        this.frameIndex = 0;
                        this.frameTick = 0;
                    }
                    int dx3 = 0;
                    int dy3 = 0;
                    if (dist2 != 0) {
                        dy3 = GameUtil.absValue(this.moveSpeed * dy2) / dist2;
                        dx3 = GameUtil.absValue(this.moveSpeed * dx2) / dist2;
                    }
                    int newAnim;
                    // The dominant axis picks the facing: 6 or 7 for left or right, 4 or 5 for up
                    // or down; frames restart only when the animation actually changes.
                    if (dx3 > dy3) {
                        if (dx2 <= 0) {
                            newAnim = 6;
                        }
                        else {
                            newAnim = 7;
                        }
                    }
                    else if (dy2 <= 0) {
                        newAnim = 4;
                    }
                    else {
                        newAnim = 5;
                    }
                    if (newAnim != this.curAnim) {
                        this.curAnim = (short) newAnim;
                        this.frameIndex = 0;
                        this.frameTick = 0;
                    }
                    if (dx2 <= 0) {
                        dx3 = -dx3;
                    }
                    if (dy2 <= 0) {
                        dy3 = -dy3;
                    }
                    this.offsetX += dx3;
                    this.offsetY += dy3;
                    // Speed rises 5, 7, 9 and so on while below 30, so it settles at 31 after 13
                    // frames.
                    if (this.moveSpeed < 30) {
                        this.moveSpeed += 2;
                    }
                }
                else {
                    // While locked the chaser is shifted by exactly the target's motion since the
                    // last frame, so its offset from the target stays fixed without being
                    // re-aimed.
                    final int dx2 = targets[this.targetIdx].pixelX() - this.lastTargetX;
                    final int dy2 = targets[this.targetIdx].pixelY() - this.lastTargetY;
                    this.offsetX += dx2;
                    this.offsetY += dy2;
                    this.lastTargetX = targets[this.targetIdx].pixelX();
                    this.lastTargetY = targets[this.targetIdx].pixelY();
                    this.curAnim = (short) (6 + this.animBase);
                    // While locked, the target's pendingHits goes up once every 3 frames.
                    if (this.timer % 3 == 0) {
                        ++targets[this.targetIdx].pendingHits;
                    }
                }
                this.snapToGrid((byte)24, (byte)24);
            }
            // The timer counts down in every active frame, in either stage and while re-picking a
            // target.
            --this.timer;
        }
    }
    
    static {
        Chaser.shapePoints = new int[][] { { -50, 40, 50, 40, -75, 0, 75, 0, -50, -40, 50, -40 }, { -50, -88, 50, -88, -75, 0, 75, 0, -50, 40, 50, 40 }, { 64, -50, 64, 50, 0, -75, 0, 75, -40, -50, -40, 50 }, { -40, -50, -40, 50, 0, -75, 0, 75, 64, -50, 64, 50 } };
        Chaser.shapeOffsets = new int[][] { { -32, -18, 32, -18 }, { -32, -24, 32, -24 }, { -30, -35, 36, -30 }, { 30, -35, -36, -30 } };
    }
}
