/*
 * Runs moving projectiles and fixed area strikes. setup picks an animation and start speed by
 * kind, and placeShot sizes the box from boxSizes and places it against the firing point. On each
 * tick update either hits every target inside a fixed area (types 2 and 7) or probes ahead, moves
 * with drift and acceleration, and records the outcome in the shared actionStates array. updateAll
 * then spawns impact effects, marks finished units inactive with mode -1 and resets every state to
 * -1. Type 3 units also share a count and a stun countdown.
 */
package game;

public final class Unit extends Actor
{
  /**
   * Holds one entry per unit index. -1 lets update move or strike, 1 and 3 come from a probe that
   * stopped the unit (3 when the blocked flag was set), and 2 from leaving the map. It starts null
   * and nothing here assigns it, so update needs it set first; updateAll does nothing while it is
   * null.
   */
  public static byte[] actionStates = null;
  
  /**
   * Width and height pairs, two entries per type, so type 0 is 6 by 40; placeShot swaps each pair
   * for directions 2 and 3.
   */
  private static short[] boxSizes = {
    6, 40, 15, 15, 10, 320, 20, 24, 2, 24, 10, 10, 8, 20, 4, 320, 4, 4, 20, 20, 4, 4
  };
  
  public static int lastShotIndex = -1;
  
  /**
   * -1 means no countdown. A type 3 unit set up while this is 0 gets animation dir + 29, otherwise
   * 17 + dir / 2, so dir 3 gives 32 or 18.
   */
  public int stunTimer = -1;
  
  /**
   * Raised on each kind 3 setup and lowered whenever updateAll removes a type 3 unit, whichever
   * state removes it.
   */
  public static int activeCount = 0;
  
  public int type;
  
  public int ownerKind;
  
  public int ownerId;
  
  private int drift;
  
  private int stepsTaken;
  
  /**
   * Counts down once per state-1 tick in updateAll, and a state-1 tick that finds it at 0 or below
   * removes the unit. Kind 3 starts at 2, so it shows three impact effects and goes on the third.
   * Other kinds keep whatever value it already held.
   */
  public int waitTimer;
  
  public int hitFlag;
  
  public int moveDelay;
  
  private int lastAccel;
  
  /**
   * Rows are indexed by type and columns by step, capped at the last column. Each value is added
   * to moveSpeed after a step, so type 0 rises by 0, 0, 1, 2, 3, 3.
   */
  private static int[][] accelSteps = {
    {
      0, 0, 1, 2, 3, 3 }, { 0, 0, 1, 1, 1, 1 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, 
    { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 1, 0, 0, 1, 0 }, 
    { 0, 0, 0, 0, 0, 0 } };
  
  /**
   * This is indexed like accelSteps and scaled by speed along the axis across the facing. A type
   * 1 unit at speed 2, step 3, shifts 10 pixels.
   */
  private static int[][] driftTable = {
    {
      0, 0, 1, 1, 1, 1 }, { 0, 0, 0, 5, 5, 2 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, 
    { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 9, 0, 0, 0, 0, 0 }, { 0, 1, 2, 1, 0, 0 }, 
    { 8, 0, 0, 0, 0, 0 } };
  
  /**
   * Resets the static lastShotIndex and activeCount shared by every unit, not only this unit's own
   * fields.
   */
  public Unit()
  {
    lastShotIndex = -1;
    stunTimer = -1;
    activeCount = 0;
  }
  
  /**
   * For kind 1 the startSpeed falls as the drift grows in either sign: drift 3 or -3 gives 12 - 3 = 9.
   */
  public final void setup(int kind, int x, int y, int dir, int drift, int ownerKind, int ownerId, int damage)
  {
    // kind must be 0 to 10, since it becomes type and indexes the boxSizes pairs, accelSteps and
    // driftTable.
    moveDelta = new int[5];
    
    this.ownerKind = ownerKind;
    
    this.ownerId = ownerId;
    
    this.drift = drift;
    
    short anim = 0;
    int startSpeed = 0;
    if (kind == 0) {
      anim = (short)(dir + 0);
      startSpeed = 10;
    }
    else if (kind == 1)
    {
      anim = 15;
      startSpeed = 12 - GameUtil.absValue(drift);
    }
    else if (kind == 2)
    {
      // Kinds 2 and 7 start at speed 0, and update gives their types the fixed area strike instead
      // of movement.
      anim = (short)(dir + 21);
      startSpeed = 0;
    }
    else if (kind == 3)
    {
      activeCount++;
      if (stunTimer == 0) {
        anim = (short)(dir + 29);
      } else {
        anim = (short)(17 + dir / 2);
      }
      startSpeed = 24;
      waitTimer = 2;
    }
    else if (kind == 4)
    {
      anim = (short)(dir + 4);
      startSpeed = 16;
    }
    else if (kind == 5)
    {
      anim = 8;
      startSpeed = 12;
    }
    else if (kind == 6) {
      anim = (short)(19 + dir / 2);
      startSpeed = 16;
    }
    else if (kind == 7) {
      anim = (short)(dir + 21);
      startSpeed = 0;
    }
    else if ((kind == 8) || (kind == 10)) {
      anim = 13;
      startSpeed = 10;
    }
    else if (kind == 9) {
      anim = (short)(dir + 9);
      startSpeed = 14;
    }
    
    // placeShot must run before init because it fills tileX, tileY, offsetX, offsetY, boxW and
    // boxH, and init reads them.
    placeShot(kind, x, y, dir);
    
    init(this.tileX, this.tileY, this.offsetX, this.offsetY, dir, 0, 24, anim, 1);
    // init clears direction, which update and updateAll read as the flight direction.
    this.direction = dir;
    
    setHitBox(this.boxW, this.boxH, 24, 24);
    
    this.moveSpeed = startSpeed;
    
    setStats(1000, 1000, 0, 0, damage, 0);
    
    this.stepsTaken = 0;
  }
  
  /**
   * Picks the same animation that setup picks and stores type. It then takes the box from boxSizes
   * and aligns it to x, y by dir. Type 0 facing 0 at x = 100 gets a 6 by 40 box with left 97;
   * facing 2 swaps it to 40 by 6 with left 60.
   */
  public final void placeShot(int type, int x, int y, int dir)
  {
    if (type == 0) {
      this.curAnim = ((short)(dir + 0));
    }
    else if (type == 1) {
      this.curAnim = 15;
    }
    else if (type == 2) {
      this.curAnim = ((short)(dir + 21));
    }
    else if (type == 3)
    {
      if (this.stunTimer == 0) {
        this.curAnim = ((short)(dir + 29));
      } else {
        this.curAnim = ((short)(17 + dir / 2));
      }
    }
    else if (type == 4) {
      this.curAnim = ((short)(dir + 4));
    }
    else if (type == 5) {
      this.curAnim = 8;
    }
    else if (type == 6) {
      this.curAnim = ((short)(19 + dir / 2));
    }
    else if (type == 7) {
      this.curAnim = ((short)(dir + 21));
    }
    else if ((type == 8) || (type == 10)) {
      this.curAnim = 13;
    }
    else if (type == 9) {
      this.curAnim = ((short)(dir + 9));
    }
    
    this.type = type;
    
    int left = 0;
    int top = 0;
    switch (dir) {
    case 0: 
      this.boxW = boxSizes[(type << 1)];
      this.boxH = boxSizes[((type << 1) + 1)];
      left = x - (this.boxW >> 1);
      top = y;
      break;
    case 1: 
      this.boxW = boxSizes[(type << 1)];
      this.boxH = boxSizes[((type << 1) + 1)];
      left = x - (this.boxW >> 1);
      top = y + this.boxH;
      break;
    case 2: 
      this.boxW = boxSizes[((type << 1) + 1)];
      this.boxH = boxSizes[(type << 1)];
      left = x - this.boxW;
      top = y + (this.boxH >> 1);
      break;
    case 3: 
      this.boxW = boxSizes[((type << 1) + 1)];
      this.boxH = boxSizes[(type << 1)];
      left = x;
      top = y + (this.boxH >> 1);
      break;
    // Any other dir keeps the previous boxW and boxH and places the shot at 0, 0.
    default: 
      break;
    }
    // The position is stored as pixel offsets from tile 0 and then passed to snapToGrid with
    // 24-pixel cells.
    this.tileX = 0;
    this.tileY = 0;
    this.offsetX = ((short)left);
    this.offsetY = ((short)top);
    
    snapToGrid((byte)24, (byte)24);
  }
  
  private void startAnim(int anim)
  {
    this.curAnim = ((short)anim);
    this.frameIndex = 0;
    this.frameTick = 0;
  }
  
  public final void setAnimFrame(int frameIndex, int frameTick) {
    this.frameIndex = ((short)frameIndex);
    this.frameTick = ((short)frameTick);
  }
  
  public final void update(byte[][] groundLayer, byte[][] objectLayer, byte[][] overlayLayer, byte[] tileFlags, byte layerCount, byte[][] extraLayer, short[][] tileData, byte[] mapSize, int[][] occupancy, Actor[] actors, int index, Turret[] players, Enemy[] enemies, Unit[] units, GameBoard[] bosses, Monster[] monsters, Monster[] otherMonsters, Particle[] particles, EntryBuffer buffer, int tick)
  {
    // Only units in state -1 act; a unit that already stopped or left the map waits for updateAll.
    if (actionStates[index] == -1) {
      // Types 2 and 7 stay put and strike every target in their box. This branch never changes
      // actionStates[index], so they strike again on every call.
      if ((this.type == 2) || (this.type == 7)) {
        int left = actors[index].tileX * 24 + actors[index].offsetX;
        // Vertical positions measure the bottom edge, so the top is found by subtracting boxH.
        int top = actors[index].tileY * 24 + actors[index].offsetY - actors[index].boxH;
        int areaX;
        int areaW;
        // The area is clipped at 0 on each axis, and the part outside the map is cut from its
        // width or height. For left = -10 and boxW = 40 the area is 0 with width 30.
        if (left < 0)
        {
          areaX = 0;
          areaW = actors[index].boxW + left;
        }
        else
        {
          areaX = left;
          areaW = actors[index].boxW;
        }
        
        int areaY;
        int areaH;
        if (top < 0)
        {
          areaY = 0;
          areaH = actors[index].boxH + top;
        }
        else
        {
          areaY = top;
          areaH = actors[index].boxH;
        }
        
        // State 4 strikes enemies and monsters. Any other state strikes players only, and their
        // boxes sit 48 pixels up instead of 24.
        if (this.ownerKind == 4) {
          for (int k = 0; k < enemies.length; k++)
            if ((enemies[k].mode != -1) && (GameUtil.rectsIntersect(enemies[k].tileX * 24 + enemies[k].offsetX, enemies[k].tileY * 24 - 24 + enemies[k].offsetY, enemies[k].boxW, enemies[k].boxH, areaX, areaY, areaW, areaH)))
              interactor.performAttack(particles, enemies[k], players[0].direction, monsters, this.atkPower, (byte)3, this.type, enemies[k].pixelX(), enemies[k].pixelY());
          for (int k = 0; k < monsters.length; k++) {
            if ((monsters[k].mode != -1) && (GameUtil.rectsIntersect(monsters[k].tileX * 24 + monsters[k].offsetX, monsters[k].tileY * 24 - 24 + monsters[k].offsetY, monsters[k].boxW, monsters[k].boxH, areaX, areaY, areaW, areaH)))
              ActorMover.applyHitDamage(actors, index, monsters, k);
          }
        }
        else {
          for (int k = 0; k < players.length; k++) {
            if ((players[k].mode != -1) && (GameUtil.rectsIntersect(players[k].tileX * 24 + players[k].offsetX, players[k].tileY * 24 - 48 + players[k].offsetY, players[k].boxW, players[k].boxH, areaX, areaY, areaW, areaH))) {
              interactor.performAttack(particles, players[k], players[0].direction, monsters, this.atkPower, (byte)4, this.type, players[k].pixelX(), players[k].pixelY());
            }
          }
        }
      }
      else {
        int[] result = new int[5];
        // The probe runs twice: first to reach, half of moveSpeed less one, then to the full
        // moveSpeed only if nothing stopped the first. moveSpeed 12 gives reach 5. Without
        // occupancy only the map is probed.
        int reach = actors[index].moveSpeed / 2 - 1;
        
        if ((occupancy != null) && (result[4] == 0)) {
          result = interactor.findTarget(actors, index, 2, (short)reach, (short)this.direction, occupancy, players, enemies, bosses, monsters, otherMonsters, tileData, groundLayer, mapSize, particles);
        }
        if (result[4] == 0) {
          result = collision.computeMove(this.tileX, (short)(this.tileY + 1), this.offsetX, this.offsetY, this.boxW, this.boxH, (short)this.direction, (short)reach, groundLayer, objectLayer, overlayLayer, tileFlags, (byte)2, extraLayer, buffer);
        }
        
        if ((occupancy != null) && (result[4] == 0)) {
          result = interactor.findTarget(actors, index, 2, (short)this.moveSpeed, (short)this.direction, occupancy, players, enemies, bosses, monsters, otherMonsters, tileData, groundLayer, mapSize, particles);
        }
        
        if (result[4] == 0) {
          result = collision.computeMove(this.tileX, (short)(this.tileY + 1), this.offsetX, this.offsetY, this.boxW, this.boxH, (short)this.direction, (short)this.moveSpeed, groundLayer, objectLayer, overlayLayer, tileFlags, (byte)2, extraLayer, buffer);
        }
        
        for (int k = 0; k < result.length; k++) {
          this.moveDelta[k] = result[k];
        }
        
        // Only a result[4] of exactly 1 ends the flight. The blocked flag picks state 3 over 1 and
        // is cleared after use.
        if (this.moveDelta[4] == 1) {
          if (collision.getBlockedFlag() == 1) {
            actionStates[index] = 3;
            collision.resetBlocked(0);
          } else {
            actionStates[index] = 1;
          }
        }
        
        int step = this.stepsTaken >= accelSteps[this.type].length - 1 ? accelSteps[this.type].length - 1 : this.stepsTaken;
        int moved;
        // Slots 0 to 3 of moveDelta hold the distance allowed per direction, and only the slot for
        // the facing is applied. drift times driftTable shifts the unit along the other axis.
        switch (actors[index].direction)
        {
        case 0: 
          actors[index].offsetY = ((short)(actors[index].offsetY - this.moveDelta[0]));
          moved = actors[index].offsetX + this.drift * driftTable[this.type][step];
          actors[index].offsetX = ((short)moved);
          break;
        case 1: 
          actors[index].offsetY = ((short)(actors[index].offsetY + this.moveDelta[1]));
          moved = actors[index].offsetX + this.drift * driftTable[this.type][step];
          actors[index].offsetX = ((short)moved);
          break;
        case 2: 
          actors[index].offsetX = ((short)(actors[index].offsetX - this.moveDelta[2]));
          moved = actors[index].offsetY + this.drift * driftTable[this.type][step];
          actors[index].offsetY = ((short)moved);
          break;
        case 3: 
          actors[index].offsetX = ((short)(actors[index].offsetX + this.moveDelta[3]));
          moved = actors[index].offsetY + this.drift * driftTable[this.type][step];
          actors[index].offsetY = ((short)moved);
          break;
        default: 
          break;
        }
        
        snapToGrid((byte)24, (byte)24);
        
        // Leaving the map sets state 2 and overwrites any 1 or 3 set above, so updateAll removes
        // the unit without an impact effect. With mapSize[0] of 20 the right edge is at 480
        // pixels.
        if (actors[index].pixelX() >= mapSize[0] * 24) {
          actors[index].tileX = mapSize[0];
          actors[index].offsetX = 0;
          ((Unit)actors[index]).waitTimer = 0;
          actionStates[index] = 2;
        }
        else if (actors[index].pixelX() <= 0) {
          actors[index].tileX = 0;
          actors[index].offsetX = 0;
          ((Unit)actors[index]).waitTimer = 0;
          actionStates[index] = 2;
        }
        
        if (actors[index].pixelY() + 24 >= mapSize[1] * 24) {
          actors[index].tileY = ((short)(mapSize[1] - 1));
          actors[index].offsetY = 0;
          ((Unit)actors[index]).waitTimer = 0;
          actionStates[index] = 2;
        }
        else if (actors[index].pixelY() + 24 <= 0) {
          actors[index].tileY = -1;
          actors[index].offsetY = 0;
          ((Unit)actors[index]).waitTimer = 0;
          actionStates[index] = 2;
        }
        
        // Acceleration lands after the move, so it shapes the next call. Type 0 starting at speed
        // 10 moves at 10, 10, 10, 11, 13, 16, then gains 3 per call.
        this.lastAccel = accelSteps[this.type][step];
        this.moveSpeed += this.lastAccel;
        
        this.stepsTaken += 1;
      }
    }
  }
  
  // A stunning unit is gone: count down the stun timers of the others.
  private static void releaseStun(Unit[] units) {
    // Any other unit whose stunTimer hits 0 gets animation 25 + direction and copies the hero's
    // phase and state. This needs lastShotIndex to be a valid index.
    activeCount -= 1;
    for (int k = 0; k < units.length; k++) {
      if (units[k].stunTimer != -1) {
        units[k].stunTimer -= 1;
        if (units[k].stunTimer == 0) {
          units[k].startAnim(25 + units[k].direction);
          units[k].setAnimFrame(units[lastShotIndex].frameIndex, units[lastShotIndex].frameTick);
        }
      }
    }
  }
  
  /**
   * Reads the states update left. States 1 and 3 spawn an impact effect and may remove the unit, 2
   * removes it quietly and -1 is skipped; afterwards every entry returns to -1. units must have at
   * least as many entries as actionStates.
   */
  public static void updateAll(Unit[] units, Frame[] frames) {
    if (actionStates != null) {
      for (int idx = actionStates.length - 1; idx >= 0; idx--) {
        if ((actionStates[idx] == 1) || (actionStates[idx] == 3)) {
          int spawnX = 0;
          int spawnY = 0;
          // The effect starts on the side the unit flies toward, centred across its width for
          // directions 0 and 1 and across its height for 2 and 3.
          if (units[idx].direction == 0)
          {
            spawnX = units[idx].pixelX() + (units[idx].boxW >> 1);
            spawnY = units[idx].pixelY() - units[idx].boxH + 24;
          }
          else if (units[idx].direction == 1) {
            spawnX = units[idx].pixelX() + (units[idx].boxW >> 1);
            spawnY = units[idx].pixelY() + 24;
          }
          else if (units[idx].direction == 2) {
            spawnX = units[idx].pixelX();
            spawnY = units[idx].pixelY() - (units[idx].boxH >> 1) + 24;
          }
          else if (units[idx].direction == 3) {
            spawnX = units[idx].pixelX() + units[idx].boxW;
            spawnY = units[idx].pixelY() - (units[idx].boxH >> 1) + 24;
          }
          
          // The effect id is a base per type plus the direction, so type 1 flying in direction 2
          // gets 11. Types 2 and 7 get no effect.
          switch (units[idx].type) {
          case 0: 
          case 4: 
          case 8: 
          case 10: 
            ActorMover.spawnFx(frames, 0, 0, spawnX, spawnY, 0, 0, 0, 12, 0, 5 + units[idx].direction, 0, 0, 0, 0, 7);
            break;
          case 1: 
            ActorMover.spawnFx(frames, 0, 0, spawnX, spawnY, 0, 0, 0, 12, 0, 9 + units[idx].direction, 0, 0, 0, 0, 7);
            break;
          case 5: 
          case 9: 
            ActorMover.spawnFx(frames, 0, 0, spawnX, spawnY, 0, 0, 0, 12, 0, 1 + units[idx].direction, 0, 0, 0, 0, 7);
            break;
          case 3: 
          case 6: 
            ActorMover.spawnFx(frames, 0, 0, spawnX, spawnY, 0, 0, 0, 12, 0, 13 + units[idx].direction, 0, 0, 0, 0, 7);
            break;
          default: 
            break;
          }
          // State 3 removes the unit at once, whatever waitTimer holds.
          if (actionStates[idx] == 3) {
            if (units[idx].type == 3)
            {
              // Clearing its own timer first keeps the countdown in releaseStun from touching the
              // unit being removed.
              if (units[idx].stunTimer != -1) {
                units[idx].stunTimer = -1;
              }
              
              releaseStun(units);
            }
            
            units[idx].waitTimer = 0;
            units[idx].mode = -1; continue;
          }
          
          // A state-1 unit with time left stays active and, once its state is reset to -1 below,
          // moves again on the next update.
          if (units[idx].waitTimer <= 0) {
            if (units[idx].type == 3)
            {
              if (units[idx].stunTimer != -1) {
                units[idx].stunTimer = -1;
              }
              
              releaseStun(units);
            }
            
            units[idx].mode = -1; continue;
          }
          
          units[idx].waitTimer -= 1;
        }
        else
        {
          if (actionStates[idx] != 2) {
            continue;
          }
          
          // Runs the same stun countdown as releaseStun, written out here for units that leave the
          // map.
          if (units[idx].type == 3)
          {
            activeCount -= 1;
            if (units[idx].stunTimer != -1) {
              units[idx].stunTimer = -1;
            }
            
            for (int other = 0; other < units.length; other++) {
              if (units[other].stunTimer != -1) {
                units[other].stunTimer -= 1;
                if (units[other].stunTimer == 0) {
                  units[other].startAnim(25 + units[other].direction);
                  units[other].setAnimFrame(units[lastShotIndex].frameIndex, units[lastShotIndex].frameTick);
                }
              }
            }
          }
          
          units[idx].mode = -1;
        }
      }
    }
    
    if (actionStates != null) {
      for (int idx = 0; idx < actionStates.length; idx++) {
        actionStates[idx] = -1;
      }
    }
  }
}
