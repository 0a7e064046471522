package game;

public final class GameBoard extends Actor {
    private int[] levelParams = {45000, 200, 0, 150000, 300, 100, 350000, 500, 1000};
    int weakTimer = 0;

    /**
     * Parameters come in triples per variant: health, a second stat and a third value; scalePasses is capped at
     * 100 scaling passes.
     */
    public final void setup(int variant, int col, int row, int i, int scalePasses) {
        slots = new int[30];
        slots[28] = -1;
        moveDelta = new int[5];
        int drawDx = 100;
        if (variant == 2) drawDx = 30;
        subtype = variant;
        init(col, row, 0, 0, 1, drawDx, 24, 6, 1);
        if (variant == 2) setHitBox(60, 100, 60, 100);
        else setHitBox(200, 230, 200, 230);
        if (scalePasses > 100) scalePasses = 100;
        int health = scaleCost(levelParams[variant * 3], 5, 4, scalePasses);
        // Keeps the scaled health at or below two billion.
        if (health > 2000000000) health = 2000000000;
        setStats(health, health, 0, 0, scaleCost(levelParams[variant * 3 + 1], 5, 4, scalePasses), levelParams[variant * 3 + 2]);
        slots[15] = 0;
        slots[5] = 0;
        slots[16] = 0;
        slots[17] = 3;
        slots[9] = 0;
        slots[24] = 4;
    }


    // multiplies baseValue by multiplier/divisor once, then once more per pass, stopping at two
    // billion
    private int scaleCost(int baseValue, int multiplier, int divisor, int passes) {
        // With base 200 and scalePasses 0 this gives 250; each pass multiplies by 5/4 again with integer
        // division.
        if (passes > 0) return (int) Math.min(2000000000L, (long) multiplier * scaleCost(baseValue, multiplier, divisor, passes - 1) / divisor);
        else return baseValue * multiplier / divisor;
    }

}
