/*
 * Handles the equipment screen and the movement keys of a game canvas built on GameData. tryEquip
 * checks the player's level and whether the weapon is in use, then shows warning dialog 32. On
 * success it also updates layoutTable and the tables derived from it and reloads the battle images.
 * initData must run before equipping, because it loads the save data and builds slotTable and
 * layoutRows. resetResources frees loaded images by single index or by sprite group. The key
 * handlers turn repeated direction presses into walk or run states and then pass the key to the
 * KeyState.
 */
package game;

import javax.microedition.lcdui.Image;
import unnamed.EventHandler;
import unnamed.UiManager;
import unnamed.Widget;

public final class GameCanvas extends GameData implements EventHandler {

    private void tryEquip(int cityIndex) {
        // 主角等级不够，不能穿戴
        if (cities[cityIndex].partExtra[layoutTable[cityIndex][selectedSlot * 5 + 1]] > players[0].kind) {
            // Every branch loads the same warning dialog into entry 32 and pushes 32 on
            // eventQueue; only the label texts differ.
            state[1] = 32;
            dialogMode = 39;
            dialogs[32] = (UiManager.forCanvas(this).loadWidget("/warning.uid"));
            eventQueue.push(new Integer(32));
            dialogs[32].find("label6").setText("\u8be5\u88c5\u5907\u9700\u8981"); //该装备需要
            dialogs[32].find("label7").setText("\u4e3b\u89d2\u7b49\u7ea7\uff1a" + cities[cityIndex].partExtra[layoutTable[cityIndex][selectedSlot * 5 + 1]]); // 主角等级：
        } else if (cityIndex == 3 && (((Turret) players[0]).slots[15] != 0 || drops != null)) {
            state[1] = 32;
            dialogMode = 39;
            dialogs[32] = (UiManager.forCanvas(this).loadWidget("/warning.uid"));
            eventQueue.push(new Integer(32));
            dialogs[32].find("label6").setText("\u6b66\u5668\u4f7f\u7528\u4e2d\uff0c"); //武器使用中，
            dialogs[32].find("label7").setText("\u4e0d\u80fd\u66f4\u6362\uff01"); // 不能更换！
        } else {
            state[1] = 32;
            dialogMode = 39;
            dialogs[32] = (UiManager.forCanvas(this).loadWidget("/warning.uid"));
            eventQueue.push(new Integer(32));
            dialogs[32].find("label6").setColor(EquipPart.PART_COLORS[cities[cityIndex].partData[layoutTable[cityIndex][selectedSlot * 5 + 1]]]);
            dialogs[32].find("label6").setText("\u88c5\u5907\uff1a" + cities[cityIndex].partNames[layoutTable[cityIndex][selectedSlot * 5 + 1]]); //装备：
            dialogs[32].find("label7").setText("");
            // Row length / 5 gives the item count. For example, the ten bytes of row 1 hold two
            // items, and bytes 5 to 9 {1,4,3,1,1} give base 1, id 4, bonus 3 and worn.
            for (int j = 0; j < layoutTable[cityIndex].length / 5; j++) {
                if (j == selectedSlot) {
                    // 标记选中的装备为已穿戴
                    layoutTable[cityIndex][j * 5 + 3] = 1;
                    bonus2[cityIndex] = layoutTable[cityIndex][j * 5 + 2];
                    baseValues[cityIndex] = layoutTable[cityIndex][j * 5];
                } else {
                    layoutTable[cityIndex][j * 5 + 3] = 0;
                }
            }
            // spawnPoint is updated before loadBattleImages so that the reload uses the newly
            // equipped part.
            spawnPoint[cityIndex] = selectedItem.partMap[selectedSlot];
            loadBattleImages(spawnPoint[0], spawnPoint[1], spawnPoint[2], spawnPoint[3]);
            // Clamps atlasX and atlasW to the new totals, which may be lower after the change.
            players[0].atlasX = players[0].atlasX > players[0].getTotalA() ? players[0].getTotalA() : players[0].atlasX;
            players[0].atlasW = players[0].atlasW > players[0].getTotalB() ? players[0].getTotalB() : players[0].atlasW;
            // For category 3, a partMap value above 4 sets every accessory's facing to 1, and 4 or
            // below sets it to -1; nothing changes when indicators is null.
            if (cityIndex == 3) {
                if (spawnPoint[cityIndex] > 4 && indicators != null) {
                    for (int j = 0; j < indicators.length; j++) {
                        indicators[j].mode = 1;
                    }
                } else if (spawnPoint[cityIndex] <= 4 && indicators != null) {
                    for (int j = 0; j < indicators.length; j++) {
                        indicators[j].mode = -1;
                    }
                }
            }
        }
    }

    /**
     * MapLoader.counter 1 releases only group 13 beyond the common set; every other value releases a different
     * list of images and groups.
     */
    private void resetResources() {
        drops = null;
        chains = null;
        images[16] = null;
        finishPicture = null;
        prepareGroup(18);
        prepareGroup(3);
        for (int i = 1; i < 10; i++) {
            releaseGroup(i);
        }
        if (MapLoader.counter == 1) {
            releaseGroup(13);
        } else {
            prepareGroup(25);
            releaseGroup(12);
            prepareGroup(9);
            releaseGroup(28);
            prepareGroup(27);
            releaseGroup(29);
        }
    }

    /**
     * Nulls each images entry listed in frameSpecs[group], so group must be a valid index there.
     */
    private void releaseGroup(int group) {
        for (int j = 0; j < frameSpecs[group].length; j++) {
            images[frameSpecs[group][j]] = null;
        }
    }

    private void initData() {
        readScores(backupEvent);
        // Copies record 1 so that loadTasks works on missionData rather than on the array
        // returned by the archive.
        missionData = new byte[archive.getRecord(1).length];
        System.arraycopy(archive.getRecord(1), 0, missionData, 0, missionData.length);
        loadTasks(missionData);
        readSave(actorStore);
        initItems();
        // -1 marks every slotTable cell as empty.
        for (int i = 0; i < slotTable.length; i++) {
            for (int j = 0; j < slotTable[i].length; j++) {
                slotTable[i][j] = -1;
            }
        }
        // Four rows match layoutTable, so a fifth category would overflow here. Each row lists item
        // ids, so row 1 becomes {0, 4}.
        layoutRows = new byte[4][];
        for (int i = 0; i < layoutTable.length; i++) {
            layoutRows[i] = new byte[layoutTable[i].length / 5];
            for (int j = 0; j < layoutRows[i].length; j++) {
                layoutRows[i][j] = layoutTable[i][j * 5 + 1];
            }
        }
    }

    public final void onKeyPressed(int key) {
        int keyIndex;
        if ((keyIndex = audio.keyIndex(key)) == 5) {
            actionCount = 1;
        }
        // Movement changes only when animationDelays[0] is 30, state[0] is 0 and MapLoader.counter is 0. A first
        // press of direction 1 to 4 starts walking, and a press while that timer is non-zero
        // starts running.
        if (animationDelays[0] == 30 && state[0] == 0 && MapLoader.counter == 0) {
            for (int j = 1; j <= 4; j++) {
                if (keyIndex == j) {
                    if (counters[j] == 0) {
                        counters[j] = 5;// 行走状态
                        players[0].setWalkState();
                    } else {
                        counters[j] = 10;// 奔跑状态
                        players[0].setRunState();
                    }
                }
            }
        }
        // The key reaches the KeyState only after the movement state has been set.
        audio.press(key);
    }

    public final void onKeyReleased(int key) {
        int keyIndex;
        if ((keyIndex = audio.keyIndex(key)) == 5) {
            actionCount = 0;
        }

        // There is no MapLoader.counter check here, so releasing a running key drops back to walking in any
        // MapLoader.counter value.
        if (animationDelays[0] == 30 && state[0] == 0) {
            for (int j = 1; j < 5; j++) {
                if (keyIndex == j && counters[j] == 10) {
                    counters[j] = 5;
                    players[0].setWalkState();
                }
            }
        }
        audio.queueRelease(key);
        // Queued releases are applied at once only for direction keys, and not while
        // animationDelays[0] is 30 and the player's direction is -1; other releases are left queued
        // here.
        if (keyIndex > 0 && keyIndex <= 4 && !(animationDelays[0] == 30 && players[0].direction == -1)) {
            audio.applyReleases();
        }
    }


}
