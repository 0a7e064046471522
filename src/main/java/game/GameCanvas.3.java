/*
 * Runs the game's per-tick actor upkeep, save loading, opening sequences and exit dialogs on top
 * of the shared data in GameData. Each tick, updateSprites walks one actor array. It makes
 * non-player characters attack, handles deaths with rewards, drops, mission progress and map
 * clearing, and counts down status timers. loadState rebuilds the game from three layers of record
 * stores: temporary "tmpRobot" stores first, then the persistent stores, then built-in defaults.
 * The start and intro sequences step forward once per call through phaseQueue or phaseStep
 * counters. Most routines finish by writing a screen code into animationDelays[1] for the caller to act on.
 */
package game;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.EventHandler;

public final class GameCanvas extends GameData implements EventHandler {

	private int[] savedStats = null;

	/**
	 * ten selects the actor kind: 3 casts to Enemy and handles attacks, rewards, drops and missions,
	 * while 6 and 9 cast to Monster and free its map footprint. Actors with mode -1 are skipped, and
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
				if (((Enemy) mon[i]).collision > 0)
					((Enemy) mon[i]).collision--;
				else if (((Enemy) mon[i]).collision == 0) {
					// The damage argument adds atlasX to a GameUtil.randomUpTo value bounded by
					// 500 times difficulty, so at difficulty 3 the bound is 1500.
					renderer.performAttack(actorGroupsA, ((Enemy) mon[i]),
							players[0].pixelBufB, enemies,
							mon[i].atlasX + GameUtil.randomUpTo(((Enemy) mon[i]).atlasX, 500 * difficulty), (byte) 3, -2,
							mon[i].pixelX(), mon[i].pixelY());
					bonusTimer = 6;
				}
			}
			if (mon[i].atlasX <= 0) {// 敌人死亡
				mon[i].mode = -1;
				if (ten == 3) {
					// 如果远程怪死亡，则辅助技能也消失
					for (int j = 0; j < projectiles.length; j++) {
						if (projectiles[j].mode == 1
								&& (projectiles[j].type == 2 || projectiles[j].type == 7)
								&& projectiles[j].state2 == ten
								&& projectiles[j].team == i) {
							projectiles[j].mode = -1;
							break;
						}
					}

					// Rewards accumulate only below level 50, but the threshold check below still
					// runs at any level.
					if (players[0].kind < 50) {// 得到普通经验
						goldCounts[0] += (((Enemy) mon[i]).attackIndex);
						Effect.flashTimer = 30;
						Effect.cooldownTimer = ((Enemy) mon[i]).attackIndex;
					}
					if (goldCounts[0] >= goldCounts[1]) {
						gainExperience(goldCounts, 0, players[0].kind);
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
						if (((Enemy) mon[i]).collision == 0) {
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
									int jh = GameUtil.randomUpTo(
											i1 + players[0].luck, 99);
									// The row of tileTable starts at pixelBufA, moves up 18 if any
									// mission is active, and moves up 9 instead if an active
									// mission has kind 2. With pixelBufA 3 this gives 3, 21 or 12.
									int id = mon[i].pixelBufA;
									for (int j = 0; j < missions.length; j++) {
										if (missions[j].rarity != -1) {
											id = mon[i].pixelBufA + 18;
											break;
										}
									}
									for (int j = 0; j < missions.length; j++) {
										if (missions[j].rarity != -1 && missions[j].cost == 2) {
											id = mon[i].pixelBufA + 9;
											break;
										}
									}
									// findSegment picks a column of the chosen row using the roll
									// jh; tileTable[id][1][djr] is the drop type, and type 4
									// spawns nothing.
									byte djr = GameUtil.findSegment(
											id, tileTable, jh);
									int gj = 0;
									short power = 1;
									if (tileTable[id][1][djr] != 4) {
										int pz;
										if (tileTable[id][1][djr] != 2 && tileTable[id][1][djr] != 3
												&& tileTable[id][1][djr] != 5) {
											if (tileTable[id][1][djr] == 1) {
												// For type 1, power comes from enemyStats column 5
												// for this monster and difficulty, and selects pz 0
												// below 500 or 1 otherwise.
												if ((power = GameData.enemyStats[mon[i].pixelBufA][difficulty][5]) < 500) {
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
												if ((roll = GameUtil.randomUpTo(players[0].luck, 32)) <= 4) {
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
					// pixelBufA directly in progress[1]. Kind-6 missions count the same way, but only
					// on the map whose seed matches, and into scoreValues.
					for (int i2 = 0; i2 < missions.length; i2++)
						if (missions[i2].rarity != -1 && missions[i2].dirty == false) {
							if (missions[i2].cost == 1
									&& missions[i2].progress[0] == -1) {
								missions[i2].progress[1]++;
							} else if (missions[i2].cost == 1
									&& missions[i2].progress[0] == mon[i].pixelBufA) {
								missions[i2].progress[1]++;
							}
							if (missions[i2].cost == 6
									&& missions[i2].progress[0] == -1 && missions[i2].tier == MapLoader.seed) {
								scoreValues[i2]++;
							} else if (missions[i2].cost == 6
									&& missions[i2].progress[0] == mon[i].pixelBufA && missions[i2].tier == MapLoader.seed) {
								scoreValues[i2]++;
							}
						}
				} else if (ten == 9 || ten == 6) {
					// r is the linear tile index of the enemy's anchor. The footprint extends
					// targetTileX tiles across and targetTileY rows upward. With a map width of 20 and
					// the anchor at (5, 10), r is 205, and j2 = 1, i2 = 2 clears index 187, which
					// is row 9, column 7.
					int r = mon[i].tileY * MapLoader.mapSize[0]
							+ mon[i].tileX;

					for (int j2 = 0; j2 < ((Monster) mon[i]).targetTileY; j2++) {
						for (int i2 = 0; i2 < ((Monster) mon[i]).targetTileX; i2++) {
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
								cities[3].getW(spawnPoint[3], bonus2[3]), (byte) ten,
								-3, tmp.pixelX() + j, tmp.pixelY());
					}
					// Subtracting 5 lets the random offset fall on either side of the centre.
					int ur = GameUtil.randomUpTo(
							tmp.atlasX, 10) - 5;// 随机方向
					ActorMover.spawnPickup(bullets, 0, 0,
							mon[i].pixelX(), mon[i].pixelY(), mon[i].hitX / 2 + ur, ur, 0, 12,
							0, 21 + GameUtil.randomUpTo(tmp.atlasX, 1),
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
				if (missions[i].rarity != -1 && missions[i].dirty == false
						&& missions[i].cost == 6) {
					missions[i].progress[1] = scoreValues[i];
				}
			}
		}
	}

	private void resetState() {
		// Does nothing before a map has been chosen; otherwise rewinds the sequence counter,
		// resets audio, drops background images and requests screen 11.
		if (currentMap != -1) {
			phaseQueue[0] = 0;
			phaseQueue[10] = 10;
			audio.setState((byte) 0);
			for (int i = 0; i < backgroundImages.length; i++)
				if (backgroundImages[i] != null) backgroundImages[i] = null;
			animationDelays[1] = 11;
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
			doneFlags = new int[MapLoader.moveCost.length * 3];
			missions = new SpellInfo[4];
			for (int i = 0; i < missions.length; i++) {
				missions[i] = new SpellInfo();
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
			// layoutRows is derived from it.
			layoutTable = new byte[originalEquipment.length][];
			for (int i = 0; i < layoutTable.length; i++) {
				layoutTable[i] = new byte[originalEquipment[i].length];
				for (int j = 0; j < layoutTable[i].length; j++) {
					layoutTable[i][j] = originalEquipment[i][j];
				}
			}
			selectedItem = null;
			cities = null;
			initItems();
			layoutRows = new byte[4][];
			for (int i = 0; i < layoutTable.length; i++) {
				layoutRows[i] = new byte[layoutTable[i].length / 5];
				for (int j = 0; j < layoutRows[i].length; j++) {
					layoutRows[i][j] = layoutTable[i][j * 5 + 1];
				}
			}
			// 状态初始化
			for (int i = 0; i < colorRgb.length; i++)
				colorRgb[i] = (byte) 0x00;
			for (int i = 0; i < slotTable.length; i++) {
				for (int j = 0; j < slotTable[i].length; j++) {
					slotTable[i][j] = -1;
				}
			}
			// Map seed and last index return to their start values.
			MapLoader.seed = 53;
			MapLoader.lastIndex = -1;
			mode = 0;
			queuedItemA = -1;
			flagB = -1;
			flagC = -1;
			actionFlags[0] = -1;
			actionFlags[3] = -1;
			players = null;
			return;
		}
		// 读取事件
		if (robotEvent.getRecordCount() == 0) {
			if (backupEvent.getRecordCount() == 0) {
				writeInts(backupEvent, doneFlags);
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
				missions = new SpellInfo[4];
				for (int i = 0; i < missions.length; i++) {
					missions[i] = new SpellInfo();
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
		layoutRows = new byte[4][];
		for (int i = 0; i < layoutTable.length; i++) {
			layoutRows[i] = new byte[layoutTable[i].length / 5];
			for (int j = 0; j < layoutRows[i].length; j++) {
				layoutRows[i][j] = layoutTable[i][j * 5 + 1];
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
		// Advances one step per call until phaseQueue[0] reaches phaseQueue[10]. Step 0 loads
		// images and data, step 1 creates the hero, and step 2 records whether an actor save
		// exists. The later steps only count, and at the end the routine plays sound 7 when
		// currentIndex2 > 0, enables exit keys and requests screen 12.
		if (phaseQueue[0] == phaseQueue[10]) {
			if (currentIndex2 > 0)
				SoundManager.play(7);
			phaseQueue[0] = 0;
			phaseQueue[10] = 10;
			this.flagTable[4] = 1;
			animationDelays[1] = 12;
			return;
		}

		if (phaseQueue[0] == 0) {
			images = GameUtil
					.loadImages(images, "start_animation", frameSpecs[25]);
			try {
				// A failed portrait load is only printed; the sequence continues.
				images[83] = Image.createImage("/portrait/1");
				images[84] = Image.createImage("/portrait/0");
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			loadData(10, "start_data", null, 0);
		} else if (phaseQueue[0] == 1) {
			actionPhase = 0;
			introScreen = new Projectile();
			ActorMover.initHero(introScreen, 0, 0, 120, 160, 0, 0, 0, 0);
		} else if (phaseQueue[0] == 2) {
			if (actorStore.getRecordCount() == 0) {
				this.flagTable[5] = 1;
				this.flagTable[0] = 1;
			} else {
				this.flagTable[5] = 2;
				this.flagTable[0] = 2;
			}
		}
		phaseQueue[0]++;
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
				// 21 and clears state.
				releaseGroup(25);
				prepareGroup(10);

				// 切换界面
				phaseQueue[0] = 0;
				phaseQueue[10] = 15;
				phaseStep = 0;
				animationDelays[1] = 21;
				state[0] = -1;
				state[1] = 0;
				return;
			}
			if (actionPhase == 1) {
				ActorMover.initHero(introScreen, 0, 0, 120, 160, 0, 0, 1, 0);
				// The hero is restarted each time, and nextStage runs on the second round.
				facing++;
				if (facing == 2) {
					nextStage();
					return;
				}
			} else if (actionPhase != 3) {
				checkSpriteEnd(introScreen, 13, 1);
			}
		} else {
			if (phaseStep == 0) {
				resetResources();
				images = GameUtil.loadImages(images = new Image[85],
						"start_animation", frameSpecs[25]);
				try {
					images[83] = Image.createImage("/portrait/1");
					images[84] = Image.createImage("/portrait/0");
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				loadData(10, "start_data", null, 0);
			} else if (phaseStep == 1) {
				actionPhase = 0;
				introScreen = new Projectile();
				ActorMover.initHero(introScreen, 0, 0, 120, 160, 0, 0, 0, 0);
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
		// Keys work only while flagTable[4] is 1; control[0] is tested against KeyState bit masks 6
		// and 7, and whichever is tested first wins when both are set.
		if (this.flagTable[4] != 1) {
			return;
		} else if (ware == 0) {
			// Mask 7 closes the dialog: audio and flagTable flags 2 to 4 are reset, screen 11 is
			// requested and the logo is released.
			if ((control[0] & KeyState.bitMasks[7]) != 0) {
				this.audio.setState((byte) 0);
				this.flagTable[4] = 0;
				this.flagTable[2] = 0;
				this.flagTable[3] = 0;
				animationDelays[1] = 11;
				if (exitLogo != null) {
					exitLogo = null;
				}
			} else if ((control[0] & KeyState.bitMasks[6]) != 0) {
				this.flagTable[4] = 1;
				animationDelays[1] = 41;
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
				this.flagTable[4] = 0;
				this.flagTable[2] = 0;
				this.flagTable[3] = 0;
				animationDelays[1] = 11;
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
				this.flagTable[4] = 0;
				this.flagTable[2] = 0;
				this.flagTable[3] = 0;
				animationDelays[1] = 11;
				if (exitLogo != null) {
					exitLogo = null;
				}
			}
		}
	}

}// ~
