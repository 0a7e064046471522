/*
 * An Enemy is an Actor set up by spawn from a type and a stats row: spawn resets the slot arrays,
 * picks the aiType group, loads the type's image and data on first use, places the actor with a
 * start animation from animTable, then applies hit box, stats and speed. Stats come from
 * AnimationData.enemyStats, with two negative row values selecting special setups. isLowHealth is
 * a threshold test on the resulting hit points.
 */
package game;

public class Enemy extends Actor
{
    /**
     * -1 both after construction and at the end of each successful spawn.
     */
    public byte finishTimer;
    /**
     * Stays 0 unless spawn copies column 3 of the selected stats row.
     */
    public int expReward;
    /**
     * One row per enemy type; spawn reads entry dir + 28 as the start animation. Most rows hold 48
     * entries, row 9 is empty and row 10 holds 32.
     */
    public static short[][] animTable;
    
    public Enemy() {
        this.finishTimer = -1;
        this.expReward = 0;
    }
    
    /**
     * Sets up an enemy of the given type. statsRow -2 and -1 are special setups; any other value
     * selects a row of the enemy stats.
     */
    public final void spawn(final int type, final int mapX, final int mapY, final int dir, final int statsRow) {
        // New arrays on every spawn, so slot values from an earlier spawn never carry over.
        super.slots = new int[30];
        super.slots[28] = -1;
        super.moveDelta = new int[5];
        super.subtype = type;
        // Maps type to the aiType group. Types not listed here keep their earlier aiType.
        if (type == 1) {
            this.aiType = 2;
        }
        else if (type == 3 || type == 6) {
            this.aiType = 3;
        }
        else if (type == 0 || type == 2 || type == 4 || type == 8) {
            this.aiType = 0;
        }
        else if (type == 5) {
            this.aiType = 1;
        }
        else if (type == 7) {
            this.aiType = 4;
        }
        // Loading is keyed only on the image slot type + 44, so the data is loaded in the same
        // call as the image and at no other time. Types 4 and 8 also load image slot 60 and data
        // set 18.
        if (GameCanvas.images[type + 44] == null) {
            GameCanvas.images[type + 44] = GameUtil.loadImage(new StringBuffer().append("enemy_animation_").append(type).toString(), 0);
            GameCanvas.loadData(3, new StringBuffer().append("").append(type).toString(), null, 9);
            if (type == 8 || type == 4) {
                GameCanvas.images[60] = GameUtil.loadImage("map_cannon_animation", 0);
                GameCanvas.loadData(18, "map_cannon_data", null, 0);
            }
        }
        // For dir 0 to 3 the start animation comes from columns 28 to 31 of the type's row.
        super.init(mapX, mapY, 0, 0, dir, 24, 24, Enemy.animTable[type][dir + 28], 1);
        this.setHitBox(48, 24, 48, 48);
        // statsRow -2 drops cached images for types below this one and uses stats row 5 scaled up
        // (×5, ×3, ×2).
        if (statsRow == -2) {
            // Clears cached images for every lower type, for example slots 44, 45 and 46 for type
            // 3; the current type's image stays.
            for (int i = 0; i < type; ++i) {
                GameCanvas.images[i + 44] = null;
            }
            // Column 0 gives both hit-point values, columns 1 and 2 two further stats, column 3
            // the exp reward and column 4 the speed. Here they are scaled: a column 0 of 20 gives
            // 100, and column 2 is doubled by the shift.
            this.expReward = AnimationData.enemyStats[type][5][3];
            super.setStats(AnimationData.enemyStats[type][5][0] * 5, AnimationData.enemyStats[type][5][0] * 5, 0, 0, AnimationData.enemyStats[type][5][1] * 3, AnimationData.enemyStats[type][5][2] << 1);
            super.moveSpeed = AnimationData.enemyStats[type][5][4];
        }
        else if (statsRow == -1) {
            // statsRow -1 gets a smaller hit box. Frame coordinates of 10000 are far outside the
            // normal range used elsewhere.
            this.setHitBox(24, 24, 24, 48);
            super.setStats(10000, 10000, 0, 0, 0, 0);
            super.moveSpeed = 8;
        }
        else {
            int index = -1;
            // A row whose column 0 is -1 marks the enemy inactive and returns early, so the slot
            // defaults and finishTimer reset below are skipped.
            if (AnimationData.enemyStats[type][statsRow][0] != -1) {
                index = statsRow;
            }
            if (index == -1) {
                this.mode = -1;
                return;
            }
            this.expReward = AnimationData.enemyStats[type][index][3];
            super.setStats(AnimationData.enemyStats[type][index][0], AnimationData.enemyStats[type][index][0], 0, 0, AnimationData.enemyStats[type][index][1], AnimationData.enemyStats[type][index][2]);
            super.moveSpeed = AnimationData.enemyStats[type][index][4];
        }
        // Slot defaults are set after the stats, for every spawn that reaches this point.
        super.slots[15] = 0;
        super.slots[5] = 0;
        super.slots[6] = 3;
        super.slots[16] = 3;
        super.slots[17] = 10;
        this.finishTimer = -1;
    }
    
    public final boolean isLowHealth() {
        // Low means hitPoints is below a quarter of maxHitPoints. Example: 24 gives a threshold of 6.
        if (super.hitPoints < super.maxHitPoints / 4) {
            return true;
        }
        return false;
    }
    
    static {
        Enemy.animTable = new short[][] { { 4, 5, 6, 7, 8, 9, 10, 11, -2, -2, -2, -2, 0, 1, 2, 3, 12, 13, 14, 15, 0, 1, 2, 3, 19, 18, 16, 17, 0, 1, 2, 3, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 }, { 8, 9, 10, 11, 16, 17, 18, 19, -2, -2, -2, -2, 4, 5, 6, 7, 20, 21, 22, 23, 12, 13, 14, 15, 24, 25, 26, 27, 0, 1, 2, 3, 28, 29, 30, 31, 32, 33, 34, 35, -2, -2, -2, -2, -2, -2, -2, -2 }, { 8, 9, 10, 11, 16, 17, 18, 19, -2, -2, -2, -2, 4, 5, 6, 7, 20, 21, 22, 23, 12, 13, 14, 15, 24, 25, 26, 27, 0, 1, 2, 3, -2, -2, -2, -2, -2, -2, -2, -2, 28, 29, 30, 31, 32, 33, 34, 35 }, { 8, 9, 10, 11, 16, 17, 18, 19, -2, -2, -2, -2, 4, 5, 6, 7, 20, 21, 22, 23, 12, 13, 14, 15, 24, 25, 26, 27, 0, 1, 2, 3, -2, -2, -2, -2, 28, 28, 28, 28, -2, -2, -2, -2, -2, -2, -2, -2 }, { 8, 9, 10, 11, 16, 17, 18, 19, -2, -2, -2, -2, 4, 5, 6, 7, 20, 21, 22, 23, 12, 13, 14, 15, 24, 25, 26, 27, 0, 1, 2, 3, -2, -2, -2, -2, -2, -2, -2, -2, 28, 29, 30, 31, 32, 33, 34, 35 }, { 8, 9, 10, 11, 16, 17, 18, 19, -2, -2, -2, -2, 4, 5, 6, 7, 20, 21, 22, 23, 12, 13, 14, 15, 24, 25, 26, 27, 0, 1, 2, 3, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 }, { 4, 5, 6, 7, 16, 17, 18, 19, -2, -2, -2, -2, 0, 1, 2, 3, 8, 9, 10, 11, 12, 13, 14, 15, 20, 21, 22, 23, 0, 1, 2, 3, -2, -2, -2, -2, 28, 28, 28, 28, 20, 21, 22, 23, 24, 25, 26, 27 }, { 2, 3, 2, 3, 6, 7, 6, 7, -2, -2, -2, -2, 4, 5, 6, 7, 8, 9, 8, 9, 4, 5, 4, 5, 12, 13, 12, 13, 0, 1, 0, 1, -2, -2, -2, -2, 14, 15, 14, 15, 0, 1, 0, 1, 10, 11, 10, 11 }, { 8, 9, 10, 11, 16, 17, 18, 19, -2, -2, -2, -2, 4, 5, 6, 7, 20, 21, 22, 23, 12, 13, 14, 15, 24, 25, 26, 27, 0, 1, 2, 3, -2, -2, -2, -2, -2, -2, -2, -2, 28, 29, 30, 31, 32, 33, 34, 35 }, new short[0], { 12, 13, 14, 15, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 4, 5, 6, 7, 16, 17, 18, 19, 24, 25, 26, 27, 16, 17, 18, 19 } };
    }
}
