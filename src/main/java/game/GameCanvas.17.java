/*
 * Handles the equipment screen and the movement keys of a game canvas built on GameData. tryEquip
 * checks the player's level and whether the weapon is in use, then shows warning dialog 32. On
 * success it also updates equipSlots and the tables derived from it and reloads the battle images.
 * initData must run before equipping, because it loads the save data and builds slotTable and
 * slotItems. resetResources frees loaded images by single index or by sprite group. The key
 * handlers turn repeated direction presses into walk or run states and then pass the key to the
 * KeyState.
 */
package game;

import javax.microedition.lcdui.Image;
import unnamed.EventHandler;
import unnamed.UiLoader;
import unnamed.Widget;

public final class GameCanvas extends GameData implements EventHandler {

    /**
     * Index of an item within a category row of equipSlots; its bytes start at selectedSlot * 5.
     */
    private int selectedSlot = 0;
    private byte arrow = -1;
    private Widget[] dialogs = new Widget[50];
    private short[][] slotTable = new short[10][6];
    private KeyState input = null;
    private int[] speedLevels = {8, 8};
    /**
     * Set to 1 while the key with index 5 is held, and back to 0 on its release.
     */
    private int actionKeyDown = 0;
    /**
     * Indexed by direction key index 1 to 4: 0 means no movement has started, 5 means walking and
     * 10 means running; index 0 is never touched here.
     */
    private int[] moveTimers = {0, 0, 0, 0, 0};
    private int selectedGood = 0;
    private byte[] missionCache = null;
    private IntStack questQueue = new IntStack(0);
    private Image missionPictures = null;
    public static Image[] images = new Image[85];
    public byte[] state;
    private Turret[] players = null;
    private EquipPart selectedItem;
    private EquipPart[] cities;
    private int[] bonus2 = {0, 0, 0, 0};
    /**
     * For each category, holds the partMap value of the equipped item; all four entries are passed
     * to loadBattleImages.
     */
    public int[] costTable = {0, -1, 0, -1};
    private int[] baseValues = {0, 0, 0, 0};
    // 每件装备占5个字节，[1]为装备编号，[3]为是否穿戴
    private byte[][] equipSlots = {{0, 0, 0, 0, 0, 0, 4, 0, 1, 1}, {1, 0, 0, 0, 0, 1, 4, 3, 1, 1},
            {2, 0, 0, 0, 0, 2, 8, 0, 1, 1}, {3, 0, 0, 0, 0, 3, 4, 0, 1, 1}};
    private byte[][] slotItems = null;
    private Sprite[] drops;
    private Sprite[] accessorySprites;
    private Chain[] chains;
    private Archive backupEvent;
    private Archive archive;
    public Archive actorStore;

    private void tryEquip(int cityIndex) {
        // 主角等级不够，不能穿戴
        if (cities[cityIndex].partExtra[equipSlots[cityIndex][selectedSlot * 5 + 1]] > players[0].kind) {
            // Every branch loads the same warning dialog into entry 32 and pushes 32 on
            // questQueue; only the label texts differ.
            state[1] = 32;
            arrow = 39;
            dialogs[32] = (UiLoader.get(this).load("/warning.uid"));
            questQueue.push(new Integer(32));
            dialogs[32].find("label6").setText("\u8be5\u88c5\u5907\u9700\u8981"); //该装备需要
            dialogs[32].find("label7").setText("\u4e3b\u89d2\u7b49\u7ea7\uff1a" + cities[cityIndex].partExtra[equipSlots[cityIndex][selectedSlot * 5 + 1]]); // 主角等级：
        } else if (cityIndex == 3 && (((Turret) players[0]).flags[15] != 0 || drops != null)) {
            state[1] = 32;
            arrow = 39;
            dialogs[32] = (UiLoader.get(this).load("/warning.uid"));
            questQueue.push(new Integer(32));
            dialogs[32].find("label6").setText("\u6b66\u5668\u4f7f\u7528\u4e2d\uff0c"); //武器使用中，
            dialogs[32].find("label7").setText("\u4e0d\u80fd\u66f4\u6362\uff01"); // 不能更换！
        } else {
            state[1] = 32;
            arrow = 39;
            dialogs[32] = (UiLoader.get(this).load("/warning.uid"));
            questQueue.push(new Integer(32));
            dialogs[32].find("label6").setColor(EquipPart.PART_COLORS[cities[cityIndex].partData[equipSlots[cityIndex][selectedSlot * 5 + 1]]]);
            dialogs[32].find("label6").setText("\u88c5\u5907\uff1a" + cities[cityIndex].partNames[equipSlots[cityIndex][selectedSlot * 5 + 1]]); //装备：
            dialogs[32].find("label7").setText("");
            // Row length / 5 gives the item count. For example, the ten bytes of row 1 hold two
            // items, and bytes 5 to 9 {1,4,3,1,1} give base 1, id 4, bonus 3 and worn.
            for (int j = 0; j < equipSlots[cityIndex].length / 5; j++) {
                if (j == selectedSlot) {
                    // 标记选中的装备为已穿戴
                    equipSlots[cityIndex][j * 5 + 3] = 1;
                    bonus2[cityIndex] = equipSlots[cityIndex][j * 5 + 2];
                    baseValues[cityIndex] = equipSlots[cityIndex][j * 5];
                } else {
                    equipSlots[cityIndex][j * 5 + 3] = 0;
                }
            }
            // costTable is updated before loadBattleImages so that the reload uses the newly
            // equipped part.
            costTable[cityIndex] = selectedItem.partMap[selectedSlot];
            loadBattleImages(costTable[0], costTable[1], costTable[2], costTable[3]);
            // Clamps atlasX and atlasW to the new totals, which may be lower after the change.
            players[0].atlasX = players[0].atlasX > players[0].getTotalA() ? players[0].getTotalA() : players[0].atlasX;
            players[0].atlasW = players[0].atlasW > players[0].getTotalB() ? players[0].getTotalB() : players[0].atlasW;
            // For category 3, a partMap value above 4 sets every accessory's facing to 1, and 4 or
            // below sets it to -1; nothing changes when accessorySprites is null.
            if (cityIndex == 3) {
                if (costTable[cityIndex] > 4 && accessorySprites != null) {
                    for (int j = 0; j < accessorySprites.length; j++) {
                        accessorySprites[j].facing = 1;
                    }
                } else if (costTable[cityIndex] <= 4 && accessorySprites != null) {
                    for (int j = 0; j < accessorySprites.length; j++) {
                        accessorySprites[j].facing = -1;
                    }
                }
            }
        }
    }

    /**
     * Stage 1 releases only group 13 beyond the common set; every other stage releases a different
     * list of images and groups.
     */
    private void resetResources() {
        drops = null;
        chains = null;
        images[16] = null;
        missionPictures = null;
        releaseImage(18);
        releaseImage(3);
        for (int i = 1; i < 10; i++) {
            releaseGroup(i);
        }
        if (GameState.stage == 1) {
            releaseGroup(13);
        } else {
            releaseImage(25);
            releaseGroup(12);
            releaseImage(9);
            releaseGroup(28);
            releaseImage(27);
            releaseGroup(29);
        }
    }

    /**
     * Nulls each images entry listed in spriteGroups[group], so group must be a valid index there.
     */
    private void releaseGroup(int group) {
        for (int j = 0; j < spriteGroups[group].length; j++) {
            images[spriteGroups[group][j]] = null;
        }
    }

    private void initData() {
        readScores(backupEvent);
        // Copies record 1 so that loadTasks works on missionCache rather than on the array
        // returned by the archive.
        missionCache = new byte[archive.getRecord(1).length];
        System.arraycopy(archive.getRecord(1), 0, missionCache, 0, missionCache.length);
        loadTasks(missionCache);
        readSave(actorStore);
        initItems();
        // -1 marks every slotTable cell as empty.
        for (int i = 0; i < slotTable.length; i++) {
            for (int j = 0; j < slotTable[i].length; j++) {
                slotTable[i][j] = -1;
            }
        }
        // Four rows match equipSlots, so a fifth category would overflow here. Each row lists item
        // ids, so row 1 becomes {0, 4}.
        slotItems = new byte[4][];
        for (int i = 0; i < equipSlots.length; i++) {
            slotItems[i] = new byte[equipSlots[i].length / 5];
            for (int j = 0; j < slotItems[i].length; j++) {
                slotItems[i][j] = equipSlots[i][j * 5 + 1];
            }
        }
    }

    public final void onKeyPressed(int key) {
        int keyIndex;
        if ((keyIndex = input.keyIndex(key)) == 5) {
            actionKeyDown = 1;
        }
        // Movement changes only when speedLevels[0] is 30, state[0] is 0 and stage is 0. A first
        // press of direction 1 to 4 starts walking, and a press while that timer is non-zero
        // starts running.
        if (speedLevels[0] == 30 && state[0] == 0 && GameState.stage == 0) {
            for (int j = 1; j <= 4; j++) {
                if (keyIndex == j) {
                    if (moveTimers[j] == 0) {
                        moveTimers[j] = 5;// 行走状态
                        players[0].setWalkState();
                    } else {
                        moveTimers[j] = 10;// 奔跑状态
                        players[0].setRunState();
                    }
                }
            }
        }
        // The key reaches the KeyState only after the movement state has been set.
        input.press(key);
    }

    public final void onKeyReleased(int key) {
        int keyIndex;
        if ((keyIndex = input.keyIndex(key)) == 5) {
            actionKeyDown = 0;
        }

        // There is no stage check here, so releasing a running key drops back to walking in any
        // stage.
        if (speedLevels[0] == 30 && state[0] == 0) {
            for (int j = 1; j < 5; j++) {
                if (keyIndex == j && moveTimers[j] == 10) {
                    moveTimers[j] = 5;
                    players[0].setWalkState();
                }
            }
        }
        input.queueRelease(key);
        // Queued releases are applied at once only for direction keys, and not while
        // speedLevels[0] is 30 and the player's direction is -1; other releases are left queued
        // here.
        if (keyIndex > 0 && keyIndex <= 4 && !(speedLevels[0] == 30 && players[0].direction == -1)) {
            input.applyReleases();
        }
    }


}
