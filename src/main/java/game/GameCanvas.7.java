/*
 * Refreshes the current dialog on every update. It acts only once state[0] and state[1] agree. It
 * then refreshes the widget whose index is on top of eventQueue and refills that widget's labels
 * for the dialog kind held in state[0]. The fields hold the shared model the dialogs read and
 * edit: equipment rows in layoutTable, item pairs in damageCounts, the player list, missions, scrolling
 * and text-box progress, and the map cursor with its view rectangle. Several later cases (7, 11,
 * 31, 39) read selectedItem without building it, so a list case that builds it must run first.
 */
package game;

/**
 * Reads AnimationData's static tables (upgradeCosts, itemNames, itemPrices, placeNames,
 * previewModel) directly. mapLinks is used without a qualifier, so it comes through inheritance.
 */
public final class GameCanvas extends AnimationData implements unnamed.EventHandler {
    /**
     * Advances once per update of case 7 and wraps to 0 past 30000. Only its remainder mod 5 is
     * used: 0 and 1 each pick their own frame colour, and 2 to 4 share a third.
     */
    private long blinkTick = 0L;
    private int auxCounter = 0;
    /**
     * Updates left before the next text advance is accepted. It is reset to 2 after each accepted
     * advance.
     */
    private int textDelay = 2;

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
        dialogs[index].refresh();

        switch (state[0]) {
            case 0:
                update2();
                break;

            case 5:
                // scroll the text box, closing it after the last line
                if (textDelay == 0) {
                    // inputState[1] == 1 is an advance request. It is honoured only once the delay
                    // countdown has reached zero.
                    if (inputState[1] == 1) {
                        textDelay = 2;
                        // Closes when the cursor is already on the last line. For example, with
                        // six lines and one line per step, a request at cursor 5 gives 5 + 1 >= 6,
                        // so the box closes.
                        if (dialogs[index].find("textbox0").cursor + 1 >= inputState[3]) {
                            inputState[1] = -1;
                            state[1] = 0;
                            closePage(5);
                            labelColors[0] = -1;
                            labelColors[1] = -1;
                            background = null;
                            // The listener is told only after the portraits are cleared and the
                            // dialog is closed.
                            audio.setState((byte) 4);
                        } else {
                            dialogs[index].find("textbox0").cursor += inputState[4];
                            // With a step of one, the cursor is held on the last line. For
                            // example, with six lines, a move to 5 is clamped to 5, and the next
                            // request closes the box.
                            if (inputState[4] == 1 && dialogs[index].find("textbox0").cursor + 1 >= inputState[3]) {
                                dialogs[index].find("textbox0").cursor = (byte) (inputState[3] - 1);
                            }
                        }
                    }
                } else {
                    textDelay--;
                }
                // The request is cleared on every update, so one that arrives during the delay is
                // dropped rather than kept.
                inputState[1] = -1;
                break;

            case 7: {
                String[] labels = {"label2", "label38", "label3", "label11", "label4", "label14", "label5", "label17"};
                int category = selectedItem.pixelBufA;
                EquipPart equip = cities[category];
                // end is the first id past the tier group that holds equippedBackup. Categories 0 and
                // 1 always use 5. Category 2 groups ids below 4, 4 to 8 and 9 to 12. Category 3
                // groups ids below 5 and 5 to 9. For an id beyond the last group, end stays 0.
                int end = 0;
                if (category == 0) {
                    end = 5;
                } else if (category == 1) {
                    end = 5;
                } else if (category == 2) {
                    if (equippedBackup[category] < 4) {
                        end = 4;
                    } else if (equippedBackup[category] < 9) {
                        end = 9;
                    } else if (equippedBackup[category] < 13) {
                        end = 13;
                    }
                } else if (category == 3) {
                    if (equippedBackup[category] < 5) {
                        end = 5;
                    } else if (equippedBackup[category] < 10) {
                        end = 10;
                    }
                }
                int shown = -1;
                int item = equippedBackup[category];
                int nextItem = item;
                int nextLevel = levelMaxima[category];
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
                dialogs[index].find("label1").setColor(EquipPart.PART_COLORS[equip.partData[item]]);
                // The shown level is level + 1, which is levelMaxima itself.
                dialogs[index].find("label1").setText(equip.partNames[item] + " lv" + (level + 1));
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
                            dialogs[index].find(labels[(shown << 1) + 1]).setFrameColor(2340258);
                        } else if (blinkTick % 5L == 1L) {
                            dialogs[index].find(labels[(shown << 1) + 1]).setFrameColor(3930823);
                        } else {
                            dialogs[index].find(labels[(shown << 1) + 1]).setFrameColor(1856374);
                        }
                    }
                    dialogs[index].find(labels[shown << 1]).setFrameColor(EquipPart.PART_COLORS[equip.partData[equip.partMap[i]]]);
                    dialogs[index].find(labels[(shown << 1) + 1]).setColor(EquipPart.PART_COLORS[equip.partData[equip.partMap[i]]]);
                    dialogs[index].find(labels[(shown << 1) + 1]).setText(equip.partNames[equip.partMap[i]]);
                }
                // Rows after the last one filled get a neutral colour and a placeholder text.
                for (int i = shown + 1; i < 4; i++) {
                    dialogs[index].find(labels[i << 1]).setFrameColor(986895);
                    dialogs[index].find(labels[(i << 1) + 1]).setColor(986895);
                    dialogs[index].find(labels[(i << 1) + 1]).setText("\u65e0");
                }
                String[] costLabels = {"label26", "label29", "label27", "label30", "label28", "label31"};
                boolean fullyUpgraded = false;
                // The selected owned row is fully upgraded when its level (slot 2) equals the cap
                // in selectedItem.partLayout and its item id (slot 1) plus one hits the end of its
                // tier group. The group ends are the same as end above. For example, in category 2
                // an id of 8 gives part 9, which counts as full.
                if (layoutTable[category][selectedSlot * 5 + 2]
                        == selectedItem.partLayout[selectedItem.partMap[selectedSlot]]) {
                    int part = layoutTable[category][selectedSlot * 5 + 1] + 1;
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
                    dialogs[index].find("label39").setColor(16711680);
                    dialogs[index].find("label39").setText("\u88c5\u5907\u7b49\u7ea7\u5df2\u6ee1");
                    for (int i = 0; i < costLabels.length; i++) {
                        dialogs[index].find(costLabels[i]).setText("");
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
                            dialogs[index].find(costLabels[row << 1]).setColor(EquipPart.PART_COLORS[i - 1]);
                            dialogs[index].find(costLabels[row << 1]).setText(AnimationData.itemNames[i + 5]);
                            // The owned count is read from the inventory pair and is 0 when the
                            // item is absent. The count turns red when it is below the
                            // requirement.
                            int slot = findSlot(i + 5);
                            byte owned = 0;
                            if (slot != -1) {
                                owned = damageCounts[(slot << 1) + 1];
                            }
                            if (owned < AnimationData.upgradeCosts[category][item][0][i]) {
                                dialogs[index].find(costLabels[(row << 1) + 1]).setColor(16711680);
                            } else {
                                dialogs[index].find(costLabels[(row << 1) + 1]).setColor(16777215);
                            }
                            dialogs[index].find(costLabels[(row << 1) + 1])
                                    .setText(owned + "/" + AnimationData.upgradeCosts[category][item][0][i]);
                            row++;
                        }
                    }
                    // The money requirement fills only the count label of the next pair.
                    // costLabels has three pairs, so at most two materials leave room for it.
                    if (players[0].points < AnimationData.upgradeCosts[category][item][0][0]) {
                        dialogs[index].find(costLabels[(row << 1) + 1]).setColor(16711680);
                    } else {
                        dialogs[index].find(costLabels[(row << 1) + 1]).setColor(16777215);
                    }
                    dialogs[index].find(costLabels[(row << 1) + 1])
                            .setText(players[0].points + "/" + AnimationData.upgradeCosts[category][item][0][0]);
                    row++;
                    // Pairs left over after the money row are blanked.
                    for (int i = row; i < costLabels.length / 2; i++) {
                        dialogs[index].find(costLabels[i << 1]).setText("");
                        dialogs[index].find(costLabels[(i << 1) + 1]).setText("");
                    }
                }
                // Each stat shows its current value plus the gain to the next step. At the cap the
                // gain is 0.
                dialogs[index].find("label19").setText(equip.getW(item, level) + "+"
                        + (equip.getW(nextItem, nextLevel) - equip.getW(item, level)));
                dialogs[index].find("label21").setText(equip.getH(item, level) + "+"
                        + (equip.getH(nextItem, nextLevel) - equip.getH(item, level)));
                dialogs[index].find("label23").setText(equip.getY(item, level) + "+"
                        + (equip.getY(nextItem, nextLevel) - equip.getY(item, level)));
                dialogs[index].find("label25").setText(equip.getX(item, level) + "+"
                        + (equip.getX(nextItem, nextLevel) - equip.getX(item, level)));
                break;
            }

            case 19:
                scrollTextbox(19);
                break;

            case 13:
            case 14: {
                String[] options = {"\u8d2d\u4e70", "\u51fa\u552e", "\u9000\u51fa"};
                byte[] optionIds = {0, 1, 2};
                // The three fixed options are listed, with the dialog kind passed through as the
                // list kind. Cases 13 and 14 share this list.
                fillRows(new String[]{"label18", "label19", "label20"}, index, options, optionIds, state[0], null);
                break;
            }

            case 20:
                // Advances the preview frame by one per update until it reaches the cap.
                lives = lives < maxLives ? lives + 1 : maxLives;
                // The list cursor doubles as the category. The first owned row whose slot 3 is 1
                // becomes the selection. If no row has that flag, the previous selectedSlot is
                // kept.
                if (selectedItem == null || selectedItem.pixelBufA != dialogs[index].cursor) {
                    for (int i = 0; i < layoutTable[dialogs[index].cursor].length / 5; i++) {
                        if (layoutTable[dialogs[index].cursor][i * 5 + 3] == 1) {
                            selectedSlot = i;
                            break;
                        }
                    }
                    selectedItem = new EquipPart(dialogs[index].cursor, layoutRows[dialogs[index].cursor]);
                    // Called only when the catalogue is rebuilt, not on every update.
                    prepareGroup(30);
                }
                // A preview is loaded only when none is held. The frame restarts at 0 for the
                // newly chosen part.
                if (AnimationData.previewModel == null) {
                    activeType = selectedItem.pixelBufA;
                    currentItem = layoutTable[dialogs[index].cursor][selectedSlot * 5 + 1];
                    lives = 0;
                    loadEquipImages(activeType, currentItem);
                }
                dialogs[index].find("label28")
                        .setText("" + selectedItem.partNames[layoutTable[dialogs[index].cursor][selectedSlot * 5 + 1]]);
                break;

            case 39: {
                String[] labels = {"label6", "label24", "label60", "label10"};
                // Scrolling is needed only when the list is longer than the visible rows. labels
                // has four entries, so itemCount must stay at or below 4.
                if (selectedItem.partMap.length > dialogs[index].itemCount) {
                    // wrap the visible window when the cursor leaves it
                    if (dialogs[index].cursor == 0 && pageState[1] == dialogs[index].itemCount - 1) {
                        if (pageState[0] + dialogs[index].itemCount >= selectedItem.partMap.length) {
                            pageState[0] = 0;
                        } else {
                            pageState[0]++;
                            dialogs[index].cursor = (byte) pageState[1];
                        }
                    } else if (dialogs[index].cursor == dialogs[index].itemCount - 1 && pageState[1] == 0) {
                        if (pageState[0] == 0) {
                            pageState[0] = (short) (selectedItem.partMap.length - dialogs[index].itemCount);
                        } else {
                            pageState[0]--;
                            dialogs[index].cursor = (byte) pageState[1];
                        }
                    }
                    // Refreshed again because the cursor may have been moved above.
                    dialogs[index].refresh();
                    for (int i = 0; i < dialogs[index].itemCount; i++) {
                        dialogs[index].find(labels[i]).setColor(
                                EquipPart.PART_COLORS[selectedItem.partData[selectedItem.partMap[i + pageState[0]]]]);
                        dialogs[index].find(labels[i]).setText(selectedItem.partNames[selectedItem.partMap[i + pageState[0]]]);
                    }
                } else {
                    for (int i = 0; i < selectedItem.partMap.length; i++) {
                        dialogs[index].find(labels[i]).setColor(EquipPart.PART_COLORS[selectedItem.partData[selectedItem.partMap[i]]]);
                        dialogs[index].find(labels[i]).setText(selectedItem.partNames[selectedItem.partMap[i]]);
                    }
                    for (int i = selectedItem.partMap.length; i < dialogs[index].itemCount; i++) {
                        dialogs[index].find(labels[i]).setText("\u7a7a");
                    }
                    // itemCount is shrunk to the list length, so later updates keep taking this
                    // branch with the shorter count.
                    dialogs[index].itemCount = (byte) selectedItem.partMap.length;
                }
                int category = selectedItem.pixelBufA;
                dialogs[index].find("label63").setColor(EquipPart.PART_COLORS[selectedItem.partData[spawnPoint[category]]]);
                dialogs[index].find("label63").setText(selectedItem.partNames[spawnPoint[category]]);

                // current values against the highlighted entry: green better, red worse
                int attackNow = selectedItem.getW(spawnPoint[category], bonus2[category]);
                // The highlighted entry is row cursor + pageState[0] of layoutTable (slot 1 is the
                // id, slot 2 the level). This assumes that row order matches the order of
                // selectedItem.partMap shown in the labels.
                int attackNew = selectedItem.getW((int) layoutTable[category][(dialogs[index].cursor + pageState[0]) * 5 + 1],
                        (int) layoutTable[category][(dialogs[index].cursor + pageState[0]) * 5 + 2]);
                dialogs[index].find("label58").setText("" + attackNow);
                if (attackNow < attackNew) {
                    dialogs[index].find("label48").setColor(65280);
                } else if (attackNow > attackNew) {
                    dialogs[index].find("label48").setColor(16711680);
                } else {
                    dialogs[index].find("label48").setColor(16777215);
                }
                dialogs[index].find("label48").setText("" + attackNew);

                int defenseNow = selectedItem.getH(spawnPoint[category], bonus2[category]);
                int defenseNew = selectedItem.getH(layoutTable[category][(dialogs[index].cursor + pageState[0]) * 5 + 1],
                        layoutTable[category][(dialogs[index].cursor + pageState[0]) * 5 + 2]);
                dialogs[index].find("label15").setText("" + defenseNow);
                if (defenseNow < defenseNew) {
                    dialogs[index].find("label34").setColor(65280);
                } else if (defenseNow > defenseNew) {
                    dialogs[index].find("label34").setColor(16711680);
                } else {
                    dialogs[index].find("label34").setColor(16777215);
                }
                dialogs[index].find("label34").setText("" + defenseNew);

                int speedNow = selectedItem.getY(spawnPoint[category], bonus2[category]);
                int speedNew = selectedItem.getY(layoutTable[category][(dialogs[index].cursor + pageState[0]) * 5 + 1],
                        layoutTable[category][(dialogs[index].cursor + pageState[0]) * 5 + 2]);
                dialogs[index].find("label35").setText("" + speedNow);
                if (speedNow < speedNew) {
                    dialogs[index].find("label16").setColor(65280);
                } else if (speedNow > speedNew) {
                    dialogs[index].find("label16").setColor(16711680);
                } else {
                    dialogs[index].find("label16").setColor(16777215);
                }
                dialogs[index].find("label16").setText("" + speedNew);

                int healthNow = selectedItem.getX(spawnPoint[category], bonus2[category]);
                int healthNew = selectedItem.getX(layoutTable[category][(dialogs[index].cursor + pageState[0]) * 5 + 1],
                        layoutTable[category][(dialogs[index].cursor + pageState[0]) * 5 + 2]);
                dialogs[index].find("label44").setText("" + healthNow);
                if (healthNow < healthNew) {
                    dialogs[index].find("label47").setColor(65280);
                } else if (healthNow > healthNew) {
                    dialogs[index].find("label47").setColor(16711680);
                } else {
                    dialogs[index].find("label47").setColor(16777215);
                }
                dialogs[index].find("label47").setText("" + healthNew);
                // Stored last, so the next update's wrap test compares against this update's
                // cursor.
                pageState[1] = (short) dialogs[index].cursor;
                break;
            }

            case 21: {
                String[] buttons = {"button0", "button1", "button2", "button3"};
                // Expects at least four missions. A rarity of -1 marks an empty slot, and kind 1
                // changes the button colour.
                for (int i = 0; i < buttons.length; i++) {
                    dialogs[index].find(buttons[i]).setColor(16777215);
                    if (missions[i].rarity != -1) {
                        if (missions[i].kind == 1) {
                            dialogs[index].find(buttons[i]).setColor(16776960);
                        }
                        if (actionFlags[0] == i) {
                            dialogs[index].find(buttons[i]).setText(missions[i].name);
                        } else {
                            dialogs[index].find(buttons[i]).setText(missions[i].name);
                        }
                    } else {
                        dialogs[index].find(buttons[i]).setText("\u65e0");
                    }
                }
                dialogs[index].find("label38").setText("");
                break;
            }

            case 22:
            case 17: {
                // Cases 22 and 17 share this detail view. Only 22 writes the hint line, and 17
                // blanks it.
                if (state[0] == 22) {
                    dialogs[index].find("label20").setText("0\u952e\u653e\u5f03\u4efb\u52a1");
                } else {
                    dialogs[index].find("label20").setText("");
                }
                dialogs[index].find("label2").setText(missions[agentIndex].name);
                String[] kinds = {"\u8c03\u67e5", "\u6740\u654c", "\u6536\u96c6", "\u4ea4\u8c08",
                        "\u575a\u5b88", "\u62a4\u9001", "\u6697\u6740"};
                // kind indexes a seven-entry array, so it must be from 0 to 6.
                dialogs[index].find("label7").setText(kinds[missions[agentIndex].cost]);
                dialogs[index].find("label8").setText("" + AnimationData.placeNames[missions[agentIndex].range]);
                dialogs[index].find("label9").setText("" + AnimationData.placeNames[missions[agentIndex].tier]);
                // Shows rewardFactors[0] * 10 * rewardFactors[1]. For example, factors 3 and 2
                // give 60.
                dialogs[index].find("label14").setText(""
                        + (missions[agentIndex].paramsA[0] * 10 * missions[agentIndex].paramsA[1]));
                dialogs[index].find("label15").setText("" + missions[agentIndex].count);
                dialogs[index].find("textbox0").setText(missions[agentIndex].description);
                break;
            }

            case 23:
            case 25:
                // build the list from the occupied inventory slots
                if (equipLevels == null) {
                    int used = 0;
                    // First counts the occupied pairs, then copies them in slot order, skipping
                    // ids of -1. For example, pairs (6,2), (-1,0), (9,1) give ids {6,9} and counts
                    // {2,1}.
                    for (int i = 0; i < damageCounts.length / 2; i++) {
                        if (damageCounts[i << 1] != -1) {
                            used++;
                        }
                    }
                    // With no occupied slots both arrays stay null, so the rebuild runs again on
                    // each update.
                    if (used != 0) {
                        equipLevels = new byte[used];
                        currentSlots = new byte[used];
                        int n = 0;
                        for (int i = 0; i < damageCounts.length / 2; i++) {
                            if (damageCounts[i << 1] != -1) {
                                currentSlots[n] = damageCounts[i << 1];
                                equipLevels[n] = damageCounts[(i << 1) + 1];
                                n++;
                            }
                        }
                    }
                }
                if (dirty2) {
                    // Case 25 fills its list with kind 23, so both dialogs present the same list.
                    fillRows(new String[]{"label15", "label18", "label12"}, index, AnimationData.itemNames, currentSlots, 23,
                            equipLevels);
                }
                break;

            case 38:
                // Replaced on every update with item ids 6 to 9, each with a count of 99.
                equipLevels = new byte[4];
                currentSlots = new byte[4];
                for (int i = 0; i < currentSlots.length; i++) {
                    currentSlots[i] = (byte) (i + 6);
                    equipLevels[i] = 99;
                }
                if (dirty2) {
                    fillRows(new String[]{"label15", "label18", "label12"}, index, AnimationData.itemNames, currentSlots, 38,
                            equipLevels);
                }
                break;

            case 33:
                dialogs[index].find("label11").setText(AnimationData.itemNames[currentSlots[selectedSlot]]);
                dialogs[index].find("label18").setText("" + confirmIndex);
                // Total is the quantity times the unit price. For example, 3 of an item priced 50
                // shows 150.
                dialogs[index].find("label13").setText("" + (confirmIndex * AnimationData.itemPrices[currentSlots[selectedSlot]]));
                break;

            case 43: {
                dialogs[index].find("label11").setText(AnimationData.itemNames[currentSlots[selectedSlot]]);
                dialogs[index].find("label18").setText("" + confirmIndex);
                dialogs[index].find("label13").setText("" + (confirmIndex * AnimationData.itemPrices[currentSlots[selectedSlot]]));
                int slot;
                // Also shows how many of the item are held, or 0 when it has no inventory pair.
                if ((slot = findSlot(currentSlots[selectedSlot])) != -1) {
                    dialogs[index].find("label21").setText("" + damageCounts[(slot << 1) + 1]);
                    return;
                }
                dialogs[index].find("label21").setText("0");
                break;
            }

            case 24: {
                String[] labels = {"label13", "label15", "label9"};
                // A change of category also resets the selection to the first shop entry.
                if (selectedItem == null || selectedItem.pixelBufA != dialogs[index].cursor) {
                    selectedSlot = 0;
                    selectedItem = new EquipPart(dialogs[index].cursor, patternTable[dialogs[index].cursor]);
                }
                if (dirty2) {
                    fillRows(labels, index, selectedItem.partNames, selectedItem.partMap, 24, null);
                }
                break;
            }

            case 11: {
                int category = selectedItem.pixelBufA;
                EquipPart equip = cities[category];
                // Compares the equipped item with the upgrade candidate stat by stat. Current
                // values go to labels 11, 15, 19 and 23, and the candidate's go to labels 13, 17,
                // 21 and 25.
                int[] current = {equip.getW(spawnPoint[category], bonus2[category]),
                        equip.getH(spawnPoint[category], bonus2[category]),
                        equip.getY(spawnPoint[category], bonus2[category]),
                        equip.getX(spawnPoint[category], bonus2[category])};
                int[] upgraded = {equip.getW(equippedBackup[category], levelMaxima[category]),
                        equip.getH(equippedBackup[category], levelMaxima[category]),
                        equip.getY(equippedBackup[category], levelMaxima[category]),
                        equip.getX(equippedBackup[category], levelMaxima[category])};
                for (int i = 0; i < 4; i++) {
                    dialogs[index].find("label" + (11 + i * 4)).setText("" + current[i]);
                    if (current[i] == upgraded[i]) {
                        dialogs[index].find("label" + (13 + i * 4)).setColor(16777215);
                    } else if (current[i] > upgraded[i]) {
                        dialogs[index].find("label" + (13 + i * 4)).setColor(16711680);
                    }
                    dialogs[index].find("label" + (13 + i * 4)).setText("" + upgraded[i]);
                }
                dialogs[index].find("label30").setText("" + selectedItem.statValues[selectedItem.partMap[selectedSlot]]);
                break;
            }

            case 26:
                // Same selection rule as case 20, without a preview or a delay.
                if (selectedItem == null || selectedItem.pixelBufA != dialogs[index].cursor) {
                    for (int i = 0; i < layoutTable[dialogs[index].cursor].length / 5; i++) {
                        if (layoutTable[dialogs[index].cursor][i * 5 + 3] == 1) {
                            selectedSlot = i;
                            break;
                        }
                    }
                    selectedItem = new EquipPart(dialogs[index].cursor, layoutRows[dialogs[index].cursor]);
                }
                if (dirty2) {
                    fillRows(new String[]{"label13", "label15", "label9"}, index, selectedItem.partNames, selectedItem.partMap,
                            26, null);
                }
                break;

            case 27:
                // Shows the missing health, maxHp() - hp.
                dialogs[index].find("label13").setText("" + (players[0].getTotalA() - players[0].atlasX));
                break;

            case 28:
                // Same selection rule as cases 20 and 26, with 28 passed as the list kind.
                if (selectedItem == null || selectedItem.pixelBufA != dialogs[index].cursor) {
                    for (int i = 0; i < layoutTable[dialogs[index].cursor].length / 5; i++) {
                        if (layoutTable[dialogs[index].cursor][i * 5 + 3] == 1) {
                            selectedSlot = i;
                            break;
                        }
                    }
                    selectedItem = new EquipPart(dialogs[index].cursor, layoutRows[dialogs[index].cursor]);
                }
                if (dirty2) {
                    fillRows(new String[]{"label13", "label15", "label9"}, index, selectedItem.partNames, selectedItem.partMap,
                            28, null);
                }
                break;

            case 31:
                dialogs[index].find("label11").setText("" + selectedItem.partNames[selectedItem.partMap[selectedSlot]]);
                // Sale price is half the list price with integer division. For example, 75 gives
                // 37.
                dialogs[index].find("label13").setText("" + (selectedItem.statValues[selectedItem.partMap[selectedSlot]] / 2));
                break;

            case 29:
                if (phaseStep != phaseStepsTotal) {
                    phaseStep++;
                }
                break;

            case 12:
                updateTurnState();
                break;

            case 35:
                if (AnimationData.previewModel == null) {
                    // Reloads the stored category and part without touching lives.
                    loadEquipImages(activeType, currentItem);
                }
                break;

            case 37: {
                // move the map cursor along the chosen link and center the view on the new place
                int link = mapCursor[2] + 1;
                if (mapLinks[mapCursor[0]][link] != -1) {
                    mapCursor[0] = mapLinks[mapCursor[0]][link];
                    dialogs[37].find("label20").setText("");
                    dialogs[37].find("textbox0").setText("\u5730\u56fe\u540d\uff1a" + AnimationData.placeNames[mapCursor[0]]);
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
