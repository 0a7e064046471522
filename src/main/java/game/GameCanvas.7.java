/*
 * Refreshes the current dialog on every update. It acts only once state[0] and state[1] agree. It
 * then refreshes the widget whose index is on top of eventQueue and refills that widget's labels
 * for the dialog kind held in state[0]. The fields hold the shared model the dialogs read and
 * edit: equipment rows in ownedEquips, item pairs in inventory, the hero list, quests, scrolling
 * and text-box progress, and the map cursor with its view rectangle. Several later cases (7, 11,
 * 31, 39) read selectedEquip without building it, so a list case that builds it must run first.
 */
package game;

import javax.microedition.lcdui.Image;

/**
 * Reads AnimationData's static tables (upgradeCosts, itemNames, itemPrices, placeNames,
 * previewModel) directly. mapLinks is used without a qualifier, so it comes through inheritance.
 */
public final class GameCanvas extends AnimationData implements unnamed.EventHandler {
    /**
     * Meaning depends on the dialog. In the equipment lists it is a row of ownedEquips (five
     * values per row). In the trade dialogs 33 and 43 it is a position in itemIds. In cases 11 and
     * 31 it indexes selectedEquip.ids.
     */
    private int selectedIndex = 0;
    /**
     * Part and category handed to loadPreview whenever AnimationData.previewModel is null.
     */
    private int previewPart = 0;
    private int previewCategory = 0;
    /**
     * Case 20 raises this by one per update and clamps it at previewFrameMax. With the cap of 5 it
     * goes 0, 1, ..., 5 and then stays at 5.
     */
    private int previewFrame = 0;
    private int previewFrameMax = 5;
    /**
     * Advances once per update of case 7 and wraps to 0 past 30000. Only its remainder mod 5 is
     * used: 0 and 1 each pick their own frame colour, and 2 to 4 share a third.
     */
    private long blinkTick = 0L;
    /**
     * Widget slots indexed by the Integer on top of eventQueue, so every index pushed there must
     * be below 50.
     */
    private unnamed.Widget[] me = new unnamed.Widget[50];
    private int auxCounter = 0;
    /**
     * Receives state 4 when case 5 closes the text box, so it must be assigned before text
     * finishes.
     */
    private StateListener stateListener = null;
    /**
     * Reset to -1, together with portraitImage, when the text box closes.
     */
    private int[] portraitIds = {-1, -1};
    private Image portraitImage = null;
    /**
     * Slot 0 is the current place, used as a row of mapLinks. Case 37 reads column mapCursor[2] +
     * 1 of that row, so a value of -1 in slot 2 selects column 0.
     */
    private int[] mapCursor = {-1, -1, -1};
    /**
     * x, y, width and height of the map view. Case 37 recomputes x and y so the chosen place sits
     * in the middle.
     */
    private int[] clipRect = {0, 0, 240, 240};
    private EventStack eventQueue = new EventStack(0);
    /**
     * Case 29 counts waitTicks up by one per update until it equals waitLimit.
     */
    private int waitTicks = 0;
    private int waitLimit = 10;
    /**
     * Gates every fillList call in the list cases. While it is false, those cases only prepare
     * their data.
     */
    private boolean listEnabled = false;
    /**
     * Slot 0 is the dialog kind used by the switch. Slot 1 must equal it for anything to refresh.
     * Case 5 sets slot 1 to 0 when it closes.
     */
    public byte[] state;
    /** [0] first visible row, [1] cursor of the previous update */
    private short[] scroll = {0, 0};
    /** [1] advance request, [3] line count, [4] lines per step */
    private short[] textState = {0, -1, 0, 0, 0, 0};
    /**
     * Updates left before the next text advance is accepted. It is reset to 2 after each accepted
     * advance.
     */
    private int textDelay = 2;
    /**
     * Slot 0 is compared against each quest slot in case 21.
     */
    private byte[] questMarks = {-1, -1, -1, -1};
    /**
     * Only heroes[0] is read here, for its money, hp and maxHp().
     */
    private Hero[] heroes = null;
    /**
     * Catalogue of the category under the list cursor. Cases 20, 24, 26 and 28 rebuild it only
     * when that category changes.
     */
    private EquipPart selectedEquip;
    /**
     * One EquipPart per category, used for stat lookups in the upgrade screens 7 and 11.
     */
    private EquipPart[] equipS;
    /**
     * Per category (four slots), the equipped item's level. The next three arrays hold the upgrade
     * candidate's level and the equipped and candidate ids. The candidate level is one above the
     * level passed to the stat methods in case 7.
     */
    private int[] equippedLevels = {0, 0, 0, 0};
    private int[] upgradeLevels = {0, 0, 0, 0};
    public int[] equippedIds = {0, -1, 0, -1};
    private int[] upgradeIds = {0, -1, 0, -1};
    /** rows of 5 values per category */
    private byte[][] ownedEquips = {{0, 0, 0, 0, 0, 0, 4, 0, 1, 1}, {1, 0, 0, 0, 0, 1, 4, 3, 1, 1},
            {2, 0, 0, 0, 0, 2, 8, 0, 1, 1}, {3, 0, 0, 0, 0, 3, 4, 0, 1, 1}};
    /**
     * Per-category id lists passed straight into EquipPart by cases 20, 26 and 28. It starts null,
     * so it must be filled before those cases run.
     */
    private byte[][] ownedEquipIds = null;
    /**
     * Ids offered for sale per category in case 24. The rows have different lengths.
     */
    private byte[][] shopEquipIds = {{0, 1, 2, 3}, {0, 2, 3, 5}, {0, 4, 7, 8, 9, 12}, {0, 5}};
    /** pairs of item id and count, -1 marks a free slot */
    private byte[] inventory = new byte[32];
    /**
     * Parallel lists of item ids and counts for the item dialogs. While itemCounts is null, cases
     * 23 and 25 rebuild both from inventory.
     */
    private byte[] itemCounts = null;
    private byte[] itemIds = null;
    /**
     * Quantity chosen in the trade dialogs 33 and 43. It is multiplied by the item's price for the
     * total.
     */
    private int tradeAmount = 0;
    private Quest[] quests;
    /**
     * Starts at -1. Cases 22 and 17 index quests with it, so it must point at a real quest first.
     */
    private int questIndex = -1;

    /**
     * Runs a guard, peeks the widget index, refreshes that widget and then branches on the dialog
     * kind. Each branch writes labels found by name through Widget.find.
     */
    private void updateCurrentDialog() {
        // While a switch of dialog is still pending, the two bytes differ and nothing is
        // refreshed.
        if (state[0] != state[1]) {
            return;
        }
        // peek, not pop, so the same widget stays current on later updates.
        int index = (Integer) eventQueue.peek();
        // Refreshed before any label is written, so the text set below is what stays in place
        // after this call.
        me[index].refresh();

        switch (state[0]) {
            case 0:
                updateMainMenu();
                break;

            case 5:
                // scroll the text box, closing it after the last line
                if (textDelay == 0) {
                    // textState[1] == 1 is an advance request. It is honoured only once the delay
                    // countdown has reached zero.
                    if (textState[1] == 1) {
                        textDelay = 2;
                        // Closes when the cursor is already on the last line. For example, with
                        // six lines and one line per step, a request at cursor 5 gives 5 + 1 >= 6,
                        // so the box closes.
                        if (me[index].find("textbox0").cursor + 1 >= textState[3]) {
                            textState[1] = -1;
                            state[1] = 0;
                            closeDialog(5);
                            portraitIds[0] = -1;
                            portraitIds[1] = -1;
                            portraitImage = null;
                            // The listener is told only after the portraits are cleared and the
                            // dialog is closed.
                            stateListener.setState((byte) 4);
                        } else {
                            me[index].find("textbox0").cursor += textState[4];
                            // With a step of one, the cursor is held on the last line. For
                            // example, with six lines, a move to 5 is clamped to 5, and the next
                            // request closes the box.
                            if (textState[4] == 1 && me[index].find("textbox0").cursor + 1 >= textState[3]) {
                                me[index].find("textbox0").cursor = (byte) (textState[3] - 1);
                            }
                        }
                    }
                } else {
                    textDelay--;
                }
                // The request is cleared on every update, so one that arrives during the delay is
                // dropped rather than kept.
                textState[1] = -1;
                break;

            case 7: {
                String[] labels = {"label2", "label38", "label3", "label11", "label4", "label14", "label5", "label17"};
                int category = selectedEquip.category;
                EquipPart equip = equipS[category];
                // end is the first id past the tier group that holds upgradeIds. Categories 0 and
                // 1 always use 5. Category 2 groups ids below 4, 4 to 8 and 9 to 12. Category 3
                // groups ids below 5 and 5 to 9. For an id beyond the last group, end stays 0.
                int end = 0;
                if (category == 0) {
                    end = 5;
                } else if (category == 1) {
                    end = 5;
                } else if (category == 2) {
                    if (upgradeIds[category] < 4) {
                        end = 4;
                    } else if (upgradeIds[category] < 9) {
                        end = 9;
                    } else if (upgradeIds[category] < 13) {
                        end = 13;
                    }
                } else if (category == 3) {
                    if (upgradeIds[category] < 5) {
                        end = 5;
                    } else if (upgradeIds[category] < 10) {
                        end = 10;
                    }
                }
                int shown = -1;
                int item = upgradeIds[category];
                int nextItem = item;
                int nextLevel = upgradeLevels[category];
                int level = nextLevel - 1;
                boolean atItemMax = false;
                // The item is at its cap when the level stored at [1][1] of its cost table equals
                // its current level. The next step is then the following item at level 0.
                if (AnimationData.upgradeCosts[category][item][1][1] == nextLevel - 1) {
                    atItemMax = true;
                }
                if (atItemMax) {
                    nextItem++;
                    nextLevel = 0;
                }
                // If the next item leaves the tier group, the step stays on the current item and
                // level. All four stat deltas below then come out as +0.
                if (nextItem >= end) {
                    nextItem = item;
                    nextLevel = level;
                }
                me[index].find("label1").setColor(EquipPart.gradeColors[equip.grades[item]]);
                // The shown level is level + 1, which is upgradeLevels itself.
                me[index].find("label1").setText(equip.names[item] + " lv" + (level + 1));
                // Shows up to four rows starting at nextItem. shown is assigned only while i <
                // end, so after the loop it holds the last filled row. It stays -1 when no row
                // fits and becomes 4 when the rows run out. For example, nextItem 2 and end 4 fill
                // rows 0 and 1 and leave shown at 1.
                for (int i = nextItem; i < end && (shown = i - nextItem) < 4; i++) {
                    if (shown == 0) {
                        // blink the frame of the first row
                        blinkTick += 1L;
                        if (blinkTick > 30000L) {
                            blinkTick = 0L;
                        }
                        if (blinkTick % 5L == 0L) {
                            me[index].find(labels[(shown << 1) + 1]).setFrameColor(2340258);
                        } else if (blinkTick % 5L == 1L) {
                            me[index].find(labels[(shown << 1) + 1]).setFrameColor(3930823);
                        } else {
                            me[index].find(labels[(shown << 1) + 1]).setFrameColor(1856374);
                        }
                    }
                    me[index].find(labels[shown << 1]).setFrameColor(EquipPart.gradeColors[equip.grades[equip.ids[i]]]);
                    me[index].find(labels[(shown << 1) + 1]).setColor(EquipPart.gradeColors[equip.grades[equip.ids[i]]]);
                    me[index].find(labels[(shown << 1) + 1]).setText(equip.names[equip.ids[i]]);
                }
                // Rows after the last one filled get a neutral colour and a placeholder text.
                for (int i = shown + 1; i < 4; i++) {
                    me[index].find(labels[i << 1]).setFrameColor(986895);
                    me[index].find(labels[(i << 1) + 1]).setColor(986895);
                    me[index].find(labels[(i << 1) + 1]).setText("\u65e0");
                }
                String[] costLabels = {"label26", "label29", "label27", "label30", "label28", "label31"};
                boolean fullyUpgraded = false;
                // The selected owned row is fully upgraded when its level (slot 2) equals the cap
                // in selectedEquip.levels and its item id (slot 1) plus one hits the end of its
                // tier group. The group ends are the same as end above. For example, in category 2
                // an id of 8 gives part 9, which counts as full.
                if (ownedEquips[category][selectedIndex * 5 + 2]
                        == selectedEquip.levels[selectedEquip.ids[selectedIndex]]) {
                    int part = ownedEquips[category][selectedIndex * 5 + 1] + 1;
                    if (category <= 1) {
                        if (part > 4) {
                            fullyUpgraded = true;
                        }
                    } else if (category == 2) {
                        if (part == 4 || part == 9 || part == 13) {
                            fullyUpgraded = true;
                        }
                    } else if (category == 3 && (part == 5 || part == 10)) {
                        fullyUpgraded = true;
                    }
                }
                if (fullyUpgraded) {
                    me[index].find("label39").setColor(16711680);
                    me[index].find("label39").setText("\u88c5\u5907\u7b49\u7ea7\u5df2\u6ee1");
                    for (int i = 0; i < costLabels.length; i++) {
                        me[index].find(costLabels[i]).setText("");
                    }
                } else {
                    // material costs, then the money cost
                    int row = 0;
                    // Position 0 of a cost row is money. Each nonzero position i from 1 up is a
                    // material with item id i + 5 and grade colour i - 1. Each material takes the
                    // next pair of costLabels: name first, then owned/needed. For example, a cost
                    // of 3 at i = 2 names item 7 in row 0.
                    for (int i = 1; i < AnimationData.upgradeCosts[category][item][0].length; i++) {
                        if (AnimationData.upgradeCosts[category][item][0][i] > 0) {
                            me[index].find(costLabels[row << 1]).setColor(EquipPart.gradeColors[i - 1]);
                            me[index].find(costLabels[row << 1]).setText(AnimationData.itemNames[i + 5]);
                            // The owned count is read from the inventory pair and is 0 when the
                            // item is absent. The count turns red when it is below the
                            // requirement.
                            int slot = findInventorySlot(i + 5);
                            byte owned = 0;
                            if (slot != -1) {
                                owned = inventory[(slot << 1) + 1];
                            }
                            if (owned < AnimationData.upgradeCosts[category][item][0][i]) {
                                me[index].find(costLabels[(row << 1) + 1]).setColor(16711680);
                            } else {
                                me[index].find(costLabels[(row << 1) + 1]).setColor(16777215);
                            }
                            me[index].find(costLabels[(row << 1) + 1])
                                    .setText(owned + "/" + AnimationData.upgradeCosts[category][item][0][i]);
                            row++;
                        }
                    }
                    // The money requirement fills only the count label of the next pair.
                    // costLabels has three pairs, so at most two materials leave room for it.
                    if (heroes[0].money < AnimationData.upgradeCosts[category][item][0][0]) {
                        me[index].find(costLabels[(row << 1) + 1]).setColor(16711680);
                    } else {
                        me[index].find(costLabels[(row << 1) + 1]).setColor(16777215);
                    }
                    me[index].find(costLabels[(row << 1) + 1])
                            .setText(heroes[0].money + "/" + AnimationData.upgradeCosts[category][item][0][0]);
                    row++;
                    // Pairs left over after the money row are blanked.
                    for (int i = row; i < costLabels.length / 2; i++) {
                        me[index].find(costLabels[i << 1]).setText("");
                        me[index].find(costLabels[(i << 1) + 1]).setText("");
                    }
                }
                // Each stat shows its current value plus the gain to the next step. At the cap the
                // gain is 0.
                me[index].find("label19").setText(equip.attack(item, level) + "+"
                        + (equip.attack(nextItem, nextLevel) - equip.attack(item, level)));
                me[index].find("label21").setText(equip.defense(item, level) + "+"
                        + (equip.defense(nextItem, nextLevel) - equip.defense(item, level)));
                me[index].find("label23").setText(equip.speed(item, level) + "+"
                        + (equip.speed(nextItem, nextLevel) - equip.speed(item, level)));
                me[index].find("label25").setText(equip.health(item, level) + "+"
                        + (equip.health(nextItem, nextLevel) - equip.health(item, level)));
                break;
            }

            case 19:
                refreshDialog(19);
                break;

            case 13:
            case 14: {
                String[] options = {"\u8d2d\u4e70", "\u51fa\u552e", "\u9000\u51fa"};
                byte[] optionIds = {0, 1, 2};
                // The three fixed options are listed, with the dialog kind passed through as the
                // list kind. Cases 13 and 14 share this list.
                fillList(new String[]{"label18", "label19", "label20"}, index, options, optionIds, state[0], null);
                break;
            }

            case 20:
                // Advances the preview frame by one per update until it reaches the cap.
                previewFrame = previewFrame < previewFrameMax ? previewFrame + 1 : previewFrameMax;
                // The list cursor doubles as the category. The first owned row whose slot 3 is 1
                // becomes the selection. If no row has that flag, the previous selectedIndex is
                // kept.
                if (selectedEquip == null || selectedEquip.category != me[index].cursor) {
                    for (int i = 0; i < ownedEquips[me[index].cursor].length / 5; i++) {
                        if (ownedEquips[me[index].cursor][i * 5 + 3] == 1) {
                            selectedIndex = i;
                            break;
                        }
                    }
                    selectedEquip = new EquipPart(me[index].cursor, ownedEquipIds[me[index].cursor]);
                    // Called only when the catalogue is rebuilt, not on every update.
                    startDelay(30);
                }
                // A preview is loaded only when none is held. The frame restarts at 0 for the
                // newly chosen part.
                if (AnimationData.previewModel == null) {
                    previewCategory = selectedEquip.category;
                    previewPart = ownedEquips[me[index].cursor][selectedIndex * 5 + 1];
                    previewFrame = 0;
                    loadPreview(previewCategory, previewPart);
                }
                me[index].find("label28")
                        .setText("" + selectedEquip.names[ownedEquips[me[index].cursor][selectedIndex * 5 + 1]]);
                break;

            case 39: {
                String[] labels = {"label6", "label24", "label60", "label10"};
                // Scrolling is needed only when the list is longer than the visible rows. labels
                // has four entries, so itemCount must stay at or below 4.
                if (selectedEquip.ids.length > me[index].itemCount) {
                    // wrap the visible window when the cursor leaves it
                    if (me[index].cursor == 0 && scroll[1] == me[index].itemCount - 1) {
                        if (scroll[0] + me[index].itemCount >= selectedEquip.ids.length) {
                            scroll[0] = 0;
                        } else {
                            scroll[0]++;
                            me[index].cursor = (byte) scroll[1];
                        }
                    } else if (me[index].cursor == me[index].itemCount - 1 && scroll[1] == 0) {
                        if (scroll[0] == 0) {
                            scroll[0] = (short) (selectedEquip.ids.length - me[index].itemCount);
                        } else {
                            scroll[0]--;
                            me[index].cursor = (byte) scroll[1];
                        }
                    }
                    // Refreshed again because the cursor may have been moved above.
                    me[index].refresh();
                    for (int i = 0; i < me[index].itemCount; i++) {
                        me[index].find(labels[i]).setColor(
                                EquipPart.gradeColors[selectedEquip.grades[selectedEquip.ids[i + scroll[0]]]]);
                        me[index].find(labels[i]).setText(selectedEquip.names[selectedEquip.ids[i + scroll[0]]]);
                    }
                } else {
                    for (int i = 0; i < selectedEquip.ids.length; i++) {
                        me[index].find(labels[i]).setColor(EquipPart.gradeColors[selectedEquip.grades[selectedEquip.ids[i]]]);
                        me[index].find(labels[i]).setText(selectedEquip.names[selectedEquip.ids[i]]);
                    }
                    for (int i = selectedEquip.ids.length; i < me[index].itemCount; i++) {
                        me[index].find(labels[i]).setText("\u7a7a");
                    }
                    // itemCount is shrunk to the list length, so later updates keep taking this
                    // branch with the shorter count.
                    me[index].itemCount = (byte) selectedEquip.ids.length;
                }
                int category = selectedEquip.category;
                me[index].find("label63").setColor(EquipPart.gradeColors[selectedEquip.grades[equippedIds[category]]]);
                me[index].find("label63").setText(selectedEquip.names[equippedIds[category]]);

                // current values against the highlighted entry: green better, red worse
                int attackNow = selectedEquip.attack(equippedIds[category], equippedLevels[category]);
                // The highlighted entry is row cursor + scroll[0] of ownedEquips (slot 1 is the
                // id, slot 2 the level). This assumes that row order matches the order of
                // selectedEquip.ids shown in the labels.
                int attackNew = selectedEquip.attack((int) ownedEquips[category][(me[index].cursor + scroll[0]) * 5 + 1],
                        (int) ownedEquips[category][(me[index].cursor + scroll[0]) * 5 + 2]);
                me[index].find("label58").setText("" + attackNow);
                if (attackNow < attackNew) {
                    me[index].find("label48").setColor(65280);
                } else if (attackNow > attackNew) {
                    me[index].find("label48").setColor(16711680);
                } else {
                    me[index].find("label48").setColor(16777215);
                }
                me[index].find("label48").setText("" + attackNew);

                int defenseNow = selectedEquip.defense(equippedIds[category], equippedLevels[category]);
                int defenseNew = selectedEquip.defense(ownedEquips[category][(me[index].cursor + scroll[0]) * 5 + 1],
                        ownedEquips[category][(me[index].cursor + scroll[0]) * 5 + 2]);
                me[index].find("label15").setText("" + defenseNow);
                if (defenseNow < defenseNew) {
                    me[index].find("label34").setColor(65280);
                } else if (defenseNow > defenseNew) {
                    me[index].find("label34").setColor(16711680);
                } else {
                    me[index].find("label34").setColor(16777215);
                }
                me[index].find("label34").setText("" + defenseNew);

                int speedNow = selectedEquip.speed(equippedIds[category], equippedLevels[category]);
                int speedNew = selectedEquip.speed(ownedEquips[category][(me[index].cursor + scroll[0]) * 5 + 1],
                        ownedEquips[category][(me[index].cursor + scroll[0]) * 5 + 2]);
                me[index].find("label35").setText("" + speedNow);
                if (speedNow < speedNew) {
                    me[index].find("label16").setColor(65280);
                } else if (speedNow > speedNew) {
                    me[index].find("label16").setColor(16711680);
                } else {
                    me[index].find("label16").setColor(16777215);
                }
                me[index].find("label16").setText("" + speedNew);

                int healthNow = selectedEquip.health(equippedIds[category], equippedLevels[category]);
                int healthNew = selectedEquip.health(ownedEquips[category][(me[index].cursor + scroll[0]) * 5 + 1],
                        ownedEquips[category][(me[index].cursor + scroll[0]) * 5 + 2]);
                me[index].find("label44").setText("" + healthNow);
                if (healthNow < healthNew) {
                    me[index].find("label47").setColor(65280);
                } else if (healthNow > healthNew) {
                    me[index].find("label47").setColor(16711680);
                } else {
                    me[index].find("label47").setColor(16777215);
                }
                me[index].find("label47").setText("" + healthNew);
                // Stored last, so the next update's wrap test compares against this update's
                // cursor.
                scroll[1] = (short) me[index].cursor;
                break;
            }

            case 21: {
                String[] buttons = {"button0", "button1", "button2", "button3"};
                // Expects at least four quests. An id of -1 marks an empty slot, and status 1
                // changes the button colour.
                for (int i = 0; i < buttons.length; i++) {
                    me[index].find(buttons[i]).setColor(16777215);
                    if (quests[i].id != -1) {
                        if (quests[i].status == 1) {
                            me[index].find(buttons[i]).setColor(16776960);
                        }
                        if (questMarks[0] == i) {
                            me[index].find(buttons[i]).setText(quests[i].title);
                        } else {
                            me[index].find(buttons[i]).setText(quests[i].title);
                        }
                    } else {
                        me[index].find(buttons[i]).setText("\u65e0");
                    }
                }
                me[index].find("label38").setText("");
                break;
            }

            case 22:
            case 17: {
                // Cases 22 and 17 share this detail view. Only 22 writes the hint line, and 17
                // blanks it.
                if (state[0] == 22) {
                    me[index].find("label20").setText("0\u952e\u653e\u5f03\u4efb\u52a1");
                } else {
                    me[index].find("label20").setText("");
                }
                me[index].find("label2").setText(quests[questIndex].title);
                String[] kinds = {"\u8c03\u67e5", "\u6740\u654c", "\u6536\u96c6", "\u4ea4\u8c08",
                        "\u575a\u5b88", "\u62a4\u9001", "\u6697\u6740"};
                // kind indexes a seven-entry array, so it must be from 0 to 6.
                me[index].find("label7").setText(kinds[quests[questIndex].kind]);
                me[index].find("label8").setText("" + AnimationData.placeNames[quests[questIndex].origin]);
                me[index].find("label9").setText("" + AnimationData.placeNames[quests[questIndex].target]);
                // Shows rewardFactors[0] * 10 * rewardFactors[1]. For example, factors 3 and 2
                // give 60.
                me[index].find("label14").setText(""
                        + (quests[questIndex].rewardFactors[0] * 10 * quests[questIndex].rewardFactors[1]));
                me[index].find("label15").setText("" + quests[questIndex].reward);
                me[index].find("textbox0").setText(quests[questIndex].description);
                break;
            }

            case 23:
            case 25:
                // build the list from the occupied inventory slots
                if (itemCounts == null) {
                    int used = 0;
                    // First counts the occupied pairs, then copies them in slot order, skipping
                    // ids of -1. For example, pairs (6,2), (-1,0), (9,1) give ids {6,9} and counts
                    // {2,1}.
                    for (int i = 0; i < inventory.length / 2; i++) {
                        if (inventory[i << 1] != -1) {
                            used++;
                        }
                    }
                    // With no occupied slots both arrays stay null, so the rebuild runs again on
                    // each update.
                    if (used != 0) {
                        itemCounts = new byte[used];
                        itemIds = new byte[used];
                        int n = 0;
                        for (int i = 0; i < inventory.length / 2; i++) {
                            if (inventory[i << 1] != -1) {
                                itemIds[n] = inventory[i << 1];
                                itemCounts[n] = inventory[(i << 1) + 1];
                                n++;
                            }
                        }
                    }
                }
                if (listEnabled) {
                    // Case 25 fills its list with kind 23, so both dialogs present the same list.
                    fillList(new String[]{"label15", "label18", "label12"}, index, AnimationData.itemNames, itemIds, 23,
                            itemCounts);
                }
                break;

            case 38:
                // Replaced on every update with item ids 6 to 9, each with a count of 99.
                itemCounts = new byte[4];
                itemIds = new byte[4];
                for (int i = 0; i < itemIds.length; i++) {
                    itemIds[i] = (byte) (i + 6);
                    itemCounts[i] = 99;
                }
                if (listEnabled) {
                    fillList(new String[]{"label15", "label18", "label12"}, index, AnimationData.itemNames, itemIds, 38,
                            itemCounts);
                }
                break;

            case 33:
                me[index].find("label11").setText(AnimationData.itemNames[itemIds[selectedIndex]]);
                me[index].find("label18").setText("" + tradeAmount);
                // Total is the quantity times the unit price. For example, 3 of an item priced 50
                // shows 150.
                me[index].find("label13").setText("" + (tradeAmount * AnimationData.itemPrices[itemIds[selectedIndex]]));
                break;

            case 43: {
                me[index].find("label11").setText(AnimationData.itemNames[itemIds[selectedIndex]]);
                me[index].find("label18").setText("" + tradeAmount);
                me[index].find("label13").setText("" + (tradeAmount * AnimationData.itemPrices[itemIds[selectedIndex]]));
                int slot;
                // Also shows how many of the item are held, or 0 when it has no inventory pair.
                if ((slot = findInventorySlot(itemIds[selectedIndex])) != -1) {
                    me[index].find("label21").setText("" + inventory[(slot << 1) + 1]);
                    return;
                }
                me[index].find("label21").setText("0");
                break;
            }

            case 24: {
                String[] labels = {"label13", "label15", "label9"};
                // A change of category also resets the selection to the first shop entry.
                if (selectedEquip == null || selectedEquip.category != me[index].cursor) {
                    selectedIndex = 0;
                    selectedEquip = new EquipPart(me[index].cursor, shopEquipIds[me[index].cursor]);
                }
                if (listEnabled) {
                    fillList(labels, index, selectedEquip.names, selectedEquip.ids, 24, null);
                }
                break;
            }

            case 11: {
                int category = selectedEquip.category;
                EquipPart equip = equipS[category];
                // Compares the equipped item with the upgrade candidate stat by stat. Current
                // values go to labels 11, 15, 19 and 23, and the candidate's go to labels 13, 17,
                // 21 and 25.
                int[] current = {equip.attack(equippedIds[category], equippedLevels[category]),
                        equip.defense(equippedIds[category], equippedLevels[category]),
                        equip.speed(equippedIds[category], equippedLevels[category]),
                        equip.health(equippedIds[category], equippedLevels[category])};
                int[] upgraded = {equip.attack(upgradeIds[category], upgradeLevels[category]),
                        equip.defense(upgradeIds[category], upgradeLevels[category]),
                        equip.speed(upgradeIds[category], upgradeLevels[category]),
                        equip.health(upgradeIds[category], upgradeLevels[category])};
                for (int i = 0; i < 4; i++) {
                    me[index].find("label" + (11 + i * 4)).setText("" + current[i]);
                    if (current[i] == upgraded[i]) {
                        me[index].find("label" + (13 + i * 4)).setColor(16777215);
                    } else if (current[i] > upgraded[i]) {
                        me[index].find("label" + (13 + i * 4)).setColor(16711680);
                    }
                    me[index].find("label" + (13 + i * 4)).setText("" + upgraded[i]);
                }
                me[index].find("label30").setText("" + selectedEquip.prices[selectedEquip.ids[selectedIndex]]);
                break;
            }

            case 26:
                // Same selection rule as case 20, without a preview or a delay.
                if (selectedEquip == null || selectedEquip.category != me[index].cursor) {
                    for (int i = 0; i < ownedEquips[me[index].cursor].length / 5; i++) {
                        if (ownedEquips[me[index].cursor][i * 5 + 3] == 1) {
                            selectedIndex = i;
                            break;
                        }
                    }
                    selectedEquip = new EquipPart(me[index].cursor, ownedEquipIds[me[index].cursor]);
                }
                if (listEnabled) {
                    fillList(new String[]{"label13", "label15", "label9"}, index, selectedEquip.names, selectedEquip.ids,
                            26, null);
                }
                break;

            case 27:
                // Shows the missing health, maxHp() - hp.
                me[index].find("label13").setText("" + (heroes[0].maxHp() - heroes[0].hp));
                break;

            case 28:
                // Same selection rule as cases 20 and 26, with 28 passed as the list kind.
                if (selectedEquip == null || selectedEquip.category != me[index].cursor) {
                    for (int i = 0; i < ownedEquips[me[index].cursor].length / 5; i++) {
                        if (ownedEquips[me[index].cursor][i * 5 + 3] == 1) {
                            selectedIndex = i;
                            break;
                        }
                    }
                    selectedEquip = new EquipPart(me[index].cursor, ownedEquipIds[me[index].cursor]);
                }
                if (listEnabled) {
                    fillList(new String[]{"label13", "label15", "label9"}, index, selectedEquip.names, selectedEquip.ids,
                            28, null);
                }
                break;

            case 31:
                me[index].find("label11").setText("" + selectedEquip.names[selectedEquip.ids[selectedIndex]]);
                // Sale price is half the list price with integer division. For example, 75 gives
                // 37.
                me[index].find("label13").setText("" + (selectedEquip.prices[selectedEquip.ids[selectedIndex]] / 2));
                break;

            case 29:
                if (waitTicks != waitLimit) {
                    waitTicks++;
                }
                break;

            case 12:
                updateStatus();
                break;

            case 35:
                if (AnimationData.previewModel == null) {
                    // Reloads the stored category and part without touching previewFrame.
                    loadPreview(previewCategory, previewPart);
                }
                break;

            case 37: {
                // move the map cursor along the chosen link and center the view on the new place
                int link = mapCursor[2] + 1;
                if (mapLinks[mapCursor[0]][link] != -1) {
                    mapCursor[0] = mapLinks[mapCursor[0]][link];
                    me[37].find("label20").setText("");
                    me[37].find("textbox0").setText("\u5730\u56fe\u540d\uff1a" + AnimationData.placeNames[mapCursor[0]]);
                    // Scales map units by 20/24 and centres the place in the view. For example, x
                    // 240 and width 48 give 200 + 20 - 120 = 100. The width term is divided in
                    // steps (960 / 24 = 40, then / 2 = 20).
                    clipRect[0] = mapLinks[mapCursor[0]][5] * 20 / 24
                            + mapLinks[mapCursor[0]][7] * 20 / 24 / 2 - clipRect[2] / 2;
                    clipRect[1] = mapLinks[mapCursor[0]][6] * 20 / 24
                            + mapLinks[mapCursor[0]][8] * 20 / 24 / 2 - clipRect[3] / 2;
                }
                break;
            }

            default:
                break;
        }
    }
}
