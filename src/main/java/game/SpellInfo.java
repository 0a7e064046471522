package game;

public final class SpellInfo
{
  public String name;
  public String description;
  public byte tier;
  public byte cost;
  public byte rarity = -1;
  public byte power;
  public byte range;
  public byte duration;
  
  public int count;
  
  public int[] paramsA = new int[2];
  public int[] paramsB = new int[5];
  public int[] progress = new int[5];
  
  public boolean dirty = false;
  
  public byte kind;
  
  public SpellInfo()
  {
    this.name = "";
    this.description = "";
    this.dirty = false;
  }
  
  public final void reset() {
    this.rarity = -1;
    this.name = "";
    this.description = "";
    this.dirty = false;
  }
  
  public final void set(String name, String description, byte tier, byte cost, byte rarity, byte power, byte range, byte duration, byte kind, int count, int[] paramsA, int[] paramsB)
  {
    this.name = name;
    this.description = description;
    this.tier = tier;
    this.cost = cost;
    this.rarity = rarity;
    this.power = power;
    this.range = range;
    this.duration = duration;
    
    this.count = count;
    
    // The arrays are copied, so later changes by the caller do not reach this spell.
    this.paramsA = new int[paramsA.length];
    for (int i = 0; i < paramsA.length; i++) {
      this.paramsA[i] = paramsA[i];
    }
    this.paramsB = new int[paramsB.length];
    for (int i = 0; i < paramsB.length; i++) {
      this.paramsB[i] = paramsB[i];
    }
    
    // Progress is reset to zeros and sized to paramsB. isComplete is true only when every entry
    // matches paramsB.
    this.progress = new int[paramsB.length];
    this.dirty = false;
    
    this.kind = kind;
  }
  
  public final boolean isComplete() {
    boolean complete = true;
    // An empty paramsB counts as complete.
    for (int i = 0; i < this.paramsB.length; i++) {
      if (this.paramsB[i] != this.progress[i]) {
        complete = false;
        break;
      }
    }
    return complete;
  }
}
