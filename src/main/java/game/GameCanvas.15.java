/*
 * Keeps a game screen's mission list and equipment dialogs. serializeTasks packs an array of
 * SpellInfo tasks into one length-prefixed byte blob and saves it through a RecordStoreHelper, and
 * loadTasks parses that same layout back into missions. The dialog methods all share state,
 * dialogMode, dialogs and eventQueue in the same way: each loads a widget into a fixed dialogs
 * slot, stores that slot in state[1], sets dialogMode, pushes the slot number onto eventQueue and
 * then fills in labels. fillRows draws a scrolling list window around selectedSlot, and
 * removeEquipment keeps layoutTable and layoutRows in step.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import unnamed.EventHandler;
import unnamed.Widget;
import unnamed.UiManager;

public final class GameCanvas extends AnimationData implements EventHandler {
  // Each field is written as a 2-byte size followed by its value; each task record is prefixed by its total size.
  private void serializeTasks(SpellInfo[] tasks, RecordStoreHelper store) {
    // Running total of all record bytes, each record's own 2-byte prefix included.
    int length = 0;
    final byte[][] records = new byte[tasks.length][];
    for (int i = 0; i < tasks.length; ++i) {
      final SpellInfo spellInfo = tasks[i];
      // Fixed scratch buffer for one record body; only the first n bytes are kept in the record.
      final byte[] body = new byte[1000];
      int n = 0;
      // The size is two bytes per character, so a 3-character name writes 6; loadTasks reads
      // exactly that many bytes and decodes them with readUtf16.
      final byte[] nameSize = GameUtil.shortToBytes((short)(spellInfo.name.length() << 1));
      System.arraycopy(nameSize, 0, body, n, nameSize.length);
      n += nameSize.length;
      final byte[] nameBytes = GameUtil.toUtf16Bytes(spellInfo.name);
      System.arraycopy(nameBytes, 0, body, n, nameBytes.length);
      n += nameBytes.length;
      final byte[] descriptionSize = GameUtil.shortToBytes((short)(spellInfo.description.length() << 1));
      System.arraycopy(descriptionSize, 0, body, n, descriptionSize.length);
      n += descriptionSize.length;
      final byte[] descriptionBytes = GameUtil.toUtf16Bytes(spellInfo.description);
      System.arraycopy(descriptionBytes, 0, body, n, descriptionBytes.length);
      n += descriptionBytes.length;
      // Each single-byte field still carries a size of 1, which loadTasks reads and discards.
      final byte[] tierSize = GameUtil.shortToBytes((short)1);
      System.arraycopy(tierSize, 0, body, n, tierSize.length);
      n += tierSize.length;
      body[n++] = spellInfo.tier;
      final byte[] costSize = GameUtil.shortToBytes((short)1);
      System.arraycopy(costSize, 0, body, n, costSize.length);
      n += costSize.length;
      body[n++] = spellInfo.cost;
      final byte[] raritySize = GameUtil.shortToBytes((short)1);
      System.arraycopy(raritySize, 0, body, n, raritySize.length);
      n += raritySize.length;
      body[n++] = spellInfo.rarity;
      final byte[] powerSize = GameUtil.shortToBytes((short)1);
      System.arraycopy(powerSize, 0, body, n, powerSize.length);
      n += powerSize.length;
      body[n++] = spellInfo.power;
      final byte[] rangeSize = GameUtil.shortToBytes((short)1);
      System.arraycopy(rangeSize, 0, body, n, rangeSize.length);
      n += rangeSize.length;
      body[n++] = spellInfo.range;
      final byte[] durationSize = GameUtil.shortToBytes((short)1);
      System.arraycopy(durationSize, 0, body, n, durationSize.length);
      n += durationSize.length;
      body[n++] = spellInfo.duration;
      final byte[] kindSize = GameUtil.shortToBytes((short)1);
      System.arraycopy(kindSize, 0, body, n, kindSize.length);
      n += kindSize.length;
      body[n++] = spellInfo.kind;
      final byte[] dirtySize = GameUtil.shortToBytes((short)1);
      System.arraycopy(dirtySize, 0, body, n, dirtySize.length);
      n += dirtySize.length;
      // The boolean is stored as a byte, 1 for true and 0 for false.
      if (spellInfo.dirty) {
        body[n++] = 1;
      }
      else {
        body[n++] = 0;
      }
      final byte[] countSize = GameUtil.shortToBytes((short)4);
      System.arraycopy(countSize, 0, body, n, countSize.length);
      n += countSize.length;
      final byte[] countBytes = GameUtil.intToBytes(spellInfo.count);
      System.arraycopy(countBytes, 0, body, n, countBytes.length);
      n += countBytes.length;
      // The size is given in bytes, four per int, so three params write 12; loadTasks divides by 4
      // to get the count back.
      final byte[] paramsASize = GameUtil.shortToBytes((short)(4 * spellInfo.paramsA.length));
      System.arraycopy(paramsASize, 0, body, n, paramsASize.length);
      n += paramsASize.length;
      for (int j = 0; j < spellInfo.paramsA.length; ++j) {
        final byte[] valueBytes = GameUtil.intToBytes(spellInfo.paramsA[j]);
        System.arraycopy(valueBytes, 0, body, n, valueBytes.length);
        n += valueBytes.length;
      }
      final byte[] paramsBSize = GameUtil.shortToBytes((short)(4 * spellInfo.paramsB.length));
      System.arraycopy(paramsBSize, 0, body, n, paramsBSize.length);
      n += paramsBSize.length;
      for (int k = 0; k < spellInfo.paramsB.length; ++k) {
        final byte[] valueBytes = GameUtil.intToBytes(spellInfo.paramsB[k]);
        System.arraycopy(valueBytes, 0, body, n, valueBytes.length);
        n += valueBytes.length;
      }
      final byte[] progressSize = GameUtil.shortToBytes((short)(4 * spellInfo.progress.length));
      System.arraycopy(progressSize, 0, body, n, progressSize.length);
      n += progressSize.length;
      for (int l = 0; l < spellInfo.progress.length; ++l) {
        final byte[] valueBytes = GameUtil.intToBytes(spellInfo.progress[l]);
        System.arraycopy(valueBytes, 0, body, n, valueBytes.length);
        n += valueBytes.length;
      }
      // The record prefix holds the body length n, which does not count the prefix itself; a
      // 40-byte body becomes a 42-byte record that starts with 40.
      final byte[] record = new byte[n + 2];
      final byte[] recordSize = GameUtil.shortToBytes((short)n);
      System.arraycopy(recordSize, 0, record, 0, recordSize.length);
      System.arraycopy(body, 0, record, 2, n);
      records[i] = record;
      length += records[i].length;
    }
    // Two extra bytes hold the task count ahead of the concatenated records.
    this.missionData = new byte[length + 2];
    int pos = 0;
    final byte[] taskCount = GameUtil.shortToBytes((short)tasks.length);
    System.arraycopy(taskCount, 0, this.missionData, 0, 2);
    pos += 2;
    for (int i = 0; i < tasks.length; ++i) {
      System.arraycopy(records[i], 0, this.missionData, pos, records[i].length);
      pos += records[i].length;
    }
    // An empty store gets the blob as a new record; otherwise the blob is passed to saveRecord
    // with record number 1.
    if (store.getRecordCount() == 0) {
      store.addRecord(this.missionData, 0, this.missionData.length);
    }
    else {
      GameCanvas.saveRecord(store, 1, this.missionData);
    }
  }
  
  /**
   * Reverses serializeTasks: it reads the task count, then for each record reads its 2-byte size,
   * copies the body and parses the fields in the order they were written.
   */
  private void loadTasks(final byte[] data) {
    int n = 0;
    final byte[] sizeBytes = new byte[2];
    // sizeBytes is reused for the task count and for every record prefix.
    System.arraycopy(data, n, sizeBytes, 0, sizeBytes.length);
    n += sizeBytes.length;
    final int count = GameUtil.readShort(sizeBytes);
    this.missions = new SpellInfo[count];
    for (int i = 0; i < count; ++i) {
      this.missions[i] = new SpellInfo();
      System.arraycopy(data, n, sizeBytes, 0, sizeBytes.length);
      n += sizeBytes.length;
      // n is advanced past the body only once parsing ends, so each record is located by its
      // prefix and not by how much the stream consumed.
      final byte[] record = new byte[GameUtil.readShort(sizeBytes)];
      System.arraycopy(data, n, record, 0, record.length);
      final SpellInfo target = this.missions[i];
      final byte[] buffer = record;
      final SpellInfo task = target;
      final ByteArrayInputStream in = new ByteArrayInputStream(buffer);
      final DataInputStream dataInputStream = new DataInputStream(in);
      try {
        final byte[] nameBytes = new byte[(short)dataInputStream.readShort()];
        dataInputStream.read(nameBytes);
        task.name = GameUtil.readUtf16(nameBytes);
        final byte[] descriptionBytes = new byte[(short)dataInputStream.readShort()];
        dataInputStream.read(descriptionBytes);
        task.description = GameUtil.readUtf16(descriptionBytes);
        // The size prefixes of the one-byte fields are skipped without being checked, so the field
        // order must match serializeTasks exactly.
        dataInputStream.readShort();
        task.tier = dataInputStream.readByte();
        dataInputStream.readShort();
        task.cost = dataInputStream.readByte();
        dataInputStream.readShort();
        task.rarity = dataInputStream.readByte();
        dataInputStream.readShort();
        task.power = dataInputStream.readByte();
        dataInputStream.readShort();
        task.range = dataInputStream.readByte();
        dataInputStream.readShort();
        task.duration = dataInputStream.readByte();
        dataInputStream.readShort();
        task.kind = dataInputStream.readByte();
        dataInputStream.readShort();
        // Only 0 and 1 set dirty; any other byte leaves whatever the new SpellInfo already
        // holds.
        final byte flag = dataInputStream.readByte();
        if (flag == 0) {
          task.dirty = false;
        }
        else if (flag == 1) {
          task.dirty = true;
        }
        final byte[] countBytes = new byte[(short)dataInputStream.readShort()];
        dataInputStream.read(countBytes);
        task.count = GameUtil.readInt(countBytes);
        // The stored size is in bytes, so dividing by 4 gives the number of ints to read.
        task.paramsA = new int[dataInputStream.readShort() / 4];
        final byte[] paramsABytes = new byte[4];
        for (int j = 0; j < task.paramsA.length; ++j) {
          dataInputStream.read(paramsABytes);
          task.paramsA[j] = GameUtil.readInt(paramsABytes);
        }
        task.paramsB = new int[dataInputStream.readShort() / 4];
        final byte[] paramsBBytes = new byte[4];
        for (int k = 0; k < task.paramsB.length; ++k) {
          dataInputStream.read(paramsBBytes);
          task.paramsB[k] = GameUtil.readInt(paramsBBytes);
        }
        task.progress = new int[dataInputStream.readShort() / 4];
        final byte[] progressBytes = new byte[4];
        for (int l = 0; l < task.progress.length; ++l) {
          dataInputStream.read(progressBytes);
          task.progress[l] = GameUtil.readInt(progressBytes);
        }
        dataInputStream.close();
      }
      catch (IOException ex) {
        ex.printStackTrace();
      }
      n += record.length;
    }
  }
  
  /**
   * n is a mission index. The method first checks whether any escort mission is still open, then
   * shows a warning dialog whose text depends on the chosen mission.
   */
  private void showRouteStatus(final int n) {
    boolean escortActive = false;
    // An escort here means a mission with rarity other than -1, cost 5 and isComplete false; any
    // one of them blocks changing the route.
    for (int i = 0; i < this.missions.length; ++i) {
      if (this.missions[i].rarity != -1 && this.missions[i].cost == 5 && !this.missions[i].isComplete()) {
        escortActive = true;
        break;
      }
    }
    // Missions with rarity -1 never open a dialog.
    if (this.missions[n].rarity != -1) {
      if (!escortActive) {
        // When actionFlags[0] already equals n, the route is left as it is and no dialog appears.
        if (this.actionFlags[0] != n) {
          this.state[1] = 32;
          this.dialogMode = 22;
          this.dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
          this.eventQueue.push(new Integer(32));
          // A completed mission routes back to its range value. If its tier equals MapLoader.seed,
          // the player has arrived, so actionFlags[0] is cleared and n is stored in
          // actionFlags[3]. Otherwise the route goes to its tier.
          if (this.missions[n].isComplete()) {
            this.planRoute(this.actionFlags, MapLoader.seed, this.missions[n].range, n);
            this.dialogs[32].find("label6").setText("返回路标设定成功！");
            this.dialogs[32].find("label7").setText("");
          }
          else if (this.missions[n].tier == MapLoader.seed) {
            this.actionFlags[0] = -1;
            this.actionFlags[3] = (byte)n;
            this.dialogs[32].find("label6").setText("已经到达任务地点！");
            this.dialogs[32].find("label7").setText("");
          }
          else {
            this.planRoute(this.actionFlags, MapLoader.seed, this.missions[n].tier, n);
            this.dialogs[32].find("label6").setText("前往任务地点路标设定成功！");
            this.dialogs[32].find("label7").setText("");
          }
        }
      }
      else {
        this.state[1] = 32;
        this.dialogMode = 22;
        this.dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
        this.eventQueue.push(new Integer(32));
        this.dialogs[32].find("label6").setText("已经接受护送任务，");
        this.dialogs[32].find("label7").setText("暂时不能更改。");
      }
    }
  }
  
  /**
   * names are the row widget ids and zIndex the dialog slot. items holds one item id per entry and
   * labels the text for each id. amounts holds the count per entry and is read only outside modes
   * 24, 26, 28 and 38. mode chooses the colors and the detail labels.
   */
  private void fillRows(final String[] names, final int zIndex, final String[] labels, final byte[] items, final int mode, final byte[] amounts) {
    // With no items, every row shows the empty text, and in modes 23 and 25, or when state[0] is
    // 38, the detail labels are reset, with label26 still showing players[0].points.
    if (items == null) {
      for (int i = 0; i < names.length; ++i) {
        this.dialogs[zIndex].find(names[i]).setText("无");
        if (mode == 23 || mode == 25 || this.state[0] == 38) {
          this.dialogs[zIndex].find("label20").setText("0");
          this.dialogs[zIndex].find("textbox0").setText("无");
          this.dialogs[zIndex].find("label26").setText(new StringBuffer().append("").append(this.players[0].points).toString());
        }
      }
      return;
    }
    // When there are fewer items than rows the list does not wrap around.
    int fewerItems = 0;
    if (names.length > items.length) {
      fewerItems = 1;
    }
    // Row j shows entry selectedSlot-1+j, so row 1 always shows the selection. With 5 items, 3
    // rows and selectedSlot 0 the rows are 4, 0, 1; with selectedSlot 4 they are 3, 4, 0. Without
    // wrapping, 2 items and selectedSlot 0 give -1, 0, 1.
    for (int j = 0; j < names.length; ++j) {
      if (fewerItems != 0) {
        this.currentIndex = ((this.selectedSlot - 1 + j >= 0 && this.selectedSlot + j <= items.length) ? (this.selectedSlot - 1 + j) : -1);
      }
      else if (this.selectedSlot == 0) {
        this.currentIndex = ((this.selectedSlot + j - 1 < 0) ? (items.length - 1) : (this.selectedSlot + j - 1));
      }
      else if (this.selectedSlot == items.length - 1) {
        this.currentIndex = ((this.selectedSlot + j > items.length) ? 0 : (this.selectedSlot + j - 1));
      }
      else {
        this.currentIndex = this.selectedSlot + j - 1;
      }
      if (this.currentIndex != -1) {
        // Only the selected row sets the price and stock labels; the other rows just get a dimmer
        // color.
        if (j == 1) {
          // Modes 20, 24, 26 and 28 color by selectedItem.partData of the item id. Modes 23 and
          // 25, or state[0] 38, map ids 6 to 9 onto PART_COLORS 0 to 3 and give other ids a fixed
          // color.
          if (mode == 20 || mode == 24 || mode == 28 || mode == 26) {
            this.dialogs[zIndex].find(names[j]).setColor(EquipPart.PART_COLORS[this.selectedItem.partData[items[this.currentIndex]]]);
          }
          else if (mode == 23 || mode == 25 || this.state[0] == 38) {
            if (items[this.currentIndex] >= 6 && items[this.currentIndex] <= 9) {
              this.dialogs[zIndex].find(names[j]).setColor(EquipPart.PART_COLORS[items[this.currentIndex] - 6]);
            }
            else {
              this.dialogs[zIndex].find(names[j]).setColor(16777215);
            }
          }
          else {
            this.dialogs[zIndex].find(names[j]).setColor(16777215);
          }
          // Mode 24 shows statValues as the buy price, mode 28 shows half of it as the sell price
          // with integer division (75 gives 37), and mode 26 clears the price.
          if (mode == 24 || mode == 28 || mode == 26) {
            if (mode == 24) {
              this.dialogs[zIndex].find("label17").setText(new StringBuffer().append("买入：").append(this.selectedItem.statValues[items[this.currentIndex]]).toString());
            }
            else if (mode == 28) {
              this.dialogs[zIndex].find("label17").setText(new StringBuffer().append("卖出：").append(this.selectedItem.statValues[items[this.currentIndex]] / 2).toString());
            }
            else if (mode == 26) {
              this.dialogs[zIndex].find("label17").setText("");
            }
            this.dialogs[zIndex].find("label18").setText(new StringBuffer().append("现有：").append(this.players[0].points).toString());
            this.dialogs[zIndex].find("textbox0").setText("");
          }
        }
        else if (mode == 20 || mode == 24 || mode == 28 || mode == 26) {
          this.dialogs[zIndex].find(names[j]).setColor(EquipPart.PART_COLORS[this.selectedItem.partData[items[this.currentIndex]]]);
        }
        else if (mode == 23 || mode == 25 || this.state[0] == 38) {
          if (items[this.currentIndex] >= 6 && items[this.currentIndex] <= 9) {
            this.dialogs[zIndex].find(names[j]).setColor(EquipPart.PART_COLORS[items[this.currentIndex] - 6]);
          }
          else {
            this.dialogs[zIndex].find(names[j]).setColor(8894938);
          }
        }
        else {
          this.dialogs[zIndex].find(names[j]).setColor(8894938);
        }
        // Mode 38 and any mode other than 23 and 25 show just the label; modes 23 and 25 append
        // "x" and the amount, so label "Ore" with amount 3 reads "Orex3".
        if (mode != 23 && mode != 25 && mode != 38) {
          if (mode == 24 || mode == 28 || mode == 26) {
            this.dialogs[zIndex].find(names[j]).setText(labels[items[this.currentIndex]]);
          }
          else {
            this.dialogs[zIndex].find(names[j]).setText(labels[items[this.currentIndex]]);
          }
        }
        else {
          if (mode == 38) {
            this.dialogs[zIndex].find(names[j]).setText(labels[items[this.currentIndex]]);
          }
          else {
            this.dialogs[zIndex].find(names[j]).setText(new StringBuffer().append(labels[items[this.currentIndex]]).append("x").append(amounts[this.currentIndex]).toString());
          }
          // These labels use selectedSlot, not currentIndex, so every row writes the same values;
          // an itemKinds value of 1 picks the first description.
          this.dialogs[zIndex].find("label20").setText(new StringBuffer().append("").append(AnimationData.itemKinds[this.currentSlots[this.selectedSlot]]).toString());
          this.dialogs[zIndex].find("label26").setText(new StringBuffer().append("").append(this.players[0].points).toString());
          if (AnimationData.itemKinds[this.currentSlots[this.selectedSlot]] == 1) {
            this.dialogs[zIndex].find("textbox0").setText("任务物品。");
          }
          else {
            this.dialogs[zIndex].find("textbox0").setText("强化材料。");
          }
        }
      }
      else {
        // A row with no entry (-1) gets the empty text and the dim color.
        this.dialogs[zIndex].find(names[j]).setColor(8894938);
        this.dialogs[zIndex].find(names[j]).setText("空");
      }
    }
  }
  
  /**
   * Opens the detail dialog in slot 35 with the caller's dialogMode for the part at
   * selectedItem.partMap[currentItem], showing its name, level, stats and required level.
   */
  private void showEquipDetail(final EquipPart selectedItem, final byte dialogMode) {
    final int selectedSlot = this.selectedSlot;
    this.state[1] = 35;
    this.dialogMode = dialogMode;
    this.dialogs[35] = UiManager.forCanvas(this).loadWidget("/promoptsub.uid");
    this.eventQueue.push(new Integer(35));
    this.dialogs[35].find("label13").setText("");
    this.dialogs[35].find("label15").setColor(EquipPart.PART_COLORS[selectedItem.partData[selectedItem.partMap[this.currentItem]]]);
    // The level is byte 2 of entry selectedSlot in this slot type's row, so selectedSlot 1 reads
    // index 7. It is shown plus one, so a stored 2 reads as level 3, and it is also the level
    // passed to getW, getH, getX and getY.
    final byte value = this.layoutTable[selectedItem.pixelBufA][selectedSlot * 5 + 2];
    this.dialogs[35].find("label15").setText(new StringBuffer().append("").append(selectedItem.partNames[selectedItem.partMap[this.currentItem]]).toString());
    this.dialogs[35].find("label22").setText(new StringBuffer().append("等级：").append(value + 1).append("（最高").append(selectedItem.partLayout[selectedItem.partMap[this.currentItem]] + 1).append("级）").toString());
    // Slot types 0 and 1 get one category text and 2 and 3 another; higher values leave label14
    // untouched.
    if (selectedItem.pixelBufA <= 1) {
      this.dialogs[35].find("label14").setText("装备");
    }
    else if (selectedItem.pixelBufA <= 3) {
      this.dialogs[35].find("label14").setText("武器");
    }
    final String[] suffixes = { "", "", "", "" };
    this.dialogs[35].find("label27").setText(new StringBuffer().append("攻击：").append(selectedItem.getW(selectedItem.partMap[this.currentItem], value)).append(suffixes[2]).toString());
    this.dialogs[35].find("label29").setText(new StringBuffer().append("防御：").append(selectedItem.getH(selectedItem.partMap[this.currentItem], value)).append(suffixes[3]).toString());
    this.dialogs[35].find("label30").setText(new StringBuffer().append("生命：").append(selectedItem.getX((int) selectedItem.partMap[this.currentItem], (int) value)).append(suffixes[0]).toString());
    this.dialogs[35].find("label28").setText(new StringBuffer().append("弹药：").append(selectedItem.getY(selectedItem.partMap[this.currentItem], value)).append(suffixes[1]).toString());
    // label37 is only recolored when the part's partExtra exceeds players[0].kind; otherwise its
    // color is left as loaded.
    if (selectedItem.partExtra[selectedItem.partMap[this.currentItem]] > this.players[0].kind) {
      this.dialogs[35].find("label37").setColor(16711680);
    }
    this.dialogs[35].find("label37").setText(new StringBuffer().append("装备等级：").append(selectedItem.partExtra[selectedItem.partMap[this.currentItem]]).toString());
  }
  
  // Each equipment entry takes five bytes; the second byte is the item id.
  private void removeEquipment(final int n, final int itemId) {
    // n is the layoutTable row. The search takes the first entry with this item id whose bytes 2
    // and 3 are both zero; when none matches, nothing is changed and no dialog appears.
    int found = -1;
    for (int i = 0; i < this.layoutTable[n].length / 5; ++i) {
      if (this.layoutTable[n][i * 5 + 1] == itemId && this.layoutTable[n][i * 5 + 2] == 0 && this.layoutTable[n][i * 5 + 3] == 0) {
        found = i;
        break;
      }
    }
    if (found != -1) {
      this.state[1] = 32;
      this.dialogMode = 0;
      this.dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
      this.eventQueue.push(new Integer(32));
      this.dialogs[32].find("label6").setText("失去装备:");
      // The part's name and color come from cities[n], looked up by the item id.
      this.dialogs[32].find("label7").setColor(EquipPart.PART_COLORS[this.cities[n].partData[this.layoutTable[n][found * 5 + 1]]]);
      this.dialogs[32].find("label7").setText(new StringBuffer().append("").append(this.cities[n].partNames[this.layoutTable[n][found * 5 + 1]]).toString());
      // The row is rebuilt 5 bytes shorter by copying the bytes before and after the entry; for a
      // 15-byte row with found 1, bytes 0 to 4 stay and bytes 10 to 14 move to 5 to 9.
      final byte[] equipSlots = new byte[this.layoutTable[n].length - 5];
      System.arraycopy(this.layoutTable[n], 0, equipSlots, 0, found * 5);
      System.arraycopy(this.layoutTable[n], (found + 1) * 5, equipSlots, found * 5, this.layoutTable[n].length - (found + 1) * 5);
      this.layoutTable[n] = new byte[equipSlots.length];
      System.arraycopy(equipSlots, 0, this.layoutTable[n], 0, equipSlots.length);
      // layoutRows must already have a row n; it is refilled with one item id per remaining entry
      // so it keeps matching layoutTable.
      this.layoutRows[n] = new byte[this.layoutTable[n].length / 5];
      for (int j = 0; j < this.layoutRows[n].length; ++j) {
        this.layoutRows[n][j] = this.layoutTable[n][j * 5 + 1];
      }
    }
  }
}
