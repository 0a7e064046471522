/*
 * Loads the equipment part tables for one type from the resource "equip_data/part_" plus the type
 * number, and computes each part's stat bonuses from them. The constructor reads every array in a
 * fixed order, so that order must match the resource layout. Each bonus method adds a per-level
 * growth to a base value for the given part index. partMap lets a caller pick which table entries
 * a set of parts uses.
 */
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
    public byte[] maxLevels;
    public byte[] requiredLevels;
    public byte[] colorIds;
    private byte[] partFlags;
    private short[] hpBase;
    private short[] manaBase;
    private short[] atkBase;
    private short[] armorBase;
    private short[] hpGrowth;
    private short[] manaGrowth;
    private short[] atkGrowth;
    private short[] armorGrowth;
    public int[] prices;
    public byte[] partMap;

    public EquipPart(int type, byte[] partIds) {
        subtype = type;
        // The whole resource is read into this fixed 1000-byte buffer.
        byte[] data = new byte[1000];
        // One-element array passed to every read call, so all the reads share one moving position
        // and each array starts where the previous one ended.
        int[] ptr = new int[]{0};
        GameUtil.readResource(data, "equip_data/part_" + subtype, 0);
        partNames = GameUtil.readStringArray(data, ptr);
        partTags = GameUtil.readStringArray(data, ptr);
        maxLevels = GameUtil.readByteArray(data, ptr);
        requiredLevels = GameUtil.readByteArray(data, ptr);
        colorIds = GameUtil.readByteArray(data, ptr);
        partFlags = GameUtil.readByteArray(data, ptr);
        hpBase = GameUtil.readShortArray(data, ptr);
        manaBase = GameUtil.readShortArray(data, ptr);
        atkBase = GameUtil.readShortArray(data, ptr);
        armorBase = GameUtil.readShortArray(data, ptr);
        hpGrowth = GameUtil.readShortArray(data, ptr);
        manaGrowth = GameUtil.readShortArray(data, ptr);
        atkGrowth = GameUtil.readShortArray(data, ptr);
        armorGrowth = GameUtil.readShortArray(data, ptr);
        prices = GameUtil.readIntArray(data, ptr);
        // Without partIds each part maps to itself; partIds is copied so the caller's array stays
        // separate.
        if (partIds == null) {
            // The identity map is sized from maxLevels, giving one entry per part in the table.
            partMap = new byte[maxLevels.length];
            for (int i = 0; i < partMap.length; i++) partMap[i] = (byte) i;
        } else {
            partMap = new byte[partIds.length];
            System.arraycopy(partIds, 0, partMap, 0, partIds.length);
        }
    }

    /**
     * Bonuses grow linearly with level: base 10 and growth 3 at level 4 give 10 + 4 * 3 = 22. part
     * indexes the tables directly and must be below their length.
     */
    public final int hpBonus(int part, int level) {
        return hpBase[part] + level * hpGrowth[part];
    }

    public final int manaBonus(int part, int level) {
        return manaBase[part] + level * manaGrowth[part];
    }

    public final int atkBonus(int part, int level) {
        return atkBase[part] + level * atkGrowth[part];
    }

    public final int armorBonus(int part, int level) {
        return armorBase[part] + level * armorGrowth[part];
    }

}
