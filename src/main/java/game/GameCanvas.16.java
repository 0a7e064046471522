/*
 * Runs an equipment shop and upgrade screen for four part types. Each type's owned items are
 * 5-byte records in layoutTable: purchases append a record, sales remove one, and level-ups or
 * count bumps edit one in place. layoutRows is rebuilt from the table after every change. Money is
 * read from and charged to players[0].points. Stocked materials and ammo sit in damageCounts pairs, and
 * applyCost charges a recipe against both. A prompt or warning opens by loading a dialog into
 * dialogs, writing its id to state[1] and pushing that id on eventQueue. When an equipped record
 * levels up, loadBattleImages reloads every type's art from spawnPoint.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.EventHandler;
import unnamed.UiManager;

/**
 * Shop and upgrade logic that builds on the inherited cost tables and animation loaders. It is
 * also the event handler given to UiManager for the dialogs it opens.
 */
public final class GameCanvas extends AnimationData implements EventHandler {

    /**
     * Appends a new record for p's current item to its type row, then opens prompt dialog 35
     * describing that item.
     */
    private void showItemInfo(EquipPart p) {
        int n = 0;
        for (int i = 0; i < layoutTable[p.pixelBufA].length; i++) {
            System.out.print("," + layoutTable[p.pixelBufA][i]);
        }
        // The new record is type, id, 0, 0, old byte length. For example, a row of 10 bytes grows
        // to 15, and byte 14 is set to 10.
        byte tmp[] = new byte[layoutTable[p.pixelBufA].length + 5];
        System.arraycopy(layoutTable[p.pixelBufA], 0, tmp, 0,
                layoutTable[p.pixelBufA].length);
        n += layoutTable[p.pixelBufA].length;
        tmp[n++] = (byte) p.pixelBufA;
        tmp[n++] = p.partMap[currentItem];
        tmp[n++] = (byte) 0;
        tmp[n++] = (byte) 0;
        tmp[n++] = (byte) (layoutTable[p.pixelBufA].length);
        for (int i = 0; i < tmp.length; i++) {
            System.out.print(" , tmp ," + tmp[i]);
        }
        layoutTable[p.pixelBufA] = new byte[n];
        System.arraycopy(tmp, 0, layoutTable[p.pixelBufA], 0, n);
        for (int i = 0; i < layoutTable[p.pixelBufA].length; i++) {
            System.out.print("," + layoutTable[p.pixelBufA][i]);
        }
        // One id per record: a 15-byte row gives 3 entries, taken from bytes 1, 6 and 11.
        layoutRows[p.pixelBufA] = new byte[(layoutTable[p.pixelBufA].length) / 5];
        for (int i = 0; i < layoutRows[p.pixelBufA].length; i++) {
            layoutRows[p.pixelBufA][i] = layoutTable[p.pixelBufA][i * 5 + 1];
        }

        state[1] = 35;
        dialogMode = 0;
        dialogs[35] = UiManager.forCanvas(this).loadWidget("/promoptsub.uid");
        eventQueue.push(new Integer(35));

        dialogs[35].find("label13").setText("");
        // Colour is looked up through partData for the item id, not through the id itself.
        dialogs[35].find("label15").setColor(
                EquipPart.PART_COLORS[p.partData[p.partMap[currentItem]]]);
        dialogs[35].find("label15").setText(
                ""
                        + p.partNames[p.partMap[currentItem]]);

        dialogs[35].find("label22").setText(
                "\u7b49\u7ea7\uff1a" + (1)
                        + "\uff08\u6700\u9ad8"
                        + (p.partLayout[p.partMap[currentItem]] + 1) + "\u7ea7\uff09");

        String s2[] = { "\u88c5\u5907\u7b49\u7ea7+1", "\u88c5\u5907\u7b49\u7ea7\u5df2\u6ee1",
                "\u83b7\u5f97\u88c5\u5907" };
        String s1[] = { "\u6b66\u5668\u7b49\u7ea7+1", "\u6b66\u5668\u7b49\u7ea7\u5df2\u6ee1", "\u83b7\u5f97\u6b66\u5668" };
        // Types 0 and 1 take their headline from s2, and types 2 and 3 from s1; in both cases only
        // entry 2 is used.
        if (p.pixelBufA <= 1) {
            dialogs[35].find("label14")
                    .setText(s2[2]);
        } else if (p.pixelBufA <= 3) {
            dialogs[35].find("label14").setText(s1[2]);
        }
        // All suffixes are empty strings, so each stat label shows only its prefix and value.
        String s3[] = { "", "", "", "" };
        dialogs[35].find("label27")
                .setText(
                        "\u653b\u51fb\uff1a"
                                + (p.getW(p.partMap[currentItem], 0))
                                + s3[2]);
        dialogs[35].find("label29")
                .setText(
                        "\u9632\u5fa1\uff1a"
                                + (p.getH(p.partMap[currentItem], 0))
                                + s3[3]);
        dialogs[35].find("label30")
                .setText(
                        "\u751f\u547d\uff1a"
                                + (p.getX(p.partMap[currentItem], 0))
                                + s3[0]);
        dialogs[35].find("label28")
                .setText(
                        "\u5f39\u836f\uff1a"
                                + (p.getY(p.partMap[currentItem], 0))
                                + s3[1]);
        // The requirement label turns red when the item's partExtra value exceeds players[0].kind.
        if (p.partExtra[p.partMap[currentItem]] > players[0].kind) {
            dialogs[35].find("label37").setColor(
                    0x00ff0000);
        }
        dialogs[35].find("label37").setText(
                "\u88c5\u5907\u7b49\u7ea7\uff1a" + p.partExtra[p.partMap[currentItem]]);
    }

    /**
     * Charges the selected item's statValues price from players[0].points and, if funds suffice,
     * appends a record for it. It returns false after opening warning 32 when funds fall short,
     * leaving the table untouched.
     */
    private boolean upgradeItem(EquipPart p) {
        if (players[0].points >= p.statValues[p.partMap[(selectedSlot)]]) {
            players[0].points -= p.statValues[p.partMap[(selectedSlot)]];

            for (int i = 0; i < layoutTable[p.pixelBufA].length; i++) {
                System.out.print("," + layoutTable[p.pixelBufA][i]);
            }
            byte tmp[] = new byte[layoutTable[p.pixelBufA].length + 5];
            System.arraycopy(layoutTable[p.pixelBufA], 0, tmp, 0,
                    layoutTable[p.pixelBufA].length);
            int n = 0;
            n += layoutTable[p.pixelBufA].length;
            tmp[n++] = (byte) p.pixelBufA;
            tmp[n++] = p.partMap[selectedSlot];
            tmp[n++] = (byte) 0;
            tmp[n++] = (byte) 0;
            // Unlike showItemInfo, the last byte here is the record count plus one. For example, a
            // 10-byte row holds 2 records, so the byte becomes 3.
            tmp[n++] = (byte) ((layoutTable[p.pixelBufA].length / 5) + 1);
            for (int i = 0; i < tmp.length; i++) {
                System.out.print(" , tmp ," + tmp[i]);
            }
            layoutTable[p.pixelBufA] = new byte[n];
            System.arraycopy(tmp, 0, layoutTable[p.pixelBufA], 0, n);
            for (int i = 0; i < layoutTable[p.pixelBufA].length; i++) {
                System.out.print("," + layoutTable[p.pixelBufA][i]);
            }
            layoutRows[p.pixelBufA] = new byte[(layoutTable[p.pixelBufA].length) / 5];
            for (int i = 0; i < layoutRows[p.pixelBufA].length; i++) {
                layoutRows[p.pixelBufA][i] = layoutTable[p.pixelBufA][i * 5 + 1];
            }
        } else {
            state[1] = 32;
            dialogMode = 11;
            dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
            eventQueue.push(new Integer(32));

            dialogs[32].find("label6").setText(
                    "\u91d1\u94b1\u4e0d\u8db3\u3002");
            dialogs[32].find("label7").setText("");
            return false;
        }
        return true;
    }

    /**
     * Removes record index from p's row and credits half of the selected item's price. The price
     * comes from selectedSlot, not index. Each refusal opens warning 32 with dialogMode 31 and
     * returns false without changing anything.
     */
    private boolean sellItem(EquipPart p, int index) {
        // Byte 3 set to 1 marks the equipped record, which cannot be sold.
        if (layoutTable[p.pixelBufA][index * 5 + 3] == 1) {
            state[1] = 32;
            dialogMode = 31;
            dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
            eventQueue.push(new Integer(32));

            dialogs[32].find("label6").setText(
                    "\u7a7f\u5728\u8eab\u4e0a\u7684\u4e1c\u897f\u5c31\u522b\u5356\u4e86");
            dialogs[32].find("label7").setText("");
            return false;
        }

        // Items priced at exactly 990000 are refused.
        if (p.statValues[p.partMap[selectedSlot]] == 990000) {
            state[1] = 32;
            dialogMode = 31;
            dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
            eventQueue.push(new Integer(32));

            dialogs[32].find("label6").setText(
                    "\u4e0d\u80fd\u51fa\u552e\u795e\u5668");
            dialogs[32].find("label7").setText("");
            return false;
        }

        // Integer division rounds down, so a price of 25 refunds 12.
        players[0].points += (p.statValues[p.partMap[selectedSlot]] / 2);

        // Bytes before the record and bytes after it are copied together; for index 1 in a 15-byte
        // row, bytes 0 to 4 and 10 to 14 form the new 10-byte row. The row must hold at least one
        // whole record and index must point inside it.
        byte tmp[] = new byte[layoutTable[p.pixelBufA].length - 5];

        System.arraycopy(layoutTable[p.pixelBufA], 0, tmp, 0, index * 5);

        System.arraycopy(layoutTable[p.pixelBufA], (index + 1) * 5, tmp, index
                * 5, layoutTable[p.pixelBufA].length - (index + 1) * 5);

        layoutTable[p.pixelBufA] = new byte[tmp.length];
        System.arraycopy(tmp, 0, layoutTable[p.pixelBufA], 0, tmp.length);

        layoutRows[p.pixelBufA] = new byte[(layoutTable[p.pixelBufA].length) / 5];
        for (int i = 0; i < layoutRows[p.pixelBufA].length; i++) {
            layoutRows[p.pixelBufA][i] = layoutTable[p.pixelBufA][i * 5 + 1];
        }
        return true;
    }

    /**
     * Prices recipe upgradeCosts[species][number][0], where entry 0 is the base money cost and entry i is
     * the count of item i+5 needed. It returns false if the base cost or any shortfall cannot be
     * paid. With purchase false nothing is charged and only the totals are worked out. With
     * purchase true, money and stock are spent as it goes, and a failure breaks the loop without
     * restoring what was already spent.
     */
    private boolean applyCost(int species, int number, boolean purchase) {
        boolean return_boolean = true;
        energy = 0;

        // A base-cost failure only sets the result; the loop still runs and, when purchasing, the
        // base is deducted anyway.
        if (players[0].points < upgradeCosts[species][number][0][0]) {

            return_boolean = false;
        }

        if (purchase) {
            players[0].points -= upgradeCosts[species][number][0][0];

        } else {
            energy += upgradeCosts[species][number][0][0];
        }

        for (int i = 1; i < upgradeCosts[species][number][0].length; i++) {
            if (upgradeCosts[species][number][0][i] > 0) {

                byte storage_number = 0;

                int j;

                // A missing item counts as zero stock, and j stays -1; the purchase branch below
                // then takes the zero-stock path and never indexes damageCounts with it.
                j = findSlot(i + 5);
                if (j == -1) {
                    storage_number = 0;
                } else {

                    storage_number = damageCounts[(j << 1) + 1];
                }

                // Each missing unit is bought at itemPrices[i+5]. Example: the base is 100, 3 of
                // item 7 are needed, 1 is stocked, itemPrices[7] is 20 and points is 500 with
                // purchase false. Energy becomes 100, the shortfall of 40 fits within 400, and
                // energy becomes 140.
                if (storage_number < upgradeCosts[species][number][0][i]) {

                    if (players[0].points - energy < (upgradeCosts[species][number][0][i] - storage_number)
                            * itemPrices[i + 5]) {
                        return_boolean = false;
                        break;
                    } else {
                        energy += (upgradeCosts[species][number][0][i] - storage_number)
                                * itemPrices[i + 5];
                    }
                }

                if (purchase) {

                    if (storage_number == 0) {
                        players[0].points -= (upgradeCosts[species][number][0][i] - storage_number)
                                * itemPrices[i + 5];
                    } else {

                        if (damageCounts[(j << 1) + 1] < upgradeCosts[species][number][0][i]) {
                            players[0].points -= (upgradeCosts[species][number][0][i] - damageCounts[(j << 1) + 1])
                                    * itemPrices[damageCounts[j << 1]];

                            damageCounts[(j << 1) + 1] = 0;
                        } else {
                            damageCounts[(j << 1) + 1] -= upgradeCosts[species][number][0][i];
                        }

                        // A pair whose count drops to zero or below is freed by setting its id to
                        // -1.
                        if (damageCounts[(j << 1) + 1] <= 0) {
                            damageCounts[j << 1] = -1;
                        }
                    }
                }
            }
        }
        // Without a purchase energy includes the base, so this is the shortfall cost, 40 in the
        // example above. With a purchase it is the shortfall cost minus the base.
        elapsedTicks = energy - upgradeCosts[species][number][0][0];

        return return_boolean;
    }

    /**
     * Spends the recipe for the selected record, increments its byte 1, which is also the id
     * layoutRows holds, and clears its count byte. It then refreshes the detail page. The result
     * of applyCost is ignored, so the level rises even when it returns false.
     */
    private void levelUpItem(EquipPart p) {
        applyCost(p.pixelBufA, p.partMap[selectedSlot], true);
        layoutTable[p.pixelBufA][selectedSlot * 5 + 1]++;
        layoutTable[p.pixelBufA][selectedSlot * 5 + 2] = 0;

        // Only the equipped record changes battle art: its level in spawnPoint rises and every type
        // is reloaded.
        if (layoutTable[p.pixelBufA][selectedSlot * 5 + 3] == 1) {
            bonus2[p.pixelBufA] = 0;

            spawnPoint[p.pixelBufA]++;

            loadBattleImages(spawnPoint[0], spawnPoint[1], spawnPoint[2], spawnPoint[3]);
        }
        layoutRows[p.pixelBufA] = new byte[(layoutTable[p.pixelBufA].length) / 5];
        for (int i = 0; i < layoutRows[p.pixelBufA].length; i++) {
            layoutRows[p.pixelBufA][i] = layoutTable[p.pixelBufA][i * 5 + 1];
        }

        // The detail view is rebuilt from the new id list and shown for this type.
        selectedItem = new EquipPart(p.pixelBufA, layoutRows[p.pixelBufA]);
        currentItem = layoutTable[p.pixelBufA][selectedSlot * 5 + 1];
        activeType = p.pixelBufA;
        closePage(7);
        showEquipDetail(cities[p.pixelBufA], (byte) 26);

        System.out.println("ap : "
                + players[0].accumulateC(cities, spawnPoint, bonus2, 1));
        System.out.println("dp : "
                + players[0].accumulateD(cities, spawnPoint, bonus2, 1));
        System.out.println("hp : "
                + players[0].accumulateA(cities, spawnPoint, bonus2, 1));
        System.out.println("mp : "
                + players[0].accumulateB(cities, spawnPoint, bonus2, 1));

    }

    /**
     * Spends the recipe for the selected record and raises its count byte; bonus2 follows only
     * when that record is equipped. The applyCost result is ignored.
     */
    private void bumpEquipCount(EquipPart p) {
        applyCost(p.pixelBufA, p.partMap[selectedSlot], true);
        layoutTable[p.pixelBufA][selectedSlot * 5 + 2]++;
        if (layoutTable[p.pixelBufA][selectedSlot * 5 + 3] == 1) {
            bonus2[p.pixelBufA]++;
        }
        System.out.println("ap : "
                + players[0].accumulateC(cities, spawnPoint, bonus2, 1));
        System.out.println("dp : "
                + players[0].accumulateD(cities, spawnPoint, bonus2, 1));
        System.out.println("hp : "
                + players[0].accumulateA(cities, spawnPoint, bonus2, 1));
        System.out.println("mp : "
                + players[0].accumulateB(cities, spawnPoint, bonus2, 1));
    }

    /**
     * Linear search of the 16 id/count pairs that returns the first pair index whose id matches,
     * or -1. Pair j keeps its id at 2j and its count at 2j+1.
     */
    private int findSlot(int item) {
        int i = -1;
        for (int j = 0; j < damageCounts.length / 2; j++) {
            if (damageCounts[j << 1] == item) {
                i = j;
                break;
            }
        }
        return i;
    }

    /**
     * Adds count units of the selected ammo id and charges itemPrices for them. A count of zero or
     * less does nothing, no funds check is made here, and the result is always true.
     */
    private boolean buyAmmo(int count) {
        if (count > 0) {
            addStatusEffect(currentSlots[(selectedSlot)], count);
            players[0].points -= itemPrices[currentSlots[(selectedSlot)]] * count;
        }
        return true;
    }

    /**
     * Removes count units from the first pair holding the selected id, freeing it at zero or
     * below. The refund of count times the unit cost is paid even when no pair matched.
     */
    private boolean refundAmmo(int count) {
        for (int i = 0; i < damageCounts.length / 2; i++) {
            if (damageCounts[i << 1] == currentSlots[(selectedSlot)]) {
                damageCounts[(i << 1) + 1] -= count;
                if (damageCounts[(i << 1) + 1] <= 0) {
                    damageCounts[i << 1] = -1;
                }
                break;
            }
        }
        players[0].points += (count * itemPrices[currentSlots[(selectedSlot)]]);
        return true;
    }

    /**
     * Reloads the art and data for one part type s at a given level into animation 30. s is 0
     * body, 1 wing, 2 gun or 3 cannon, the same order used by loadBattleImages. A failed image
     * load prints its stack trace and the method carries on.
     */
    private void loadEquipImages(int s, int level) {

        prepareGroup(30);
        if (s == 2) {

            try {
                images[3] = Image.createImage("/gun/" + (level) + ".png");
                // Gun levels map to three families: 0 to 3 use machine_gun_data_(level+1), 4 to 8
                // use shot_gun_(level-3), and higher levels use laser_gun_(level-8). For example,
                // level 6 uses shot_gun_3.
                if (level <= 3) {
                    loadData(30, "machine_gun_data_" + (level + 1), null, 0);
                } else if (level <= 8) {
                    loadData(30, "shot_gun_" + (level - 4 + 1), null, 0);
                } else {
                    loadData(30, "laser_gun_" + (level - 9 + 1), null, 0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (s == 0) {
            int remap[] = { 0, 1, 2, 4 };
            images = GameUtil.loadImages(images, "self_body_animation_" + (level + 1), remap);
            loadData(30, "self_body_data_" + (level + 1), null, 0);
        }
        if (s == 1) {
            int remap[] = { 7 };
            images = GameUtil.loadImages(images, "wing_animation_" + (level + 1),
                    remap);
            loadData(30, "wing_data_" + (level + 1), null, 0);
        }
        if (s == 3) {
            try {
                // Cannon levels up to 4 use images 13 and 14, with the blue light only at level 4.
                // Higher levels use image 63 and start again from file 0, so level 5 loads
                // f_cannon/0.
                if (level <= 4) {
                    images[13] = Image.createImage("/self_map_cannon/" + (level)
                            + ".png");
                    if (level == 4) {
                        images[14] = Image.createImage("/self_map_cannon/blue_light.png");
                    } else {
                        images[14] = Image.createImage("/self_map_cannon/yellow_light.png");
                    }
                    loadData(30, "self_map_cannon_data_" + level, null, 0);

                } else {
                    images[63] = Image.createImage("/f_cannon/" + (level - 5) + ".png");
                    loadData(30, "f_cannon_data_" + (level - 5), null, 0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Rebuilds the battle art for all four types from their levels in body, wing, gun, cannon
     * order, skipping any type whose level is -1. The accumulate calls at the start discard their
     * results. The gun, body and wing data go into animation 4 with the tags 0, 1 and 2, and the
     * vision data uses tag 3.
     */
    private void loadBattleImages(int level1, int level2, int level3, int level4) {
        players[0].accumulateA(cities, spawnPoint, bonus2, 1);
        players[0].accumulateB(cities, spawnPoint, bonus2, 1);
        players[0].accumulateC(cities, spawnPoint, bonus2, 1);
        players[0].accumulateD(cities, spawnPoint, bonus2, 1);

        prepareGroup(4);

        prepareGroup(24);
        int remap[] = { 5, 6 };
        images = GameUtil.loadImages(images, "self_vision_animation", remap);
        loadData(4, "self_vision_data_1", new int[] { 3 }, 4);

        if (level3 != -1) {
            try {
                images[3] = Image.createImage("/gun/" + (level3) + ".png");

                if (level3 <= 3) {
                    loadData(4, "machine_gun_data_" + (level3 + 1), new int[] { 0 }, 4);
                } else if (level3 <= 8) {
                    loadData(4, "shot_gun_" + (level3 - 4 + 1), new int[] { 0 }, 4);
                } else {
                    loadData(4, "laser_gun_" + (level3 - 9 + 1), new int[] { 0 }, 4);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (level1 != -1) {
            int remap2[] = { 0, 1, 2, 4 };
            images = GameUtil.loadImages(images, "self_body_animation_" + (level1 + 1), remap2);
            loadData(4, "self_body_data_" + (level1 + 1), new int[] { 1 }, 4);
        }
        if (level2 != -1) {
            int remap3[] = { 7 };
            images = GameUtil.loadImages(images, "wing_animation_" + (level2 + 1), remap3);
            loadData(4, "wing_data_" + (level2 + 1), new int[] { 2 }, 4);
        }
        if (level4 != -1) {
            try {

                // Low cannon levels load into animation 28 after setting it; levels of 5 and up
                // load into animation 24 instead.
                if (level4 <= 4) {

                    images[13] = Image.createImage("/self_map_cannon/" + level4 + ".png");
                    if (level4 == 4) {
                        images[14] = Image.createImage("/self_map_cannon/blue_light.png");
                    } else {
                        images[14] = Image.createImage("/self_map_cannon/yellow_light.png");
                    }
                    prepareGroup(28);

                    loadData(28, "self_map_cannon_data_" + level4, null, 0);
                } else {
                    images[63] = Image.createImage("/f_cannon/" + (level4 - 5) + ".png");

                    loadData(24, "f_cannon_data_" + (level4 - 5), null, 0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds cities and copies bytes 0, 1 and 2 of each type's first equipped record into
     * baseValues, spawnPoint and bonus2. For row 1, record 1 holds {1, 4, 3, 1, 1}, giving
     * spawnPoint[1] = 4 and bonus2[1] = 3. A row with no equipped record keeps its old values, so
     * spawnPoint can stay -1.
     */
    private void initItems() {

        cities = new EquipPart[4];
        for (int i = 0; i < layoutTable.length; i++) {
            cities[i] = new EquipPart(i, null);

            for (int j = 0; j < layoutTable[i].length / 5; j++) {
                if (layoutTable[i][j * 5 + 3] == 1) {
                    baseValues[i] = layoutTable[i][j * 5];
                    spawnPoint[i] = layoutTable[i][j * 5 + 1];
                    bonus2[i] = layoutTable[i][j * 5 + 2];
                    break;
                }
            }
        }
    }

}
