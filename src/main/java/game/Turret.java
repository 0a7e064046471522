package game;

public class Turret extends Actor
{
  public byte kind;
  public int level;
  public int points;
  public int direction2 = 1;
  
  public int state2 = 0;
  public int cooldown = -1;
  public int luck;
  public int freezeTimer;
  public int holding;
  private int totalA = 0;
  private int totalB = 0;
  private int totalC = 0;
  private int totalD = 0;
  
  public static short[] frameMap = { 8, 9, 10, 11, 12, 13, 14, 15, 4, 5, 
    6, 7, 24, 25, 26, 27, 16, 17, 18, 19, 0, 1, 2, 3, 4, 5, 6, 7, 20, 21, 22, 23 };
  
  public static short[] frameOffsets = { -2, -2, 4, 5, -2, -2, 4, 5, -2, 
    -2, 6, 7, -2, -2, 2, 3, -2, -2, 4, 5, -2, -2, 14, 15, -2, -2, 2, 3, -2, 
    -2, 4, 5 };
  
  public Turret() {}
  
  public final void init(int x, int y, int dir, int height)
  {
    // Slot 28 starts at -1 and slot 17 at 10. The other named slots start at 0.
    slots = new int[30];
    slots[28] = -1;
    
    moveDelta = new int[5];
    int frameOffset = 12;
    // The frame offset is 12 by default, 0 when MapLoader.areaType is 1, and 24 whenever height is
    // 0, which wins.
    if (MapLoader.areaType == 1) {
      frameOffset = 0;
    }
    
    if (height == 0) {
      frameOffset = 24;
    }
    
    // frameMap entries 24 to 27 are the starting frames for the four directions.
    init(x, y, 0, 0, dir, frameOffset, 24, frameMap[(dir + 24)], 1);
    
    setHitBox(24, 24, 24, 48);
    
    this.curHeight = height;
    
    slots[15] = 0;
    slots[5] = 0;
    slots[16] = 0;
    slots[17] = 10;
    this.cooldown = -1;
    this.state2 = 0;
  }
  
  public final int accumulateA(EquipPart[] parts, int[] ids, int[] levels, int slot)
  {
    int total = this.atlasY;
    for (int k = 0; k < parts.length; k++)
      if (ids[k] != -1) {
        total += parts[k].getX(ids[k], levels[k]);
      }
    this.totalA = total;
    return total;
  }
  
  public final int accumulateB(EquipPart[] parts, int[] ids, int[] levels, int slot)
  {
    int total = this.atlasH;
    for (int k = 0; k < parts.length; k++)
      if (ids[k] != -1) {
        total += parts[k].getY(ids[k], levels[k]);
      }
    this.totalB = total;
    return total;
  }
  
  public final int accumulateC(EquipPart[] parts, int[] ids, int[] levels, int slot)
  {
    // Only the first three parts add to total C. The result is scaled by 21/20 using integer
    // maths, so 100 becomes 105 and 19 becomes 19.
    int total = this.frameW;
    for (int k = 0; k < parts.length; k++)
      if ((k < 3) && (ids[k] != -1)) {
        total += parts[k].getW(ids[k], levels[k]);
      }
    this.totalC = total;
    return total * 21 / 20;
  }
  
  public final int accumulateD(EquipPart[] parts, int[] ids, int[] levels, int slot)
  {
    int total = this.frameH;
    for (int k = 0; k < parts.length; k++)
      if (ids[k] != -1) {
        total += parts[k].getH(ids[k], levels[k]);
      }
    this.totalD = total;
    return total;
  }
  
  public final int getTotalA() {
    return this.totalA;
  }
  
  public final int getTotalB() {
    return this.totalB;
  }
  
  /**
   * This repeats the 21/20 scaling so that it matches the value accumulateC returned.
   */
  public final int getTotalC() {
    return this.totalC * 21 / 20;
  }
  
  public final int getTotalD() {
    return this.totalD;
  }
  
  public final void setRunState()
  {
    // Direction2 of 1 gives the taller height in both states: 18 against 15 when running and 12
    // against 10 when walking.
    if (this.direction2 == 1) {
      this.curHeight = 18;
    } else {
      this.curHeight = 15;
    }
    this.state2 = 1;
  }
  
  public final void setWalkState()
  {
    if (this.direction2 == 1) {
      this.curHeight = 12;
    } else {
      this.curHeight = 10;
    }
    this.state2 = 0;
  }
}
