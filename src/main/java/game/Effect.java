/*
 * An Effect is a short-lived actor moved by update once per frame: a negative age sends it toward
 * a fixed screen point in shrinking steps and ends it at -1, while ages 0 to 8 make it fall with
 * growing speed. The static counters are shared by all effects and tickTimers counts them down.
 */
package game;

public final class Effect extends Actor
{
    public int age;
    public int dropItem;
    public int dropValue;
    public int collision;
    public static int hitTimer;
    public static int shakeTimer;
    public static int pickupKind;
    public static int pickupAmount;
    public static int flashTimer;
    public static int expAmount;
    public static int effectCounter;
    
    public Effect() {
        this.age = 0;
        this.dropItem = 0;
        this.dropValue = 0;
        this.age = 0;
    }
    
    /**
     * Each of the three timers drops by one per call and stops at zero.
     */
    public static void tickTimers() {
        if (Effect.flashTimer > 0) {
            --Effect.flashTimer;
        }
        if (Effect.shakeTimer > 0) {
            --Effect.shakeTimer;
        }
        if (Effect.hitTimer > 0) {
            --Effect.hitTimer;
        }
    }
    
    public final void update(final short[][] view) {
        // A negative age counts up toward -1. Each frame the effect moves by the absolute
        // offset from (240, 310) relative to view[0], divided by the frames left. At -1 the
        // effect is deactivated.
        if (this.age < 0) {
            final int dx = this.pixelX() - view[0][0];
            final int dy = this.pixelY() - view[0][1];
            if (this.age < -1) {
                // Dividing the remaining gap by the frames left spreads the trip evenly. Example:
                // age -4 with a gap of 120 moves 30. absValue makes the step always positive, so
                // the effect only moves right and down.
                this.offsetX += GameUtil.absValue(dx - 240) / -this.age;
                this.offsetY += GameUtil.absValue(dy - 310) / -this.age;
            }
            else {
                this.mode = -1;
            }
        }
        else if (this.age < 9) {
            // Ages 0 to 8 fall 1, 1, 2, 2, 3, 3, 4, 4 and 5 pixels, 25 in all; from age 9 on the
            // effect no longer moves.
            this.offsetY += this.age / 2 + 1;
            this.snapToGrid((byte)24, (byte)24);
        }
        ++this.age;
    }
}
