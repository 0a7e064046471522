/*
 * Drives the in-game menu system. Soft-key and menu-item events are routed first by the top-level
 * mode in animationDelays[0], and in mode 30 by the page code in state[1]. Each page is loaded
 * from a .uid resource into dialogs under its code, and that code is pushed onto eventQueue.
 * closePage releases the widget, pops the code when that page is on top, and empties the shared
 * image cache that loadImage fills. Shop, upgrade, equipment, bag, mission and sound pages lead
 * into one another and into a shared warning page, whose return page is kept in dialogMode.
 * onPause and onStop stop the music and the key state, and halt player movement.
 */
package game;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 游戏画布类，继承自GameData，负责处理游戏的主要界面和操作。
 */
public final class GameCanvas extends GameData implements unnamed.EventHandler {

    /**
     * While this is positive, onSoftKey drops every soft key and menu event before looking at any
     * page.
     */
    private int hitCount = 0;
    /**
     * When an abandoned mission has no slotBit, the first three entries are set back to -1.
     */
    private int[] bossState = {-1, -1, -1, -1};
    /**
     * Set to 30 when page 37 is left with the right soft key.
     */
    private int cursorRow = 0;
    /**
     * On the buy, sell, upgrade and compare pages this indexes selectedItem.partMap. On pages 13
     * and 14 it is the menu option (0, 1 or 2) that the left soft key acts on.
     */
    private int selectedSlot = 0; // 选中的槽位
    /**
     * Reset to 0 just before loadItem(30) or loadBattleImages runs when the equipment pages are
     * left.
     */
    private int currentItem = 0;
    private int activeType = 0;
    private int healthPoints = 0;

    /**
     * Read right after applyCost. A positive value sends the upgrade to the exchange page, which
     * shows this number as the gold spent on automatic purchase.
     */
    private int elapsedTicks; // 自动购买缺少材料所需的金钱

    /**
     * Read when pages 32, 35 and 44 close. For example, setting it to 7 before a warning returns
     * the player to the upgrade detail page 7 once the warning is dismissed.
     */
    private byte dialogMode = -1; // 提示对话关闭后返回的状态
    /**
     * Both paths of onPause set this to true.
     */
    private boolean paused = false; // 暂停标志

    private boolean musicOn = false; // 决定状态界面显示的角色名
    /**
     * Committed from currentIndex2 when a volume page is confirmed. SoundManager.volume becomes 20
     * times this value, so level 3 gives 60 and level 5 gives 100.
     */
    private int currentMap = -1; // 当前音量等级
    /**
     * Pending level on the volume page. It is seeded from currentMap when the settings page opens,
     * so cancelling leaves the committed level unchanged.
     */
    private int currentIndex2 = -1; // 设定界面中选择的音量等级

    /**
     * Indexed by page code. Most codes equal the state[1] value that handles the page. The
     * exceptions: the return-to-menu question, handled as state 45, lives in slot 47; state 17
     * closes slot 22; state 34 closes slot 8.
     */
    private unnamed.Widget[] dialogs = new unnamed.Widget[50]; // 对话框数组
    private int equipSlotIndex = 0; // 装备槽索引
    /**
     * Ten rows of six shorts. Abandoning a mission sets to -1 every column of the first row whose
     * columns 3 and 4 equal that mission's rarity and col.
     */
    private short[][] slotTable = new short[10][6];

    /**
     * Key state holder. It gets setState(0) when a page covers play and setState(4) when play
     * resumes; onPause also calls reset on it.
     */
    private KeyState audio = null;

    /**
     * onSoftKey acts only while both entries are equal, and entry 0 picks the branch (12 or 30).
     * Confirming a return to the main menu sets entry 1 to 11, so input is dropped until the two
     * entries match again.
     */
    private int[] animationDelays = {8, 8};
    private int choice = 0; // 选择索引
    /**
     * The status page shows entry 1 minus entry 0. Leaving page 30 passes the whole array to
     * gainExperience.
     */
    private int[] goldCounts = {0, 0};

    /**
     * Holds Integer page codes. Every page load is followed by a push of the same code, and
     * closePage pops a code only when it is on top.
     */
    private ObjectStack eventQueue = new ObjectStack(0); // 已打开页面的栈

    /**
     * Set back to 0 when the player confirms a return to the main menu.
     */
    private int phaseStep = 0;
    /**
     * Set to true whenever the equipment, purchase, sell, upgrade or bag pages open.
     */
    private boolean dirty2 = false;
    /**
     * All fourteen entries are nulled when page 37 is closed with either soft key.
     */
    private Image[] cachedImages = new Image[14];
    /**
     * Static, so every instance sees the same array. It is replaced with a fresh 85-slot array
     * when the player returns to the main menu.
     */
    public static Image[] images = new Image[85];
    /**
     * Parallel to imageKeys: entry i holds the image loaded from the path in imageKeys[i]. A null
     * entry marks a free slot.
     */
    private Image[] imageCache = new Image[100]; // 图片缓存
    private String[] imageKeys = new String[100]; // 缓存图片对应的资源路径

    /**
     * Entry 0 is the top-level game state. While it is 0 in mode 30, the soft keys open the pause
     * and main menus; a return to the menu sets it to -1. Entry 1 is the page code that onSoftKey
     * dispatches on.
     */
    public byte[] state;
    /**
     * Entry 2 picks the sub-page handled in mode 12 (2, 4, 5 or 6). It is reset to 0 whenever that
     * sub-page closes.
     */
    private byte[] flagTable = {1, -1, 0, 0, 0, 1, 1};

    /**
     * Entry 0 is the first slot shown on the compare page; its four slot buttons select
     * pageState[0] plus 0 to 3. Both entries are zeroed when the compare page opens.
     */
    private short[] pageState = {0, 0}; // 页面状态
    /**
     * For the help page, entry 0 is zeroed and entry 5 receives the text box's getMaxIndex() minus
     * 1.
     */
    private short[] directionState = {0, -1, 0, 0, 0, 0};
    /**
     * Entry 3 holds a mission index and is cleared to -1 when that mission is abandoned. Entry 0
     * is also set to -1 on every abandonment.
     */
    private byte[] actionFlags = {-1, -1, -1, -1};
    /**
     * Indexed by choice on the yes/no page 10, and by a mission's slotBit when a mission of the
     * current seed group is abandoned.
     */
    private ScriptReader[] frames = null;
    /**
     * Every entry's mode is set to 1 when an abandoned mission matches the current seed or has
     * cost 5.
     */
    private TrackedActor[] areas;
    /**
     * Only entry 0 is used here. Its kind is shown as the level and compared with part level
     * requirements, its slot is charged for repairs, and its direction fields are cleared on pause
     * and stop.
     */
    private Turret[] players = null; // 玩家数组
    /**
     * Cleared when the equipment page and the status page are left.
     */
    private Turret[] dummyUnits = null;

    /**
     * Part list of the category being bought, sold, upgraded or compared. Its category indexes
     * spawnPoint, layoutTable and cities, and partMap[selectedSlot] picks the concrete part. It is
     * nulled when those pages close.
     */
    private EquipPart selectedItem; // 选中的装备
    /**
     * One EquipPart per category 0 to 3. The status page uses spawnPoint[i] to look up the equipped
     * part's colour code in partData and its name in partNames.
     */
    private EquipPart[] cities;
    /**
     * Copied into levelMaxima before the buy and upgrade confirmations, then left untouched.
     */
    private int[] bonus2 = {0, 0, 0, 0};

    /**
     * Copy of bonus2 with the chosen category overridden: 0 for a purchase, or the slot's layout
     * byte plus 1 for an upgrade.
     */
    private int[] levelMaxima = {0, 0, 0, 0};
    /**
     * Holds one part index per category 0 to 3. Equipment-related pages pass all four to
     * loadBattleImages when they close.
     */
    public int[] spawnPoint = {0, -1, 0, -1}; // 当前装备

    /**
     * Copy of spawnPoint in which the selected category holds the candidate part. It is built
     * before the buy and upgrade confirmations, so spawnPoint itself is not changed at that point.
     */
    private int[] equippedBackup = {0, -1, 0, -1};
    /**
     * Copied into endPoints before the buy and upgrade confirmations.
     */
    private int[] baseValues = {0, 0, 0, 0};
    /**
     * Copy of baseValues. A purchase zeroes the selected category's entry; an upgrade keeps all
     * four values.
     */
    private int[] endPoints = {0, 0, 0, 0};

    /**
     * One row per category; the first byte equals the row's category. Each slot owns five bytes
     * starting at slot*5: byte +1 is read as the level, and byte +2 is compared with the part's
     * partLayout. Example: category 1, slot 1 reads level layoutTable[1][6] = 4 and compare byte
     * layoutTable[1][7] = 3. Only slots 0 and 1 fit in a ten-byte row.
     */
    private byte[][] layoutTable = {
    {0, 0, 0, 0, 0, 0, 4, 0, 1, 1}, {1, 0, 0, 0, 0, 1, 4, 3, 1, 1}, {2, 0, 0, 0, 0, 2, 8, 0, 1, 1}, 
    {3, 0, 0, 0, 0, 3, 4, 0, 1, 1}
    };
    /**
     * Nulled together with currentSlots whenever a bag page is left or an item sale is confirmed.
     */
    private byte[] equipLevels = null;
    /**
     * Must be non-null before the left soft key on pages 25 and 38 opens an item confirmation.
     */
    private byte[] currentSlots = null;

    /**
     * Reset to 0 each time the buy-item or sell-item confirmation opens.
     */
    private int confirmIndex = 0; // 确认索引
  
    /**
     * Every entry's mode is set to -1 alongside the areas reset when a mission is abandoned.
     */
    private Counter[] bouncers;
    /**
     * A mission whose rarity is -1 counts as empty: its list button opens nothing, and abandoning
     * it changes no state.
     */
    private SpellInfo[] missions; // 任务信息数组
    /**
     * Set to 0 through 3 by the four mission buttons. It is reset to -1 whenever the mission
     * detail or abandon flow ends.
     */
    private int agentIndex = -1; // 当前查看的任务索引

    /**
     * 处理软键及菜单项的选择事件。
     * 
     * @param id 软键或菜单项的标识符。
     */
    public final void onSoftKey(String id) {
        // Events that arrive while the two entries differ are ignored. Confirming a return to the
        // main menu relies on this to stop further input.
        if (animationDelays[0] != animationDelays[1]) {
            return;
        }
        // A positive hitCount swallows the event the same way.
        if (hitCount > 0) {
            return;
        }
        // Only top-level modes 12 and 30 react; any other mode ignores the event.
        switch (animationDelays[0]) {
            case 12 :
                // In mode 12, flagTable[2] picks the sub-page, and 0 means none is open. Each case
                // closes its own slot: 2 closes 3, 4 closes 40, 5 closes 41 and 6 closes 42.
                switch (flagTable[2]) {
                    case 0 :
                        break;
                    case 2 :
                        if (id.equals("RSOFT")) {
                            flagTable[2] = 0;

                            closePage(3);
                        }
                        break;
                    case 4 : // 音量设定
                        if (id.equals("LSOFT")) {
                            
                            // Commits the pending level. For example, a pending level of 4 sets
                            // the volume to 80.
                            currentMap = currentIndex2;
                            SoundManager.volume = 20 * (currentMap);

                            // Every sound stops, then the requested track plays again. Track 7 is
                            // used when requestedIndex is -1, so something always plays after
                            // confirming.
                            SoundManager.stopAll();

                            if (SoundManager.requestedIndex == -1) {
                                SoundManager.requestedIndex = 7; // 如果requestedIndex为-1，设置为7
                            }

                            SoundManager.play(SoundManager.requestedIndex);
                            flagTable[2] = 0;

                            closePage(40);
                        }
                        // Cancel closes the page without copying currentIndex2, so the earlier
                        // volume level stays.
                        if (id.equals("RSOFT")) {
                            flagTable[2] = 0;

                            closePage(40);
                        }
                        break;
                    case 5 :
                        if (id.equals("RSOFT")) {
                            flagTable[2] = 0;  
                            closePage(41);
                        }
                        break;
                    case 6 :
                        if (id.equals("RSOFT")) {
                            flagTable[2] = 0;  
                            closePage(42);
                        }
                        break;
                }
                break;
            case 30 :
                // In mode 30, each page code has its own handler. An opening branch sets state[1],
                // loads the page into the matching slot and pushes its code. A closing branch sets
                // the next code before calling closePage.
                switch (state[0]) {
                    case 0 :
                        if (id.equals("LSOFT")) {
                            // setState(0) is used whenever a page covers active play; every branch
                            // that returns to play (state[1] = 0) uses setState(4) instead.
                            audio.setState((byte) 0);
                            state[1] = 1;
                            dialogs[1] = unnamed.UiManager.forCanvas(this).loadWidget("/pause.uid");

                            eventQueue.push(new Integer(1));
                            //点开暂停菜单
                            SoundManager.stopMusic();
                            return;
                        }
                        if (id.equals("RSOFT")) {
                            audio.setState((byte) 0);
                            state[1] = 2;
                            SoundManager.stopMusic();
                            dialogs[2] = unnamed.UiManager.forCanvas(this).loadWidget("/menu.uid");

                            eventQueue.push(new Integer(2));
                            //点开主菜单
                            return;
                        }
                        break;
                    case 1 : //这部分是处理暂停时候的逻辑
                        // Either the right soft key or the resume item closes the pause page and
                        // resumes the music stopped when it opened.
                        if (id.equals("RSOFT") || id.equals("继续游戏")) { //这部分是-返回游戏-逻辑
                            audio.setState((byte) 4);
                            state[1] = 0;
                            closePage(1);
                            SoundManager.resumeMusic();
                        }
                        if (id.equals("设定")) { //这部分是-开启音乐设定菜单-逻辑
                            state[1] = 18;
                            // Starts the volume page at the committed level, so cancelling changes
                            // nothing.
                            currentIndex2= currentMap;
                            dialogs[18] = unnamed.UiManager.forCanvas(this).loadWidget("/misic.uid");

                            eventQueue.push(new Integer(18));

                            return;
                        }
                        if (id.equals("帮助")) { //这部分是-开启帮助菜单-逻辑
                            state[1] = 19;
                            dialogs[19] = unnamed.UiManager.forCanvas(this).loadWidget("/help.uid");
                            dialogs[19].find("textbox0")
                                    .setText("战斗中操作：,2键向上移动,4键向左移动,6键向右移动,8键向下移动,5键使用主武器,9键使用副武器,双击方向键2，4，6，8使用冲锋技能。左软键代表系统菜单；右软键代表查看属性。城市内操作：,2键向上移动,4键向左移动,6键向右移动,8键向下移动,5键对话。,,菜单内操作：,2键向上翻页,4键向左翻页,6键向右翻页,8键向下翻页,5键确定。,,在装备界面中：,按0键查看当前选中的装备。,按5键更换装备。任务部分操作： 在任务选择界面中，按0键设定或取消路标。 在任务信息界面中，按0键放弃任务。");
                            // The help page starts at index 0, and entry 5 receives the last index
                            // of the loaded text box.
                            directionState[0] = 0;
                            directionState[5] = (short) (((unnamed.TextBox) (dialogs[19].find("textbox0"))).getLineCount() - 1);

                            eventQueue.push(new Integer(19));
                            return;
                        }
                        if (id.equals("返回菜单")) { //这部分是-返回主菜单-逻辑
                            // The question is handled as state 45 but stored in slot 47. Case 45
                            // sets its own return state, so dialogMode 1 is not read on that path.
                            state[1] = 45;
                            dialogMode = 1;
                            dialogs[47] = unnamed.UiManager.forCanvas(this).loadWidget("/soldask.uid");

                            eventQueue.push(new Integer(47));
                            dialogs[47].find("label10").setText("是否返回主菜单？");

                            return;
                        }
                        break;
                    case 2 : // 这部分是开启主菜单时
                        if (id.equals("RSOFT")) {
                            audio.setState((byte) 4);
                            state[1] = 0;
                            closePage(2);
                            SoundManager.resumeMusic();
                            return;
                        }
                        if (id.equals("状态")) { //这部分是-查看人物状态-逻辑
                            // The main menu is closed before the status page opens, so leaving the
                            // status page (case 41) has to reload the menu rather than simply pop
                            // back to it.
                            state[1] = 41;

                            closePage(2);
                            dialogs[41] = unnamed.UiManager.forCanvas(this).loadWidget("/newactor.uid");

                            eventQueue.push(new Integer(41));
                            
                            // Both character names are fixed strings; musicOn alone chooses which
                            // one label11 shows.
                            if (musicOn) {
                                dialogs[41].find("label11").setText("沈云龙");
                            } else dialogs[41].find("label11").setText("柳惠拳");
                            
                            // players[0].kind is shown with a level suffix.
                            dialogs[41].find("label12").setText(players[0].kind + "级");//这个是人物等级

                            dialogs[41].find("label14").setText("" + (goldCounts[1] - goldCounts[0]));

                            dialogs[41].find("label24").setText("" + players[0].getTotalA());

                            dialogs[41].find("label28").setText("" + players[0].getTotalB());

                            dialogs[41].find("label22").setText("" + players[0].getTotalC());

                            dialogs[41].find("label26").setText("" + players[0].getTotalD());

                            String[] attributeLabels = { "label34", "label35", "label36", "label37" };

                            // For each category 0 to 3, spawnPoint[i] selects the equipped part of
                            // cities[i]. Its partData entry picks the colour from
                            // EquipPart.PART_COLORS, and partNames gives the text.
                            for (int i = 0; i < attributeLabels.length; i++) {
                                dialogs[41].find(attributeLabels[i])
                                        .setColor(EquipPart.PART_COLORS[cities[i].partData[spawnPoint[i]]]);
                                // 设置 label 颜色
                                dialogs[41].find(attributeLabels[i]).setText("" + cities[i].partNames[spawnPoint[i]]);
                                // 设置 label 文本
                            }
                            return;
                        }
                        if (id.equals("装备")) { //这部分是移动到装备选单
                            dirty2 = true;
                            // The equipment page opens on category tab 0. A tab chosen later is
                            // saved in equipSlotIndex when the compare page opens.
                            equipSlotIndex = 0;
                            state[1] = 20;

                            closePage(2);
                            dialogs[20] = unnamed.UiManager.forCanvas(this).loadWidget("/equipment.uid");

                            // Layout mode 4 is also set on the purchase, sell and upgrade pages.
                            dialogs[20].layoutMode = 4;
                            eventQueue.push(new Integer(20));

                            return;
                        }

                        if (id.equals("任务")) { //这部分是-查看当前任务-逻辑
                            state[1] = 21;
                            closePage(2);

                            dialogs[21] = unnamed.UiManager.forCanvas(this).loadWidget("/mission.uid");

                            eventQueue.push(new Integer(21));

                            return;
                        }
                        if (id.equals("包裹")) { //这部分是移动到包裹选单
                            dirty2 = true;
                            state[1] = 23;

                            closePage(2);

                            dialogs[23] = unnamed.UiManager.forCanvas(this).loadWidget("/baoguo.uid");

                            eventQueue.push(new Integer(23));

                            return;
                        }
                        break;
                    case 5 :
                        return;
                    case 7 :
                        if (id.equals("LSOFT")) { //这部分是-确定升级装备-逻辑
                            // Only the bumpEquipCount path sets upgraded to true. The levelUpItem
                            // path and all the warning paths leave it false, so the success page
                            // below appears only after bumpEquipCount.
                            boolean upgraded = false;

                            EquipPart itemToUpgrade = selectedItem;

                            // Picks one of two paths. If the slot's compare byte (+2) equals the
                            // part's partLayout value, the slot level is raised through
                            // levelUpItem after level checks; otherwise applyCost and
                            // bumpEquipCount are used.
                            if (layoutTable[itemToUpgrade.pixelBufA][selectedSlot * 5 + 2] == itemToUpgrade.partLayout[itemToUpgrade.partMap[selectedSlot]]) {

                                // Level caps depend on the category. Categories 0 and 1 are full
                                // once the next level would exceed 4. Category 2 stops when the
                                // next level would be 4, 9 or 13, and category 3 when it would be
                                // 5 or 10. For example, category 2 at level 8 gives next level 9,
                                // so the full-level notice appears.
                                boolean isMaxLevel = false;
                                if (itemToUpgrade.pixelBufA <= 1) {
                                    if (layoutTable[itemToUpgrade.pixelBufA][selectedSlot * 5 + 1] + 1 > 4) {
                                        isMaxLevel = true;
                                    }
                                } else if (itemToUpgrade.pixelBufA == 2) {
                                    if (layoutTable[itemToUpgrade.pixelBufA][selectedSlot * 5 + 1] + 1 == 4
                                        || layoutTable[itemToUpgrade.pixelBufA][selectedSlot * 5 + 1] + 1 == 9
                                        || layoutTable[itemToUpgrade.pixelBufA][selectedSlot * 5 + 1] + 1 == 13) {
                                        isMaxLevel = true;
                                    }
                                } else if (itemToUpgrade.pixelBufA == 3) {
                                    if (layoutTable[itemToUpgrade.pixelBufA][selectedSlot * 5 + 1] + 1 == 5
                                        || layoutTable[itemToUpgrade.pixelBufA][selectedSlot * 5 + 1] + 1 == 10) {
                                        isMaxLevel = true;
                                    }
                                }

                                if (isMaxLevel) {
                                    state[1] = 32;
                                    dialogMode = 7;
                                    dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                    eventQueue.push(new Integer(32));
                                    dialogs[32].find("label6").setText("恭喜！");
                                    dialogs[32].find("label7").setText("装备等级已满！"); // 提示装备等级已满
                                } else {
                                    // partExtra at the next level is the required player level.
                                    // For example, if that value is 10 while players[0].kind is 8,
                                    // the warning names level 10 and nothing is charged.
                                    if (cities[itemToUpgrade.pixelBufA].partExtra[layoutTable[itemToUpgrade.pixelBufA][selectedSlot * 5 + 1] + 1] > players[0].kind) {
                                        state[1] = 32;
                                        dialogMode = 7;
                                        dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                        eventQueue.push(new Integer(32));
                                        dialogs[32].find("label6").setText("下一级装备需要");
                                        dialogs[32].find("label7")
                                            .setText("主角等级：" + cities[itemToUpgrade.pixelBufA].partExtra[layoutTable[itemToUpgrade.pixelBufA][selectedSlot * 5
                                                    + 1] + 1]);
                                    } else {
                                        // A false result from applyCost(..., false) shows the
                                        // money warning. elapsedTicks is checked right afterwards,
                                        // and a positive value opens the exchange page instead of
                                        // upgrading at once.
                                        if (!applyCost(itemToUpgrade.pixelBufA,
                                                itemToUpgrade.partMap[selectedSlot],
                                                false)) {
                                            state[1] = 32;
                                            dialogMode = 7;
                                            dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                            eventQueue.push(new Integer(32));

                                            dialogs[32].find("label6").setText("金钱不足");
                                            dialogs[32].find("label7").setText("");
                                        } else {
                                            if (elapsedTicks > 0) {
                                                state[1] = 44;
                                                dialogMode = 7;
                                                dialogs[44] = unnamed.UiManager.forCanvas(this).loadWidget("/exchange.uid");

                                                eventQueue.push(new Integer(44));
                                                dialogs[44].find("label10").setText("材料不足，缺少的材料将");
                                                dialogs[44].find("label14")
                                                    .setText("用" + elapsedTicks + "金自动购买");
                                            } else {
                                                // With nothing left to buy, the level rises
                                                // immediately and page 7 stays on the stack.
                                                levelUpItem(itemToUpgrade);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // On this path, a false result from applyCost shows the materials
                                // warning rather than the money warning.
                                if (!applyCost(itemToUpgrade.pixelBufA, itemToUpgrade.partMap[selectedSlot],
                                        false)) {
                                    state[1] = 32; // 材料不足
                                    dialogMode = 7; // 页面操作结束后返回该状态
                                    dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                    eventQueue.push(new Integer(32));
                                    dialogs[32].find("label6").setText("材料不足");
                                    dialogs[32].find("label7").setText("");
                                } else if (elapsedTicks > 0) {
                                    state[1] = 44; // 提示购买材料
                                    dialogMode = 7;
                                    dialogs[44] = unnamed.UiManager.forCanvas(this).loadWidget("/exchange.uid");

                                    eventQueue.push(new Integer(44));
                                    dialogs[44].find("label10").setText("材料不足，缺少的材料将");
                                    dialogs[44].find("label14").setText("用" + elapsedTicks + "金自动购买");
                                } else {
                                    bumpEquipCount(itemToUpgrade);
                                    upgraded = true;
                                }
                            }
                            // Page 7 is closed first, and the success notice returns to the
                            // upgrade list through dialogMode 26.
                            if (upgraded) { // 强化成功
                                closePage(7); // 关闭升级界面
                                state[1] = 32;
                                dialogMode = 26;
                                dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                eventQueue.push(new Integer(32));
                                dialogs[32].find("label6").setText("强化成功");
                                dialogs[32].find("label7").setText("装备等级+1");

                                return;
                            }
                        }

                        // Cancel returns to the upgrade list 26 without changing anything staged
                        // in equippedBackup.
                        if (id.equals("RSOFT")) { //这部分是-取消升级装备-逻辑
                            state[1] = 26;

                            closePage(7);
                            return;
                        }
                        break;
                    case 8 :
                        return;
                    case 10 :
                        if (id.equals("是")) {
                            // choice selects the script reader. "Yes" passes 0 and "no" passes 1
                            // as the first argument of readJump, both with 2 as the second, and
                            // both resume play.
                            frames[choice].readJump(0, 2);
                            state[1] = 0;

                            audio.setState((byte) 4);
                            closePage(10);
                            return;
                        }
                        if (id.equals("否") || id.equals("RSOFT")) {
                            frames[choice].readJump(1, 2);
                            state[1] = 0;
                            state[1] = 0;

                            audio.setState((byte) 4);
                            closePage(10);
                            return;
                        }
                        break;
                    case 11 : //装备购买确认
                        if (id.equals("是")) { //这部分是-确认购买装备-逻辑
                            // upgradeItem decides whether the purchase happens. If it returns
                            // false, nothing changes and page 11 stays open.
                            if (upgradeItem(selectedItem)) {
                                closePage(11);

                                state[1] = 32;
                                dialogMode = 24;
                                dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                eventQueue.push(new Integer(32));

                                // The notice shows the bought part's name in its partData colour.
                                // dialogMode 24 returns to the purchase list when the notice is
                                // dismissed.
                                dialogs[32].find("label6")
                                        .setColor(EquipPart.PART_COLORS[selectedItem.partData[selectedItem.partMap[selectedSlot]]]);
                                dialogs[32].find("label6")
                                        .setText("" + selectedItem.partNames[selectedItem.partMap[selectedSlot]]);
                                dialogs[32].find("label7").setText("购买成功！");

                                return;
                            }
                        }
                        if (id.equals("否") || id.equals("RSOFT")) { //这部分是-取消购买装备-逻辑
                            state[1] = 24;

                            closePage(11);

                            return;
                        }

                        break;
                    case 13 :
                        if (id.equals("LSOFT")) {
                            // Page 13 closes before the chosen page opens. Option 2 resumes play
                            // without opening anything, and any other selectedSlot value only
                            // closes the page.
                            closePage(13);

                            switch (selectedSlot) {
                                case 0 : // 购买界面
                                    dirty2 = true;
                                    state[1] = 24;
                                    dialogs[24] = unnamed.UiManager.forCanvas(this).loadWidget("/purchase.uid");

                                    eventQueue.push(new Integer(24));

                                    dialogs[24].layoutMode = 4;
                                    break;
                                case 1 : // 出售界面
                                    dirty2 = true;
                                    state[1] = 28;
                                    dialogs[28] = unnamed.UiManager.forCanvas(this).loadWidget("/sold.uid");

                                    eventQueue.push(new Integer(28));

                                    dialogs[28].layoutMode = 4;
                                    break;
                                case 2 : // 离开
                                    audio.setState((byte) 4);
                                    state[1] = 0;
                                    break;
                            }
                            return;
                        }
                        if (id.equals("RSOFT")) {
                            audio.setState((byte) 4);
                            state[1] = 0;

                            closePage(13);
                            return;
                        }
                        break;
                    case 14 :
                        if (id.equals("LSOFT")) {
                            closePage(14);
                            // Options 0 and 1 load the same bag layout but differ in state: 38
                            // leads to the buy-item confirmation 43, and 25 to the sell-item
                            // confirmation 33.
                            switch (selectedSlot) {
                                case 0 :
                                    selectedSlot = 0;
                                    dirty2 = true;
                                    state[1] = 38; 
                                    dialogs[38] = unnamed.UiManager.forCanvas(this).loadWidget("/baoguo.uid");

                                    eventQueue.push(new Integer(38));

                                    break;
                                case 1 :
                                    selectedSlot = 0;
                                    dirty2 = true;
                                    state[1] = 25;
                                    dialogs[25] = unnamed.UiManager.forCanvas(this).loadWidget("/baoguo.uid");

                                    eventQueue.push(new Integer(25));

                                    break;
                                case 2 :
                                    audio.setState((byte) 4);
                                    state[1] = 0;
                                    break;
                            }
                            return;
                        }
                        if (id.equals("RSOFT")) {
                            audio.setState((byte) 4);
                            state[1] = 0;

                            closePage(14);
                            return;
                        }
                        break;
                    case 15 :
                        // Opens the upgrade list with the slot reset to 0, after closing the
                        // question page.
                        if (id.equals("是")) {
                            selectedSlot = 0;
                            dirty2 = true;
                            state[1] = 26;

                            closePage(15);

                            dialogs[26] = unnamed.UiManager.forCanvas(this).loadWidget("/upgrade.uid");

                            eventQueue.push(new Integer(26));

                            dialogs[26].layoutMode = 4;

                            return;
                        }
                        if (id.equals("否") || id.equals("RSOFT")) {
                            audio.setState((byte) 4);
                            state[1] = 0;

                            closePage(15);

                            return;
                        }
                        break;
                    case 17 :
                        // Clears the viewed mission and closes slot 22 before returning to play.
                        if (id.equals("RSOFT")) {
                            audio.setState((byte) 4);
                            agentIndex = -1;
                            state[1] = 0;

                            closePage(22);
                            return;
                        }
                        break;
                    case 18 : // 修改音量对话
                        if (id.equals("LSOFT")) {//楼下是设置音量的代码段
                            // This is the same commit as the mode-12 volume page, except that no
                            // fallback to track 7 is applied when requestedIndex is -1.
                            currentMap = currentIndex2;
                            SoundManager.volume = 20 * (currentMap);

                            SoundManager.stopAll();
                            SoundManager.play(SoundManager.requestedIndex);

                            state[1] = 1;

                            closePage(18);
                        }

                        if (id.equals("RSOFT")) {//楼下是退出音量界面的代码段
                            state[1] = 1;

                            closePage(18);

                            return;
                        }
                        break;
                    case 19 : // 帮助对话
                        if (id.equals("RSOFT")) { 
                            state[1] = 1;

                            closePage(19);
                            return;
                        }
                        break;
                    case 20 : // 装备选择界面
                        // Leaving the equipment page reopens the main menu, drops selectedItem and
                        // dummyUnits, reloads item 30, and rebuilds the battle images from the
                        // four entries of spawnPoint.
                        if (id.equals("RSOFT")) {
                            state[1] = 2;
                            closePage(20);
                            dialogs[2] = unnamed.UiManager.forCanvas(this).loadWidget("/menu.uid");

                            eventQueue.push(new Integer(2));//切回主菜单界面
                            this.selectedItem = null;
                            dummyUnits = null;

                            currentItem = 0;
                            prepareGroup(30);

                            loadBattleImages(spawnPoint[0], spawnPoint[1], spawnPoint[2], spawnPoint[3]);
                        }

                        if (id.equals("装甲") || id.equals("机翼") || id.equals("主炮")
                                || id.equals("副炮")) {
                            // The category tab stored by the equipment page is kept so case 39 can
                            // restore it when the compare page closes.
                            equipSlotIndex = dialogs[20].cursor;
                            state[1] = 39;
                            closePage(20);
                            dialogs[39] = unnamed.UiManager.forCanvas(this).loadWidget("/compare.uid");

                            eventQueue.push(new Integer(39));

                            pageState[0] = 0;
                            pageState[1] = 0;
                            prepareGroup(30);
                        }
                        // These four items equip directly through tryEquip, with categories 0 to 3
                        // in the order main gun, secondary gun, armour, wings.
                        if (id.equals("主武器")) {
                            tryEquip(0);
                            return;
                        }
                        if (id.equals("副武器")) {
                            tryEquip(1);
                            return;
                        }
                        if (id.equals("装备")) {
                            tryEquip(2);
                            return;
                        }
                        if (id.equals("翅膀")) {
                            tryEquip(3);
                            return;
                        }
                        break;
                    case 21 : // 任务选择界面
                        if (id.equals("RSOFT")) {
                            state[1] = 2;
                            closePage(21);
                            dialogs[2] = unnamed.UiManager.forCanvas(this).loadWidget("/menu.uid");

                            eventQueue.push(new Integer(2));
                        }

                        // The four mission buttons map to agentIndex 0 to 3. An empty mission
                        // (rarity -1) keeps the list open, although agentIndex still changes.
                        if (id.equals("任务一") ) {
                            agentIndex = 0;
                            if (missions[agentIndex].rarity != -1) {
                                state[1] = 22; // 查看任务页面
                                closePage(21);
                                dialogs[22] = unnamed.UiManager.forCanvas(this).loadWidget("/getmission.uid");

                                eventQueue.push(new Integer(22));

                                showRouteStatus(agentIndex);

                                return;
                            }
                        }

                        if (id.equals("任务二") ) {
                            agentIndex = 1;
                            if (missions[agentIndex].rarity != -1) {
                                state[1] = 22; // 查看任务页面
                                closePage(21);
                                dialogs[22] = unnamed.UiManager.forCanvas(this).loadWidget("/getmission.uid");

                                eventQueue.push(new Integer(22));

                                showRouteStatus(agentIndex);

                                return;
                            }
                        }

                        if (id.equals("任务三") ) {
                            agentIndex = 2;
                            if (missions[agentIndex].rarity != -1) {
                                state[1] = 22;
                                closePage(21);
                                dialogs[22] = unnamed.UiManager.forCanvas(this).loadWidget("/getmission.uid");

                                eventQueue.push(new Integer(22));

                                showRouteStatus(agentIndex);

                                return;
                            }
                        }

                        if (id.equals("任务四") ) {
                            agentIndex = 3;
                            if (missions[agentIndex].rarity != -1) {
                                state[1] = 22;

                                closePage(21);

                                dialogs[22] = unnamed.UiManager.forCanvas(this).loadWidget("/getmission.uid");

                                eventQueue.push(new Integer(22));

                                showRouteStatus(agentIndex);

                                return;
                            }
                        }

                        break;
                    case 22 : // 查看任务页面
                        if (id.equals("LSOFT")) {
                            // Main-line missions (mainLine 1) cannot be abandoned. The warning
                            // returns to the detail page 22 through dialogMode.
                            if (missions[agentIndex].kind == 1) {
                                state[1] = 32;
                                dialogMode = 22;
                                dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                eventQueue.push(new Integer(32));

                                dialogs[32].find("label6").setText("不能放弃主线任务");
                                dialogs[32].find("label7").setText("");
                            } else {
                                state[1] = 36;

                                dialogs[36] = unnamed.UiManager.forCanvas(this).loadWidget("/quitmission.uid");

                                eventQueue.push(new Integer(36));
                            }
                        }
                        if (id.equals("RSOFT")) {
                            agentIndex = -1;
                            state[1] = 21; // 回到任务选择页面

                            closePage(22);

                            dialogs[21] = unnamed.UiManager.forCanvas(this).loadWidget("/mission.uid");

                            eventQueue.push(new Integer(21));

                            return;
                        }
                        break;
                    case 23 : // 包裹界面
                        // Either soft key leaves the bag, clears the bag arrays and rebuilds the
                        // main menu.
                        if (id.equals("RSOFT") || id.equals("LSOFT")) {
                            equipLevels = null;
                            currentSlots = null;
                            state[1] = 2; // 返回主菜单界面

                            closePage(23);

                            dialogs[2] = unnamed.UiManager.forCanvas(this).loadWidget("/menu.uid");

                            eventQueue.push(new Integer(2));
                            return;
                        }

                        break;
                    case 24 : // 购买装备界面
                        if (id.equals("购买装甲") || id.equals("购买机翼") || id.equals("购买主炮") || id.equals("购买副炮")) {
                            // Stages a candidate set without touching spawnPoint, bonus2 or
                            // baseValues. The chosen category gets the candidate part, level 0 and
                            // base 0, and the other three keep their current values.
                            for (int i = 0; i < spawnPoint.length; i++) {
                                equippedBackup[i] = spawnPoint[i];
                            }
                            equippedBackup[selectedItem.pixelBufA] = selectedItem.partMap[selectedSlot];

                            for (int i = 0; i < bonus2.length; i++) {
                                levelMaxima[i] = bonus2[i];
                            }
                            levelMaxima[selectedItem.pixelBufA] = 0;

                            for (int i = 0; i < baseValues.length; i++) {
                                endPoints[i] = baseValues[i];
                            }
                            endPoints[selectedItem.pixelBufA] = 0;

                            state[1] = 11; // 购买装备确认页面
                            dialogs[11] = unnamed.UiManager.forCanvas(this).loadWidget("/buyconfirm.uid");

                            eventQueue.push(new Integer(11));

                            return;
                        }
                        if (id.equals("RSOFT")) {
                            audio.setState((byte) 4);
                            state[1] = 0;

                            closePage(24);
                            this.selectedItem = null;
                            return;
                        }
                        break;
                    case 25 : // 出售物品界面
                        // The confirmation opens only after a bag selection has filled
                        // currentSlots; otherwise the left soft key does nothing here.
                        if (id.equals("LSOFT") && currentSlots != null) {
                                confirmIndex = 0;
                                state[1] = 33; // 出售物品确认对话
                                dialogs[33] = unnamed.UiManager.forCanvas(this).loadWidget("/solditemconfirm.uid");

                                eventQueue.push(new Integer(33));
                        }

                        if (id.equals("RSOFT")) {
                            equipLevels = null;
                            currentSlots = null;
                            audio.setState((byte) 4);
                            state[1] = 0;
                            closePage(25);
                            return;
                        }
                        break;
                    case 26 : // 强化装备界面
                        if (id.equals("强化装甲") || id.equals("强化机翼") || id.equals("强化主炮") || id.equals("强化副炮")) {
                            // The same staging as a purchase, except that the category's level
                            // becomes the slot's layout byte (+2) plus 1, and endPoints keeps
                            // every base value.
                            for (int i = 0; i < spawnPoint.length; i++) {
                                equippedBackup[i] = spawnPoint[i];
                            }
                            equippedBackup[selectedItem.pixelBufA] = selectedItem.partMap[selectedSlot];

                            for (int i = 0; i < bonus2.length; i++) {
                                levelMaxima[i] = bonus2[i];
                            }
                            levelMaxima[selectedItem.pixelBufA] = layoutTable[selectedItem.pixelBufA][selectedSlot * 5 + 2]
                                    + 1;

                            for (int i = 0; i < baseValues.length; i++) {
                                endPoints[i] = baseValues[i];
                            }
                            state[1] = 7;
                            dialogs[7] = unnamed.UiManager.forCanvas(this).loadWidget("/newupgrade.uid");

                            eventQueue.push(new Integer(7));

                            return;
                        }
                        if (id.equals("RSOFT")) {
                            selectedItem = null;
                            audio.setState((byte) 4);
                            state[1] = 0;

                            closePage(26);
                            return;
                        }

                        break;
                    case 27 : // 回复
                        if (id.equals("是")) {
                            // The repair cost is getTotalA() minus savedA. For example, with
                            // totalA 100 and savedA 70 the cost is 30: it is refused if slot holds
                            // 25, and otherwise slot drops to slot minus 30 and savedA becomes
                            // 100.
                            if (players[0].points < players[0].getTotalA() - players[0].atlasX) { // 检查金钱是否足够
                                state[1] = 32;
                                dialogMode = 27; // 关闭时跳转回当前对话
                                dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                eventQueue.push(new Integer(32));
                                dialogs[32].find("label6").setText("金钱不足，");
                                dialogs[32].find("label7").setText("不能回复。");
                                return;
                            }
                            players[0].points -= players[0].getTotalA() - players[0].atlasX;

                            players[0].atlasX = players[0].getTotalA();
                            // savedB is refilled to getTotalB() in the same step, at no extra
                            // charge.
                            players[0].atlasW = players[0].getTotalB();
                            audio.setState((byte) 4);
                            state[1] = 0;
                            closePage(27);
                            return;
                        }
                        if (id.equals("否") || id.equals("RSOFT")) {
                            audio.setState((byte) 4);
                            state[1] = 0;

                            closePage(27);
                            return;
                        }
                        break;
                    case 28 : // 出售装备界面
                        if (id.equals("出售装甲") || id.equals("出售机翼") || id.equals("出售主炮") || id.equals("出售副炮")) {
                            state[1] = 31; // 出售确认对话
                            dialogs[31] = unnamed.UiManager.forCanvas(this).loadWidget("/soldconfirm.uid");

                            eventQueue.push(new Integer(31));

                            return;
                        }
                        if (id.equals("RSOFT")) {
                            audio.setState((byte) 4);
                            state[1] = 0;

                            closePage(28);
                            this.selectedItem = null;
                            return;
                        }
                        break;
                    case 29 :
                        return;
                    case 30 :
                        if (id.equals("RSOFT")) {
                            audio.setState((byte) 4);
                            state[1] = 0;

                            closePage(30);

                            // After page 30 closes, goldCounts is passed to gainExperience
                            // together with 0 and the player's level.
                            gainExperience(goldCounts, 0, players[0].kind);
                            return;
                        }
                        break;
                    case 31 : // 出售装备确认对话
                        if (id.equals("是")) { 
                            // sellItem decides whether the sale happens. If it returns false, page
                            // 31 stays open and selectedItem is kept.
                            if (sellItem(selectedItem, selectedSlot)) {
                                state[1] = 28;//装备出售成功
                                closePage(31);
                                selectedItem = null;
                                return;
                            }
                        }

                        if (id.equals("否") || id.equals("RSOFT")) {
                            state[1] = 28;
                            closePage(31);
                            return;
                        }
                        break;
                    case 32 : // 警告文字提示对话
                        if (id.equals("RSOFT")) {
                            // The warning page always returns to whatever page code dialogMode
                            // holds, so every caller sets dialogMode before opening it.
                            state[1] = dialogMode;
                            closePage(32);
                            return;
                        }
                        break;
                    case 33 : // 出售物品确认对话

                        if (id.equals("是")) {
                            // The text of label18 is parsed as an int for refundAmmo.
                            // Integer.parseInt throws NumberFormatException if that text is not a
                            // decimal integer.
                            refundAmmo(Integer.parseInt(dialogs[33].find("label18").getText()));
                            state[1] = 25;
                            closePage(33);
                            equipLevels = null;
                            currentSlots = null;
                            selectedSlot = 0;
                            return;
                        }
                        if (id.equals("否") || id.equals("RSOFT")) {
                            state[1] = 25;
                            closePage(33);
                            return;
                        }
                        break;
                    case 34 :
                        if (id.equals("RSOFT")) {
                            audio.setState((byte) 4);
                            state[1] = 0;

                            // Page code 34 closes slot 8 and resumes play.
                            closePage(8);
                            return;
                        }
                        break;
                    case 35 :
                        if (id.equals("RSOFT")) {
                            // Before returning to the page in dialogMode, item 30 and the battle
                            // images for the current spawnPoint are reloaded.
                            currentItem = 0;
                            prepareGroup(30);
                            loadBattleImages(spawnPoint[0], spawnPoint[1], spawnPoint[2], spawnPoint[3]);

                            state[1] = dialogMode;
                            closePage(35);
                            return;
                        }
                        break;
                    case 36 : // 放弃任务对话
                        if (id.equals("是")) {
                            // Abandonment changes state only for a non-empty mission. In both
                            // cases agentIndex is cleared and the mission list reloads.
                            if (missions[agentIndex].rarity != -1) {
                                if (agentIndex == actionFlags[3]) {
                                    actionFlags[3] = -1;
                                }
                                // When the mission belongs to the current MapLoader.seed or its
                                // cost is 5, every area is set to mode 1 and every bouncer to mode
                                // -1.
                                if (MapLoader.seed == missions[agentIndex].tier
                                        || missions[agentIndex].cost == 5) {
                                    for (int i = 0; i < areas.length; i++) {
                                        areas[i].mode = 1;
                                    }
                                    for (int i = 0; i < bouncers.length; i++) {
                                        bouncers[i].mode = -1;
                                    }
                                }
                                // The break stops after the first matching row, so a duplicate row
                                // with the same rarity and col stays.
                                for (int i = 0; i < slotTable.length; i++) {
                                    if (slotTable[i][3] == missions[agentIndex].rarity
                                            && slotTable[i][4] == missions[agentIndex].power) {
                                        for (int j = 0; j < slotTable[i].length; j++) {
                                            slotTable[i][j] = -1;
                                        }
                                        break;
                                    }
                                }
                                // A mission with a slotBit drops its flag. For example, slotBit 37
                                // gives mask 1 << 5 = 32, which is subtracted from doneFlags[group*3 +
                                // 1]; the subtraction clears the bit only while it is set. The
                                // mission is also marked empty, and frames[slotBit] is reset when
                                // the group is the current seed. A mission without a slotBit
                                // clears bossState entries 0 to 2 instead.
                                if (missions[agentIndex].duration != -1) {
                                    int slot = 1 << (missions[agentIndex].duration % 32);
                                    doneFlags[missions[agentIndex].range * 3
                                            + missions[agentIndex].duration / 32] -= slot;
                                    // 移除对应bit
                                    missions[agentIndex].rarity = -1;
                                    if (missions[agentIndex].range == MapLoader.seed) {
                                        frames[missions[agentIndex].duration].reset();
                                    }
                                } else {
                                    bossState[0] = -1;
                                    bossState[1] = -1;
                                    bossState[2] = -1;
                                }
                                // reset runs on both paths, after rarity has already been set to
                                // -1 on the slotBit path.
                                missions[agentIndex].reset();
                                actionFlags[0] = -1;
                            }
                            agentIndex = -1;
                            state[1] = 21; // 回到任务选择页面
                            // Page 36 is closed first and then page 22, each popping while on top,
                            // before the list page 21 reloads.
                            closePage(36);
                            closePage(22);
                            dialogs[21] = unnamed.UiManager.forCanvas(this).loadWidget("/mission.uid");

                            eventQueue.push(new Integer(21));

                            return;
                        }
                        if (id.equals("否") || id.equals("RSOFT")) {
                            state[1] = 22;
                            closePage(36);
                            return;
                        }
                        break;
                    case 37 :
                        if (id.equals("LSOFT")) {
                            // Either soft key drops all fourteen cached images and resumes play;
                            // only the right soft key also sets cursorRow to 30.
                            for (int i = 0; i < cachedImages.length; i++) {
                                cachedImages[i] = null;
                            }
                            state[1] = 0;
                            audio.setState((byte) 4);
                            closePage(37);
                        }
                        if (id.equals("RSOFT")) {
                            for (int i = 0; i < cachedImages.length; i++) {
                                cachedImages[i] = null;
                            }
                            cursorRow = 30;
                            state[1] = 0;
                            audio.setState((byte) 4);
                            closePage(37);
                            return;
                        }
                        break;
                    case 38 :
                        if (id.equals("LSOFT") && currentSlots != null) {
                            confirmIndex = 0;
                            state[1] = 43; // 购买物品确认对话
                            dialogs[43] = unnamed.UiManager.forCanvas(this).loadWidget("/buyitemconfirm.uid");

                            eventQueue.push(new Integer(43));
                        }
                        if (id.equals("RSOFT")) {
                            equipLevels = null;
                            currentSlots = null;
                            audio.setState((byte) 4);
                            state[1] = 0;
                            closePage(38);
                            return;
                        }
                        break;
                    case 39 : // 装备对比界面
                        if (id.equals("RSOFT")) {
                            state[1] = 20;
                            closePage(39);
                            dialogs[20] = unnamed.UiManager.forCanvas(this).loadWidget("/equipment.uid");

                            eventQueue.push(new Integer(20));

                            // Restores the category tab that was saved when the compare page
                            // opened.
                            dialogs[20].cursor = (byte) equipSlotIndex;
                            selectedItem = null;
                            currentItem = 0;
                            loadBattleImages(spawnPoint[0], spawnPoint[1], spawnPoint[2], spawnPoint[3]);
                        }
                        if (id.equals("第一格")) {
                            // The four slot buttons select pageState[0] plus 0 to 3, then equip
                            // through tryEquip in the compared item's category.
                            selectedSlot = pageState[0];
                            tryEquip(selectedItem.pixelBufA);
                            return;
                        }
                        if (id.equals("第二格")) {
                            selectedSlot = pageState[0] + 1;
                            tryEquip(selectedItem.pixelBufA);
                            return;
                        }
                        if (id.equals("第三格")) {
                            selectedSlot = pageState[0] + 2;
                            tryEquip(selectedItem.pixelBufA);
                            return;
                        }
                        if (id.equals("第四格")) {
                            selectedSlot = pageState[0] + 3;
                            tryEquip(selectedItem.pixelBufA);
                            return;
                        }
                        break;
                    case 41 : // 状态界面
                        if (id.equals("RSOFT")) {
                            dummyUnits = null;
                            state[1] = 2;
                            closePage(41);
                            dialogs[2] = unnamed.UiManager.forCanvas(this).loadWidget("/menu.uid");

                            eventQueue.push(new Integer(2));
                            return;
                        }
                        break;
                    case 43 : // 购买物品确认对话
                        if (id.equals("是")) {
                            // The text of label18 is parsed the same way as on page 33 and passed
                            // to buyAmmo, and the handler then returns to the bag page 38.
                            buyAmmo(Integer.parseInt(dialogs[43].find("label18").getText()));
                            state[1] = 38;

                            closePage(43);
                            return;
                        }
                        if (id.equals("否") || id.equals("RSOFT")) {
                            state[1] = 38;

                            closePage(43);
                            return;
                        }
                        break;
                    case 44 : // 确定购买材料提示
                        if (id.equals("是")) {
                            // After the automatic purchase is accepted, this repeats the
                            // compare-byte test from page 7. On a match only page 44 closes and
                            // levelUpItem runs. Otherwise pages 44 and 7 both close, the upgrade
                            // list 26 becomes current, and bumpEquipCount runs.
                            if (layoutTable[selectedItem.pixelBufA][selectedSlot * 5 + 2] == selectedItem.partLayout[selectedItem.partMap[selectedSlot]]) {
                                closePage(44);
                                levelUpItem(selectedItem);
                            } else {
                                state[1] = 26;
                                closePage(44);
                                closePage(7);
                                bumpEquipCount(selectedItem);
                                return;
                            }
                            return;
                        }
                        if (id.equals("否") || id.equals("RSOFT")) {
                            // Declining returns to the page in dialogMode without spending
                            // anything.
                            state[1] = dialogMode;
                            closePage(44);

                            return;
                        }
                        break;
                    case 45 : // 返回主菜单对话
                        if (id.equals("是")) {
                            // Resets the screens, replaces the static image array, re-runs
                            // initData and sets state[0] to -1. Slots 47 and 1 are closed in that
                            // order, each on top of the stack, and animationDelays[1] = 11 makes
                            // the entries differ so onSoftKey ignores input until they match
                            // again.
                            resetResources();

                            images = new Image[85];
                            initData();

                            phaseStep = 0;
                            state[0] = -1;
                            state[1] = 0;
                            phaseQueue[0] = 0;
                            phaseQueue[10] = 10;
                            audio.setState((byte) 0);

                            closePage(47);
                            closePage(1);

                            animationDelays[1] = 11;

                            return;
                        }
                        if (id.equals("否") || id.equals("RSOFT")) {
                            state[1] = 1;
                            closePage(47);
                            return;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * 加载图片资源。如果已加载，则返回已加载的图片。
     * 
     * @param resourcePath 资源路径。
     * @return 加载的图片对象，如果加载失败则返回null。
     */
    public final Image loadImage(String resourcePath) {
        try {
            // Linear search of imageKeys for the path. The free-slot search below runs before a
            // hit is returned, so both scans run on every call.
            int availableScriptIndex = -1;
            int cachedImageIndex = -1;
            boolean foundInCache = false;

            for (int i = 0; i < imageKeys.length; i++) {
                if (resourcePath.equals(imageKeys[i])) {
                    foundInCache = true;
                    availableScriptIndex = i;
                    break;
                }
            }
            // The first null entry is where a new image goes. Because closePage nulls every entry,
            // the cache fills again from index 0 after each page change.
            for (int i = 0; i < imageCache.length; i++) {
                if (imageCache[i] == null) {
                    cachedImageIndex = i;
                    break;
                }
            }
            // A hit returns the same Image instance for that path every time until the next
            // closePage.
            if (foundInCache) {
                return imageCache[availableScriptIndex];
            }
            imageKeys[cachedImageIndex] = resourcePath;
            // Image.createImage(String) loads the image from the application's resources and
            // throws IOException if it cannot be read.
            imageCache[cachedImageIndex] = Image.createImage(resourcePath);
            return imageCache[cachedImageIndex];
        } catch (IOException ex) {
            // On IOException the stack trace is printed and null is returned, so callers must
            // handle a null image.
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 关闭指定的对话框页面。
     * 
     * @param pageIndex 对话框页面的索引。
     */
    private void closePage(int pageIndex) {
        // Every page change empties the entire image cache, not only the images this page used.
        for (int i = 0; i < imageCache.length; i++) { // 清空缓存图片
            imageKeys[i] = "";
            imageCache[i] = null;
        }

        // Every closed page sets healthPoints to 1.
        healthPoints = 1;
        // dialogs[pageIndex] must be loaded before this call, since its elements array is
        // dereferenced here.
        for (int i = 0; i < dialogs[pageIndex].elements.length; i++) {
            dialogs[pageIndex].elements[i] = null;
        }
        dialogs[pageIndex] = null;
        // The stack is popped only when this page is on top. Closing a page that is not on top
        // leaves the stack unchanged.
        if (((Integer) eventQueue.peek()).intValue() == pageIndex) {
            eventQueue.pop();
        }
        // System.gc only requests a collection of the widget and images that were just dropped.
        System.gc();
    }

    /**
     * 暂停游戏时调用。
     */
    @Override
    public final void onPause() {
        // In mode 30 with state[0] at 0, the player's direction and pendingDir are also set to -1.
        // Both paths set paused, stop the music and call setState(0).
        if ((animationDelays[0] == 30) && (state[0] == 0)) {
            paused = true;
            SoundManager.stopMusic();
            audio.setState((byte) 0);
            players[0].direction = -1;
            players[0].pendingDir = -1;
        } else {
            // In any other mode or state, only the pause flag, the music and the key state are
            // affected.
            paused = true;
            audio.setState((byte) 0);
            SoundManager.stopMusic();
        }
        // 重置按键状态
        audio.reset();
    }

    /**
     * 停止游戏时调用。
     */
    @Override
    public final void onStop() {
        // Unlike onPause, this neither sets paused nor touches the key state. It stops the music
        // and, in mode 30, clears the player's direction fields whatever state[0] holds.
        SoundManager.stopMusic();
        if (animationDelays[0] == 30) {
            players[0].direction = -1;
            players[0].pendingDir = -1;
        }
    }

}
