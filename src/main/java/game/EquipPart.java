package game;

public final class EquipPart extends Actor {
    public static int[] PART_COLORS = new int[]{
            16646122,
            6674541,
            4044011,
            11689977,
            16359727
    };
    public String[] partNames;
    private String[] partTags;
    public byte[] partLayout;
    public byte[] partExtra;
    public byte[] partData;
    private byte[] partFlags;
    private short[] minX;
    private short[] minY;
    private short[] minW;
    private short[] minH;
    private short[] slopeX;
    private short[] slopeY;
    private short[] slopeW;
    private short[] slopeH;
    public int[] statValues;
    public byte[] partMap;

    /**
     * Reads one part file into a fixed 1000-byte buffer; the arrays must be read in this exact
     * order since they share one cursor.
     */
    public EquipPart(int type, byte[] loc) {
        pixelBufA = type;
        byte[] data = new byte[1000];
        int[] ptr = new int[]{0};
        GameUtil.readResource(data, "equip_data/part_" + pixelBufA, 0);
        partNames = GameUtil.readStringArray(data, ptr);
        partTags = GameUtil.readStringArray(data, ptr);
        partLayout = GameUtil.readByteArray(data, ptr);
        partExtra = GameUtil.readByteArray(data, ptr);
        partData = GameUtil.readByteArray(data, ptr);
        partFlags = GameUtil.readByteArray(data, ptr);
        minX = GameUtil.readShortArray(data, ptr);
        minY = GameUtil.readShortArray(data, ptr);
        minW = GameUtil.readShortArray(data, ptr);
        minH = GameUtil.readShortArray(data, ptr);
        slopeX = GameUtil.readShortArray(data, ptr);
        slopeY = GameUtil.readShortArray(data, ptr);
        slopeW = GameUtil.readShortArray(data, ptr);
        slopeH = GameUtil.readShortArray(data, ptr);
        statValues = GameUtil.readIntArray(data, ptr);
        // Without loc each part maps to itself; loc is copied so the caller's array stays
        // separate.
        if (loc == null) {
            partMap = new byte[partLayout.length];
            for (int i = 0; i < partMap.length; i++) partMap[i] = (byte) i;
        } else {
            partMap = new byte[loc.length];
            System.arraycopy(loc, 0, partMap, 0, loc.length);
        }
    }

    /**
     * The value grows in a straight line with level: the base plus level times the slope, e.g. 10
     * plus 3 times 4 gives 22.
     */
    public final int getX(int part, int level) {
        return minX[part] + level * slopeX[part];
    }

    public final int getY(int part, int level) {
        return minY[part] + level * slopeY[part];
    }

    public final int getW(int part, int level) {
        return minW[part] + level * slopeW[part];
    }

    public final int getH(int part, int level) {
        return minH[part] + level * slopeH[part];
    }

}
