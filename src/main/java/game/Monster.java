/*
 * Builds a map creature from a sprite id. setup finds the altTypeTable row that lists the id and
 * stores it as groupIndex. It then takes a starting animation from the same row of typeTable,
 * chosen by facing, and passes it to the inherited init with position and speed.
 */
package game;

public final class Monster extends Actor
{
  /**
   * Rows line up with altTypeTable rows, and setup reads only column 0 or 1 of the matched row.
   */
  public static byte[][] typeTable = {
    {
      0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 3 }, { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 }, 
    { 14, 15, 16, 17, 18, 19 }, { 20, 21, 22, 23 }, { 24, 25, 26, 27 }, 
    { 28, 29, 30, 31 }, { 32, 33, 34, 35 }, { 36, 37, 38, 39, -2, -2, 
    40, 41, 42, 43 }, { 44, 45, 46, 47, 50, 51, -2, -2, 48, 49 }, 
    { 52, 53, 54, 55, 58, 59, -2, -2, 56, 57 }, { 60, 61, 62, 63, 66, 
    67, -2, -2, 64, 65 }, { 68, 69, 70, 71, -2, -2, -2, -2, 72, 73 }, 
    { 74, 75, 76, 77, 78, 79 }, { 80, 81, 82, 83, 84, 85 }, new byte[0], 
    new byte[0], new byte[0], new byte[0], { 8, 9, 10, 11, 12, 13 }
  };
  
  private static byte[][] altTypeTable = {
    new byte[0], new byte[0], new byte[0], new byte[0], { 86 }, 
    { 85, 15, 17 }, { 127 }, new byte[0], new byte[0], { 77 }, 
    { 88, 102 }, { 81, 78, 103, 104, 105, 106, 110, 111 }, { 87 }, { 84 }, 
    { 82, 112 }, { 89, 80 }, { 79, 10, 74 }, new byte[0], new byte[0], 
    new byte[0], new byte[0], { 83, 99, 14, 16 } };
  public int spriteFrame;
  public int spriteGroup;
  public int spriteId;
  public int groupIndex;
  public int step;
  public int pose;
  public int variant;
  // Map object record type, its footprint in tiles and an item value, read from the map objects file.
  public int type;
  public int tilesWide;
  public int tilesHigh;
  public int value;
  
  public Monster() {}
  
  public final void setup(int spriteId, int x, int y, int dir, int speed)
  {
    slots = new int[30];
    slots[28] = -1;
    
    moveDelta = new int[5];
    
    // An id of -1 stops once the slot and move arrays exist, leaving animation, speed and stats
    // unset.
    if (spriteId == -1)
      return;
    
    int group = -1;
    // break leaves only the inner loop. The id must be listed somewhere, because group indexes
    // typeTable directly.
    for (int row = 0; row < altTypeTable.length; row++)
      for (int col = 0; col < altTypeTable[row].length; col++) {
        if (spriteId == altTypeTable[row][col]) {
          group = row;
          break;
        }
      }
    this.groupIndex = group;
    
    this.spriteId = spriteId;
    
    this.pose = -1;
    
    // Facings 2 and 3 fold onto columns 0 and 1: id 87 sits in row 12, so dir 3 reads
    // typeTable[12][1], which is 53.
    init(x, y, 0, 0, dir, 0, 24, typeTable[group][(dir + 0 >= 2 ? dir - 2 : dir)], 1);
    
    this.moveSpeed = speed;
    
    setStats(1000, 1000, 0, 0, 0, 0);
  }
}
