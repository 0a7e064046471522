/*
 * Actor with level, coin and equipment-based stats. init builds the slot and move arrays, the
 * starting frame and the hit box. The four calc methods add equipment bonuses to the inherited
 * base stats and cache the sums that the getters return. setRunState and setWalkState pick
 * moveSpeed from direction2 and record runState.
 */
package game;

public class Turret extends Actor
{
  public byte playerLevel;
  public int level;
  public int coins;
  public int direction2 = 1;
  
  public int runState = 0;
  public int cooldown = -1;
  public int luck;
  public int freezeTimer;
  public int holding;
  /**
   * Only the calc methods write these, so each getter returns 0 until its calc method has run.
   */
  private int totalMaxHp = 0;
  private int totalMaxMana = 0;
  private int totalAtk = 0;
  private int totalArmor = 0;
  
  public static short[] frameMap = { 8, 9, 10, 11, 12, 13, 14, 15, 4, 5, 
    6, 7, 24, 25, 26, 27, 16, 17, 18, 19, 0, 1, 2, 3, 4, 5, 6, 7, 20, 21, 22, 23 };
  
  public static short[] frameOffsets = { -2, -2, 4, 5, -2, -2, 4, 5, -2, 
    -2, 6, 7, -2, -2, 2, 3, -2, -2, 4, 5, -2, -2, 14, 15, -2, -2, 2, 3, -2, 
    -2, 4, 5 };
  
  public Turret() {}
  
  public final void init(int x, int y, int dir, int speed)
  {
    slots = new int[30];
    slots[28] = -1;
    
    moveDelta = new int[5];
    int frameOffset = 12;
    // The frame offset is 12 by default, 0 when MapLoader.areaType is 1, and 24 whenever speed is
    // 0, which wins.
    if (MapLoader.areaType == 1) {
      frameOffset = 0;
    }
    
    if (speed == 0) {
      frameOffset = 24;
    }
    
    // dir must stay 0 to 7 to keep dir + 24 inside the 32 entries; dir 2 reads frameMap[26], which
    // is 6.
    init(x, y, 0, 0, dir, frameOffset, 24, frameMap[(dir + 24)], 1);
    
    setHitBox(24, 24, 24, 48);
    
    this.moveSpeed = speed;
    
    slots[15] = 0;
    slots[5] = 0;
    slots[16] = 0;
    slots[17] = 10;
    this.cooldown = -1;
    this.runState = 0;
  }
  
  /**
   * parts, ids and levels are parallel arrays read up to parts.length, and an id of -1 leaves that
   * part out.
   */
  public final int calcMaxHp(EquipPart[] parts, int[] ids, int[] levels, int slot)
  {
    int total = this.maxHitPoints;
    for (int k = 0; k < parts.length; k++)
      if (ids[k] != -1) {
        total += parts[k].hpBonus(ids[k], levels[k]);
      }
    this.totalMaxHp = total;
    return total;
  }
  
  public final int calcMaxMana(EquipPart[] parts, int[] ids, int[] levels, int slot)
  {
    int total = this.maxMana;
    for (int k = 0; k < parts.length; k++)
      if (ids[k] != -1) {
        total += parts[k].manaBonus(ids[k], levels[k]);
      }
    this.totalMaxMana = total;
    return total;
  }
  
  /**
   * Only parts 0 to 2 add attack. The result is scaled by 21/20 with integer division, so a sum of
   * 20 gives 21 and 19 stays 19; totalAtk keeps the unscaled sum.
   */
  public final int calcAtk(EquipPart[] parts, int[] ids, int[] levels, int slot)
  {
    int total = this.atkPower;
    for (int k = 0; k < parts.length; k++)
      if ((k < 3) && (ids[k] != -1)) {
        total += parts[k].atkBonus(ids[k], levels[k]);
      }
    this.totalAtk = total;
    return total * 21 / 20;
  }
  
  public final int calcArmor(EquipPart[] parts, int[] ids, int[] levels, int slot)
  {
    int total = this.armor;
    for (int k = 0; k < parts.length; k++)
      if (ids[k] != -1) {
        total += parts[k].armorBonus(ids[k], levels[k]);
      }
    this.totalArmor = total;
    return total;
  }
  
  public final int getTotalMaxHp() {
    return this.totalMaxHp;
  }
  
  public final int getTotalMaxMana() {
    return this.totalMaxMana;
  }
  
  /**
   * This repeats the 21/20 scaling so that it matches the value calcAtk returned.
   */
  public final int getTotalAtk() {
    return this.totalAtk * 21 / 20;
  }
  
  public final int getTotalArmor() {
    return this.totalArmor;
  }
  
  /**
   * A direction2 of 1 gives the faster pair, 18 running and 12 walking; any other value gives 15
   * and 10.
   */
  public final void setRunState()
  {
    if (this.direction2 == 1) {
      this.moveSpeed = 18;
    } else {
      this.moveSpeed = 15;
    }
    this.runState = 1;
  }
  
  public final void setWalkState()
  {
    if (this.direction2 == 1) {
      this.moveSpeed = 12;
    } else {
      this.moveSpeed = 10;
    }
    this.runState = 0;
  }
}
