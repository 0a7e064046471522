/*
 * Drives dialogs, mission progress, level-ups and save records for the player, all held on one
 * canvas object. Entry methods set a screen code in state[1], load a dialog layout into the
 * dialogs slot with that code and push the same code onto eventQueue, then fill the dialog's named
 * widgets. updateUnits advances every active mission once per call, and completing one can trigger
 * updateSlots and planRoute. readSave and writeSave share one byte layout in record 1, so a field
 * added to one must be added to the other at the same offset.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameData implements
		unnamed.EventHandler {

	private void copyRecord(RecordStoreHelper source, RecordStoreHelper target) {
		// Record 1 of source is copied in full; the target's existing record 1 is replaced through
		// saveRecord, or created when the target store is empty.
		byte[] bytes = new byte[source.getRecord(1).length];
		System.arraycopy(source.getRecord(1), 0, bytes, 0, bytes.length);
		if (target.getRecordCount() == 0) {
			target.addRecord(bytes, 0, bytes.length);
		} else {
			saveRecord(target, 1, bytes);
		}
	}

	private void setPlayerPosition(int x, int y, int offsetX, int offsetY,
			int spare) {
		itemSlots[0] = (short) x;
		itemSlots[1] = (short) y;
		// Integer division turns the distance from the offset attribute point into a step count of
		// at least 1, e.g. a distance of 150 gives 150 / 60 + 1 = 3.
		itemSlots[2] = (short) (GameUtil.distance(x, y, attributeMap[0][0] + 120,
				attributeMap[0][1] + 160) / 60 + 1);
		itemSlots[3] = 0;
		itemSlots[4] = 0;
		ActorMover.spawnOffset[0] = offsetX;
		ActorMover.spawnOffset[1] = offsetY;
	}

	private void showResult(int result) {
		state[1] = 12;
		// Picks a random index from 0 to 9 by way of GameUtil.randomUpTo; the same value is passed
		// to the spawned projectile.
		triggerFlags[0] = (byte) GameUtil.randomUpTo(players[0].pixelY(), 9);
		triggerFlags[1] = 0;
		triggerFlags[2] = (byte) result;
		triggerFlags[3] = -1;
		triggerFlags[4] = -1;
		triggerFlags[5] = 0;
		triggerFlags[6] = 3;
		ActorMover.spawnProjectile(actorGroupsB, 0, 0, 120, 160, 0, 0, 1, 20, 1, 0,
				0, 20, triggerFlags[0], -1);
		audio.setState((byte) 1);
	}

	private void setMessage(String msg) {
		state[1] = 29;
		// One fixed string means "show the finish picture" instead of text, so the message is
		// cleared and the image is loaded.
		if (msg.equals("\u6709\u56fe")) {
			this.message = "";
			try {
				finishPicture = Image.createImage("/finish_pic");
				return;
			} catch (IOException e1) {
				IOException copy = e1;
				e1.printStackTrace();
				return;
			}
		}
		this.message = msg;
		return;
	}

	private void selectCharacter(String name, String subtitle) {
		bonusTimer = 0;
		state[1] = 5;
		dialogs[5] = unnamed.UiManager.forCanvas(this).loadWidget("/talk.uid");
		eventQueue.push(new Integer(5));
		labels[0] = name;
		labels[1] = subtitle;
		// Each known speaker name maps to a portrait number and to which of the two portrait
		// labels shows it; an unrecognised name leaves both at -1, so no picture is loaded or
		// placed.
		int portrait = -1;
		int variant = -1;
		if (name.equals("\u6c88\u4e91\u9f99")) {
			portrait = 0;
			variant = 0;
		} else if (name.equals("\u5434\u7a0b\u7a0b")) {
			portrait = 1;
			variant = 1;
		} else if (name.equals("\u6c88\u4e49")) {
			portrait = 2;
			variant = 0;
		} else if (name.equals("\u5434\u78ca")) {
			portrait = 3;
			variant = 0;
		} else if (name.equals("\u848b\u5929\u4f51")) {
			portrait = 4;
			variant = 1;
		} else if (name.equals("\u795e\u79d8\u4eba")) {
			portrait = 5;
			variant = 1;
		} else if (name.equals("\u590f\u8587\u513f")
				|| name.equals("\u5546\u4eba\u59bb")) {
			portrait = 6;
			variant = 0;
		} else if (name.equals("\u6c88\u98de")) {
			portrait = 7;
			variant = 1;
		}
		labelColors[0] = portrait;
		labelColors[1] = variant;
		if (labelColors[0] != -1) {
			try {
				// Builds a path such as "/portrait/3". If loading fails, background still holds
				// the previous image, and that image is what gets placed.
				background = Image.createImage(new StringBuffer(
						"/portrait/").append(labelColors[0]).toString());
			} catch (IOException e1) {
				IOException copy = e1;
				e1.printStackTrace();
			}
			String[] portraitLabels = { "label0", "label1" };
			dialogs[5].find(portraitLabels[labelColors[1]])
					.setImage(background);
		}
		dialogs[5].find("label3").setText(labels[0]);
		dialogs[5].find("textbox0").setText(labels[1]);
		inputState[1] = -1;
		// Remembers the caret and the text box limit so input handling can work within the box;
		// the cursor starts on the last allowed position.
		inputState[3] = (short) dialogs[5].find("textbox0").lineCount;
		inputState[4] = (short) ((unnamed.TextBox) dialogs[5]
				.find("textbox0")).getVisibleLines();
		dialogs[5].find("textbox0").cursor = (byte) (inputState[4] - 1);
		// The player, effects and crawlers are reset while the dialog is up; null slots in the
		// arrays are skipped.
		players[0].resetDirection();
		for (int index = 0; index < effects.length; index++) {
			if (effects[index] != null) {
				effects[index].resetDirection();
			}
		}
		for (int index = 0; index < crawlers.length; index++) {
			if (crawlers[index] != null) {
				crawlers[index].resetDirection();
			}
		}
	}

	private void askChallenge(String[] choices, int choiceValue) {
		state[1] = 10;
		this.options = new String[choices.length];
		// choices must hold at least two entries, because button0 and button1 read indices 0 and
		// 1.
		this.options = choices;
		choice = choiceValue;
		players[0].resetDirection();
		audio.setState((byte) 0);
		dialogs[10] = unnamed.UiManager.forCanvas(this).loadWidget("/soldask.uid");
		eventQueue.push(new Integer(10));
		dialogs[10].find("label10")
				.setText(new StringBuffer()
						.append("\u6311\u6218\u5173\u4e3b(\u96be\u5ea6\uff1a")
						.append(
								MapLoader.seed == 45 ? (int) colorRgb[0]
										: (int) colorRgb[1]).append(
								")\uff1f").toString());
		dialogs[10].find("button0").setText(this.options[0]);
		dialogs[10].find("button1").setText(this.options[1]);
	}

	private void updateUnits() {
		// While the cooldown runs, no mission advances.
		if (cooldown > 0) {
			return;
		}
		for (int unit = 0; unit < missions.length; unit++) {
			// A rarity of -1 marks an empty mission slot; finished missions are frozen.
			if (missions[unit].rarity != -1 && !missions[unit].dirty) {
				switch (missions[unit].cost) {
				case 0:
					// progress[2] still holds the map recorded on the previous call, because it is
					// updated only after this check. Being within one tile means both axes are
					// inside a 3 by 3 box, e.g. a target of (5, 7) is reached from (6, 8).
					if (missions[unit].progress[2] == missions[unit].paramsB[2]) {
						choiceIndices[0] = missions[unit].paramsB[0];
						choiceIndices[1] = missions[unit].paramsB[1];
						choiceIndices[2] = missions[unit].paramsB[2];
						if (missions[unit].paramsB[0] <= players[0].tileX + 1
								&& missions[unit].paramsB[0] >= players[0].tileX - 1
								&& missions[unit].paramsB[1] <= players[0].tileY + 1
								&& missions[unit].paramsB[1] >= players[0].tileY - 1) {
							missions[unit].progress[0] = missions[unit].paramsB[0];
							missions[unit].progress[1] = missions[unit].paramsB[1];
							choiceIndices[0] = -1;
							choiceIndices[1] = -1;
							choiceIndices[2] = -1;
						}
					}
					missions[unit].progress[2] = MapLoader.seed;
					break;
				case 1:
					// The target id is copied into progress[0] and the count in progress[1] is
					// capped at the goal.
					missions[unit].progress[0] = missions[unit].paramsB[0];
					if (missions[unit].progress[1] > missions[unit].paramsB[1]) {
						missions[unit].progress[1] = missions[unit].paramsB[1];
					}
					break;
				case 2:
					missions[unit].progress[0] = missions[unit].paramsB[0];
					// damageCounts holds (id, count) pairs
					for (int j = 0; j < damageCounts.length / 2; j++) {
						// Only the first pair whose id matches is used; with no match, progress[1]
						// keeps its old value before being capped.
						if (damageCounts[j << 1] == missions[unit].progress[0]) {
							missions[unit].progress[1] = damageCounts[(j << 1) + 1];
							break;
						}
					}
					if (missions[unit].progress[1] >= missions[unit].paramsB[1]) {
						missions[unit].progress[1] = missions[unit].paramsB[1];
					}
					break;
				case 3:
					missions[unit].progress[0] = missions[unit].paramsB[0];
					int target = -1;
					// Picks the first enemy whose sprite matches the target; every slot in enemies
					// must be non-null, because no null check is made.
					for (int j = 0; j < enemies.length; j++) {
						if (enemies[j].spriteId == missions[unit].progress[0]) {
							target = j;
							break;
						}
					}
					if (target != -1) {
						int[] hits = ActorMover.computeCollisionSides(
								players[0].pixelX(), players[0].pixelY(),
								enemies[target].pixelX(),
								enemies[target].pixelY(),
								enemies[target].hitWidth,
								enemies[target].hitHeight, 48);
						int hit = 0;
						// A collision counts only when the player has a pending direction of 1,
						// and that direction is cleared here so one press completes the step once.
						if (hits[0] != -1 && players[0].pendingDir == 1) {
							players[0].pendingDir = 0;
							hit = 1;
						}
						if (hit != 0) {
							missions[unit].progress[1] = missions[unit].paramsB[1];
						}
					}
					break;
				case 4:
					int[] progress;
					int index;
					int value;
					// progress[1] counts up to paramsB[1], then wraps to 0 while progress[0] goes
					// up by one, until progress[0] also equals paramsB[0]. For paramsB = (2, 3)
					// the pairs run (0,0), (0,1), (0,2), (0,3), (1,0) and end at (2,3).
					if (missions[unit].progress[1] == missions[unit].paramsB[1]) {
						if (missions[unit].paramsB[0] != missions[unit].progress[0]) {
							missions[unit].progress[1] = 0;
							progress = missions[unit].progress;
							index = 0;
							value = progress[index] + 1;
							progress[index] = value;
						}
					} else {
						progress = missions[unit].progress;
						index = 1;
						value = missions[unit].progress[1] < missions[unit].paramsB[1] ? missions[unit].progress[1] + 1
								: missions[unit].progress[1];
						progress[index] = value;
					}
					if (!missions[unit].isComplete()
							&& missions[unit].tier == MapLoader.seed) {
						// On the mission's own map, every area's mode is set to -1 on each
						// call until the mission completes.
						for (int area = 0; area < areas.length; area++) {
							areas[area].mode = -1;
						}
					}
					break;
				case 5:
					// Tracks the first bouncer's tile and the current map, so bouncers[0] must
					// exist.
					missions[unit].progress[0] = bouncers[0].tileX;
					missions[unit].progress[1] = bouncers[0].tileY;
					missions[unit].progress[2] = MapLoader.seed;
					break;
				case 6:
					missions[unit].progress[0] = missions[unit].paramsB[0];
					if (missions[unit].progress[1] > missions[unit].paramsB[1]) {
						missions[unit].progress[1] = missions[unit].paramsB[1];
					}
					break;
				}
				if (missions[unit].isComplete()) {
					// A rarity of 127 makes the mission repeatable: it is reset instead of
					// finished, and it stops being the routed mission.
					if (missions[unit].rarity == 127) {
						if (unit == actionFlags[3]) {
							actionFlags[3] = -1;
						}
						missions[unit].reset();
					} else {
						missions[unit].dirty = true;
						updateSlots();
						if (unit == actionFlags[3]) {
							// When the mission just finished is the routed one, a new route is
							// planned from the current map using that mission's range.
							planRoute(actionFlags, MapLoader.seed,
									missions[actionFlags[3]].range,
									actionFlags[3]);
						}
					}
				}
			}
		}
	}

	// Levels up while the experience reaches the threshold, then shows the
	// level-up dialog once.
	private void gainExperience(int[] expPair, int depth, int clipValue) {
		// expPair[0] is the current experience and expPair[1] is the threshold; the surplus
		// carries over, so one call can raise several levels through the recursion.
		if (expPair[0] >= expPair[1]) {
			GameCanvas gameCanvas;
			int i;
			expPair[0] -= expPair[1];
			gameCanvas = this;
			// Each row gives the fixed attack gain, the attack random range, the fixed defense
			// gain and the defense random range for ten levels. kind / 10 selects the row, so kind
			// must be below 50 before a level-up.
			int[][] tierTable = { { 10, 10, 10, 5 }, { 20, 10, 15, 10 },
					{ 40, 10, 30, 15 }, { 70, 10, 60, 15 }, { 95, 5, 80, 15 } };
			i = gameCanvas.players[0].kind / 10;
			gameCanvas.players[0].atlasX = gameCanvas.players[0].atlasY
					+ tierTable[i][0]
					+ GameUtil.randomUpTo(gameCanvas.players[0].atlasX,
							tierTable[i][1]);
			gameCanvas.players[0].atlasY = gameCanvas.players[0].atlasX;
			gameCanvas.players[0].atlasW = gameCanvas.players[0].atlasH
					+ tierTable[i][2]
					+ GameUtil.randomUpTo(gameCanvas.players[0].atlasW,
							tierTable[i][3]);
			gameCanvas.players[0].atlasH = gameCanvas.players[0].atlasW;
			gameCanvas.players[0].frameW++;
			gameCanvas.players[0].frameH++;
			players[0].kind++;
			// Sets the next threshold by level band, e.g. reaching level 12 gives 13 * 12 * 7 =
			// 1092. Below 10 the formula equals 50 * (kind + 2), e.g. 250 at level 3.
			if (players[0].kind >= 40) {
				expPair[1] = (players[0].kind + 2) * (players[0].kind + 1) * 11;
			} else if (players[0].kind < 40 && players[0].kind >= 30) {
				expPair[1] = (players[0].kind + 2) * (players[0].kind - 1) * 10;
			} else if (players[0].kind < 30 && players[0].kind >= 20) {
				expPair[1] = (players[0].kind + 1) * (players[0].kind - 1) * 9;
			} else if (players[0].kind < 20 && players[0].kind >= 10) {
				expPair[1] = (players[0].kind + 1) * players[0].kind * 7;
			} else if (players[0].kind < 10 && players[0].kind >= 0) {
				expPair[1] = 50 * (players[0].kind + 2) * players[0].kind
						/ players[0].kind;
			}
			gainExperience(expPair, depth + 1, clipValue);
		} else if (depth != 0) {
			this.clipY = clipValue;
			state[1] = 34;
			audio.setState((byte) 0);
			dialogs[8] = unnamed.UiManager.forCanvas(this).loadWidget("/levelup.uid");
			eventQueue.push(new Integer(8));
			dialogs[8].find("label14").setText(
					new StringBuffer().append("").append(this.clipY)
							.toString());
			dialogs[8].find("label15").setText(
					new StringBuffer().append("").append(players[0].kind)
							.toString());
			dialogs[8].find("label18").setText(
					new StringBuffer().append("")
							.append(players[0].getTotalA()).toString());
			dialogs[8].find("label23").setText(
					new StringBuffer().append("")
							.append(players[0].getTotalB()).toString());
			dialogs[8].find("label27").setText(
					new StringBuffer().append("")
							.append(players[0].getTotalC()).toString());
			dialogs[8].find("label31").setText(
					new StringBuffer().append("")
							.append(players[0].getTotalD()).toString());
			dialogs[8].find("label20").setText(
					new StringBuffer()
							.append("")
							.append(
									players[0].accumulateA(cities, spawnPoint,
											bonus2, 1)).toString());
			dialogs[8].find("label25").setText(
					new StringBuffer()
							.append("")
							.append(
									players[0].accumulateB(cities, spawnPoint,
											bonus2, 1)).toString());
			dialogs[8].find("label29").setText(
					new StringBuffer()
							.append("")
							.append(
									players[0].accumulateC(cities, spawnPoint,
											bonus2, 1)).toString());
			dialogs[8].find("label33").setText(
					new StringBuffer()
							.append("")
							.append(
									players[0].accumulateD(cities, spawnPoint,
											bonus2, 1)).toString());
			// Current attack and defense are reset to the full totals shown in the dialog.
			players[0].atlasX = players[0].getTotalA();
			players[0].atlasW = players[0].getTotalB();
			ActorMover
					.spawnPickup(bullets, 0, 0, players[0].pixelX(),
							players[0].pixelY(), -12, 36, 0, 12, 0, 15, 0, 4, 0,
							0, 21);
			players[0].freezeTimer = 20;
			return;
		}
	}

	private void writeInts(RecordStoreHelper store, int[] is) {
		// Four bytes per int, copied at index * 4.
		byte[] bytes = new byte[is.length << 2];
		for (int index = 0; index < is.length; index++) {
			byte[] chunk;
			System.arraycopy(chunk = GameUtil.intToBytes(is[index]), 0, bytes,
					index << 2, chunk.length);
		}
		if (store.getRecordCount() == 0) {
			store.addRecord(bytes, 0, bytes.length);
		} else {
			saveRecord(store, 1, bytes);
		}
	}

	private void readScores(RecordStoreHelper store) {
		// Record 1 must hold at least doneFlags.length * 4 bytes; each group of four is decoded by
		// GameUtil.readInt in order.
		byte[] bytes = new byte[doneFlags.length << 2];
		System.arraycopy(store.getRecord(1), 0, bytes, 0, bytes.length);
		for (int index = 0; index < doneFlags.length; index++) {
			byte[] chunk = new byte[4];
			System.arraycopy(bytes, index << 2, chunk, 0, chunk.length);
			doneFlags[index] = GameUtil.readInt(chunk);
		}
	}

	// Layout: five header bytes, the stats as ints, damage counts, each
	// equipment slot prefixed by its entry count, then boss spawn counts.
	private void readSave(RecordStoreHelper store) {
		this.mapData = new byte[store.getRecord(1).length];
		System.arraycopy(store.getRecord(1), 0, this.mapData, 0,
				this.mapData.length);
		int pos = 0;
		// The five header bytes go to the current map, mode, queuedItemA, flagB and flagC in that
		// order, matching the map, counter, tile x, tile y and facing that writeSave stores.
		MapLoader.seed = this.mapData[0];
		pos++;
		byte[] data = this.mapData;
		int pos2 = pos + 1;
		this.mode = data[1];
		byte[] data1 = this.mapData;
		pos = pos2 + 1;
		this.queuedItemA = data1[pos2];
		byte[] data2 = this.mapData;
		pos2 = pos + 1;
		this.flagB = data2[pos];
		byte[] data3 = this.mapData;
		pos = pos2 + 1;
		this.flagC = data3[pos2];
		this.savedStats = new int[this.defaultStats.length];
		// The nine ints start at byte 5 and are loaded into defaultStats, with a copy kept in
		// savedStats.
		for (int j = 0; j < this.defaultStats.length; j++) {
			int[] stats = this.defaultStats;
			byte[] data4 = this.mapData;
			int offset = pos;
			byte[] src = data4;
			pos2 = 0;
			byte[] dst = new byte[4];
			System.arraycopy(src, offset, dst, pos2, dst.length);
			stats[j] = GameUtil.readInt(dst);
			this.savedStats[j] = this.defaultStats[j];
			pos += 4;
		}
		System.arraycopy(this.mapData, pos, this.damageCounts, 0,
				this.damageCounts.length);
		int end = pos + this.damageCounts.length;
		for (int k2 = 0; k2 < this.layoutTable.length; k2++) {
			int pos3 = end;
			pos2 = pos3 + 1;
			byte count = this.mapData[pos3];
			end = pos2;
			// Each equipment row is rebuilt from its stored count, so rows loaded from a save can
			// differ in length from the defaults.
			this.layoutTable[k2] = new byte[count * 5];
			System.arraycopy(this.mapData, end, this.layoutTable[k2], 0,
					count * 5);
			end += count * 5;
		}
		System.arraycopy(this.mapData, end, this.colorRgb, 0,
				this.colorRgb.length);
	}

	private static void writeInt(int value, byte[] bytes, int offset) {
		byte[] chunk;
		System.arraycopy(chunk = GameUtil.intToBytes(value), 0, bytes, offset,
				chunk.length);
	}

	private void writeSave(RecordStoreHelper store) {
		byte[] bytes;
		(bytes = new byte[1000])[0] = (byte) MapLoader.seed;
		bytes[1] = (byte) MapLoader.counter;
		bytes[2] = (byte) players[0].tileX;
		bytes[3] = (byte) players[0].tileY;
		bytes[4] = (byte) players[0].pixelBufB;
		GameCanvas gameCanvas = this;
		byte[] target = bytes;
		int offset = 5;
		gameCanvas.writeInt(players[0].atlasX, target, offset);
		gameCanvas.writeInt(players[0].atlasY, target, offset += 4);
		gameCanvas.writeInt(players[0].atlasW, target, offset += 4);
		gameCanvas.writeInt(players[0].atlasH, target, offset += 4);
		gameCanvas.writeInt(players[0].frameW, target, offset += 4);
		gameCanvas.writeInt(players[0].frameH, target, offset += 4);
		gameCanvas.writeInt(players[0].kind, target, offset += 4);
		gameCanvas.writeInt(goldCounts[0], target, offset += 4);
		gameCanvas.writeInt(players[0].points, target, offset += 4);
		System.arraycopy(damageCounts, 0, bytes, offset += 4,
				damageCounts.length);
		offset += damageCounts.length;
		for (int idx = 0; idx < layoutTable.length; idx++) {
			bytes[offset] = (byte) (layoutTable[idx].length / 5);
			offset++;
			System.arraycopy(layoutTable[idx], 0, bytes, offset,
					layoutTable[idx].length);
			offset += layoutTable[idx].length;
		}
		int end = offset;
		System.arraycopy(colorRgb, 0, bytes, offset,
				colorRgb.length);
		end += colorRgb.length;
		// Only the used prefix is kept, in mapData, which is also what readSave fills.
		mapData = new byte[end];
		System.arraycopy(bytes, 0, mapData, 0, end);
		if (store.getRecordCount() == 0) {
			store.addRecord(mapData, 0, mapData.length);
		} else {
			saveRecord(store, 1, mapData);
		}
	}
}
