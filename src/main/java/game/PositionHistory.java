package game;

public final class PositionHistory
{
    public int targetDrone;
    public int hasCaught;
    public int stepLen;
    public int[] flags;
    public int[][] positions;
    public int[][] velocities;
    public int[] segmentAnims;
    
    /**
     * All 20 slots start at the given position. stepLen is set to 10 and then to 1, so only the
     * final value 1 stays.
     */
    public PositionHistory(final int x, final int y, final int targetDrone) {
        this.targetDrone = 0;
        this.hasCaught = 0;
        this.stepLen = 10;
        this.flags = new int[20];
        this.positions = new int[20][2];
        this.velocities = new int[20][2];
        this.segmentAnims = new int[20];
        for (int i = 0; i < this.flags.length; ++i) {
            this.flags[i] = 0;
            this.positions[i][0] = x;
            this.positions[i][1] = y;
        }
        this.stepLen = 1;
        this.targetDrone = targetDrone;
    }
}
