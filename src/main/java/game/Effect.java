package game;

public final class Effect extends Actor
{
    public int phase3;
    public int lastX;
    public int lastY;
    public int collision;
    public static int hitTimer;
    public static int shakeTimer;
    public static int delayTimer;
    public static int pauseTimer;
    public static int flashTimer;
    public static int cooldownTimer;
    public static int effectCounter;
    
    public Effect() {
        this.phase3 = 0;
        this.lastX = 0;
        this.lastY = 0;
        this.phase3 = 0;
    }
    
    /**
     * Only flash, shake and hit timers count down here. The delay, pause and cooldown timers are
     * left untouched.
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
    
    public final void update(final short[][] terrain) {
        // A negative phase3 counts up toward -1. Each frame the effect moves by the absolute
        // offset from (240, 310) relative to terrain[0], divided by the frames left. At -1 the
        // effect is deactivated.
        if (this.phase3 < 0) {
            final int dx = ((Actor)this).pixelX() - terrain[0][0];
            final int dy = ((Actor)this).pixelY() - terrain[0][1];
            if (this.phase3 < -1) {
                final Effect effect = this;
                effect.offsetX += GameUtil.absValue(dx - 240) / -this.phase3;
                final Effect effect2 = this;
                effect2.offsetY += GameUtil.absValue(dy - 310) / -this.phase3;
            }
            else {
                this.mode = -1;
            }
        }
        else if (this.phase3 < 9) {
            final Effect effect3 = this;
            effect3.offsetY += this.phase3 / 2 + 1;
            ((Actor)this).snapToGrid((byte)24, (byte)24);
        }
        ++this.phase3;
    }
}
