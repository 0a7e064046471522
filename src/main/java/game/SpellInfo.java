/*
 * Holds one task record. set copies the given texts, bytes and arrays, sizes progress to goals
 * with zeros and clears completed, while reset clears only groupId, the texts and the flag.
 * isComplete compares progress with goals entry by entry, and nothing here sets completed to true.
 */
package game;

public final class SpellInfo
{
  public String name;
  public String description;
  public byte goalMap;
  public byte missionType;
  public byte groupId = -1;
  public byte idInGroup;
  public byte giverMap;
  public byte flagBit;
  
  public int expReward;
  
  public int[] rewardArgs = new int[2];
  /**
   * Before set runs, goals and progress are both five zeros, so isComplete returns true.
   */
  public int[] goals = new int[5];
  public int[] progress = new int[5];
  
  public boolean completed = false;
  
  public byte mainLine;
  
  public SpellInfo()
  {
    this.name = "";
    this.description = "";
    this.completed = false;
  }
  
  /**
   * Goals, progress and rewards stay as they were, so after reset isComplete still answers for the
   * old goals.
   */
  public final void reset() {
    this.groupId = -1;
    this.name = "";
    this.description = "";
    this.completed = false;
  }
  
  public final void set(String name, String description, byte goalMap, byte missionType, byte groupId, byte idInGroup, byte giverMap, byte flagBit, byte mainLine, int expReward, int[] rewardArgs, int[] goals)
  {
    this.name = name;
    this.description = description;
    this.goalMap = goalMap;
    this.missionType = missionType;
    this.groupId = groupId;
    this.idInGroup = idInGroup;
    this.giverMap = giverMap;
    this.flagBit = flagBit;
    
    this.expReward = expReward;
    
    // Copying element by element keeps later edits to the caller's arrays out of this record; both
    // arrays must be non-null.
    this.rewardArgs = new int[rewardArgs.length];
    for (int i = 0; i < rewardArgs.length; i++) {
      this.rewardArgs[i] = rewardArgs[i];
    }
    this.goals = new int[goals.length];
    for (int i = 0; i < goals.length; i++) {
      this.goals[i] = goals[i];
    }
    
    // Progress is reset to zeros and sized to goals. isComplete is true only when every entry
    // matches goals.
    this.progress = new int[goals.length];
    this.completed = false;
    
    this.mainLine = mainLine;
  }
  
  public final boolean isComplete() {
    boolean complete = true;
    // An empty goals counts as complete.
    for (int i = 0; i < this.goals.length; i++) {
      // Only exact equality passes, so a goal of 3 with progress 4 counts as not complete.
      if (this.goals[i] != this.progress[i]) {
        complete = false;
        break;
      }
    }
    return complete;
  }
}
