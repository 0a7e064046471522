/*
 * Runs the per-frame behaviour of computer-controlled actors. updateAi picks a direction, facing
 * (pixelBufB), pendingDir and counters in slots for one actor, using either a stored tile path or
 * the first tracked player. moveUnit then turns the actor according to GameState.mode and passes
 * it to Actor.update together with the actor arrays and map tables held here. updateAi only writes
 * these fields, so running it before moveUnit for the same index lets the move use the new choice.
 * dodgeStep and startCooldown share a latch in slots 6, 16 and 25, so each fires at most once per
 * change of slots[16].
 */
package game;

import unnamed.EventHandler;

public final class GameCanvas extends GameData implements EventHandler {
    private int maxLives=5;
    /**
     * Entry i is the step direction plus one for path point i, and 0 marks the last point; its 250
     * entries match the 250 coordinate pairs in dataBuffer.
     */
    private byte[] moveSteps = new byte[250];
    /**
     * Path tile coordinates as pairs, x at 2i and y at 2i+1, so 500 bytes hold 250 points.
     */
    private byte[] dataBuffer = new byte[500];
    /**
     * portalTable and hitBoxes are only passed on to Actor.update; attributeMap is the region used
     * to decide which player is tracked.
     */
    private short[][] portalTable; private int[][] hitBoxes; private short[][] attributeMap;
    private PathQueue camera = new PathQueue();

    /**
     * These arrays are passed to Actor.update; areas are switched to mode 1 when a path ends, and
     * bullets receive the spawned shots.
     */
    private Projectile[] actorGroupsA; private Enemy[] enemies; private Enemy[] hazards; private Bullet[] areas;
 private Merchant[] players1=null; private Npc[] effects; private Hero2[] bosses; private Monster[] projectiles; private Item[] bullets;


    /**
     * Actors whose mode is -1 are skipped; e selects the behaviour: path following (26), a
     * low-health stop (3), random pauses (9), or else chasing and attacking a player.
     */
    private void updateAi(Actor[] actors, int index, Actor[] players, byte e) {
        if(actors[index].mode==-1)
            return;
        if(e==26){  // actor follows the path stored in dataBuffer, with the step directions in moveSteps
            int index2 = 0; int i2=0; int i3=0;
            // When direction is 0 or 2, a nonzero offset means the actor has already moved into
            // the next tile, so that tile is compared; tileX 4 with offsetX 6 is matched against
            // path x 5.
            if(actors[index].direction==0 || actors[index].direction==2){
                i2=actors[index].offsetX!=0?1:0;
                i3=actors[index].offsetY!=0?1:0;
            }
            // The search starts at the stored path index, so points already passed are never
            // matched again; the bound dataBuffer.length/2 is 250.
            for(int i=((Boss)actors[index]).index;i<dataBuffer.length/2;i++){
                if(!(actors[index].tileX+i2==dataBuffer[i<<1] && actors[index].tileY+i3==dataBuffer[(i<<1)+1]))
                    continue;   // look for the next path point at the current tile
                    if(((Boss)actors[index]).index!=i)
                        ((Boss)actors[index]).index=(i);
                    // Rounds the offset up to the next multiple of curHeight so the actor turns on
                    // a grid line: offsetX 5 with curHeight 4 gives 5%4=1, adds 3, ending at 8.
                    if(actors[index].offsetX%actors[index].curHeight!=0){
                        actors[index].offsetX+=(actors[index].curHeight-(actors[index].offsetX%actors[index].curHeight));
                    }if(actors[index].offsetY%actors[index].curHeight!=0)
                        actors[index].offsetY+=(actors[index].curHeight-(actors[index].offsetY%actors[index].curHeight));
                    // A step value of 0 gives direction -1, so the actor stops on the last point.
                    actors[index].direction=moveSteps[i]-1;
                    if(moveSteps[i]==0)
                        index2=1;                       // end of the path reached
                    break;
            }
            // Setting mode to -1 makes every later call return at the first check, and every entry
            // in areas is set to mode 1.
            if(index2!=0){
                actors[index].mode=-1;
                for(int i=0;i<areas.length;i++)
                    areas[i].mode=1;
            }
            return;
        }if(e==3 && ((Npc)actors[index]).isLowHealth()) {
            actors[index].resetDirection();
            return;
        }
        // The cast keeps only the low 32 bits of the clock; in the e==9 branch index is added so
        // that actors handled in the same millisecond draw differently.
        int n = (int)System.currentTimeMillis();   // seed for the random choices below
        // Only kinds 6, 7 and 8 with positive curHeight pause: slots[19] counts down a pause of 30
        // plus a random amount, and slots[23] stores the direction held during it.
        if (e == 9){
            if (actors[index].curHeight > 0) {
                if(((Enemy)actors[index]).kind==6 || ((Enemy)actors[index]).kind==7 || ((Enemy)actors[index]).kind==8){
                    if (((Actor)actors[index]).slots[19] > 0) {  // pause counter running: keep the idle direction
                        actors[index].direction = (short) ((Actor)actors[index]).slots[23];
                        --(((Actor)actors[index]).slots[19]);
                        // At 1 the pause ends early: the actor stops, slots[26] is set to 50 and
                        // the counter is cleared, so no new pause starts until slots[26] drops
                        // back to 0 or below.
                        if (((Actor)actors[index]).slots[19] == 1) {
                            ((Actor)actors[index]).slots[26] = 50; // cooldown before the next pause
                            actors[index].direction = -1;
                            ((Actor)actors[index]).slots[19] = 0;
                            return;
                        }
                    } else if (((Actor)actors[index]).slots[26] <= 0) {
                        (((Actor)actors[index]).slots[19]) = (short) (30 + GameMath.randomUpTo((n+index), 20));
                        (((Actor)actors[index]).slots[23]) = (short) GameMath.randomUpTo((n+index), 3);
                    }
                }
            }return;
        }
        // If no live player is in the region, index2 stays 0 and players[0] is tracked anyway.
        int index2 = 0;    // index of the tracked player
        for(int i=0;i<players.length;i++){
            if(players[i].mode!=-1 && players[i].inRegion(attributeMap, 0, 1, 1)) {
                index2 = i;
                break;
            }
        }
        if (actors[index].pixelBufA == 5)
            createMinionRefs(actors[index].pixelX(), actors[index].pixelY());

        // index3 is the side on which the actor touches the player, or -1 if there is no contact.
        int index3 = ActorMover.getContactSide(actors[index], players[index2], 0);
        // Sides toward the player at range 240 drive chasing, and those at range 48 drive retreat;
        // one entry of each is picked with randomUpTo(n, 1), and the same n is used for both
        // picks.
        int[] indices = ActorMover.computeCollisionSides(actors[index].pixelX(), actors[index].pixelY(), players[index2].pixelX(), players[index2].pixelY(), players[index2].hitWidth, players[index2].hitY, 240);
        int[] collision1 = ActorMover.computeCollisionSides(actors[index].pixelX(), actors[index].pixelY(), players[index2].pixelX(), players[index2].pixelY(), players[index2].hitWidth, players[index2].hitY, 48);
        int i3 = collision1[GameMath.randomUpTo(n, 1)];
        int i2 = indices[GameMath.randomUpTo(n, 1)];
        // An actor with spare 1 that is close to the player moves to the side toggled from the one
        // facing the player, and slots[27]=24 blocks this until the counter has run down.
        if (i3 != -1 && actors[index].spare == 1 && ((Actor)actors[index]).slots[27] == 0) {
            // An idle actor does not start at once: slots[22]=4 delays the stored direction in
            // slots[23].
            if (actors[index].direction == -1){
                ((Actor)actors[index]).slots[22] = 4;
                ((Actor)actors[index]).slots[23] = (short) GameMath.toggleParity(i3);
            }
            else {
                actors[index].direction = (short) GameMath.toggleParity(i3);
                ((Actor)actors[index]).slots[23] = (short) GameMath.toggleParity(i3);
            }
            ((Actor)actors[index]).slots[27] = 24;
        }
        else if(((Actor)actors[index]).slots[22]== 0 && actors[index].pendingDir !=1) {
            // Applies the stored direction once the delay in slots[22] has run out, unless
            // pendingDir is 1.
            actors[index].direction = ((Actor)actors[index]).slots[23];
            if (actors[index].spare == 3) {
                dodgeStep(actors[index]);
            }
        }if(((Actor)actors[index]).slots[26]>0){
            actors[index].pendingDir=-1;
            if(index3!=-1){
                actors[index].pixelBufB=index3;
                actors[index].direction=-1;
            }
        } else if(((Actor)actors[index]).slots[27]<=0){
            if(index3!=-1 && ((Actor)actors[index]).slots[9]==0){    // target in contact and no attack running
                actors[index].pixelBufB=index3;
                actors[index].direction=-1;
                boolean cond = false;   // whether an attack is started
                // spare sets how likely an attack is; spare 4 only attacks when facing side 2 or
                // 3, and otherwise starts the cooldown instead.
                if(actors[index].spare==0){
                    cond=GameMath.randomUpTo(n, 0)==0;
                }
                else if(actors[index].spare==1){
                    cond=GameMath.randomUpTo(n, 1)==0;
                }
                else if(actors[index].spare==2){
                    cond=GameMath.randomUpTo(n, 4)==0;
                }else if(actors[index].spare==4){
                    if(actors[index].pixelBufB<2)
                        startCooldown(actors[index]);
                    else
                        cond=true;
                } else if (actors[index].spare==3)
                    cond=true;
                // slots[19]=20 is the wind-up, slots[9]=50 the attack duration, and slots[24]
                // picks the action used in the switch.
                if(cond){
                    ((Actor)actors[index]).slots[19]=(20);
                    ((Actor)actors[index]).slots[9]=(50);
                    if(actors[index].pixelBufA==0 || actors[index].pixelBufA==1 || actors[index].pixelBufA==2|| actors[index].pixelBufA==3|| actors[index].pixelBufA==5)
                        ((Actor)actors[index]).slots[24]=0;
                    else
                        ((Actor)actors[index]).slots[24] = (short) GameMath.randomUpTo(n, 1);      // attack kind used by the switch below
                    // For spare 2, 3 and 4 a nonzero slots[5] cancels the attack at once and
                    // starts a 20-frame cooldown.
                    if((actors[index].spare==2 || actors[index].spare==4 || actors[index].spare==3) && ((Actor)actors[index]).slots[5]!=0){
                        ((Actor)actors[index]).slots[26]=20;
                        ((Actor)actors[index]).slots[9]=0;
                    }
                } else {
                    ((Actor)actors[index]).slots[26]=20;
                }
            }else if(((Actor)actors[index]).slots[9]!=0){     // an attack is running
               // When slots[9] reaches 1 the attack ends and the cooldown begins.
               if(((Actor)actors[index]).slots[9]==1){
                   ((Actor)actors[index]).slots[9]=0;
                   ((Actor)actors[index]).slots[26]=20;
               }if(actors[index].spare>=0){
                    // During wind-up the actor stands still while slots[19] counts down; after
                    // that slots[24] is acted on each frame.
                    if(((Actor)actors[index]).slots[19]>0){
                        actors[index].direction=-1;
                        --(((Actor)actors[index]).slots[19]);
                    }else{
                        // Case 1 spawns a shot and raises slots[24], so the next frame falls into
                        // case 2 and the actor just stands; pixelBufA 8 raises it twice to 3,
                        // which no case matches, so direction is left as it is.
                        switch(((Actor)actors[index]).slots[24]){
                            case 0:
                                actors[index].direction=-1;
                                actors[index].pendingDir=1;
                                break;
                            case 1:     // spawn a projectile depending on the actor's graphics
                                actors[index].direction=-1;
                                if(actors[index].pixelBufA==4){
                                    // Offsets are (x, y) pairs indexed by facing: pixelBufB 2
                                    // reads (-20, -12), which is added to half of hitX and to the
                                    // y argument.
                                    int[] i = {0, -40, 0, -5, -20, -12, 20, -12};
                                    ActorMover.spawnPickup(bullets, 0, 0, actors[index].pixelX(), actors[index].pixelY(), actors[index].hitX/2+i[(actors[index].pixelBufB<<1)], i[(actors[index].pixelBufB<<1)+1], 0, 0, 0, actors[index].pixelBufB, 0, 3, index, 0, 18);
                                    ((Actor)actors[index]).slots[24]++;
                                } else if(actors[index].pixelBufA==7){
                                    ActorMover.spawnPickup(bullets, 0, 0, actors[index].pixelX(), actors[index].pixelY(), actors[index].hitX/2, 24, actors[index].pixelBufB, 24, 10, 17, 0, 3, index, 0, 51);
                                    ((Actor)actors[index]).slots[24]++;
                                } else if(actors[index].pixelBufA==8){
                                    int[] i={18, -60, -18, 10, -45, -12, 45, -12};
                                    ActorMover.spawnPickup(bullets, 0, 0, actors[index].pixelX(), actors[index].pixelY(), actors[index].hitX/2+i[(actors[index].pixelBufB<<1)], i[(actors[index].pixelBufB<<1)+1], 0, 0, 0, actors[index].pixelBufB, 0, 3, index, 0, 18);
                                    ((Actor)actors[index]).slots[24]++;
                                    ((Actor)actors[index]).slots[24]++;
                                } else if(actors[index].pixelBufA==6){
                                    ActorMover.spawnPickup(bullets, 0, 0, actors[index].pixelX(), actors[index].pixelY(), actors[index].hitX/2, 0, 0, 0, 0, 29, 0, 3, index, 0, 50);
                                    ((Actor)actors[index]).slots[24]++;
                                }
                                break;
                            case 2:
                                actors[index].direction=-1;
                                break;
                        }
                    }
                }
            } else if(((Actor)actors[index]).slots[8]==0){      // new movement needs to be set
                if(i2!=-1) {
                    // spare 2 checks only the first other actor's sides at range 120 and takes a
                    // side it shares with the chase sides; the last match in mia wins, since break
                    // leaves only the inner loop.
                    if(actors[index].spare==2){
                        int[] mia = null;
                        for(int i=0;i<actors.length;i++){
                            if(i!=index){
                                mia=ActorMover.computeCollisionSides(actors[index].pixelX(), actors[index].pixelY(), actors[i].pixelX(), actors[i].pixelY(), actors[i].hitWidth, actors[i].hitY, 120);
                                break;
                            }
                        }
                        for(int j=0; j<mia.length; j++){
                            for(int k=0;k<indices.length;k++){
                                if(mia[j]==indices[k]){
                                    i2=mia[j];
                                    break;
                                }
                            }
                        }
                    }
                    if(actors[index].direction==-1) {      // idle: apply the new direction after a short delay
                        ((Actor)actors[index]).slots[22] = 4;
                        ((Actor)actors[index]).slots[23] = (short) i2;
                    } else {
                        actors[index].direction=(short) i2;
                        ((Actor)actors[index]).slots[23] = (short) i2;
                    }
                    ((Actor)actors[index]).slots[8] = 24;   // cooldown
                } else {
                    ((Actor)actors[index]).slots[8] = 20;       // shorter cooldown
                } if(actors[index].spare==3 || actors[index].spare==4 || actors[index].spare==6){
                    actors[index].pendingDir=-1;
                }
            } else if(((Actor)actors[index]).slots[22]==0 && actors[index].pendingDir !=1) {
                actors[index].direction=((Actor)actors[index]).slots[23];
                if(actors[index].spare==3){
                    dodgeStep(actors[index]);
                }
            }
        }
        // These run on every call after the branches above: spare 2 faces a touching player and
        // tries the cooldown latch, spare 4 tries the latch, and spare 3 tries to dodge.
        if(actors[index].spare==2){
            if(index3!=-1){
                actors[index].pixelBufB=index3;
            }
            startCooldown(actors[index]);
        } else if(actors[index].spare==4){
                startCooldown(actors[index]);
        } else if(actors[index].spare==3) {
            dodgeStep(actors[index]);
        }
        // An actor with curHeight 0 never moves, whatever was chosen above.
        if(actors[index].curHeight==0)
            actors[index].direction=-1;
    }

    /**
     * In mode 0 a change of direction only turns the actor and returns, so it moves from the next
     * call; in mode 1 only a full reversal turns it, and it still moves in the same call.
     */
    private void moveUnit(Actor[] actors, int index, byte[] pressedKeyCodes, byte repeating, byte game) {
        if(actors[index].mode==-1)
            return;
        if(actors[index].direction!=actors[index].pixelBufB && actors[index].direction!=-1 && GameState.mode==0){
            actors[index].pixelBufB=actors[index].direction;
            ((Actor)actors[index]).slots[4]=0;
            return;
        }if(actors[index].direction!=-1){
            if(GameState.mode==1){
                if(actors[index].pixelBufB==GameMath.toggleParity(actors[index].direction)){
                    ((Actor)actors[index]).slots[4]=0; // facing the opposite way: turn around
                    actors[index].pixelBufB=actors[index].direction;
                }
            }else if(GameState.mode==2){
                // mode 2 leaves the facing unchanged
            }else if(GameState.mode==0){
                // In mode 0 a spare 4 actor reaches this check only when direction already equals
                // pixelBufB, so the turn here does not change it.
                if(actors[index].spare==4)
                    if(actors[index].pixelBufB==GameMath.toggleParity(actors[index].direction)){
                        ((Actor)actors[index]).slots[4]=0; // facing the opposite way: turn around
                        actors[index].pixelBufB=actors[index].direction;
                    }
            }actors[index].update(GameState.layerInfo, GameState.layerPixels, GameState.layerIndices, pressedKeyCodes, (byte)0, GameState.tileInfo, portalTable, GameState.mapSize, hitBoxes, actors, index, players1, effects, projectiles, bosses, enemies, hazards, actorGroupsA, camera, game, false);
        }
    }

    /**
     * The move needs a new value in slots[16] compared with slots[6], and slots[25] at 0.
     */
    private void dodgeStep(Actor h) {
        if (h.slots[16] != h.slots[6] && h.slots[25] == 0) { // step onto a free neighbouring tile
            // Each side moves two tiles: side 3 reads (2, 0) and moves tileX by 2.
            int[] directid = {0, -2, 0, 2, -2, 0, 2, 0};        // tile offsets per side
            // Returns -1 when no side is free, and then nothing changes.
            int index = ActorMover.findFreeSide(h, -1, 0);
            if(index!=-1){
                h.tileX+=directid[(index<<1)];
                h.tileY+=directid[(index<<1)+1];

                // Clearing the offsets puts the actor exactly on the new tile.
                h.offsetX=0;
                h.offsetY=0;
                h.slots[5]=10;
                h.slots[20] = 20;
                h.slots[25]=50;
                // Storing slots[16] in slots[6] stops another dodge until slots[16] changes again.
                h.slots[6] = h.slots[16];
            }
        }
    }
    /**
     * Uses the same latch as dodgeStep, but only sets the counters, with a 10-frame slots[25]
     * instead of 50, and does not move the actor.
     */
    private static void startCooldown(Actor w) {
        if (w.slots[16] != w.slots[6] && w.slots[25] == 0) {
            w.slots[25] = 10;
            w.slots[5] = 10;
            w.slots[6] = w.slots[16];
        }
    }
}
