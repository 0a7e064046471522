/*
 * Runs the game's per-tick actor upkeep, save loading, opening sequences and exit dialogs on top
 * of the shared data in GameData. Each tick, updateSprites walks one actor array. It makes
 * non-player characters attack, handles deaths with rewards, drops, mission progress and map
 * clearing, and counts down status timers. loadState rebuilds the game from three layers of record
 * stores: temporary "tmpRobot" stores first, then the persistent stores, then built-in defaults.
 * The start and intro sequences step forward once per call through actionQueue or phaseStep
 * counters. Most routines finish by writing a screen code into np[1] for the caller to act on.
 */
package game;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.EventHandler;

public final class GameCanvas extends GameData implements EventHandler {

	/**
	 * Set to 0 when the start and intro sequences create the hero; runIntro treats -1, 1 and 3 as
	 * distinct phases when its step count runs out.
	 */
	private int actionPhase = 0;
	private int introRounds = 0;
	private int sp;
	private int currentMap = -1;
	private int currentIndex2 = -1;
	private int menuItem = 0;
	/**
	 * Cleared to zeros only when loadState starts a new game.
	 */
	private byte[] jiFenCard = { 0, 0, 0 };
	/**
	 * Filled with -1 on every loadState call, whether new game or loaded save.
	 */
	private short[][] slotTable = new short[10][6];
	public static ActorMover renderer;
	private Painter canvasHost;
	private KeyState audio = null;
	/**
	 * np[1] receives the next screen code from resetState, the sequences and the key handler (11,
	 * 12, 21 or 41).
	 */
	private int[] np = { 8, 8 };
	private int comboHitCount = 0;
	private int killReward2 = 0;
	private byte[] missionData = null;
	/**
	 * Three entries per MapLoader.moveCost entry; written to backupEvent as its first record when
	 * that store is empty.
	 */
	private int[] killsThatBearGift = new int[MapLoader.moveCost.length * 3];
	/**
	 * Index 0 accumulates kill rewards and index 1 is the threshold; gainExperience is called once
	 * index 0 reaches index 1.
	 */
	private int[] goldCounts = { 0, 0 };
	/**
	 * Set to 6 each time a non-player character launches its attack.
	 */
	private int bonusTimer = 0;
	private int difficulty = 3;
	private int mode = 0;
	private byte direction = -1;
	private byte rightToAttack = -1;
	private byte iflay = -1;
	/**
	 * Copied into savedStats when no actor record exists in either actor store.
	 */
	private int[] defaultStats = { 2600, 2600, 2300, 2300, 400, 300, 60, 0, 0 };
	private int[] savedStats = null;
	/**
	 * Index 0 is the step counter of a sequence and index 10 the step at which it finishes.
	 */
	private byte[] actionQueue;
	/**
	 * runIntro advances phaseStep once per call and acts on its end when it equals
	 * phaseStepsTotal.
	 */
	private int phaseStep = 0;
	private int phaseStepsTotal = 10;
	private Image[] backgroundImages = null;
	public static Image[] animations = new Image[85]; //非切割图
	public byte[] pendingEvent;
	/**
	 * state[4] equal to 1 enables the exit-dialog keys; state[0] and state[5] become 2 when an
	 * actor save exists and 1 otherwise.
	 */
	private byte[] state = { 1, -1, 0, 0, 0, 1, 1 };
	private byte[] actionFlags = { -1, -1, -1, -1 };
	private ActorGroup[] actorGroupsA;
	private HeroSprite actorOBJ;
	private Enemy[] enemies;
	private Player[] players = null;
	private City selectedItem;
	private City[] cities;
	private int[] bonus2 = { 0, 0, 0, 0 };
	public int[] costTable = { 0, -1, 0, -1 };
	/**
	 * Four rows of ten bytes; animTable keeps bytes 1 and 6 of each row, so the third row yields
	 * {0, 8}.
	 */
	private byte[][] equipSlots = { { 0, 0, 0, 0, 0, 0, 4, 0, 1, 1 }, { 1, 0, 0, 0, 0, 1, 4, 3, 1, 1 },
			{ 2, 0, 0, 0, 0, 2, 8, 0, 1, 1 }, { 3, 0, 0, 0, 0, 3, 4, 0, 1, 1 } };
	private byte[][] animTable = null;
	private Effect[] actorTypes;
	/**
	 * Sixteen pairs; loadState resets every pair to (-1, 0) for a new game or when no actor save
	 * exists.
	 */
	private byte[] damageCounts = new byte[32];
	private Projectile[] projectiles;
	private Pickup[] bullets;
	private Task[] missions;
	/**
	 * Kill counters for kind-6 missions, kept by mission index and copied into each mission's
	 * state[1] at the end of a kind-3 update.
	 */
	private int[] scoreValues;
	/**
	 * backupEvent, archive and actorStore are read only when their temporary robot counterparts
	 * hold no records.
	 */
	private RecordStoreHelper backupEvent;
	private RecordStoreHelper archive;
	public RecordStoreHelper actorStore;
	private RecordStoreHelper robotEvent;
	private RecordStoreHelper robotMission;
	private RecordStoreHelper robotActor;
	private Image exitLogo = null;

	/**
	 * ten selects the actor kind: 3 casts to Npc and handles attacks, rewards, drops and missions,
	 * while 6 and 9 cast to Enemy and free its map footprint. Actors with mode -1 are skipped, and
	 * the code treats atlasX <= 0 as death, setting mode to -1 so the actor is handled only once.
	 */
	private void updateSprites(Actor[] mon, int ten) {
		for (int i = 0; i < mon.length; i++) {
			if (mon[i].mode == -1) {
				continue;
			}
			// collision counts down one per tick; only at exactly zero is the attack made, and
			// negative values do nothing.
			if (ten == 3) {
				// 攻击倒计时结束时发动攻击
				if (((Npc) mon[i]).collision > 0)
					((Npc) mon[i]).collision--;
				else if (((Npc) mon[i]).collision == 0) {
					// The damage argument adds atlasX to a GameMath.randomUpTo value bounded by
					// 500 times difficulty, so at difficulty 3 the bound is 1500.
					renderer.performAttack(actorGroupsA, ((Npc) mon[i]),
							players[0].pixelBufB, enemies,
							mon[i].atlasX + GameMath.randomUpTo(((Npc) mon[i]).atlasX, 500 * difficulty), (byte) 3, -2,
							mon[i].pixelX(), mon[i].pixelY());
					bonusTimer = 6;
				}
			}
			if (mon[i].atlasX <= 0) {// 敌人死亡
				mon[i].mode = -1;
				if (ten == 3) {
					// 如果远程怪死亡，则辅助技能也消失
					for (int j = 0; j < projectiles.length; j++) {
						if (projectiles[j].state == 1
								&& (projectiles[j].kind == 2 || projectiles[j].kind == 7)
								&& projectiles[j].facing == ten
								&& projectiles[j].ownerIndex == i) {
							projectiles[j].state = -1;
							break;
						}
					}

					// Rewards accumulate only below level 50, but the threshold check below still
					// runs at any level.
					if (players[0].level < 50) {// 得到普通经验
						goldCounts[0] += (((Npc) mon[i]).goldReward);
						Effect.flashTimer = 30;
						Effect.cooldownTimer = ((Npc) mon[i]).goldReward;
					}
					if (goldCounts[0] >= goldCounts[1]) {
						gainExperience(goldCounts, 0, players[0].level);
					}

					// 在怪物周围的空格子上随机生成掉落物
					if (difficulty < 5) {

						// Drops are centred on the middle of the hit box; dividing by 24 gives
						// tile coordinates, so pixel 100 falls in tile 4.
						int ax = mon[i].pixelX() + mon[i].hitX / 2;
						int ay = mon[i].pixelY();

						int x = ax / 24;
						int y = ay / 24;
						// Two drops are attempted when the actor's collision counter is at zero,
						// otherwise one.
						int nci = 1;
						int xx = 0;
						if (((Npc) mon[i]).collision == 0) {
							nci = 2;
						}
						// Pairs of (dx, dy) tile offsets: the actor's own cell first, then left,
						// right, y+1 and y-1.
						int near[] = { 0, 0,
								-1, 0,
								+1, 0,
								0, +1,
								0, -1 };
						for (int i1 = 0; i1 < nci; i1++) {
							// xx counts the cells already used and is where the next drop's search
							// begins.
							for (int j1 = xx; j1 < near.length / 2; j1++) {
								// A candidate cell must lie inside the map and hold 0 in tileGrid.
								if (y + near[j1 * 2 + 1] < MapLoader.mapSize[1] && x + near[j1 * 2] < MapLoader.mapSize[0]
										&& y + near[j1 * 2 + 1] >= 0 && x + near[j1 * 2] >= 0
										&& MapLoader.tileGrid[y + near[j1 * 2 + 1]][x + near[j1 * 2]] == 0) {
									xx++;
									int jh = GameMath.randomUpTo(
											i1 + players[0].luck, 99);
									// The row of tileTable starts at pixelBufA, moves up 18 if any
									// mission is active, and moves up 9 instead if an active
									// mission has kind 2. With pixelBufA 3 this gives 3, 21 or 12.
									int id = mon[i].pixelBufA;
									for (int j = 0; j < missions.length; j++) {
										if (missions[j].id != -1) {
											id = mon[i].pixelBufA + 18;
											break;
										}
									}
									for (int j = 0; j < missions.length; j++) {
										if (missions[j].id != -1 && missions[j].kind == 2) {
											id = mon[i].pixelBufA + 9;
											break;
										}
									}
									// findSegment picks a column of the chosen row using the roll
									// jh; tileTable[id][1][djr] is the drop type, and type 4
									// spawns nothing.
									byte djr = GameMath.findSegment(
											id, tileTable, jh);
									int gj = 0;
									short power = 1;
									if (tileTable[id][1][djr] != 4) {
										int pz;
										if (tileTable[id][1][djr] != 2 && tileTable[id][1][djr] != 3
												&& tileTable[id][1][djr] != 5) {
											if (tileTable[id][1][djr] == 1) {
												// For type 1, power comes from monsterStats column 5
												// for this monster and difficulty, and selects pz 0
												// below 500 or 1 otherwise.
												if ((power = GameData.monsterStats[mon[i].pixelBufA][difficulty][5]) < 500) {
													pz = 0;
												} else {
													pz = 1;
												}
											} else {
												pz = 3;
											}
										} else {
											if (tileTable[id][1][djr] == 2 || tileTable[id][1][djr] == 3) {
												int roll;
												// The roll selects one of seven bands; gj is the
												// band's base plus difficulty, clamped to the band's
												// top. At difficulty 3 a roll of 7 gives 5 + 3 = 8,
												// and a roll of 15 gives 17.
												if ((roll = GameMath.randomUpTo(players[0].luck, 32)) <= 4) {
													gj = (0 + difficulty >= 4) ? 4
															: (0 + difficulty);
												} else if (roll <= 9) {
													gj = (5 + difficulty >= 9) ? 9
															: (5 + difficulty);
												} else if (roll <= 13) {
													gj = (10 + difficulty >= 13) ? 13
															: (10 + difficulty);
												} else if (roll <= 18) {
													gj = (14 + difficulty >= 18) ? 18
															: (14 + difficulty);
												} else if (roll <= 22) {
													gj = (19 + difficulty >= 22) ? 22
															: (19 + difficulty);
												} else if (roll <= 27) {
													gj = (23 + difficulty >= 27) ? 27
															: (23 + difficulty);
												} else if (roll <= 32) {
													gj = (28 + difficulty >= 32) ? 32
															: (28 + difficulty);
												}
											}
											pz = 2;
										}

										if (tileTable[id][1][djr] == 5) {
											// gj becomes the row of N that holds pixelBufA, and 0
											// if none does; pixelBufA 6 gives row 1 and pz 5.
											int[][] N = new int[][] {
													{ 0, 1, 2 }, { 5, 6, 7 },
													{ 3, 4, 8 } };
											for (int i2 = 0; i2 < N.length; i2++) {
												for (int i3 = 0; i3 < N[i2].length; i3++) {
													if (mon[i].pixelBufA == N[i2][i3]) {
														gj = i2;
														break;
													}
												}
											}
											pz = gj + 4;
										}
										// The effect is placed one tile above the chosen cell.
										ActorMover.spawnEffect(
												actorTypes,
												x + near[j1 * 2],
												y + near[j1 * 2 + 1] - 1, 0,
												0, 0, 24,
												pz, 1,
												tileTable[id][1][djr], gj, power);
									}
									// The search stops after the first free cell, even for type 4,
									// so that cell still counts in xx.
									break;
								}
							}
						}
					}
					// Kind-1 missions count kills of any monster (target -1) or of the matching
					// pixelBufA directly in state[1]. Kind-6 missions count the same way, but only
					// on the map whose seed matches, and into scoreValues.
					for (int i2 = 0; i2 < missions.length; i2++)
						if (missions[i2].id != -1 && missions[i2].done == false) {
							if (missions[i2].kind == 1
									&& missions[i2].state[0] == -1) {
								missions[i2].state[1]++;
							} else if (missions[i2].kind == 1
									&& missions[i2].state[0] == mon[i].pixelBufA) {
								missions[i2].state[1]++;
							}
							if (missions[i2].kind == 6
									&& missions[i2].state[0] == -1 && missions[i2].mapSeed == MapLoader.seed) {
								scoreValues[i2]++;
							} else if (missions[i2].kind == 6
									&& missions[i2].state[0] == mon[i].pixelBufA && missions[i2].mapSeed == MapLoader.seed) {
								scoreValues[i2]++;
							}
						}
				} else if (ten == 9 || ten == 6) {
					// r is the linear tile index of the enemy's anchor. The footprint extends
					// colCount tiles across and rowCount rows upward. With a map width of 20 and
					// the anchor at (5, 10), r is 205, and j2 = 1, i2 = 2 clears index 187, which
					// is row 9, column 7.
					int r = mon[i].tileY * MapLoader.mapSize[0]
							+ mon[i].tileX;

					for (int j2 = 0; j2 < ((Enemy) mon[i]).rowCount; j2++) {
						for (int i2 = 0; i2 < ((Enemy) mon[i]).colCount; i2++) {
							// 怪死后，处理地图障碍
							int n = r + i2 - j2
									* MapLoader.mapSize[0];
							int r1 = n / MapLoader.mapSize[0];
							int c1 = n % MapLoader.mapSize[0];
							// Cells outside the map are skipped rather than written.
							if (r1 < MapLoader.mapSize[1]
									&& c1 < MapLoader.mapSize[0]
									&& r1 >= 0 && c1 >= 0) {
								MapLoader.tileGrid[r1][c1] = 0;
							}
						}
					}
				}
				// Every death of any kind spawns this pickup at the actor's position.
				ActorMover.spawnPickup(bullets, 0, 0,
						mon[i].pixelX(), mon[i].pixelY(), mon[i].hitX / 2, (-mon[i].hitHeight << 1) / 3, 0,
						12, 0, 0, 0, 0,
						0, 0, 7);

			} else {// 人物存活
				Actor tmp = mon[i];
				// spare2 holds pending hits; each one triggers an attack shifted by j pixels, then
				// a single pickup is spawned and the count is cleared so hits apply only once.
				if (tmp.spare2 != 0) {
					for (int j = 0; j < tmp.spare2; j++) {
						renderer.performAttack(actorGroupsA, tmp, players[0].pixelBufB, enemies,
								cities[3].valueAt(costTable[3], bonus2[3]), (byte) ten,
								-3, tmp.pixelX() + j, tmp.pixelY());
					}
					// Subtracting 5 lets the random offset fall on either side of the centre.
					int ur = GameMath.randomUpTo(
							tmp.atlasX, 10) - 5;// 随机方向
					ActorMover.spawnPickup(bullets, 0, 0,
							mon[i].pixelX(), mon[i].pixelY(), mon[i].hitX / 2 + ur, ur, 0, 12,
							0, 21 + GameMath.randomUpTo(tmp.atlasX, 1),
							0, 0, 0, 0, 7);
					tmp.spare2 = 0;
				}
				// 各状态计时递减
				if (tmp.slots[9] > 0) {
					tmp.slots[9]--;
				}
				if (tmp.slots[5] > 0) {
					tmp.slots[5]--;
				}
				if (tmp.slots[22] > 0) {
					tmp.slots[22]--;
				}
				if (tmp.slots[25] > 0) {
					tmp.slots[25]--;
				}
				if (tmp.slots[26] > 0) {
					tmp.slots[26]--;
				}
				if (tmp.slots[27] > 0) {
					tmp.slots[27]--;
				}
				if (tmp.slots[8] > 0) {
					tmp.slots[8]--;
				}
				if (tmp.slots[20] > 0) {
					tmp.slots[20]--;
				}
				// 人物能量要恢复一点 slots[6] 恢复到 slots[16]
				if (tmp.slots[6] != tmp.slots[16]) {
					tmp.slots[6]++;
				}
			}
		}
		// Runs after the loop so that each kind-6 mission receives its full count for the tick.
		if (ten == 3) {
			for (int i = 0; i < missions.length; i++) {
				if (missions[i].id != -1 && missions[i].done == false
						&& missions[i].kind == 6) {
					missions[i].state[1] = scoreValues[i];
				}
			}
		}
	}

	private void resetState() {
		// Does nothing before a map has been chosen; otherwise rewinds the sequence counter,
		// resets audio, drops background images and requests screen 11.
		if (currentMap != -1) {
			actionQueue[0] = 0;
			actionQueue[10] = 10;
			audio.setState((byte) 0);
			for (int i = 0; i < backgroundImages.length; i++)
				if (backgroundImages[i] != null) backgroundImages[i] = null;
			np[1] = 11;
		}
	}

	/**
	 * 从存档中读取游戏状态
	 * 
	 * @param Frame 为true时重置为新游戏状态
	 * 
	 */
	private void loadState(boolean Frame) {
		// New game: the temporary stores are deleted and recreated empty, and missions, stats,
		// damage pairs, equipment and flags are reset. It returns before touching the persistent
		// stores.
		if (Frame) {
			robotEvent.deleteStore();
			robotActor.deleteStore();
			robotMission.deleteStore();
			robotEvent = new RecordStoreHelper("tmpRobotEvent");
			robotMission = new RecordStoreHelper("tmpRobotMission");
			robotActor = new RecordStoreHelper("tmpRobotActor");
			killsThatBearGift = new int[MapLoader.moveCost.length * 3];
			missions = new Task[4];
			for (int i = 0; i < missions.length; i++) {
				missions[i] = new Task();
			}
			// 重置英雄属性
			int[] am = { 2600, 2600, 2300, 2300, 400,
					300, 60, 0, 0 };
			savedStats = new int[am.length];
			for (int i = 0; i < am.length; i++) {
				savedStats[i] = am[i];
			}
			for (int i = 0; i < damageCounts.length / 2; i++) {
				damageCounts[i << 1] = -1;
				damageCounts[(i << 1) + 1] = 0;
			}
			// 物品存储归位
			byte[][] originalEquipment = { { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x04, 0x00, 0x01, 0x01 },
					{ 0x01, 0x00, 0x00, 0x00, 0x00, 0x01, 0x04, 0x00, 0x01, 0x01 },
					{ 0x02, 0x00, 0x00, 0x00, 0x00, 0x02, 0x08, 0x00, 0x01, 0x01 },
					{ 0x03, 0x00, 0x00, 0x00, 0x00, 0x03, 0x04, 0x00, 0x01, 0x01 },

			};
			// Equipment is rebuilt row by row from the literal before initItems and before
			// animTable is derived from it.
			equipSlots = new byte[originalEquipment.length][];
			for (int i = 0; i < equipSlots.length; i++) {
				equipSlots[i] = new byte[originalEquipment[i].length];
				for (int j = 0; j < equipSlots[i].length; j++) {
					equipSlots[i][j] = originalEquipment[i][j];
				}
			}
			selectedItem = null;
			cities = null;
			initItems();
			animTable = new byte[4][];
			for (int i = 0; i < equipSlots.length; i++) {
				animTable[i] = new byte[equipSlots[i].length / 5];
				for (int j = 0; j < animTable[i].length; j++) {
					animTable[i][j] = equipSlots[i][j * 5 + 1];
				}
			}
			// 状态初始化
			for (int i = 0; i < jiFenCard.length; i++)
				jiFenCard[i] = (byte) 0x00;
			for (int i = 0; i < slotTable.length; i++) {
				for (int j = 0; j < slotTable[i].length; j++) {
					slotTable[i][j] = -1;
				}
			}
			// Map seed and last index return to their start values.
			MapLoader.seed = 53;
			MapLoader.lastIndex = -1;
			mode = 0;
			direction = -1;
			rightToAttack = -1;
			iflay = -1;
			actionFlags[0] = -1;
			actionFlags[3] = -1;
			players = null;
			return;
		}
		// 读取事件
		if (robotEvent.getRecordCount() == 0) {
			if (backupEvent.getRecordCount() == 0) {
				writeInts(backupEvent, killsThatBearGift);
			} else { // 如果存档存在，取出存档数据
				readScores(backupEvent);
			}
		} else {
			readScores(robotEvent);
		}
		// 读取任务
		if (robotMission.getRecordCount() == 0) {
			// Record 1 of archive holds the mission bytes, which are copied before loadTasks
			// parses them.
			if (archive.getRecordCount() != 0) {
				missionData = new byte[archive.getRecord(1).length];
				System.arraycopy(archive.getRecord(1), 0, this.missionData, 0,
						missionData.length);
				loadTasks(missionData);
			} else {
				missions = new Task[4];
				for (int i = 0; i < missions.length; i++) {
					missions[i] = new Task();
				}
			}
		} else {
			missionData = new byte[robotMission.getRecord(1).length];
			System.arraycopy(robotMission.getRecord(1), 0, this.missionData, 0,
					missionData.length);
			loadTasks(missionData);
		}
		// 读取角色
		if (robotActor.getRecordCount() == 0) {
			if (actorStore.getRecordCount() != 0) {
				readSave(actorStore);
				initItems();
			} else {
				savedStats = new int[defaultStats.length];
				for (int i = 0; i < defaultStats.length; i++) {
					savedStats[i] = defaultStats[i];
				}
				for (int i = 0; i < damageCounts.length / 2; i++) {
					damageCounts[i << 1] = -1;
					damageCounts[(i << 1) + 1] = 0;
				}
				initItems();
			}
		} else {
			readSave(robotActor);
			initItems();
		}
		for (int i = 0; i < slotTable.length; i++) {
			for (int j = 0; j < slotTable[i].length; j++) {
				slotTable[i][j] = -1;
			}
		}
		animTable = new byte[4][];
		for (int i = 0; i < equipSlots.length; i++) {
			animTable[i] = new byte[equipSlots[i].length / 5];
			for (int j = 0; j < animTable[i].length; j++) {
				animTable[i][j] = equipSlots[i][j * 5 + 1];
			}
		}
		// The temporary stores are emptied after reading, so the next load falls back to the
		// persistent stores.
		robotEvent.deleteStore();
		robotActor.deleteStore();
		robotMission.deleteStore();
		robotEvent = new RecordStoreHelper("tmpRobotEvent");
		robotMission = new RecordStoreHelper("tmpRobotMission");
		robotActor = new RecordStoreHelper("tmpRobotActor");
	}

	/**
	 * 游戏开始时的动画
	 */
	private void runStartSequence() {
		// Advances one step per call until actionQueue[0] reaches actionQueue[10]. Step 0 loads
		// images and data, step 1 creates the hero, and step 2 records whether an actor save
		// exists. The later steps only count, and at the end the routine plays sound 7 when
		// currentIndex2 > 0, enables exit keys and requests screen 12.
		if (actionQueue[0] == actionQueue[10]) {
			if (currentIndex2 > 0)
				SoundManager.play(7);
			actionQueue[0] = 0;
			actionQueue[10] = 10;
			this.state[4] = 1;
			np[1] = 12;
			return;
		}

		if (actionQueue[0] == 0) {
			animations = GameMath
					.loadImages(animations, "start_animation", imageSizes[25]);
			try {
				// A failed portrait load is only printed; the sequence continues.
				animations[83] = Image.createImage("/portrait/1");
				animations[84] = Image.createImage("/portrait/0");
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			loadData(10, "start_data", null, 0);
		} else if (actionQueue[0] == 1) {
			actionPhase = 0;
			actorOBJ = new HeroSprite();
			ActorMover.initHero(actorOBJ, 0, 0, 120, 160, 0, 0, 0, 0);
		} else if (actionQueue[0] == 2) {
			if (actorStore.getRecordCount() == 0) {
				this.state[5] = 1;
				this.state[0] = 1;
			} else {
				this.state[5] = 2;
				this.state[0] = 2;
			}
		}
		actionQueue[0]++;
	}

	/**
	 * 游戏开始时的动画
	 */
	private void runIntro() {
		// Steps 0 and 1 reload the intro assets and hero. Once phaseStep reaches phaseStepsTotal
		// it is not reset except in the -1 branch, so the end handling repeats on each call.
		if (phaseStep == phaseStepsTotal) {
			if (actionPhase == -1) {
				// Phase -1 swaps image group 25 for 10, starts a 15-step sequence, requests screen
				// 21 and clears pendingEvent.
				releaseGroup(25);
				loadGroup(10);

				// 切换界面
				actionQueue[0] = 0;
				actionQueue[10] = 15;
				phaseStep = 0;
				np[1] = 21;
				pendingEvent[0] = -1;
				pendingEvent[1] = 0;
				return;
			}
			if (actionPhase == 1) {
				ActorMover.initHero(actorOBJ, 0, 0, 120, 160, 0, 0, 1, 0);
				// The hero is restarted each time, and finishIntro runs on the second round.
				introRounds++;
				if (introRounds == 2) {
					finishIntro();
					return;
				}
			} else if (actionPhase != 3) {
				handleTileEvent(actorOBJ, 13, 1);
			}
		} else {
			if (phaseStep == 0) {
				clearResources();
				animations = GameMath.loadImages(animations = new Image[85],
						"start_animation", imageSizes[25]);
				try {
					animations[83] = Image.createImage("/portrait/1");
					animations[84] = Image.createImage("/portrait/0");
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				loadData(10, "start_data", null, 0);
			} else if (phaseStep == 1) {
				actionPhase = 0;
				actorOBJ = new HeroSprite();
				ActorMover.initHero(actorOBJ, 0, 0, 120, 160, 0, 0, 0, 0);
			}
			phaseStep++;
		}
	}

	private void drawExitScreen(int ware) {
		// ware 0, 2 and 3 show dialogs 0, 1 and 2, and ware 1 shows the about screen; other values
		// draw nothing.
		if (ware == 0) {
			this.canvasHost.drawDialog(0, exitLogo);
		} else if (ware == 1) {
			this.canvasHost.drawAboutScreen(exitLogo);
		} else if (ware == 2) {
			this.canvasHost.drawDialog(1, exitLogo);
		} else if (ware == 3) {
			this.canvasHost.drawDialog(2, exitLogo);
		}
	}

	private void handleKey(int[] control, int ware) {
		// Keys work only while state[4] is 1; control[0] is tested against KeyState bit masks 6
		// and 7, and whichever is tested first wins when both are set.
		if (this.state[4] != 1) {
			return;
		} else if (ware == 0) {
			// Mask 7 closes the dialog: audio and state flags 2 to 4 are reset, screen 11 is
			// requested and the logo is released.
			if ((control[0] & KeyState.bitMasks[7]) != 0) {
				this.audio.setState((byte) 0);
				this.state[4] = 0;
				this.state[2] = 0;
				this.state[3] = 0;
				np[1] = 11;
				if (exitLogo != null) {
					exitLogo = null;
				}
			} else if ((control[0] & KeyState.bitMasks[6]) != 0) {
				this.state[4] = 1;
				np[1] = 41;
			}
		} else if (ware == 1) {
			// Mask 6 opens a web page and then exits; mask 7 exits without opening it.
			if ((control[0] & KeyState.bitMasks[6]) != 0) {
				this.canvasHost.openUrl("http://portal.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
				this.canvasHost.exitGame();
				this.canvasHost.stopped = true;
			} else if ((control[0] & KeyState.bitMasks[7]) != 0) {
				this.canvasHost.exitGame();
				this.canvasHost.stopped = true;
			}
		} else if (ware == 2) {
			if ((control[0] & KeyState.bitMasks[6]) != 0) {
				this.canvasHost.openUrl("http://portal.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
				this.canvasHost.exitGame();
				this.canvasHost.stopped = true;
			} else if ((control[0] & KeyState.bitMasks[7]) != 0) {
				this.audio.setState((byte) 0);
				this.state[4] = 0;
				this.state[2] = 0;
				this.state[3] = 0;
				np[1] = 11;
				if (exitLogo != null) {
					exitLogo = null;
				}
			}
		} else if (ware == 3) {
			// Mask 6 only marks the host stopped, without calling exitGame.
			if ((control[0] & KeyState.bitMasks[6]) != 0) {
				this.canvasHost.stopped = true;
			} else if ((control[0] & KeyState.bitMasks[7]) != 0) {
				this.audio.setState((byte) 0);
				this.state[4] = 0;
				this.state[2] = 0;
				this.state[3] = 0;
				np[1] = 11;
				if (exitLogo != null) {
					exitLogo = null;
				}
			}
		}
	}

}// ~
