package game;

public final class PositionHistory
{
    public int kind;
    public int index;
    public int maxCount;
    public int[] flags;
    public int[][] positions;
    public int[][] velocities;
    public int[] counters;
    
    /**
     * All 20 slots start at the given position. maxCount is set to 10 and then to 1, so only the
     * final value 1 stays.
     */
    public PositionHistory(final int x, final int y, final int kind) {
        this.kind = 0;
        this.index = 0;
        this.maxCount = 10;
        this.flags = new int[20];
        this.positions = new int[20][2];
        this.velocities = new int[20][2];
        this.counters = new int[20];
        for (int i = 0; i < this.flags.length; ++i) {
            this.flags[i] = 0;
            this.positions[i][0] = x;
            this.positions[i][1] = y;
        }
        this.maxCount = 1;
        this.kind = kind;
    }
}
