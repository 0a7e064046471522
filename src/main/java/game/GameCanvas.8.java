/*
 * Runs one frame of a game screen through update2. The frame first steps a five-call start-up
 * counter and picks a music track from MapLoader.seed. When flags[2] is zero it runs the full step
 * in this order: AI, death checks, projectiles, movement, attacks, drops and chains, tile effects,
 * animation choice, row sorting and hit tables, timers, bullet and swing hit tests, sprite and
 * particle updates. Otherwise it only moves the player. All actor groups are fields, and they
 * share static state on MapLoader, ActorMover, Effect and SoundManager, so changing the order
 * changes what each stage sees.
 */
package game;

import unnamed.EventHandler;

/**
 * Holds every actor group as an array in which a mode of -1 marks a free slot. Loops skip those
 * slots rather than shrinking the arrays.
 */
public final class GameCanvas extends AnimationData implements EventHandler {
	private int facing = 0;
	private int cursorRow = 0;
	private int currentItem = 0;
	private int activeType = 0;
	private int maxLives = 5;
	private int elapsedTicks;
	private long animTick = 0;
	private boolean musicOn = false;
	private int fadeCounter = 0;
	/**
	 * One byte per boss kind, lowered by one (never below zero) each time the player reset
	 * sequence finishes while bosses exist.
	 */
	private byte[] colorRgb = new byte[] {0, 0, 0};
	private int cameraX = 0;
	/**
	 * Shared mover used for camera-style moves, steering reset, cooldown decay and every damage
	 * call in this method.
	 */
	public static ActorMover renderer;
	/**
	 * Death countdown: set to 20 when the player's atlasX reaches zero, and the stage reset runs
	 * when it falls to 1.
	 */
	private int cooldown = 0;
	private int[] animationDelays = new int[] {8, 8};
	private int actionCount = 0;
	/**
	 * Each entry ticks down by one per frame only while it lies in 1..5; values above 5 or at zero
	 * are left untouched.
	 */
	private int[] counters = new int[] {0, 0, 0, 0, 0};
	private int choice = 0;
	private int bonusTimer = 0;
	private int difficulty = 3;
	/**
	 * Its top value is compared with state[0] whenever state[0] equals state[1].
	 */
	private ObjectStack eventQueue = new ObjectStack(0);
	private byte[] tileFlags;
	private int bonus = 0;
	private byte lockFlag = 0;
	/**
	 * state[0] and state[1] are compared each frame; the player reset sets them to -1 and 0.
	 */
	public byte[] state;
	/**
	 * flags[2] chooses the full step or the player-only step, flags[3] must be 0 or 2 for the full
	 * step to do anything, and flags[4] picks the player-only move mode.
	 */
	private short[] flags;
	private short[][] portalTable;
	private int[][] hitBoxes;
	private short[][] attributeMap;
	private EntryBuffer camera = new EntryBuffer();
	/**
	 * A value of -1 in slot 0 means no direction choice is pending.
	 */
	private byte[] actionFlags = new byte[] {-1, -1, -1, -1};
	private Particle[] actorGroupsA;
	private Particle[] actorGroupsB;
	private Monster[] enemies;
	private Monster[] hazards;
	/**
	 * Only slot 0 is ever read, and it is cast to Turret to reach its stats.
	 */
	private Turret[] players = null;
	private EquipPart[] cities;
	private int[] bonus2 = new int[] {0, 0, 0, 0};
	/**
	 * Slots 0 and 3 pick the pickup type spawned during the player's swing; slot 3 also feeds the
	 * swing damage.
	 */
	public int[] costTable = new int[] {0, -1, 0, -1};
	private Effect[] actorTypes;
	private Counter[] bouncers;
	private Physics[] crawlers;
	private Enemy[] effects;
	private GameBoard[] bosses;
	private Unit[] projectiles;
	private Chaser[] drops;
	private Chaser[] accessorySprites;
	private PositionHistory[] chains;
	private Frame[] bullets;
	private SpellInfo[] missions;

	/**
	 * Call once per frame; nothing here is re-entrant, because later stages read what earlier
	 * stages wrote to the shared fields and statics.
	 */
	private void update2() {
		// Stays 0 for the first five calls and is 1 afterwards, gating the stages that must wait
		// for start-up.
		int playingOrder = 0;
		// Trace: calls 1 to 5 raise fadeCounter to 5, and call 5 runs updateUnits and runScripts
		// once. Call 6 takes the else branch, bumps the counter to 6 and runs scheduleStep and
		// releaseGroup exactly once.
		if (fadeCounter < 5) {
			++fadeCounter;
			if (fadeCounter == 5) {
				updateUnits();
				runScripts();
			}
		} else {
			playingOrder = 1;
			if (fadeCounter == 5) {
				++fadeCounter;
				scheduleStep(16);
				releaseGroup(21);
			}
		}

		// Picks a track only when sound is on and player 0 reports state 300. Seeds 44 to 47 map
		// to tracks 0 to 3 (seed 46 plays 2), 48 to 53 play 4, 54 to 56 play 5, and anything else
		// plays 6.
		if (SoundManager.volume != 0 && SoundManager.players[0].getState() == 300) {
			if (MapLoader.seed >= 44 && MapLoader.seed <= 53) {
				if (MapLoader.seed > 47) {
					SoundManager.play(4);
				} else {
					SoundManager.play(0 + MapLoader.seed - 44);
				}
			} else if (MapLoader.seed >= 54 && MapLoader.seed <= 56) {
				SoundManager.play(5);
			} else {
				SoundManager.play(6);
			}
		}

		// Full simulation step; the else branch at the bottom handles the non-zero case.
		if (flags[2] == 0) {
			int i;
			// For any other flags[3] value the whole step is skipped for this frame, including
			// timers.
			if (flags[3] == 0 || flags[3] == 2) {
				// While the player's stats[15] is non-zero (its swing sequence, counted up near
				// the end), AI and movement pause.
				if (((Turret)players[0]).stats[15] == 0) {
					// Effects AI is skipped only when lockFlag is 1 and music is off, and it also
					// waits for start-up to finish.
					if (lockFlag != 1 || musicOn) {
						if (playingOrder != 0) {
							for(i = 0; i < effects.length; ++i) {
								if (effects[i].inRegion(attributeMap, 0, 1, 0)) {
									updateAi(effects, i, players, (byte)3);
								}
							}
						}
					}

					// Type codes used consistently in this method: 3 effects, 4 players, 5 bosses,
					// 7 bullets, 9 enemies, 23 crawlers, 26 bouncers.
					for(i = 0; i < crawlers.length; ++i) {
						updateAi(crawlers, i, effects, (byte)23);
					}

					if (playingOrder != 0) {
						for(i = 0; i < bouncers.length; ++i) {
							updateAi(bouncers, i, effects, (byte)26);
						}
					}

					for(i = 0; i < enemies.length; ++i) {
						updateAi(enemies, i, null, (byte)9);
					}
				}

				// After start-up these run every frame; during start-up they ran only on the fifth
				// call.
				if (playingOrder != 0) {
					updateUnits();
					runScripts();
				}

				// Finished-entity checks run on occupied slots only; enemies with a negative
				// groupIndex are also skipped below.
				for (i = 0; i < bullets.length; ++i) {
					if (bullets[i].mode != -1) {
						removeFinishedEntity(bullets, i, 7);
					}
				}

				removeFinishedEntity(players, 0, 4);

				for(i = 0; i < enemies.length; ++i) {
					if (enemies[i].mode != -1 && enemies[i].groupIndex >= 0) {
						removeFinishedEntity(enemies, i, 9);
					}
				}

				// The group-wide update runs before each projectile's own update, so each
				// projectile sees the group state already advanced.
				Unit.updateAll(projectiles, bullets);

				for(i = 0; i < projectiles.length; ++i) {
					if (projectiles[i].mode != -1) {
						projectiles[i].update(MapLoader.layerInfo, MapLoader.layerPixels, MapLoader.layerIndices, MapLoader.animFrames[2], (byte)2, MapLoader.tileInfo, portalTable, MapLoader.mapSize, hitBoxes, projectiles, i, players, effects, projectiles, bosses, enemies, hazards, actorGroupsA, camera, 2);
					}
				}

				// The player uses animFrames[0] when facing is 0 and animFrames[1] otherwise; all
				// other groups always use animFrames[0].
				if (((Turret)players[0]).stats[15] == 0) {
					if (players[0].facing == 0) {
						updatePlayers(MapLoader.animFrames[0], (byte)0);
					} else {
						updatePlayers(MapLoader.animFrames[1], (byte)1);
					}

					for(i = 0; i < bouncers.length; ++i) {
						moveUnit(bouncers, i, MapLoader.animFrames[0], (byte)0, (byte)26);
					}

					for(i = 0; i < crawlers.length; ++i) {
						moveUnit(crawlers, i, MapLoader.animFrames[0], (byte)0, (byte)23);
					}

					for(i = 0; i < effects.length; ++i) {
						moveUnit(effects, i, MapLoader.animFrames[0], (byte)0, (byte)3);
					}

					for(i = 0; i < enemies.length; ++i) {
						moveUnit(enemies, i, MapLoader.animFrames[0], (byte)0, (byte)9);
					}

					ActorMover.applyKnockback(bonusTimer, attributeMap);
					// When MapLoader.counter is 1, attacks by the player, effects and crawlers are
					// all skipped.
					if (MapLoader.counter != 1) {
						performAttack(players, 0, 4);

						for(i = 0; i < effects.length; ++i) {
							performAttack(effects, i, 3);
						}

						for(i = 0; i < crawlers.length; ++i) {
							performAttack(crawlers, i, 23);
						}
					}
				}

				if (playingOrder != 0) {
					updateBossAi();
				}

				// spawnOffset[0] holds a type code and spawnOffset[1] an index into that group.
				// Codes other than 3, 4, 5, 9 and 23 move nothing.
				switch(ActorMover.spawnOffset[0]) {
				case 3:
					renderer.moveActor(0, effects[ActorMover.spawnOffset[1]], MapLoader.mapSize[0], MapLoader.mapSize[1], attributeMap, 240, 320, (byte)0, (byte)0, 0, effects[ActorMover.spawnOffset[1]].animSpeed, MapLoader.mapSize, flags, null);
					break;
				case 4:
					renderer.moveActor(0, players[ActorMover.spawnOffset[1]], MapLoader.mapSize[0], MapLoader.mapSize[1], attributeMap, 240, 320, (byte)0, (byte)0, 0, players[ActorMover.spawnOffset[1]].animSpeed, MapLoader.mapSize, flags, null);
					break;
				case 5:
					renderer.moveActor(0, bosses[ActorMover.spawnOffset[1]], MapLoader.mapSize[0], MapLoader.mapSize[1], attributeMap, 240, 320, (byte)0, (byte)0, 0, bosses[ActorMover.spawnOffset[1]].animSpeed, MapLoader.mapSize, flags, null);
					break;
				case 9:
					renderer.moveActor(0, enemies[ActorMover.spawnOffset[1]], MapLoader.mapSize[0], MapLoader.mapSize[1], attributeMap, 240, 320, (byte)0, (byte)0, 0, enemies[ActorMover.spawnOffset[1]].animSpeed, MapLoader.mapSize, flags, null);
					break;
				case 23:
					renderer.moveActor(0, crawlers[ActorMover.spawnOffset[1]], MapLoader.mapSize[0], MapLoader.mapSize[1], attributeMap, 240, 320, (byte)0, (byte)0, 0, crawlers[ActorMover.spawnOffset[1]].animSpeed, MapLoader.mapSize, flags, null);
				}

				renderer.resetSteer(1);
				renderer.decayCooldown();
				int tileX;
				int tileY;
				// Each drop updates against effects when mode2 is 3 and against bosses when it is
				// 5. A mode of -2 spawns a pickup at the drop and frees the slot, so done stays
				// true only when every slot is free.
				if (drops != null) {
					boolean done = true;

					for(i = 0; i < drops.length; ++i) {
						if (drops[i].mode2 == 3) {
							drops[i].update(effects, attributeMap);
						} else if (drops[i].mode2 == 5) {
							drops[i].update(bosses, attributeMap);
						}

						if (drops[i].mode == -2) {
							ActorMover.spawnPickup(bullets, 0, 0, drops[i].pixelX(), drops[i].pixelY(), 0, 0, 0, 12, 0, 54, 0, 0, 0, 0, 7);
							drops[i].mode = -1;
						}

						if (drops[i].mode != -1) {
							done = false;
						}
					}

					// The whole drop set is cleared once the first drop's timer reaches zero or
					// all drops are gone, and the accessories switch to mode 1.
					if (drops[0].timer == 0 || done) {
						drops = null;
						if (accessorySprites != null) {
							for(i = 0; i < accessorySprites.length; ++i) {
								accessorySprites[i].mode = 1;
							}
						}
					}
				}

				// Each accessory is pinned to the player. Its offset pair comes from the
				// shapeOffsets row for the player's facing, at entries 2i and 2i+1, so accessory 2
				// reads entries 4 and 5.
				if (accessorySprites != null) {
					for (i = 0; i < accessorySprites.length; ++i) {
						tileX = Chaser.shapeOffsets[players[0].pixelBufB][i << 1];
						tileY = Chaser.shapeOffsets[players[0].pixelBufB][(i << 1) + 1];
						accessorySprites[i].setTilePosition(0, 0, players[0].pixelX() + (players[0].hitX >> 1) + tileX, players[0].pixelY() - (players[0].hitY >> 1) + tileY, players[0].pixelBufB, 0, 0);
						accessorySprites[i].animSpeed = (short)players[0].pixelBufB;
					}
				}

				int d;
				// With no drops left, done stays true and the chains are dropped. Any chain whose
				// flags[0] is not -1 keeps the set alive for another frame.
				if (chains != null) {
					boolean done = true;
					if (drops == null) {
						done = true;
					} else {
						for(i = 0; i < chains.length; ++i) {
							if (chains[i].flags[0] != -1) {
								PositionHistory ti1 = chains[i];
								Chaser[] drops1 = drops;
								PositionHistory ti = ti1;
								// Index 0 means the chain is still homing on drops[kind]; the
								// vector runs from the head position to that drop.
								if (ti1.index == 0) {
									int currentX = drops1[ti.kind].pixelX() - ti.positions[0][0];
									int currentY = drops1[ti.kind].pixelY() - ti.positions[0][1];
									int magnitude;
									// When the head gets closer than maxCount, the chain is marked
									// caught. The drop goes to -2 so the drop loop spawns its
									// pickup next frame, and all flags go to -1 so the chain
									// counts as finished next frame. This frame's movement still
									// runs.
									if ((magnitude = GameUtil.magnitude(currentX, currentY)) < ti.maxCount) {
										ti.index = 1;
										drops1[ti.kind].mode = -2;

										for(d = 0; d < ti.flags.length; ++d) {
											ti.flags[d] = -1;
										}
									}

									int newVX = 0;
									int newVY = 0;
									// Scales the vector to length maxCount. With maxCount 10, a
									// magnitude of 50 and a vector of (30, -40), the result is
									// 300/50 = 6 and 400/50 = 8, then the sign fix gives (6, -8).
									// A magnitude of zero leaves both at zero.
									if (magnitude != 0) {
										newVY = GameUtil.absValue(ti.maxCount * currentY) / magnitude;
										newVX = GameUtil.absValue(ti.maxCount * currentX) / magnitude;
									}

									// Sign is restored from the original vector; a zero component
									// stays zero after negation.
									if (currentX <= 0) {
										newVX = -newVX;
									}

									if (currentY <= 0) {
										newVY = -newVY;
									}

									// Shifts velocities back one segment, so each trailing segment
									// replays the head's move from one frame earlier per position
									// in the chain.
									for(d = ti.velocities.length - 1;  d > 0; --d) {
										ti.velocities[d][0] = ti.velocities[d - 1][0];
										ti.velocities[d][1] = ti.velocities[d - 1][1];
									}

									ti.velocities[0][0] = newVX;
									ti.velocities[0][1] = newVY;

									// A still segment gets -1. The head gets a frame from 16 to 31
									// by direction: straight up 16, down 24, right 20, left 28,
									// with diagonals split by which axis dominates. Segments 1 to
									// 4 get d+31, so segment 2 gets 33; segments from 5 on keep
									// their old value.
									for(d = 0; d < ti.velocities.length; ++d) {
										if (ti.velocities[d][0] == 0 && ti.velocities[d][1] == 0) {
											ti.counters[d] = -1;
										} else if (d == 0) {
											if (ti.velocities[0][0] == 0) {
												if (ti.velocities[0][1] > 0) {
													ti.counters[0] = 24;
												} else {
													ti.counters[0] = 16;
												}
											} else if(ti.velocities[0][1] == 0) {
												if (ti.velocities[0][0] > 0) {
													ti.counters[0] = 20;
												} else {
													ti.counters[0] = 28;
												}
											} else if (ti.velocities[0][0] > 0 && ti.velocities[0][1] > 0) {
												if (GameUtil.absValue(ti.velocities[0][1]) > GameUtil.absValue(ti.velocities[0][0])) {
													ti.counters[0] = 23;
												} else if (GameUtil.absValue(ti.velocities[0][1]) < GameUtil.absValue(ti.velocities[0][0])) {
													ti.counters[0] = 21;
												} else {
													ti.counters[0] = 22;
												}
											} else if (ti.velocities[0][0] > 0 && ti.velocities[0][1] < 0) {
												if (GameUtil.absValue(ti.velocities[0][1]) > GameUtil.absValue(ti.velocities[0][0])) {
													ti.counters[0] = 17;
												} else if (GameUtil.absValue(ti.velocities[0][1]) < GameUtil.absValue(ti.velocities[0][0])) {
													ti.counters[0] = 19;
												} else {
													ti.counters[0] = 18;
												}
											} else if (ti.velocities[0][0] < 0 && ti.velocities[0][1] < 0) {
												if (GameUtil.absValue(ti.velocities[0][1]) > GameUtil.absValue(ti.velocities[0][0])) {
													ti.counters[0] = 31;
												} else if (GameUtil.absValue(ti.velocities[0][1]) < GameUtil.absValue(ti.velocities[0][0])) {
													ti.counters[0] = 29;
												} else {
													ti.counters[0] = 30;
												}
											} else if (ti.velocities[0][0] < 0 && ti.velocities[0][1] > 0) {
												if (GameUtil.absValue(ti.velocities[0][1]) > GameUtil.absValue(ti.velocities[0][0])) {
													ti.counters[0] = 27;
												} else if (GameUtil.absValue(ti.velocities[0][1]) < GameUtil.absValue(ti.velocities[0][0])) {
													ti.counters[0] = 28;
												} else {
													ti.counters[0] = 26;
												}
											}
										} else if (d < 5 && d > 0) {
											ti.counters[d] = d + 16 - 1 + 16;
										}
									}

									// Every segment advances by its own velocity, the head
									// included.
									for(d = 0; d < ti.velocities.length; ++d) {
										tileX = ti.positions[d][0];
										tileY = ti.positions[d][1];
										tileX += ti.velocities[d][0];
										tileY += ti.velocities[d][1];
										ti.positions[d][0] = tileX;
										ti.positions[d][1] = tileY;
									}

									// Speed and catch radius both grow by one per frame up to 15,
									// so a chain starting at 10 reaches full speed after five
									// frames.
									if (ti.maxCount < 15) {
										++ti.maxCount;
									}
								}

								done = false;
							}
						}
					}

					if (done) {
						chains = null;
					}
				}

				// Tile effects update every frame. An effect can hit only once its phase3 reaches
				// 10, while the player is alive and no other effect hit has set the global
				// hitTimer.
				Effect[] ta = actorTypes;
				Turret[] ti1 = players;
				int id2 = 0;

				for(GameCanvas tj = this; id2 < ta.length; ++id2) {
					if (ta[id2].mode != -1) {
						ta[id2].update(tj.attributeMap);
						// The player box is widened by 12 pixels on each side and compared with
						// the effect's 24-pixel cell, taken one cell above cellY.
						if (ta[id2].phase3 >= 10 && ti1[0].mode != -1 && Effect.hitTimer == 0 && GameUtil.rectsIntersect(ti1[0].pixelX() - 12, ti1[0].pixelY() - 12 - ti1[0].hitY, ti1[0].hitX + 24, ti1[0].hitY + 24, ta[id2].cellX * 24, ta[id2].cellY * 24 - 24, 24, 24)) {
							// Setting the shared timer stops any other effect from triggering
							// until it returns to zero.
							Effect.hitTimer = 2;
							if (ta[id2].effectType == 1) {
								Effect.shakeTimer = 30;
								Effect.delayTimer = 12;
								ti1[0].slot += ta[id2].lastY;
								Effect.pauseTimer = ta[id2].lastY;
							} else if (ta[id2].effectType >= 6) {
								tj.addStatusEffect(ta[id2].effectType - 6, ta[id2].lastY);
								Effect.shakeTimer = 30;
								Effect.delayTimer = ta[id2].effectType - 6;
								Effect.pauseTimer = ta[id2].lastY;
							} else if (ta[id2].effectType == 2 || ta[id2].effectType == 3) {
								// Maps lastX onto an item group and an index within it. 0 to 4
								// give group 0, 5 to 9 group 1, 10 to 22 group 2 and 23 to 32
								// group 3, so lastX 12 gives group 2, item 2. Values above 32 keep
								// the previous selection.
								if (ta[id2].lastX <= 4) {
									tj.activeType = 0;
									tj.currentItem = ta[id2].lastX;
								} else if (ta[id2].lastX <= 9) {
									tj.activeType = 1;
									tj.currentItem = ta[id2].lastX - 5;
								} else if (ta[id2].lastX <= 22) {
									tj.activeType = 2;
									tj.currentItem = ta[id2].lastX - 10;
								} else if (ta[id2].lastX <= 32) {
									tj.activeType = 3;
									tj.currentItem = ta[id2].lastX - 23;
								}

								tj.showItemInfo(tj.cities[tj.activeType]);
							} else if (ta[id2].effectType == 5) {
								tj.addStatusEffect(6 + ta[id2].lastX, ta[id2].lastY);
								Effect.shakeTimer = 30;
								Effect.delayTimer = 6 + ta[id2].lastX;
								Effect.pauseTimer = ta[id2].lastY;
							}

							// Dropping phase3 below the threshold of 10 keeps this effect from
							// hitting again at once.
							ta[id2].phase3 = -6;
						}
					}
				}

				// Animation choice runs after all movement and attacks so it reflects this frame's
				// final state.
				selectAnimations(players);
				updateCrawlers(crawlers);
				Counter[] bs = bouncers;
				GameCanvas tg = this;

				for(int id = 0; id < bs.length; ++id) {
					if (bs[id].mode != -1) {
						// In this mode bouncers borrow the Monster table instead of their own
						// Enemy animation rows.
						if (MapLoader.counter == 1) {
							// row of the monster animation table, picked by the active missions
							int typeRow = 6;

							// The first mission that matches wins: rarity 115 at level 0 gives row
							// 4, rarity 53 at level 3 gives row 13, and row 6 is the default.
							for(int missionIndex = 0; missionIndex < tg.missions.length; ++missionIndex) {
								if (tg.missions[missionIndex].rarity == 115 && tg.missions[missionIndex].level == 0) {
									typeRow = 4;
									break;
								}

								if (tg.missions[missionIndex].rarity == 53 && tg.missions[missionIndex].level == 3) {
									typeRow = 13;
									break;
								}
							}

							if (bs[id].direction != -1) {
								// Facings 2 and 3 fold onto 0 and 1, so each pose takes two
								// columns: moving uses 2 to 3 and still uses 0 to 1. Facing 3
								// while moving reads column 3.
								byte monsterAnim = Monster.typeTable[typeRow][2 + (bs[id].pixelBufB >= 2 ? bs[id].pixelBufB - 2 : bs[id].pixelBufB)];
								setEntityState(bs, id, 9, 1, monsterAnim);
							} else if (bs[id].direction == -1) {
								byte monsterAnim = Monster.typeTable[typeRow][0 + (bs[id].pixelBufB >= 2 ? bs[id].pixelBufB - 2 : bs[id].pixelBufB)];
								setEntityState(bs, id, 9, 0, monsterAnim);
							}
						} else if (((Counter)bs[id]).stats[16] != ((Counter)bs[id]).stats[6]) {
							short enemyAnim = Enemy.animTable[bs[id].kind][16 + bs[id].pixelBufB];
							setEntityState(bs, id, 3, 5, enemyAnim);
						} else if (bs[id].direction != -1) {
							short enemyAnim = Enemy.animTable[bs[id].kind][0 + bs[id].pixelBufB];
							setEntityState(bs, id, 3, 1, enemyAnim);
						} else if (bs[id].direction == -1) {
							if (((Counter)bs[id]).stats[22] > 0) {
								short enemyAnim = Enemy.animTable[bs[id].kind][12 + bs[id].pixelBufB];
								setEntityState(bs, id, 3, 7, enemyAnim);
							} else {
								short enemyAnim = Enemy.animTable[bs[id].kind][28 + bs[id].pixelBufB];
								setEntityState(bs, id, 3, 0, enemyAnim);
							}
						}
					}
				}

				tg = this;
				// kept across iterations: a branch may reuse the previous frame
				short animFrame = 0;

				// Priority for each effect runs from low health, to stats[5], to stats[16]
				// differing from stats[6], to moving. Only still effects reach the idle checks.
				for(i = 0; i < tg.effects.length; ++i) {
					if (tg.effects[i].mode != -1) {
						if (tg.effects[i].isLowHealth()) {
							animFrame = Enemy.animTable[tg.effects[i].kind][24 + tg.effects[i].pixelBufB];
							setEntityState(tg.effects, i, 3, 0, animFrame);
						} else if (((Enemy)tg.effects[i]).stats[5] != 0) {
							animFrame = Enemy.animTable[tg.effects[i].kind][36 + tg.effects[i].pixelBufB];
							setEntityState(tg.effects, i, 3, 7, animFrame);
						} else if (((Enemy)tg.effects[i]).stats[16] != ((Enemy)tg.effects[i]).stats[6]) {
							animFrame = Enemy.animTable[tg.effects[i].kind][16 + tg.effects[i].pixelBufB];
							setEntityState(tg.effects, i, 3, 5, animFrame);
						} else if (tg.effects[i].direction != -1) {
							animFrame = Enemy.animTable[tg.effects[i].kind][0 + tg.effects[i].pixelBufB];
							setEntityState(tg.effects, i, 3, 1, animFrame);
						} else {
							// The idle checks run only when stats[26] is zero or pendingDir is
							// positive; otherwise the effect falls through to the column-28 idle
							// frame.
							if (((Enemy)tg.effects[i]).stats[26] == 0 || tg.effects[i].pendingDir > 0) {
								// stats[24] selects column 20 when it is zero and column 40 when
								// positive; a negative value leaves animFrame as the previous
								// effect set it.
								if (((Enemy)tg.effects[i]).stats[19] != 0) {
									if (((Enemy)tg.effects[i]).stats[24] == 0) {
										animFrame = Enemy.animTable[tg.effects[i].kind][20 + tg.effects[i].pixelBufB];
									} else if (((Enemy)tg.effects[i]).stats[24] > 0) {
										animFrame = Enemy.animTable[tg.effects[i].kind][40 + tg.effects[i].pixelBufB];
									}

									setEntityState(tg.effects, i, 3, 7, animFrame);
									continue;
								}

								// stats[24] of zero gives column 4 with state 4. A positive value
								// gives column 44, using state 4 except for kinds 2, 6 and 7,
								// which use state 7. A negative value sets nothing.
								if (((Enemy)tg.effects[i]).stats[9] != 0) {
									if (((Enemy)tg.effects[i]).stats[24] == 0) {
										animFrame = Enemy.animTable[tg.effects[i].kind][4 + tg.effects[i].pixelBufB];
										setEntityState(tg.effects, i, 3, 4, animFrame);
										continue;
									}

									if (((Enemy)tg.effects[i]).stats[24] > 0) {
										animFrame = Enemy.animTable[tg.effects[i].kind][44 + tg.effects[i].pixelBufB];
										if (tg.effects[i].kind != 2 && tg.effects[i].kind != 6 && tg.effects[i].kind != 7) {
											setEntityState(tg.effects, i, 3, 4, animFrame);
											continue;
										}

										setEntityState(tg.effects, i, 3, 7, animFrame);
									}

									continue;
								}

								if (tg.effects[i].direction != -1) {
									continue;
								}

								// Still effects with a positive stats[22] use column 12 and state
								// 7; all others reach the default idle frame below.
								if (((Enemy)tg.effects[i]).stats[22] > 0) {
									animFrame = Enemy.animTable[tg.effects[i].kind][12 + tg.effects[i].pixelBufB];
									setEntityState(tg.effects, i, 3, 7, animFrame);
									continue;
								}
							}

							animFrame = Enemy.animTable[tg.effects[i].kind][28 + tg.effects[i].pixelBufB];
							setEntityState(tg.effects, i, 3, 0, animFrame);
						}
					}
				}

				tg = this;

				for(i = 0; i < tg.enemies.length; ++i) {
					if (tg.enemies[i].mode != -1 && tg.enemies[i].groupIndex >= 0) {
						// A stats[28] other than -1 overrides movement: the column is stats[28]*2
						// plus the folded facing, and the state is stats[29]. For example,
						// stats[28] 3 with facing 2 reads column 6.
						if (((Monster)tg.enemies[i]).stats[28] != -1) {
							byte monsterAnim = Monster.typeTable[tg.enemies[i].groupIndex][(((Monster)tg.enemies[i]).stats[28] << 1) + (tg.enemies[i].pixelBufB >= 2 ? tg.enemies[i].pixelBufB - 2 : tg.enemies[i].pixelBufB)];
							setEntityState(tg.enemies, i, 9, ((Monster)tg.enemies[i]).stats[29], monsterAnim);
						} else if (tg.enemies[i].direction != -1) {
							byte monsterAnim = Monster.typeTable[tg.enemies[i].groupIndex][2 + (tg.enemies[i].pixelBufB >= 2 ? tg.enemies[i].pixelBufB - 2 : tg.enemies[i].pixelBufB)];
							setEntityState(tg.enemies, i, 9, 1, monsterAnim);
						} else if (tg.enemies[i].direction == -1) {
							byte monsterAnim = Monster.typeTable[tg.enemies[i].groupIndex][0 + (tg.enemies[i].pixelBufB >= 2 ? tg.enemies[i].pixelBufB - 2 : tg.enemies[i].pixelBufB)];
							setEntityState(tg.enemies, i, 9, 0, monsterAnim);
						}
					}
				}

				// Rows are sorted and hit data rebuilt only after every animation state is set.
				sortRows();
				buildHitTable();
				tg = this;
				// When both state slots agree, a different value on top of the event queue closes
				// that page.
				if (tg.state[0] == tg.state[1]) {
					d = ((Integer)tg.eventQueue.peek());
					if (d != tg.state[0]) {
						tg.closePage(d);
					}
				}

				// The tick wraps from 30001 back to 1, so it never returns to 0 after the first
				// frame.
				++tg.animTick;
				if (tg.animTick > 30000) {
					tg.animTick = 1;
				}

				if (tg.animTick % 50 == 0) {
					// Every 50 ticks atlasW gains one hundredth of getTotalB, capped at that
					// total. With a total of 250 it gains 2, so 249 becomes 250.
					tg.players[0].atlasW = tg.players[0].atlasW + tg.players[0].getTotalB() / 100 > tg.players[0].getTotalB() ? tg.players[0].getTotalB() : tg.players[0].atlasW + tg.players[0].getTotalB() / 100;
				}

				if (tg.cursorRow > 0) {
					--tg.cursorRow;
				}

				if (tg.actionFlags[0] != -1) {
					tg.chooseDirection(tg.actionFlags);
				}

				int tv;
				// Only counters in 1..5 tick down, so a value of 3 reaches 0 after three frames.
				for(i = 0; i < 5; ++i) {
					if (tg.counters[i] > 0 && tg.counters[i] <= 5) {
						tv = tg.counters[i];
						tg.counters[i] = tv - 1;
					}
				}

				// Forcing pendingDir to -1 here also makes the check further down clear stats[4]
				// in the same frame.
				if (MapLoader.counter == 1) {
					tg.players[0].pendingDir = -1;
				}

				// On death the player slot is freed and a pickup spawns at the player. The
				// countdown starts only when no countdown is already running.
				if (tg.players[0].atlasX <= 0 && tg.cooldown == 0) {
					tg.cooldown = 20;
					tg.players[0].mode = -1;
					if (tg.cooldown == 20) {
						ActorMover.spawnPickup(tg.bullets, 0, 0, tg.players[0].pixelX(), tg.players[0].pixelY(), tg.players[0].hitX / 2, tg.players[0].hitHeight * -2 / 3, 0, 12, 0, 0, 0, 0, 0, 0, 7);
					}
				}

				// The countdown drops to 19 in the frame it starts, and the reset runs 18 frames
				// later when it reaches 1. The reset reinitialises data, lowers the boss kind's
				// colorRgb entry and restores tile flags, bonus, delay and state.
				if (tg.cooldown > 0) {
					tv = tg.cooldown;
					tg.cooldown = tv - 1;
					if (tg.cooldown == 1) {
						tg.cooldown = 0;
						tg.initData();
						if (tg.bosses != null) {
							tg.colorRgb[tg.bosses[0].kind] = tg.colorRgb[tg.bosses[0].kind] > 0 ? (byte)(tg.colorRgb[tg.bosses[0].kind] - 1) : tg.colorRgb[tg.bosses[0].kind];
						}

						tg.tileFlags[0] = 0;
						tg.tileFlags[10] = 15;
						tg.bonus = 0;
						tg.animationDelays[1] = 21;
						tg.state[0] = -1;
						tg.state[1] = 0;
					}
				}

				// In state2 1, atlasW drains by difficulty+1 per frame (4 at difficulty 3), and
				// once below 10 the player is returned to walking.
				if (tg.players[0].state2 == 1) {
					tv = tg.players[0].atlasW;
					tg.players[0].atlasW = tv - (tg.difficulty + 1);
					if (tg.players[0].atlasW < 10) {
						tg.players[0].setWalkState();
					}
				}

				if (tg.players[0].pendingDir == -1) {
					((Turret)tg.players[0]).stats[4] = 0;
				} else if (tg.players[0].pendingDir == 1) {
					tg.players[0].setWalkState();
				}

				// pendingTicks counts up only once it is positive; it is never started from zero
				// here.
				if (tg.players[0].pendingTicks > 0) {
					tg.players[0].pendingTicks++;
				}

				if (tg.players[0].idleTimer > 0) {
					--tg.players[0].idleTimer;
				}

				// targetIndex keeps falling while it is zero or more, so it settles at -1.
				if (tg.players[0].targetIndex >= 0) {
					--tg.players[0].targetIndex;
				}

				// stats[7] steps up by one per frame whenever it differs from stats[17].
				if (tg.players[0].stats[7] != ((Turret)tg.players[0]).stats[17]) {
					++tg.players[0].stats[7];
				}

				// A bullet with pendingTicks and spawnFlag 1 spawns a copy curHeight pixels ahead
				// along its facing, with one fewer tick, then clears its own count. The chain
				// therefore grows one piece per frame; facing 2 with curHeight 24 places the next
				// piece 24 pixels left.
				for(i = 0; i < tg.bullets.length; ++i) {
					if (tg.bullets[i].mode != -1) {
						if (tg.bullets[i].pendingTicks > 0 && tg.bullets[i].spawnFlag == 1) {
							byte[] scatterTable = new byte[] {0, -1, 0, 1, -1, 0, 1, 0};
							int posX = tg.bullets[i].pixelX() + scatterTable[tg.bullets[i].pixelBufB << 1] * tg.bullets[i].curHeight;
							int posY = tg.bullets[i].pixelY() + scatterTable[(tg.bullets[i].pixelBufB << 1) + 1] * tg.bullets[i].curHeight;
							ActorMover.spawnPickup(tg.bullets, 0, 0, posX, posY, tg.bullets[i].moveDelta, tg.bullets[i].height, tg.bullets[i].pixelBufB, tg.bullets[i].curHeight, tg.bullets[i].pendingTicks - 1, tg.bullets[i].animSpeed, tg.bullets[i].extra, tg.bullets[i].left, tg.bullets[i].top, tg.bullets[i].width2, tg.bullets[i].height2);
							tg.bullets[i].pendingTicks = 0;
						}

						// The hit area follows the shooting effect's facing, found through the
						// bullet's top field, and deals frameW/2 times difficulty.
						if (tg.bullets[i].height2 == 18) {
							// x, y, width, height of the hit area for each facing
							short[] hitArea = new short[] {0, -280, 15, 280, 0, 0, 15, 280, 280, -24, 280, 15, 0, -24, 280, 15};
							Enemy shooter = tg.effects[tg.bullets[i].top];
							int areaBase = shooter.pixelBufB << 2;
							if (GameUtil.rectsIntersect(shooter.pixelX() + hitArea[areaBase], shooter.pixelY() + hitArea[areaBase + 1], hitArea[areaBase + 2], hitArea[areaBase + 3], tg.players[0].pixelX(), tg.players[0].pixelY() - tg.players[0].hitHeight + 24, tg.players[0].hitWidth, tg.players[0].hitHeight)) {
								renderer.performAttack(tg.actorGroupsA, tg.players[0], tg.players[0].pixelBufB, tg.enemies, shooter.frameW / 2 * tg.difficulty, (byte)4, -2, tg.players[0].pixelX(), tg.players[0].pixelY());
							}
						} else if (tg.bullets[i].height2 == 51 || tg.bullets[i].height2 == 5) {
							if (GameUtil.rectsIntersect(tg.bullets[i].pixelX() - 24, tg.bullets[i].pixelY() - 24, 24, 24, tg.players[0].pixelX(), tg.players[0].pixelY() - tg.players[0].hitHeight + 24, tg.players[0].hitWidth, tg.players[0].hitHeight)) {
								tv = 0;
								if (tg.bullets[i].height2 == 5) {
									if (tg.bosses[0].kind == 0) {
										tv = tg.bosses[0].frameW * 10 / 9;
									} else if (tg.bosses[0].kind == 1 && tg.bullets[i].animSpeed == 9) {
										tv = tg.bosses[0].frameW * 3 / 2;
									}
								} else {
									tv = 100 * tg.difficulty;
								}

								if (tv != 0) {
									renderer.performAttack(tg.actorGroupsA, tg.players[0], tg.players[0].pixelBufB, tg.enemies, tv, (byte)4, -1, tg.players[0].pixelX(), tg.players[0].pixelY());
								}
							}
						} else if (tg.bullets[i].height2 == 50 && GameUtil.rectsIntersect(tg.bullets[i].pixelX() - 48, tg.bullets[i].pixelY() - 48, 96, 96, tg.players[0].pixelX(), tg.players[0].pixelY() - tg.players[0].hitHeight + 24, tg.players[0].hitWidth, tg.players[0].hitHeight)) {
							renderer.performAttack(tg.actorGroupsA, tg.players[0], tg.players[0].pixelBufB, tg.enemies, 100 * tg.difficulty, (byte)4, -2, tg.players[0].pixelX(), tg.players[0].pixelY());
						}
					}
				}

				// A non-zero stats[15] is the player's swing sequence, counted up by one at the
				// end of each frame.
				if (((Turret)tg.players[0]).stats[15] != 0) {
					if (tg.players[0].pixelBufB > 0 && ((Turret)tg.players[0]).stats[15] == 11) {
						int pickupType;
						if (tg.costTable[3] >= 4) {
							// Example: costTable[3] 4, costTable[0] 1 and facing 2 give 3 + 26 + 1
							// = 30. A costTable[0] of 4 or more always gives 23 plus facing minus
							// 1.
							pickupType = tg.costTable[0] < 4 ? 3 * tg.costTable[0] + 26 + tg.players[0].pixelBufB - 1 : 23 + tg.players[0].pixelBufB - 1;
						} else {
							pickupType = tg.costTable[0] < 4 ? 3 * tg.costTable[0] + 38 + tg.players[0].pixelBufB - 1 : 23 + tg.players[0].pixelBufB - 1;
						}

						ActorMover.spawnPickup(tg.bullets, 0, 0, tg.players[0].pixelX(), tg.players[0].pixelY(), 12, 24, 0, 12, 0, pickupType, 1, 0, 0, 0, 7);
					}

					// Swing hits land on frames 11 to 19 of the sequence, against every live
					// effect and the first boss, with damage from item group 3's getW.
					if (((Turret)tg.players[0]).stats[15] > 10 && ((Turret)tg.players[0]).stats[15] < 20) {
						// x, y, width, height of the swing area for each facing
						short[] hitArea = new short[] {-30, -352, 60, 352, -30, 0, 60, 352, -320, -85, 352, 60, 0, -85, 352, 60};
						int dstx = tg.players[0].pixelX() + hitArea[tg.players[0].pixelBufB << 2];
						int dsty = tg.players[0].pixelY() + hitArea[(tg.players[0].pixelBufB << 2) + 1];
						short dstw = hitArea[(tg.players[0].pixelBufB << 2) + 2];
						short dsth = hitArea[(tg.players[0].pixelBufB << 2) + 3];

						for(i = 0; i < tg.effects.length; ++i) {
							if (tg.effects[i].mode != -1 && GameUtil.rectsIntersect(dstx, dsty, dstw, dsth, tg.effects[i].pixelX() - 12, tg.effects[i].pixelY() - tg.effects[i].hitHeight, tg.effects[i].hitWidth, tg.effects[i].hitHeight)) {
								renderer.performAttack(tg.actorGroupsA, tg.effects[i], tg.players[0].pixelBufB, tg.enemies, tg.cities[3].getW(tg.costTable[3], tg.bonus2[3]), (byte)3, -2, tg.effects[i].pixelX(), tg.effects[i].pixelY());
							}
						}

						if (tg.bosses != null && tg.bosses[0].mode != -1 && GameUtil.rectsIntersect(dstx, dsty, dstw, dsth, tg.bosses[0].pixelX() - 12, tg.bosses[0].pixelY() - tg.bosses[0].hitHeight, tg.bosses[0].hitWidth, tg.bosses[0].hitHeight)) {
							// For facings 0 and 1 the hit point uses the swing area's middle x
							// (dstx+30) and the boss's y; otherwise it uses the boss's x and
							// dsty+50.
							int dx = tg.players[0].pixelBufB <= 1 ? dstx + 30 : tg.bosses[0].pixelX();
							int dy = tg.players[0].pixelBufB <= 1 ? tg.bosses[0].pixelY() : dsty + 50;
							renderer.performAttack(tg.actorGroupsA, tg.bosses[0], tg.players[0].pixelBufB, tg.enemies, tg.cities[3].getW(tg.costTable[3], tg.bonus2[3]), (byte)5, -2, dx, dy);
						}
					}

					((Turret)tg.players[0]).stats[15]++;
				}

				// Sprite updates use the same type codes as the AI and movement calls; hazards
				// share code 9 with enemies.
				tg.updateSprites(tg.effects, 3);
				tg.updateSprites(tg.crawlers, 23);
				tg.updateSprites(tg.bouncers, 26);
				tg.updateSprites(tg.enemies, 9);
				tg.updateSprites(tg.hazards, 9);
				if (tg.bonusTimer > 0) {
					--tg.bonusTimer;
				}

				// Particles receive their own slot index, and only occupied slots update.
				for(i = 0; i < tg.actorGroupsA.length; ++i) {
					if (tg.actorGroupsA[i].mode != -1) {
						tg.actorGroupsA[i].update(i);
					}
				}

				for(i = 0; i < tg.actorGroupsB.length; ++i) {
					if (tg.actorGroupsB[i].mode != -1) {
						tg.actorGroupsB[i].update(i);
					}
				}

				// Shared effect timers tick once per frame, at the very end of the full step.
				Effect.tickTimers();
			}
		} else {
			// Player-only step: flags[4] 0 uses move mode 1, 1 uses mode 4, and other values skip
			// the move. Rows and hit data are still rebuilt.
			if (flags[4] == 0) {
				renderer.moveActor(0, players[0], MapLoader.mapSize[0], MapLoader.mapSize[1], attributeMap, 240, 320, (byte)0, (byte)0, 1, players[0].animSpeed, MapLoader.mapSize, flags, null);
			} else if (flags[4] == 1) {
				renderer.moveActor(0, players[0], MapLoader.mapSize[0], MapLoader.mapSize[1], attributeMap, 240, 320, (byte)0, (byte)0, 4, players[0].animSpeed, MapLoader.mapSize, flags, null);
			}

			sortRows();
			buildHitTable();
		}

	}
}
