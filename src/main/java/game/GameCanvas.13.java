/*
 * Runs the level's event scripts: each call, every unfinished ScriptReader in frames reads its
 * next op, and a large opcode switch either completes that op or leaves it waiting on a condition.
 * Ops drive players[0], monsters, effects, crawlers and areas, which operand 0 selects by the
 * codes 9, 3, 23, 4 and 0. Ops also stage and hand in missions, open dialogs by loading a layout
 * into dialogs and pushing its index onto eventQueue, and queue map changes. Ops pass state to
 * each other through fields such as slotTable, damageCounts, mode, effectCue and the mission
 * staging fields, so a script must run ops 48, 47, 49 and 50 before op 33 builds a mission from
 * them. When a script ends, a bit in doneFlags records it per map, so op 64 in another script can
 * wait on it.
 */
package game;

import unnamed.EventHandler;
import unnamed.Widget;
import unnamed.UiManager;

public final class GameCanvas extends AnimationData implements EventHandler{
	
	/**
	 * Advances every unfinished script by one op per call, and does nothing while cooldown is
	 * positive or frames is null. A case completes its op by reaching the shared tail or by
	 * calling resetRepeat itself, or it waits by calling retry. Ops 1, 8, 9, 37 and 54 compare
	 * repeatCount with an operand and keep calling retry until the two are equal.
	 */
	private void runScripts() {
		if (frames == null || cooldown > 0) {
			return;
		}
		for (int idx = 0; idx < frames.length; ++idx) {
			if (frames[idx] != null && (frames[idx].isEnd() == false)) {
				int done = 0;
				// readOp runs once per script before the loop, so any extra loop pass sees the
				// same opcode.
				frames[idx].readOp();
				do {
					portalFlags[0] = 0;
					// break step skips the shared "advance script" tail below
					step: {
					// Operands are byte arrays, so each operands[i][0] lies in -128 to 127. String
					// ops decode the whole array with readUtf16.
					switch (frames[idx].opcode) {
					// Walks the player in direction operand 0 until repeatCount equals operand 1.
					case 54: 
						if (frames[idx].repeatCount != frames[idx].operands[1][0]) {
							players[0].direction = (int) frames[idx].operands[0][0];
							for (int idd = 0; idd < 5; ++idd) {
								counters[idd] = 0;
							}
							portalFlags[0] = 1;
							frames[idx].retry();
							break step;
						} 
						break;
					// Waits until players[0].kind is at least operand 0.
					case 42: 
						if (players[0].kind < frames[idx].operands[0][0]) {
							frames[idx].retry();
							portalFlags[0] = 1;
							break step;
						} 
						break;
					// Passes only the first time it is reached on a given map seed: it sets that
					// seed's bit, and every later arrival finds the bit set and waits. Example:
					// seed 37 uses bit 5 (value 32) of onceFlags[1].
					case 53: {
						int acc = 1 << (MapLoader.seed % 32);
						if ((onceFlags[MapLoader.seed / 32] & acc) != 0) {
							frames[idx].retry();
							portalFlags[0] = 1;
							break step;
						} else {
							onceFlags[MapLoader.seed / 32] |= acc;
						}
						break;
					}
					case 48: // 设置任务名称、描述
						missionName = GameUtil.readUtf16(frames[idx].operands[0]);
						missionDesc = GameUtil.readUtf16(frames[idx].operands[1]);
						gameStateCount = Integer.parseInt(GameUtil.readUtf16(frames[idx].operands[2]));
						break;

					case 47: // 设置任务级别、任务限时、任务奖励
						missionGroup = (byte) frames[idx].operands[0][0];
						missionIndex = (byte) frames[idx].operands[1][0];
						missionLevel = (byte) frames[idx].operands[2][0];
						missionCount = (byte) frames[idx].operands[3][0];
						missionRange = (byte) frames[idx].operands[4][0];
						missionTime = (byte) frames[idx].operands[5][0];
						missionReward = (byte) frames[idx].operands[6][0];
						break;

					case 49:
						// Both values stay staged until op 33 copies them into a mission.
						clipTable = new int[2];
						clipTable[0] = frames[idx].operands[0][0];
						clipTable[1] = frames[idx].operands[1][0];
						break;

					case 50:
						// Takes operands 1 to 5; operand 0 is not read. This op completes itself
						// rather than going through the tail.
						clipTableAlt = new int[5];
						for(int idd = 0; idd < clipTableAlt.length; ++idd) {
							clipTableAlt[idd] = (int) frames[idx].operands[idd + 1][0];
						}
						
						portalFlags[0] = 1;
						frames[idx].resetRepeat();
						break step;

					case 51: { // 判断任务是否完成
						boolean found = false;
						// Only the first mission whose rarity is operand 0 and power is operand 1
						// is checked. Once it is complete, dirty latches it, so later checks pass
						// even if isComplete no longer holds. No match, or an incomplete mission,
						// keeps the op waiting.
						for(int k = 0; k < missions.length; ++k){
							if(missions[k].rarity == (byte)frames[idx].operands[0][0] && missions[k].power == (byte)frames[idx].operands[1][0]){
								if(missions[k].isComplete() || missions[k].dirty){
									found = true;
									missions[k].dirty = true;
								}
								break;
							}
						}
						if(found == false){
							frames[idx].retry();
							portalFlags[0] = 1;
							break step;
						}
						break;
					}

					// Waits for contact plus a pending action. Operand 0 of 23 picks crawler
					// number operand 1; 9 picks the first monster whose spriteId is operand 1.
					// target stays 0 if nothing matches. computeCollisionSides gets both pixel
					// positions, the target's hit box values and 48; a sides[0] other than -1
					// counts as contact.
					case 46: {
						int target = 0;
						int[] sides = null;
						if(frames[idx].operands[0][0] == 23){
							for(int temp = 0; temp < crawlers.length; ++temp){
								if(temp == frames[idx].operands[1][0]){
									target = temp;
									break;
								}
							}
							sides = ActorMover.computeCollisionSides(players[0].pixelX(), players[0].pixelY(), crawlers[target].pixelX(), crawlers[target].pixelY(), crawlers[target].hitWidth, crawlers[target].hitY, 48);
						}else if(frames[idx].operands[0][0] == 9){
							for(int temp = 0; temp < enemies.length; ++temp){
								if(enemies[temp].spriteId == (int) frames[idx].operands[1][0]){
									target = temp;
									break;
								}
							}
							sides = ActorMover.computeCollisionSides(players[0].pixelX(), players[0].pixelY(), enemies[target].pixelX(), enemies[target].pixelY(), enemies[target].hitWidth, enemies[target].hitY, 48);
						}
						boolean succ = false;
						if(sides[0] != -1) {
							if (effectCue == 1) {
								enemies[target].variant = 0;
							} else {
								enemies[target].variant = 1;
							}							
							// Op 1 sets pendingDir to 1 while it waits. Consuming it here lets op
							// 46 pass only once per pending action.
							if (players[0].pendingDir == 1) {
								players[0].pendingDir = 0;								
								succ = true;
							}
					    } else {
							enemies[target].variant = 0;
						}
						if (succ) {
							enemies[target].variant = 0;
							break;
						}
						frames[idx].retry();
						portalFlags[0] = 1;
						break step;
					}
						
					// Countdown on prevPos. From -1 it loads operand 0; from -2 (set by op 12 when
					// no effect slot was free) it loads operand 0 plus 1; a positive value counts
					// down. With operand 3 starting from -1 it reads 3, 2, then 1: the first two
					// passes call reset and the third finishes.
					case 39: 
						if (frames[idx].prevPos == -2) {
							frames[idx].prevPos = (short) (frames[idx].operands[0][0] + 1);
						} else if (frames[idx].prevPos == -1) {
							frames[idx].prevPos = (short) frames[idx].operands[0][0];
						} else { // >0
							frames[idx].prevPos--;
						}
						
						if (frames[idx].prevPos > 1) {
							frames[idx].reset();
						} else {
							// done stops the doneFlags mark if the script ends during this same
							// call.
							done = 1;
							frames[idx].prevPos = (short) -1;
						}
						break;
					// Waits until script operand 0 is null or has ended. An index past the end of
					// frames completes at once through the shared tail.
					case 40: 
						if (frames[idx].operands[0][0] >= frames.length) {
							break;
						}	
						if (frames[frames[idx].operands[0][0]] == null || frames[frames[idx].operands[0][0]].isEnd()) {
							portalFlags[0] = 1;
							frames[idx].resetRepeat();
							break step;
						} else {
							frames[idx].retry();
							portalFlags[0] = 1;
							break step;
						}					
					case 41:
						// Waits until players[0] stands on tile operand 0, operand 1.
						if (players[0].tileX != (int) frames[idx].operands[0][0] || players[0].tileY != (int) frames[idx].operands[1][0]) {
							frames[idx].retry();
							portalFlags[0] = 1;
							break step;
						}
						
						break;	
					case 62: 
						mode = frames[idx].operands[0][0];
						break;
					case 64: {
						// Waits until script operand 1 has ended on map operand 0, reading the bit
						// the end-of-script code sets. Example: map 1, script 33 tests bit 1 of
						// doneFlags[4].
						int bitt = 1 << (frames[idx].operands[1][0] % 32);
						if ((doneFlags[frames[idx].operands[0][0] * 3 + (frames[idx].operands[1][0] / 32)] & bitt) == 0) {
							frames[idx].retry();
							portalFlags[0] = 1;
							break step;
						} 
						break;
					}
					case 1: 
						// Keeps players[0].pendingDir at 1 until repeatCount equals operand 0.
						if (frames[idx].repeatCount != frames[idx].operands[0][0]) {
							players[0].pendingDir = 1;
							portalFlags[0] = 1;
							frames[idx].retry();
							break step;
						} 
						break;
					// Ops 35 and 36 only complete.
					case 35: 
						portalFlags[0] = 1;
						frames[idx].resetRepeat(); 
						break step;
					case 36: 
						portalFlags[0] = 1;
						frames[idx].resetRepeat(); 
						break step;
					case 67: 
						// Claims the first slotTable row whose [0] is -1 and stores the seed
						// there, cast to byte. The rest of the row comes from the first monster
						// whose spriteId is operand 0, whose curHeight also drops to 0. If no row
						// is free, nothing is recorded.
						for (int temp = 0; temp < slotTable.length; ++temp) {
							if (slotTable[temp][0] == (short) -1) {
								slotTable[temp][0] = (byte) MapLoader.seed;		
								for(int ddd = 0; ddd < enemies.length; ++ddd){
									if(enemies[ddd].spriteId == (short) frames[idx].operands[0][0]){
									enemies[ddd].curHeight = (byte) 0;
									slotTable[temp][1] = (short) enemies[ddd].pixelX();
									slotTable[temp][2] = (short) enemies[ddd].pixelY();
									slotTable[temp][3] = (short) frames[idx].operands[0][0];
									slotTable[temp][4] = (short) frames[idx].operands[1][0];
									slotTable[temp][5] = 0;					
									break;
									}
								}
								break;
							}
						}
						portalFlags[0] = 1;
						frames[idx].resetRepeat();
						break step;
					case 66: 
						// effectCue changes which variant op 46 picks, and it stays set until some
						// script ends.
						effectCue = 1;
						subState = 1;
						players[0].resetDirection();
						players[0].direction = -1;
						break;
					case 55: 
						// Calls setPlayerPosition with the target's pixel position, passing the type
						// code, the target index and 60. Type 9 finds the monster by spriteId;
						// types 3, 23 and 4 use operand 1 directly as an index into effects,
						// crawlers and players.
						switch ((byte) frames[idx].operands[0][0]) {
						case 9:
							int ati = -1;
							for (int ddd = 0; ddd < enemies.length; ++ddd) {
								if (enemies[ddd].spriteId == (int) frames[idx].operands[1][0]) {
									ati = ddd;
									break;
								}
							}
							setPlayerPosition(enemies[ati].pixelX(), enemies[ati].pixelY(), (int) frames[idx].operands[0][0], ati, 60);
							break;
						case 3:
							setPlayerPosition(effects[(int) frames[idx].operands[1][0]].pixelX(), effects[(int) frames[idx].operands[1][0]].pixelY(), (int) frames[idx].operands[0][0], (int) frames[idx].operands[1][0], 60);							
							break;
						case 23:
							setPlayerPosition(crawlers[(int) frames[idx].operands[1][0]].pixelX(), crawlers[(int) frames[idx].operands[1][0]].pixelY(), (int) frames[idx].operands[0][0], (int) frames[idx].operands[1][0], 60);
							break;
						case 4:
							setPlayerPosition(players[(int) frames[idx].operands[1][0]].pixelX(), players[(int) frames[idx].operands[1][0]].pixelY(), (int) frames[idx].operands[0][0], (int) frames[idx].operands[1][0], 60);
							break;
						}					
						portalFlags[0] = 1;
						frames[idx].resetRepeat();						
						break step;
					case 57:
						// Sets mode to -1 on every actor of type operand 0; op 12 treats mode -1
						// as a free slot. For monsters, only those with groupIndex 0 or more are
						// changed.
						switch ((byte) frames[idx].operands[0][0]) {
						case 9:
							for(int ddd = 0; ddd < enemies.length; ++ddd){
								if (enemies[ddd].groupIndex >= 0) {
									enemies[ddd].mode = -1;
								}
							}
							break;
						case 4:
							players[0].mode = -1;
							break;
						case 0:
							for(int ddd = 0; ddd < areas.length; ++ddd){
									areas[ddd].mode = -1;
							}
							break;
		
						case 3:
							for(int ddd = 0; ddd < effects.length; ++ddd){
								effects[ddd].mode = -1;
							}
							break;
						case 23:
							for(int ddd = 0; ddd < crawlers.length; ++ddd){
								crawlers[ddd].mode = -1;
							}
							break;
		
						}
						portalFlags[0] = 1;
						frames[idx].resetRepeat();						
						break step;
					case 56: 
						// Hands in the first mission whose rarity is operand 0 and power is operand
						// 1. The op completes even when no mission matches.
						actionFlags[3] = -1;
						actionFlags[0] = -1;
						for (int ddd = 0; ddd < missions.length; ++ddd) {
							if (missions[ddd].rarity == (byte) frames[idx].operands[0][0]  && missions[ddd].power == (byte) frames[idx].operands[1][0]) {
								if (missions[ddd].cost == 2) {
									for (int k = 0; k < (damageCounts.length / 2); ++k) {
										if (damageCounts[k << 1] == missions[ddd].progress[0]) {
											damageCounts[(k << 1) + 1] = (byte) (damageCounts[(k << 1) + 1] - missions[ddd].progress[1]);
											if (damageCounts[(k << 1) + 1] <= 0) {
												damageCounts[k << 1] = -1;
											}
											break;
										}
									}
								}
								// Clears the slotTable row that op 67 filled for this mission.
								for (int j = 0; j < slotTable.length; ++j) {
									if (slotTable[j][3] == (short) missions[ddd].rarity && slotTable[j][4] == (short) missions[ddd].power) {										
										for (int h = 0; h < slotTable[j].length; ++h) {
											slotTable[j][h] = -1;
										}
										break;
									}
								}							
								// Adds gold to goldCounts[0] only while players[0].kind is below
								// 50. The Effect timers are then set to 30 and to the gold amount.
								if(players[0].kind < 50) {
									goldCounts[0] = goldCounts[0] + missions[ddd].count;
									Effect.flashTimer = 30;
									Effect.cooldownTimer = missions[ddd].count;
								}
								// players[0].points grows by (paramsA[0] + 1) * 10 * paramsA[1].
								// With paramsA {2, 4} that adds 3 * 10 * 4 = 120, the same figure
								// written to label14 below.
								players[0].points = ((missions[ddd].paramsA[0] + 1) * 10 * missions[ddd].paramsA[1]) + players[0].points;
								// A mission with kind 1 goes to gainExperience and opens no
								// completion dialog.
								if (missions[ddd].kind == 1) {
									gainExperience(goldCounts, 0, players[0].kind);									
								} else {
									state[1] = 30;
									audio.setState((byte) 0);
									dialogs[30] = UiManager.forCanvas(this).loadWidget("/missioncomplete.uid");
									eventQueue.push(new Integer(30));
									dialogs[30].find("label12").setText(missions[ddd].name);
									dialogs[30].find("label16").setText(missions[ddd].count + "");
									dialogs[30].find("label14").setText(((missions[ddd].paramsA[0] + 1) * 10 * missions[ddd].paramsA[1]) + "");
								}
								
								// reset runs only after every reward value above has been read
								// from the mission.
								missions[ddd].reset();
								break;
							}
						}								
						portalFlags[0] = 1;
						frames[idx].resetRepeat();
						
						break step;
					case 58: 
						// Waits until a mission with rarity operand 0 and power operand 1 exists.
						boolean tmpbool = false;
						for (int ddd = 0; ddd < missions.length; ++ddd) {
							if (missions[ddd].rarity == (byte) frames[idx].operands[0][0]  && missions[ddd].power == (byte) frames[idx].operands[1][0]) {
								tmpbool = true;
								break;
							}
						}
						
						if (tmpbool == false) {
							frames[idx].retry();
							portalFlags[0] = 1;
							break step;
						}
						break;
					case 52: 
						// Waits for clipX 1 and consumes it.
						if (clipX == 1) {
							clipX = 0;
						} else {
							frames[idx].retry();
							portalFlags[0] = 1;
							break step;
						}
						break;
					case 37: 
						// Waits for operand 0 * 10 repeats: operand 5 waits until repeatCount is
						// 50. Both branches skip the tail, and the finishing branch calls
						// resetRepeat itself.
						if (((int) (frames[idx].operands[0][0]) * 10)  != frames[idx].repeatCount) {
							frames[idx].retry();
							portalFlags[0] = 1;
						} else {
							portalFlags[0] = 1;
							frames[idx].resetRepeat();
						}
						break step;
					case 6: 
						// Places players[0] at operand 0, operand 1, with the fixed values 2 and
						// 12.
						int tx = frames[idx].operands[0][0];
						int ty = frames[idx].operands[1][0];
						players[0].init(tx, ty, 2, 12);
						break;			
					case 8:
						// Moves targets in direction operand 3 until repeatCount equals operand 4,
						// then sets their direction to -1. For effects and crawlers, operands 1
						// and 2 form an inclusive range: 2 and 4 cover indices 2, 3 and 4.
						// Monsters are matched by spriteId, and moving effects also get curHeight
						// 4.
						if(frames[idx].repeatCount == frames[idx].operands[4][0]){
							switch((int) frames[idx].operands[0][0]){
								case 9:
									for (int ddd = 0; ddd < enemies.length; ++ddd) {
										if (enemies[ddd].spriteId == (int) frames[idx].operands[1][0]) {
											enemies[ddd].direction = -1;
										}
									}
									break;
								case 3:
									for (int ddd = (int) frames[idx].operands[1][0]; ddd <= (int) frames[idx].operands[2][0]; ++ddd) {										
										effects[ddd].direction = -1;
									}
									break;							
								case 23:
									for (int ddd = (int) frames[idx].operands[1][0]; ddd <= (int) frames[idx].operands[2][0]; ++ddd) {										
										crawlers[ddd].direction = -1;
									}
									break;
							}
							portalFlags[0] = 1;
							frames[idx].resetRepeat();
							
						}else{
							switch((int) frames[idx].operands[0][0]){
								case 9:
									for (int ddd = 0; ddd < enemies.length; ++ddd) {
										if (enemies[ddd].spriteId == (int) frames[idx].operands[1][0]) {
											enemies[ddd].direction = (int) frames[idx].operands[3][0];
										}
									}
									break;
								case 3:
									for (int ddd = (int) frames[idx].operands[1][0]; ddd <= (int) frames[idx].operands[2][0]; ++ddd) {										
										effects[ddd].direction = (int) frames[idx].operands[3][0];
										effects[ddd].curHeight = 4;
									}
									break;							
								case 23:
									for (int ddd = (int) frames[idx].operands[1][0]; ddd <= (int) frames[idx].operands[2][0]; ++ddd) {										
										crawlers[ddd].direction = (int) frames[idx].operands[3][0];
									}
									break;								
							}								
							portalFlags[0] = 1;
							frames[idx].retry();
						}
						break step;
					case 7: 
						// Shifts the player by operands 0 and 1, then calls snapToGrid with 24 and
						// 24.
						players[0].offsetX += frames[idx].operands[0][0];
						players[0].offsetY += frames[idx].operands[1][0];
						players[0].snapToGrid((byte) 24, (byte) 24);
						break;
					
					case 11: 
						// Sets slots 28 and 29 of every monster whose spriteId is operand 2 from
						// operands 0 and 1, and sets phase and state back to 0. Op 63 sets the
						// same pair to -1 and 0, and op 4 does op 11's job for the player.
						for (int ddd = 0; ddd < enemies.length; ++ddd) {
							if (enemies[ddd].spriteId == (int) frames[idx].operands[2][0]) {
								((Monster) enemies[ddd]).slots[28] = (int) frames[idx].operands[0][0];
								((Monster) enemies[ddd]).slots[29] = (int) frames[idx].operands[1][0];
								((Monster) enemies[ddd]).phase = (byte) 0;
								enemies[ddd].state = (byte) 0;
							}
						}
						portalFlags[0] = 1;
						frames[idx].resetRepeat();
						break step;
						
					case 63: 

						// Operand 0 of 4 indexes players by operand 1; operand 0 of 9 matches
						// monsters by spriteId.
						if (frames[idx].operands[0][0] == 4) {
							((Turret) players[(int) frames[idx].operands[1][0]]).slots[28] = -1;
							((Turret) players[(int) frames[idx].operands[1][0]]).slots[29] = 0;
						} else if (frames[idx].operands[0][0] == 9) {
							for (int ddd = 0; ddd < enemies.length; ++ddd) {
								if (enemies[ddd].spriteId == (int) frames[idx].operands[1][0]) {
									((Monster) enemies[ddd]).slots[28] = -1;
									((Monster) enemies[ddd]).slots[29] = 0;
								}
							}
						}
						portalFlags[0] = 1;
						frames[idx].resetRepeat();
						break step;
					
					case 4: 
						((Turret) players[0]).slots[28] = (int) frames[idx].operands[0][0];
						((Turret) players[0]).slots[29] = (int) frames[idx].operands[1][0];
						((Turret) players[0]).phase = (byte) 0;
						players[0].state = (byte) 0;
						break;
					
					case 15: 
						// Moves the single crawler or effect at index operand 1 by operands 2 and
						// 3.
						switch((int) frames[idx].operands[0][0]){
						case 23:
							crawlers[(int) frames[idx].operands[1][0]].offsetX += frames[idx].operands[2][0];
							crawlers[(int) frames[idx].operands[1][0]].offsetY += frames[idx].operands[3][0];
							crawlers[(int) frames[idx].operands[1][0]].snapToGrid((byte) 24, (byte) 24);
							break;
						case 3:
							effects[(int) frames[idx].operands[1][0]].offsetX += frames[idx].operands[2][0];
							effects[(int) frames[idx].operands[1][0]].offsetY += frames[idx].operands[3][0];
							effects[(int) frames[idx].operands[1][0]].snapToGrid((byte) 24, (byte) 24);
							break;
						}
						portalFlags[0] = 1;
						frames[idx].resetRepeat();						
						break step;
		
					case 13: 
						// Sets mode -1 on one crawler or effect by index, on all monsters with
						// spriteId operand 1, or on every area.
						switch((int) frames[idx].operands[0][0]){
						case 23:
							crawlers[(int) frames[idx].operands[1][0]].mode = -1;
							break;
						case 3:
							effects[(int) frames[idx].operands[1][0]].mode = -1;
							break;					
						case 9:
							for(int ddd = 0; ddd < enemies.length; ++ddd){
								if (enemies[ddd].spriteId == (int) frames[idx].operands[1][0]) {
									enemies[ddd].mode = -1;
								}
							}
							break;

						case 0:
							for(int ddd = 0; ddd < areas.length; ++ddd){
									areas[ddd].mode = -1;
							}
							break;
		
						}					
						portalFlags[0] = 1;
						frames[idx].resetRepeat();
						break step;		
					case 3: 
						players[0].pixelBufB = (int) frames[idx].operands[0][0];
						break;
					case 25: 
						// Decodes count operand arrays as strings and passes them, with this
						// script's index, to askChallenge.
						String[] dtls = new String[frames[idx].count];
						for (int ddd = 0; ddd < frames[idx].count; ++ddd) {
							dtls[ddd] = GameUtil.readUtf16(frames[idx].operands[ddd]);
						}
						askChallenge(dtls, idx);
						break;
					case 26: 
						// Jumps to the position readShort decodes from operand 0 (two bytes).
						frames[idx].jumpTo(GameUtil.readShort(frames[idx].operands[0]));
						break;
					case 17: 
						// Operands 1 and 2 land in swapped slots: itemSlots[1] gets operand 2 and
						// itemSlots[2] gets operand 1.
						itemSlots[0] = (short) frames[idx].operands[0][0]; 
						itemSlots[1] = (short) frames[idx].operands[2][0]; 
						itemSlots[2] = (short) frames[idx].operands[1][0];
						itemSlots[3] = (short) 0;
						itemSlots[4] = (short) 1; 
						break;
					case 12: 
						// Spawns type operand 0 at operands 2 to 4. Operand 1 of -1 takes the
						// first slot whose mode is -1. Otherwise operand 1 is the effect or
						// crawler index, or for monsters the spriteId. Type 0 sets mode 1 on every
						// area in both forms.
						if ((int) frames[idx].operands[1][0] == -1) {
							switch ((byte) frames[idx].operands[0][0]) {
							
							case 0:
								for(int ddd = 0; ddd < areas.length; ++ddd){
										areas[ddd].mode = 1;
								}
								break;
							
							case 3:
								boolean succ = false;
								for (int k = 0; k < effects.length; ++k) {
									if (effects[k].mode == -1) {
										effects[k].spawn(maxSpeed, frames[idx].operands[2][0], frames[idx].operands[3][0], frames[idx].operands[4][0], difficulty);										
										ActorMover.spawnPickup(bullets, 0, 0, effects[k].pixelX(), effects[k].pixelY(), -12, 36, 0, 12, 0, 14, 0, 3, k, 0, 21);
										succ = true;
										break;
									}
								}												
								// If no effect slot is free, prevPos becomes -2 when idle, or
								// grows by one during an op 39 countdown. Either way, that
								// countdown runs one extra pass.
								if(succ == false){
									if(frames[idx].prevPos == -1) {
										frames[idx].prevPos = -2;
										break;
									} else if(frames[idx].prevPos > 0){
										frames[idx].prevPos++;
									}			
								}
								break;
							case 23:												
								for(int k = 0; k < crawlers.length; ++k){
									if(crawlers[k].mode == -1){
										crawlers[k].init(frames[idx].operands[2][0], frames[idx].operands[3][0], frames[idx].operands[4][0], 0);
										break;
									}
								}
								break;		
							}					
						} else {
							switch ((byte) frames[idx].operands[0][0]) {
							
							case 0:
								for(int ddd = 0; ddd < areas.length; ++ddd){
										areas[ddd].mode = 1;
								}
								break;
							
							case 3:
								// The indexed form always passes 3 where the free-slot form passes
								// maxSpeed.
								effects[frames[idx].operands[1][0]].spawn(3, frames[idx].operands[2][0], frames[idx].operands[3][0], frames[idx].operands[4][0], difficulty);												
								break;
							case 9:case 23:												
								if ((byte) frames[idx].operands[0][0] == 9) {
									// First looks for a monster with this spriteId whose active is
									// 0 and sets its active to -1. Only if none exists does it
									// call setup, with 6 as the last argument, on the first monster
									// whose mode is -1.
									boolean flag = false;
									for(int k = 0; k < enemies.length; ++k){
										if(enemies[k].spriteId == frames[idx].operands[1][0] && enemies[k].active == 0){
											enemies[k].active = -1;
											flag = true;
											break;
										}
									}
									if(flag == false){
										for(int k = 0; k < enemies.length; ++k){
											if(enemies[k].mode == -1){
												enemies[k].setup(frames[idx].operands[1][0], frames[idx].operands[2][0], frames[idx].operands[3][0], frames[idx].operands[4][0], 6);
												break;
											}
										}
									}		
								} else {
									crawlers[(int) frames[idx].operands[1][0]].init(frames[idx].operands[2][0], frames[idx].operands[3][0], frames[idx].operands[4][0], 0);
								} 
								break;		
							}
						}
						portalFlags[0] = 1;
						frames[idx].resetRepeat();
						
						break step;
					case 5: 
						// Sets the player's mode to -1.
						players[0].mode = (byte) -1;
						break;
					case 10: 
						// Sets pixelBufB from operand 3 on monsters matched by spriteId, or on an
						// inclusive index range of crawlers or effects.
						switch((int)frames[idx].operands[0][0]){
						
						case 9:
							for (int ddd = 0; ddd < enemies.length; ++ddd) {
								if (enemies[ddd].spriteId == (int) frames[idx].operands[1][0]) {
									enemies[ddd].pixelBufB = (int) frames[idx].operands[3][0];
								}
							}
							break;
						case 23:
							for (int ddd = (int) frames[idx].operands[1][0]; ddd <= (int) frames[idx].operands[2][0]; ++ddd) {										
								crawlers[ddd].pixelBufB = (int) frames[idx].operands[3][0];
							}
							break;							
						case 3:
							for (int ddd = (int) frames[idx].operands[1][0]; ddd <= (int) frames[idx].operands[2][0]; ++ddd) {										
								effects[ddd].pixelBufB = (int) frames[idx].operands[3][0];
							}
							break;
						}
						portalFlags[0] = 1;
						frames[idx].resetRepeat();
						
						break step;
					case 9: 
						// Holds pendingDir at 1 on a range of crawlers or effects until
						// repeatCount equals operand 3.
						if (frames[idx].repeatCount != (int) frames[idx].operands[3][0]) {
							switch((int) frames[idx].operands[0][0]){
								case 23:
									for (int ddd = (int) frames[idx].operands[1][0]; ddd <= (int) frames[idx].operands[2][0]; ++ddd) {										
										crawlers[ddd].pendingDir = 1;
									}
									break;						
								case 3:
									for (int ddd = (int) frames[idx].operands[1][0]; ddd <= (int) frames[idx].operands[2][0]; ++ddd) {										
										effects[ddd].pendingDir = 1;
									}
									break;						
							}							
							portalFlags[0] = 1;
							frames[idx].retry();
							break step;
						} 
						break;
					case 59: 
						// Only operand 1 is read; operand 0 is ignored.
						maxSpeed = (int) frames[idx].operands[1][0];
						break;
					case 60: 
						// Walks the player in direction operand 2 until it stands on tile operand
						// 0, operand 1.
						if (players[0].tileX != (int) frames[idx].operands[0][0] || players[0].tileY != (int) frames[idx].operands[1][0]) {
							 
							players[0].direction = (int) frames[idx].operands[2][0];
							for (int indx = 0; indx < 5; ++indx) {
								counters[indx] = 0;
							}
							frames[idx].retry();							
							portalFlags[0] = 1;
							break step;
						}
						
						break;
					case 61: 
						// Drives each monster whose spriteId is operand 3 in direction operand 2
						// until it reaches tile operand 0, operand 1, then stops it with -1. If no
						// monster matches, portalFlags[0] stays 0 and the loop body runs again.
						for (int ddd = 0; ddd < enemies.length; ++ddd) {
							if (enemies[ddd].spriteId == (int) frames[idx].operands[3][0]) {
								
								if (enemies[ddd].tileX == frames[idx].operands[0][0] && enemies[ddd].tileY == frames[idx].operands[1][0]) {
									portalFlags[0] = 1;
									frames[idx].resetRepeat();
									enemies[ddd].direction = -1;
								} else {	
									enemies[ddd].direction = (int) frames[idx].operands[2][0];
									frames[idx].retry();
									portalFlags[0] = 1;
								}
							}
						}						
						
						break step;
					case 65: 
						pendingFlushes = 1;	
						break;
					case 18: 
						// Decodes two strings and passes them to selectCharacter.
						String ckname = GameUtil.readUtf16(frames[idx].operands[0]);
						String path = GameUtil.readUtf16(frames[idx].operands[1]);
						selectCharacter(ckname, path);
						break;
					
					case 68:
						// Operand 0 of 0 copies the three stores into the robot stores. Operand 1
						// of 1 deletes the robot stores and recreates them under the tmp names.
						if(frames[idx].operands[0][0] == 0){
							copyRecord(backupEvent, robotEvent);
							copyRecord(actorStore, robotActor);
							copyRecord(archive, robotMission);
						}else if(frames[idx].operands[0][0] == 1){
							robotEvent.deleteStore();
							robotActor.deleteStore();
							robotMission.deleteStore();
							
							robotEvent = new RecordStoreHelper("tmpRobotEvent");
							robotMission = new RecordStoreHelper("tmpRobotMission");
							robotActor = new RecordStoreHelper("tmpRobotActor");
						}
						break;
					
					case 19:
						// Sets state[1] to operand 0. For the listed states it loads a layout into
						// dialogs at that same index and queues the index; states 13 and 14 share
						// one layout. Any other value only changes state[1].
						state[1] = (byte) frames[idx].operands[0][0];
						switch (state[1]) {
						case 15: 
							audio.setState((byte) 0);
							dialogs[15] = UiManager.forCanvas(this).loadWidget("/upgradeask.uid");
							eventQueue.push(new Integer(15));
							break;
						case 14: 
							selectedSlot = 0;
							audio.setState((byte) 0);
							dialogs[14] = UiManager.forCanvas(this).loadWidget("/buymain.uid");
							eventQueue.push(new Integer(14));
							break;
						case 13: 
							selectedSlot = 0;
							audio.setState((byte) 0);
							dialogs[13] = UiManager.forCanvas(this).loadWidget("/buymain.uid");
							eventQueue.push(new Integer(13));
							break;
						case 27: 
							audio.setState((byte) 0);
							dialogs[27] = UiManager.forCanvas(this).loadWidget("/healask.uid");
							eventQueue.push(new Integer(27));
							break;
						case 24: 
							// States 24, 28 and 26 also set dirty2 and give their layout
							// layoutMode 4.
							dirty2 = true;
							audio.setState((byte) 0);
							dialogs[24] = UiManager.forCanvas(this).loadWidget("/purchase.uid");
							eventQueue.push(new Integer(24));
							dialogs[24].layoutMode = (byte) 4;
							break;
						case 28: 
							dirty2 = true;
							audio.setState((byte) 0);
							dialogs[28] = UiManager.forCanvas(this).loadWidget("/sold.uid");
							eventQueue.push(new Integer(28));
							dialogs[28].layoutMode = (byte) 4;
							break;
						case 26: 
							selectedSlot = 0;
							dirty2 = true;
							audio.setState((byte) 0);
							dialogs[26] = UiManager.forCanvas(this).loadWidget("/upgrade.uid");
							eventQueue.push(new Integer(26));
							dialogs[26].layoutMode = (byte) 4;
							break;
						}					
						portalFlags[0] = 1;
						frames[idx].resetRepeat();
						break step;
					
					case 28: 
						// Stores the type and item, then shows info for cities[activeType].
						activeType = frames[idx].operands[0][0];
						currentItem = frames[idx].operands[1][0];
						showItemInfo(cities[activeType]);
						break;
					
					case 33: {
						// Looks for a mission with rarity missionGroup and power missionIndex and
						// reuses it if found. Otherwise it fills the first slot whose rarity is -1
						// from the staging fields and plans a route; cost 5 also runs planPath
						// first. sort stays true only when no slot is free, which shows the
						// full-list warning.
						boolean fspell = false;
						for (int k = 0; k < missions.length; ++k) {
							if (missions[k].rarity == missionGroup && missions[k].power == missionIndex) {
								fspell = true;
								agentIndex = k;
								break;
							}
						}
						boolean sort = true;
						if (fspell == false) {
							for (int k = 0; k < missions.length; ++k) {
								if (missions[k].rarity == -1) {
									missions[k].set(missionName, missionDesc, missionCount, missionLevel, missionGroup,missionIndex, missionRange, missionTime, missionReward,gameStateCount, clipTable, clipTableAlt);
									agentIndex = k;
									sort = false;
									
									if (missions[k].cost == 5) {
										planPath(MapLoader.seed, missions[k]);
										planRoute(actionFlags, MapLoader.seed, missions[k].tier, k);
									} else {
										planRoute(actionFlags, MapLoader.seed, missions[k].tier, k);
									}
									break;
								}
							}
							// updateSlots runs after every attempt to add a mission, including
							// when the list is full.
							updateSlots();
						} else {
							sort = false;
						}

						if (sort) {
							state[1] = 32;
							dialogMode = 0;
							dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
							eventQueue.push(new Integer(32));
							dialogs[32].find("label6").setText("任务列表已满，");
							dialogs[32].find("label7").setText("请放弃一个任务！");
							frames[idx].reset();
						} else if (missions[agentIndex].kind != 1) {
							audio.setState((byte) 0);
							state[1] = 17;
							dialogs[22] = UiManager.forCanvas(this).loadWidget("/getmission.uid");
							eventQueue.push(new Integer(22));
						}
						portalFlags[0] = 1;
						frames[idx].resetRepeat();
						break step;
					}
					
					case 29:
						// Adds operand 1 units of material operand 0 + 6. itemNames uses the same
						// +6 offset, while PART_COLORS takes operand 0 directly. Example: operand
						// 0 of 2 adds item 8.
						addStatusEffect(frames[idx].operands[0][0] + 6, frames[idx].operands[1][0]);
						state[1] = 32; 
						dialogMode = 0;
						dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
						eventQueue.push(new Integer(32));
						dialogs[32].find("label6").setText("获得材料：");
						dialogs[32].find("label7").setColor(EquipPart.PART_COLORS[frames[idx].operands[0][0]]);
						dialogs[32].find("label7").setText(AnimationData.itemNames[frames[idx].operands[0][0] + 6] + " X" + frames[idx].operands[1][0]);
						break;
					
					case 34:
						// Removes equipment as given by operands 0 and 1.
						removeEquipment(frames[idx].operands[0][0], frames[idx].operands[1][0]);						
						break;
					
					case 24: 
						// Decodes operand 0 and shows it through setMessage.
						String mess = GameUtil.readUtf16(frames[idx].operands[0]);
						setMessage(mess);
						break;
					
					case 31: 
						
						// Ops 31, 30 and 32 only complete.
						portalFlags[0] = 1;
						frames[idx].resetRepeat();						
						break step;

					case 30: 
						
						portalFlags[0] = 1;
						frames[idx].resetRepeat();						
						break step;
					case 32: 
						portalFlags[0] = 1;
						frames[idx].resetRepeat();						
						break step;
					case 27:
						
						// Queues map operand 0 with three flags and restarts phaseStep and state.
						// Script 7 on seed 53 uses delay 38 and leaves phaseQueue alone; every
						// other case writes phaseQueue 0 and 10 and uses delay 21.
						MapLoader.lastIndex = frames[idx].operands[0][0];
						
						queuedItemA = frames[idx].operands[1][0];
						flagB = frames[idx].operands[2][0];
						
						flagC = frames[idx].operands[3][0];
						
						if(MapLoader.seed == 53 && idx == 7) {
							phaseStep = 0;
							animationDelays[1] = 38;
							state[0] = -1;
							state[1] = 0;
						} else {
							phaseQueue[0] = 0;
							phaseQueue[10] = 15;
							phaseStep = 0;
							animationDelays[1] = 21;
							state[0] = -1;
							state[1] = 0;
						}
						
						portalFlags[0] = 1;
						frames[idx].resetRepeat();	
						break step;
					
					default:
						// An unknown opcode is skipped: it completes through the shared tail.
						break;
					}
					// Shared completion for every case that ends with a plain break.
					portalFlags[0] = 1;
					frames[idx].resetRepeat();
					}
										
					// Checked after every op, waiting ones included. When the script has ended,
					// this clears finished and effectCue and leaves its loop.
					if (frames[idx].isEnd()) {
						finished = 0;
						effectCue = 0;
						portalFlags[0] = 1;
						if (done == 0) {
							// Example: script 40 ending on seed 2 sets bit 8 of doneFlags[7].
							int acc = 1 << (idx % 32);
							doneFlags[MapLoader.seed * 3 + (idx / 32)] |= acc;
						}
						break;
					}
					
				} while (portalFlags[0] == 0);
			}
		}		
	}		
	
}
