/*
 * Holds the running state of a game screen in many fields and sets up its services once, in the
 * constructor. The constructor opens six record-store helpers in pairs (a main name and a matching
 * "tmp" name), takes the shared ActorMover, creates a KeyState from "game.key", and loads the logo
 * images. It also gives every image-cache key a non-null value, registers the canvas and an
 * ImageLoader handler with UiManager, loads one widget into the first dialog slot, and seeds the
 * event queue. saveRecord is a static helper that writes a byte array into record 1 of a given
 * store and then closes that store.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import unnamed.EventHandler;
import unnamed.TextBox;
import unnamed.UiManager;
import unnamed.Widget;


public final class GameCanvas extends AnimationData implements unnamed.EventHandler {
	/**
	 * While this is positive, onSoftKey drops every soft key and menu event before looking at any
	 * page.
	 * Frame countdown: set to 1 whenever the sub-state in state changes and decremented once per
	 * frame down to 0.
	 */
	private int softKeyHoldoff = 0;
	/**
	 * Menu intro step: 1 and 3 run animation stages in the logic pass, and -1 means the intro is
	 * done or was skipped.
	 * Set to 0 when the start and intro sequences create the hero; runIntro treats -1, 1 and 3 as
	 * distinct phases when its step count runs out.
	 * Advanced one step at a time by nextStage; checkSpriteEnd sets it to -1 when a watched sprite
	 * finishes.
	 */
	private int introStage = 0;
	/**
	 * Frame counter for the intro stages; stage 1 ends at 2 and stage 3 ends at 5.
	 */
	private int introFrame = 0;
	/**
	 * When an abandoned mission has no flagBit, the first three entries are set back to -1.
	 * Bounty state set by stage 7. Slot 0 holds the target value, slot 1 a pass counter, slot 2
	 * the bounty table row, and slot 3 a flag that is reset to -1 at the start of every stage 7
	 * and set to 1 when a target is chosen. A value of -1 in slots 0 to 2 means there is no
	 * bounty.
	 * Only entry 0 is compared, with MapLoader.currentMapId in spawnBounty, and entries 0..2 are reset to -1
	 * there.
	 * Passed with placeBannerTimer to drawQuestHint on the map screen every frame.
	 */
	private int[] bountyState = {-1, -1, -1, -1};
	/**
	 * Set to 30 when page 37 is left with the right soft key.
	 * Set to 80 on the first lead-in call of every load.
	 */
	private int placeBannerTimer = 0;
	/**
	 * Entries 0 and 1 are grid column and row, scaled by 24 into marker pixels, so {3, 5, s} draws
	 * at (72, 120). Entry 2 must equal MapLoader.currentMapId, and a negative entry 0 hides the marker.
	 * Target x, y and map of a location mission while the player is not yet within one tile of it;
	 * all three are -1 when there is no such target.
	 */
	private int[] targetMarker = {-1, -1, -1};
	/**
	 * Goes up once per call while the boss is active, before actions run. It seeds
	 * GameUtil.randomUpTo and paces periodic spawns through modulo tests.
	 */
	private int frameCount = 0;
	/**
	 * Goes up by 8 per frame during the variant 0 and 1 rise actions and wraps at backgroundImage's
	 * height.
	 */
	private int scrollOffset = 0;
	/**
	 * On the buy, sell, upgrade and compare pages this indexes categoryParts.partMap. On pages 13
	 * and 14 it is the menu option (0, 1 or 2) that the left soft key acts on.
	 * List cursor shared by several states. It wraps over 0..2 in states 13/14, over listItemIds
	 * in 23/25/38, over a currentStock row in 24 and over an equipIds row in 26/28.
	 * Meaning depends on the dialog. In the equipment lists it is a row of equipTable (five
	 * values per row). In the trade dialogs 33 and 43 it is a position in listItemIds. In cases 11 and
	 * 31 it indexes categoryParts.ids.
	 * Set back to 0 by op 19 just before it loads the layouts for states 13, 14 and 26.
	 * Index of the highlighted list entry; fillRows always draws it in row 1, and showEquipDetail
	 * uses it as the entry index within an equipTable row.
	 * Index of the selected record inside a equipTable row (scaled by 5). It also indexes partMap
	 * and listItemIds.
	 * Index of an item within a category row of equipTable; its bytes start at selectedSlot * 5.
	 */
	private int selectedSlot = 0;
	/**
	 * Scratch value rewritten by fillRows for every row; -1 marks a row with no entry behind it.
	 */
	private int currentIndex = 0;
	/**
	 * Reset to 0 just before prepareGroup(30) or loadBattleImages runs when the equipment pages are
	 * left.
	 * Part and category handed to loadEquipImages whenever AnimationData.previewModel is null.
	 * Index into categoryParts.partMap; showEquipDetail reads the displayed part id through it.
	 * Index into an EquipPart's partMap for the item shown by grantItem; levelUpItem overwrites
	 * it with the record's new byte 1.
	 */
	private int currentItem = 0;
	private int currentPartType = 0;
	/**
	 * Case 20 raises this by one per update and clamps it at previewFrameMax. With the cap of 5 it
	 * goes 0, 1, ..., 5 and then stays at 5.
	 */
	private int previewFrame = 0;
	private int previewFrameMax = 5;
	private int forceRedraw = 0;
	/**
	 * Scratch total written only by applyCost, which resets it to 0 on each call.
	 */
	private int costTotal = 0;
	/**
	 * Read right after applyCost. A positive value sends the upgrade to the exchange page, which
	 * shows this number as the gold spent on automatic purchase.
	 * Set by applyCost to energy minus the recipe's base cost.
	 */
	private int shortfallCost;
	/**
	 * Read when pages 32, 35 and 44 close. For example, setting it to 7 before a warning returns
	 * the player to the upgrade detail page 7 once the warning is dismissed.
	 * Set to 22 by the route dialogs, to 0 by removeEquipment, and to the caller's value by
	 * showEquipDetail.
	 * Set to 0, 11 or 31 next to the dialog each method opens.
	 */
	private byte returnState = -1;
	private long animTick = 0;
	private boolean loadingAnimated = false;
	/**
	 * Both paths of onPause set this to true.
	 */
	private boolean paused = false;
	/**
	 * Follows bit 8 of doneFlags[159] at stage 0. Stage 3 uses it to size the enemy pool on large
	 * maps, and stage 7 requires it before it creates a bounty.
	 */
	private boolean storyAdvanced = false;
	/**
	 * Committed from pendingVolume when a volume page is confirmed. SoundManager.volume becomes 20
	 * times this value, so level 3 gives 60 and level 5 gives 100.
	 * Selection copied into pendingVolume when entry 4 opens; phase 8 sets it to 2 with sound
	 * enabled, else 0.
	 */
	private int volumeLevel = -1;
	/**
	 * Pending level on the volume page. It is seeded from volumeLevel when the settings page opens,
	 * so cancelling leaves the committed level unchanged.
	 * Working selection for entry 4, kept within 0..5 by the left and right handling and drawn
	 * with drawVolumeLevel.
	 * Starts at -1. State 18 steps it down on direction 2 while it is not 0, and up on direction 3
	 * while it is not 5.
	 */
	private int pendingVolume = -1;
	/**
	 * Only slot 0 is filled during construction, from "/game_hp.uid"; the other 49 slots start
	 * null.
	 * Dialog widgets indexed by the dialogIndex argument of scrollTextbox; each must hold a component
	 * named "textbox0".
	 * Indexed by page code. Most codes equal the state[1] value that handles the page. The
	 * exceptions: the return-to-menu question, handled as state 45, lives in slot 47; state 17
	 * closes slot 22; state 34 closes slot 8.
	 * Indexed by the Integer on top of dialogStack, so that value must stay below 50 and name a
	 * filled slot.
	 * Dialog slots by number; the menu uses 3 for the warning and 40, 41 and 42 for entries 4, 5
	 * and 6, and a null slot counts as closed.
	 * Holds 50 dialog slots indexed by state number, so the small map is stored at index 37,
	 * matching the state it opens.
	 * Widget slots indexed by the Integer on top of dialogStack, so every index pushed there must
	 * be below 50.
	 * Loaded layouts, stored at the same index that is pushed onto dialogStack when the layout is
	 * loaded (13, 14, 15, 22, 24, 26, 27, 28, 30 and 32 here).
	 * Widgets kept by fixed slot number: slot 32 holds the warning dialog and slot 35 the equipment
	 * detail dialog.
	 * Dialogs indexed by id; only ids 32 (warning) and 35 (item prompt) are filled here.
	 */
	private unnamed.Widget[] dialogs = new unnamed.Widget[50];
	/**
	 * routeBuffer, pathMaps and routeMaps are scratch arrays for permute; -1 in them means
	 * empty, and planPath and planRoute clear them before each use.
	 */
	private byte[] routeBuffer = new byte[60];
	private byte[] pathMaps = new byte[60];
	private byte[] routeMaps = new byte[60];
	/**
	 * Entry i is the step direction plus one for path point i, and 0 marks the last point; its 250
	 * entries match the 250 coordinate pairs in pathPoints.
	 * Filled by ImageLoader.findPath with one step code per entry, and replaced by a fresh array
	 * on every path.
	 */
	private byte[] moveSteps = new byte[250];
	/**
	 * Path tile coordinates as pairs, x at 2i and y at 2i+1, so 500 bytes hold 250 points.
	 * Holds (x, y) byte pairs, so 500 bytes give 250 pairs to match the 250 step codes.
	 */
	private byte[] pathPoints = new byte[500];
	/**
	 * While below 5 the loading overlay is drawn on every frame, whatever the screen; renderScene
	 * never changes it.
	 * In state 0 all keys are ignored until this reaches 5.
	 */
	private int fadeCounter = 0;
	/**
	 * One byte per boss kind, lowered by one (never below zero) each time the player reset
	 * sequence finishes while bosses exist.
	 * Looked up by bosses[0].subtype; the value sets the round tick limit in updateTurnState and the
	 * spawn odds in spawnBossLoot.
	 * Cleared to zeros only when loadState starts a new game.
	 * One counter per boss index 0 to 2. Stage 1 passes the current value to GameBoard.setup and
	 * then increments it, so each load of the same boss map passes a value one higher; being a
	 * byte, it wraps to -128 after 127.
	 * Entry 0 is shown in the challenge prompt on map 45 and entry 1 on any other map; all three
	 * bytes are stored at the end of the save record.
	 */
	private byte[] bossDifficulty = {0, 0, 0};
	private int equipSlotIndex = 0;
	/**
	 * Ten rows of six shorts. Abandoning a mission sets to -1 every column of the first row whose
	 * columns 3 and 4 equal that mission's groupId and idInGroup.
	 * Filled with -1 on every loadState call, whether new game or loaded save.
	 * Ten rows of six values; stage 6 sets every element of a row to -1 when that row's element 5
	 * is 0, then calls updateSlots.
	 * Each row is {kind, screen x, screen y, mission id, variant, state}, and kind -1 marks a free
	 * row.
	 * Ten rows of six shorts written by op 67: [0] the map seed, [1] and [2] a monster's pixel
	 * position, [3] and [4] the two operands of op 67. Op 67 claims only a row whose [0] is -1. Op
	 * 56 sets every entry of a row to -1 when a mission whose groupId and idInGroup equal [3] and [4] is
	 * handed in.
	 */
	private short[][] questMarkers = new short[10][6];
	/**
	 * Rows chosen per area in stage 1, one row per frame image in every area branch. Most rows
	 * hold three values, but map 46 has a row of five that starts with -1. It is null for ordinary
	 * maps and for map 56.
	 */
	private int[][] backdropRows = null;
	private int cameraX = 0;
	/**
	 * This field is static, so every GameCanvas shares it, and each new instance assigns it again
	 * in the constructor.
	 * Shared mover used for camera-style moves, steering reset, cooldown decay and every damage
	 * call in this method.
	 * Static, so every instance shares it; all damage to players and the boss below goes through its
	 * performAttack.
	 */
	public static ActorMover actorMover;
	private GameScreen canvasHost;
	/**
	 * Key state holder. It gets setState(0) when a page covers play and setState(4) when play
	 * resumes; onPause also calls reset on it.
	 * Key state source, read at the start of input and advanced once per frame after the logic
	 * pass.
	 * Source of directional input. The play branch reads its timers[5] and repeatedDirection,
	 * and the menus read pressedDirection, which reports -1 when no direction applies.
	 * Receives state 4 when case 5 closes the text box, so it must be assigned before text
	 * finishes.
	 * Every op here that opens a dialog puts this into state 0 before loading the layout.
	 */
	private KeyState keyState = null;
	/**
	 * Death countdown: set to 20 when the player's hitPoints reaches zero, and the stage reset runs
	 * when it falls to 1.
	 */
	private int deathTimer = 0;
	/**
	 * onSoftKey acts only while both entries are equal, and entry 0 picks the branch (12 or 30).
	 * Confirming a return to the main menu sets entry 1 to 11, so input is dropped until the two
	 * entries match again.
	 * Index 0 is the running phase and index 1 the requested one; update() copies 1 into 0 at its
	 * start, and the three passes only run while they match.
	 * screenPhase[1] receives the next screen code from resetState, the sequences and the key handler (11,
	 * 12, 21 or 41).
	 * Element 1 is set to 30 when a load finishes.
	 * Entering a warp sets screenPhase[1] to 21.
	 * Only index 1 is written here: op 27 sets it to 38 or 21, depending on the map seed and the
	 * script.
	 */
	private int[] screenPhase = {8, 8};
	private int frameDelay = 0;
	/**
	 * Set to 1 while the key with index 5 is held, and back to 0 on its release.
	 */
	private int actionKeyHeld = 0;
	/**
	 * Each entry ticks down by one per frame only while it lies in 1..5; values above 5 or at zero
	 * are left untouched.
	 * Ops 54 and 60 clear all five entries on every pass in which they set a new player direction.
	 * Indexed by direction key index 1 to 4: 0 means no movement has started, 5 means walking and
	 * 10 means running; index 0 is never touched here.
	 */
	private int[] moveKeyTimers = {0, 0, 0, 0, 0};
	private String[] speechText = {"", ""};
	/**
	 * Reset to -1, together with background, when the text box closes.
	 */
	private int[] speakerPortrait = {-1, -1};
	private Image portraitImage = null;
	private String message = "";
	private String[] options = null;
	private int choiceScript = 0;
	private byte[] saveData = null;
	/**
	 * Last blob built by serializeTasks: a 2-byte task count followed by every task record.
	 */
	private byte[] missionData = null;
	/**
	 * The length is fixed when the object is built at three times MapLoader.chunksPerMap.length; for
	 * example, 20 move-cost entries would give 60 flags.
	 * Three entries per MapLoader.chunksPerMap entry; written to eventStore as its first record when
	 * that store is empty.
	 * Progress bit flags, three entries per MapLoader.chunksPerMap entry. Stage 0 reads bit 8 of entry
	 * 159 and bit 0x10 of entry 144, so the array needs at least 160 entries; stage 6 saves it
	 * through eventStore.
	 * Three ints, 96 bits, per map. Bit (idx % 32) of word MapLoader.currentMapId * 3 + idx / 32 marks that script
	 * idx has ended on that map. Example: map 2, script 5 sets bit 5 (value 32) of word 6.
	 * Three ints per MapLoader.chunksPerMap entry, filled only by readDoneFlags.
	 * Three ints (96 bits) per entry of MapLoader.chunksPerMap. A mission's bit lives at index group*3
	 * + flagBit/32, at bit position flagBit%32.
	 */
	private int[] doneFlags = new int[MapLoader.chunksPerMap.length * 3];
	/**
	 * Holds 96 one-shot bits indexed by map seed for op 53, so seeds range from 0 to 95. Example:
	 * seed 40 uses bit 8 of word 1.
	 */
	private int[] visitedMaps = new int[3];
	/**
	 * Entry 0 is the map index the small map is centred on, and entry 2 is the last direction read
	 * in state 37.
	 * Slot 0 is the current place, used as a row of mapLinks. Case 37 reads column mapCursor[2] +
	 * 1 of that row, so a value of -1 in slot 2 selects column 0.
	 */
	private int[] mapCursor = {-1, -1, -1};
	/**
	 * The clip starts as a 240 by 240 area at the origin.
	 * Holds x, y, width and height of the small map view. With a 240 by 240 size, centring
	 * subtracts 120 on each axis.
	 * x, y, width and height of the map view. Case 37 recomputes x and y so the chosen place sits
	 * in the middle.
	 */
	private int[] minimapView = {0, 0, 240, 240};
	/**
	 * Op 52 waits until this is 1 and then sets it back to 0; the 1 must be written outside this
	 * method.
	 */
	private int mapLoaded = 0;
	private int oldLevel = 0;
	/**
	 * The status page shows entry 1 minus entry 0. Leaving page 30 passes the whole array to
	 * gainExperience.
	 * Index 0 accumulates kill rewards and index 1 is the threshold; gainExperience is called once
	 * index 0 reaches index 1.
	 * When pendingStats is present, stage 3 copies element 0 from defaultStats[7] and computes element
	 * 1 from the player kind.
	 */
	private int[] expProgress = {0, 0};
	/**
	 * Op 59 sets this, and op 12 passes it as the first init argument when it spawns an effect
	 * into a free slot.
	 */
	private int spawnEnemyType = 3;
	/**
	 * Set to 6 each time a non-player character launches its attack.
	 * Set to 5 only when the variant 0 rise action sees dir 0 or 10.
	 */
	private int screenShake = 0;
	/**
	 * Recomputed in stage 3 as (kind - 1) / 10 with integer division, so kinds 1 to 10 give 0, 11
	 * to 20 give 1 and 41 to 50 give 4. Stage 7 uses it as the bounty table row.
	 */
	private int difficulty = 3;
	private int gameOverFlag = 0;
	private int attempts = 0;
	private int spawnType = 0;
	/**
	 * Its top value is compared with state[0] whenever state[0] equals state[1].
	 * Holds Integer page codes. Every page load is followed by a push of the same code, and
	 * closePage pops a code only when it is on top.
	 * Its top element is peeked and unboxed as an Integer every frame, so the stack must never be
	 * empty or hold a non-Integer when renderScene runs.
	 * Stack of open dialog numbers; the top names the dialog that receives keys and is drawn in
	 * the menu.
	 * Stack of Integer dialog indexes. It must never be empty when input is handled, because peek
	 * and the cast run before any state check.
	 * Receives the dialog index of each layout this method loads into dialogs.
	 * Holds the screen code of each dialog as it is opened.
	 * Receives the slot number of each dialog as it is opened, boxed as an Integer.
	 * Receives the id of every dialog opened here, boxed as an Integer.
	 */
	private ObjectStack dialogStack = new ObjectStack(0);
	/**
	 * When 1, the lead-in treats the load as entering an area of type 1, and stage 1 forces
	 * MapLoader.areaType to 1 and then clears areaTypeOverride to 0, so it affects a single load.
	 */
	private int areaTypeOverride = 0;
	/**
	 * Queued spawn triple for the player. Stage 3 uses it only when all three values are set and
	 * no area is selected, and then resets all three to -1.
	 */
	private byte spawnTileX = -1;
	private byte spawnTileY = -1;
	private byte spawnDir = -1;
	/**
	 * Copied into pendingStats when no actor record exists in either actor store.
	 * Nine stats. Stage 0 overwrites all nine with fixed values in the teleport case, and stage 3
	 * copies element 7 into expProgress[0].
	 * Nine stats in save-record order; readSave overwrites them and copies them into pendingStats.
	 */
	private int[] defaultStats = {2600, 2600, 2300, 2300, 400, 300, 60, 0, 0};
	/**
	 * Stat snapshot of nine values. Stage 0 fills it in the teleport case; stage 3 applies
	 * elements 0 to 6 and 8 to the player and then sets it back to null.
	 */
	private int[] pendingStats = null;
	/**
	 * Index 0 is a frame counter and index 10 its target; phases end or chain when the two are
	 * equal.
	 * Index 0 is the step counter of a sequence and index 10 the step at which it finishes.
	 * Element 0 is the current loading stage and element 10 is the stage value at which loading
	 * ends. Element 0 is incremented after every stage, including values that match no branch.
	 * Entering a warp sets stageCounter[0] to 0 and stageCounter[10] to 15.
	 * Op 27 writes indices 0 and 10, so this needs at least 11 entries.
	 * On return to the main menu, entries 0 and 10 are set to 0 and 10.
	 * Elements 0 and 10 are read for the loading overlay, so the array needs at least 11 entries.
	 */
	private byte[] stageCounter;
	/**
	 * Set back to 0 when the player confirms a return to the main menu.
	 * runIntro advances phaseStep once per call and acts on its end when it equals
	 * phaseStepsTotal.
	 * Counts lead-in calls up to phaseStepsTotal; the stageCounter stages run only once the two are
	 * equal.
	 * Case 29 counts phaseStep up by one per update until it equals phaseStepsTotal.
	 * Counts up by one per frame toward phaseStepsTotal while finished is positive. From 0 with phaseStepsTotal at
	 * 10, it settles after ten frames.
	 */
	private int phaseStep = 0;
	/**
	 * State 29 accepts its confirm key only once phaseStep equals this total.
	 */
	private int phaseStepsTotal = 10;
	/**
	 * Each frame with a positive count clears the screen once and decrements, so a value of 2
	 * clears two consecutive frames.
	 * Op 65 sets this to 1; nothing in this method clears it.
	 */
	private byte pendingFlushes = 0;
	/**
	 * Positive while the press-to-continue overlay is showing on the map screen; it also hides the
	 * dialog panel when the top dialog index is 0.
	 */
	private byte continueOverlay = 0;
	/**
	 * Op 66 sets this to 1, and it is cleared whenever a script ends. While it is 1, op 46 gives
	 * the monster variant 0 instead of 1.
	 */
	private byte scriptControl = 0;
	private byte enemyAiPaused = 0;
	/**
	 * Set to true whenever the equipment, purchase, sell, upgrade or bag pages open.
	 * Gates every fillRows call in the list cases. While it is false, those cases only prepare
	 * their data.
	 */
	private boolean refreshLists = false;
	private Image finishPicture = null;
	/**
	 * Element 0 is reloaded from a PNG at stage 0 of each load. If that load throws, the
	 * assignment never happens and the previous image stays.
	 */
	private Image[] hudImages = new Image[2];
	/**
	 * Set only for maps 54 and 55; cleared at the start of stage 1 and for map 56.
	 * Its height is the wrap modulus for scrollOffset, so it must be set before a rise action runs.
	 */
	private Image backgroundImage = null;
	private Image[] logoImages = null;
	/**
	 * All fourteen entries are nulled when page 37 is closed with either soft key.
	 */
	private Image[] minimapImages = new Image[14];
	/**
	 * Area images named by letter and index, for example /B0.png to /B3.png for map 45. An entry
	 * stays null if its PNG fails to load.
	 */
	private Image[] backdropImages = null;
	/**
	 * This array is static, so its 85 slots are shared by all instances rather than held per
	 * canvas.
	 * Static, so every instance sees the same array. It is replaced with a fresh 85-slot array
	 * when the player returns to the main menu.
	 * Shared table of 85 image slots; every GameUtil.loadImages result is assigned back to it.
	 * Fixed slots are also written directly: 16 for the map image, 53 to 59 for enemy vision, and
	 * 61, which stage 4 clears.
	 * Shared image table; this class writes slots 0 to 7, 13, 14 and 63 through direct loads and
	 * GameUtil.loadImages remaps.
	 */
	public static Image[] images = new Image[85];

	/**
	 * imageCache and imageKeys are parallel arrays of the same length (100), so slot i of one
	 * matches slot i of the other.
	 * Parallel to imageKeys: entry i holds the image loaded from the path in imageKeys[i]. A null
	 * entry marks a free slot.
	 */
	private Image[] imageCache = new Image[100];
	private String[] imageKeys = new String[100];
/**
 * state[0] and state[1] are compared each frame; the player reset sets them to -1 and 0.
 * Entry 0 is the top-level game state. While it is 0 in mode 30, the soft keys open the pause
 * and main menus; a return to the menu sets it to -1. Entry 1 is the page code that onSoftKey
 * dispatches on.
 * Element 0 is the screen being drawn and element 1 is compared against it to tell a settled
 * screen from a changing one.
 * Slot 0 is the dialog kind used by the switch. Slot 1 must equal it for anything to refresh.
 * Case 5 sets slot 1 to 0 when it closes.
 * Entering a warp sets state[0] to -1 and state[1] to 0.
 * Index 1 holds the state number that ops 19, 27, 29, 33 and 56 assign; op 27 also sets index
 * 0 to -1.
 * state[1] receives the slot of the dialog just opened; fillRows compares state[0] with 38.
 * Element 1 is set to the id of the dialog just opened; the array must be allocated before any
 * dialog opens.
 */
public byte[] state;
	/**
	 * Entry 2 picks the sub-page handled in mode 12 (2, 4, 5 or 6). It is reset to 0 whenever that
	 * sub-page closes.
	 * Menu state: 0 highlighted entry 1..7, 1 pending direction or -1, 2 open entry or 0, 3
	 * cleared on several paths, 4 set to 1 while the menu takes input, 5 first visible entry, 6
	 * number of visible entries.
	 * state[4] equal to 1 enables the exit-dialog keys; state[0] and state[5] become 2 when an
	 * actor save exists and 1 otherwise.
	 */
	private byte[] menuState = {1, -1, 0, 0, 0, 1, 1};
	/**
	 * Entry 0 is the first slot shown on the compare page; its four slot buttons select
	 * compareScroll[0] plus 0 to 3. Both entries are zeroed when the compare page opens.
	 * [0] first visible row, [1] cursor of the previous update
	 */
	private short[] compareScroll = {0, 0};
	/**
	 * Index 1 is set to 1 by state 5 when either of its two confirm masks is pressed.
	 * [1] advance request, [3] line count, [4] lines per step
	 */
	private short[] talkScroll = {0, -1, 0, 0, 0, 0};
	/**
	 * Scroll state for scrollTextbox: [0] top visible line, [1] pending request (-1 none, 0 up, 1
	 * down), [3] total lines, [4] visible lines, [5] bottom visible line; [2] is not read here.
	 * For the help page, entry 0 is zeroed and entry 5 receives the text box's getFirstPageLines() minus
	 * 1.
	 * Text dialog scroll data: 0 reset and 5 set to the last line index when help or about opens,
	 * 1 records the last up or down press.
	 * Index 1 records the last up/down choice in state 19: 0 for direction 0 and 1 for direction
	 * 1.
	 */
	private short[] textScroll = {0, -1, 0, 0, 0, 0};
	private int stage = 2;
	/**
	 * Five shorts, recreated at stage 0 and passed to ActorMover.initActorPositions at stage 5.
	 * panState[2] chooses the full step or the player-only step, panState[3] must be 0 or 2 for the full
	 * step to do anything, and panState[4] picks the player-only move mode.
	 * Op 17 writes indices 0 to 4, so this needs at least five entries.
	 */
	private short[] panState;
	/**
	 * portalTable and drawList are only passed on to Actor.update; viewport is the region used
	 * to decide which player is tracked.
	 * Built by initMapObjects, with one row for each type 6 or type 9 object whose target tile x
	 * is not -1.
	 */
	private short[][] portalTable;
	private int[][] drawList;
	/**
	 * Passed as the first argument to every inRegion check in buildHitTable.
	 * One row of fourteen values, filled with -1 at stage 0 and passed to actor placement at stage
	 * 5.
	 * Passed as the first argument to every inRegion check in buildHitTable.
	 */
	private short[][] viewport;
	private EntryBuffer brokenTiles = new EntryBuffer();
	/**
	 * Round state for updateTurnState: [0] last random pick, [1] a step count compared with [2],
	 * [3] pending outcome, [4] result (-1 none), [5] tick counter, [6] a countdown that stops at
	 * zero.
	 * Used by state 12. Entry 0 offsets the expected key mask from 14, entry 3 holds the result
	 * (-1 pending, 1 correct key, -2 any other key) and entry 6 must be 0 before a key is judged.
	 * It starts at 5, so state 12 judges nothing until something clears it.
	 * Only index 4 is read here: a value of 1 is consumed by variant 1 action 6 and reset to -1.
	 * bossWaitTrigger polls roundState[4]; a value of 1 is consumed once and reset to -1.
	 */
	private byte[] roundState = {-1, 0, 0, -1, -1, 0, 5};
	/**
	 * A value of -1 in slot 0 means no direction choice is pending.
	 * Entry 3 holds a mission index and is cleared to -1 when that mission is abandoned. Entry 0
	 * is also set to -1 on every abandonment.
	 * Element 0 selects how stage 6 plans its route: -1 picks the first open mission, 40 or more
	 * names a target of that value minus 40, and any other value is a mission index.
	 * Slot 0 is compared against each quest slot in case 21.
	 * Op 56 resets entries 0 and 3 to -1 before it hands in a mission; op 33 passes the array to
	 * planRoute.
	 * Index 3 holds the mission currently being routed, or -1 when none is.
	 * routeState[0] is compared with the mission index before a route is set, routeState[3]
	 * receives the index on arrival, and the whole array is passed to planRoute.
	 */
	private byte[] routeState = {-1, -1, -1, -1};
	/**
	 * These arrays are passed to Actor.update; warps are switched to mode 1 when a path ends, and
	 * bullets receive the spawned shots.
	 */
	private Particle[] damageNumbers;
	private Particle[] promptNumbers;
	/**
	 * Indexed by choice on the yes/no page 10, and by a mission's flagBit when a mission of the
	 * current seed group is abandoned.
	 * Holds one reader per script of the chunk last loaded; stays null until loadScripts runs.
	 * One script per entry, and a null entry is skipped. The array index is the script id used by
	 * doneFlags, ops 40, 64 and 25, and the special case in op 27.
	 */
	private ScriptReader[] scripts = null;
	/**
	 * Entry 0 ends the do-while loop for each script. Nearly every branch sets it to 1, so a
	 * script normally handles one op per call. A branch that leaves it at 0 makes the loop body
	 * run again for the same script.
	 */
	private byte[] opHandled = {0, 0};
	private SoundManager musicPlayer = null;
	private Projectile introHero;
	private Monster[] mapObjects;
	private Monster[] townObjects;
	/**
	 * Filled with blank objects by loadMapObjects, so every slot is non-null before initMapObjects
	 * writes into it.
	 */
	private Monster[] enemies;
	private Monster[] hazards;
	/**
	 * Every entry's mode is set to 1 when an abandoned mission matches the current seed or has
	 * cost 5.
	 */
	private TrackedActor[] warps;
	/**
	 * Only slot 0 is ever read, and it is cast to Turret to reach its stats.
	 * Only entry 0 is used here. Its kind is shown as the level and compared with part level
	 * requirements, its slot is charged for repairs, and its direction fields are cleared on pause
	 * and stop.
	 * Created once and then reused; stage 3 allocates it only when it is null and reinitialises
	 * element 0 on every load.
	 * Only players[0] is read here, for its money, hp and getTotalMaxHp().
	 */
	private Turret[] players = null;
	/**
	 * Cleared when the equipment page and the status page are left.
	 * Created lazily by whichever of screens 20 or 41 is drawn first, and then reused. The init
	 * arguments used by that first screen stay in effect for the other.
	 */
	private Turret[] previewMechs = null;
	/**
	 * Part list of the category being bought, sold, upgraded or compared. Its category indexes
	 * equippedParts, equipTable and equipParts, and partMap[selectedSlot] picks the concrete part. It is
	 * nulled when those pages close.
	 * Catalogue of the category under the list cursor. Cases 20, 24, 26 and 28 rebuild it only
	 * when that category changes.
	 */
	private EquipPart categoryParts;
	/**
	 * One EquipPart per category 0 to 3. The status page uses equippedParts[i] to look up the equipped
	 * part's colour code in colorIds and its name in partNames.
	 * One EquipPart per category, used for stat lookups in the upgrade screens 7 and 11.
	 * One EquipPart per part type, created in initItems and passed to the accumulate methods.
	 */
	private EquipPart[] equipParts;
	/**
	 * Copied into candidateLevels before the buy and upgrade confirmations, then left untouched.
	 * Entry 3 is the column into the skill cost table, so it must stay below the length of the row
	 * picked by equippedParts[3].
	 * Per category (four slots), the equipped item's level. The next three arrays hold the upgrade
	 * candidate's level and the equipped and candidate ids. The candidate level is one above the
	 * level passed to the stat methods in case 7.
	 * Per type, byte 2 of the equipped record; enhanceItem increments it and levelUpItem resets
	 * it.
	 */
	private int[] equippedLevels = {0, 0, 0, 0};
	/**
	 * Copy of equippedLevels with the chosen category overridden: 0 for a purchase, or the slot's layout
	 * byte plus 1 for an upgrade.
	 */
	private int[] candidateLevels = {0, 0, 0, 0};
	/**
	 * Holds one part index per category 0 to 3. Equipment-related pages pass all four to
	 * loadBattleImages when they close.
	 * Four values passed to loadBattleImages in stage 3; when element 3 is 4 or less, targeting is
	 * turned off for both accessory sprites. The teleport case in stage 0 sets all four to 0.
	 * Entry 2 in 9..12 picks the effectOffsets row. Entry 3 picks both the skill cost row and the
	 * skill kind: 0..4 act on the player, and above 4 spawn Chasers.
	 * Slots 0 and 3 pick the pickup type spawned during the player's swing; slot 3 also feeds the
	 * swing damage.
	 * Only index 2 is read here; it picks the projectile pattern and the offset row in
	 * performAttack.
	 * Only index 3 is used here: it feeds the pendingHits damage lookup and gates the variant 1 sweep.
	 * Per type, byte 1 of the equipped record, which is used as the level passed to
	 * loadBattleImages. A value of -1 makes that method skip the type. initItems overwrites these
	 * values, so with the table below every entry becomes 4, 4, 8, 4.
	 * For each category, holds the partMap value of the equipped item; all four entries are passed
	 * to loadBattleImages.
	 */
	public int[] equippedParts = {0, -1, 0, -1};
	/**
	 * Copy of equippedParts in which the selected category holds the candidate part. It is built
	 * before the buy and upgrade confirmations, so equippedParts itself is not changed at that point.
	 */
	private int[] candidateParts = {0, -1, 0, -1};
	/**
	 * Copied into candidateBases before the buy and upgrade confirmations.
	 * Per type, byte 0 of the equipped record, set in initItems.
	 */
	private int[] baseValues = {0, 0, 0, 0};
	/**
	 * Copy of baseValues. A purchase zeroes the selected category's entry; an upgrade keeps all
	 * four values.
	 */
	private int[] candidateBases = {0, 0, 0, 0};
	/**
	 * One row per category; the first byte equals the row's category. Each slot owns five bytes
	 * starting at slot*5: byte +1 is read as the level, and byte +2 is compared with the part's
	 * maxLevels. Example: category 1, slot 1 reads level equipTable[1][6] = 4 and compare byte
	 * equipTable[1][7] = 3. Only slots 0 and 1 fit in a ten-byte row.
	 * Four rows of ten bytes; equipIds keeps bytes 1 and 6 of each row, so the third row yields
	 * {0, 8}.
	 * Four rows, one per equippedParts entry. The teleport case replaces them with four rows of five
	 * values, and element 1 of each row then feeds both equippedParts and equipIds.
	 * Each 10-byte row holds two 5-byte records. State 20 reads [row][selectedSlot * 5 + 1], so
	 * selectedSlot 1 reads byte 6, which is 8 in row 2.
	 * rows of 5 values per category
	 * Each row is a run of 5-byte entries; the save stores the row's entry count (length / 5)
	 * before the row, so a row's length must stay a multiple of 5.
	 * One row per equip slot type, five bytes per entry; every initial row holds two entries. Byte 2
	 * of an entry is read as its level, and removeEquipment only drops entries whose bytes 2 and 3
	 * are both zero.
	 */
	private byte[][] equipTable = {{0, 0, 0, 0, 0, 0, 4, 0, 1, 1}, {1, 0, 0, 0, 0, 1, 4, 3, 1, 1}, {2, 0, 0, 0, 0, 2, 8, 0, 1, 1}, {3, 0, 0, 0, 0, 3, 4, 0, 1, 1}};
	/**
	 * Built only in the teleport case. Each row has one entry per group of five values in the
	 * matching equipTable row, taken from element 1 of that group; with five-value rows, every row
	 * holds a single 0.
	 * Starts null, so it must be assigned before states 26 or 28 read it.
	 * Per-category id lists passed straight into EquipPart by cases 20, 26 and 28. It starts null,
	 * so it must be filled before those cases run.
	 * Per row, the item id column of equipTable; removeEquipment rebuilds it whenever a row shrinks.
	 * Per type, byte 1 of every record in equipTable, in order. It is rebuilt after every edit
	 * and must be allocated before any method writes a row.
	 */
	private byte[][] equipIds = null;
	/**
	 * Replaced in stage 1 by the shopStock entry for maps 44 to 47; maps 48 to 53 keep whichever
	 * table was last set.
	 * Rows differ in length. State 24 wraps selectedSlot over the row picked by daojuIndex, so row
	 * 2 gives slots 0..5.
	 * Ids offered for sale per category in case 24. The rows have different lengths.
	 */
	private byte[][] currentStock = {{0, 1, 2, 3}, {0, 2, 3, 5}, {0, 4, 7, 8, 9, 12}, {0, 5}};
	/**
	 * Object pools built in stages 3 and 4. Every slot is filled with a new object, so once its
	 * stage has run none of these arrays holds null.
	 */
	private Effect[] pickups;

	/**
	 * Sixteen (type, count) byte pairs used by addItem; a type of -1 marks a free pair.
	 * Sixteen pairs; loadState resets every pair to (-1, 0) for a new game or when no actor save
	 * exists.
	 * Stored in pairs per slot. The odd byte of pair idx is the count already held, which state 43
	 * subtracts from 99.
	 * pairs of item id and count, -1 marks a free slot
	 * Sixteen (id, count) byte pairs at 2k and 2k + 1. Op 56 subtracts a mission's progress[1]
	 * from the count whose id equals progress[0]. Once the count is 0 or less, it frees the pair
	 * by setting its id to -1.
	 * 16 (id, count) byte pairs; updateMissions searches the even slots for a mission's id.
	 */
	private byte[] inventory = new byte[32];

	/**
	 * Nulled together with listItemIds whenever a bag page is left or an item sale is confirmed.
	 * Parallel lists of item ids and counts for the item dialogs. While listItemCounts is null, cases
	 * 23 and 25 rebuild both from inventory.
	 */
	private byte[] listItemCounts = null;

	/**
	 * Must be non-null before the left soft key on pages 25 and 38 opens an item confirmation.
	 * Indexed by selectedSlot in fillRows to look up itemKinds for the selected entry.
	 * Item ids offered for ammo trading, indexed by selectedSlot.
	 */
	private byte[] listItemIds = null;
	/**
	 * Reset to 0 each time the buy-item or sell-item confirmation opens.
	 * Quantity cursor for states 33 and 43. It wraps between 0 and the limit computed there.
	 * Quantity chosen in the trade dialogs 33 and 43. It is multiplied by the item's price for the
	 * total.
	 */
	private int tradeQuantity = 0;
	/**
	 * Every entry's mode is set to -1 alongside the warps reset when a mission is abandoned.
	 */
	private Counter[] escorts;
	private Physics[] crawlers;
	/**
	 * Minion pool where mode -1 marks a free slot; variant 2 fills it and waits for it to empty.
	 */
	private Enemy[] enemyPool;
	/**
	 * Cleared at the start of stage 1 and set there only for maps 54 to 56; stage 5 uses it to
	 * choose the boss instead of the player as the actor to place.
	 */
	private GameBoard[] bosses;
	/**
	 * Projectile pool; performAttack reuses the first slot whose mode is -1.
	 * Hazard pool where mode -1 marks a free slot; each spawn takes the first free slot, and nothing
	 * spawns when the pool is full.
	 */
	private Unit[] projectiles;
	private Chaser[] drones;
	private Chaser[] pods;
	private PositionHistory[] chains;
	private Frame[] bullets;
	/**
	 * A mission whose groupId is -1 counts as empty: its list button opens nothing, and abandoning
	 * it changes no state.
	 * Mission slots. Stage 7 treats groupId 127 as a bounty and groupId -1 as a free slot; stage 0
	 * sizes killCounts from this array, and stage 6 saves it through missionStore.
	 * Replaced wholesale by loadTasks; showRouteStatus reads it by mission index.
	 */
	private SpellInfo[] missions;
	/**
	 * Kill counters for kind-6 missions, kept by mission index and copied into each mission's
	 * state[1] at the end of a kind-3 update.
	 */
	private int[] killCounts;
	/**
	 * Set to 0 through 3 by the four mission buttons. It is reset to -1 whenever the mission
	 * detail or abandon flow ends.
	 * Index of the mission slot that holds the bounty. It stays unchanged if stage 7 finds neither
	 * a matching slot nor a free one.
	 * Starts at -1. Cases 22 and 17 index quests with it, so it must point at a real quest first.
	 * Index into missions of the mission op 33 found or filled; it is then used to test that
	 * mission's status.
	 */
	private int selectedMission = -1;
	/**
	 * Scratch fields from which stage 7 builds the bounty mission it hands to SpellInfo.set.
	 * Ops 48 and 47 fill these staging values and op 33 turns them into a mission. missionGroup
	 * and missionIndex are also the groupId and idInGroup that op 33 searches for.
	 */
	private String missionName = "";
	private String missionDesc = "";
	private byte missionTarget;
	private byte missionKind;
	private byte missionGroup;
	private byte missionIndex;
	private byte missionOrigin;
	private byte missionTime;
	private byte missionReward;
	/**
	 * Parsed by Integer.parseInt from op 48's third string, so a non-numeric string throws
	 * NumberFormatException.
	 */
	private int missionExp;
	/**
	 * Op 49 fills the two values here and op 50 fills the five in missionGoal; op 33 passes both
	 * into the new mission.
	 */
	private int[] rewardFactors;
	private int[] missionGoal;
	/**
	 * eventStore, missionStore and actorStore are read only when their temporary robot counterparts
	 * hold no records.
	 * Record stores written in stage 6: actorStore through writeSave, eventStore with doneFlags,
	 * and missionStore with the missions.
	 * Op 68 either copies eventStore, actorStore and missionStore into tmpEventStore, tmpActorStore and
	 * tmpMissionStore, or deletes those three and creates them again.
	 */
	private RecordStoreHelper eventStore;
	private RecordStoreHelper missionStore;
	public RecordStoreHelper actorStore;
	private RecordStoreHelper tmpEventStore;
	private RecordStoreHelper tmpMissionStore;
	private RecordStoreHelper tmpActorStore;
	/**
	 * Exit image loaded once on first entry to phase 29 or 40 and then reused.
	 */
	private Image exitLogo = null;
	/**
	 * Frames spent paused; the resume key is ignored until this passes 10.
	 */
	private int pausedFrames = 0;

	public GameCanvas(GameScreen canvasHost) {
		// Each persistent store is paired with a store whose name has the "tmp" prefix:
		// RobotEvent, RobotMission and RobotActor each have one.
		eventStore = new RecordStoreHelper("RobotEvent");
		tmpEventStore = new RecordStoreHelper("tmpRobotEvent");
		missionStore = new RecordStoreHelper("RobotMission");
		tmpMissionStore = new RecordStoreHelper("tmpRobotMission");
		actorStore = new RecordStoreHelper("RobotActor");
		tmpActorStore = new RecordStoreHelper("tmpRobotActor");
		actorMover = ActorMover.getInstance();
		keyState = new KeyState("game.key", 171);
		this.canvasHost = canvasHost;
		keyState.setState((byte) 2);
		// The two-byte state array and the twenty-byte stageCounter are created here rather than at
		// their declarations.
		state = new byte[2];
		this.stageCounter = new byte[20];
		this.stageCounter[0] = 0;
		// Only index 10 changes from Java's default of zero, since index 0 is already zero.
		this.stageCounter[10] = 10;
		this.logoImages = new Image[2];
		// index is declared outside the try so the loop stops at the first image that fails,
		// instead of skipping it.
		int index = 0;
		// Loading stops at the first logo image that fails to load.
		try {
			// Every slot after a failed load stays null; if /logo1.png is missing,
			// logoImages[1] is null, so code that reads this array must allow for nulls.
			while (index < this.logoImages.length) {
				this.logoImages[index] = Image.createImage(new StringBuffer().append("/logo").append(index).append(".png").toString());
				++index;
			}
		} catch (Exception ex) {}
		// After this loop no key is null, so key comparisons can run without null checks.
		for (int i = 0; i < imageKeys.length; i++) {
			imageKeys[i] = "";
		}
		unnamed.UiManager.forCanvas(this);
		// The canvas is registered and the ImageLoader handler is added before the widget load on
		// the next line runs.
		unnamed.UiManager.setImageSource(new ImageLoader(this));
		dialogs[0] = unnamed.UiManager.forCanvas(this).loadWidget("/game_hp.uid");
		// The queue is never empty once construction finishes, and its first entry is Integer 0.
		dialogStack.push(new Integer(0));
	}

	/**
	 * The whole array is written from offset 0 into record 1, and the store is closed after every
	 * call. A null data array throws at data.length before anything is written.
	 */
	private static void saveRecord(RecordStoreHelper store, int index, byte[] data) {
		store.setRecord(1, data, 0, data.length);
		store.closeStore();
	}

	/*
	 * Runs one frame of the game's top-level state machine: update() first commits any requested phase
	 * and sub-state change, then runs an input pass, a logic pass and a drawing pass, each only while
	 * no further phase change is pending. The phase lives in screenPhase, with index 0 the running
	 * phase and index 1 the requested one, so requesting a phase during input skips that frame's logic
	 * and drawing and takes effect on the next call. The phases cover a timed splash sequence,
	 * loading, a seven-entry main menu with stacked dialogs, gameplay, confirmation screens and a
	 * transition. Keys come from a KeyState object, dialogs are Widget trees from UiManager held in a
	 * slot array and indexed by an ObjectStack, and all drawing goes to the GameScreen host.
	 */
	/**
	 * Implements EventHandler so it can pass itself to UiManager.forCanvas whenever a dialog layout
	 * is loaded.
	 */
    /**
     * Phase numbers compared against screenPhase[0]; phases 3, 5, 8, 12 and 30 appear as bare
     * numbers in the switches below.
     */
    private static final int PHASE_HELP = 6;
    private static final int PHASE_LOAD = 11;
    private static final int PHASE_TRANSITION = 38;
    private static final int PHASE_INFO_CHECK = 41;
    private static final int PHASE_ENTRY_CHECK = 40;
    private static final int PHASE_EXIT_CHECK = 29;
    private static final int PHASE_STATUS_PANEL = 21;
    private static final int PHASE_TITLE = 4;
    /**
     * View size handed to ActorMover.initHero for the menu's hero animation.
     */
    private static final int VIEW_WIDTH = 120;
    private static final int VIEW_HEIGHT = 160;
    /**
     * Eight identical type strings handed to the SoundManager built when phase 8 runs.
     */
    private static final String[] MUSIC_NAMES = {
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi"
    };
    /**
     * One frame: commit pending changes, prune closed dialogs, then input, logic, key-state
     * advance and drawing, in that order.
     */
    public final void update() {
        // Any exception ends the frame early and is only printed, which also skips that frame's
        // key-state advance and drawing; the next call runs normally.
        try {
            if (this.softKeyHoldoff > 0) {
                --this.softKeyHoldoff;
            }

            // Commits a phase requested last frame, so the rest of this frame runs in the new
            // phase.
            if (this.screenPhase[1] != this.screenPhase[0]) {
                this.screenPhase[0] = this.screenPhase[1];
            }

            // In gameplay with sub-state 0 the first player's direction is cleared at the start of
            // every frame, before input is read.
            if (this.screenPhase[0] == 30 && this.state[0] == 0) {
                this.players[0].direction = -1;
            }

            // A sub-state change is committed here and restarts the softKeyHoldoff countdown; phase 21
            // entry sets state to -1 and 0 so this fires on the next frame.
            if (this.state[1] != this.state[0]) {
                this.softKeyHoldoff = 1;
                this.state[0] = this.state[1];
            }

            // drop closed dialogs from the top of the queue
            while ((this.dialogs[(Integer) this.dialogStack.peek()]) == null) {
                this.dialogStack.pop();
            }

            // input
            if (screenPhase[1] == screenPhase[0]) {
                // Index 0 holds pressed keys and index 1 held keys; only index 0 is tested below,
                // against KeyState.bitMasks entries.
                int[] keys = new int[]{this.keyState.getPressed(), this.keyState.getHeld()};
                if (paused) {
                    // Resume needs at least 11 paused frames, since pausedFrames rises once per frame
                    // in the logic pass, plus a press on mask 7.
                    if (pausedFrames > 10 && (keys[0] & KeyState.bitMasks[7]) != 0) {
                        paused = false;
                        pausedFrames = 0;
                        // Back in gameplay sub-state 0, the key state is set to 4 and the first
                        // player's movement is cleared so no direction carries over from before
                        // the pause.
                        if (screenPhase[0] == 30 && state[0] == 0) {
                            this.keyState.setState((byte) 4);
                            players[0].direction = -1;
                            players[0].attackFlag = -1;
                        }

                        SoundManager.resumeMusic();
                        // Resets the key state after music resumes so the resuming press is not
                        // taken as game input.
                        this.keyState.reset();
                    }
                } else if (screenPhase[0] == 30) {
                    this.handleInput(keys);
                } else {
                    // Phases 29, 40 and 41 pass 3, 2 and 1 to handleExitKey, matching the number the
                    // drawing pass gives drawExitScreen for the same phase.
                    switch (screenPhase[0]) {
                        case 12:
                            // While the intro animation runs, the only input is mask 14, which
                            // ends it and places the hero with the final stage's arguments 2 and
                            // 1.
                            if (this.introStage != -1) {
                                if ((keys[0] & KeyState.bitMasks[14]) != 0) {
                                    this.introStage = -1;
                                    ActorMover.initHero(introHero, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, 0, 0, 2, 1);
                                }
                                break;
                            }
                            // Menu input only runs while menuState[4] is 1.
                            if (menuState[4] == 1) {
                                int top = (Integer) this.dialogStack.peek();
                                // No entry open: mask 6 opens the highlighted entry by copying
                                // menuState[0] into menuState[2]; the branches below then act on
                                // that number.
                                if (menuState[2] == 0) {
                                    if ((keys[0] & KeyState.bitMasks[6]) != 0) {
                                        menuState[2] = menuState[0];
                                        if (menuState[2] == 1) {
                                            this.keyState.setState((byte) 2);
                                        } else if (menuState[2] == 4) {
                                            // Starts the entry 4 selection from the stored value,
                                            // so leaving without confirming leaves volumeLevel as
                                            // it was.
                                            pendingVolume = volumeLevel;
                                            dialogs[40] = UiManager.forCanvas(this).loadWidget("/misic.uid");
                                            dialogStack.push(new Integer(40));
                                        } else if (menuState[2] == 5) {
                                            dialogs[41] = UiManager.forCanvas(this).loadWidget("/help.uid");
                                            dialogs[41].find("textbox0")
                                                    .setText("\u6218\u6597\u4e2d\u64cd\u4f5c\uff1a,2\u952e\u5411\u4e0a\u79fb\u52a8,4\u952e\u5411\u5de6\u79fb\u52a8,6\u952e\u5411\u53f3\u79fb\u52a8,8\u952e\u5411\u4e0b\u79fb\u52a8,5\u952e\u4f7f\u7528\u4e3b\u6b66\u5668,9\u952e\u4f7f\u7528\u526f\u6b66\u5668,0\u952e\u67e5\u770b\u5730\u56fe\uff0c\u53cc\u51fb\u65b9\u5411\u952e2\uff0c4\uff0c6\uff0c8\u4f7f\u7528\u51b2\u950b\u6280\u80fd\u3002\u5de6\u8f6f\u952e\u4ee3\u8868\u7cfb\u7edf\u83dc\u5355\uff1b\u53f3\u8f6f\u952e\u4ee3\u8868\u67e5\u770b\u5c5e\u6027\u3002\u57ce\u5e02\u5185\u64cd\u4f5c\uff1a,2\u952e\u5411\u4e0a\u79fb\u52a8,4\u952e\u5411\u5de6\u79fb\u52a8,6\u952e\u5411\u53f3\u79fb\u52a8,8\u952e\u5411\u4e0b\u79fb\u52a8,5\u952e\u5bf9\u8bdd\u3002\u83dc\u5355\u5185\u64cd\u4f5c\uff1a,2\u952e\u5411\u4e0a\u7ffb\u9875,4\u952e\u5411\u5de6\u7ffb\u9875,6\u952e\u5411\u53f3\u7ffb\u9875,8\u952e\u5411\u4e0b\u7ffb\u9875,5\u952e\u786e\u5b9a\u3002,,\u5728\u88c5\u5907\u754c\u9762\u4e2d\uff1a,\u63090\u952e\u67e5\u770b\u5f53\u524d\u9009\u4e2d\u7684\u88c5\u5907\u3002\u63095\u952e\u66f4\u6362\u88c5\u5907\u3002,,\u4efb\u52a1\u90e8\u5206\u64cd\u4f5c\uff1a,\u5728\u4efb\u52a1\u9009\u62e9\u754c\u9762\u4e2d\uff0c\u63090\u952e\u8bbe\u5b9a\u6216\u53d6\u6d88\u8def\u6807\u3002\u5728\u4efb\u52a1\u4fe1\u606f\u754c\u9762\u4e2d\uff0c\u63090\u952e\u653e\u5f03\u4efb\u52a1\u3002");
                                            textScroll[0] = 0;
                                            // Stores the last line index: for a 12-line text this
                                            // is 11.
                                            textScroll[5] = (short) (((TextBox) dialogs[41].find("textbox0")).getFirstPageLines()
                                                    - 1);
                                            dialogStack.push(new Integer(41));
                                        } else if (menuState[2] == 2) {
                                            // With no saved records, entry 2 shows the warning in
                                            // slot 3; with records nothing opens here and the
                                            // logic pass loads at once.
                                            if (this.actorStore.getRecordCount() == 0) {
                                                dialogs[3] = UiManager.forCanvas(this).loadWidget("/warning.uid");
                                                dialogs[3].find("label6").setText("\u65e0\u6e38\u620f\u5b58\u6863");
                                                dialogs[3].find("label7").setText("5\u952e\u7ee7\u7eed");
                                                dialogStack.push(new Integer(3));
                                            }
                                        } else if (menuState[2] == 6) {
                                            dialogs[42] = UiManager.forCanvas(this).loadWidget("/about.uid");
                                            dialogs[42].find("textbox0")
                                                    .setText("\u793a\u4f8b\u6e38\u620f\u516c\u53f8\u4e3a\u300a\u673a\u7532\u6218\u9b42\u300b\u6e38\u620f\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba\u3002\u793a\u4f8b\u6e38\u620f\u516c\u53f8\u6388\u6743\u793a\u4f8b\u8fd0\u8425\u5546\u5728\u4e2d\u56fd\u5927\u9646\u4ece\u4e8b\u672c\u6e38\u620f\u7684\u5546\u4e1a\u8fd0\u8425\u3002\u793a\u4f8b\u6e38\u620f\u516c\u53f8\u540c\u65f6\u8d1f\u8d23\u5904\u7406\u672c\u6e38\u620f\u8fd0\u8425\u7684\u76f8\u5173\u5ba2\u6237\u670d\u52a1\u53ca\u6280\u672f\u652f\u6301\u3002\u5ba2\u670d\u7535\u8bdd:000-00000000   \u5ba2\u670d\u4fe1\u7bb1:service@mail.example  ");
                                            textScroll[0] = 0;
                                            textScroll[5] = (short) (((TextBox) dialogs[42].find("textbox0")).getFirstPageLines()
                                                    - 1);
                                            dialogStack.push(new Integer(42));
                                        } else if (menuState[2] == 7) {
                                            // Entry 7 requests the exit check phase; logic and
                                            // drawing are skipped this frame because the phases
                                            // now differ.
                                            this.keyState.setState((byte) 2);
                                            menuState[4] = 1;
                                            screenPhase[1] = PHASE_EXIT_CHECK;
                                        } else if (menuState[2] == 3) {
                                            // Clears the open entry before handing the link to the
                                            // host, so the menu stays at the top level.
                                            menuState[2] = 0;
                                            this.canvasHost.openUrl("http://wap.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
                                        }
                                    }
                                    // Direction presses are stored for the logic pass, which moves
                                    // the cursor and resets menuState[1] to -1.
                                    if (this.keyState.repeatedDirection() != -1) {
                                        menuState[1] = this.keyState.repeatedDirection();
                                    }
                                    break;
                                }
                                // Entry 1 with saved records asks first: mask 7 goes back to the
                                // top level, mask 6 loads; with no records it loads at once.
                                if (menuState[2] == 1) {
                                    if (this.actorStore.getRecordCount() != 0) {
                                        if ((keys[0] & KeyState.bitMasks[7]) != 0) {
                                            this.keyState.setState((byte) 0);
                                            menuState[2] = 0;
                                            menuState[3] = 0;
                                            break;
                                        }
                                        if ((keys[0] & KeyState.bitMasks[6]) != 0) {
                                            // The load path resets the menu to entry 2 and sets
                                            // stageCounter[0] to stageCounter[10], so the logic pass of
                                            // this frame finds the timer done and moves to phase
                                            // 21.
                                            this.loadState(true);
                                            menuState[0] = 2;
                                            menuState[1] = -1;
                                            menuState[2] = 0;
                                            menuState[3] = 0;
                                            menuState[4] = 0;
                                            this.releaseGroup(25);
                                            prepareGroup(10);
                                            this.keyState.setState((byte) 0);
                                            stageCounter[0] = stageCounter[10];
                                        }
                                        break;
                                    }
                                    this.loadState(true);
                                    menuState[0] = 2;
                                    menuState[1] = -1;
                                    menuState[2] = 0;
                                    menuState[3] = 0;
                                    menuState[4] = 0;
                                    this.releaseGroup(25);
                                    prepareGroup(10);
                                    this.keyState.setState((byte) 0);
                                    stageCounter[0] = stageCounter[10];
                                    break;
                                }
                                // Entries 5 and 6 share the text box handling below; the rest only
                                // react when entry 2 or 4 is open.
                                if (menuState[2] != 5 && menuState[2] != 6) {
                                    if (menuState[2] == 2) {
                                        // Entry 2 only gets here with the warning open; mask 6
                                        // sends 64 to it.
                                        if ((keys[0] & KeyState.bitMasks[6]) != 0) {
                                            dialogs[3].sendKey(64);
                                        }
                                        break;
                                    }
                                    // Entry 4 sends 32 on mask 6, 64 on mask 7, 1 shifted by the
                                    // direction on arrows, and -1 on no key.
                                    if (menuState[2] == 4) {
                                        if ((keys[0] & KeyState.bitMasks[6]) != 0) {
                                            dialogs[top].sendKey(32);
                                            break;
                                        }
                                        if ((keys[0] & KeyState.bitMasks[7]) != 0) {
                                            dialogs[top].sendKey(64);
                                            break;
                                        }
                                        if (this.keyState.repeatedDirection() != -1) {
                                            dialogs[top].sendKey(1 << this.keyState.repeatedDirection());
                                            // Directions 2 and 3 also step pendingVolume within
                                            // 0..5: from 0 a press of direction 2 keeps 0, from 5
                                            // a press of direction 3 keeps 5.
                                            if (this.keyState.repeatedDirection() == 2) {
                                                if (pendingVolume != 0) {
                                                    pendingVolume--;
                                                }
                                                break;
                                            }
                                            if (this.keyState.repeatedDirection() == 3 && pendingVolume != 5) {
                                                pendingVolume++;
                                            }
                                            break;
                                        }
                                        dialogs[top].sendKey(-1);
                                    }
                                    break;
                                }
                                // help and about text boxes
                                if ((keys[0] & KeyState.bitMasks[6]) != 0) {
                                    // Text boxes get 16 on mask 6 and 64 on mask 7, which differs
                                    // from entry 4.
                                    dialogs[top].sendKey(16);
                                    break;
                                }
                                if ((keys[0] & KeyState.bitMasks[7]) != 0) {
                                    dialogs[top].sendKey(64);
                                    break;
                                }
                                if (this.keyState.repeatedDirection() != -1) {
                                    // Only directions 0 and 1 reach the text box, as key 1 or 2,
                                    // and the choice is also kept in textScroll[1].
                                    if (this.keyState.repeatedDirection() == 0) {
                                        textScroll[1] = 0;
                                        dialogs[top].sendKey(1 << this.keyState.repeatedDirection());
                                        break;
                                    }
                                    if (this.keyState.repeatedDirection() == 1) {
                                        textScroll[1] = 1;
                                        dialogs[top].sendKey(1 << this.keyState.repeatedDirection());
                                    }
                                    break;
                                }
                                // With no key the top dialog still gets -1 each frame.
                                dialogs[top].sendKey(-1);
                            }
                            break;
                        case PHASE_EXIT_CHECK:
                            this.handleExitKey(keys, 3);
                            break;
                        case PHASE_ENTRY_CHECK:
                            this.handleExitKey(keys, 2);
                            break;
                        case PHASE_INFO_CHECK:
                            this.handleExitKey(keys, 1);
                            break;
                        default:
                            break;
                    }
                }
            }

            // logic
            if (screenPhase[1] == screenPhase[0]) {
                if (paused) {
                    // The paused frame count is what the resume check above compares against 10.
                    ++pausedFrames;
                } else if (screenPhase[0] == 30) {
                    this.updateCurrentDialog();
                } else {
                    switch (screenPhase[0]) {
                        // Splash chain: 3 arms a 30 frame timer for phase 4, phase 4 counts to it,
                        // 5 arms 20 frames for phase 6, phase 6 counts to it, then phase 8.
                        case 3:
                            stageCounter[0] = 0;
                            stageCounter[10] = 30;
                            screenPhase[1] = PHASE_TITLE;
                            break;
                        case PHASE_TITLE:
                            // The counter starts at 0 and rises by one per frame, so with a target
                            // of 30 the phase ends on its 31st logic pass.
                            if (stageCounter[0] == stageCounter[10]) {
                                this.stageCounter[0] = 0;
                                this.stageCounter[10] = 10;
                                screenPhase[1] = 5;
                                break;
                            }
                            ++this.stageCounter[0];
                            break;
                        case 5:
                            stageCounter[0] = 0;
                            stageCounter[10] = 20;
                            screenPhase[1] = PHASE_HELP;
                            break;
                        case PHASE_HELP:
                            if (stageCounter[0] == stageCounter[10]) {
                                stageCounter[0] = 0;
                                stageCounter[10] = 5;
                                screenPhase[1] = 8;
                                break;
                            }
                            ++stageCounter[0];
                            break;
                        // Picks the SoundManager start value: 2 times 20 gives 40 with sound
                        // enabled, 0 without.
                        case 8:
                            if (canvasHost.isSoundEnabled()) {
                                volumeLevel = 2;
                                pendingVolume = 2;
                                musicPlayer = new SoundManager(0, "music", MUSIC_NAMES, volumeLevel * 20);
                            } else {
                                volumeLevel = 0;
                                pendingVolume = 0;
                                musicPlayer = new SoundManager(0, "music", MUSIC_NAMES, 0);
                            }

                            this.resetState();
                            break;
                        case PHASE_LOAD:
                            this.runStartSequence();
                            break;
                        // Intro stages: stage 1 runs two frames then nextStage, stage 3 runs
                        // until facing reaches 5 and then ends the intro; other values run
                        // checkSpriteEnd.
                        case 12:
                            if (introStage == 1) {
                                ActorMover.initHero(introHero, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, 0, 0, 1, 0);
                                ++introFrame;
                                if (introFrame == 2) {
                                    this.nextStage();
                                }
                            } else if (introStage == 3) {
                                ActorMover.initHero(introHero, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, 0, 0, 2, 1);
                                ++introFrame;
                                if (introFrame == 5) {
                                    introStage = -1;
                                }
                            } else {
                                this.checkSpriteEnd(introHero, 13, -1);
                            }

                            if (menuState[4] == 1) {
                                // Entry 2 with saved records loads here, one frame after input
                                // opened it, using loadState(false) where entry 1 uses
                                // loadState(true).
                                if (menuState[2] == 2) {
                                    if (this.actorStore.getRecordCount() != 0) {
                                        this.loadState(false);
                                        menuState[0] = 2;
                                        menuState[1] = -1;
                                        menuState[2] = 0;
                                        menuState[3] = 0;
                                        menuState[4] = 0;
                                        this.releaseGroup(25);
                                        prepareGroup(10);
                                        this.keyState.setState((byte) 0);
                                        stageCounter[0] = stageCounter[10];
                                    }
                                } else if (menuState[2] == 0) {
                                    // move the menu cursor, wrapping over the seven entries
                                    if (menuState[1] == 2) {
                                        // Moving up at the top of the visible window shifts the
                                        // window back one; if that reaches 0 it wraps to 7 minus
                                        // the visible count plus 1, the last window.
                                        if (menuState[0] == menuState[5]) {
                                            menuState[5] = (byte) (menuState[0] - 1);
                                            if (menuState[5] == 0) {
                                                menuState[5] = (byte) (7 - menuState[6] + 1);
                                            }
                                        }

                                        // The cursor wraps 1 to 7: with 3 visible, cursor 1 and
                                        // window 1 become cursor 7 and window 5, showing 5..7.
                                        if (menuState[0] == 1) {
                                            menuState[0] = 7;
                                        } else {
                                            --menuState[0];
                                        }
                                    } else if (menuState[1] == 3) {
                                        // Moving down from 7 wraps the cursor to 1 and resets the
                                        // window to 1.
                                        if (menuState[0] == 7) {
                                            menuState[5] = 1;
                                        }

                                        if (menuState[0] == 7) {
                                            menuState[0] = 1;
                                        } else {
                                            ++menuState[0];
                                        }

                                        // The window advances when the cursor leaves it: with 3
                                        // visible and window 1, cursor 3 becomes 4, 4 - 1 = 3 is
                                        // not below 3, so the window becomes 2; it wraps from 8 to
                                        // 1.
                                        if (menuState[0] - menuState[5] >= menuState[6] || menuState[0] - menuState[5] < 0) {
                                            ++menuState[5];
                                            if (menuState[5] == 8) {
                                                menuState[5] = 1;
                                            }
                                        }
                                    }
                                } else if (menuState[2] != 5 && menuState[2] != 6) {
                                    if (menuState[2] == 4) {
                                        menuState[3] = 0;
                                    }
                                } else {
                                    // Entries 5 and 6 scroll the top text box by its slot number
                                    // each frame.
                                    this.scrollTextbox((Integer) this.dialogStack.peek());
                                }

                                // The stored direction is used once per frame and then cleared.
                                menuState[1] = -1;
                            }

                            // Runs when the load path has set the counter equal to its target:
                            // arms a 15 frame timer, zeroes phaseStep and moves to phase 21 with a
                            // sub-state change queued.
                            if (stageCounter[0] == stageCounter[10]) {
                                if (stageCounter[0] == stageCounter[10]) {
                                    this.keyState.setState((byte) 4);
                                    this.stageCounter[0] = 0;
                                    this.stageCounter[10] = 15;
                                    this.phaseStep = 0;
                                    this.screenPhase[1] = PHASE_STATUS_PANEL;
                                    this.state[0] = -1;
                                    this.state[1] = 0;
                                }
                            }
                            break;
                        case PHASE_STATUS_PANEL:
                            // advanceLoadPhase has its own handler, so a failure there is printed
                            // and the frame still advances keys and draws.
                            try {
                                this.advanceLoadPhase();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case PHASE_EXIT_CHECK:
                        case PHASE_ENTRY_CHECK:
                            try {
                                // The image is loaded only while exitLogo is null; a failed load
                                // is printed and retried next frame.
                                if (this.exitLogo == null) {
                                    this.exitLogo = Image.createImage("/logo/exit.png");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case PHASE_TRANSITION:
                            this.runIntro();
                            break;
                        default:
                            break;
                    }
                }
            }

            // Runs on every frame, including frames where a pending phase change skipped the input
            // and logic passes.
            this.keyState.clearPressed();
            this.keyState.tick();
            this.keyState.applyReleases();

            // drawing
            if (screenPhase[1] == screenPhase[0]) {
                // While paused only the return prompt is drawn, whatever the phase.
                if (paused) {
                    this.canvasHost.drawReturnPrompt(paused);
                } else if (screenPhase[0] == 30) {
                    this.renderScene();
                } else {
                    switch (screenPhase[0]) {
                        case PHASE_TITLE:
                            this.canvasHost.drawTitleScreen(this.logoImages);
                            break;
                        case PHASE_HELP:
                            this.canvasHost.drawHelpScreen(this.logoImages);
                            break;
                        case 8:
                            break;
                        case PHASE_LOAD:
                            // Progress is drawn from the counter and its target in stageCounter.
                            this.canvasHost.drawLoadingProgress(images, this.animSets, this.stageCounter[0], this.stageCounter[10], false);
                            break;
                        case 12:
                            this.canvasHost.drawMenu(images, this.animSets, this.menuState, this.introStage, this.introFrame, this.introHero);
                            // The top dialog is drawn over the menu; entry 4 adds its selection
                            // bar, and entry 2 without saved records adds the warning in slot 3.
                            int top = (Integer) this.dialogStack.peek();
                            this.canvasHost.drawPanel(this.dialogs[top]);
                            if (this.menuState[2] == 4) {
                                this.canvasHost.drawVolumeLevel(this.pendingVolume);
                            } else if (this.menuState[2] == 2 && this.actorStore.getRecordCount() == 0) {
                                this.canvasHost.drawPanel(this.dialogs[3]);
                            }
                            break;
                        case PHASE_STATUS_PANEL:
                            // The status bar takes the phase 21 timer, phaseStep and phaseStepsTotal.
                            this.canvasHost.drawLevelLoading(this.phaseStep, this.phaseStepsTotal, this.stageCounter[0], this.stageCounter[10], images, this.animSets, this.loadingAnimated);
                            break;
                        case PHASE_EXIT_CHECK:
                            // Confirmation phases draw through drawExitScreen with the same number
                            // their input gives handleExitKey.
                            this.drawExitScreen(3);
                            break;
                        case PHASE_TRANSITION:
                            this.canvasHost.drawTransition(images, this.animSets, this.introStage, this.introHero, this.phaseStep, this.phaseStepsTotal);
                            break;
                        case PHASE_ENTRY_CHECK:
                            this.drawExitScreen(2);
                            break;
                        case PHASE_INFO_CHECK:
                            this.drawExitScreen(1);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/*
	 * Runs the game's per-tick actor upkeep, save loading, opening sequences and exit dialogs on top
	 * of the shared data in GameData. Each tick, updateSprites walks one actor array. It makes
	 * non-player characters attack, handles deaths with rewards, drops, mission progress and map
	 * clearing, and counts down status timers. loadState rebuilds the game from three layers of record
	 * stores: temporary "tmpRobot" stores first, then the persistent stores, then built-in defaults.
	 * The start and intro sequences step forward once per call through stageCounter or phaseStep
	 * counters. Most routines finish by writing a screen code into screenPhase[1] for the caller to act on.
	 */
	/**
	 * actorKind selects the actor kind: 3 casts to Enemy and handles attacks, rewards, drops and missions,
	 * while 6 and 9 cast to Monster and free its map footprint. Actors with mode -1 are skipped, and
	 * the code treats hitPoints <= 0 as death, setting mode to -1 so the actor is handled only once.
	 */
	private void updateSprites(Actor[] actorGroup, int actorKind) {
		for (int i = 0; i < actorGroup.length; i++) {
			if (actorGroup[i].mode == -1) {
				continue;
			}
			// finishTimer (13 after a finishing move) counts down one per tick; only at exactly zero
			// is the attack made, and negative values do nothing.
			if (actorKind == 3) {
				// 攻击倒计时结束时发动攻击
				if (((Enemy) actorGroup[i]).finishTimer > 0)
					((Enemy) actorGroup[i]).finishTimer--;
				else if (((Enemy) actorGroup[i]).finishTimer == 0) {
					// The damage argument adds hitPoints to a GameUtil.randomUpTo value bounded by
					// 500 times difficulty, so at difficulty 3 the bound is 1500.
					actorMover.performAttack(damageNumbers, ((Enemy) actorGroup[i]),
							players[0].faceDir, enemies,
							actorGroup[i].hitPoints + GameUtil.randomUpTo(((Enemy) actorGroup[i]).hitPoints, 500 * difficulty), (byte) 3, -2,
							actorGroup[i].pixelX(), actorGroup[i].pixelY());
					screenShake = 6;
				}
			}
			if (actorGroup[i].hitPoints <= 0) {// 敌人死亡
				actorGroup[i].mode = -1;
				if (actorKind == 3) {
					// 如果远程怪死亡，则辅助技能也消失
					for (int j = 0; j < projectiles.length; j++) {
						if (projectiles[j].mode == 1
								&& (projectiles[j].type == 2 || projectiles[j].type == 7)
								&& projectiles[j].ownerKind == actorKind
								&& projectiles[j].ownerId == i) {
							projectiles[j].mode = -1;
							break;
						}
					}

					// Rewards accumulate only below level 50, but the threshold check below still
					// runs at any level.
					if (players[0].playerLevel < 50) {// 得到普通经验
						expProgress[0] += (((Enemy) actorGroup[i]).expReward);
						Effect.flashTimer = 30;
						Effect.expAmount = ((Enemy) actorGroup[i]).expReward;
					}
					if (expProgress[0] >= expProgress[1]) {
						gainExperience(expProgress, 0, players[0].playerLevel);
					}

					// 在怪物周围的空格子上随机生成掉落物
					if (difficulty < 5) {

						// Drops are centred on the middle of the hit box; dividing by 24 gives
						// tile coordinates, so pixel 100 falls in tile 4.
						int ax = actorGroup[i].pixelX() + actorGroup[i].boxW / 2;
						int ay = actorGroup[i].pixelY();

						int x = ax / 24;
						int y = ay / 24;
						// Two drops are attempted when the actor's finishTimer countdown is at zero,
						// otherwise one.
						int dropCount = 1;
						int searchStart = 0;
						if (((Enemy) actorGroup[i]).finishTimer == 0) {
							dropCount = 2;
						}
						// Pairs of (dx, dy) tile offsets: the actor's own cell first, then left,
						// right, y+1 and y-1.
						int neighborOffsets[] = { 0, 0,
								-1, 0,
								+1, 0,
								0, +1,
								0, -1 };
						for (int i1 = 0; i1 < dropCount; i1++) {
							// searchStart counts the cells already used and is where the next drop's search
							// begins.
							for (int j1 = searchStart; j1 < neighborOffsets.length / 2; j1++) {
								// A candidate cell must lie inside the map and hold 0 in tileGrid.
								if (y + neighborOffsets[j1 * 2 + 1] < MapLoader.mapSize[1] && x + neighborOffsets[j1 * 2] < MapLoader.mapSize[0]
										&& y + neighborOffsets[j1 * 2 + 1] >= 0 && x + neighborOffsets[j1 * 2] >= 0
										&& MapLoader.tileGrid[y + neighborOffsets[j1 * 2 + 1]][x + neighborOffsets[j1 * 2]] == 0) {
									searchStart++;
									int dropRoll = GameUtil.randomUpTo(
											i1 + players[0].luck, 99);
									// The row of dropTable starts at subtype, moves up 18 if any
									// mission is active, and moves up 9 instead if an active
									// mission has kind 2. With subtype 3 this gives 3, 21 or 12.
									int dropRow = actorGroup[i].subtype;
									for (int j = 0; j < missions.length; j++) {
										if (missions[j].groupId != -1) {
											dropRow = actorGroup[i].subtype + 18;
											break;
										}
									}
									for (int j = 0; j < missions.length; j++) {
										if (missions[j].groupId != -1 && missions[j].missionType == 2) {
											dropRow = actorGroup[i].subtype + 9;
											break;
										}
									}
									// findSegment picks a column of the chosen row using the roll
									// dropRoll; dropTable[dropRow][1][dropColumn] is the drop type, and type 4
									// spawns nothing.
									byte dropColumn = GameUtil.findSegment(
											dropRow, dropTable, dropRoll);
									int dropChoice = 0;
									short power = 1;
									if (dropTable[dropRow][1][dropColumn] != 4) {
										int dropAnim;
										if (dropTable[dropRow][1][dropColumn] != 2 && dropTable[dropRow][1][dropColumn] != 3
												&& dropTable[dropRow][1][dropColumn] != 5) {
											if (dropTable[dropRow][1][dropColumn] == 1) {
												// For type 1, power comes from enemyStats column 5
												// for this monster and difficulty, and selects dropAnim 0
												// below 500 or 1 otherwise.
												if ((power = GameData.enemyStats[actorGroup[i].subtype][difficulty][5]) < 500) {
													dropAnim = 0;
												} else {
													dropAnim = 1;
												}
											} else {
												dropAnim = 3;
											}
										} else {
											if (dropTable[dropRow][1][dropColumn] == 2 || dropTable[dropRow][1][dropColumn] == 3) {
												int roll;
												// The roll selects one of seven bands; dropChoice is the
												// band's base plus difficulty, clamped to the band's
												// top. At difficulty 3 a roll of 7 gives 5 + 3 = 8,
												// and a roll of 15 gives 17.
												if ((roll = GameUtil.randomUpTo(players[0].luck, 32)) <= 4) {
													dropChoice = (0 + difficulty >= 4) ? 4
															: (0 + difficulty);
												} else if (roll <= 9) {
													dropChoice = (5 + difficulty >= 9) ? 9
															: (5 + difficulty);
												} else if (roll <= 13) {
													dropChoice = (10 + difficulty >= 13) ? 13
															: (10 + difficulty);
												} else if (roll <= 18) {
													dropChoice = (14 + difficulty >= 18) ? 18
															: (14 + difficulty);
												} else if (roll <= 22) {
													dropChoice = (19 + difficulty >= 22) ? 22
															: (19 + difficulty);
												} else if (roll <= 27) {
													dropChoice = (23 + difficulty >= 27) ? 27
															: (23 + difficulty);
												} else if (roll <= 32) {
													dropChoice = (28 + difficulty >= 32) ? 32
															: (28 + difficulty);
												}
											}
											dropAnim = 2;
										}

										if (dropTable[dropRow][1][dropColumn] == 5) {
											// dropChoice becomes the row of monsterGroups that holds subtype, and 0
											// if none does; subtype 6 gives row 1 and dropAnim 5.
											int[][] monsterGroups = new int[][] {
													{ 0, 1, 2 }, { 5, 6, 7 },
													{ 3, 4, 8 } };
											for (int i2 = 0; i2 < monsterGroups.length; i2++) {
												for (int i3 = 0; i3 < monsterGroups[i2].length; i3++) {
													if (actorGroup[i].subtype == monsterGroups[i2][i3]) {
														dropChoice = i2;
														break;
													}
												}
											}
											dropAnim = dropChoice + 4;
										}
										// The effect is placed one tile above the chosen cell.
										ActorMover.spawnDrop(
												pickups,
												x + neighborOffsets[j1 * 2],
												y + neighborOffsets[j1 * 2 + 1] - 1, 0,
												0, 0, 24,
												dropAnim, 1,
												dropTable[dropRow][1][dropColumn], dropChoice, power);
									}
									// The search stops after the first free cell, even for type 4,
									// so that cell still counts in searchStart.
									break;
								}
							}
						}
					}
					// Kind-1 missions count kills of any monster (target -1) or of the matching
					// subtype directly in progress[1]. Kind-6 missions count the same way, but only
					// on the map whose seed matches, and into killCounts.
					for (int i2 = 0; i2 < missions.length; i2++)
						if (missions[i2].groupId != -1 && missions[i2].completed == false) {
							if (missions[i2].missionType == 1
									&& missions[i2].progress[0] == -1) {
								missions[i2].progress[1]++;
							} else if (missions[i2].missionType == 1
									&& missions[i2].progress[0] == actorGroup[i].subtype) {
								missions[i2].progress[1]++;
							}
							if (missions[i2].missionType == 6
									&& missions[i2].progress[0] == -1 && missions[i2].goalMap == MapLoader.currentMapId) {
								killCounts[i2]++;
							} else if (missions[i2].missionType == 6
									&& missions[i2].progress[0] == actorGroup[i].subtype && missions[i2].goalMap == MapLoader.currentMapId) {
								killCounts[i2]++;
							}
						}
				} else if (actorKind == 9 || actorKind == 6) {
					// anchorCell is the linear tile index of the enemy's anchor. The footprint extends
					// tilesWide tiles across and tilesHigh rows upward. With a map width of 20 and
					// the anchor at (5, 10), anchorCell is 205, and j2 = 1, i2 = 2 clears index 187, which
					// is row 9, column 7.
					int anchorCell = actorGroup[i].tileY * MapLoader.mapSize[0]
							+ actorGroup[i].tileX;

					for (int j2 = 0; j2 < ((Monster) actorGroup[i]).tilesHigh; j2++) {
						for (int i2 = 0; i2 < ((Monster) actorGroup[i]).tilesWide; i2++) {
							// 怪死后，处理地图障碍
							int footprintCell = anchorCell + i2 - j2
									* MapLoader.mapSize[0];
							int r1 = footprintCell / MapLoader.mapSize[0];
							int c1 = footprintCell % MapLoader.mapSize[0];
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
				ActorMover.spawnFx(bullets, 0, 0,
						actorGroup[i].pixelX(), actorGroup[i].pixelY(), actorGroup[i].boxW / 2, (-actorGroup[i].hitHeight << 1) / 3, 0,
						12, 0, 0, 0, 0,
						0, 0, 7);

			} else {// 人物存活
				Actor liveActor = actorGroup[i];
				// pendingHits holds pending hits; each one triggers an attack shifted by j pixels, then
				// a single pickup is spawned and the count is cleared so hits apply only once.
				if (liveActor.pendingHits != 0) {
					for (int j = 0; j < liveActor.pendingHits; j++) {
						actorMover.performAttack(damageNumbers, liveActor, players[0].faceDir, enemies,
								equipParts[3].atkBonus(equippedParts[3], equippedLevels[3]), (byte) actorKind,
								-3, liveActor.pixelX() + j, liveActor.pixelY());
					}
					// Subtracting 5 lets the random offset fall on either side of the centre.
					int jitter = GameUtil.randomUpTo(
							liveActor.hitPoints, 10) - 5;// 随机方向
					ActorMover.spawnFx(bullets, 0, 0,
							actorGroup[i].pixelX(), actorGroup[i].pixelY(), actorGroup[i].boxW / 2 + jitter, jitter, 0, 12,
							0, 21 + GameUtil.randomUpTo(liveActor.hitPoints, 1),
							0, 0, 0, 0, 7);
					liveActor.pendingHits = 0;
				}
				// 各状态计时递减
				if (liveActor.slots[9] > 0) {
					liveActor.slots[9]--;
				}
				if (liveActor.slots[5] > 0) {
					liveActor.slots[5]--;
				}
				if (liveActor.slots[22] > 0) {
					liveActor.slots[22]--;
				}
				if (liveActor.slots[25] > 0) {
					liveActor.slots[25]--;
				}
				if (liveActor.slots[26] > 0) {
					liveActor.slots[26]--;
				}
				if (liveActor.slots[27] > 0) {
					liveActor.slots[27]--;
				}
				if (liveActor.slots[8] > 0) {
					liveActor.slots[8]--;
				}
				if (liveActor.slots[20] > 0) {
					liveActor.slots[20]--;
				}
				// 人物能量要恢复一点 slots[6] 恢复到 slots[16]
				if (liveActor.slots[6] != liveActor.slots[16]) {
					liveActor.slots[6]++;
				}
			}
		}
		// Runs after the loop so that each kind-6 mission receives its full count for the tick.
		if (actorKind == 3) {
			for (int i = 0; i < missions.length; i++) {
				if (missions[i].groupId != -1 && missions[i].completed == false
						&& missions[i].missionType == 6) {
					missions[i].progress[1] = killCounts[i];
				}
			}
		}
	}
	private void resetState() {
		// Does nothing before the start has set the volume level; otherwise rewinds the sequence counter,
		// resets the key state, drops background images and requests screen 11.
		if (volumeLevel != -1) {
			stageCounter[0] = 0;
			stageCounter[10] = 10;
			keyState.setState((byte) 0);
			for (int i = 0; i < logoImages.length; i++)
				if (logoImages[i] != null) logoImages[i] = null;
			screenPhase[1] = PHASE_LOAD;
		}
	}
	/**
	 * 从存档中读取游戏状态
	 * 
	 * @param newGame 为true时重置为新游戏状态
	 * 
	 */
	private void loadState(boolean newGame) {
		// New game: the temporary stores are deleted and recreated empty, and missions, stats,
		// damage pairs, equipment and flags are reset. It returns before touching the persistent
		// stores.
		if (newGame) {
			tmpEventStore.deleteStore();
			tmpActorStore.deleteStore();
			tmpMissionStore.deleteStore();
			tmpEventStore = new RecordStoreHelper("tmpRobotEvent");
			tmpMissionStore = new RecordStoreHelper("tmpRobotMission");
			tmpActorStore = new RecordStoreHelper("tmpRobotActor");
			doneFlags = new int[MapLoader.chunksPerMap.length * 3];
			missions = new SpellInfo[4];
			for (int i = 0; i < missions.length; i++) {
				missions[i] = new SpellInfo();
			}
			// 重置英雄属性
			int[] startStats = { 2600, 2600, 2300, 2300, 400,
					300, 60, 0, 0 };
			pendingStats = new int[startStats.length];
			for (int i = 0; i < startStats.length; i++) {
				pendingStats[i] = startStats[i];
			}
			for (int i = 0; i < inventory.length / 2; i++) {
				inventory[i << 1] = -1;
				inventory[(i << 1) + 1] = 0;
			}
			// 物品存储归位
			byte[][] originalEquipment = { { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x04, 0x00, 0x01, 0x01 },
					{ 0x01, 0x00, 0x00, 0x00, 0x00, 0x01, 0x04, 0x00, 0x01, 0x01 },
					{ 0x02, 0x00, 0x00, 0x00, 0x00, 0x02, 0x08, 0x00, 0x01, 0x01 },
					{ 0x03, 0x00, 0x00, 0x00, 0x00, 0x03, 0x04, 0x00, 0x01, 0x01 },

			};
			// Equipment is rebuilt row by row from the literal before initItems and before
			// equipIds is derived from it.
			equipTable = new byte[originalEquipment.length][];
			for (int i = 0; i < equipTable.length; i++) {
				equipTable[i] = new byte[originalEquipment[i].length];
				for (int j = 0; j < equipTable[i].length; j++) {
					equipTable[i][j] = originalEquipment[i][j];
				}
			}
			categoryParts = null;
			equipParts = null;
			initItems();
			equipIds = new byte[4][];
			for (int i = 0; i < equipTable.length; i++) {
				equipIds[i] = new byte[equipTable[i].length / 5];
				for (int j = 0; j < equipIds[i].length; j++) {
					equipIds[i][j] = equipTable[i][j * 5 + 1];
				}
			}
			// 状态初始化
			for (int i = 0; i < bossDifficulty.length; i++)
				bossDifficulty[i] = 0x00;
			for (int i = 0; i < questMarkers.length; i++) {
				for (int j = 0; j < questMarkers[i].length; j++) {
					questMarkers[i][j] = -1;
				}
			}
			// The current and pending map return to their start values.
			MapLoader.currentMapId = 53;
			MapLoader.pendingMapId = -1;
			areaTypeOverride = 0;
			spawnTileX = -1;
			spawnTileY = -1;
			spawnDir = -1;
			routeState[0] = -1;
			routeState[3] = -1;
			players = null;
			return;
		}
		// 读取事件
		if (tmpEventStore.getRecordCount() == 0) {
			if (eventStore.getRecordCount() == 0) {
				writeInts(eventStore, doneFlags);
			} else { // 如果存档存在，取出存档数据
				readDoneFlags(eventStore);
			}
		} else {
			readDoneFlags(tmpEventStore);
		}
		// 读取任务
		if (tmpMissionStore.getRecordCount() == 0) {
			// Record 1 of missionStore holds the mission bytes, which are copied before loadTasks
			// parses them.
			if (missionStore.getRecordCount() != 0) {
				missionData = new byte[missionStore.getRecord(1).length];
				System.arraycopy(missionStore.getRecord(1), 0, this.missionData, 0,
						missionData.length);
				loadTasks(missionData);
			} else {
				missions = new SpellInfo[4];
				for (int i = 0; i < missions.length; i++) {
					missions[i] = new SpellInfo();
				}
			}
		} else {
			missionData = new byte[tmpMissionStore.getRecord(1).length];
			System.arraycopy(tmpMissionStore.getRecord(1), 0, this.missionData, 0,
					missionData.length);
			loadTasks(missionData);
		}
		// 读取角色
		if (tmpActorStore.getRecordCount() == 0) {
			if (actorStore.getRecordCount() != 0) {
				readSave(actorStore);
				initItems();
			} else {
				pendingStats = new int[defaultStats.length];
				for (int i = 0; i < defaultStats.length; i++) {
					pendingStats[i] = defaultStats[i];
				}
				for (int i = 0; i < inventory.length / 2; i++) {
					inventory[i << 1] = -1;
					inventory[(i << 1) + 1] = 0;
				}
				initItems();
			}
		} else {
			readSave(tmpActorStore);
			initItems();
		}
		for (int i = 0; i < questMarkers.length; i++) {
			for (int j = 0; j < questMarkers[i].length; j++) {
				questMarkers[i][j] = -1;
			}
		}
		equipIds = new byte[4][];
		for (int i = 0; i < equipTable.length; i++) {
			equipIds[i] = new byte[equipTable[i].length / 5];
			for (int j = 0; j < equipIds[i].length; j++) {
				equipIds[i][j] = equipTable[i][j * 5 + 1];
			}
		}
		// The temporary stores are emptied after reading, so the next load falls back to the
		// persistent stores.
		tmpEventStore.deleteStore();
		tmpActorStore.deleteStore();
		tmpMissionStore.deleteStore();
		tmpEventStore = new RecordStoreHelper("tmpRobotEvent");
		tmpMissionStore = new RecordStoreHelper("tmpRobotMission");
		tmpActorStore = new RecordStoreHelper("tmpRobotActor");
	}
	/**
	 * 游戏开始时的动画
	 */
	private void runStartSequence() {
		// Advances one step per call until stageCounter[0] reaches stageCounter[10]. Step 0 loads
		// images and data, step 1 creates the hero, and step 2 records whether an actor save
		// exists. The later steps only count, and at the end the routine plays sound 7 when
		// pendingVolume > 0, enables exit keys and requests screen 12.
		if (stageCounter[0] == stageCounter[10]) {
			if (pendingVolume > 0)
				SoundManager.play(7);
			stageCounter[0] = 0;
			stageCounter[10] = 10;
			this.menuState[4] = 1;
			screenPhase[1] = 12;
			return;
		}

		if (stageCounter[0] == 0) {
			images = GameUtil
					.loadImages(images, "start_animation", imageSlots[25]);
			try {
				// A failed portrait load is only printed; the sequence continues.
				images[83] = Image.createImage("/portrait/1");
				images[84] = Image.createImage("/portrait/0");
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			loadData(10, "start_data", null, 0);
		} else if (stageCounter[0] == 1) {
			introStage = 0;
			introHero = new Projectile();
			ActorMover.initHero(introHero, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, 0, 0, 0, 0);
		} else if (stageCounter[0] == 2) {
			if (actorStore.getRecordCount() == 0) {
				this.menuState[5] = 1;
				this.menuState[0] = 1;
			} else {
				this.menuState[5] = 2;
				this.menuState[0] = 2;
			}
		}
		stageCounter[0]++;
	}
	/**
	 * 游戏开始时的动画
	 */
	private void runIntro() {
		// Steps 0 and 1 reload the intro assets and hero. Once phaseStep reaches phaseStepsTotal
		// it is not reset except in the -1 branch, so the end handling repeats on each call.
		if (phaseStep == phaseStepsTotal) {
			if (introStage == -1) {
				// Phase -1 swaps image group 25 for 10, starts a 15-step sequence, requests screen
				// 21 and clears state.
				releaseGroup(25);
				prepareGroup(10);

				// 切换界面
				stageCounter[0] = 0;
				stageCounter[10] = 15;
				phaseStep = 0;
				screenPhase[1] = PHASE_STATUS_PANEL;
				state[0] = -1;
				state[1] = 0;
				return;
			}
			if (introStage == 1) {
				ActorMover.initHero(introHero, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, 0, 0, 1, 0);
				// The hero is restarted each time, and nextStage runs on the second round.
				introFrame++;
				if (introFrame == 2) {
					nextStage();
					return;
				}
			} else if (introStage != 3) {
				checkSpriteEnd(introHero, 13, 1);
			}
		} else {
			if (phaseStep == 0) {
				resetResources();
				images = GameUtil.loadImages(new Image[85],
						"start_animation", imageSlots[25]);
				try {
					images[83] = Image.createImage("/portrait/1");
					images[84] = Image.createImage("/portrait/0");
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				loadData(10, "start_data", null, 0);
			} else if (phaseStep == 1) {
				introStage = 0;
				introHero = new Projectile();
				ActorMover.initHero(introHero, 0, 0, VIEW_WIDTH, VIEW_HEIGHT, 0, 0, 0, 0);
			}
			phaseStep++;
		}
	}
	private void drawExitScreen(int screenKind) {
		// screenKind 0, 2 and 3 show dialogs 0, 1 and 2, and screenKind 1 shows the about screen; other values
		// draw nothing.
		if (screenKind == 0) {
			this.canvasHost.drawDialog(0, exitLogo);
		} else if (screenKind == 1) {
			this.canvasHost.drawAboutScreen(exitLogo);
		} else if (screenKind == 2) {
			this.canvasHost.drawDialog(1, exitLogo);
		} else if (screenKind == 3) {
			this.canvasHost.drawDialog(2, exitLogo);
		}
	}
	private void handleExitKey(int[] keyBits, int screenKind) {
		// Keys work only while menuState[4] is 1; keyBits[0] is tested against KeyState bit masks 6
		// and 7, and whichever is tested first wins when both are set.
		if (this.menuState[4] != 1) {
			return;
		} else if (screenKind == 0) {
			// Mask 7 closes the dialog: the key state and menuState flags 2 to 4 are reset, screen 11 is
			// requested and the logo is released.
			if ((keyBits[0] & KeyState.bitMasks[7]) != 0) {
				this.keyState.setState((byte) 0);
				this.menuState[4] = 0;
				this.menuState[2] = 0;
				this.menuState[3] = 0;
				screenPhase[1] = PHASE_LOAD;
				if (exitLogo != null) {
					exitLogo = null;
				}
			} else if ((keyBits[0] & KeyState.bitMasks[6]) != 0) {
				this.menuState[4] = 1;
				screenPhase[1] = PHASE_INFO_CHECK;
			}
		} else if (screenKind == 1) {
			// Mask 6 opens a web page and then exits; mask 7 exits without opening it.
			if ((keyBits[0] & KeyState.bitMasks[6]) != 0) {
				this.canvasHost.openUrl("http://portal.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
				this.canvasHost.exitGame();
				this.canvasHost.stopped = true;
			} else if ((keyBits[0] & KeyState.bitMasks[7]) != 0) {
				this.canvasHost.exitGame();
				this.canvasHost.stopped = true;
			}
		} else if (screenKind == 2) {
			if ((keyBits[0] & KeyState.bitMasks[6]) != 0) {
				this.canvasHost.openUrl("http://portal.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
				this.canvasHost.exitGame();
				this.canvasHost.stopped = true;
			} else if ((keyBits[0] & KeyState.bitMasks[7]) != 0) {
				this.keyState.setState((byte) 0);
				this.menuState[4] = 0;
				this.menuState[2] = 0;
				this.menuState[3] = 0;
				screenPhase[1] = PHASE_LOAD;
				if (exitLogo != null) {
					exitLogo = null;
				}
			}
		} else if (screenKind == 3) {
			// Mask 6 only marks the host stopped, without calling exitGame.
			if ((keyBits[0] & KeyState.bitMasks[6]) != 0) {
				this.canvasHost.stopped = true;
			} else if ((keyBits[0] & KeyState.bitMasks[7]) != 0) {
				this.keyState.setState((byte) 0);
				this.menuState[4] = 0;
				this.menuState[2] = 0;
				this.menuState[3] = 0;
				screenPhase[1] = PHASE_LOAD;
				if (exitLogo != null) {
					exitLogo = null;
				}
			}
		}
	}

	/*
	 * Loads a level for the game screen as a state machine that does one step per call. The first ten
	 * calls are a lead-in. The first of them picks a loading animation from the old and new area
	 * types, moves MapLoader.pendingMapId into MapLoader.currentMapId and sets placeBannerTimer; the rest only
	 * advance phaseStep. After that, each call runs the one stage selected by stageCounter[0] and then
	 * increments it. The stages run from per-level resets through area assets, map tiles, the player
	 * and object pools, shared sprites, actor placement and saving, to bounty setup. When stageCounter[0]
	 * reaches stageCounter[10], the next call resets phaseStep and related counters, so a later load
	 * starts with the lead-in again.
	 */
	/**
	 * Holds the per-level state that advanceLoadPhase fills in; most arrays here are rebuilt by one
	 * loading stage and read by a later stage of the same load.
	 */
    // Loads the next level, one loading step per call.
    private void advanceLoadPhase()
    {
        // Lead-in: while phaseStep is below phaseStepsTotal, only the first call does any work and
        // the others just count. With the default total of 10, the stages begin on the eleventh
        // call.
        if (phaseStep != phaseStepsTotal)
        {
            if (phaseStep == 0)
            {
                // MapLoader.areaType still holds the previous area at this point. The first test
                // covers mode 1, or a pending map 44 to 53, when the old type is 0 or 2. The
                // second covers leaving type 1 for any other map. For example, type 0 with pending
                // map 45 loads the inward animation; type 1 with pending map 10, or with no
                // pending map (-1), loads the outward one; type 1 with pending map 47 loads
                // neither.
                if ((areaTypeOverride == 1 &&
                     (MapLoader.areaType == 0 || MapLoader.areaType == 2)) ||
                    (MapLoader.pendingMapId >= 44 &&
                     MapLoader.pendingMapId <= 53 &&
                     (MapLoader.areaType == 0 || MapLoader.areaType == 2)))
                {
                    images = GameUtil.loadImages(images,
                                                     "loading_animation_in",
                                                     imageSlots[21]);
                    loadData(16, "loading_data_in", null, 0);
                    // Records whether a transition animation was loaded for this load.
                    loadingAnimated = true;
                }
                else if (MapLoader.areaType == 1 &&
                         (MapLoader.pendingMapId < 44 ||
                          MapLoader.pendingMapId > 53))
                {
                    images = GameUtil.loadImages(images,
                                                     "loading_animation_out",
                                                     imageSlots[21]);
                    loadData(16, "loading_data_out", null, 0);
                    loadingAnimated = true;
                }
                else
                {
                    loadingAnimated = false;
                }

                // A value of -1 means no map is pending, so currentMapId stays as it is and the same map
                // is loaded again.
                if (MapLoader.pendingMapId != -1)
                {
                    MapLoader.currentMapId = MapLoader.pendingMapId;
                    MapLoader.pendingMapId = -1;
                }

                placeBannerTimer = 80;
            }

            phaseStep++;
            return;
        }

        // One stage per call until stageCounter[0] catches up with stageCounter[10].
        if (stageCounter[0] != stageCounter[10])
        {
            if (stageCounter[0] == 0)
            {
                // Stage 0 needs missions to be allocated already; the marks array is rebuilt to
                // the same length, and earlier marks are dropped.
                killCounts = new int[missions.length];
                try
                {
                    hudImages[0] = Image.createImage("/frame/newfolder/hp.png");
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                Effect.effectCounter = 0;
                enemyAiPaused = 0;
                viewport = new short[1][14];
                for (int i = 0; i < viewport.length; i++)
                {
                    for (int j = 0; j < viewport[i].length; j++)
                    {
                        viewport[i][j] = -1;
                    }
                }

                panState = new short[5];
                // Teleport case: bit 8 of doneFlags[159] is set and bit 0x10 of doneFlags[144] is
                // clear.
                boolean teleport = (doneFlags[159] & 8) != 0 &&
                                   (doneFlags[144] & 0x10) == 0;
                if (teleport)
                {
                    // These fixed stats go into both defaultStats and pendingStats. Stage 3 then
                    // applies them to the player, so element 6 sets the player kind to 1 and
                    // element 8 sets the slot to 0.
                    int[] data =
                    {
                        100, 100, 100, 100, 5, 5, 1, 0, 0
                    };

                    pendingStats = new int[data.length];
                    for (int i = 0; i < data.length; i++)
                    {
                        defaultStats[i] = pendingStats[i] = data[i];
                    }

                    // Each replacement row has five values whose element 1 is 0, so equippedParts and
                    // equipIds both end up all zeros.
                    equipTable = new byte[][]
                    {
                        {
                            0, 0, 0, 1, 0
                        },
                        {
                            1, 0, 0, 1, 0
                        },
                        {
                            2, 0, 0, 1, 0
                        },
                        {
                            3, 0, 0, 1, 0
                        },
                    };
                    for (int i = 0; i < equippedParts.length; i++)
                    {
                        equippedParts[i] = equipTable[i][1];
                    }

                    equipIds = new byte[4][];
                    for (int i = 0; i < equipTable.length; i++)
                    {
                        equipIds[i] = new byte[equipTable[i].length / 5];
                        for (int j = 0; j < equipIds[i].length; j++)
                        {
                            equipIds[i][j] = equipTable[i][j * 5 + 1];
                        }
                    }
                }

                // storyAdvanced depends only on bit 8 of doneFlags[159], so it can be true outside the
                // teleport case when bit 0x10 of doneFlags[144] is set.
                if ((doneFlags[159] & 8) != 0)
                {
                    storyAdvanced = true;
                }
                else
                {
                    storyAdvanced = false;
                }
            }
            else if (stageCounter[0] == 1)
            {
                // Stage 1, area assets. Boss data from the previous map is dropped first, so
                // bosses is non-null after this stage only for maps 54 to 56.
                backgroundImage = null;
                bosses = null;
                prepareGroup(5);
                releaseGroup(15);
                // Maps 44 to 53 share group 25 and always become area type 1. Maps 48 to 53 share
                // one asset set, while 44 to 47 each choose their own letter, currentStock, number
                // of frame images, backdropRows rows and sound.
                if (MapLoader.currentMapId >= 44 &&
                    MapLoader.currentMapId <= 53)
                {
                    backdropImages = null;
                    backdropRows = null;
                    prepareGroup(25);
                    if (MapLoader.currentMapId >= 48)
                    {
                        images = GameUtil.loadImages(images, "E",
                                                         imageSlots[12]);
                        loadData(25, "E_data", null, 0);
                        backdropImages = new Image[1];
                        for (int i = 0; i < backdropImages.length; i++)
                        {
                            try
                            {
                                backdropImages[i] = Image.createImage(
                                    "/E" + i + ".png");
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        backdropRows = new int[][]
                        {
                            {
                                0, 80, 111
                            }
                        };
                        SoundManager.play(4);
                    }
                    else if (MapLoader.currentMapId == 44)
                    {
                        currentStock = shopStock[0];
                        images = GameUtil.loadImages(images, "A",
                                                         imageSlots[12]);
                        loadData(25, "A_data", null, 0);
                        backdropImages = new Image[3];
                        for (int i = 0; i < backdropImages.length; i++)
                        {
                            try
                            {
                                backdropImages[i] = Image.createImage(
                                    "/A" + i + ".png");
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        backdropRows = new int[][]
                        {
                            {
                                0, 80, 201
                            },
                            {
                                0, 66, 170
                            },
                            {
                                0, 64, 0
                            }
                        };
                        SoundManager.play(0);
                    }
                    else if (MapLoader.currentMapId == 45)
                    {
                        currentStock = shopStock[1];
                        images = GameUtil.loadImages(images, "B",
                                                         imageSlots[12]);
                        loadData(25, "B_data", null, 0);
                        backdropImages = new Image[4];
                        for (int i = 0; i < backdropImages.length; i++)
                        {
                            try
                            {
                                backdropImages[i] = Image.createImage(
                                    "/B" + i + ".png");
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        backdropRows = new int[][]
                        {
                            {
                                0, 80, 204
                            },
                            {
                                0, 68, 172
                            },
                            {
                                0, 56, 120
                            },
                            {
                                0, 64, 0
                            }
                        };
                        SoundManager.play(1);
                    }
                    else if (MapLoader.currentMapId == 46)
                    {
                        currentStock = shopStock[2];
                        images = GameUtil.loadImages(images, "C",
                                                         imageSlots[12]);
                        loadData(25, "C_data", null, 0);
                        backdropImages = new Image[4];
                        for (int i = 0; i < backdropImages.length; i++)
                        {
                            try
                            {
                                backdropImages[i] = Image.createImage(
                                    "/C" + i + ".png");
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        // The second row has five values starting with -1 rather than three, so
                        // code that reads backdropRows cannot assume a fixed row length.
                        backdropRows = new int[][]
                        {
                            {
                                0, 80, 193
                            },
                            {
                                -1, 0, 184, 310, 184
                            },
                            {
                                0, 80, 163
                            },
                            {
                                0, 64, -6
                            }
                        };
                        SoundManager.play(2);
                    }
                    else if (MapLoader.currentMapId == 47)
                    {
                        currentStock = shopStock[3];
                        images = GameUtil.loadImages(images, "D",
                                                         imageSlots[12]);
                        loadData(25, "D_data", null, 0);
                        backdropImages = new Image[4];
                        for (int i = 0; i < backdropImages.length; i++)
                        {
                            try
                            {
                                backdropImages[i] = Image.createImage(
                                    "/D" + i + ".png");
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        backdropRows = new int[][]
                        {
                            {
                                0, 80, 204
                            },
                            {
                                0, 80, 321
                            },
                            {
                                0, 66, 161
                            },
                            {
                                0, 64, 0
                            }
                        };
                        SoundManager.play(3);
                    }
                    MapLoader.areaType = 1;
                }
                else if (MapLoader.currentMapId >= 54 &&
                         MapLoader.currentMapId <= 55)
                {
                    backdropImages = null;
                    backdropRows = new int[][]
                    {
                        {
                            0, 120, 320
                        },
                        {
                            0, 120, 160
                        },
                        {
                            0, 120, 0
                        }
                    };
                    MapLoader.areaType = 2;
                    // Map 54 gives 0 and map 55 gives 1, which selects /test_0.png or /test_1.png,
                    // the boss_0 or boss_1 assets, and bossDifficulty[0] or bossDifficulty[1].
                    int bossIndex = MapLoader.currentMapId - 54;
                    try
                    {
                        backgroundImage = Image.createImage(
                            "/test_" + bossIndex + ".png");
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    images = GameUtil.loadImages(images,
                                                     "boss_" + bossIndex +
                                                     "_animation",
                                                     imageSlots[15]);
                    prepareGroup(5);
                    loadData(5, "boss_" + bossIndex + "_data", null, 0);
                    bosses = new GameBoard[1];
                    bosses[0] = new GameBoard();
                    // The counter is read before it is incremented, so the first visit passes 0
                    // and the next visit passes 1.
                    bosses[0].setup(bossIndex, 3, 0, 1, bossDifficulty[bossIndex]);
                    bossDifficulty[bossIndex]++;
                    SoundManager.play(5);
                }
                else if (MapLoader.currentMapId == 56)
                {
                    // Map 56 reuses the boss 2 assets but stays area type 0 with no background,
                    // grid or frame images, and sets up the boss with arguments that differ from
                    // maps 54 and 55.
                    backgroundImage = null;
                    backdropImages = null;
                    backdropRows = null;
                    MapLoader.areaType = 0;
                    images =
                        GameUtil.loadImages(images,
                                            "boss_" + 2 +
                                            "_animation",
                                            imageSlots[15]);
                    prepareGroup(5);
                    loadData(5,
                                  "boss_" + 2 + "_data",
                                  null, 0);
                    bosses = new GameBoard[1];
                    bosses[0] = new GameBoard();
                    bosses[0].setup(2, 9, 6, 1,
                                    bossDifficulty[2]);
                    bossDifficulty[2]++;
                    SoundManager.play(5);
                }
                else
                {
                    // Every other map is a plain area with no area images.
                    backdropImages = null;
                    backdropRows = null;
                    MapLoader.areaType = 0;
                    SoundManager.play(6);
                }

                // Comes after the map branches so that it overrides the counter they set; mode is
                // cleared here.
                if (areaTypeOverride == 1)
                {
                    MapLoader.areaType = 1;
                    areaTypeOverride = 0;
                }

                resetResources();
                // The NPC group loads only once counter is final, after resetResources.
                if (MapLoader.areaType == 1)
                {
                    prepareGroup(9);
                    loadData(9, "npc_data", null, 0);
                    images = GameUtil.loadImages(images,
                                                     "npc_animation",
                                                     imageSlots[28]);
                }
            }
            else if (stageCounter[0] == 2)
            {
                // Stage 2, map tiles. loadMap runs before MapLoader.mapType is read for the map
                // image, and the image must be in images[16] before buildCellRects reads it.
                mapLoaded = 1;
                loadMapObjects("npcs", MapLoader.currentMapId);
                MapLoader.loadMap(MapLoader.currentMapId);
                images[16] = GameUtil.loadImage("map_img",
                    MapLoader.mapType);
                MapLoader.buildTileInfo();
                MapLoader.buildCellRects(images[16]);
            }
            else if (stageCounter[0] == 3)
            {
                // Stage 3, the player.
                if (players == null)
                {
                    players = new Turret[1];
                    players[0] = new Turret();
                }

                // The spawn source is chosen in priority order: a selected area, then a complete
                // queued triple, then the fixed default (-17, 9, 2). Each source is cleared once
                // it is used, so it applies to one load only.
                if (MapLoader.spawnArea != -1)
                {
                    int turretKind;
                    // In area type 1, areas of kind -1, 0 or 1 spawn with kind 2; in every other
                    // case the area kind goes through GameUtil.toggleParity.
                    if (MapLoader.areaType == 1)
                    {
                        if (warps[MapLoader.
                               spawnArea].direction == 1 ||
                            warps[MapLoader.
                            spawnArea].direction == 0 ||
                            warps[MapLoader.
                            spawnArea].direction == -1)
                        {
                            turretKind = 2;
                        }
                        else
                        {
                            turretKind = GameUtil.toggleParity(warps[MapLoader.
                                spawnArea].direction);
                        }
                    }
                    else
                    {
                        turretKind = GameUtil.toggleParity(warps[MapLoader.
                            spawnArea].direction);
                    }

                    players[0].init(warps[MapLoader.spawnArea].tileX,
                                    warps[MapLoader.spawnArea].tileY,
                                    turretKind, 12);
                    MapLoader.spawnArea = -1;
                }
                else if (spawnTileX != -1 &&
                         spawnTileY != -1 &&
                         spawnDir != -1)
                {
                    players[0].init(spawnTileX, spawnTileY, spawnDir, 12);
                    spawnTileX = -1;
                    spawnTileY = -1;
                    spawnDir = -1;
                }
                else
                {
                    players[0].init(-17, 9, 2, 12);
                }

                // pendingStats comes from the stage 0 teleport case and is set to null below, so the
                // snapshot is applied once.
                if (pendingStats != null)
                {
                    players[0].setStats(pendingStats[0],
                                            pendingStats[1],
                                            pendingStats[2],
                                            pendingStats[3],
                                            pendingStats[4],
                                            pendingStats[5]);
                    players[0].playerLevel = (byte) pendingStats[6];
                    players[0].coins = pendingStats[8];
                    expProgress[0] = defaultStats[7];
                    // expProgress[1] is computed by a separate formula for each band of ten kinds.
                    // Kind 5 gives 50 * 7 * 5 / 5 = 350, 15 gives 16 * 15 * 7 = 1680, 25 gives 26
                    // * 24 * 9 = 5616, 35 gives 37 * 34 * 10 = 12580, and 45 gives 47 * 46 * 11 =
                    // 23782. A negative kind leaves the value unchanged.
                    if (players[0].playerLevel >= 40)
                    {
                        expProgress[1] = (players[0].playerLevel + 1 + 1) *
                                              (players[0].playerLevel + 1) * 11;
                    }
                    else if (players[0].playerLevel < 40 &&
                             players[0].playerLevel >= 30)
                    {
                        expProgress[1] = (players[0].playerLevel + 1 + 1) *
                                              (players[0].playerLevel - 1) * 10;
                    }
                    else if (players[0].playerLevel < 30 &&
                             players[0].playerLevel >= 20)
                    {
                        expProgress[1] = (players[0].playerLevel + 1) *
                                              (players[0].playerLevel - 1) * 9;
                    }
                    else if (players[0].playerLevel < 20 &&
                             players[0].playerLevel >= 10)
                    {
                        expProgress[1] = (players[0].playerLevel + 1) * players[0].playerLevel * 7;
                    }
                    else if (players[0].playerLevel < 10 &&
                             players[0].playerLevel >= 0)
                    {
                        expProgress[1] = 50 *
                                              (players[0].playerLevel + 1 + 1) *
                                              players[0].playerLevel /
                                              players[0].playerLevel;
                    }

                    pendingStats = null;
                    // Both branches load the battle images from equippedParts. Only this branch then
                    // sets hitPoints and mana from the player totals, after the images have loaded.
                    loadBattleImages(equippedParts[0], equippedParts[1],
                                     equippedParts[2], equippedParts[3]);
                    players[0].hitPoints = players[0].getTotalMaxHp();
                    players[0].mana = players[0].getTotalMaxMana();
                }
                else
                {
                    loadBattleImages(equippedParts[0], equippedParts[1],
                                     equippedParts[2], equippedParts[3]);
                }

                // Two accessory sprites start next to the player, using the shape offset row
                // faceDir. The x position is the player's pixel x plus half of boxW plus the
                // offset at index 2i. The y position is pixel y minus half of boxH plus the offset
                // at 2i + 1, so sprite 1 uses offsets 2 and 3.
                pods = new Chaser[2];
                for (int i = 0; i < pods.length; i++)
                {
                    pods[i] =
                        new Chaser(0, 0, players[0].pixelX() +
                                   (players[0].boxW >> 1) +
                                   Chaser.shapeOffsets[players[0].faceDir][i << 1],
                                   players[0].pixelY() -
                                   (players[0].boxH >> 1) +
                                   Chaser.shapeOffsets[players[0].faceDir][(i <<
                                   1) + 1], players[0].faceDir);
                }

                if (equippedParts[3] <= 4)
                {
                    for (int i = 0; i < pods.length; i++)
                    {
                        pods[i].mode = -1;
                    }
                }

                // Integer division truncates toward zero, so kind 0 also gives 0; kind 45 gives 4,
                // the largest value stage 7 accepts for a bounty.
                difficulty = (players[0].playerLevel - 1) / 10;
                crawlers = new Physics[3];
                for (int i = 0; i < crawlers.length; i++)
                {
                    crawlers[i] = new Physics();
                }

                escorts = new Counter[1];
                for (int i = 0; i < escorts.length; i++)
                {
                    escorts[i] = new Counter();
                }

                // Enemy pool size follows the map area in cells: 20 x 18 = 360 gives 6, 25 x 20 =
                // 500 gives 10, and 30 x 20 = 600 gives 16 when storyAdvanced is set or 48 otherwise.
                if (MapLoader.mapSize[0] * MapLoader.mapSize[1] <= 375)
                {
                    enemyPool = new Enemy[6];
                }
                else if (MapLoader.mapSize[0] * MapLoader.mapSize[1] <= 510)
                {
                    enemyPool = new Enemy[10];
                }
                else
                {
                    enemyPool = storyAdvanced ? new Enemy[16] : new Enemy[48];
                }

                for (int i = 0; i < enemyPool.length; i++)
                {
                    enemyPool[i] = new Enemy();
                }

                bullets = new Frame[40];
                for (int i = 0; i < bullets.length; i++)
                {
                    bullets[i] = new Frame();
                }

                pickups = new Effect[40];
                for (int i = 0; i < pickups.length; i++)
                {
                    pickups[i] = new Effect();
                }

                damageNumbers = new Particle[40];
                for (int i = 0; i < damageNumbers.length; i++)
                {
                    damageNumbers[i] = new Particle();
                }

                promptNumbers = new Particle[5];
                for (int i = 0; i < promptNumbers.length; i++)
                {
                    promptNumbers[i] = new Particle();
                }
            }
            else if (stageCounter[0] == 4)
            {
                // Stage 4, shared sprites.
                if (MapLoader.areaType == 1)
                {
                    images =
                        GameUtil.loadImages(images, "npc_self_animation",
                                            imageSlots[29]);
                    prepareGroup(27);
                    loadData(27, "npc_self_data", null, 0);
                }

                prepareGroup(6);
                // Slot 61 is cleared before the trap set loads. Map 54 shares trap set 1 with maps
                // 16 to 28, while maps 44 to 53, 55 and 56 match no range and load no trap set.
                images[61] = null;
                if (MapLoader.currentMapId >= 0 &&
                    MapLoader.currentMapId <= 15)
                {
                    images = GameUtil.loadImages(images, "trap_pic_0",
                                                     imageSlots[32]);
                    loadData(6, "trap_data_0", null, 0);
                }
                else if ((MapLoader.currentMapId >= 16 &&
                          MapLoader.currentMapId <= 28) ||
                         MapLoader.currentMapId == 54)
                {
                    images = GameUtil.loadImages(images, "trap_pic_1",
                                                     imageSlots[32]);
                    loadData(6, "trap_data_1", null, 0);
                }
                else if (MapLoader.currentMapId >= 29 &&
                         MapLoader.currentMapId <= 35)
                {
                    images = GameUtil.loadImages(images, "trap_pic_2",
                                                     imageSlots[32]);
                    loadData(6, "trap_data_2", null, 0);
                }
                else if (MapLoader.currentMapId >= 36 &&
                         MapLoader.currentMapId <= 43)
                {
                    images = GameUtil.loadImages(images, "trap_pic_3",
                                                     imageSlots[32]);
                    loadData(6, "trap_data_3", null, 0);
                }

                images = GameUtil.loadImages(images, "vision_animation",
                                                 imageSlots[13]);
                loadData(7, "vision_data", null, 0);
                images = GameUtil.loadImages(images, "bullet_animation",
                                                 imageSlots[14]);
                loadData(17, "bullet_data", null, 0);
                images = GameUtil.loadImages(images, "item_animation",
                                                 imageSlots[22]);
                loadData(15, "item_data", null, 0);
                images = GameUtil.loadImages(images, "shadow_animation",
                                                 imageSlots[23]);
                loadData(20, "shadow_data", null, 0);
                images = GameUtil.loadImages(images, "mix_animation",
                                                 imageSlots[24]);
                loadData(21, "mix_data", null, 0);

                // Enemy vision images go into fixed slots 53 to 59 only outside area type 1; in
                // type 1 those slots keep whatever they held.
                if (MapLoader.areaType != 1)
                {
                    images[53] = GameUtil.loadImage("enemy_vision_0", 0);
                    images[54] = GameUtil.loadImage("enemy_vision_1", 0);
                    images[55] = GameUtil.loadImage("enemy_vision_2", 0);
                    images[56] = GameUtil.loadImage("enemy_vision_3", 0);
                    images[57] = GameUtil.loadImage("enemy_vision_4", 0);
                    images[58] = GameUtil.loadImage("enemy_vision_5", 0);
                    images[59] = GameUtil.loadImage("enemy_vision_6", 0);
                }

                // Unit.actionStates is static and runs in parallel to projectiles: both have 50
                // entries and every state starts at -1.
                projectiles = new Unit[50];
                Unit.actionStates = new byte[50];
                for (int i = 0; i < projectiles.length; i++)
                {
                    projectiles[i] = new Unit();
                    Unit.actionStates[i] = -1;
                }

                images = GameUtil.loadImages(images, "number_animation",
                                                 imageSlots[20]);
                loadData(29, "number_data", null, 0);
            }
            else if (stageCounter[0] == 5)
            {
                // Stage 5, placement. When a boss was set up in stage 1, the boss is placed
                // instead of the player, using the same attribute map, map size and panState.
                if (bosses != null)
                {
                    ActorMover.initActorPositions(1, 5, 0, bosses[0],
                                                  viewport,
                                                  MapLoader.mapSize, panState);
                }
                else
                {
                    ActorMover.initActorPositions(1, 4, 0, players[0],
                                                  viewport,
                                                  MapLoader.mapSize, panState);
                }

                // Event frames load before the sprite lists are built, and the tile grid is built
                // last from portalTable.
                loadScripts("event", MapLoader.currentMapId);
                initMapObjects();
                MapLoader.buildTileGrid(portalTable);
            }
            else if (stageCounter[0] == 6)
            {
                // Stage 6, saving and routes. Actors, doneFlags and missions are written before
                // this stage changes questMarkers or plans routes.
                writeSave(actorStore);
                writeInts(eventStore, doneFlags);
                serializeTasks(missions, missionStore);
                // A row whose element 5 is 0 is overwritten entirely with -1; for example {3, 1,
                // 0, 2, 0, 0} becomes six values of -1. Other rows are kept.
                for (int i = 0; i < questMarkers.length; i++)
                {
                    if (questMarkers[i][5] == 0)
                    {
                        for (int j = 0; j < questMarkers[i].length; j++)
                        {
                            questMarkers[i][j] = -1;
                        }
                    }
                }

                updateSlots();
                // Route target from routeState[0]. A value of -1 picks the first incomplete
                // mission whose groupId is neither -1 nor 127. A value of 40 or above targets that
                // value minus 40, so 43 targets 3. Any other value indexes missions and uses the
                // mission's progress if it is complete, or its tier otherwise.
                if (routeState[0] == -1)
                {
                    for (int i = 0; i < missions.length; i++)
                    {
                        if (missions[i].groupId != 127 &&
                            missions[i].groupId != -1 &&
                            !missions[i].isComplete())
                        {
                            planRoute(routeState, MapLoader.currentMapId, missions[i].goalMap, i);
                            break;
                        }
                    }
                }
                else if (routeState[0] >= 40)
                {
                    planRoute(routeState, MapLoader.currentMapId, routeState[0] - 40,
                              routeState[0]);
                }
                else if (missions[routeState[0]].isComplete())
                {
                    planRoute(routeState, MapLoader.currentMapId, missions[routeState[0]].giverMap,
                              routeState[0]);
                }
                else
                {
                    planRoute(routeState, MapLoader.currentMapId, missions[routeState[0]].goalMap,
                              routeState[0]);
                }

                // After that choice, the first incomplete mission with a groupId other than -1 and
                // cost 5 gets planPath and a further planRoute call.
                for (int i = 0; i < missions.length; i++)
                {
                    if (missions[i].groupId != -1 &&
                        !missions[i].isComplete() &&
                        missions[i].missionType == 5)
                    {
                        planPath(MapLoader.currentMapId, missions[i]);
                        planRoute(routeState, MapLoader.currentMapId, missions[i].goalMap, i);
                        break;
                    }
                }
            }
            else if (stageCounter[0] == 7)
            {
                // Stage 7, bounty. The flag in slot 3 starts every pass at -1.
                bountyState[3] = -1;
                // Bounty table: four values per difficulty step.
                int[] bountyTable =
                {
                    14, 7, 7, 3, 14, 7, 7, 3, 33, 17, 7, 4, 24, 7, 7, 8, 41, 17, 10, 8
                };
                // With no target yet, an existing bounty mission (groupId 127) supplies one: its
                // tier becomes the target, the counter is set to 10, and slot 2 becomes the first
                // row whose first value equals that tier. Tier 33 gives row 2. Tier 14 gives row
                // 0, because row 1 also starts with 14 but the search never reaches it. A tier
                // that matches no row leaves slot 2 unchanged.
                if (bountyState[0] == -1)
                {
                    for (int i = 0; i < missions.length; i++)
                    {
                        if (missions[i].groupId == 127)
                        {
                            bountyState[3] = 1;
                            bountyState[0] = missions[i].goalMap;
                            bountyState[1] = 10;
                            for (int j = 0; j < bountyTable.length / 4; j++)
                            {
                                if (bountyState[0] == bountyTable[(j << 2)])
                                {
                                    bountyState[2] = j;
                                    break;
                                }
                            }

                            break;
                        }
                    }
                }

                // Still no target: the counter advances only while the player kind is above 10, so
                // starting from -1 it takes eleven such passes to reach 10.
                if (bountyState[0] == -1)
                {
                    if (players[0].playerLevel > 10)
                    {
                        bountyState[1]++;
                    }

                    if (bountyState[1] == 10)
                    {
                        // A difficulty of at most 4 keeps difficulty * 4 + 3 inside the 20-value
                        // table. The new bounty takes its target and count from the first value of
                        // the row and missionGoal[0] from the fourth; difficulty 2 gives target
                        // 33, count 33 and 4.
                        if (difficulty <= 4 &&
                            storyAdvanced)
                        {
                            bountyState[3] = 1;
                            bountyState[2] = difficulty;
                            bountyState[0] = bountyTable[bountyState[2] << 2];
                            missionGroup = 127;
                            missionIndex = 0;
                            missionKind = 6;
                            missionTarget = (byte) bountyTable[difficulty << 2];
                            missionOrigin = (byte) MapLoader.currentMapId;
                            missionTime = -1;
                            missionReward = 0;
                            missionName = "\u8d4f\u91d1\u730e\u4eba";
                            missionDesc = "\u60ac\u8d4f\u76ee\u6807\u51fa\u73b0\u4e86\uff0c\u6740\u6b7b\u4ed6\u53ef\u83b7\u5f97\u6750\u6599\u5956\u52b1";
                            missionExp = 0;
                            rewardFactors = new int[2];
                            rewardFactors[0] = 0;
                            rewardFactors[1] = 0;
                            missionGoal = new int[5];
                            for (int i = 0; i < missionGoal.length; i++)
                            {
                                missionGoal[i] = 0;
                            }

                            missionGoal[0] = bountyTable[(difficulty << 2) + 3];
                            missionGoal[1] = 1;
                            // An existing mission with the bounty group and level 0 is reused;
                            // otherwise the bounty is written into the first free slot (groupId
                            // -1). If there is no free slot, nothing is written and selectedMission
                            // keeps its old value.
                            boolean sameid = false;
                            for (int j = 0; j < missions.length;
                                 j++)
                            {
                                if (missions[j].groupId ==
                                    missionGroup &&
                                    missions[j].idInGroup ==
                                    missionIndex)
                                {
                                    selectedMission = j;
                                    sameid = true;
                                    break;
                                }
                            }

                            if (!sameid)
                            {
                                for (int j = 0; j < missions.length;
                                     j++)
                                {
                                    if (missions[j].groupId == -1)
                                    {
                                        missions[j].set(missionName, missionDesc,
                                            missionTarget,
                                            missionKind, missionGroup,
                                            missionIndex,
                                            missionOrigin, missionTime,
                                            missionReward,
                                            missionExp,
                                            rewardFactors,
                                            missionGoal);
                                        selectedMission = j;
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Bounty conditions not met: target, counter and row all return to -1,
                            // so the counter starts over.
                            bountyState[0] = -1;
                            bountyState[1] = -1;
                            bountyState[2] = -1;
                        }

                        // Receives the row index, which is -1 when no bounty was created on this
                        // pass.
                        spawnBounty(bountyTable, bountyState[2]);
                    }
                }
                else
                {
                    // Once a target is set, spawnBounty runs with its row on every stage 7 pass.
                    spawnBounty(bountyTable, bountyState[2]);
                }
            }

            // Incremented after every stage, so the next call runs the next stage; values that
            // match no branch are simply skipped.
            stageCounter[0]++;
        }
        else
        {
            // Loading is done: these counters restart so the next load begins with a fresh
            // ten-call lead-in, while stageCounter[0] is left unchanged here.
            fadeCounter = 0;
            drawList = null;
            screenPhase[1] = 30;
            phaseStep = 0;
            phaseStepsTotal = 10;
        }
    }

	/*
	 * Chooses where a guide should head next and keeps a small table of markers for the current
	 * map (MapLoader.currentMapId). planRoute and planPath both clear routeBuffer plus a second scratch array and call
	 * permute. They then look for MapLoader.currentMapId in that array; the entry after it names the
	 * next area. planRoute reduces that area to an area index and a facing direction (0..3) relative
	 * to players[0]. planPath places escorts[0] beside the player and expands a tile path into (x, y)
	 * pairs. updateSlots syncs questMarkers rows with missions and enemy positions, and spawnBounty
	 * spawns one effect from a bountyTable array.
	 */
	/**
	 * Reads players[0], warps, enemies, missions, enemyPool and escorts, so these must be filled before
	 * any method runs.
	 */
    /**
     * bountyTable holds four ints per bountyRow, so bountyRow 2 reads indices 11, 9 and 10 for the three spawn
     * arguments.
     */
    private void spawnBounty(int[] bountyTable, int bountyRow) {
        if (MapLoader.currentMapId == bountyState[0] && MapLoader.areaType == 0) {
            for (int j = 0; j < enemyPool.length; j++) {
                if (enemyPool[j].mode == -1) {
                    enemyPool[j].spawn(bountyTable[(bountyRow << 2) + 3], bountyTable[(bountyRow << 2) + 1], bountyTable[(bountyRow << 2) + 2], 2, bountyRow);
                    break;
                }
            }
            // The slots are reset even when no free effect was found, so the bountyTable spawn is then
            // dropped.
            bountyState[0] = -1;
            bountyState[1] = -1;
            bountyState[2] = -1;
        }
    }
    private void updateSlots() {
        for (int t = 0; t < missions.length; t++) {
            // First pass: a cost 3 mission whose base kind (range) is active clears its matching row
            // before its tier is handled.
            byte kind = missions[t].giverMap;
            if (missions[t].groupId != -1 && kind == MapLoader.currentMapId) {
                for (int j = 0; j < questMarkers.length; j++) {
                    if (questMarkers[j][0] == kind && questMarkers[j][3] == missions[t].groupId
                            && questMarkers[j][4] == missions[t].idInGroup
                            && missions[t].missionType == 3) {
                        for (int m = 0; m < questMarkers[j].length; m++) questMarkers[j][m] = -1;
                        break;
                    }
                }
            }
            // Cost 3 missions use tier from here on, so their marker belongs to a different
            // kind than the one cleared above.
            if (missions[t].missionType == 3) kind = missions[t].goalMap;
            if (missions[t].groupId != -1 && kind == MapLoader.currentMapId) {
                boolean found = false;
                int foundAt = -1;
                for (int j = 0; j < questMarkers.length; j++) {
                    if (questMarkers[j][0] != kind || questMarkers[j][3] != missions[t].groupId
                            || questMarkers[j][4] != missions[t].idInGroup) continue;
                    found = true;
                    foundAt = j;
                    if (missions[t].missionType == 3) {
                        // A cost 3 match is cleared and then re-added below, which refreshes its
                        // position from the enemy.
                        found = false;
                        for (int m = 0; m < questMarkers[j].length; m++) questMarkers[j][m] = -1;
                    }
                    break;
                }
                if (!found) {
                    // Takes the first free row; if every row is in use, the mission gets no
                    // marker.
                    for (int m = 0; m < questMarkers.length; m++) {
                        if (questMarkers[m][0] != -1) continue;
                        questMarkers[m][0] = kind;
                        int slotId = missions[t].groupId;
                        if (missions[t].missionType == 3) slotId = missions[t].goals[0];
                        boolean hit = false;
                        for (int e = 0; e < enemies.length; e++) {
                            if (enemies[e].spriteId != slotId) continue;
                            hit = true;
                            questMarkers[m][1] = (short) enemies[e].pixelX();
                            questMarkers[m][2] = (short) enemies[e].pixelY();
                            questMarkers[m][3] = missions[t].groupId;
                            questMarkers[m][4] = missions[t].idInGroup;
                            // State 1 marks a non-pending mission that is not cost 3; every other
                            // case gets state 2.
                            if (missions[t].isComplete() && missions[t].missionType != 3) questMarkers[m][5] = 1;
                            else questMarkers[m][5] = 2;
                            break;
                        }
                        if (!hit) questMarkers[m][0] = -1;
                        break;
                    }
                } else {
                    if (missions[t].isComplete() && missions[t].missionType != 3) questMarkers[foundAt][5] = 1;
                    else questMarkers[foundAt][5] = 2;
                }
            }
        }
    }
    private void planRoute(byte[] buf, int from, int to, int routeTarget) {
        // Costs of 40 or more store -1 in buf[3], so a routeTarget of 12 gives buf[0]=12 and buf[3]=12,
        // while 45 gives buf[3]=-1.
        if      (routeTarget >= 40) buf[3] = -1;
        else buf[3] = (byte) routeTarget;
        buf[0] = (byte) routeTarget;
        if (from != to) {
            for (int m = 0; m < routeBuffer.length; m++) {
                routeBuffer[m] = -1;
                routeMaps[m]   = -1;
            }
            findShortestRoute(from, to, routeBuffer, routeMaps, 0);
            byte target = -1;
            // The entry after MapLoader.currentMapId is the next area id; a trailing -1 leaves target at -1.
            for (int m = 0; m < routeMaps.length && routeMaps[m] != -1; m++) {
                if (routeMaps[m] != MapLoader.currentMapId) continue;
                if (routeMaps[m + 1] != -1) target = routeMaps[m + 1];
                break;
            }
            if (target != -1) {
                for (int n = 0; n < warps.length; n++) {
                    if (warps[n].targetMap != target) continue;
                    // buf[2] gets the index in warps, not the id, because chooseDirection indexes
                    // warps with it.
                    buf[2] = (byte) n;
                    break;
                }
                chooseDirection(buf);
            } else {
                // buf[0]=-1 tells the caller there is no step, and that happens when from equals
                // to or no next area was found.
                buf[0] = -1;
            }
        } else {
            buf[0] = -1;
        }
    }
    // Stores in buf[1] the direction (0..3) from the area at buf[2] towards the player
    private void chooseDirection(byte[] buf) {
        int dx = players[0].pixelX() - warps[buf[2]].pixelX();
        int dy = players[0].pixelY() - warps[buf[2]].pixelY();
        buf[1] = -1;
        // Ties go vertical, so dx=3, dy=-3 gives 1, while dx=5, dy=-3 gives 2.
        if (GameUtil.absValue(dx) > GameUtil.absValue(dy)) {
            if (dx > 0) buf[1] = 2;
            else    buf[1] = 3;
        } else {
            if (dy > 0) buf[1] = 0;
            else    buf[1] = 1;
        }
    }
    private void planPath(int from, SpellInfo task) {
        for (int j = 0; j < warps.length; j++) warps[j].mode = -1;
        for (int j = 0; j < escorts.length; j++) {
            // Only escorts[0] is placed, one tile in front of the player; dir 0..3 gives offsets
            // (0,-1), (0,1), (-1,0) and (1,0).
            if (j > 0) continue;
            int[][] offsets = {{0, 0, -1, 1}, {-1, 1, 0, 0}};
            escorts[j].spawn(0,
                players[0].tileX + offsets[0][players[0].faceDir] * (j + 1),
                players[0].tileY + offsets[1][players[0].faceDir] * (j + 1), 2, -1);
            escorts[j].value = 0;
        }
        for (int j = 0; j < routeBuffer.length; j++) {
            routeBuffer[j] = -1;
            pathMaps[j] = -1;
        }
        findShortestRoute(from, task.goals[2], routeBuffer, pathMaps, 0);
        byte target = -1;
        int tx = -1, ty = -1;
        for (int ii = 0; ii < pathMaps.length && pathMaps[ii] != -1; ii++) {
            if (pathMaps[ii] != MapLoader.currentMapId) continue;
            // When MapLoader.currentMapId is the last entry, the task's own goals[0] and goals[1] become the
            // goal instead of an area.
            if (pathMaps[ii + 1] == -1) {
                tx = task.goals[0];
                ty = task.goals[1];
            } else {
                target = pathMaps[ii + 1];
            }
            break;
        }
        if (target != -1) {
            for (int m = 0; m < warps.length; m++) {
                if (warps[m].targetMap == target) {
                    tx = warps[m].tileX;
                    ty = warps[m].tileY;
                } else {
                    warps[m].mode = -1;
                }
            }
        }
        // Without a goal, moveSteps and pathPoints keep their values from the last path.
        if (tx != -1 && ty != -1) {
            moveSteps = new byte[250];
            ImageLoader.findPath((byte) escorts[0].tileX,
                (byte) escorts[0].tileY, (byte) tx, (byte) ty, MapLoader.tileGrid, moveSteps, (byte) 24, (byte) 24);
            // Pair 0 is the start tile.
            pathPoints[0] = (byte) escorts[0].tileX;
            pathPoints[1] = (byte) escorts[0].tileY;
            // Step codes: 1 = y-1, 2 = y+1, 3 = x-1, 4 = x+1; pathPoints holds the resulting (x, y) pairs
            for (int m = 0; m < moveSteps.length; m++) {
                if (moveSteps[m] == 0) continue;
                if (moveSteps[m] == 1) {
                    // Because + binds tighter than <<, m + 1 << 1 means (m+1)*2, so from (5,7) a
                    // step code 4 at m=0 writes pair 1 as (6,7).
                    pathPoints[m + 1 << 1]      = pathPoints[m << 1];
                    pathPoints[(m + 1 << 1) + 1] = (byte) (pathPoints[(m << 1) + 1] - 1);
                }
                if (moveSteps[m] == 2) {
                    pathPoints[m + 1 << 1]      = pathPoints[m << 1];
                    pathPoints[(m + 1 << 1) + 1] = (byte) (pathPoints[(m << 1) + 1] + 1);
                }
                if (moveSteps[m] == 3) {
                    pathPoints[m + 1 << 1]      = (byte) (pathPoints[m << 1] - 1);
                    pathPoints[(m + 1 << 1) + 1] = pathPoints[(m << 1) + 1];
                }
                if (moveSteps[m] == 4) {
                    pathPoints[m + 1 << 1]      = (byte) (pathPoints[m << 1] + 1);
                    pathPoints[(m + 1 << 1) + 1] = pathPoints[(m << 1) + 1];
                }
            }
        }
    }

	/*
	 * Turns one frame of key input into game actions, chosen by the state number held in state[0].
	 * Input is ignored whenever state[0] and state[1] differ, so writing a new value into state[1]
	 * blocks further keys until state[0] matches it again. On menu-like states, the dialog whose index
	 * sits on top of dialogStack receives sendKey codes built from key masks or from directions
	 * reported by the KeyState in keyState. In state 0 the same keys instead steer and arm the first
	 * player, spend mana on skills or open the small map. Cursor fields such as selectedSlot,
	 * tradeQuantity, pendingVolume and mapCursor are left for the rest of the class to read.
	 */
	/**
	 * Extends GameData, whose itemPrices table sizes the item quantity limit. The canvas passes
	 * itself to UiManager.forCanvas when loading the small map.
	 */
	private int weaponEffectState = 0;
	// Handles one frame of key input: depending on the current state it moves dialog cursors,
	// picks actions, fires the player's weapons or opens the small map.
	private void handleInput(int[] gameKey)
	{
		// A pending change in state[1] makes every key a no-op until state[0] catches up.
		if (this.state[0] != this.state[1])
			return;

		int topDialog = (Integer)this.dialogStack.peek();

		if (this.state[0] == 0)
		{
			if (this.fadeCounter < 5)
				return;
			if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
			{
				this.dialogs[topDialog].sendKey(32);
				return;
			}
			else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
			{
				this.dialogs[topDialog].sendKey(64);
				return;
			}
			else if ((gameKey[0] & KeyState.bitMasks[14]) != 0 && (MapLoader.currentMapId < 48 || MapLoader.currentMapId > 53))
			{
				if (this.scriptControl == 0)
				{
					this.keyState.setState((byte) 0);
					// Setting only state[1] makes the guard above swallow input until state[0]
					// also becomes 37.
					this.state[1] = 37;
					this.dialogs[37] = unnamed.UiManager.forCanvas(this).loadWidget("/small_map.uid");
					this.dialogStack.push(new Integer(37));
					byte i = 0x0;
					try {
						// Loads images 0.png to 13.png in order. An IOException ends the loop, so
						// later entries keep whatever they held before.
						for (i = 0x0; i < minimapImages.length; i += 0x1) {
							minimapImages[i] = Image.createImage("/small_map/" + i + ".png");
						}
					} catch (IOException ioexception) {
						ioexception.printStackTrace();
					}
					this.mapCursor[0] = MapLoader.currentMapId;
					// centre the small map view on the current map's rectangle, scaled by 20/24
					this.minimapView[0] = (mapLinks[this.mapCursor[0]][5] * 20 / 24 + (mapLinks[this.mapCursor[0]][7] * 20 / 24) / 2) - (this.minimapView[2] / 2);
					// The same centring on the y axis uses columns 6 and 8. A y of 120 and height
					// 96 gives 100 + 80 / 2 - 120 = 20.
					this.minimapView[1] = (mapLinks[this.mapCursor[0]][6] * 20 / 24 + mapLinks[this.mapCursor[0]][8] * 20 / 24 / 2) - (this.minimapView[3] / 2);
					return;
				}
			}
			else if ((gameKey[0] & KeyState.bitMasks[15]) == 0)
			{
				// attackFlag is cleared every frame in which that key mask is up, and is set again
				// only when the weapon timer fires.
				players[0].attackFlag = -1;
				// Acting requires all of these: scriptControl not 1, the player's cooldown at or below 0, cooldown
				// expired, slots[15] clear and freezeTimer not positive. Failing any one skips both
				// firing and movement.
				if ((scriptControl != 1) && (players[0].cooldown <= 0) && (deathTimer <= 0) && (players[0].slots[15] == 0) && (players[0].freezeTimer <= 0))
				{
					int fireCode,
					chaserCount,
					chaserIdx;
					if (MapLoader.areaType == 1)
					{
						// With counter 1 the weapon fires only on timer values 1, 6, 11 and so on.
						// A held key therefore triggers on every fifth count instead of on every
						// positive value.
						fireCode = (keyState.timers[5] < 0x7fffffff && keyState.timers[5] > 0 && (keyState.timers[5] % 5 == 1)) ? 4 : -1;
						if ((byte)fireCode != -1)
						{
							players[0].attackFlag = 1;
						}
					}
					else
					{
						fireCode = (keyState.timers[5] > 0) ? 4 : -1;
						if ((byte)fireCode != -1)
						{
							players[0].attackFlag = 1;
							// Spawns the extra effect once: setting weaponEffectState to 2 makes
							// this test fail on the following frames.
							if (weaponEffectState == 1 && equippedParts[2] >= 9 && players[0].frameIndex != 0)
							{
								short[][] effectOffsets = new short[][]{
									new short[]{6, -84, -11, 3, -60, -36, 60, -36},
									new short[]{6, -83, -11, 2, -59, -38, 59, -38},
									new short[]{6, -84, -11, 3, -48, -40, 48, -40},
									new short[]{6, -73, -11, -3, -48, -39, 48, -39}
								};
								// Row equippedParts[2] - 9 and the pair at faceDir * 2 give the
								// offset. For example, equippedParts[2] 10 with faceDir 2 reads -59
								// and -38, passed as -47 and -14 after adding 12 and 24.
								ActorMover.spawnFx(bullets, 0, 0, players[0].pixelX(), players[0].pixelY(), effectOffsets[equippedParts[2] - 9][players[0].faceDir << 1] + 12, effectOffsets[equippedParts[2] - 9][(players[0].faceDir << 1) + 1] + 24, 0, 12, 0, 50 + players[0].faceDir, 0, 0, 0, 0, 7);
								weaponEffectState = 2;
							}
						}
						else if (((gameKey[0] & KeyState.bitMasks[23]) != 0))
						{
							// Costs by [equippedParts[3]][equippedLevels[3]]. Rows 5..9 repeat rows
							// 0..4, so equippedParts[3] 2 with equippedLevels[3] 3 costs 150 in either
							// half.
							short[][] skillCosts = new short[][]{
								new short[]{60,  70 },
								new short[]{80,  90,   100},
								new short[]{120, 130,  140,   150},
								new short[]{170, 190,  210,   230,  250},
								new short[]{300, 300,  300,   300,  300,  300},
								new short[]{60,  70 },
								new short[]{80,  90,   100},
								new short[]{120, 130,  140,   150},
								new short[]{170, 190,  210,   230,  250},
								new short[]{300, 300,  300,   300,  300,  300}
							};
							// mana must be strictly greater than the cost, so an exact balance
							// is not enough.
							if (this.players[0].mana > skillCosts[equippedParts[3]][equippedLevels[3]])
							{
								int skillUsed = 0;
								// This branch sets slots[15], which blocks the acting test above
								// and the movement step below until it is cleared.
								if (( equippedParts[3] <= 4) && ( equippedParts[3] >= 0))
								{
									this.players[0].invulnTimer = 30;
									this.players[0].slots[15] = 1;
									ActorMover.spawnFx(bullets, 0, 0, this.players[0].pixelX(), this.players[0].pixelY() + 24, 12, 0, 0, 12, 0, this.players[0].faceDir, 0, 0, 0, 0, 28);
									skillUsed = 1;
								}
								else if (( equippedParts[3] > 4) && ( drones == null))
								{
									skillUsed = 1;
									// Chaser count: 2 for kind 5, 4 for kinds 6 or 7, and 6 for
									// any higher kind.
									chaserCount = ( equippedParts[3] == 5) ? 2 : (( equippedParts[3] == 6) || ( equippedParts[3] == 7)) ? 4 : 6;
									drones = new Chaser[chaserCount];
									for ( chaserIdx = 0; chaserIdx < drones.length; chaserIdx++)
									{
										// Each Chaser starts at the player's centre shifted by its
										// own shapePoints pair for the facing faceDir. It
										// aims from that centre.
										drones[ chaserIdx] = new Chaser((this.players[0].pixelX() + (this.players[0].boxW >> 1)) + Chaser.shapePoints[this.players[0].faceDir][chaserIdx << 1], (this.players[0].pixelY() - (this.players[0].boxH >> 1)) + Chaser.shapePoints[this.players[0].faceDir][(chaserIdx << 1) + 1], (this.players[0].pixelX() + (this.players[0].boxW >> 1)), (this.players[0].pixelY() - (this.players[0].boxH >> 1)), this.players[0].faceDir);
										drones[ chaserIdx].chooseTarget(this.enemyPool, 3, this.viewport);
									}
									// Boss targets are tried only when the first Chaser found no
									// cannon target.
									if ((drones[0].targetIdx == -1) && ( bosses != null))
									{
										for (chaserIdx = 0; chaserIdx < drones.length; chaserIdx++)
											drones[chaserIdx].chooseTarget(bosses, 5, this.viewport);
									}
									// With no target at all the Chasers are dropped and skillUsed
									// stays 0, so no mana is spent.
									if (drones[0].targetIdx == -1)
									{
										skillUsed = 0;
										drones = null;
									}
									// Allies are reset to mode -1 whenever this branch runs, even
									// when no target was found.
									if (pods != null)
									{
										for (chaserIdx = 0; chaserIdx < pods.length; chaserIdx++)
											pods[chaserIdx].mode = -1;
									}
								}
								if (skillUsed != 0)
								{
									this.players[0].mana -= skillCosts[ equippedParts[3]][equippedLevels[3]];
								}
							}
						}
					}
					// Movement runs after the weapon checks in the same frame. slots[8] is set to
					// 100 and the facing is taken from the mod-five direction.
					if (this.players[0].slots[15] == 0 && this.keyState.repeatedDirection() != -1)
					{
						this.players[0].slots[8] = 100;
						this.players[0].direction = this.keyState.repeatedDirection();
						return;
					}
				}
			}
		}
		else
		{
			if (this.state[0] == 4)
			{
				return;
			}
			// Either of the two confirm masks marks talkScroll[1] and sends no dialog action.
			if (this.state[0] == 5)
			{
				if ((gameKey[0] & KeyState.bitMasks[5]) != 0
					||(gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.talkScroll[1] = 1;
					return;
				}
			}
			else if ( state[0] == 34)
			{
				// State 34 sends 64 if any of masks 14, 7 or 6 is down, otherwise -1.
				if ((gameKey[0] & KeyState.bitMasks[14]) == 0
					&& (gameKey[0] & KeyState.bitMasks[7]) == 0
					&& (gameKey[0] & KeyState.bitMasks[6]) == 0)
				{
					this.dialogs[topDialog].sendKey(-1);
					return;
				}
				this.dialogs[topDialog].sendKey(64);
				return;
			}
			else if (( state[0] == 6)||( state[0] == 8))
			{
			}
			else if (( state[0] == 1)||( state[0] == 2)||( state[0] == 39))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[topDialog].sendKey(16);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
					return;
				}
				else
				{
					if (this.keyState.pressedDirection() != -1)
					{
						// Directions become single-bit actions, so direction 2 sends 4 and
						// direction 3 sends 8.
						this.dialogs[topDialog].sendKey(1 << this.keyState.pressedDirection());
					}
					else
					{
						this.dialogs[topDialog].sendKey(-1);
					}
					return;
				}
			}
			else if (( state[0] == 36)||( state[0] == 31)||( state[0] == 27)||( state[0] == 11)||( state[0] == 15)||( state[0] == 44))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[topDialog].sendKey(16);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
					return;
				}
				else if (this.keyState.pressedDirection() == 2
					||this.keyState.pressedDirection() == 3)
				{
					this.dialogs[topDialog].sendKey(1 << this.keyState.pressedDirection());
				}
				else
				{
					this.dialogs[topDialog].sendKey(-1);
				}
				return;
			}
			else if ( state[0] == 10)
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[topDialog].sendKey(16);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
					return;
				}
				else if (this.keyState.pressedDirection() == 2
					||this.keyState.pressedDirection() == 3)
				{
					this.dialogs[topDialog].sendKey(1 << this.keyState.pressedDirection());
				}
				else
				{
					this.dialogs[topDialog].sendKey(-1);
				}
				return;
			}
			else if ( state[0] == 18)
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[topDialog].sendKey(32);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
					return;
				}
				else if (this.keyState.pressedDirection() == -1)
				{
					this.dialogs[topDialog].sendKey(-1);
					return;
				}
				// The dialog gets the direction first, then pendingVolume is stepped within 0..5 for
				// directions 2 and 3.
				this.dialogs[topDialog].sendKey(1 << this.keyState.pressedDirection());
				if (this.keyState.pressedDirection() == 2)
				{
					if (this.pendingVolume != 0)
					{
						this.pendingVolume--;
						return;
					}
				}
				else if (this.keyState.pressedDirection() == 3 && this.pendingVolume != 5)
				{
					this.pendingVolume++;
					return;
				}
			}
			else if ( state[0] == 19)
			{
				if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
					return;
				}
				if (this.keyState.pressedDirection() == -1)
				{
					this.dialogs[topDialog].sendKey(-1);
					return;
				}
				System.out.println("keyState.pressedDirection()=" + this.keyState.pressedDirection());
				// Only directions 0 and 1 are recorded and forwarded here; other directions send
				// nothing.
				if (this.keyState.pressedDirection() == 0)
				{
					this.textScroll[1] = 0;
					this.dialogs[topDialog].sendKey(1 << this.keyState.pressedDirection());
					return;
				}
				if (this.keyState.pressedDirection() == 1)
				{
					this.textScroll[1] = 1;
					this.dialogs[topDialog].sendKey(1 << this.keyState.pressedDirection());
					return;
				}
			}
			else if (( state[0] == 13)||( state[0] == 14))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[topDialog].sendKey(32);
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
				}
				else
				{
					this.dialogs[topDialog].sendKey(-1);
				}
				// There is no return after the action above, so the same frame can also wrap
				// selectedSlot through 0, 1 and 2.
				if (this.keyState.pressedDirection() == 0)
				{
					if (this.selectedSlot == 0)
					{
						this.selectedSlot = 2;
					}
					else
					{
						this.selectedSlot--;
					}
				}
				else if (this.keyState.pressedDirection() == 1)
				{
					if (this.selectedSlot == 2)
					{
						this.selectedSlot = 0;
					}
					else
					{
						this.selectedSlot++;
					}
				}
			}
			else if (( state[0] == 16))
			{
			}
			else if (( state[0] == 17))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0
					||(gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
					return;
				}
				else if (this.keyState.pressedDirection() != -1)
				{
					this.dialogs[topDialog].sendKey(1 << this.keyState.pressedDirection());
					return;
				}
				else
				{
					this.dialogs[topDialog].sendKey(-1);
				}
			}
			else if (( state[0] == 20))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[topDialog].sendKey(16);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[14]) != 0)
				{
					// each item row holds 5 bytes; the second one is the item id
					this.currentItem = equipTable[this.dialogs[topDialog].cursor][this.selectedSlot * 5 + 1];
					this.currentPartType = this.dialogs[topDialog].cursor;
					this.showEquipDetail(this.equipParts[this.dialogs[topDialog].cursor], (byte) 20);
					return;
				}
				else if (this.keyState.pressedDirection() == -1)
				{
					this.dialogs[topDialog].sendKey(-1);
					return;
				}
				// Directions 0 and 1 only flag refreshLists and are not passed to the dialog.
				this.refreshLists = true;
				if (this.keyState.pressedDirection() != 0 && this.keyState.pressedDirection() != 1)
				{
					this.dialogs[topDialog].sendKey(1 << this.keyState.pressedDirection());
					return;
				}
			}
			else if (( state[0] == 21))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[topDialog].sendKey(16);
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
				}
				else if (this.keyState.pressedDirection() != -1)
				{
					this.dialogs[topDialog].sendKey(1 << this.keyState.pressedDirection());
				}
				else
				{
					this.dialogs[topDialog].sendKey(-1);
				}
				if ((gameKey[0] & KeyState.bitMasks[14]) != 0)
				{
					return;
				}
			}
			else if (( state[0] == 22))
			{
				// Here the mask 14 key sends action 32, unlike neighbouring states that use mask
				// 6.
				if ((gameKey[0] & KeyState.bitMasks[14]) != 0)
				{
					this.dialogs[topDialog].sendKey(32);
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
				}
				else if (this.keyState.pressedDirection() != -1)
				{
					this.dialogs[topDialog].sendKey(1 << this.keyState.pressedDirection());
				}
				else
				{
					this.dialogs[topDialog].sendKey(-1);
				}
			}
			else if (( state[0] == 23)
				||( state[0] == 25)
				||( state[0] == 38))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[topDialog].sendKey(32);
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
				}
				else
				{
					this.dialogs[topDialog].sendKey(-1);
				}
				// With listItemIds null the cursor does not move, but the action above is still
				// sent.
				if (this.listItemIds != null)
				{
					if (this.keyState.pressedDirection() == 0)
					{
						this.refreshLists = true;
						if (this.selectedSlot == 0)
						{
							this.selectedSlot = this.listItemIds.length - 1;
						}
						else
						{
							this.selectedSlot--;
						}
						return;
					}
					else if (this.keyState.pressedDirection() == 1)
					{
						this.refreshLists = true;
						if (this.selectedSlot == this.listItemIds.length - 1)
						{
							this.selectedSlot = 0;
						}
						else
						{
							this.selectedSlot++;
						}
						return;
					}
				}
			}
			else if (( state[0] == 33)
				||( state[0] == 43))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					// A confirmed sale closes the page and drops the arrays the limit below reads.
					this.dialogs[topDialog].sendKey(16);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
				}
				else if (this.keyState.pressedDirection() == 2
						|| this.keyState.pressedDirection() == 3)
				{
					this.dialogs[topDialog].sendKey(1 << this.keyState.pressedDirection());
				}
				else
				{
					this.dialogs[topDialog].sendKey(-1);
				}
				// The limit comes from points in state 43 and from listItemCounts in state 33. With
				// points 500 and divisor 20 the base is 25, and if 80 are already held the limit
				// becomes 99 - 80 = 19.
				int maxQuantity;
				if (( state[0] == 43))
				{
					// at most 99 of an item, less what is already held in its slot
					int heldSlot;
					if ((heldSlot = findSlot(listItemIds[selectedSlot])) == -1)
						maxQuantity = ((players[0].coins / (GameData.itemPrices[listItemIds[selectedSlot]]))) > 99 ? 99 : ((players[0].coins / (GameData.itemPrices[listItemIds[selectedSlot]])));
					else
						maxQuantity = ((players[0].coins / (GameData.itemPrices[listItemIds[selectedSlot]]))) > (99 - ((inventory[(heldSlot << 1) + 1]))) ? (99 - ((inventory[(heldSlot << 1) + 1]))) : ((players[0].coins / (GameData.itemPrices[listItemIds[selectedSlot]])));
				}
				else
				{
					maxQuantity = listItemCounts[selectedSlot];
				}
				// Direction 1 counts down and direction 0 counts up, both wrapping. With a limit
				// of 19, tradeQuantity 0 steps to 19.
				if (this.keyState.pressedDirection() == 1)
				{
					if (this.tradeQuantity == 0)
					{
						this.tradeQuantity = maxQuantity;
					}
					else
					{
						this.tradeQuantity--;
					}
				}
				else if (this.keyState.pressedDirection() == 0)
				{
					if (this.tradeQuantity == maxQuantity)
					{
						this.tradeQuantity = 0;
					}
					else
					{
						this.tradeQuantity++;
					}
				}
			}
			else if (( state[0] == 24))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[topDialog].sendKey(16);
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
				}
				else if ((gameKey[0] & KeyState.bitMasks[14]) != 0)
				{
					this.currentItem = currentStock[this.dialogs[topDialog].cursor][this.selectedSlot];
					this.currentPartType = this.dialogs[topDialog].cursor;
					this.showEquipDetail(this.equipParts[this.dialogs[topDialog].cursor], (byte) 24);
				}
				else if (this.keyState.pressedDirection() == 2
						|| this.keyState.pressedDirection() == 3)
				{
					this.refreshLists = true;
					this.dialogs[topDialog].sendKey(1 << this.keyState.pressedDirection());
					// Changing the page with direction 2 or 3 resets the cursor, so the row length
					// of the new daojuIndex cannot be exceeded.
					this.selectedSlot = 0;
				}
				else
				{
					this.dialogs[topDialog].sendKey(-1);
				}
				if (this.keyState.pressedDirection() == 0)
				{
					this.refreshLists = true;
					if (this.selectedSlot == 0)
					{
						this.selectedSlot = (currentStock[this.dialogs[topDialog].cursor].length - 1);
					}
					else
					{
						this.selectedSlot--;
					}
				}
				else if (this.keyState.pressedDirection() == 1)
				{
					this.refreshLists = true;
					if (this.selectedSlot == currentStock[this.dialogs[topDialog].cursor].length - 1)
					{
						this.selectedSlot = 0;
					}
					else
					{
						this.selectedSlot++;
					}
				}
			}
			else if (( state[0] == 28)
				||( state[0] == 26))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[topDialog].sendKey(16);
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
				}
				else if ((gameKey[0] & KeyState.bitMasks[14]) != 0)
				{
					this.currentItem = equipIds[this.dialogs[topDialog].cursor][this.selectedSlot];
					this.currentPartType = this.dialogs[topDialog].cursor;
					// Passes the current state number through, so the detail view receives 26 or
					// 28.
					this.showEquipDetail(this.equipParts[this.dialogs[topDialog].cursor], state[0]);
				}
				else if (this.keyState.pressedDirection() == 2
						|| this.keyState.pressedDirection() == 3)
				{
					this.refreshLists = true;
					this.dialogs[topDialog].sendKey(1 << this.keyState.pressedDirection());
					this.selectedSlot = 0;
				}
				else
				{
					this.dialogs[topDialog].sendKey(-1);
				}
				if (this.keyState.pressedDirection() == 0)
				{
					this.refreshLists = true;
					if (this.selectedSlot == 0)
					{
						this.selectedSlot = (equipIds[this.dialogs[topDialog].cursor].length - 1);
					}
					else
					{
						this.selectedSlot--;
					}
				}
				else if (this.keyState.pressedDirection() == 1)
				{
					this.refreshLists = true;
					if (this.selectedSlot == equipIds[this.dialogs[topDialog].cursor].length - 1)
					{
						this.selectedSlot = 0;
					}
					else
					{
						this.selectedSlot++;
					}
				}
			}
			else if (( state[0] == 29))
			{
				if (this.phaseStep == this.phaseStepsTotal
					&& (gameKey[0] & KeyState.bitMasks[14]) != 0
				)
				{
					// Returning to state 0 goes through state[1], so input stays blocked until
					// state[0] follows.
					this.state[1] = 0;
					this.continueOverlay = 1;
					return;
				}
			}
			else if (( state[0] == 30))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0
					||(gameKey[0] & KeyState.bitMasks[14]) != 0
				)
				{
					this.dialogs[topDialog].sendKey(64);
					return;
				}
			}
			else if (( state[0] == 12))
			{
				if (this.roundState[3] == -1
						&&this.roundState[6] == 0)
				{
					// The expected mask is 14 + roundState[0]. For example, roundState[0] 1 expects mask
					// 15, and any other non-zero input counts as wrong.
					if ((gameKey[0] & KeyState.bitMasks[14 + this.roundState[0]]) != 0)
					{
						this.roundState[3] = 1;
						return;
					}
					else if (gameKey[0] != 0)
					{
						this.roundState[3] = -2;
						return;
					}
				}
			}
			else if (( state[0] == 32))
			{
				if (gameKey[0] != 0)
				{
					this.dialogs[topDialog].sendKey(64);
					return;
				}
			}
			else if (( state[0] == 45))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[topDialog].sendKey(16);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
					return;
				}
				else if (this.keyState.pressedDirection() != 2
					&& this.keyState.pressedDirection() != 3)
				{
					this.dialogs[topDialog].sendKey(-1);
					return;
				}
				this.dialogs[topDialog].sendKey(1 << this.keyState.pressedDirection());
				return;
			}
			else if (( state[0] == 35))
			{
				if ((gameKey[0] & KeyState.bitMasks[14]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
					return;
				}
			}
			else if (( state[0] == 37))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					// Plans a route into routeState from the current map MapLoader.currentMapId toward
					// mapCursor[0] before sending action 32.
					planRoute(this.routeState, MapLoader.currentMapId, this.mapCursor[0], this.mapCursor[0] + 40);
					this.dialogs[topDialog].sendKey(32);
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0
					||(gameKey[0] & KeyState.bitMasks[14]) != 0
				)
				{
					this.dialogs[topDialog].sendKey(64);
				}
				// Stored every frame, even after a confirm or cancel, so -1 is kept when no
				// direction is held.
				this.mapCursor[2] = this.keyState.pressedDirection();
				return;
			}
			else if (( state[0] == 41)||( state[0] == 7))
			{
				// In states 41 and 7, mask 6 sends 32 and mask 7 sends 64. Other keys leave the
				// dialog untouched.
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[topDialog].sendKey(32);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[topDialog].sendKey(64);
				}
			}
		}
	}

	/*
	 * Refreshes the current dialog on every update. It acts only once state[0] and state[1] agree. It
	 * then refreshes the widget whose index is on top of dialogStack and refills that widget's labels
	 * for the dialog kind held in state[0]. The fields hold the shared model the dialogs read and
	 * edit: equipment rows in equipTable, item pairs in inventory, the player list, missions, scrolling
	 * and text-box progress, and the map cursor with its view rectangle. Several later cases (7, 11,
	 * 31, 39) read categoryParts without building it, so a list case that builds it must run first.
	 */
	/**
	 * Reads AnimationData's static tables (upgradeCosts, itemNames, itemPrices, placeNames,
	 * previewModel) directly. mapLinks is used without a qualifier, so it comes through inheritance.
	 */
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
        int index = (Integer) dialogStack.peek();
        // Refreshed before any label is written, so the text set below is what stays in place
        // after this call.
        dialogs[index].refresh();

        switch (state[0]) {
            case 0:
                updateGameFrame();
                break;

            case 5:
                // scroll the text box, closing it after the last line
                if (textDelay == 0) {
                    // talkScroll[1] == 1 is an advance request. It is honoured only once the delay
                    // countdown has reached zero.
                    if (talkScroll[1] == 1) {
                        textDelay = 2;
                        // Closes when the cursor is already on the last line. For example, with
                        // six lines and one line per step, a request at cursor 5 gives 5 + 1 >= 6,
                        // so the box closes.
                        if (dialogs[index].find("textbox0").cursor + 1 >= talkScroll[3]) {
                            talkScroll[1] = -1;
                            state[1] = 0;
                            closePage(5);
                            speakerPortrait[0] = -1;
                            speakerPortrait[1] = -1;
                            portraitImage = null;
                            // The listener is told only after the portraits are cleared and the
                            // dialog is closed.
                            keyState.setState((byte) 4);
                        } else {
                            dialogs[index].find("textbox0").cursor += talkScroll[4];
                            // With a step of one, the cursor is held on the last line. For
                            // example, with six lines, a move to 5 is clamped to 5, and the next
                            // request closes the box.
                            if (talkScroll[4] == 1 && dialogs[index].find("textbox0").cursor + 1 >= talkScroll[3]) {
                                dialogs[index].find("textbox0").cursor = (byte) (talkScroll[3] - 1);
                            }
                        }
                    }
                } else {
                    textDelay--;
                }
                // The request is cleared on every update, so one that arrives during the delay is
                // dropped rather than kept.
                talkScroll[1] = -1;
                break;

            case 7: {
                String[] labels = {"label2", "label38", "label3", "label11", "label4", "label14", "label5", "label17"};
                int category = categoryParts.subtype;
                EquipPart equip = equipParts[category];
                // end is the first id past the tier group that holds candidateParts. Categories 0 and
                // 1 always use 5. Category 2 groups ids below 4, 4 to 8 and 9 to 12. Category 3
                // groups ids below 5 and 5 to 9. For an id beyond the last group, end stays 0.
                int end = 0;
                if (category == 0) {
                    end = 5;
                } else if (category == 1) {
                    end = 5;
                } else if (category == 2) {
                    if (candidateParts[category] < 4) {
                        end = 4;
                    } else if (candidateParts[category] < 9) {
                        end = 9;
                    } else if (candidateParts[category] < 13) {
                        end = 13;
                    }
                } else if (category == 3) {
                    if (candidateParts[category] < 5) {
                        end = 5;
                    } else if (candidateParts[category] < 10) {
                        end = 10;
                    }
                }
                int shown = -1;
                int item = candidateParts[category];
                int nextItem = item;
                int nextLevel = candidateLevels[category];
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
                dialogs[index].find("label1").setColor(EquipPart.PART_COLORS[equip.colorIds[item]]);
                // The shown level is level + 1, which is candidateLevels itself.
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
                    dialogs[index].find(labels[shown << 1]).setFrameColor(EquipPart.PART_COLORS[equip.colorIds[equip.partMap[i]]]);
                    dialogs[index].find(labels[(shown << 1) + 1]).setColor(EquipPart.PART_COLORS[equip.colorIds[equip.partMap[i]]]);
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
                // in categoryParts.maxLevels and its item id (slot 1) plus one hits the end of its
                // tier group. The group ends are the same as end above. For example, in category 2
                // an id of 8 gives part 9, which counts as full.
                if (equipTable[category][selectedSlot * 5 + 2]
                        == categoryParts.maxLevels[categoryParts.partMap[selectedSlot]]) {
                    int part = equipTable[category][selectedSlot * 5 + 1] + 1;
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
                                owned = inventory[(slot << 1) + 1];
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
                    if (players[0].coins < AnimationData.upgradeCosts[category][item][0][0]) {
                        dialogs[index].find(costLabels[(row << 1) + 1]).setColor(16711680);
                    } else {
                        dialogs[index].find(costLabels[(row << 1) + 1]).setColor(16777215);
                    }
                    dialogs[index].find(costLabels[(row << 1) + 1])
                            .setText(players[0].coins + "/" + AnimationData.upgradeCosts[category][item][0][0]);
                    row++;
                    // Pairs left over after the money row are blanked.
                    for (int i = row; i < costLabels.length / 2; i++) {
                        dialogs[index].find(costLabels[i << 1]).setText("");
                        dialogs[index].find(costLabels[(i << 1) + 1]).setText("");
                    }
                }
                // Each stat shows its current value plus the gain to the next step. At the cap the
                // gain is 0.
                dialogs[index].find("label19").setText(equip.atkBonus(item, level) + "+"
                        + (equip.atkBonus(nextItem, nextLevel) - equip.atkBonus(item, level)));
                dialogs[index].find("label21").setText(equip.armorBonus(item, level) + "+"
                        + (equip.armorBonus(nextItem, nextLevel) - equip.armorBonus(item, level)));
                dialogs[index].find("label23").setText(equip.manaBonus(item, level) + "+"
                        + (equip.manaBonus(nextItem, nextLevel) - equip.manaBonus(item, level)));
                dialogs[index].find("label25").setText(equip.hpBonus(item, level) + "+"
                        + (equip.hpBonus(nextItem, nextLevel) - equip.hpBonus(item, level)));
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
                previewFrame = previewFrame < previewFrameMax ? previewFrame + 1 : previewFrameMax;
                // The list cursor doubles as the category. The first owned row whose slot 3 is 1
                // becomes the selection. If no row has that flag, the previous selectedSlot is
                // kept.
                if (categoryParts == null || categoryParts.subtype != dialogs[index].cursor) {
                    for (int i = 0; i < equipTable[dialogs[index].cursor].length / 5; i++) {
                        if (equipTable[dialogs[index].cursor][i * 5 + 3] == 1) {
                            selectedSlot = i;
                            break;
                        }
                    }
                    categoryParts = new EquipPart(dialogs[index].cursor, equipIds[dialogs[index].cursor]);
                    // Called only when the catalogue is rebuilt, not on every update.
                    prepareGroup(30);
                }
                // A preview is loaded only when none is held. The frame restarts at 0 for the
                // newly chosen part.
                if (AnimationData.previewModel == null) {
                    currentPartType = categoryParts.subtype;
                    currentItem = equipTable[dialogs[index].cursor][selectedSlot * 5 + 1];
                    previewFrame = 0;
                    loadEquipImages(currentPartType, currentItem);
                }
                dialogs[index].find("label28")
                        .setText("" + categoryParts.partNames[equipTable[dialogs[index].cursor][selectedSlot * 5 + 1]]);
                break;

            case 39: {
                String[] labels = {"label6", "label24", "label60", "label10"};
                // Scrolling is needed only when the list is longer than the visible rows. labels
                // has four entries, so itemCount must stay at or below 4.
                if (categoryParts.partMap.length > dialogs[index].itemCount) {
                    // wrap the visible window when the cursor leaves it
                    if (dialogs[index].cursor == 0 && compareScroll[1] == dialogs[index].itemCount - 1) {
                        if (compareScroll[0] + dialogs[index].itemCount >= categoryParts.partMap.length) {
                            compareScroll[0] = 0;
                        } else {
                            compareScroll[0]++;
                            dialogs[index].cursor = (byte) compareScroll[1];
                        }
                    } else if (dialogs[index].cursor == dialogs[index].itemCount - 1 && compareScroll[1] == 0) {
                        if (compareScroll[0] == 0) {
                            compareScroll[0] = (short) (categoryParts.partMap.length - dialogs[index].itemCount);
                        } else {
                            compareScroll[0]--;
                            dialogs[index].cursor = (byte) compareScroll[1];
                        }
                    }
                    // Refreshed again because the cursor may have been moved above.
                    dialogs[index].refresh();
                    for (int i = 0; i < dialogs[index].itemCount; i++) {
                        dialogs[index].find(labels[i]).setColor(
                                EquipPart.PART_COLORS[categoryParts.colorIds[categoryParts.partMap[i + compareScroll[0]]]]);
                        dialogs[index].find(labels[i]).setText(categoryParts.partNames[categoryParts.partMap[i + compareScroll[0]]]);
                    }
                } else {
                    for (int i = 0; i < categoryParts.partMap.length; i++) {
                        dialogs[index].find(labels[i]).setColor(EquipPart.PART_COLORS[categoryParts.colorIds[categoryParts.partMap[i]]]);
                        dialogs[index].find(labels[i]).setText(categoryParts.partNames[categoryParts.partMap[i]]);
                    }
                    for (int i = categoryParts.partMap.length; i < dialogs[index].itemCount; i++) {
                        dialogs[index].find(labels[i]).setText("\u7a7a");
                    }
                    // itemCount is shrunk to the list length, so later updates keep taking this
                    // branch with the shorter count.
                    dialogs[index].itemCount = (byte) categoryParts.partMap.length;
                }
                int category = categoryParts.subtype;
                dialogs[index].find("label63").setColor(EquipPart.PART_COLORS[categoryParts.colorIds[equippedParts[category]]]);
                dialogs[index].find("label63").setText(categoryParts.partNames[equippedParts[category]]);

                // current values against the highlighted entry: green better, red worse
                int attackNow = categoryParts.atkBonus(equippedParts[category], equippedLevels[category]);
                // The highlighted entry is row cursor + compareScroll[0] of equipTable (slot 1 is the
                // id, slot 2 the level). This assumes that row order matches the order of
                // categoryParts.partMap shown in the labels.
                int attackNew = categoryParts.atkBonus((int) equipTable[category][(dialogs[index].cursor + compareScroll[0]) * 5 + 1],
                        (int) equipTable[category][(dialogs[index].cursor + compareScroll[0]) * 5 + 2]);
                dialogs[index].find("label58").setText("" + attackNow);
                if (attackNow < attackNew) {
                    dialogs[index].find("label48").setColor(65280);
                } else if (attackNow > attackNew) {
                    dialogs[index].find("label48").setColor(16711680);
                } else {
                    dialogs[index].find("label48").setColor(16777215);
                }
                dialogs[index].find("label48").setText("" + attackNew);

                int defenseNow = categoryParts.armorBonus(equippedParts[category], equippedLevels[category]);
                int defenseNew = categoryParts.armorBonus(equipTable[category][(dialogs[index].cursor + compareScroll[0]) * 5 + 1],
                        equipTable[category][(dialogs[index].cursor + compareScroll[0]) * 5 + 2]);
                dialogs[index].find("label15").setText("" + defenseNow);
                if (defenseNow < defenseNew) {
                    dialogs[index].find("label34").setColor(65280);
                } else if (defenseNow > defenseNew) {
                    dialogs[index].find("label34").setColor(16711680);
                } else {
                    dialogs[index].find("label34").setColor(16777215);
                }
                dialogs[index].find("label34").setText("" + defenseNew);

                int speedNow = categoryParts.manaBonus(equippedParts[category], equippedLevels[category]);
                int speedNew = categoryParts.manaBonus(equipTable[category][(dialogs[index].cursor + compareScroll[0]) * 5 + 1],
                        equipTable[category][(dialogs[index].cursor + compareScroll[0]) * 5 + 2]);
                dialogs[index].find("label35").setText("" + speedNow);
                if (speedNow < speedNew) {
                    dialogs[index].find("label16").setColor(65280);
                } else if (speedNow > speedNew) {
                    dialogs[index].find("label16").setColor(16711680);
                } else {
                    dialogs[index].find("label16").setColor(16777215);
                }
                dialogs[index].find("label16").setText("" + speedNew);

                int healthNow = categoryParts.hpBonus(equippedParts[category], equippedLevels[category]);
                int healthNew = categoryParts.hpBonus(equipTable[category][(dialogs[index].cursor + compareScroll[0]) * 5 + 1],
                        equipTable[category][(dialogs[index].cursor + compareScroll[0]) * 5 + 2]);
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
                compareScroll[1] = dialogs[index].cursor;
                break;
            }

            case 21: {
                String[] buttons = {"button0", "button1", "button2", "button3"};
                // Expects at least four missions. A groupId of -1 marks an empty slot, and kind 1
                // changes the button colour.
                for (int i = 0; i < buttons.length; i++) {
                    dialogs[index].find(buttons[i]).setColor(16777215);
                    if (missions[i].groupId != -1) {
                        if (missions[i].mainLine == 1) {
                            dialogs[index].find(buttons[i]).setColor(16776960);
                        }
                        if (routeState[0] == i) {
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
                dialogs[index].find("label2").setText(missions[selectedMission].name);
                String[] kinds = {"\u8c03\u67e5", "\u6740\u654c", "\u6536\u96c6", "\u4ea4\u8c08",
                        "\u575a\u5b88", "\u62a4\u9001", "\u6697\u6740"};
                // kind indexes a seven-entry array, so it must be from 0 to 6.
                dialogs[index].find("label7").setText(kinds[missions[selectedMission].missionType]);
                dialogs[index].find("label8").setText("" + AnimationData.placeNames[missions[selectedMission].giverMap]);
                dialogs[index].find("label9").setText("" + AnimationData.placeNames[missions[selectedMission].goalMap]);
                // Shows rewardFactors[0] * 10 * rewardFactors[1]. For example, factors 3 and 2
                // give 60.
                dialogs[index].find("label14").setText(""
                        + (missions[selectedMission].rewardArgs[0] * 10 * missions[selectedMission].rewardArgs[1]));
                dialogs[index].find("label15").setText("" + missions[selectedMission].expReward);
                dialogs[index].find("textbox0").setText(missions[selectedMission].description);
                break;
            }

            case 23:
            case 25:
                // build the list from the occupied inventory slots
                if (listItemCounts == null) {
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
                        listItemCounts = new byte[used];
                        listItemIds = new byte[used];
                        int n = 0;
                        for (int i = 0; i < inventory.length / 2; i++) {
                            if (inventory[i << 1] != -1) {
                                listItemIds[n] = inventory[i << 1];
                                listItemCounts[n] = inventory[(i << 1) + 1];
                                n++;
                            }
                        }
                    }
                }
                if (refreshLists) {
                    // Case 25 fills its list with kind 23, so both dialogs present the same list.
                    fillRows(new String[]{"label15", "label18", "label12"}, index, AnimationData.itemNames, listItemIds, 23,
                            listItemCounts);
                }
                break;

            case 38:
                // Replaced on every update with item ids 6 to 9, each with a count of 99.
                listItemCounts = new byte[4];
                listItemIds = new byte[4];
                for (int i = 0; i < listItemIds.length; i++) {
                    listItemIds[i] = (byte) (i + 6);
                    listItemCounts[i] = 99;
                }
                if (refreshLists) {
                    fillRows(new String[]{"label15", "label18", "label12"}, index, AnimationData.itemNames, listItemIds, 38,
                            listItemCounts);
                }
                break;

            case 33:
                dialogs[index].find("label11").setText(AnimationData.itemNames[listItemIds[selectedSlot]]);
                dialogs[index].find("label18").setText("" + tradeQuantity);
                // Total is the quantity times the unit price. For example, 3 of an item priced 50
                // shows 150.
                dialogs[index].find("label13").setText("" + (tradeQuantity * AnimationData.itemPrices[listItemIds[selectedSlot]]));
                break;

            case 43: {
                dialogs[index].find("label11").setText(AnimationData.itemNames[listItemIds[selectedSlot]]);
                dialogs[index].find("label18").setText("" + tradeQuantity);
                dialogs[index].find("label13").setText("" + (tradeQuantity * AnimationData.itemPrices[listItemIds[selectedSlot]]));
                int slot;
                // Also shows how many of the item are held, or 0 when it has no inventory pair.
                if ((slot = findSlot(listItemIds[selectedSlot])) != -1) {
                    dialogs[index].find("label21").setText("" + inventory[(slot << 1) + 1]);
                    return;
                }
                dialogs[index].find("label21").setText("0");
                break;
            }

            case 24: {
                String[] labels = {"label13", "label15", "label9"};
                // A change of category also resets the selection to the first shop entry.
                if (categoryParts == null || categoryParts.subtype != dialogs[index].cursor) {
                    selectedSlot = 0;
                    categoryParts = new EquipPart(dialogs[index].cursor, currentStock[dialogs[index].cursor]);
                }
                if (refreshLists) {
                    fillRows(labels, index, categoryParts.partNames, categoryParts.partMap, 24, null);
                }
                break;
            }

            case 11: {
                int category = categoryParts.subtype;
                EquipPart equip = equipParts[category];
                // Compares the equipped item with the upgrade candidate stat by stat. Current
                // values go to labels 11, 15, 19 and 23, and the candidate's go to labels 13, 17,
                // 21 and 25.
                int[] current = {equip.atkBonus(equippedParts[category], equippedLevels[category]),
                        equip.armorBonus(equippedParts[category], equippedLevels[category]),
                        equip.manaBonus(equippedParts[category], equippedLevels[category]),
                        equip.hpBonus(equippedParts[category], equippedLevels[category])};
                int[] upgraded = {equip.atkBonus(candidateParts[category], candidateLevels[category]),
                        equip.armorBonus(candidateParts[category], candidateLevels[category]),
                        equip.manaBonus(candidateParts[category], candidateLevels[category]),
                        equip.hpBonus(candidateParts[category], candidateLevels[category])};
                for (int i = 0; i < 4; i++) {
                    dialogs[index].find("label" + (11 + i * 4)).setText("" + current[i]);
                    if (current[i] == upgraded[i]) {
                        dialogs[index].find("label" + (13 + i * 4)).setColor(16777215);
                    } else if (current[i] > upgraded[i]) {
                        dialogs[index].find("label" + (13 + i * 4)).setColor(16711680);
                    }
                    dialogs[index].find("label" + (13 + i * 4)).setText("" + upgraded[i]);
                }
                dialogs[index].find("label30").setText("" + categoryParts.prices[categoryParts.partMap[selectedSlot]]);
                break;
            }

            case 26:
                // Same selection rule as case 20, without a preview or a delay.
                if (categoryParts == null || categoryParts.subtype != dialogs[index].cursor) {
                    for (int i = 0; i < equipTable[dialogs[index].cursor].length / 5; i++) {
                        if (equipTable[dialogs[index].cursor][i * 5 + 3] == 1) {
                            selectedSlot = i;
                            break;
                        }
                    }
                    categoryParts = new EquipPart(dialogs[index].cursor, equipIds[dialogs[index].cursor]);
                }
                if (refreshLists) {
                    fillRows(new String[]{"label13", "label15", "label9"}, index, categoryParts.partNames, categoryParts.partMap,
                            26, null);
                }
                break;

            case 27:
                // Shows the missing health, maxHp() - hp.
                dialogs[index].find("label13").setText("" + (players[0].getTotalMaxHp() - players[0].hitPoints));
                break;

            case 28:
                // Same selection rule as cases 20 and 26, with 28 passed as the list kind.
                if (categoryParts == null || categoryParts.subtype != dialogs[index].cursor) {
                    for (int i = 0; i < equipTable[dialogs[index].cursor].length / 5; i++) {
                        if (equipTable[dialogs[index].cursor][i * 5 + 3] == 1) {
                            selectedSlot = i;
                            break;
                        }
                    }
                    categoryParts = new EquipPart(dialogs[index].cursor, equipIds[dialogs[index].cursor]);
                }
                if (refreshLists) {
                    fillRows(new String[]{"label13", "label15", "label9"}, index, categoryParts.partNames, categoryParts.partMap,
                            28, null);
                }
                break;

            case 31:
                dialogs[index].find("label11").setText("" + categoryParts.partNames[categoryParts.partMap[selectedSlot]]);
                // Sale price is half the list price with integer division. For example, 75 gives
                // 37.
                dialogs[index].find("label13").setText("" + (categoryParts.prices[categoryParts.partMap[selectedSlot]] / 2));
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
                    loadEquipImages(currentPartType, currentItem);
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
                    minimapView[0] = mapLinks[mapCursor[0]][5] * 20 / 24
                            + mapLinks[mapCursor[0]][7] * 20 / 24 / 2 - minimapView[2] / 2;
                    minimapView[1] = mapLinks[mapCursor[0]][6] * 20 / 24
                            + mapLinks[mapCursor[0]][8] * 20 / 24 / 2 - minimapView[3] / 2;
                }
                break;
            }

            default:
                break;
        }
    }

	/*
	 * Runs one frame of a game screen through updateGameFrame. The frame first steps a five-call start-up
	 * counter and picks a music track from MapLoader.currentMapId. When panState[2] is zero it runs the full step
	 * in this order: AI, death checks, projectiles, movement, attacks, drops and chains, tile effects,
	 * animation choice, row sorting and hit tables, timers, bullet and swing hit tests, sprite and
	 * particle updates. Otherwise it only moves the player. All actor groups are fields, and they
	 * share static state on MapLoader, ActorMover, Effect and SoundManager, so changing the order
	 * changes what each stage sees.
	 */
	/**
	 * Holds every actor group as an array in which a mode of -1 marks a free slot. Loops skip those
	 * slots rather than shrinking the arrays.
	 */
	/**
	 * Call once per frame; nothing here is re-entrant, because later stages read what earlier
	 * stages wrote to the shared fields and statics.
	 */
	private void updateGameFrame() {
		// Stays 0 for the first five calls and is 1 afterwards, gating the stages that must wait
		// for start-up.
		int startupDone = 0;
		// Trace: calls 1 to 5 raise fadeCounter to 5, and call 5 runs updateMissions and runScripts
		// once. Call 6 takes the else branch, bumps the counter to 6 and runs prepareGroup and
		// releaseGroup exactly once.
		if (fadeCounter < 5) {
			++fadeCounter;
			if (fadeCounter == 5) {
				updateMissions();
				runScripts();
			}
		} else {
			startupDone = 1;
			if (fadeCounter == 5) {
				++fadeCounter;
				prepareGroup(16);
				releaseGroup(21);
			}
		}

		// Picks a track only when sound is on and player 0 reports state 300. Seeds 44 to 47 map
		// to tracks 0 to 3 (seed 46 plays 2), 48 to 53 play 4, 54 to 56 play 5, and anything else
		// plays 6.
		if (SoundManager.volume != 0 && SoundManager.players[0].getState() == 300) {
			if (MapLoader.currentMapId >= 44 && MapLoader.currentMapId <= 53) {
				if (MapLoader.currentMapId > 47) {
					SoundManager.play(4);
				} else {
					SoundManager.play(0 + MapLoader.currentMapId - 44);
				}
			} else if (MapLoader.currentMapId >= 54 && MapLoader.currentMapId <= 56) {
				SoundManager.play(5);
			} else {
				SoundManager.play(6);
			}
		}

		// Full simulation step; the else branch at the bottom handles the non-zero case.
		if (panState[2] == 0) {
			int i;
			// For any other panState[3] value the whole step is skipped for this frame, including
			// timers.
			if (panState[3] == 0 || panState[3] == 2) {
				// While the player's slots[15] is non-zero (its swing sequence, counted up near
				// the end), AI and movement pause.
				if (players[0].slots[15] == 0) {
					// Enemy AI is skipped only when enemyAiPaused is 1 and the story has not advanced; it also
					// waits for start-up to finish.
					if (enemyAiPaused != 1 || storyAdvanced) {
						if (startupDone != 0) {
							for(i = 0; i < enemyPool.length; ++i) {
								if (enemyPool[i].inRegion(viewport, 0, 1, 0)) {
									updateAi(enemyPool, i, players, (byte)3);
								}
							}
						}
					}

					// Type codes used consistently in this method: 3 enemyPool, 4 players, 5 bosses,
					// 7 bullets, 9 enemies, 23 crawlers, 26 escorts.
					for(i = 0; i < crawlers.length; ++i) {
						updateAi(crawlers, i, enemyPool, (byte)23);
					}

					if (startupDone != 0) {
						for(i = 0; i < escorts.length; ++i) {
							updateAi(escorts, i, enemyPool, (byte)26);
						}
					}

					for(i = 0; i < enemies.length; ++i) {
						updateAi(enemies, i, null, (byte)9);
					}
				}

				// After start-up these run every frame; during start-up they ran only on the fifth
				// call.
				if (startupDone != 0) {
					updateMissions();
					runScripts();
				}

				// Finished-entity checks run on occupied slots only; enemies with a negative
				// groupIndex are also skipped below.
				for (i = 0; i < bullets.length; ++i) {
					if (bullets[i].mode != -1) {
						checkAnimationEnd(bullets, i, 7);
					}
				}

				checkAnimationEnd(players, 0, 4);

				for(i = 0; i < enemies.length; ++i) {
					if (enemies[i].mode != -1 && enemies[i].groupIndex >= 0) {
						checkAnimationEnd(enemies, i, 9);
					}
				}

				// The group-wide update runs before each projectile's own update, so each
				// projectile sees the group state already advanced.
				Unit.updateAll(projectiles, bullets);

				for(i = 0; i < projectiles.length; ++i) {
					if (projectiles[i].mode != -1) {
						projectiles[i].update(MapLoader.layerInfo, MapLoader.layerPixels, MapLoader.layerIndices, MapLoader.solidKinds[2], (byte)2, MapLoader.tileInfo, portalTable, MapLoader.mapSize, drawList, projectiles, i, players, enemyPool, projectiles, bosses, enemies, hazards, damageNumbers, brokenTiles, 2);
					}
				}

				// The player uses solidKinds[0] when direction2 is 0 and solidKinds[1] otherwise; all
				// other groups always use solidKinds[0].
				if (players[0].slots[15] == 0) {
					if (players[0].direction2 == 0) {
						updatePlayer(MapLoader.solidKinds[0], (byte)0);
					} else {
						updatePlayer(MapLoader.solidKinds[1], (byte)1);
					}

					for(i = 0; i < escorts.length; ++i) {
						moveUnit(escorts, i, MapLoader.solidKinds[0], (byte)0, (byte)26);
					}

					for(i = 0; i < crawlers.length; ++i) {
						moveUnit(crawlers, i, MapLoader.solidKinds[0], (byte)0, (byte)23);
					}

					for(i = 0; i < enemyPool.length; ++i) {
						moveUnit(enemyPool, i, MapLoader.solidKinds[0], (byte)0, (byte)3);
					}

					for(i = 0; i < enemies.length; ++i) {
						moveUnit(enemies, i, MapLoader.solidKinds[0], (byte)0, (byte)9);
					}

					ActorMover.applyKnockback(screenShake, viewport);
					// When MapLoader.areaType is 1, attacks by the player, enemyPool and crawlers are
					// all skipped.
					if (MapLoader.areaType != 1) {
						performAttack(players, 0, 4);

						for(i = 0; i < enemyPool.length; ++i) {
							performAttack(enemyPool, i, 3);
						}

						for(i = 0; i < crawlers.length; ++i) {
							performAttack(crawlers, i, 23);
						}
					}
				}

				if (startupDone != 0) {
					updateBossAi();
				}

				// spawnOffset[0] holds a type code and spawnOffset[1] an index into that group.
				// Codes other than 3, 4, 5, 9 and 23 move nothing.
				switch(ActorMover.spawnOffset[0]) {
				case 3:
					actorMover.moveActor(0, enemyPool[ActorMover.spawnOffset[1]], MapLoader.mapSize[0], MapLoader.mapSize[1], viewport, 240, 320, (byte)0, (byte)0, 0, enemyPool[ActorMover.spawnOffset[1]].moveDelta, MapLoader.mapSize, panState, null);
					break;
				case 4:
					actorMover.moveActor(0, players[ActorMover.spawnOffset[1]], MapLoader.mapSize[0], MapLoader.mapSize[1], viewport, 240, 320, (byte)0, (byte)0, 0, players[ActorMover.spawnOffset[1]].moveDelta, MapLoader.mapSize, panState, null);
					break;
				case 5:
					actorMover.moveActor(0, bosses[ActorMover.spawnOffset[1]], MapLoader.mapSize[0], MapLoader.mapSize[1], viewport, 240, 320, (byte)0, (byte)0, 0, bosses[ActorMover.spawnOffset[1]].moveDelta, MapLoader.mapSize, panState, null);
					break;
				case 9:
					actorMover.moveActor(0, enemies[ActorMover.spawnOffset[1]], MapLoader.mapSize[0], MapLoader.mapSize[1], viewport, 240, 320, (byte)0, (byte)0, 0, enemies[ActorMover.spawnOffset[1]].moveDelta, MapLoader.mapSize, panState, null);
					break;
				case 23:
					actorMover.moveActor(0, crawlers[ActorMover.spawnOffset[1]], MapLoader.mapSize[0], MapLoader.mapSize[1], viewport, 240, 320, (byte)0, (byte)0, 0, crawlers[ActorMover.spawnOffset[1]].moveDelta, MapLoader.mapSize, panState, null);
				}

				actorMover.resetSteer(1);
				actorMover.decayCooldown();
				int tileX;
				int tileY;
				// Each drop updates against enemyPool when chaseMode is 3 and against bosses when it is
				// 5. A mode of -2 spawns a pickup at the drop and frees the slot, so done stays
				// true only when every slot is free.
				if (drones != null) {
					boolean done = true;

					for(i = 0; i < drones.length; ++i) {
						if (drones[i].chaseMode == 3) {
							drones[i].update(enemyPool, viewport);
						} else if (drones[i].chaseMode == 5) {
							drones[i].update(bosses, viewport);
						}

						if (drones[i].mode == -2) {
							ActorMover.spawnFx(bullets, 0, 0, drones[i].pixelX(), drones[i].pixelY(), 0, 0, 0, 12, 0, 54, 0, 0, 0, 0, 7);
							drones[i].mode = -1;
						}

						if (drones[i].mode != -1) {
							done = false;
						}
					}

					// The whole drone set is cleared once the first drone's timer reaches zero or
					// all drones are gone, and the accessories switch to mode 1.
					if (drones[0].timer == 0 || done) {
						drones = null;
						if (pods != null) {
							for(i = 0; i < pods.length; ++i) {
								pods[i].mode = 1;
							}
						}
					}
				}

				// Each accessory is pinned to the player. Its offset pair comes from the
				// shapeOffsets row for the player's facing, at entries 2i and 2i+1, so accessory 2
				// reads entries 4 and 5.
				if (pods != null) {
					for (i = 0; i < pods.length; ++i) {
						tileX = Chaser.shapeOffsets[players[0].faceDir][i << 1];
						tileY = Chaser.shapeOffsets[players[0].faceDir][(i << 1) + 1];
						pods[i].setTilePosition(0, 0, players[0].pixelX() + (players[0].boxW >> 1) + tileX, players[0].pixelY() - (players[0].boxH >> 1) + tileY, players[0].faceDir, 0, 0);
						pods[i].curAnim = (short)players[0].faceDir;
					}
				}

				int d;
				// With no drones left, done stays true and the chains are dropped. Any chain whose
				// flags[0] is not -1 keeps the set alive for another frame.
				if (chains != null) {
					boolean done = true;
					if (drones == null) {
						done = true;
					} else {
						for(i = 0; i < chains.length; ++i) {
							if (chains[i].flags[0] != -1) {
								PositionHistory chain = chains[i];
								// Index 0 means the chain is still homing on drones[kind]; the
								// vector runs from the head position to that drop.
								if (chain.hasCaught == 0) {
									int currentX = drones[chain.targetDrone].pixelX() - chain.positions[0][0];
									int currentY = drones[chain.targetDrone].pixelY() - chain.positions[0][1];
									int magnitude;
									// When the head gets closer than stepLen, the chain is marked
									// caught. The drop goes to -2 so the drop loop spawns its
									// pickup next frame, and all flags go to -1 so the chain
									// counts as finished next frame. This frame's movement still
									// runs.
									if ((magnitude = GameUtil.magnitude(currentX, currentY)) < chain.stepLen) {
										chain.hasCaught = 1;
										drones[chain.targetDrone].mode = -2;

										for(d = 0; d < chain.flags.length; ++d) {
											chain.flags[d] = -1;
										}
									}

									int newVX = 0;
									int newVY = 0;
									// Scales the vector to length stepLen. With stepLen 10, a
									// magnitude of 50 and a vector of (30, -40), the result is
									// 300/50 = 6 and 400/50 = 8, then the sign fix gives (6, -8).
									// A magnitude of zero leaves both at zero.
									if (magnitude != 0) {
										newVY = GameUtil.absValue(chain.stepLen * currentY) / magnitude;
										newVX = GameUtil.absValue(chain.stepLen * currentX) / magnitude;
									}

									// Sign is restored from the original vector; a zero component
									// stays zero after negation.
									if (currentX <= 0) {
										newVX = -newVX;
									}

									if (currentY <= 0) {
										newVY = -newVY;
									}

									// Shifts velocities back one segment, so each trailing segment
									// replays the head's move from one frame earlier per position
									// in the chain.
									for(d = chain.velocities.length - 1;  d > 0; --d) {
										chain.velocities[d][0] = chain.velocities[d - 1][0];
										chain.velocities[d][1] = chain.velocities[d - 1][1];
									}

									chain.velocities[0][0] = newVX;
									chain.velocities[0][1] = newVY;

									// A still segment gets -1. The head gets a frame from 16 to 31
									// by direction: straight up 16, down 24, right 20, left 28,
									// with diagonals split by which axis dominates. Segments 1 to
									// 4 get d+31, so segment 2 gets 33; segments from 5 on keep
									// their old value.
									for(d = 0; d < chain.velocities.length; ++d) {
										if (chain.velocities[d][0] == 0 && chain.velocities[d][1] == 0) {
											chain.segmentAnims[d] = -1;
										} else if (d == 0) {
											if (chain.velocities[0][0] == 0) {
												if (chain.velocities[0][1] > 0) {
													chain.segmentAnims[0] = 24;
												} else {
													chain.segmentAnims[0] = 16;
												}
											} else if(chain.velocities[0][1] == 0) {
												if (chain.velocities[0][0] > 0) {
													chain.segmentAnims[0] = 20;
												} else {
													chain.segmentAnims[0] = 28;
												}
											} else if (chain.velocities[0][0] > 0 && chain.velocities[0][1] > 0) {
												if (GameUtil.absValue(chain.velocities[0][1]) > GameUtil.absValue(chain.velocities[0][0])) {
													chain.segmentAnims[0] = 23;
												} else if (GameUtil.absValue(chain.velocities[0][1]) < GameUtil.absValue(chain.velocities[0][0])) {
													chain.segmentAnims[0] = 21;
												} else {
													chain.segmentAnims[0] = 22;
												}
											} else if (chain.velocities[0][0] > 0 && chain.velocities[0][1] < 0) {
												if (GameUtil.absValue(chain.velocities[0][1]) > GameUtil.absValue(chain.velocities[0][0])) {
													chain.segmentAnims[0] = 17;
												} else if (GameUtil.absValue(chain.velocities[0][1]) < GameUtil.absValue(chain.velocities[0][0])) {
													chain.segmentAnims[0] = 19;
												} else {
													chain.segmentAnims[0] = 18;
												}
											} else if (chain.velocities[0][0] < 0 && chain.velocities[0][1] < 0) {
												if (GameUtil.absValue(chain.velocities[0][1]) > GameUtil.absValue(chain.velocities[0][0])) {
													chain.segmentAnims[0] = 31;
												} else if (GameUtil.absValue(chain.velocities[0][1]) < GameUtil.absValue(chain.velocities[0][0])) {
													chain.segmentAnims[0] = 29;
												} else {
													chain.segmentAnims[0] = 30;
												}
											} else if (chain.velocities[0][0] < 0 && chain.velocities[0][1] > 0) {
												if (GameUtil.absValue(chain.velocities[0][1]) > GameUtil.absValue(chain.velocities[0][0])) {
													chain.segmentAnims[0] = 25;
												} else if (GameUtil.absValue(chain.velocities[0][1]) < GameUtil.absValue(chain.velocities[0][0])) {
													chain.segmentAnims[0] = 27;
												} else {
													chain.segmentAnims[0] = 26;
												}
											}
										} else if (d < 5 && d > 0) {
											chain.segmentAnims[d] = d + 16 - 1 + 16;
										}
									}

									// Every segment advances by its own velocity, the head
									// included.
									for(d = 0; d < chain.velocities.length; ++d) {
										tileX = chain.positions[d][0];
										tileY = chain.positions[d][1];
										tileX += chain.velocities[d][0];
										tileY += chain.velocities[d][1];
										chain.positions[d][0] = tileX;
										chain.positions[d][1] = tileY;
									}

									// Speed and catch radius both grow by one per frame up to 15,
									// so a chain starting at 10 reaches full speed after five
									// frames.
									if (chain.stepLen < 15) {
										++chain.stepLen;
									}
								}

								done = false;
							}
						}
					}

					if (done) {
						chains = null;
					}
				}

				// Tile effects update every frame. An effect can hit only once its age reaches
				// 10, while the player is alive and no other effect hit has set the global
				// hitTimer.
				for(int id2 = 0; id2 < pickups.length; ++id2) {
					if (pickups[id2].mode != -1) {
						pickups[id2].update(this.viewport);
						// The player box is widened by 12 pixels on each side and compared with
						// the effect's 24-pixel cell, taken one cell above tileY.
						if (pickups[id2].age >= 10 && players[0].mode != -1 && Effect.hitTimer == 0 && GameUtil.rectsIntersect(players[0].pixelX() - 12, players[0].pixelY() - 12 - players[0].boxH, players[0].boxW + 24, players[0].boxH + 24, pickups[id2].tileX * 24, pickups[id2].tileY * 24 - 24, 24, 24)) {
							// Setting the shared timer stops any other effect from triggering
							// until it returns to zero.
							Effect.hitTimer = 2;
							if (pickups[id2].subtype == 1) {
								Effect.shakeTimer = 30;
								Effect.pickupKind = 12;
								players[0].coins += pickups[id2].dropValue;
								Effect.pickupAmount = pickups[id2].dropValue;
							} else if (pickups[id2].subtype >= 6) {
								this.addItem(pickups[id2].subtype - 6, pickups[id2].dropValue);
								Effect.shakeTimer = 30;
								Effect.pickupKind = pickups[id2].subtype - 6;
								Effect.pickupAmount = pickups[id2].dropValue;
							} else if (pickups[id2].subtype == 2 || pickups[id2].subtype == 3) {
								// Maps dropItem onto an item group and an index within it. 0 to 4
								// give group 0, 5 to 9 group 1, 10 to 22 group 2 and 23 to 32
								// group 3, so dropItem 12 gives group 2, item 2. Values above 32 keep
								// the previous selection.
								if (pickups[id2].dropItem <= 4) {
									this.currentPartType = 0;
									this.currentItem = pickups[id2].dropItem;
								} else if (pickups[id2].dropItem <= 9) {
									this.currentPartType = 1;
									this.currentItem = pickups[id2].dropItem - 5;
								} else if (pickups[id2].dropItem <= 22) {
									this.currentPartType = 2;
									this.currentItem = pickups[id2].dropItem - 10;
								} else if (pickups[id2].dropItem <= 32) {
									this.currentPartType = 3;
									this.currentItem = pickups[id2].dropItem - 23;
								}

								this.grantItem(this.equipParts[this.currentPartType]);
							} else if (pickups[id2].subtype == 5) {
								this.addItem(6 + pickups[id2].dropItem, pickups[id2].dropValue);
								Effect.shakeTimer = 30;
								Effect.pickupKind = 6 + pickups[id2].dropItem;
								Effect.pickupAmount = pickups[id2].dropValue;
							}

							// Dropping age below the threshold of 10 keeps this effect from
							// hitting again at once.
							pickups[id2].age = -6;
						}
					}
				}

				// Animation choice runs after all movement and attacks so it reflects this frame's
				// final state.
				updatePlayerAnimations(players);
				updatePlayerAnimations(crawlers);

				for(int id = 0; id < escorts.length; ++id) {
					if (escorts[id].mode != -1) {
						// In this mode escorts borrow the Monster table instead of their own
						// Enemy animation rows.
						if (MapLoader.areaType == 1) {
							// row of the monster animation table, picked by the active missions
							int typeRow = 6;

							// The first mission that matches wins: groupId 115 at level 0 gives row
							// 4, groupId 53 at level 3 gives row 13, and row 6 is the default.
							for(int missionIndex = 0; missionIndex < this.missions.length; ++missionIndex) {
								if (this.missions[missionIndex].groupId == 115 && this.missions[missionIndex].idInGroup == 0) {
									typeRow = 4;
									break;
								}

								if (this.missions[missionIndex].groupId == 53 && this.missions[missionIndex].idInGroup == 3) {
									typeRow = 13;
									break;
								}
							}

							if (escorts[id].direction != -1) {
								// Facings 2 and 3 fold onto 0 and 1, so each pose takes two
								// columns: moving uses 2 to 3 and still uses 0 to 1. Facing 3
								// while moving reads column 3.
								byte monsterAnim = Monster.typeTable[typeRow][2 + (escorts[id].faceDir >= 2 ? escorts[id].faceDir - 2 : escorts[id].faceDir)];
								setAnimation(escorts, id, 9, 1, monsterAnim);
							} else if (escorts[id].direction == -1) {
								byte monsterAnim = Monster.typeTable[typeRow][0 + (escorts[id].faceDir >= 2 ? escorts[id].faceDir - 2 : escorts[id].faceDir)];
								setAnimation(escorts, id, 9, 0, monsterAnim);
							}
						} else if (escorts[id].slots[16] != escorts[id].slots[6]) {
							short enemyAnim = Enemy.animTable[escorts[id].subtype][16 + escorts[id].faceDir];
							setAnimation(escorts, id, 3, 5, enemyAnim);
						} else if (escorts[id].direction != -1) {
							short enemyAnim = Enemy.animTable[escorts[id].subtype][0 + escorts[id].faceDir];
							setAnimation(escorts, id, 3, 1, enemyAnim);
						} else if (escorts[id].direction == -1) {
							if (escorts[id].slots[22] > 0) {
								short enemyAnim = Enemy.animTable[escorts[id].subtype][12 + escorts[id].faceDir];
								setAnimation(escorts, id, 3, 7, enemyAnim);
							} else {
								short enemyAnim = Enemy.animTable[escorts[id].subtype][28 + escorts[id].faceDir];
								setAnimation(escorts, id, 3, 0, enemyAnim);
							}
						}
					}
				}

				// kept across iterations: a branch may reuse the previous frame
				short animFrame = 0;

				// Priority for each effect runs from low health, to slots[5], to slots[16]
				// differing from slots[6], to moving. Only still enemies reach the idle checks.
				for(i = 0; i < this.enemyPool.length; ++i) {
					if (this.enemyPool[i].mode != -1) {
						if (this.enemyPool[i].isLowHealth()) {
							animFrame = Enemy.animTable[this.enemyPool[i].subtype][24 + this.enemyPool[i].faceDir];
							setAnimation(this.enemyPool, i, 3, 0, animFrame);
						} else if (this.enemyPool[i].slots[5] != 0) {
							animFrame = Enemy.animTable[this.enemyPool[i].subtype][36 + this.enemyPool[i].faceDir];
							setAnimation(this.enemyPool, i, 3, 7, animFrame);
						} else if (this.enemyPool[i].slots[16] != this.enemyPool[i].slots[6]) {
							animFrame = Enemy.animTable[this.enemyPool[i].subtype][16 + this.enemyPool[i].faceDir];
							setAnimation(this.enemyPool, i, 3, 5, animFrame);
						} else if (this.enemyPool[i].direction != -1) {
							animFrame = Enemy.animTable[this.enemyPool[i].subtype][0 + this.enemyPool[i].faceDir];
							setAnimation(this.enemyPool, i, 3, 1, animFrame);
						} else {
							// The idle checks run only when slots[26] is zero or attackFlag is
							// positive; otherwise the effect falls through to the column-28 idle
							// frame.
							if (this.enemyPool[i].slots[26] == 0 || this.enemyPool[i].attackFlag > 0) {
								// slots[24] selects column 20 when it is zero and column 40 when
								// positive; a negative value leaves animFrame as the previous
								// effect set it.
								if (this.enemyPool[i].slots[19] != 0) {
									if (this.enemyPool[i].slots[24] == 0) {
										animFrame = Enemy.animTable[this.enemyPool[i].subtype][20 + this.enemyPool[i].faceDir];
									} else if (this.enemyPool[i].slots[24] > 0) {
										animFrame = Enemy.animTable[this.enemyPool[i].subtype][40 + this.enemyPool[i].faceDir];
									}

									setAnimation(this.enemyPool, i, 3, 7, animFrame);
									continue;
								}

								// slots[24] of zero gives column 4 with state 4. A positive value
								// gives column 44, using state 4 except for kinds 2, 6 and 7,
								// which use state 7. A negative value sets nothing.
								if (this.enemyPool[i].slots[9] != 0) {
									if (this.enemyPool[i].slots[24] == 0) {
										animFrame = Enemy.animTable[this.enemyPool[i].subtype][4 + this.enemyPool[i].faceDir];
										setAnimation(this.enemyPool, i, 3, 4, animFrame);
										continue;
									}

									if (this.enemyPool[i].slots[24] > 0) {
										animFrame = Enemy.animTable[this.enemyPool[i].subtype][44 + this.enemyPool[i].faceDir];
										if (this.enemyPool[i].subtype != 2 && this.enemyPool[i].subtype != 6 && this.enemyPool[i].subtype != 7) {
											setAnimation(this.enemyPool, i, 3, 4, animFrame);
											continue;
										}

										setAnimation(this.enemyPool, i, 3, 7, animFrame);
									}

									continue;
								}

								if (this.enemyPool[i].direction != -1) {
									continue;
								}

								// Still enemies with a positive slots[22] use column 12 and state
								// 7; all others reach the default idle frame below.
								if (this.enemyPool[i].slots[22] > 0) {
									animFrame = Enemy.animTable[this.enemyPool[i].subtype][12 + this.enemyPool[i].faceDir];
									setAnimation(this.enemyPool, i, 3, 7, animFrame);
									continue;
								}
							}

							animFrame = Enemy.animTable[this.enemyPool[i].subtype][28 + this.enemyPool[i].faceDir];
							setAnimation(this.enemyPool, i, 3, 0, animFrame);
						}
					}
				}


				for(i = 0; i < this.enemies.length; ++i) {
					if (this.enemies[i].mode != -1 && this.enemies[i].groupIndex >= 0) {
						// A slots[28] other than -1 overrides movement: the column is slots[28]*2
						// plus the folded facing, and the state is slots[29]. For example,
						// slots[28] 3 with facing 2 reads column 6.
						if (this.enemies[i].slots[28] != -1) {
							byte monsterAnim = Monster.typeTable[this.enemies[i].groupIndex][(this.enemies[i].slots[28] << 1) + (this.enemies[i].faceDir >= 2 ? this.enemies[i].faceDir - 2 : this.enemies[i].faceDir)];
							setAnimation(this.enemies, i, 9, this.enemies[i].slots[29], monsterAnim);
						} else if (this.enemies[i].direction != -1) {
							byte monsterAnim = Monster.typeTable[this.enemies[i].groupIndex][2 + (this.enemies[i].faceDir >= 2 ? this.enemies[i].faceDir - 2 : this.enemies[i].faceDir)];
							setAnimation(this.enemies, i, 9, 1, monsterAnim);
						} else if (this.enemies[i].direction == -1) {
							byte monsterAnim = Monster.typeTable[this.enemies[i].groupIndex][0 + (this.enemies[i].faceDir >= 2 ? this.enemies[i].faceDir - 2 : this.enemies[i].faceDir)];
							setAnimation(this.enemies, i, 9, 0, monsterAnim);
						}
					}
				}

				// Hit data is rebuilt and its rows sorted only after every animation state is set.
				buildHitTable();
				sortDrawList();
				// When both state slots agree, a different value on top of the event queue closes
				// that page.
				if (this.state[0] == this.state[1]) {
					d = ((Integer)this.dialogStack.peek());
					if (d != this.state[0]) {
						this.closePage(d);
					}
				}

				// The tick wraps from 30001 back to 1, so it never returns to 0 after the first
				// frame.
				++this.animTick;
				if (this.animTick > 30000) {
					this.animTick = 1;
				}

				if (this.animTick % 50 == 0) {
					// Every 50 ticks mana gains one hundredth of getTotalMaxMana, capped at that
					// total. With a total of 250 it gains 2, so 249 becomes 250.
					this.players[0].mana = this.players[0].mana + this.players[0].getTotalMaxMana() / 100 > this.players[0].getTotalMaxMana() ? this.players[0].getTotalMaxMana() : this.players[0].mana + this.players[0].getTotalMaxMana() / 100;
				}

				if (this.placeBannerTimer > 0) {
					--this.placeBannerTimer;
				}

				if (this.routeState[0] != -1) {
					this.chooseDirection(this.routeState);
				}

				int hitDamage;
				// Only counters in 1..5 tick down, so a value of 3 reaches 0 after three frames.
				for(i = 0; i < 5; ++i) {
					if (this.moveKeyTimers[i] > 0 && this.moveKeyTimers[i] <= 5) {
						--this.moveKeyTimers[i];
					}
				}

				// Forcing attackFlag to -1 here also makes the check further down clear slots[4]
				// in the same frame.
				if (MapLoader.areaType == 1) {
					this.players[0].attackFlag = -1;
				}

				// On death the player slot is freed and a pickup spawns at the player. The
				// countdown starts only when no countdown is already running.
				if (this.players[0].hitPoints <= 0 && this.deathTimer == 0) {
					this.deathTimer = 20;
					this.players[0].mode = -1;
					if (this.deathTimer == 20) {
						ActorMover.spawnFx(this.bullets, 0, 0, this.players[0].pixelX(), this.players[0].pixelY(), this.players[0].boxW / 2, this.players[0].hitHeight * -2 / 3, 0, 12, 0, 0, 0, 0, 0, 0, 7);
					}
				}

				// The countdown drops to 19 in the frame it starts, and the reset runs 18 frames
				// later when it reaches 1. The reset reinitialises data, lowers the boss kind's
				// bossDifficulty entry and restores tile flags, phaseStep, delay and state.
				if (this.deathTimer > 0) {
					--this.deathTimer;
					if (this.deathTimer == 1) {
						this.deathTimer = 0;
						this.initData();
						if (this.bosses != null) {
							this.bossDifficulty[this.bosses[0].subtype] = this.bossDifficulty[this.bosses[0].subtype] > 0 ? (byte)(this.bossDifficulty[this.bosses[0].subtype] - 1) : this.bossDifficulty[this.bosses[0].subtype];
						}

						this.stageCounter[0] = 0;
						this.stageCounter[10] = 15;
						this.phaseStep = 0;
						this.screenPhase[1] = PHASE_STATUS_PANEL;
						this.state[0] = -1;
						this.state[1] = 0;
					}
				}

				// In runState 1, mana drains by difficulty+1 per frame (4 at difficulty 3), and
				// once below 10 the player is returned to walking.
				if (this.players[0].runState == 1) {
					this.players[0].mana -= this.difficulty + 1;
					if (this.players[0].mana < 10) {
						this.players[0].setWalkState();
					}
				}

				if (this.players[0].attackFlag == -1) {
					this.players[0].slots[4] = 0;
				} else if (this.players[0].attackFlag == 1) {
					this.players[0].setWalkState();
				}

				// cooldown counts up only once it is positive; it is never started from zero
				// here.
				if (this.players[0].cooldown > 0) {
					this.players[0].cooldown++;
				}

				if (this.players[0].freezeTimer > 0) {
					--this.players[0].freezeTimer;
				}

				// invulnTimer keeps falling while it is zero or more, so it settles at -1.
				if (this.players[0].invulnTimer >= 0) {
					--this.players[0].invulnTimer;
				}

				// slots[7] steps up by one per frame whenever it differs from slots[17].
				if (this.players[0].slots[7] != this.players[0].slots[17]) {
					++this.players[0].slots[7];
				}

				// A bullet with delay and phase 1 spawns a copy moveSpeed pixels ahead
				// along its facing, with one fewer tick, then clears its own count. The chain
				// therefore grows one piece per frame; facing 2 with moveSpeed 24 places the next
				// piece 24 pixels left.
				for(i = 0; i < this.bullets.length; ++i) {
					if (this.bullets[i].mode != -1) {
						if (this.bullets[i].delay > 0 && this.bullets[i].frameIndex == 1) {
							byte[] scatterTable = new byte[] {0, -1, 0, 1, -1, 0, 1, 0};
							int posX = this.bullets[i].pixelX() + scatterTable[this.bullets[i].faceDir << 1] * this.bullets[i].moveSpeed;
							int posY = this.bullets[i].pixelY() + scatterTable[(this.bullets[i].faceDir << 1) + 1] * this.bullets[i].moveSpeed;
							ActorMover.spawnFx(this.bullets, 0, 0, posX, posY, this.bullets[i].drawOffsetX, this.bullets[i].drawOffsetY, this.bullets[i].faceDir, this.bullets[i].moveSpeed, this.bullets[i].delay - 1, this.bullets[i].curAnim, this.bullets[i].itemKind, this.bullets[i].left, this.bullets[i].sourceIndex, this.bullets[i].width2, this.bullets[i].effectKind);
							this.bullets[i].delay = 0;
						}

						// The hit area follows the shooting effect's facing, found through the
						// bullet's top field, and deals atkPower/2 times difficulty.
						if (this.bullets[i].effectKind == 18) {
							// x, y, width, height of the hit area for each facing
							short[] hitArea = new short[] {0, -280, 15, 280, 0, 0, 15, 280, -280, -24, 280, 15, 0, -24, 280, 15};
							Enemy shooter = this.enemyPool[this.bullets[i].sourceIndex];
							int areaBase = shooter.faceDir << 2;
							if (GameUtil.rectsIntersect(shooter.pixelX() + hitArea[areaBase], shooter.pixelY() + hitArea[areaBase + 1], hitArea[areaBase + 2], hitArea[areaBase + 3], this.players[0].pixelX(), this.players[0].pixelY() - this.players[0].hitHeight + 24, this.players[0].hitWidth, this.players[0].hitHeight)) {
								actorMover.performAttack(this.damageNumbers, this.players[0], this.players[0].faceDir, this.enemies, shooter.atkPower / 2 * this.difficulty, (byte)4, -2, this.players[0].pixelX(), this.players[0].pixelY());
							}
						} else if (this.bullets[i].effectKind == 51 || this.bullets[i].effectKind == 5) {
							if (GameUtil.rectsIntersect(this.bullets[i].pixelX() - 24, this.bullets[i].pixelY() - 24, 24, 24, this.players[0].pixelX(), this.players[0].pixelY() - this.players[0].hitHeight + 24, this.players[0].hitWidth, this.players[0].hitHeight)) {
								hitDamage = 0;
								if (this.bullets[i].effectKind == 5) {
									if (this.bosses[0].subtype == 0) {
										hitDamage = this.bosses[0].atkPower * 10 / 9;
									} else if (this.bosses[0].subtype == 1 && this.bullets[i].curAnim == 9) {
										hitDamage = this.bosses[0].atkPower * 3 / 2;
									}
								} else {
									hitDamage = 100 * this.difficulty;
								}

								if (hitDamage != 0) {
									actorMover.performAttack(this.damageNumbers, this.players[0], this.players[0].faceDir, this.enemies, hitDamage, (byte)4, -1, this.players[0].pixelX(), this.players[0].pixelY());
								}
							}
						} else if (this.bullets[i].effectKind == 50 && GameUtil.rectsIntersect(this.bullets[i].pixelX() - 48, this.bullets[i].pixelY() - 48, 96, 96, this.players[0].pixelX(), this.players[0].pixelY() - this.players[0].hitHeight + 24, this.players[0].hitWidth, this.players[0].hitHeight)) {
							actorMover.performAttack(this.damageNumbers, this.players[0], this.players[0].faceDir, this.enemies, 100 * this.difficulty, (byte)4, -2, this.players[0].pixelX(), this.players[0].pixelY());
						}
					}
				}

				// A non-zero slots[15] is the player's swing sequence, counted up by one at the
				// end of each frame.
				if (this.players[0].slots[15] != 0) {
					if (this.players[0].faceDir > 0 && this.players[0].slots[15] == 11) {
						int pickupType;
						if (this.equippedParts[3] >= 4) {
							// Example: equippedParts[3] 4, equippedParts[0] 1 and facing 2 give 3 + 26 + 1
							// = 30. A equippedParts[0] of 4 or more always gives 23 plus facing minus
							// 1.
							pickupType = this.equippedParts[0] < 4 ? 3 * this.equippedParts[0] + 26 + this.players[0].faceDir - 1 : 23 + this.players[0].faceDir - 1;
						} else {
							pickupType = this.equippedParts[0] < 4 ? 3 * this.equippedParts[0] + 38 + this.players[0].faceDir - 1 : 23 + this.players[0].faceDir - 1;
						}

						ActorMover.spawnFx(this.bullets, 0, 0, this.players[0].pixelX(), this.players[0].pixelY(), 12, 24, 0, 12, 0, pickupType, 1, 0, 0, 0, 7);
					}

					// Swing hits land on frames 11 to 19 of the sequence, against every live
					// effect and the first boss, with damage from item group 3's atkBonus.
					if (this.players[0].slots[15] > 10 && this.players[0].slots[15] < 20) {
						// x, y, width, height of the swing area for each facing
						short[] hitArea = new short[] {-30, -352, 60, 352, -30, 0, 60, 352, -320, -85, 352, 60, 0, -85, 352, 60};
						int dstx = this.players[0].pixelX() + hitArea[this.players[0].faceDir << 2];
						int dsty = this.players[0].pixelY() + hitArea[(this.players[0].faceDir << 2) + 1];
						short dstw = hitArea[(this.players[0].faceDir << 2) + 2];
						short dsth = hitArea[(this.players[0].faceDir << 2) + 3];

						for(i = 0; i < this.enemyPool.length; ++i) {
							if (this.enemyPool[i].mode != -1 && GameUtil.rectsIntersect(dstx, dsty, dstw, dsth, this.enemyPool[i].pixelX() - 12, this.enemyPool[i].pixelY() - this.enemyPool[i].hitHeight, this.enemyPool[i].hitWidth, this.enemyPool[i].hitHeight)) {
								actorMover.performAttack(this.damageNumbers, this.enemyPool[i], this.players[0].faceDir, this.enemies, this.equipParts[3].atkBonus(this.equippedParts[3], this.equippedLevels[3]), (byte)3, -2, this.enemyPool[i].pixelX(), this.enemyPool[i].pixelY());
							}
						}

						if (this.bosses != null && this.bosses[0].mode != -1 && GameUtil.rectsIntersect(dstx, dsty, dstw, dsth, this.bosses[0].pixelX() - 12, this.bosses[0].pixelY() - this.bosses[0].hitHeight, this.bosses[0].hitWidth, this.bosses[0].hitHeight)) {
							// For facings 0 and 1 the hit point uses the swing area's middle x
							// (dstx+30) and the boss's y; otherwise it uses the boss's x and
							// dsty+50.
							int dx = this.players[0].faceDir <= 1 ? dstx + 30 : this.bosses[0].pixelX();
							int dy = this.players[0].faceDir <= 1 ? this.bosses[0].pixelY() : dsty + 50;
							actorMover.performAttack(this.damageNumbers, this.bosses[0], this.players[0].faceDir, this.enemies, this.equipParts[3].atkBonus(this.equippedParts[3], this.equippedLevels[3]), (byte)5, -2, dx, dy);
						}
					}

					this.players[0].slots[15]++;
				}

				// Sprite updates use the same type codes as the AI and movement calls; hazards
				// share code 9 with enemies.
				this.updateSprites(this.enemyPool, 3);
				this.updateSprites(this.crawlers, 23);
				this.updateSprites(this.escorts, 26);
				this.updateSprites(this.enemies, 9);
				this.updateSprites(this.hazards, 9);
				if (this.screenShake > 0) {
					--this.screenShake;
				}

				// Particles receive their own slot index, and only occupied slots update.
				for(i = 0; i < this.damageNumbers.length; ++i) {
					if (this.damageNumbers[i].mode != -1) {
						this.damageNumbers[i].update(i);
					}
				}

				for(i = 0; i < this.promptNumbers.length; ++i) {
					if (this.promptNumbers[i].mode != -1) {
						this.promptNumbers[i].update(i);
					}
				}

				// Shared effect timers tick once per frame, at the very end of the full step.
				Effect.tickTimers();
			}
		} else {
			// Player-only step: panState[4] 0 uses move mode 1, 1 uses mode 4, and other values skip
			// the move. Rows and hit data are still rebuilt.
			if (panState[4] == 0) {
				actorMover.moveActor(0, players[0], MapLoader.mapSize[0], MapLoader.mapSize[1], viewport, 240, 320, (byte)0, (byte)0, 1, players[0].moveDelta, MapLoader.mapSize, panState, null);
			} else if (panState[4] == 1) {
				actorMover.moveActor(0, players[0], MapLoader.mapSize[0], MapLoader.mapSize[1], viewport, 240, 320, (byte)0, (byte)0, 4, players[0].moveDelta, MapLoader.mapSize, panState, null);
			}

			buildHitTable();
			sortDrawList();
		}

	}

	/*
	 * Runs part of a game's per-tick logic: scrolling a dialog textbox with wraparound, advancing a
	 * timed round sequence, resolving melee hits and spawning projectile patterns, stacking capped
	 * status counts, spawning level-dependent effect waves, searching a shortest route over mapNeighbours,
	 * and building position histories for drones once. Much of the state lives in small arrays whose
	 * slots each carry a separate meaning (textScroll, roundState, inventory). These arrays
	 * are read and written across successive calls rather than within one. performAttack depends on
	 * being called repeatedly: attackTimer counts down on each call, and hits and shots are keyed to
	 * particular countdown values. Entity pools are fixed arrays in which mode -1 marks a free or
	 * inactive slot, and new entities take the first free slot found.
	 */
	private void scrollTextbox(int dialogIndex) {

		// Line metrics are reread on every call, so the wrap bounds follow text that has changed
		// since the last scroll.
		textScroll[3] = (short)dialogs[dialogIndex].find("textbox0").lineCount;
		textScroll[4] = (short)(((TextBox)dialogs[dialogIndex].find("textbox0")).getVisibleLines());
		// When all lines fit there is nothing to scroll, but the request is still cleared so it is
		// not replayed later.
		if(textScroll[3] <= textScroll[4])
		{
			textScroll[1] = -1;
			return;
		}
		if(textScroll[1] == 0)
		{
			textScroll[0]--;
			textScroll[5]--;
			if(textScroll[0] < 0)
			{
				//jump to the bottom
				textScroll[5] = (short)(textScroll[3] - 1);
				textScroll[0] = (short)(textScroll[5] - (textScroll[4] - 1));
			}
			// The cursor moves back one page less a line, unless it is already on the last line or
			// on the new top line.
			if((dialogs[dialogIndex].find("textbox0").cursor != textScroll[3] - 1) && ((dialogs[dialogIndex].find("textbox0").cursor - textScroll[0]) != 0))
			{
					dialogs[dialogIndex].find("textbox0").cursor -= (textScroll[4] - 1);
			}
		}
		else if(textScroll[1] == 1)
		{
			textScroll[0]++;
			textScroll[5]++;
			if(textScroll[5] > textScroll[3] - 1)
			{
				//jump to the top
				textScroll[0] = 0;
				textScroll[5] = (short)(textScroll[4] - 1);
			}
			if((dialogs[dialogIndex].find("textbox0").cursor != 0) && ((textScroll[5] - dialogs[dialogIndex].find("textbox0").cursor) != 0))
			{
					dialogs[dialogIndex].find("textbox0").cursor += (textScroll[4] - 1);
			}
		}
		// The request is consumed so that each request scrolls exactly once; refresh then redraws
		// the widget with the new cursor.
		textScroll[1] = -1;
		dialogs[dialogIndex].refresh();
	}
	private void updateTurnState() {
		//update the bullets
		for(int i = 0; i < bullets.length; i++)
		{
			if(bullets[i].mode != -1)
			{
				checkAnimationEnd(bullets, i, 7);
			}
		}
		// Only the countdown in slot 6 is guarded here; every statement after it runs on each
		// call, whatever the indentation suggests.
		if(roundState[6] > 0) roundState[6]--;
			roundState[5]++;
			// The tick limit is 30 minus twice the level's bossDifficulty value, never below 8: a value
			// of 5 gives 20, and a value of 12 gives 6, which is raised to 8. Exceeding the limit
			// sets the result to -2.
			if(roundState[5] > ((30 - (bossDifficulty[bosses[0].subtype] << 1)) < 8 ? 8 : (30 - (bossDifficulty[bosses[0].subtype] << 1))))
				roundState[4] = -2;
			// Slot 4 is read before the outcome checks below. A timeout set just above therefore
			// acts in this call, while a result set below acts only on the next call.
			if(roundState[4] != -1)
			{
				state[1] = 0;
				keyState.setState((byte)4);
			}
			// When the step count has reached slot 2, the pending outcome decides the result.
			// Otherwise an outcome of 1 advances the step, restarts the tick counter and issues a
			// new pick.
			if(roundState[1] == roundState[2])
			{
				if(roundState[3] == 1)
				{
					roundState[4] = 1;
				}
				else if(roundState[3] == -2)
				{
					roundState[4] = -2;
					ActorMover.spawnFx(bullets, 0,0,120,160,0,0,0,12,0,9,0,0,0,0,21);
				}
			}
			else
			{
				if(roundState[3] == 1)
				{
					ActorMover.spawnFx(bullets, 0,0,120,150,0,0,0,12,0,8,0,0,0,0,21);
					roundState[0] = (byte)GameUtil.randomUpTo((players[0].pixelX() + roundState[1]),9);
					roundState[1]++;
					// Resetting the outcome to -1 makes the next step wait for a new outcome.
					roundState[3] = -1;
					roundState[5] = 0;
					ActorMover.spawnNumber(promptNumbers,0,0,120,160,0,0,1,20,1,0,0,20,roundState[0],-1);
				}
				else if(roundState[3] == -2)
				{
					roundState[4] = -2;
					ActorMover.spawnFx(bullets, 0,0,120,160,0,0,0,12,0,9,0,0,0,0,21);
				}
			}
	}
	/**
	 * Called once per tick for the shooter shooters[shooterIndex]. shooterKind picks the kind: 4 and 23 try melee against
	 * enemies and fall back to projectiles, while 3 only fires projectiles. Progress is carried
	 * between calls in attackTimer, comboStep and attackFlag.
	 */
	private void performAttack(Actor[] shooters, int shooterIndex, int shooterKind)
	{
		if(shooters[shooterIndex].mode == -1) return;

		int curDamage = 0;
		// attackTimer falls by one per call; once it is 0, the combo step in comboStep resets so a
		// new combo can start.
		if(shooters[shooterIndex].attackTimer > 0)
		{
			shooters[shooterIndex].attackTimer--;
			if(shooters[shooterIndex].attackTimer == 3)
			{

			}
		}
		else
		{
			shooters[shooterIndex].comboStep = 0;
		}

		boolean targetSet = false;
		int[] meleeTargets = {-1,-1,-1,-1};

		// Melee targets are enemyPool entries whose contact side matches the facing in faceDir. At most
		// four are kept, and any further contacts are ignored.
		if(shooterKind == 4 || shooterKind == 23)
		{
			for(int b = 0; b < enemyPool.length; b++)
			{
				int contactSide = ActorMover.getContactSide(shooters[shooterIndex], enemyPool[b], 0);
				int[] contactZones = ActorMover.computeCollisionSides(shooters[shooterIndex].pixelX(), shooters[shooterIndex].pixelY(), enemyPool[b].pixelX(), enemyPool[b].pixelY(), enemyPool[b].hitWidth, enemyPool[b].hitHeight, 48);
				if(contactSide != -1 && contactZones[0] != -1 && contactSide == shooters[shooterIndex].faceDir)
				{
					//find a free slot
					for(int c = 0; c < meleeTargets.length; c++)
						if(meleeTargets[c] == -1)
						{
							meleeTargets[c] = b;
							break;
						}
				}
			}
			if(meleeTargets[0] != -1) targetSet = true;
		}

		int fireInterval = 1;
		int shotPattern = 0;
		// Kind 3 maps its subtype variant to a pattern, and unlisted variants stay at 0. The
		// other kinds step by equippedParts[2]: up to 3 gives 0, 4 to 8 gives 1, and anything higher
		// gives 3.
		if(shooterKind == 3)
		{
			shotPattern = 0;
			switch(shooters[shooterIndex].subtype)
			{
			case 0: shotPattern = 4; break;
			case 1: shotPattern = 5; break;
			case 4: shotPattern = 7; break;
			case 6: shotPattern = 9; break;
			case 7: shotPattern = 8; break;
			case 8: shotPattern = 6; break;
			case 5: shotPattern = 10; break;
			}
		}
		else if(equippedParts[2] <= 3)
			shotPattern = 0;
		else if(equippedParts[2] <= 8)
			shotPattern = 1;
		else
			shotPattern = 3;
		// A shot fires when attackTimer is a multiple of fireInterval. Because a shot at 0 resets
		// the count to 10, an interval of 5 fires at 5 and 0, 2 fires five times, 4 fires three
		// times, and patterns left at 1 fire every call.
		if(shotPattern == 0 || shotPattern == 2)
		{
			fireInterval = 2;
		}
		else if(shotPattern == 4)
		{
			fireInterval = 4;
		}
		else if(shotPattern == 8 || shotPattern == 9)
		{
			fireInterval = 2;
		}
		else if(shotPattern == 6 || shotPattern == 1 || shotPattern == 5 || shotPattern == 10)
		{
			fireInterval = 5;
		}

		// Melee-capable kinds take damage from the player's total and kind 3 from the actor
		// itself; any other kind deals 0.
		if(shooterKind == 4 || shooterKind == 23)
		{
			curDamage = players[0].getTotalAtk();
		}
		else if(shooterKind == 3)
		{
			curDamage = shooters[shooterIndex].atkPower;
		}

		if(targetSet)
		{
			if(shooterKind == 4 && players[0].runState == 1)
			{
				for(int fin = 0; fin < meleeTargets.length; fin++)
				{
					if(meleeTargets[fin] != -1)
					{
						actorMover.performAttack(damageNumbers, enemyPool[meleeTargets[fin]],players[0].direction, enemies, (curDamage / 5), (byte)3,-1,enemyPool[meleeTargets[fin]].pixelX(),enemyPool[meleeTargets[fin]].pixelY());
						enemyPool[meleeTargets[fin]].slots[25] = 50;
						enemyPool[meleeTargets[fin]].slots[5] = 0;
					}
				}
			}
			if(shooterKind == 4)
			{
				// A finishing move on a low-health target sets cooldown to 1, and the check that
				// follows then ends the call for kind 4.
				for(int fin = 0; fin < meleeTargets.length; fin++)
				{
					if(shooters[shooterIndex].attackFlag > 0 && meleeTargets[fin] != -1 && enemyPool[meleeTargets[fin]].isLowHealth())
					{
						enemyPool[meleeTargets[fin]].finishTimer = 13;
						players[0].cooldown = 1;
						if(shooters[shooterIndex].faceDir > 0)
						{
							ActorMover.spawnFx(bullets, 0, 0, players[0].pixelX(), players[0].pixelY(), 12, 24, 0, 12, 0, 3 + (shooters[shooterIndex].faceDir - 1), 0, 0, 0, 0, 4);
						}
					}
				}
			}
			if(players[0].cooldown != -1 && shooterKind == 4) return;
			// A attackTimer of 4 or 8 drops to 3 or 7 on the next call, which is when hits land. A
			// combo started at 8 therefore hits twice, at 7 and at 3.
			if(shooters[shooterIndex].attackFlag > 0 && shooters[shooterIndex].attackTimer > 0 && shooters[shooterIndex].comboStep == 0)
			{
				shooters[shooterIndex].comboStep++;//attack begin
				shooters[shooterIndex].attackTimer = 4;
				shooters[shooterIndex].slots[4] = 1;
			}
			if(shooters[shooterIndex].attackTimer == 0 && shooters[shooterIndex].attackFlag > 0)
			{
					if(shooters[shooterIndex].faceDir > 0)
					{
						ActorMover.spawnFx(bullets, 0, 0, players[0].pixelX(), players[0].pixelY(), 12, 24, 0, 12, 0, shooters[shooterIndex].faceDir - 1, 0, 0, 0, 0, 4);
					}
				shooters[shooterIndex].comboStep++;//attack begin
				shooters[shooterIndex].attackTimer = 8;
				shooters[shooterIndex].slots[4] = 1;
			}
			if(shooters[shooterIndex].attackTimer == 3 || shooters[shooterIndex].attackTimer == 7)
			{
				if(shooterKind == 4  || shooterKind == 23)
				{
					for(int i = 0; i < meleeTargets.length; i++)
					{
						if(meleeTargets[i] != -1)
						{
							actorMover.performAttack(damageNumbers, enemyPool[meleeTargets[i]],players[0].direction, enemies, curDamage, (byte)3,-1,enemyPool[meleeTargets[i]].pixelX(),enemyPool[meleeTargets[i]].pixelY());
							// The spawned variant alternates between 18 and 19 with the parity of
							// comboStep.
							ActorMover.spawnFx(bullets, 0, 0, enemyPool[meleeTargets[i]].pixelX(), enemyPool[meleeTargets[i]].pixelY() + 24, (enemyPool[meleeTargets[i]].atkPower / 2), ((-enemyPool[meleeTargets[i]].armor << 1) / 3), 0, 12, 0, 18 + (shooters[shooterIndex].comboStep % 2), 0, 0, 0, 0, 7);
						}
					}
					// After each hit the actor is pushed 4 pixels along its facing (0 up, 1 down,
					// 2 left, 3 right) if findFreeDirection allows, then snapped to the 24-pixel
					// grid.
					int freeDir = ActorMover.findFreeDirection(shooters[shooterIndex], -1, 2);
					if(freeDir != -1)
					{
						if(shooters[shooterIndex].faceDir == 0) shooters[shooterIndex].offsetY -= 4;
						else if(shooters[shooterIndex].faceDir == 1) shooters[shooterIndex].offsetY += 4;
						else if(shooters[shooterIndex].faceDir == 2) shooters[shooterIndex].offsetX -= 4;
						else if(shooters[shooterIndex].faceDir == 3) shooters[shooterIndex].offsetX += 4;
						shooters[shooterIndex].snapToGrid((byte)24,(byte)24);
					}
				}
			}
			// While a combo is running, the ranged branches are skipped for this call.
			if(shooters[shooterIndex].comboStep > 0)
			{
				shooters[shooterIndex].slots[4] = 1;
				return;
			}
		}
		else if(shooters[shooterIndex].attackFlag == 1 && (shooters[shooterIndex].attackTimer % fireInterval) == 0 && shooters[shooterIndex].comboStep == 0)
		{
			shooters[shooterIndex].slots[4] = 1;
			// posOffset rows are chosen by attack level and posOffsetSub rows by kind 3's
			// subtype. In each row, the four {dx, dy} pairs are indexed by facing and added to
			// the spawn point (pixelX, pixelY - 30).
			byte[][][] posOffset = {
				{	{19,-20},{2,20},{-20,-10},{20,-10}},
				{	{19,-25},{2,20},{-25,-4},{45,-4}},
				{	{21,-80},{4,22},{-50,-31},{80,-31}},
				{	{21,-80},{4,22},{-50,-35},{80,-35}},
				{	{21,-80},{4,20},{-45,-35},{70,-35}},
				{	{21,-78},{4,18},{-45,-35},{70,-35}}
			};
			byte[][][] posOffsetSub = {
				{	{34,0},{17,0},{0,-3},{36,-3}},
				{	{36,-24},{11,0},{-3,-5},{42,-5}},
				{	{32,-5},{18,2},{0,-9},{36,-9}},
				{	{32,-15},{18,2},{6,-10},{36,-10}},
				{	{37,-36},{13,14},{-22,-16},{56,-16}},
				{	{23,-15},{22,15},{6,-10},{36,-10}},
				{	{41,-25},{22,10},{0,-13},{40,-13}},
				{	{41,-25},{22,10},{0,8},{40,8}},
				{	{49,-15},{3,10},{6,-8},{36,-8}},
			};
			byte[][] muzzleOffsets = new byte[4][2];

			switch(shooterKind)
			{
				case 4:
				case 23:
				{
					int offsetRow = 0;
					// A equippedParts[2] of 3 to 5 selects row 1, and 9 or more selects 2 plus the
					// excess, so 11 selects row 4. All other values use row 0.
					if(equippedParts[2] == 3 || equippedParts[2] == 4 || equippedParts[2] == 5) offsetRow = 1;
					else if(equippedParts[2] >= 9)
						offsetRow = 2 + (equippedParts[2] - 9);
					muzzleOffsets = posOffset[offsetRow];
					break;
				}
				case 3:
				{
					muzzleOffsets = posOffsetSub[shooters[shooterIndex].subtype];
				}
			}
			int shotCount = 0;
			int shotSpread = 0;
			int[] multiDirs = {1,0,-1};
			int[] doubleDirs = {1,-1};
			// Fires a single shot whose spread cycles with attackTimer % 3: 0 goes straight, 1 gives
			// -1 and 2 gives +1.
			if(shotPattern == 0 || shotPattern == 9)
			{
				//find first projectile vacancy and activate
				for(int proj = 0; proj < projectiles.length; proj++)
				{
					if(projectiles[proj].mode == -1)
					{
						if((shooters[shooterIndex].attackTimer % 3) == 0) shotSpread = 0;
						else if((shooters[shooterIndex].attackTimer % 3) == 1) shotSpread = -1;
						else if((shooters[shooterIndex].attackTimer % 3) == 2) shotSpread = 1;
						projectiles[proj].setup(shotPattern, shooters[shooterIndex].pixelX() + muzzleOffsets[shooters[shooterIndex].faceDir][0],shooters[shooterIndex].pixelY() - 30 + muzzleOffsets[shooters[shooterIndex].faceDir][1],shooters[shooterIndex].faceDir,shotSpread,shooterKind,shooterIndex,curDamage);
						break;
					}
				}
			}
			else if(shotPattern == 1)
			{
				//find three free slots
				for(int proj = 0; proj < projectiles.length; proj++)
				{
					// Fans three shots with spreads 1, 0 and -1 into the first three free slots;
					// fewer shots go out if the pool runs short.
					if(projectiles[proj].mode == -1)
					{
						int assignDir = multiDirs[shotCount];
						projectiles[proj].setup(shotPattern, shooters[shooterIndex].pixelX() + muzzleOffsets[shooters[shooterIndex].faceDir][0],shooters[shooterIndex].pixelY() - 30 + muzzleOffsets[shooters[shooterIndex].faceDir][1],shooters[shooterIndex].faceDir,assignDir,shooterKind,shooterIndex,curDamage);
						shotCount++;
						if(shotCount >= 3) break;
					}
				}
			}
			else if(shotPattern == 2 || shotPattern == 7)
			{
				// Beams keep one projectile per shooter, matched by type, by facing against shooterKind and
				// by team against shooterIndex. An existing beam is moved to follow the shooter instead of
				// being spawned again.
				boolean typeFound = false;
				for(int proj = 0; proj < projectiles.length; proj++)//check if active beam exists
				{
					if(projectiles[proj].mode == 1 && projectiles[proj].type == shotPattern && projectiles[proj].ownerKind == shooterKind && projectiles[proj].ownerId == shooterIndex)
					{
						typeFound = true;
						projectiles[proj].placeShot(projectiles[proj].type,shooters[shooterIndex].pixelX() + muzzleOffsets[shooters[shooterIndex].faceDir][0],shooters[shooterIndex].pixelY() - 30 + muzzleOffsets[shooters[shooterIndex].faceDir][1],shooters[shooterIndex].faceDir);//set new position
						break;
					}
				}

				if(!typeFound)
				{
					//find new spot to draw
					for(int proj = 0; proj < projectiles.length; proj ++)
					{
						if(projectiles[proj].mode == -1)
						{
							projectiles[proj].setup(shotPattern, shooters[shooterIndex].pixelX() + muzzleOffsets[shooters[shooterIndex].faceDir][0],shooters[shooterIndex].pixelY() - 30 + muzzleOffsets[shooters[shooterIndex].faceDir][1],shooters[shooterIndex].faceDir,0,shooterKind,shooterIndex,curDamage);
							break;
						}
					}
				}
			}
			else if(shotPattern == 3)
			{
				for(int proj = 0; proj < projectiles.length; proj++)
				{
					if(projectiles[proj].mode == -1)
					{
						// Spawns 24 pixels lower, with the spread order 1, -1, 0. Each new shot
						// copies the offset of the shot recorded in Unit.lastShotIndex and then
						// becomes the recorded shot, which chains the shots together.
						if((shooters[shooterIndex].attackTimer % 3) == 0) shotSpread = 1;
						else if((shooters[shooterIndex].attackTimer % 3) == 1) shotSpread = -1;
						else if((shooters[shooterIndex].attackTimer % 3) == 2) shotSpread = 0;
						projectiles[proj].stunTimer = Unit.activeCount;
						projectiles[proj].setup(shotPattern, shooters[shooterIndex].pixelX() + muzzleOffsets[shooters[shooterIndex].faceDir][0],shooters[shooterIndex].pixelY() - 30 + muzzleOffsets[shooters[shooterIndex].faceDir][1] + 24,shooters[shooterIndex].faceDir,shotSpread,shooterKind,shooterIndex,curDamage);
						if(Unit.lastShotIndex != -1) projectiles[proj].setAnimFrame(projectiles[Unit.lastShotIndex].offsetX,projectiles[Unit.lastShotIndex].offsetY);
						Unit.lastShotIndex = proj;
						break;
					}
				}
			}
			else if(shotPattern == 4)
			{
				//find first free slot
				for(int proj = 0; proj < projectiles.length; proj ++)
				{
					if(projectiles[proj].mode == -1)
					{
						projectiles[proj].setup(shotPattern, shooters[shooterIndex].pixelX() + muzzleOffsets[shooters[shooterIndex].faceDir][0],shooters[shooterIndex].pixelY() - 30 + muzzleOffsets[shooters[shooterIndex].faceDir][1],shooters[shooterIndex].faceDir,0,shooterKind,shooterIndex,curDamage);
						break;
					}
				}
			}
			else if(shotPattern == 5 || shotPattern == 6)
			{
				for(int proj = 0; proj < projectiles.length; proj ++)
				{
					if(projectiles[proj].mode == -1)
					{
						projectiles[proj].setup(shotPattern, shooters[shooterIndex].pixelX() + muzzleOffsets[shooters[shooterIndex].faceDir][0],shooters[shooterIndex].pixelY() - 30 + muzzleOffsets[shooters[shooterIndex].faceDir][1],shooters[shooterIndex].faceDir,0,shooterKind,shooterIndex,curDamage);
						break;
					}
				}
			}
			else if(shotPattern == 8 || shotPattern == 10)
			{
				//find first projectile vacancy and activate
				for(int proj = 0; proj < projectiles.length; proj++)
				{
					if(projectiles[proj].mode == -1)
					{
						// Fires a pair of shots with spreads 1 and -1; shotSpread is still 0 at
						// this point and serves as the shot counter.
						int assignDir = doubleDirs[shotSpread];
						projectiles[proj].setup(shotPattern, shooters[shooterIndex].pixelX() + muzzleOffsets[shooters[shooterIndex].faceDir][0],shooters[shooterIndex].pixelY() - 30 + muzzleOffsets[shooters[shooterIndex].faceDir][1],shooters[shooterIndex].faceDir,assignDir,shooterKind,shooterIndex,curDamage);
						shotSpread++;
						if(shotSpread >= 2) break;
					}
				}
			}
			// Only a shot at attackTimer 0 restarts the countdown at 10. Kind 3 also clears
			// attackFlag, so it stops firing until attackFlag is set to 1 again.
			if(shooters[shooterIndex].attackTimer == 0)
			{
				shooters[shooterIndex].attackTimer = 10;
				if(shooterKind == 3)
				shooters[shooterIndex].attackFlag = -1;
			}
		}
		else if(shooters[shooterIndex].attackFlag == -1)
		{
			//delete active projectile for sustained beam attacks
			for(int proj = 0; proj < projectiles.length; proj ++)
			{
				// Releasing frees only the first matching beam for this shooter; all other
				// projectiles continue.
				if(projectiles[proj].mode == 1 && (projectiles[proj].type == 2 || projectiles[proj].type == 7) && projectiles[proj].ownerKind == shooterKind && projectiles[proj].ownerId == shooterIndex)
				{
					projectiles[proj].mode = -1;
					break;
				}
			}
		}
	}
	/**
	 * Adds quantity to the count for type, or takes the lowest free pair if the type is absent.
	 * Counts are capped at 99, and a new type is dropped when all sixteen pairs are in use.
	 */
	private void addItem(int type, int quantity)
	{
		boolean merged = false;
		int availSlot = -1;
		int i = 0;
		for(i = 0; i < (inventory.length / 2); i++)
		{
			if(inventory[(i << 1)] == type)
			{
				// The sum is computed as an int before the byte store, so the cap applies before
				// narrowing: 95 plus 10 stores 99.
				if(inventory[((i << 1) + 1)] + quantity >= 99)
					inventory[((i << 1) + 1)] = 99;
				else
					inventory[((i << 1) + 1)] += quantity;
				// Every pair holding this type is raised, not only the first.
				merged = true;
			}
			// Once a free pair has been found, later ones are not recorded, so the lowest free
			// index wins.
			if (availSlot != -1)
			{
				continue;
			}
			if(inventory[(i << 1)] == -1)
			{
				availSlot = i;
			}
		}
		if(!merged && availSlot != -1)
		{
			inventory[(availSlot << 1)] = (byte)type;
			inventory[((availSlot << 1) + 1)] = (byte)(quantity >= 99 ? 99 : quantity);
		}
	}
	private void spawnBossLoot() {
		if(!storyAdvanced) return;
		// Only boss levels 0 and 1 spawn anything.
		if(bosses[0].subtype == 0)
		{
		for(int i = 0; i < 4; i++)
		{
			boolean valid = GameUtil.randomUpTo(i, ((i + 1) * 3)) < bossDifficulty[bosses[0].subtype];
			// This parses as (value > 1 && valid) || value == 1. A value of 1 spawns all four, a
			// higher value spawns each only when its randomUpTo result falls below the value, and
			// 0 spawns none.
			if(bossDifficulty[bosses[0].subtype] > 1 && valid || bossDifficulty[bosses[0].subtype] == 1)
				ActorMover.spawnDrop(pickups, 6 + i,6,0,0,0,24,i + 4,1,5,i,1);
		}
		// The final effect is spawned however many of the four were.
		ActorMover.spawnDrop(pickups, 6,7,0,0,0,24,1,1,1,0,4500);
		}
		else if(bosses[0].subtype == 1)
		{
		// Level 1 repeats the row of four twice, with second argument 8 and then 9, and uses the
		// tighter bound (i + 1) * 2.
		for(int j = 0; j < 2; j++)
		{
			for(int i = 0; i < 4; i++)
			{
				boolean valid = GameUtil.randomUpTo(i, ((i + 1) << 1)) < bossDifficulty[bosses[0].subtype];
				if(bossDifficulty[bosses[0].subtype] > 1 && valid || bossDifficulty[bosses[0].subtype] == 1)
					ActorMover.spawnDrop(pickups, 6 + i,8 + j,0,0,0,24,i + 4,1,5,i,1);
			}
		}
		ActorMover.spawnDrop(pickups, 6,10,0,0,0,24,1,1,1,0,25000);
		}
	}
	/**
	 * Searches the routes from one location to another, keeping the shortest route found.
	 * @param vertex current location
	 * @param exitLoc destination location
	 * @param route route being built, -1 marks unused entries
	 * @param bestRoute shortest route found so far
	 * @param depth position in the route being built
	 */
	private void findShortestRoute(int vertex, int exitLoc, byte[] route, byte[] bestRoute, int depth) {
		// If the start is already the exit, the one-entry route is copied straight into the
		// result.
		if(depth == 0) //first iteration
		{
			route[depth] = (byte)vertex;
			if(route[depth] != exitLoc)
			{
				findShortestRoute(route[depth], exitLoc, route, bestRoute, depth + 1);
			}
			else
			{
				System.arraycopy(route, 0, bestRoute, 0, route.length);
			}
			return;
		}
		// Neighbours already present anywhere in route are skipped, which prevents cycles.
		// This check relies on unused entries holding -1.
		for(int i = 0; i < mapNeighbours[vertex].length; i++)
		{
			// Entries from depth on, left by an earlier neighbour's branch, are cleared first.
			for(int d = depth; d < route.length; d++)
			{
				route[d] = -1;
			}
			boolean visited = false;
			for(int h = 0; h < route.length; h++)
			{
				if(mapNeighbours[vertex][i] == route[h])
				{
					visited = true;
					break;
				}
			}
			if(!visited)
			{
				route[depth] = mapNeighbours[vertex][i];
				if(route[depth] == exitLoc)
				{
					// Entries after the exit are cleared, so the stored route ends at its first
					// -1.
					for(int g = depth + 1; g < route.length; g++)
					{
						route[g] = -1;
					}
					// The stored route's length is the index of its first -1, and len 0 means no
					// route is stored yet. A route found at depth 2 has length 3 and replaces a
					// stored route of length 4 or more.
					int len = 0;
					for(int ln = 0; ln < bestRoute.length; ln++)
					{
						if(bestRoute[ln] == -1)
						{
							len = ln;
							break;
						}
					}
					if(len == 0 || len > depth + 1)
					{
						//best route
						System.arraycopy(route, 0, bestRoute, 0, route.length);
					}
					// Returning here skips this vertex's remaining neighbours, because any of them
					// would give a longer route.
					return;
				}
				findShortestRoute(route[depth], exitLoc, route, bestRoute, depth + 1);
			}
		}
	}
	private void createChains(int originX, int originY)
	{
			// The arrays are built only once; if chains already exists or drones is missing, the
			// call does nothing.
			if(chains != null || drones == null) return;
			chains = new PositionHistory[drones.length];
			for(int p = 0; p < drones.length; p++)
			{
				// Inactive drones (mode -1) leave a null entry, so code reading chains must check
				// for null.
				if(drones[p].mode == -1) continue;
				chains[p] = new PositionHistory(originX, originY, p);
			}
	}

	/*
	 * Runs the per-frame behaviour of computer-controlled actors. updateAi picks a direction, facing
	 * (faceDir), attackFlag and counters in slots for one actor, using either a stored tile path or
	 * the first tracked player. moveUnit then turns the actor according to MapLoader.areaType and passes
	 * it to Actor.update together with the actor arrays and map tables held here. updateAi only writes
	 * these fields, so running it before moveUnit for the same index lets the move use the new choice.
	 * dodgeStep and startCooldown share a latch in slots 6, 16 and 25, so each fires at most once per
	 * change of slots[16].
	 */
    /**
     * Actors whose mode is -1 are skipped; aiKind selects the behaviour: path following (26), a
     * low-health stop (3), random pauses (9), or else chasing and attacking a player.
     */
    private void updateAi(Actor[] actors, int index, Actor[] targets, byte aiKind) {
        if(actors[index].mode==-1)
            return;
        if(aiKind==26){  // actor follows the path stored in pathPoints, with the step directions in moveSteps
            int pathDone = 0; int aheadX=0; int aheadY=0;
            // When direction is 0 or 2, a nonzero offset means the actor has already moved into
            // the next tile, so that tile is compared; tileX 4 with offsetX 6 is matched against
            // path x 5.
            if(actors[index].direction==0 || actors[index].direction==2){
                aheadX=actors[index].offsetX!=0?1:0;
                aheadY=actors[index].offsetY!=0?1:0;
            }
            // The search starts at the stored path index, so points already passed are never
            // matched again; the bound pathPoints.length/2 is 250.
            for(int i=((Counter)actors[index]).value;i<pathPoints.length/2;i++){
                if(!(actors[index].tileX+aheadX==pathPoints[i<<1] && actors[index].tileY+aheadY==pathPoints[(i<<1)+1]))
                    continue;   // look for the next path point at the current tile
                    if(((Counter)actors[index]).value!=i)
                        ((Counter)actors[index]).value=(i);
                    // Rounds the offset up to the next multiple of moveSpeed so the actor turns on
                    // a grid line: offsetX 5 with moveSpeed 4 gives 5%4=1, adds 3, ending at 8.
                    if(actors[index].offsetX%actors[index].moveSpeed!=0){
                        actors[index].offsetX+=(actors[index].moveSpeed-(actors[index].offsetX%actors[index].moveSpeed));
                    }if(actors[index].offsetY%actors[index].moveSpeed!=0)
                        actors[index].offsetY+=(actors[index].moveSpeed-(actors[index].offsetY%actors[index].moveSpeed));
                    // A step value of 0 gives direction -1, so the actor stops on the last point.
                    actors[index].direction=moveSteps[i]-1;
                    if(moveSteps[i]==0)
                        pathDone=1;                       // end of the path reached
                    break;
            }
            // Setting mode to -1 makes every later call return at the first check, and every entry
            // in warps is set to mode 1.
            if(pathDone!=0){
                actors[index].mode=-1;
                for(int i=0;i<warps.length;i++)
                    warps[i].mode=1;
            }
            return;
        }if(aiKind==3 && ((Enemy)actors[index]).isLowHealth()) {
            actors[index].resetDirection();
            return;
        }
        // The cast keeps only the low 32 bits of the clock; in the aiKind==9 branch index is added so
        // that actors handled in the same millisecond draw differently.
        int n = (int)System.currentTimeMillis();   // seed for the random choices below
        // Only kinds 6, 7 and 8 with positive moveSpeed pause: slots[19] counts down a pause of 30
        // plus a random amount, and slots[23] stores the direction held during it.
        if (aiKind == 9){
            if (actors[index].moveSpeed > 0) {
                if(((Monster)actors[index]).groupIndex==6 || ((Monster)actors[index]).groupIndex==7 || ((Monster)actors[index]).groupIndex==8){
                    if (actors[index].slots[19] > 0) {  // pause counter running: keep the idle direction
                        actors[index].direction = (short) actors[index].slots[23];
                        --(actors[index].slots[19]);
                        // At 1 the pause ends early: the actor stops, slots[26] is set to 50 and
                        // the counter is cleared, so no new pause starts until slots[26] drops
                        // back to 0 or below.
                        if (actors[index].slots[19] == 1) {
                            actors[index].slots[26] = 50; // cooldown before the next pause
                            actors[index].direction = -1;
                            actors[index].slots[19] = 0;
                            return;
                        }
                    } else if (actors[index].slots[26] <= 0) {
                        (actors[index].slots[19]) = (short) (30 + GameUtil.randomUpTo((n+index), 20));
                        (actors[index].slots[23]) = (short) GameUtil.randomUpTo((n+index), 3);
                    }
                }
            }return;
        }
        // If no live player is in the region, pathDone stays 0 and targets[0] is tracked anyway.
        int trackedPlayer = 0;    // index of the tracked player
        for(int i=0;i<targets.length;i++){
            if(targets[i].mode!=-1 && targets[i].inRegion(viewport, 0, 1, 1)) {
                trackedPlayer = i;
                break;
            }
        }
        if (actors[index].subtype == 5)
            createChains(actors[index].pixelX(), actors[index].pixelY());

        // touchSide is the side on which the actor touches the player, or -1 if there is no contact.
        int touchSide = ActorMover.getContactSide(actors[index], targets[trackedPlayer], 0);
        // Sides toward the player at range 240 drive chasing, and those at range 48 drive retreat;
        // one entry of each is picked with randomUpTo(n, 1), and the same n is used for both
        // picks.
        int[] chaseSides = ActorMover.computeCollisionSides(actors[index].pixelX(), actors[index].pixelY(), targets[trackedPlayer].pixelX(), targets[trackedPlayer].pixelY(), targets[trackedPlayer].hitWidth, targets[trackedPlayer].boxH, 240);
        int[] retreatSides = ActorMover.computeCollisionSides(actors[index].pixelX(), actors[index].pixelY(), targets[trackedPlayer].pixelX(), targets[trackedPlayer].pixelY(), targets[trackedPlayer].hitWidth, targets[trackedPlayer].boxH, 48);
        int retreatSide = retreatSides[GameUtil.randomUpTo(n, 1)];
        int chaseSide = chaseSides[GameUtil.randomUpTo(n, 1)];
        // An actor with spare 1 that is close to the player moves to the side toggled from the one
        // facing the player, and slots[27]=24 blocks this until the counter has run down.
        if (retreatSide != -1 && actors[index].aiType == 1 && actors[index].slots[27] == 0) {
            // An idle actor does not start at once: slots[22]=4 delays the stored direction in
            // slots[23].
            if (actors[index].direction == -1){
                actors[index].slots[22] = 4;
                actors[index].slots[23] = (short) GameUtil.toggleParity(retreatSide);
            }
            else {
                actors[index].direction = (short) GameUtil.toggleParity(retreatSide);
                actors[index].slots[23] = (short) GameUtil.toggleParity(retreatSide);
            }
            actors[index].slots[27] = 24;
        }
        else if(actors[index].slots[22]== 0 && actors[index].attackFlag !=1) {
            // Applies the stored direction once the delay in slots[22] has run out, unless
            // attackFlag is 1.
            actors[index].direction = actors[index].slots[23];
            if (actors[index].aiType == 3) {
                dodgeStep(actors[index]);
            }
        }if(actors[index].slots[26]>0){
            actors[index].attackFlag=-1;
            if(touchSide!=-1){
                actors[index].faceDir=touchSide;
                actors[index].direction=-1;
            }
        } else if(actors[index].slots[27]<=0){
            if(touchSide!=-1 && actors[index].slots[9]==0){    // target in contact and no attack running
                actors[index].faceDir=touchSide;
                actors[index].direction=-1;
                boolean wantsAttack = false;   // whether an attack is started
                // spare sets how likely an attack is; spare 4 only attacks when facing side 2 or
                // 3, and otherwise starts the cooldown instead.
                if(actors[index].aiType==0){
                    wantsAttack=GameUtil.randomUpTo(n, 0)==0;
                }
                else if(actors[index].aiType==1){
                    wantsAttack=GameUtil.randomUpTo(n, 1)==0;
                }
                else if(actors[index].aiType==2){
                    wantsAttack=GameUtil.randomUpTo(n, 4)==0;
                }else if(actors[index].aiType==4){
                    if(actors[index].faceDir<2)
                        startCooldown(actors[index]);
                    else
                        wantsAttack=true;
                } else if (actors[index].aiType==3)
                    wantsAttack=true;
                // slots[19]=20 is the wind-up, slots[9]=50 the attack duration, and slots[24]
                // picks the action used in the switch.
                if(wantsAttack){
                    actors[index].slots[19]=(20);
                    actors[index].slots[9]=(50);
                    if(actors[index].subtype==0 || actors[index].subtype==1 || actors[index].subtype==2|| actors[index].subtype==3|| actors[index].subtype==5)
                        actors[index].slots[24]=0;
                    else
                        actors[index].slots[24] = (short) GameUtil.randomUpTo(n, 1);      // attack kind used by the switch below
                    // For spare 2, 3 and 4 a nonzero slots[5] cancels the attack at once and
                    // starts a 20-frame cooldown.
                    if((actors[index].aiType==2 || actors[index].aiType==4 || actors[index].aiType==3) && actors[index].slots[5]!=0){
                        actors[index].slots[26]=20;
                        actors[index].slots[9]=0;
                    }
                } else {
                    actors[index].slots[26]=20;
                }
            }else if(actors[index].slots[9]!=0){     // an attack is running
               // When slots[9] reaches 1 the attack ends and the cooldown begins.
               if(actors[index].slots[9]==1){
                   actors[index].slots[9]=0;
                   actors[index].slots[26]=20;
               }if(actors[index].aiType>=0){
                    // During wind-up the actor stands still while slots[19] counts down; after
                    // that slots[24] is acted on each frame.
                    if(actors[index].slots[19]>0){
                        actors[index].direction=-1;
                        --(actors[index].slots[19]);
                    }else{
                        // Case 1 spawns a shot and raises slots[24], so the next frame falls into
                        // case 2 and the actor just stands; subtype 8 raises it twice to 3,
                        // which no case matches, so direction is left as it is.
                        switch(actors[index].slots[24]){
                            case 0:
                                actors[index].direction=-1;
                                actors[index].attackFlag=1;
                                break;
                            case 1:     // spawn a projectile depending on the actor's graphics
                                actors[index].direction=-1;
                                if(actors[index].subtype==4){
                                    // Offsets are (x, y) pairs indexed by facing: faceDir 2
                                    // reads (-20, -12), which is added to half of boxW and to the
                                    // y argument.
                                    int[] shotOffsets = {0, -40, 0, -5, -20, -12, 20, -12};
                                    ActorMover.spawnFx(bullets, 0, 0, actors[index].pixelX(), actors[index].pixelY(), actors[index].boxW/2+shotOffsets[(actors[index].faceDir<<1)], shotOffsets[(actors[index].faceDir<<1)+1], 0, 0, 0, actors[index].faceDir, 0, 3, index, 0, 18);
                                    actors[index].slots[24]++;
                                } else if(actors[index].subtype==7){
                                    ActorMover.spawnFx(bullets, 0, 0, actors[index].pixelX(), actors[index].pixelY(), actors[index].boxW/2, 24, actors[index].faceDir, 24, 10, 17, 0, 3, index, 0, 51);
                                    actors[index].slots[24]++;
                                } else if(actors[index].subtype==8){
                                    int[] shotOffsets={18, -60, -18, 10, -45, -12, 45, -12};
                                    ActorMover.spawnFx(bullets, 0, 0, actors[index].pixelX(), actors[index].pixelY(), actors[index].boxW/2+shotOffsets[(actors[index].faceDir<<1)], shotOffsets[(actors[index].faceDir<<1)+1], 0, 0, 0, actors[index].faceDir, 0, 3, index, 0, 18);
                                    actors[index].slots[24]++;
                                    actors[index].slots[24]++;
                                } else if(actors[index].subtype==6){
                                    ActorMover.spawnFx(bullets, 0, 0, actors[index].pixelX(), actors[index].pixelY(), actors[index].boxW/2, 0, 0, 0, 0, 29, 0, 3, index, 0, 50);
                                    actors[index].slots[24]++;
                                }
                                break;
                            case 2:
                                actors[index].direction=-1;
                                break;
                        }
                    }
                }
            } else if(actors[index].slots[8]==0){      // new movement needs to be set
                if(chaseSide!=-1) {
                    // spare 2 checks only the first other actor's sides at range 120 and takes a
                    // side it shares with the chase sides; the last match in nearSides wins, since break
                    // leaves only the inner loop.
                    if(actors[index].aiType==2){
                        int[] nearSides = new int[0];
                        for(int i=0;i<actors.length;i++){
                            if(i!=index){
                                nearSides=ActorMover.computeCollisionSides(actors[index].pixelX(), actors[index].pixelY(), actors[i].pixelX(), actors[i].pixelY(), actors[i].hitWidth, actors[i].boxH, 120);
                                break;
                            }
                        }
                        for(int j=0; j<nearSides.length; j++){
                            for(int k=0;k<chaseSides.length;k++){
                                if(nearSides[j]==chaseSides[k]){
                                    chaseSide=nearSides[j];
                                    break;
                                }
                            }
                        }
                    }
                    if(actors[index].direction==-1) {      // idle: apply the new direction after a short delay
                        actors[index].slots[22] = 4;
                        actors[index].slots[23] = (short) chaseSide;
                    } else {
                        actors[index].direction=(short) chaseSide;
                        actors[index].slots[23] = (short) chaseSide;
                    }
                    actors[index].slots[8] = 24;   // cooldown
                } else {
                    actors[index].slots[8] = 20;       // shorter cooldown
                } if(actors[index].aiType==3 || actors[index].aiType==4 || actors[index].aiType==6){
                    actors[index].attackFlag=-1;
                }
            } else if(actors[index].slots[22]==0 && actors[index].attackFlag !=1) {
                actors[index].direction=actors[index].slots[23];
                if(actors[index].aiType==3){
                    dodgeStep(actors[index]);
                }
            }
        }
        // These run on every call after the branches above: spare 2 faces a touching player and
        // tries the cooldown latch, spare 4 tries the latch, and spare 3 tries to dodge.
        if(actors[index].aiType==2){
            if(touchSide!=-1){
                actors[index].faceDir=touchSide;
            }
            startCooldown(actors[index]);
        } else if(actors[index].aiType==4){
                startCooldown(actors[index]);
        } else if(actors[index].aiType==3) {
            dodgeStep(actors[index]);
        }
        // An actor with moveSpeed 0 never moves, whatever was chosen above.
        if(actors[index].moveSpeed==0)
            actors[index].direction=-1;
    }
    /**
     * In mode 0 a change of direction only turns the actor and returns, so it moves from the next
     * call; in mode 1 only a full reversal turns it, and it still moves in the same call.
     */
    private void moveUnit(Actor[] actors, int index, byte[] solidTiles, byte surfaceKind, byte actorKind) {
        if(actors[index].mode==-1)
            return;
        if(actors[index].direction!=actors[index].faceDir && actors[index].direction!=-1 && MapLoader.areaType==0){
            actors[index].faceDir=actors[index].direction;
            actors[index].slots[4]=0;
            return;
        }if(actors[index].direction!=-1){
            if(MapLoader.areaType==1){
                if(actors[index].faceDir==GameUtil.toggleParity(actors[index].direction)){
                    actors[index].slots[4]=0; // facing the opposite way: turn around
                    actors[index].faceDir=actors[index].direction;
                }
            }else if(MapLoader.areaType==2){
                // mode 2 leaves the facing unchanged
            }else if(MapLoader.areaType==0){
                // In mode 0 a spare 4 actor reaches this check only when direction already equals
                // faceDir, so the turn here does not change it.
                if(actors[index].aiType==4)
                    if(actors[index].faceDir==GameUtil.toggleParity(actors[index].direction)){
                        actors[index].slots[4]=0; // facing the opposite way: turn around
                        actors[index].faceDir=actors[index].direction;
                    }
            }actors[index].update(MapLoader.layerInfo, MapLoader.layerPixels, MapLoader.layerIndices, solidTiles, (byte)0, MapLoader.tileInfo, portalTable, MapLoader.mapSize, drawList, actors, index, players, enemyPool, projectiles, bosses, enemies, hazards, damageNumbers, brokenTiles, actorKind, false);
        }
    }
    /**
     * The move needs a new value in slots[16] compared with slots[6], and slots[25] at 0.
     */
    private void dodgeStep(Actor dodger) {
        if (dodger.slots[16] != dodger.slots[6] && dodger.slots[25] == 0) { // step onto a free neighbouring tile
            // Each side moves two tiles: side 3 reads (2, 0) and moves tileX by 2.
            int[] sideOffsets = {0, -2, 0, 2, -2, 0, 2, 0};        // tile offsets per side
            // Returns -1 when no side is free, and then nothing changes.
            int freeSide = ActorMover.findFreeDirection(dodger, -1, 0);
            if(freeSide!=-1){
                dodger.tileX+=sideOffsets[(freeSide<<1)];
                dodger.tileY+=sideOffsets[(freeSide<<1)+1];

                // Clearing the offsets puts the actor exactly on the new tile.
                dodger.offsetX=0;
                dodger.offsetY=0;
                dodger.slots[5]=10;
                dodger.slots[20] = 20;
                dodger.slots[25]=50;
                // Storing slots[16] in slots[6] stops another dodge until slots[16] changes again.
                dodger.slots[6] = dodger.slots[16];
            }
        }
    }
    /**
     * Uses the same latch as dodgeStep, but only sets the counters, with a 10-frame slots[25]
     * instead of 50, and does not move the actor.
     */
    private static void startCooldown(Actor aiActor) {
        if (aiActor.slots[16] != aiActor.slots[6] && aiActor.slots[25] == 0) {
            aiActor.slots[25] = 10;
            aiActor.slots[5] = 10;
            aiActor.slots[6] = aiActor.slots[16];
        }
    }

	/*
	 * Runs one frame of the boss held in bosses[0] on each call to updateBossAi. A first pass
	 * picks or continues the boss's action code and advances its frame counter. A second pass, chosen
	 * by the boss's subtype variant (0, 1 or 2), plays that action. Playing an action means posing
	 * the boss through setAnimation, moving it, spawning projectiles, hazards and minions, and
	 * attacking players[0] when they overlap. The fields are the shared pools and per-fight counters
	 * that both passes read and write. When a death action finishes, the boss gets mode -1, which
	 * stops all later updates and advances matching missions.
	 */
  /**
   * sweepX, sweepY and sweepDir keep the start point and direction of the variant 1 sweep
   * projectile. They persist between frames because sweepY also sets the damage band on later
   * frames.
   */
  private int sweepX = 0;
  private int sweepY = 0;
  private int sweepDir = 0;
  /**
   * Held at 1 every frame that action 4 is running and reset to 0 when action 4 ends.
   */
  private byte chargeFlag = 0;
  // One frame of boss AI: slots[24] holds the current action, slots[9] counts its frames.
  private void updateBossAi()
  {
    // Only element 0 of bosses is ever used, and an inactive boss (mode -1) or a null array
    // makes the call do nothing.
    if (bosses != null && bosses[0].mode != -1) {
      // slots[7] moves up by one per frame until it equals slots[17]; variant 2 action 7 sets it
      // back to 0 while minions live.
      if (bosses[0].slots[7] != bosses[0].slots[17]) {
        bosses[0].slots[7]++;
      }
      // pendingHits is a count of queued hits: each hit calls performAttack on the boss, shifted one
      // more pixel right per hit. One projectile with a random spread follows, then the count is
      // cleared so the hits are not replayed next frame.
      if (bosses[0].pendingHits != 0) {
        for (int i = 0; i < bosses[0].pendingHits; i++) {
          // Damage is the table value divided by 10, so a atkBonus result of 250 deals 25.
          actorMover.performAttack(damageNumbers, bosses[0], players[0].faceDir, enemies, equipParts[3].atkBonus(equippedParts[3], equippedLevels[3]) / 10, (byte)5, -3,
              bosses[0].pixelX() + i + bosses[0].boxW / 2, bosses[0].pixelY());
        }
        int randX = GameUtil.randomUpTo(bosses[0].hitPoints, 10) - 5;
        ActorMover.spawnFx(bullets, 0, 0, bosses[0].pixelX(), bosses[0].pixelY(), bosses[0].boxW / 2 + randX, randX, 0, 12, 0, 21 + GameUtil.randomUpTo(bosses[0].hitPoints, 1),
            0, 0, 0, 0, 7);
        bosses[0].pendingHits = 0;
      }
      // The counter is advanced before selection, so the modulo tests in the action pass see this
      // frame's value.
      frameCount++;
      // Variant 2 selects actions without the slots[5] toggle and without the 45-frame rise
      // action.
      if (bosses[0].subtype == 2) {
        // hitPoints at or below 0 forces action 0. The first such frame switches to it and zeroes
        // slots[9]; later frames count up until action 0 ends at 20.
        if (bosses[0].hitPoints <= 0) {
          if (bosses[0].slots[24] != 0) {
            bosses[0].slots[9] = 0;
            bosses[0].slots[24] = 0;
          } else {
            bosses[0].slots[9]++;
          }
        } else if (bosses[0].slots[24] == 4) {
          bosses[0].slots[9]++;
          chargeFlag = 1;
        } else if (bosses[0].slots[24] == 3) {
          bosses[0].slots[9]++;
        } else if (bosses[0].slots[19] % 30 == 0) {
          // Idle (1) or any code below 5 becomes 5. Codes 5 to 8 are kept, so the 5, 6, 7, 8 chain
          // continues while slots[19] stays on the multiple of 30.
          if (bosses[0].slots[24] < 5) {
            bosses[0].slots[24] = 5;
          }
          // Action 7 waits for the whole minion pool to be free. Until then slots[9] stops rising
          // past 21, so the action cannot reach its end at 30.
          if (bosses[0].slots[24] == 7) {
            boolean allClear = true;
            for (int i = 0; i < enemyPool.length; i++) {
              if (enemyPool[i].mode != -1) {
                allClear = false;
                break;
              }
            }
            if (!allClear) {
              bosses[0].slots[9] += bosses[0].slots[9] > 20 ? 0 : 1;
              bosses[0].slots[7] = 0;
            } else {
              // When the count passes 22 after the minions are cleared, hitPoints loses maxHitPoints/9 (100
              // for an maxHitPoints of 900), which moves it toward the death test above.
              if (bosses[0].slots[9] == 22) {
                bosses[0].hitPoints -= bosses[0].maxHitPoints / 9;
              }
              bosses[0].slots[9]++;
            }
          } else {
            bosses[0].slots[9]++;
          }
        } else {
          // Idle frame: reset to action 1 with a zero counter while slots[19] counts toward the
          // next slot.
          bosses[0].slots[19]++;
          bosses[0].slots[9] = 0;
          bosses[0].slots[24] = 1;
        }
      } else {
        // Variant 1 flips slots[5] between 0 and 1 once slots[15] reaches maxHitPoints/5 (100 for an
        // maxHitPoints of 500). It also sets slots[15] to -1, which the selection below turns into
        // action 9.
        if (bosses[0].subtype == 1 && bosses[0].slots[15] >= bosses[0].maxHitPoints / 5) {
          bosses[0].slots[5] = (short)(bosses[0].slots[5] == 0 ? 1 : 0);
          bosses[0].slots[15] = -1;
        }
        if (bosses[0].hitPoints <= 0) {
          if (bosses[0].slots[24] != 0) {
            bosses[0].slots[9] = 0;
            bosses[0].slots[24] = 0;
          } else {
            bosses[0].slots[9]++;
          }
        } else if (bosses[0].slots[24] == 4) {
          bosses[0].slots[9]++;
          chargeFlag = 1;
        } else if (bosses[0].slots[24] == 3) {
          bosses[0].slots[9]++;
        } else if (bosses[0].slots[19] % 30 == 0) {
          if (bosses[0].slots[24] < 5) {
            // The tileX test may set 6 or -1. A -1, or any code still below 5, is replaced by 5 +
            // randomUpTo(frameCount, 4), so variant 0 always ends this step with a code of at
            // least 5.
            if (bosses[0].subtype == 0) {
              if (players[0].tileX >= MapLoader.mapSize[0] / 2 - 2 && players[0].tileX >= MapLoader.mapSize[0] / 2 + 1) {
                bosses[0].slots[24] = (short)(GameUtil.randomUpTo(frameCount, 3) > 0 ? 6 : -1);
              }
              if (bosses[0].slots[24] < 5) {
                bosses[0].slots[24] = (short)(5 + GameUtil.randomUpTo(frameCount, 4));
              }
            } else if (bosses[0].subtype == 1) {
              // Runs on every variant 1 selection, with a point 120 pixels right of and 80 above
              // the boss.
              createChains(bosses[0].pixelX() + 120, bosses[0].pixelY() - 80);
              // A pending -1 has priority and starts action 9, with slots[15] restarting from 0.
              // Otherwise slots[5] chooses the 5/6 pair or the 7/8 pair, and
              // randomUpTo(frameCount, 1) picks one of the two.
              if (bosses[0].slots[15] == -1) {
                bosses[0].slots[24] = 9;
                bosses[0].slots[15] = 0;
              } else if (bosses[0].slots[5] == 0) {
                bosses[0].slots[24] = (short)(GameUtil.randomUpTo(frameCount, 1) == 0 ? 5 : 6);
              } else if (bosses[0].slots[5] == 1) {
                bosses[0].slots[24] = (short)(GameUtil.randomUpTo(frameCount, 1) == 0 ? 7 : 8);
              }
            }
          }
          // The counter also rises on the selecting frame, so a new action first runs with
          // slots[9] at 1, not 0.
          bosses[0].slots[9]++;
        } else if (bosses[0].slots[19] % 45 == 0) {
          bosses[0].slots[24] = 2;
          bosses[0].slots[9]++;
        } else {
          bosses[0].slots[19]++;
          bosses[0].slots[9] = 0;
          bosses[0].slots[24] = 1;
        }
      }
      // Action pass: each variant has its own switch on slots[24]. Each case poses the boss for a
      // range of slots[9] values, and the frame after its last range it hands control back to
      // selection.
      if (bosses[0].subtype == 0) {
        switch (bosses[0].slots[24]) {
        case 0:
          // Death plays for 19 frames. At frame 5 spawnBossLoot runs and a row of projectiles spaced 48
          // pixels apart is spawned; boxW/24/2 of them, so an boxW of 192 gives 4 at offsets 0,
          // 48, 96 and 144.
          if (bosses[0].slots[9] < 20) {
            if (bosses[0].slots[9] == 5) {
              spawnBossLoot();
              for (int i = 0; i < bosses[0].boxW / 24 / 2; i++) {
                ActorMover.spawnFx(bullets, 0, 0, bosses[0].pixelX() + (i * 24 << 1), bosses[0].pixelY(), 12, 0, 0, 48, 5, 0, 0, 5,
                    0, 0, 7);
              }
            }
            setAnimation(bosses, 0, 5, 7, 11);
            return;
          }
          // Setting mode -1 makes the guard at the top skip all later calls. Each mission with
          // groupId not -1, not finished, missionType 1 and progress[0] at least 9 gets one more in
          // progress[1].
          bosses[0].mode = -1;
          for (int i = 0; i < missions.length; i++) {
            if (missions[i].groupId != -1 && !missions[i].completed && missions[i].missionType == 1 && missions[i].progress[0] >= 9) {
              missions[i].progress[1]++;
            }
          }
          return;
        case 1:
          setAnimation(bosses, 0, 5, 0, 11);
          return;
        case 2:
          // The rise runs while slots[9] is below 100. Every 10th frame it takes a free hazard
          // slot at a random x across boxW, 100 pixels above the boss. Scrolling and lifting the
          // player happen only when phase is below 4 or in 10 to 13.
          if (bosses[0].slots[9] < 100) {
            if (frameCount % 10 == 0) {
              for (int i = 0; i < projectiles.length; i++) {
                if (projectiles[i].mode == -1) {
                  projectiles[i].setup(9, bosses[0].pixelX() + GameUtil.randomUpTo(frameCount, bosses[0].boxW), bosses[0].pixelY() - 100, 1, 0, 5, 0,
                      bosses[0].atkPower - 50);
                  break;
                }
              }
            }
            setAnimation(bosses, 0, 5, 1, 6);
            if (bosses[0].frameIndex < 4 || bosses[0].frameIndex >= 10 && bosses[0].frameIndex < 14) {
              scrollOffset += 8;
              // The player is carried up only while its slots[15] is 0.
              if (players[0].slots[15] == 0) {
                players[0].offsetY -= 8;
              }
              if (bosses[0].frameIndex == 0 || bosses[0].frameIndex == 10) {
                screenShake = 5;
              }
            }
            // Rectangles are tested with pixelY minus the height as the top edge. On overlap the
            // player is pushed down 20 and attacked with atkPower as the amount.
            if (GameUtil.rectsIntersect(bosses[0].pixelX(), bosses[0].pixelY() - bosses[0].hitHeight, bosses[0].hitWidth, bosses[0].hitHeight, players[0].pixelX(),
                players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              players[0].offsetY += 20;
              actorMover.performAttack(damageNumbers, players[0], players[0].faceDir, enemies, bosses[0].atkPower, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
            }
            players[0].snapToGrid((byte)24, (byte)24);
            // Wraps the scroll: with a height of 160, an offset of 168 gives 168/160 = 1, so it
            // becomes 8. Return and break both end the call here.
            if (scrollOffset / backgroundImage.getHeight() > 0) {
              scrollOffset %= backgroundImage.getHeight();
              return;
            }
            break;
          }
          // Leaving the 45-multiple makes the next selection an idle frame.
          bosses[0].slots[19]++;
          return;
        case 3:
          // For 50 frames weakTimer drops by one per frame. Afterwards weakTimer is zeroed and the boss
          // goes idle with slots[19] moved off its slot.
          if (bosses[0].slots[9] <= 50) {
            setAnimation(bosses, 0, 5, 0, 2);
            bosses[0].weakTimer--;
            return;
          }
          bosses[0].weakTimer = 0;
          bosses[0].slots[24] = 1;
          bosses[0].slots[19]++;
          bosses[0].slots[9] = 0;
          return;
        case 4:
          // The first 40 frames descend 12 pixels per frame, and only when phase is below 4 or in 10
          // to 13; other phase values skip the move. Frames 41 to 70 hand off to bossRoar.
          if (bosses[0].slots[9] <= 40) {
            setAnimation(bosses, 0, 5, 1, 6);
            if (bosses[0].frameIndex >= 4 && (bosses[0].frameIndex < 10 || bosses[0].frameIndex >= 14)) {
              break;
            }
            bosses[0].offsetY += 12;
            bosses[0].moveDelta[1] = 12;
            return;
          }
          if (bosses[0].slots[9] <= 70) {
            bossRoar(bosses, 40);
            return;
          }
          // Ending action 4 clears chargeFlag and calls panCameraTo at the player's own
          // pixel position.
          bosses[0].slots[24] = 1;
          bosses[0].slots[19]++;
          bosses[0].slots[9] = 0;
          chargeFlag = 0;
          panCameraTo(players[0].pixelX(), players[0].pixelY(), 4, 0, 60);
          return;
        case 5:
          // Frames up to 10 are the wind-up pose and 11 to 30 the firing pose. The shot fires
          // once, at frame 12, from x 0 at the player's pixelY.
          if (bosses[0].slots[9] <= 10) {
            setAnimation(bosses, 0, 5, 1, 4);
            return;
          }
          if (bosses[0].slots[9] <= 30) {
            setAnimation(bosses, 0, 5, 1, 5);
            if (bosses[0].slots[9] == 12) {
              ActorMover.spawnFx(bullets, 0, 0, 0, players[0].pixelY(), players[0].boxW / 2, 0, 3, 24, 14, 8, 0, 5, 0, 0, 5);
              return;
            }
            break;
          }
          bosses[0].slots[19]++;
          return;
        case 6:
          // Fires once at frame 11 from the boss's horizontal centre (pixelX plus half of boxW).
          if (bosses[0].slots[9] <= 20) {
            setAnimation(bosses, 0, 5, 3, 7);
            if (bosses[0].slots[9] == 11) {
              ActorMover.spawnFx(bullets, 0, 0, bosses[0].pixelX() + bosses[0].boxW / 2, bosses[0].pixelY(), 0, 0, 1, 48, 7, 9, 0, 5, 0, 0,
                  5);
              return;
            }
            break;
          }
          bosses[0].slots[19]++;
          return;
        case 7:
          // Each hunter helper gets the slots[9] value at which its phase begins: 0, 30 and 45
          // here, and 30, 70 and 90 in action 9.
          if (bosses[0].slots[9] <= 30) {
            bossRoar(bosses, 0);
            return;
          }
          bosses[0].slots[19]++;
          return;
        case 8:
          if (bosses[0].slots[9] <= 30) {
            bossRoar(bosses, 0);
            return;
          }
          if (bosses[0].slots[9] <= 45) {
            bossWaitTrigger(bosses, 30);
            return;
          }
          if (bosses[0].slots[9] <= 80) {
            bossDescend(bosses, 45);
            return;
          }
          bosses[0].slots[19]++;
          return;
        case 9:
          // Combined sequence in the order wind-up, shot from x mapSize[0], idle, centre shot at
          // frame 61, attack, then chase until frame 140.
          if (bosses[0].slots[9] <= 10) {
            setAnimation(bosses, 0, 5, 1, 4);
            return;
          }
          if (bosses[0].slots[9] <= 30) {
            setAnimation(bosses, 0, 5, 1, 5);
            if (bosses[0].slots[9] == 12) {
              ActorMover.spawnFx(bullets, MapLoader.mapSize[0], 0, 0, players[0].pixelY(), players[0].boxW / 2, 0, 2, 24, 14, 8, 0, 5, 0, 0, 5);
              return;
            }
            break;
          }
          if (bosses[0].slots[9] <= 50) {
            bossRoar(bosses, 30);
            return;
          }
          if (bosses[0].slots[9] <= 70) {
            setAnimation(bosses, 0, 5, 3, 7);
            if (bosses[0].slots[9] == 61) {
              ActorMover.spawnFx(bullets, 0, 0, bosses[0].pixelX(), bosses[0].pixelY(), bosses[0].boxW / 2, 0, 1, 48, 7, 9, 0, 5, 0, 0, 5);
              return;
            }
            break;
          }
          if (bosses[0].slots[9] <= 90) {
            bossWaitTrigger(bosses, 70);
            return;
          }
          if (bosses[0].slots[9] <= 140) {
            bossDescend(bosses, 90);
            return;
          }
          bosses[0].slots[19]++;
          break;
        default:
          break;
        }
        return;
      }
      // Variant 1 cases use the same counter rules but different poses, distances and damage.
      if (bosses[0].subtype == 1) {
        switch (bosses[0].slots[24]) {
        case 0:
          if (bosses[0].slots[9] < 20) {
            if (bosses[0].slots[9] == 5) {
              spawnBossLoot();
              for (int i = 0; i < bosses[0].boxW / 24 / 2; i++) {
                ActorMover.spawnFx(bullets, 0, 0, bosses[0].pixelX() + (i * 24 << 1), bosses[0].pixelY(), 12, 0, 0, 48, 5, 0, 0, 5,
                    0, 0, 7);
              }
            }
            setAnimation(bosses, 0, 5, 7, 5);
            return;
          }
          bosses[0].mode = -1;
          for (int i = 0; i < missions.length; i++) {
            if (missions[i].groupId != -1 && !missions[i].completed && missions[i].missionType == 1 && missions[i].progress[0] >= 9) {
              missions[i].progress[1]++;
            }
          }
          return;
        case 1:
          setAnimation(bosses, 0, 5, 0, 5);
          return;
        case 2:
          // The shorter variant 1 rise lasts 19 frames, with a hazard every 5th frame that deals
          // (atkPower << 2) / 3, which is 80 for a atkPower of 60.
          if (bosses[0].slots[9] < 20) {
            if (frameCount % 5 == 0) {
              for (int i = 0; i < projectiles.length; i++) {
                if (projectiles[i].mode == -1) {
                  projectiles[i].setup(6, bosses[0].pixelX() + GameUtil.randomUpTo(frameCount, bosses[0].boxW), bosses[0].pixelY() - 100, 1, 0, 5, 0,
                      (bosses[0].atkPower << 2) / 3);
                  break;
                }
              }
            }
            setAnimation(bosses, 0, 5, 1, 3);
            scrollOffset += 8;
            if (players[0].slots[15] == 0) {
              players[0].offsetY -= 8;
            }
            // Active effect sprites move up 12 pixels per frame; any that reach the top edge are
            // moved to tile row mapSize[1] with a zero offset.
            for (int i = 0; i < hazards.length; i++) {
              if (hazards[i].mode != -1) {
                hazards[i].offsetY -= 12;
                hazards[i].snapToGrid((byte)24, (byte)24);
                if (hazards[i].pixelY() <= 0) {
                  hazards[i].tileY = MapLoader.mapSize[1];
                  hazards[i].offsetY = 0;
                }
              }
            }
            if (GameUtil.rectsIntersect(bosses[0].pixelX(), bosses[0].pixelY() - bosses[0].hitHeight, bosses[0].hitWidth, bosses[0].hitHeight, players[0].pixelX(),
                players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              players[0].offsetY += 20;
              actorMover.performAttack(damageNumbers, players[0], players[0].faceDir, enemies, bosses[0].atkPower, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
            }
            players[0].snapToGrid((byte)24, (byte)24);
            if (scrollOffset / backgroundImage.getHeight() > 0) {
              scrollOffset %= backgroundImage.getHeight();
              return;
            }
            break;
          }
          bosses[0].slots[19]++;
          return;
        case 3:
          // Pose for 50 frames, then rise 8 pixels for 24 frames (192 pixels) with weakTimer held at
          // 0.
          if (bosses[0].slots[9] <= 50) {
            setAnimation(bosses, 0, 5, 0, 4);
            return;
          }
          if (bosses[0].slots[9] <= 74) {
            bosses[0].weakTimer = 0;
            setAnimation(bosses, 0, 5, 1, 3);
            bosses[0].offsetY -= 8;
            return;
          }
          bosses[0].slots[24] = 1;
          bosses[0].slots[19]++;
          bosses[0].slots[9] = 0;
          return;
        case 4:
          // Descends 8 pixels per frame for 18 frames, then holds a pose until frame 50.
          if (bosses[0].slots[9] <= 18) {
            setAnimation(bosses, 0, 5, 1, 3);
            bosses[0].offsetY += 8;
            bosses[0].moveDelta[1] = 8;
            return;
          }
          if (bosses[0].slots[9] <= 50) {
            setAnimation(bosses, 0, 5, 3, 0);
            return;
          }
          bosses[0].slots[24] = 1;
          bosses[0].slots[19]++;
          bosses[0].slots[9] = 0;
          chargeFlag = 0;
          panCameraTo(players[0].pixelX(), players[0].pixelY(), 4, 0, 60);
          return;
        case 5:
          // Slam: 8 frames dropping 24 pixels each (192 pixels), and a player it overlaps is
          // pushed 24 along with it. Frames 46 to 64 of the later steps rise 8 pixels for 24
          // frames, which is the same 192 pixels.
          if (bosses[0].slots[9] <= 8) {
            setAnimation(bosses, 0, 5, 1, 7);
            bosses[0].offsetY += 24;
            if (GameUtil.rectsIntersect(bosses[0].pixelX(), bosses[0].pixelY() - bosses[0].hitHeight, bosses[0].hitWidth, bosses[0].hitHeight, players[0].pixelX(),
                players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              players[0].offsetY += 24;
              actorMover.performAttack(damageNumbers, players[0], players[0].faceDir, enemies, bosses[0].atkPower, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
            }
            players[0].snapToGrid((byte)24, (byte)24);
            return;
          }
          if (bosses[0].slots[9] <= 40) {
            setAnimation(bosses, 0, 5, 3, 1);
            // From frame 23 the swipe hits an 88 by 68 area starting 76 pixels right of the boss,
            // for (atkPower << 2) / 3 damage.
            if (bosses[0].slots[9] >= 23 && GameUtil.rectsIntersect(bosses[0].pixelX() + 76, bosses[0].pixelY(), 88, 68, players[0].pixelX(),
                players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              actorMover.performAttack(damageNumbers, players[0], players[0].faceDir, enemies, (bosses[0].atkPower << 2) / 3, (byte)4, -1,
                  players[0].pixelX(), players[0].pixelY());
              return;
            }
            break;
          }
          if (bosses[0].slots[9] <= 64) {
            setAnimation(bosses, 0, 5, 1, 3);
            bosses[0].offsetY -= 8;
            return;
          }
          bosses[0].slots[19]++;
          return;
        case 6:
          // Same 192-pixel drop as action 5, with atkPower - 50 as the contact amount.
          if (bosses[0].slots[9] <= 8) {
            setAnimation(bosses, 0, 5, 1, 7);
            bosses[0].offsetY += 24;
            if (GameUtil.rectsIntersect(bosses[0].pixelX(), bosses[0].pixelY() - bosses[0].hitHeight, bosses[0].hitWidth, bosses[0].hitHeight, players[0].pixelX(),
                players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              players[0].offsetY += 24;
              actorMover.performAttack(damageNumbers, players[0], players[0].faceDir, enemies, bosses[0].atkPower - 50, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
            }
            players[0].snapToGrid((byte)24, (byte)24);
            return;
          }
          if (bosses[0].slots[9] <= 30) {
            setAnimation(bosses, 0, 5, 7, 2);
            // startKeyChallenge(1) fires at frame 25. A 1 in roundState[4] is consumed and
            // turns this into action 3, whose 24 frames of 8-pixel rise undo the drop.
            if (bosses[0].slots[9] == 25) {
              startKeyChallenge(1);
            }
            if (roundState[4] == 1) {
              roundState[4] = -1;
              bosses[0].slots[19]++;
              bosses[0].slots[24] = 3;
              bosses[0].slots[9] = 0;
              return;
            }
            break;
          }
          if (bosses[0].slots[9] <= 45) {
            setAnimation(bosses, 0, 5, 7, 6);
            if (bosses[0].slots[9] == 40) {
              // A single attack at frame 40 for atkPower * 3 / 2, which is 90 for a atkPower of 60; it
              // needs no overlap.
              actorMover.performAttack(damageNumbers, players[0], players[0].faceDir, enemies, bosses[0].atkPower * 3 / 2, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
              return;
            }
            break;
          }
          if (bosses[0].slots[9] <= 69) {
            setAnimation(bosses, 0, 5, 1, 3);
            bosses[0].offsetY -= 8;
            return;
          }
          bosses[0].slots[19]++;
          return;
        case 7:
          if (bosses[0].slots[9] <= 30) {
            setAnimation(bosses, 0, 5, 7, 0);
            // The side is chosen by camera x plus 120 against half the map width in pixels. With
            // mapSize[0] of 20, half is 240, so a camera x of 130 gives 250 and a start from the
            // rightmost column at 456. No projectile spawns when equippedParts[3] is above 4.
            if (bosses[0].slots[9] == 10 && equippedParts[3] <= 4) {
              if (viewport[0][0] + 120 >= MapLoader.mapSize[0] * 12) {
                sweepX = (MapLoader.mapSize[0] - 1) * 24;
                sweepY = players[0].pixelY() + 24;
                sweepDir = 2;
              } else {
                sweepX = 0;
                sweepY = players[0].pixelY() + 24;
                sweepDir = 3;
              }
              ActorMover.spawnFx(bullets, 0, 0, sweepX, sweepY, 12, 0, 0, 12, 0, sweepDir, 0, 0, 0, 0, 28);
            }
            // From frame 20 the player is hit while pixelY + 24 lies strictly between sweepY - 48
            // and sweepY + 12, and invulnTimer becomes 10.
            if (bosses[0].slots[9] >= 20 && players[0].pixelY() + 24 > sweepY - 48 && players[0].pixelY() + 24 < sweepY + 12) {
              actorMover.performAttack(damageNumbers, players[0], players[0].faceDir, enemies, (bosses[0].atkPower << 2) / 3, (byte)4, -1,
                  players[0].pixelX(), players[0].pixelY());
              players[0].invulnTimer = 10;
              return;
            }
            break;
          }
          bosses[0].slots[19]++;
          return;
        case 8:
          if (bosses[0].slots[9] <= 30) {
            setAnimation(bosses, 0, 5, 3, 0);
            // For 30 frames a hazard falls every 3rd frame, in the first free slot.
            if (frameCount % 3 == 0) {
              for (int i = 0; i < projectiles.length; i++) {
                if (projectiles[i].mode == -1) {
                  projectiles[i].setup(6, bosses[0].pixelX() + GameUtil.randomUpTo(frameCount, bosses[0].boxW), bosses[0].pixelY() - 100, 1, 0, 5, 0,
                      bosses[0].atkPower - 50);
                  break;
                }
              }
            }
            break;
          }
          bosses[0].slots[19]++;
          return;
        case 9:
          if (bosses[0].slots[9] <= 50) {
            setAnimation(bosses, 0, 5, 3, 1);
            if (bosses[0].slots[9] >= 15 && bosses[0].slots[9] >= 35 && GameUtil.rectsIntersect(bosses[0].pixelX() + 76,
                bosses[0].pixelY(), 88, 68, players[0].pixelX(), players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              actorMover.performAttack(damageNumbers, players[0], players[0].faceDir, enemies, bosses[0].atkPower * 3 / 2, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
            }
            // From frame 25, every 3rd frame drops a shot at a random point in a 48-pixel box
            // whose top-left is 24 pixels left of the player. The y roll is seeded with
            // frameCount + 1 so it differs from the x roll.
            if (bosses[0].slots[9] >= 25 && frameCount % 3 == 0) {
              ActorMover.spawnFx(bullets, 0, 0, players[0].pixelX() - 24 + GameUtil.randomUpTo(frameCount, 48),
                  players[0].pixelY() + 24 - 24 + GameUtil.randomUpTo(frameCount + 1, 48), 0, 0, 0, 48, 0, 8, 0, 5, 0, 0, 5);
              return;
            }
            break;
          }
          bosses[0].slots[19]++;
          break;
        default:
          break;
        }
        return;
      }
      if (bosses[0].subtype == 2) {
        switch (bosses[0].slots[24]) {
        case 0:
          // Variant 2 death holds the pose for 19 frames and spawns nothing before the same
          // mission update.
          if (bosses[0].slots[9] < 20) {
            setAnimation(bosses, 0, 5, 7, 0);
            return;
          }
          bosses[0].mode = -1;
          for (int i = 0; i < missions.length; i++) {
            if (missions[i].groupId != -1 && !missions[i].completed && missions[i].missionType == 1 && missions[i].progress[0] >= 9) {
              missions[i].progress[1]++;
            }
          }
          return;
        case 1:
          setAnimation(bosses, 0, 5, 0, 0);
          return;
        // Selection never produces action 2 for variant 2, because codes below 5 are promoted to
        // 5.
        case 2:
          return;
        case 3:
          setAnimation(bosses, 0, 5, 0, 5);
          return;
        case 4:
          if (bosses[0].slots[9] <= 10) {
            setAnimation(bosses, 0, 5, 7, 8);
            return;
          }
          if (bosses[0].slots[9] <= 30) {
            setAnimation(bosses, 0, 5, 7, 3);
            return;
          }
          bosses[0].slots[24] = 1;
          bosses[0].slots[19]++;
          bosses[0].slots[9] = 0;
          chargeFlag = 0;
          panCameraTo(players[0].pixelX(), players[0].pixelY(), 4, 0, 60);
          return;
        case 5:
          // slots[15] counts summon waves. Once 9 have been made, hitPoints becomes -1 and the next
          // selection starts death.
          if (bosses[0].slots[15] >= 9) {
            bosses[0].hitPoints = -1;
          }
          if (bosses[0].slots[9] <= 100) {
            setAnimation(bosses, 0, 5, 0, 6);
            return;
          }
          // Actions 5 to 8 chain by incrementing slots[24] without touching slots[19], so no idle
          // frames come between them.
          bosses[0].slots[24]++;
          bosses[0].slots[9] = 0;
          return;
        case 6:
          if (bosses[0].slots[9] <= 20) {
            setAnimation(bosses, 0, 5, 7, 2);
            if (bosses[0].slots[9] == 15) {
              // Tile positions at which minions are summoned
              int[][] minionTiles = { { 3, 5 }, { 16, 5 }, { 3, 13 }, { 16, 13 }, { 10, 15 } };
              // Each tile takes the first free minion slot and marks it with a projectile carrying
              // the slot index. Tiles with no free slot are skipped, and slots[15] goes up once
              // per wave.
              for (int i = 0; i < minionTiles.length; i++) {
                for (int j = 0; j < enemyPool.length; j++) {
                  if (enemyPool[j].mode == -1) {
                    enemyPool[j].spawn(bosses[0].slots[15], minionTiles[i][0], minionTiles[i][1], 2, -2);
                    ActorMover.spawnFx(bullets, 0, 0, enemyPool[j].pixelX(), enemyPool[j].pixelY(), 12, 0, 0, 12, 0, 14, 0, 3, j,
                        0, 21);
                    break;
                  }
                }
              }
              bosses[0].slots[15]++;
              return;
            }
            break;
          }
          bosses[0].slots[24]++;
          bosses[0].slots[9] = 0;
          return;
        case 7:
          // Holds for 30 frames; the selection step keeps the count at 21 while minions live, so
          // this waits for them.
          if (bosses[0].slots[9] <= 30) {
            setAnimation(bosses, 0, 5, 7, 1);
            return;
          }
          bosses[0].slots[24]++;
          bosses[0].slots[9] = 0;
          return;
        case 8:
          if (bosses[0].slots[9] <= 20) {
            setAnimation(bosses, 0, 5, 7, 7);
            return;
          }
          // After 20 frames the loop returns to action 5 with a fresh counter.
          bosses[0].slots[24] = 5;
          bosses[0].slots[9] = 0;
          break;
        default:
          break;
        }
      }
    }
  }

	/*
	 * Loads one map's objects and warps from a resource that packs several maps, then files them into
	 * the monster, static, moving and item pools and builds a table of target tiles. Each frame it
	 * moves the first player (warp entry, turning, stepping), picks player and boss animations through
	 * setAnimation, and reacts to one-shot animations reaching their last frame. State is shared
	 * through the actor arrays, the stageCounter, state and roundState arrays, and static MapLoader
	 * fields. loadMapObjects must run before initMapObjects, and the monster slots must already exist
	 * before initMapObjects runs.
	 */
    /**
     * Plays animation 0 on boss 0 in group 5, state 3, which plays once. It freezes player 0 for
     * 30 and sets screenShake to 8 only on the call where slots[9] equals startTime + 12
     * exactly; if the counter passes that value without landing on it, nothing fires.
     */
    private void bossRoar(GameBoard[] list, int startTime) {
        setAnimation(list, 0, 5, 3, 0);
        if (list[0].slots[9] == startTime + 12) {
            players[0].freezeTimer = 30;
            screenShake = 8;
        }
    }
    /**
     * Loops animation 3 on the boss. On the tick startTime + 5 it fires one attack at player 0's
     * pixel position with 3/2 of the boss speed in integer math, so speed 4 gives 6 and speed 5
     * gives 7. Every call moves the boss down by 50 offset units.
     */
    private void bossDescend(GameBoard[] list, int startTime) {
        setAnimation(list, 0, 5, 1, 3);
        if (list[0].slots[9] == startTime + 5) {
            actorMover.performAttack(damageNumbers, players[0], players[0].faceDir, enemies, list[0].atkPower * 3 / 2,
                    (byte) 4, -1, players[0].pixelX(), players[0].pixelY());
        }
        list[0].offsetY += 50;
        list[0].snapToGrid((byte) 24, (byte) 24);
        // below the bottom of the map: wrap back to the top
        if (list[0].tileY >= MapLoader.mapSize[1] + 10) {
            list[0].tileY = 0;
            list[0].slots[5]++;
        }
        // Once the boss is back at row 8 or below after a wrap, slots[19] is raised. Clearing
        // slots[5] makes this happen only once per wrap.
        if (list[0].tileY >= 8 && list[0].slots[5] > 0) {
            list[0].slots[19]++;
            list[0].slots[5] = 0;
        }
    }
    /**
     * Shows animation 2 as a one-shot. On the tick startTime + 10 it raises event 4, then waits on
     * later calls until roundState[4] becomes 1.
     */
    private void bossWaitTrigger(GameBoard[] list, int startTime) {
        setAnimation(list, 0, 5, 3, 2);
        if (list[0].slots[9] == startTime + 10) {
            startKeyChallenge(4);
        }
        if (roundState[4] == 1) {
            // Consuming the trigger sets the boss timer to 50, raises slots[19], sets
            // slots[24] to 3 and zeroes slots[9]. Zeroing slots[9] restarts the time base
            // that the startTime comparisons use.
            list[0].weakTimer = 50;
            roundState[4] = -1;
            list[0].slots[19]++;
            list[0].slots[24] = 3;
            list[0].slots[9] = 0;
        }
    }
    /**
     * Does nothing while player 0 is inactive (mode -1).
     */
    private void updatePlayer(byte[] solidTiles, byte surfaceKind) {
        if (players[0].mode != -1) {
            // entering a warp in the direction it faces
            for (int i = 0; i < warps.length; i++) {
                // A warp is taken when it is active, has a direction, its 24x24 box overlaps the
                // player's, and the player is pushing in the warp's direction. The loop does not
                // stop at the first match, so if several warps match, the last one's target is
                // kept.
                if (warps[i].mode != -1 && warps[i].direction != -1
                        && GameUtil.rectsIntersect(warps[i].pixelX(), warps[i].pixelY(), 24, 24, players[0].pixelX(),
                                players[0].pixelY(), 24, 24)
                        && warps[i].direction == players[0].direction) {
                    MapLoader.pendingMapId = warps[i].targetMap;
                    MapLoader.spawnArea = warps[i].targetEntry;
                    stageCounter[0] = 0;
                    stageCounter[10] = 15;
                    phaseStep = 0;
                    screenPhase[1] = PHASE_STATUS_PANEL;
                    state[0] = -1;
                    state[1] = 0;
                }
            }
            // In view mode 0, a new direction first turns the player in place. It resets
            // slots[4], runs one update with the final flag set to true, and returns so the
            // player gets no second update this frame.
            if (players[0].direction != players[0].faceDir && players[0].direction != -1
                    && MapLoader.areaType == 0) {
                players[0].faceDir = players[0].direction;
                players[0].slots[4] = 0;
                players[0].update(MapLoader.layerInfo, MapLoader.layerPixels, MapLoader.layerIndices, solidTiles,
                        surfaceKind, MapLoader.tileInfo, portalTable, MapLoader.mapSize, drawList, players, 0,
                        players, enemyPool, projectiles, bosses, enemies, hazards, damageNumbers, brokenTiles, 4,
                        true);
                return;
            }
            if (players[0].direction != -1) {
                // In view mode 1 only a reversal turns the player at once. Any other pushed
                // direction leaves the facing as it is and updates with the flag false.
                if (MapLoader.areaType == 1
                        && players[0].faceDir == GameUtil.toggleParity(players[0].direction)) {
                    players[0].slots[4] = 0;
                    players[0].faceDir = players[0].direction;
                }
                players[0].update(MapLoader.layerInfo, MapLoader.layerPixels, MapLoader.layerIndices, solidTiles,
                        surfaceKind, MapLoader.tileInfo, portalTable, MapLoader.mapSize, drawList, players, 0,
                        players, enemyPool, projectiles, bosses, enemies, hazards, damageNumbers, brokenTiles, 4,
                        false);
            }
        }
    }
    /**
     * The view mode chooses between two tables, each made of blocks of four entries indexed by
     * base + direction. The checks run in priority order: an explicit animation in slots[28],
     * then slots[16] differing from slots[6], then slots[15], then hurt, then
     * slots[4], then idle, then moving.
     */
    private void updatePlayerAnimations(Turret[] list) {
        short[] animTable;
        if (MapLoader.areaType == 1) {
            animTable = Turret.frameOffsets;
        } else {
            animTable = Turret.frameMap;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i].mode != -1) {
                if (list[i].slots[28] != -1) {
                    // The row index is slots[28] * 4 + direction, and the state comes from
                    // slots[29]. For example, slots[28] = 2 with direction 3 reads entry 11.
                    short animId = animTable[(list[i].slots[28] << 2) + list[i].faceDir];
                    setAnimation(list, i, 4, list[i].slots[29], animId);
                } else if (list[i].slots[16] != list[i].slots[6]) {
                    setAnimation(list, i, 4, 5, animTable[20 + list[i].faceDir]);
                    list[i].slots[4] = 0;
                } else if (list[i].slots[15] != 0) {
                    setAnimation(list, i, 4, 4, animTable[20 + list[i].faceDir]);
                } else if (list[i].cooldown > 0) {
                    setAnimation(list, i, 4, 8, animTable[12 + list[i].faceDir]);
                } else if (list[i].slots[4] != 0) {
                    // Only the value 1 picks a new animation; any other non-zero value keeps the
                    // current one.
                    if (list[i].slots[4] == 1) {
                        short animId;
                        if (list[i].holding != 0) {
                            animId = animTable[28 + list[i].faceDir];
                        } else {
                            animId = animTable[4 + list[i].faceDir];
                        }
                        setAnimation(list, i, 4, 3, animId);
                    }
                } else if (list[i].direction == -1) {
                    // No pushed direction selects block 24, played in state 0, which loops.
                    setAnimation(list, i, 4, 0, animTable[24 + list[i].faceDir]);
                } else {
                    short animId;
                    if (list[0].runState == 0) {
                        animId = animTable[0 + list[i].faceDir];
                    } else {
                        animId = animTable[16 + list[i].faceDir];
                    }
                    setAnimation(list, i, 4, 1, animId);
                }
            }
        }
    }
    private void nextStage() {
        introStage++;
        introFrame = 0;
    }
    /**
     * Only play-once sprites (mode 0) are checked, and only on their last frame.
     */
    private void checkSpriteEnd(Actor sprite, int index, int animId) {
        switch (sprite.playMode) {
            case 0:
                if (sprite.frameIndex == sprite.frameCount - 1) {
                    // The else-if lets only one stage step happen per call. Stage 0 moves to 1,
                    // and the stage 2 test is then skipped.
                    if (introStage == 0) {
                        nextStage();
                    } else if (introStage == 2) {
                        nextStage();
                    }
                    // A finished sprite whose animId equals the given one ends the sequence and
                    // overrides any step just taken.
                    if (animId == sprite.curAnim) {
                        introStage = -1;
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * Acts only when a play-once animation (mode 0) is on its last frame. Group 4 entries must be
     * Turret objects and group 7 entries must be Frame objects; otherwise the casts throw
     * ClassCastException.
     */
    private void checkAnimationEnd(Actor[] actors, int index, int group) {
        switch (actors[index].playMode) {
            case 0:
                if (actors[index].frameIndex == actors[index].frameCount - 1) {
                    if (group == 4) {
                        // For players, animations 24 and above clear the hurt state by setting
                        // cooldown to -1; all other player animations are left alone.
                        if (actors[index].curAnim >= 24) {
                            ((Turret) actors[index]).cooldown = -1;
                            return;
                        }
                        break;
                    }
                    if (group != 3 && group == 7) {
                        // When a kind 28 effect ends, it clears player 0's slots[15] and
                        // retires every effect whose animId lies between 23 and 49, inclusive.
                        if (((Frame) actors[index]).effectKind == 28) {
                            players[0].slots[15] = 0;
                            for (int i = 0; i < bullets.length; i++) {
                                if (bullets[i].curAnim >= 23 && bullets[i].curAnim <= 49) {
                                    bullets[i].mode = -1;
                                }
                            }
                        }
                        // While boss 0 is in subtype 1, a kind 5 effect ending animation 8 spawns a
                        // follow-up effect at the same pixel position.
                        if (bosses != null && bosses[0].subtype == 1 && actors[index].curAnim == 8
                                && ((Frame) actors[index]).effectKind == 5) {
                            ActorMover.spawnFx(bullets, 0, 0, actors[index].pixelX(), actors[index].pixelY(), 0,
                                    0, 0, 48, 0, 9, 0, 5, 0, 0, 5);
                        }
                        // Every finished group 7 effect is retired here, after any follow-up has
                        // been spawned.
                        actors[index].mode = -1;
                    }
                }
                break;
            default:
                break;
        }
    }
    // Switches an actor to a new state and picks the play mode of its animation for the given actor group.
    private static void setAnimation(Actor[] actors, int index, int group, int state, int animId) {
        // Frame and timer are reset only when the state really changes, so calling this every
        // frame does not restart the animation. An inactive actor keeps state -1, but the switch
        // below can still set its play mode and animId.
        if (actors[index].mode != state && actors[index].mode != -1) {
            actors[index].mode = (short) state;
            actors[index].frameIndex = 0;
            actors[index].frameTick = 0;
        }
        // Mode 0 is the play-once mode that the end checks watch. Groups 2, 7 and 8 change only
        // the play mode, never animId. A state not listed for a group leaves both the play mode
        // and animId as they were.
        outer: switch (group) {
            case 2:
                switch (state) {
                    case 1:
                        actors[index].playMode = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
            case 4:
                switch (state) {
                    case 0:
                    case 1:
                    case 2:
                    case 6:
                        actors[index].playMode = 1;
                        actors[index].curAnim = (short) animId;
                        break outer;
                    case 3:
                    case 5:
                        actors[index].playMode = 0;
                        actors[index].curAnim = (short) animId;
                        break outer;
                    case 4:
                        actors[index].playMode = 1;
                        actors[index].curAnim = (short) animId;
                        break outer;
                    case 7:
                        actors[index].playMode = 2;
                        actors[index].curAnim = (short) animId;
                        break outer;
                    case 8:
                        actors[index].playMode = 0;
                        actors[index].curAnim = (short) animId;
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (state) {
                    case 0:
                    case 1:
                        actors[index].playMode = 1;
                        actors[index].curAnim = (short) animId;
                        return;
                    case 3:
                    case 4:
                        actors[index].playMode = 0;
                        actors[index].curAnim = (short) animId;
                        return;
                    case 5:
                    case 6:
                        actors[index].playMode = 1;
                        actors[index].curAnim = (short) animId;
                        return;
                    case 7:
                        actors[index].playMode = 2;
                        actors[index].curAnim = (short) animId;
                        break;
                    default:
                        break;
                }
                break;
            // Both states of group 7 play once, so checkAnimationEnd retires the effect when it
            // ends.
            case 7:
                switch (state) {
                    case 0:
                        actors[index].playMode = 0;
                        break outer;
                    case 1:
                        actors[index].playMode = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                switch (state) {
                    case 0:
                        actors[index].playMode = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                switch (state) {
                    case 0:
                    case 1:
                        actors[index].playMode = 1;
                        actors[index].curAnim = (short) animId;
                        break outer;
                    case 3:
                        actors[index].playMode = 0;
                        actors[index].curAnim = (short) animId;
                        break outer;
                    case 7:
                        actors[index].playMode = 2;
                        actors[index].curAnim = (short) animId;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }
    // Reads the objects and warps of one map from a resource holding several maps.
    private void loadMapObjects(String fileName, int mapIndex) {
        try {
            // The leading "/" makes the name resolve from the root of the classpath.
            InputStream resourceAsStream = new Object().getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(fileName).toString());
            DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.readByte();
            // After a one-byte header, each map starts with a short giving its length, and that
            // length is used to skip whole maps. Map 2, for example, is reached by skipping two
            // such blocks.
            for (int i = 0; i < mapIndex; i++) {
                stream.skip(stream.readShort());
            }
            // This short is read and dropped; the next short is the object count.
            stream.readShort();
            mapObjects = new Monster[stream.readShort()];
            int[] typeCounts = new int[5];
            for (int i = 0; i < mapObjects.length; i++) {
                mapObjects[i] = new Monster();
                // Each object record holds an ignored short, a type byte, an ignored byte, the
                // tile x and tile y bytes, a short length followed by that many data bytes, and
                // then 4 trailing bytes that are skipped.
                stream.readShort();
                mapObjects[i].mode = 1;
                mapObjects[i].type = stream.readByte();
                stream.readByte();
                mapObjects[i].tileX = stream.readByte();
                mapObjects[i].tileY = stream.readByte();
                mapObjects[i].offsetX = 0;
                mapObjects[i].offsetY = 0;
                mapObjects[i].drawOffsetY = 24;
                short dataLength;
                byte[] data = new byte[dataLength = stream.readShort()];
                for (int j = 0; j < dataLength; j++) {
                    data[j] = stream.readByte();
                }
                // data[0] is always read, so every record needs at least one data byte. Types 6
                // and 9 read up to data[4], and type 25 reads data[2].
                mapObjects[i].groupIndex = data[0];
                switch (mapObjects[i].type) {
                    case 3:
                        mapObjects[i].faceDir = data[1];
                        // typeCounts[0] counts type 25, [1] type 3, [2] type 6, [3] type 9 and [4]
                        // type 23.
                        typeCounts[1]++;
                        break;
                    case 6:
                        mapObjects[i].pose = data[1];
                        mapObjects[i].tilesWide = data[2];
                        mapObjects[i].tilesHigh = data[3];
                        mapObjects[i].playMode = data[4];
                        typeCounts[2]++;
                        break;
                    case 9:
                        mapObjects[i].pose = data[1];
                        mapObjects[i].tilesWide = data[2];
                        mapObjects[i].tilesHigh = data[3];
                        mapObjects[i].playMode = data[4];
                        typeCounts[3]++;
                        break;
                    case 23:
                        typeCounts[4]++;
                        break;
                    case 25:
                        mapObjects[i].value = data[2];
                        typeCounts[0]++;
                        break;
                    default:
                        break;
                }
                stream.skip(4L);
            }
            townObjects = new Monster[typeCounts[0]];
            enemies = new Monster[typeCounts[3]];
            enemies = new Monster[100];
            hazards = new Monster[50];
            for (int i = 0; i < enemies.length; i++) {
                enemies[i] = new Monster();
            }
            for (int i = 0; i < hazards.length; i++) {
                hazards[i] = new Monster();
            }
            // Two bytes come between the object block and the warp count. Each warp record is 8
            // bytes long.
            stream.skip(2L);
            short warpCount = stream.readShort();
            warps = new TrackedActor[warpCount];
            for (int i = 0; i < warpCount; i++) {
                warps[i] = new TrackedActor();
                warps[i].mode = 0;
                warps[i].tileX = stream.readByte();
                warps[i].tileY = stream.readByte();
                warps[i].offsetX = 0;
                warps[i].offsetY = 0;
                // Direction is stored plus one in the file, so a 0 there becomes -1, which
                // updatePlayer treats as a warp that cannot be entered.
                warps[i].direction = (short) (stream.readByte() - 1);
                warps[i].curAnim = (short) (4 + warps[i].direction);
                warps[i].playMode = 1;
                // Directions 2 and 3 get a faster frame delay of 2 and depth 20; directions 0 and
                // 1 get delay 4 and depth 22.
                if (warps[i].direction >= 2) {
                    warps[i].frameDelay = 2;
                    warps[i].drawOffsetY = 20;
                } else {
                    warps[i].frameDelay = 4;
                    warps[i].drawOffsetY = 22;
                }
                warps[i].targetMap = stream.readByte();
                warps[i].targetEntry = stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readByte();
                warps[i].boxW = 24;
                warps[i].boxH = 24;
            }
            stream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    private void initMapObjects() {
        int targetCount = 0;
        int itemCount = 0;
        int objectCount = 0;
        for (int i = 0; i < mapObjects.length; i++) {
            switch (mapObjects[i].type) {
                case 3:
                    // Type 3 objects spawn a monster only in view mode 0, into the first free slot
                    // (mode -1). If no slot is free, the object is dropped.
                    if (MapLoader.areaType == 0) {
                        for (int j = 0; j < enemyPool.length; j++) {
                            if (enemyPool[j].mode == -1) {
                                enemyPool[j].spawn(mapObjects[i].groupIndex, mapObjects[i].tileX, mapObjects[i].tileY,
                                        mapObjects[i].faceDir, difficulty);
                                break;
                            }
                        }
                    }
                    break;
                case 6:
                    // Kinds are folded into a range-local animation: kind 2 stays 2, kind 7 gives
                    // 3, kind 15 gives 2, and kind 30 gives 5.
                    if (mapObjects[i].groupIndex < 4) {
                        mapObjects[i].curAnim = (short) mapObjects[i].groupIndex;
                    } else if (mapObjects[i].groupIndex < 13) {
                        mapObjects[i].curAnim = (short) (mapObjects[i].groupIndex - 4);
                    } else if (mapObjects[i].groupIndex < 25) {
                        mapObjects[i].curAnim = (short) (mapObjects[i].groupIndex - 13);
                    } else {
                        mapObjects[i].curAnim = (short) (mapObjects[i].groupIndex - 25);
                    }
                    // Pixel position is 24 times the target tile, so target tile 3 becomes 72.
                    // hitWidth and hitHeight remember this spot.
                    mapObjects[i].boxW = (short) (24 * mapObjects[i].tilesWide);
                    mapObjects[i].boxH = (short) (24 * mapObjects[i].tilesHigh);
                    mapObjects[i].hitWidth = mapObjects[i].boxW;
                    mapObjects[i].hitHeight = mapObjects[i].boxH;
                    mapObjects[i].direction = -1;
                    mapObjects[i].hitPoints = 100;
                    hazards[objectCount] = new Monster();
                    // The slot holds the very same instance as mapObjects[i], so later changes
                    // through either array are visible in both.
                    hazards[objectCount] = mapObjects[i];
                    hazards[objectCount].setup(-1, 0, 0, 0, 0);
                    objectCount++;
                    break;
                case 9:
                    // A negative kind maps straight to animation |kind| - 1, so -3 gives 2. Other
                    // kinds read the first column of Monster.typeTable.
                    if (mapObjects[i].groupIndex < 0) {
                        mapObjects[i].curAnim = (short) (GameUtil.absValue(mapObjects[i].groupIndex) - 1);
                    } else {
                        mapObjects[i].curAnim = Monster.typeTable[mapObjects[i].groupIndex][0];
                    }
                    mapObjects[i].boxW = (short) (24 * mapObjects[i].tilesWide);
                    mapObjects[i].boxH = (short) (24 * mapObjects[i].tilesHigh);
                    mapObjects[i].hitWidth = mapObjects[i].boxW;
                    mapObjects[i].hitHeight = mapObjects[i].boxH;
                    mapObjects[i].direction = -1;
                    // Direction alternates between 2 and 3 according to whether the object's index
                    // is even or odd.
                    mapObjects[i].faceDir = 2 + i % 2;
                    // Kinds 6 to 8 move at speed 1 and all others at speed 6.
                    if (mapObjects[i].groupIndex >= 6 && mapObjects[i].groupIndex <= 8) {
                        mapObjects[i].moveSpeed = 1;
                    } else {
                        mapObjects[i].moveSpeed = 6;
                    }
                    mapObjects[i].hitPoints = 1;
                    enemies[objectCount] = new Monster();
                    enemies[objectCount] = mapObjects[i];
                    enemies[objectCount].setup(-1, 0, 0, 0, 0);
                    objectCount++;
                    break;
                case 25:
                    mapObjects[i].curAnim = (short) mapObjects[i].groupIndex;
                    mapObjects[i].drawOffsetY = 24;
                    // Items fill from slot 0; townObjects was sized from the type 25 count in
                    // loadMapObjects, so the two counts must agree.
                    townObjects[itemCount] = new Monster();
                    townObjects[itemCount] = mapObjects[i];
                    itemCount++;
                    break;
                default:
                    break;
            }
            // This test must match the one in the second loop, or the row count and the filled
            // rows will disagree.
            if ((mapObjects[i].type == 9 || mapObjects[i].type == 6) && mapObjects[i].tilesWide != -1) {
                targetCount++;
            }
        }
        // rows: object index, tile index on the map, target tile x, target tile y
        portalTable = new short[targetCount][4];
        int row = 0;
        for (int i = 0; i < mapObjects.length; i++) {
            if ((mapObjects[i].type == 9 || mapObjects[i].type == 6) && mapObjects[i].tilesWide != -1) {
                portalTable[row][0] = (short) i;
                // The tile index is row-major, tileY * width + tileX. On a map 20 wide, tile (5,
                // 3) gives 65.
                portalTable[row][1] = (short) (mapObjects[i].tileY * MapLoader.mapSize[0] + mapObjects[i].tileX);
                portalTable[row][2] = (short) mapObjects[i].tilesWide;
                portalTable[row][3] = (short) mapObjects[i].tilesHigh;
                row++;
            }
        }
    }
    // Bubble sort of the draw list by its fourth column.
    private void sortDrawList() {
        // Sorts in ascending order. Rows are swapped only on a strictly greater key, so rows with
        // equal keys keep their relative order. Rows move by reference, and the cost grows with
        // the square of the list length.
        for (int i = 0; i < drawList.length; i++) {
            for (int j = 0; j < drawList.length - i - 1; j++) {
                if (drawList[j][3] > drawList[j + 1][3]) {
                    int[] entry = drawList[j];
                    drawList[j] = drawList[j + 1];
                    drawList[j + 1] = entry;
                }
            }
        }
    }

	/*
	 * Runs the level's event scripts: each call, every unfinished ScriptReader in frames reads its
	 * next op, and a large opcode switch either completes that op or leaves it waiting on a condition.
	 * Ops drive players[0], monsters, effects, crawlers and areas, which operand 0 selects by the
	 * codes 9, 3, 23, 4 and 0. Ops also stage and hand in missions, open dialogs by loading a layout
	 * into dialogs and pushing its index onto dialogStack, and queue map changes. Ops pass state to
	 * each other through fields such as questMarkers, inventory, mode, scriptControl and the mission
	 * staging fields, so a script must run ops 48, 47, 49 and 50 before op 33 builds a mission from
	 * them. When a script ends, a bit in doneFlags records it per map, so op 64 in another script can
	 * wait on it.
	 */
	/**
	 * Advances every unfinished script by one op per call, and does nothing while cooldown is
	 * positive or frames is null. A case completes its op by reaching the shared tail or by
	 * calling resetRepeat itself, or it waits by calling retry. Ops 1, 8, 9, 37 and 54 compare
	 * repeatCount with an operand and keep calling retry until the two are equal.
	 */
	private void runScripts() {
		if (scripts == null || deathTimer > 0) {
			return;
		}
		for (int idx = 0; idx < scripts.length; ++idx) {
			if (scripts[idx] != null && (scripts[idx].isEnd() == false)) {
				int done = 0;
				// readOp runs once per script before the loop, so any extra loop pass sees the
				// same opcode.
				scripts[idx].readOp();
				do {
					opHandled[0] = 0;
					// break step skips the shared "advance script" tail below
					step: {
					// Operands are byte arrays, so each operands[i][0] lies in -128 to 127. String
					// ops decode the whole array with readUtf16.
					switch (scripts[idx].opcode) {
					// Walks the player in direction operand 0 until repeatCount equals operand 1.
					case 54: 
						if (scripts[idx].repeatCount != scripts[idx].operands[1][0]) {
							players[0].direction = scripts[idx].operands[0][0];
							for (int idd = 0; idd < 5; ++idd) {
								moveKeyTimers[idd] = 0;
							}
							opHandled[0] = 1;
							scripts[idx].retry();
							break step;
						} 
						break;
					// Waits until players[0].playerLevel is at least operand 0.
					case 42: 
						if (players[0].playerLevel < scripts[idx].operands[0][0]) {
							scripts[idx].retry();
							opHandled[0] = 1;
							break step;
						} 
						break;
					// Passes only the first time it is reached on a given map seed: it sets that
					// seed's bit, and every later arrival finds the bit set and waits. Example:
					// seed 37 uses bit 5 (value 32) of visitedMaps[1].
					case 53: {
						int seedBit = 1 << (MapLoader.currentMapId % 32);
						if ((visitedMaps[MapLoader.currentMapId / 32] & seedBit) != 0) {
							scripts[idx].retry();
							opHandled[0] = 1;
							break step;
						} else {
							visitedMaps[MapLoader.currentMapId / 32] |= seedBit;
						}
						break;
					}
					case 48: // 设置任务名称、描述
						missionName = GameUtil.readUtf16(scripts[idx].operands[0]);
						missionDesc = GameUtil.readUtf16(scripts[idx].operands[1]);
						missionExp = Integer.parseInt(GameUtil.readUtf16(scripts[idx].operands[2]));
						break;

					case 47: // 设置任务级别、任务限时、任务奖励
						missionGroup = scripts[idx].operands[0][0];
						missionIndex = scripts[idx].operands[1][0];
						missionKind = scripts[idx].operands[2][0];
						missionTarget = scripts[idx].operands[3][0];
						missionOrigin = scripts[idx].operands[4][0];
						missionTime = scripts[idx].operands[5][0];
						missionReward = scripts[idx].operands[6][0];
						break;

					case 49:
						// Both values stay staged until op 33 copies them into a mission.
						rewardFactors = new int[2];
						rewardFactors[0] = scripts[idx].operands[0][0];
						rewardFactors[1] = scripts[idx].operands[1][0];
						break;

					case 50:
						// Takes operands 1 to 5; operand 0 is not read. This op completes itself
						// rather than going through the tail.
						missionGoal = new int[5];
						for(int idd = 0; idd < missionGoal.length; ++idd) {
							missionGoal[idd] = scripts[idx].operands[idd + 1][0];
						}
						
						opHandled[0] = 1;
						scripts[idx].resetRepeat();
						break step;

					case 51: { // 判断任务是否完成
						boolean found = false;
						// Only the first mission whose groupId is operand 0 and idInGroup is operand 1
						// is checked. Once it is complete, completed latches it, so later checks pass
						// even if isComplete no longer holds. No match, or an incomplete mission,
						// keeps the op waiting.
						for(int k = 0; k < missions.length; ++k){
							if(missions[k].groupId == scripts[idx].operands[0][0] && missions[k].idInGroup == scripts[idx].operands[1][0]){
								if(missions[k].isComplete() || missions[k].completed){
									found = true;
									missions[k].completed = true;
								}
								break;
							}
						}
						if(found == false){
							scripts[idx].retry();
							opHandled[0] = 1;
							break step;
						}
						break;
					}

					// Waits for contact plus a pending action. Operand 0 of 23 picks crawler
					// number operand 1; 9 picks the first monster whose spriteId is operand 1.
					// target stays 0 if nothing matches. computeCollisionSides gets both pixel
					// positions, the target's hit box values and 48; a sides[0] other than -1
					// counts as contact.
					case 46: {
						int target = 0;
						int[] sides = null;
						if(scripts[idx].operands[0][0] == 23){
							for(int temp = 0; temp < crawlers.length; ++temp){
								if(temp == scripts[idx].operands[1][0]){
									target = temp;
									break;
								}
							}
							sides = ActorMover.computeCollisionSides(players[0].pixelX(), players[0].pixelY(), crawlers[target].pixelX(), crawlers[target].pixelY(), crawlers[target].hitWidth, crawlers[target].boxH, 48);
						}else if(scripts[idx].operands[0][0] == 9){
							for(int temp = 0; temp < enemies.length; ++temp){
								if(enemies[temp].spriteId == scripts[idx].operands[1][0]){
									target = temp;
									break;
								}
							}
							sides = ActorMover.computeCollisionSides(players[0].pixelX(), players[0].pixelY(), enemies[target].pixelX(), enemies[target].pixelY(), enemies[target].hitWidth, enemies[target].boxH, 48);
						}
						boolean succ = false;
						if(sides[0] != -1) {
							if (scriptControl == 1) {
								enemies[target].variant = 0;
							} else {
								enemies[target].variant = 1;
							}							
							// Op 1 sets attackFlag to 1 while it waits. Consuming it here lets op
							// 46 pass only once per pending action.
							if (players[0].attackFlag == 1) {
								players[0].attackFlag = 0;								
								succ = true;
							}
					    } else {
							enemies[target].variant = 0;
						}
						if (succ) {
							enemies[target].variant = 0;
							break;
						}
						scripts[idx].retry();
						opHandled[0] = 1;
						break step;
					}
						
					// Countdown on waitCount. From -1 it loads operand 0; from -2 (set by op 12 when
					// no effect slot was free) it loads operand 0 plus 1; a positive value counts
					// down. With operand 3 starting from -1 it reads 3, 2, then 1: the first two
					// passes call reset and the third finishes.
					case 39: 
						if (scripts[idx].waitCount == -2) {
							scripts[idx].waitCount = (short) (scripts[idx].operands[0][0] + 1);
						} else if (scripts[idx].waitCount == -1) {
							scripts[idx].waitCount = scripts[idx].operands[0][0];
						} else { // >0
							scripts[idx].waitCount--;
						}
						
						if (scripts[idx].waitCount > 1) {
							scripts[idx].reset();
						} else {
							// done stops the doneFlags mark if the script ends during this same
							// call.
							done = 1;
							scripts[idx].waitCount = -1;
						}
						break;
					// Waits until script operand 0 is null or has ended. An index past the end of
					// frames completes at once through the shared tail.
					case 40: 
						if (scripts[idx].operands[0][0] >= scripts.length) {
							break;
						}	
						if (scripts[scripts[idx].operands[0][0]] == null || scripts[scripts[idx].operands[0][0]].isEnd()) {
							opHandled[0] = 1;
							scripts[idx].resetRepeat();
							break step;
						} else {
							scripts[idx].retry();
							opHandled[0] = 1;
							break step;
						}					
					case 41:
						// Waits until players[0] stands on tile operand 0, operand 1.
						if (players[0].tileX != scripts[idx].operands[0][0] || players[0].tileY != scripts[idx].operands[1][0]) {
							scripts[idx].retry();
							opHandled[0] = 1;
							break step;
						}
						
						break;	
					case 62: 
						areaTypeOverride = scripts[idx].operands[0][0];
						break;
					case 64: {
						// Waits until script operand 1 has ended on map operand 0, reading the bit
						// the end-of-script code sets. Example: map 1, script 33 tests bit 1 of
						// doneFlags[4].
						int doneBit = 1 << (scripts[idx].operands[1][0] % 32);
						if ((doneFlags[scripts[idx].operands[0][0] * 3 + (scripts[idx].operands[1][0] / 32)] & doneBit) == 0) {
							scripts[idx].retry();
							opHandled[0] = 1;
							break step;
						} 
						break;
					}
					case 1: 
						// Keeps players[0].attackFlag at 1 until repeatCount equals operand 0.
						if (scripts[idx].repeatCount != scripts[idx].operands[0][0]) {
							players[0].attackFlag = 1;
							opHandled[0] = 1;
							scripts[idx].retry();
							break step;
						} 
						break;
					// Ops 35 and 36 only complete.
					case 35: 
						opHandled[0] = 1;
						scripts[idx].resetRepeat(); 
						break step;
					case 36: 
						opHandled[0] = 1;
						scripts[idx].resetRepeat(); 
						break step;
					case 67: 
						// Claims the first questMarkers row whose [0] is -1 and stores the seed
						// there, cast to byte. The rest of the row comes from the first monster
						// whose spriteId is operand 0, whose moveSpeed also drops to 0. If no row
						// is free, nothing is recorded.
						for (int temp = 0; temp < questMarkers.length; ++temp) {
							if (questMarkers[temp][0] == -1) {
								questMarkers[temp][0] = (byte) MapLoader.currentMapId;		
								for(int ddd = 0; ddd < enemies.length; ++ddd){
									if(enemies[ddd].spriteId == scripts[idx].operands[0][0]){
									enemies[ddd].moveSpeed = 0;
									questMarkers[temp][1] = (short) enemies[ddd].pixelX();
									questMarkers[temp][2] = (short) enemies[ddd].pixelY();
									questMarkers[temp][3] = scripts[idx].operands[0][0];
									questMarkers[temp][4] = scripts[idx].operands[1][0];
									questMarkers[temp][5] = 0;					
									break;
									}
								}
								break;
							}
						}
						opHandled[0] = 1;
						scripts[idx].resetRepeat();
						break step;
					case 66: 
						// scriptControl changes which variant op 46 picks, and it stays set until some
						// script ends.
						scriptControl = 1;
						enemyAiPaused = 1;
						players[0].resetDirection();
						players[0].direction = -1;
						break;
					case 55: 
						// Calls panCameraTo with the target's pixel position, passing the type
						// code, the target index and 60. Type 9 finds the monster by spriteId, and
						// nothing is called when none has it; types 3, 23 and 4 use operand 1
						// directly as an index into enemyPool, crawlers and players.
						switch (scripts[idx].operands[0][0]) {
						case 9:
							int monsterIndex = -1;
							for (int ddd = 0; ddd < enemies.length; ++ddd) {
								if (enemies[ddd].spriteId == scripts[idx].operands[1][0]) {
									monsterIndex = ddd;
									break;
								}
							}
							if (monsterIndex != -1) panCameraTo(enemies[monsterIndex].pixelX(), enemies[monsterIndex].pixelY(), (int) scripts[idx].operands[0][0], monsterIndex, 60);
							break;
						case 3:
							panCameraTo(enemyPool[scripts[idx].operands[1][0]].pixelX(), enemyPool[scripts[idx].operands[1][0]].pixelY(), (int) scripts[idx].operands[0][0], (int) scripts[idx].operands[1][0], 60);							
							break;
						case 23:
							panCameraTo(crawlers[scripts[idx].operands[1][0]].pixelX(), crawlers[scripts[idx].operands[1][0]].pixelY(), (int) scripts[idx].operands[0][0], (int) scripts[idx].operands[1][0], 60);
							break;
						case 4:
							panCameraTo(players[scripts[idx].operands[1][0]].pixelX(), players[scripts[idx].operands[1][0]].pixelY(), (int) scripts[idx].operands[0][0], (int) scripts[idx].operands[1][0], 60);
							break;
						}					
						opHandled[0] = 1;
						scripts[idx].resetRepeat();						
						break step;
					case 57:
						// Sets mode to -1 on every actor of type operand 0; op 12 treats mode -1
						// as a free slot. For monsters, only those with groupIndex 0 or more are
						// changed.
						switch (scripts[idx].operands[0][0]) {
						case 9:
							for(int ddd = 0; ddd < enemies.length; ++ddd){
								if (enemies[ddd].groupIndex >= 0) {
									enemies[ddd].mode = -1;
								}
							}
							break;
						case 4:
							players[0].mode = -1;
							break;
						case 0:
							for(int ddd = 0; ddd < warps.length; ++ddd){
									warps[ddd].mode = -1;
							}
							break;
		
						case 3:
							for(int ddd = 0; ddd < enemyPool.length; ++ddd){
								enemyPool[ddd].mode = -1;
							}
							break;
						case 23:
							for(int ddd = 0; ddd < crawlers.length; ++ddd){
								crawlers[ddd].mode = -1;
							}
							break;
		
						}
						opHandled[0] = 1;
						scripts[idx].resetRepeat();						
						break step;
					case 56: 
						// Hands in the first mission whose groupId is operand 0 and idInGroup is operand
						// 1. The op completes even when no mission matches.
						routeState[3] = -1;
						routeState[0] = -1;
						for (int ddd = 0; ddd < missions.length; ++ddd) {
							if (missions[ddd].groupId == scripts[idx].operands[0][0]  && missions[ddd].idInGroup == scripts[idx].operands[1][0]) {
								if (missions[ddd].missionType == 2) {
									for (int k = 0; k < (inventory.length / 2); ++k) {
										if (inventory[k << 1] == missions[ddd].progress[0]) {
											inventory[(k << 1) + 1] = (byte) (inventory[(k << 1) + 1] - missions[ddd].progress[1]);
											if (inventory[(k << 1) + 1] <= 0) {
												inventory[k << 1] = -1;
											}
											break;
										}
									}
								}
								// Clears the questMarkers row that op 67 filled for this mission.
								for (int j = 0; j < questMarkers.length; ++j) {
									if (questMarkers[j][3] == missions[ddd].groupId && questMarkers[j][4] == missions[ddd].idInGroup) {										
										for (int h = 0; h < questMarkers[j].length; ++h) {
											questMarkers[j][h] = -1;
										}
										break;
									}
								}							
								// Adds gold to expProgress[0] only while players[0].playerLevel is below
								// 50. The Effect timers are then set to 30 and to the gold amount.
								if(players[0].playerLevel < 50) {
									expProgress[0] = expProgress[0] + missions[ddd].expReward;
									Effect.flashTimer = 30;
									Effect.expAmount = missions[ddd].expReward;
								}
								// players[0].coins grows by (rewardArgs[0] + 1) * 10 * rewardArgs[1].
								// With rewardArgs {2, 4} that adds 3 * 10 * 4 = 120, the same figure
								// written to label14 below.
								players[0].coins = ((missions[ddd].rewardArgs[0] + 1) * 10 * missions[ddd].rewardArgs[1]) + players[0].coins;
								// A mission with kind 1 goes to gainExperience and opens no
								// completion dialog.
								if (missions[ddd].mainLine == 1) {
									gainExperience(expProgress, 0, players[0].playerLevel);									
								} else {
									state[1] = 30;
									keyState.setState((byte) 0);
									dialogs[30] = UiManager.forCanvas(this).loadWidget("/missioncomplete.uid");
									dialogStack.push(new Integer(30));
									dialogs[30].find("label12").setText(missions[ddd].name);
									dialogs[30].find("label16").setText(missions[ddd].expReward + "");
									dialogs[30].find("label14").setText(((missions[ddd].rewardArgs[0] + 1) * 10 * missions[ddd].rewardArgs[1]) + "");
								}
								
								// reset runs only after every reward value above has been read
								// from the mission.
								missions[ddd].reset();
								break;
							}
						}								
						opHandled[0] = 1;
						scripts[idx].resetRepeat();
						
						break step;
					case 58: 
						// Waits until a mission with groupId operand 0 and idInGroup operand 1 exists.
						boolean missionExists = false;
						for (int ddd = 0; ddd < missions.length; ++ddd) {
							if (missions[ddd].groupId == scripts[idx].operands[0][0]  && missions[ddd].idInGroup == scripts[idx].operands[1][0]) {
								missionExists = true;
								break;
							}
						}
						
						if (missionExists == false) {
							scripts[idx].retry();
							opHandled[0] = 1;
							break step;
						}
						break;
					case 52: 
						// Waits for mapLoaded 1 and consumes it.
						if (mapLoaded == 1) {
							mapLoaded = 0;
						} else {
							scripts[idx].retry();
							opHandled[0] = 1;
							break step;
						}
						break;
					case 37: 
						// Waits for operand 0 * 10 repeats: operand 5 waits until repeatCount is
						// 50. Both branches skip the tail, and the finishing branch calls
						// resetRepeat itself.
						if ((scripts[idx].operands[0][0] * 10)  != scripts[idx].repeatCount) {
							scripts[idx].retry();
							opHandled[0] = 1;
						} else {
							opHandled[0] = 1;
							scripts[idx].resetRepeat();
						}
						break step;
					case 6: 
						// Places players[0] at operand 0, operand 1, with the fixed values 2 and
						// 12.
						int tx = scripts[idx].operands[0][0];
						int ty = scripts[idx].operands[1][0];
						players[0].init(tx, ty, 2, 12);
						break;			
					case 8:
						// Moves targets in direction operand 3 until repeatCount equals operand 4,
						// then sets their direction to -1. For enemyPool and crawlers, operands 1
						// and 2 form an inclusive range: 2 and 4 cover indices 2, 3 and 4.
						// Monsters are matched by spriteId, and moving enemies also get moveSpeed
						// 4.
						if(scripts[idx].repeatCount == scripts[idx].operands[4][0]){
							switch(scripts[idx].operands[0][0]){
								case 9:
									for (int ddd = 0; ddd < enemies.length; ++ddd) {
										if (enemies[ddd].spriteId == scripts[idx].operands[1][0]) {
											enemies[ddd].direction = -1;
										}
									}
									break;
								case 3:
									for (int ddd = scripts[idx].operands[1][0]; ddd <= scripts[idx].operands[2][0]; ++ddd) {										
										enemyPool[ddd].direction = -1;
									}
									break;							
								case 23:
									for (int ddd = scripts[idx].operands[1][0]; ddd <= scripts[idx].operands[2][0]; ++ddd) {										
										crawlers[ddd].direction = -1;
									}
									break;
							}
							opHandled[0] = 1;
							scripts[idx].resetRepeat();
							
						}else{
							switch(scripts[idx].operands[0][0]){
								case 9:
									for (int ddd = 0; ddd < enemies.length; ++ddd) {
										if (enemies[ddd].spriteId == scripts[idx].operands[1][0]) {
											enemies[ddd].direction = scripts[idx].operands[3][0];
										}
									}
									break;
								case 3:
									for (int ddd = scripts[idx].operands[1][0]; ddd <= scripts[idx].operands[2][0]; ++ddd) {										
										enemyPool[ddd].direction = scripts[idx].operands[3][0];
										enemyPool[ddd].moveSpeed = 4;
									}
									break;							
								case 23:
									for (int ddd = scripts[idx].operands[1][0]; ddd <= scripts[idx].operands[2][0]; ++ddd) {										
										crawlers[ddd].direction = scripts[idx].operands[3][0];
									}
									break;								
							}								
							opHandled[0] = 1;
							scripts[idx].retry();
						}
						break step;
					case 7: 
						// Shifts the player by operands 0 and 1, then calls snapToGrid with 24 and
						// 24.
						players[0].offsetX += scripts[idx].operands[0][0];
						players[0].offsetY += scripts[idx].operands[1][0];
						players[0].snapToGrid((byte) 24, (byte) 24);
						break;
					
					case 11: 
						// Sets slots 28 and 29 of every monster whose spriteId is operand 2 from
						// operands 0 and 1, and sets phase and state back to 0. Op 63 sets the
						// same pair to -1 and 0, and op 4 does op 11's job for the player.
						for (int ddd = 0; ddd < enemies.length; ++ddd) {
							if (enemies[ddd].spriteId == scripts[idx].operands[2][0]) {
								enemies[ddd].slots[28] = scripts[idx].operands[0][0];
								enemies[ddd].slots[29] = scripts[idx].operands[1][0];
								enemies[ddd].frameIndex = 0;
								enemies[ddd].frameTick = 0;
							}
						}
						opHandled[0] = 1;
						scripts[idx].resetRepeat();
						break step;
						
					case 63: 

						// Operand 0 of 4 indexes players by operand 1; operand 0 of 9 matches
						// monsters by spriteId.
						if (scripts[idx].operands[0][0] == 4) {
							players[scripts[idx].operands[1][0]].slots[28] = -1;
							players[scripts[idx].operands[1][0]].slots[29] = 0;
						} else if (scripts[idx].operands[0][0] == 9) {
							for (int ddd = 0; ddd < enemies.length; ++ddd) {
								if (enemies[ddd].spriteId == scripts[idx].operands[1][0]) {
									enemies[ddd].slots[28] = -1;
									enemies[ddd].slots[29] = 0;
								}
							}
						}
						opHandled[0] = 1;
						scripts[idx].resetRepeat();
						break step;
					
					case 4: 
						players[0].slots[28] = scripts[idx].operands[0][0];
						players[0].slots[29] = scripts[idx].operands[1][0];
						players[0].frameIndex = 0;
						players[0].frameTick = 0;
						break;
					
					case 15: 
						// Moves the single crawler or effect at index operand 1 by operands 2 and
						// 3.
						switch(scripts[idx].operands[0][0]){
						case 23:
							crawlers[scripts[idx].operands[1][0]].offsetX += scripts[idx].operands[2][0];
							crawlers[scripts[idx].operands[1][0]].offsetY += scripts[idx].operands[3][0];
							crawlers[scripts[idx].operands[1][0]].snapToGrid((byte) 24, (byte) 24);
							break;
						case 3:
							enemyPool[scripts[idx].operands[1][0]].offsetX += scripts[idx].operands[2][0];
							enemyPool[scripts[idx].operands[1][0]].offsetY += scripts[idx].operands[3][0];
							enemyPool[scripts[idx].operands[1][0]].snapToGrid((byte) 24, (byte) 24);
							break;
						}
						opHandled[0] = 1;
						scripts[idx].resetRepeat();						
						break step;
		
					case 13: 
						// Sets mode -1 on one crawler or effect by index, on all monsters with
						// spriteId operand 1, or on every area.
						switch(scripts[idx].operands[0][0]){
						case 23:
							crawlers[scripts[idx].operands[1][0]].mode = -1;
							break;
						case 3:
							enemyPool[scripts[idx].operands[1][0]].mode = -1;
							break;					
						case 9:
							for(int ddd = 0; ddd < enemies.length; ++ddd){
								if (enemies[ddd].spriteId == scripts[idx].operands[1][0]) {
									enemies[ddd].mode = -1;
								}
							}
							break;

						case 0:
							for(int ddd = 0; ddd < warps.length; ++ddd){
									warps[ddd].mode = -1;
							}
							break;
		
						}					
						opHandled[0] = 1;
						scripts[idx].resetRepeat();
						break step;		
					case 3: 
						players[0].faceDir = scripts[idx].operands[0][0];
						break;
					case 25: 
						// Decodes count operand arrays as strings and passes them, with this
						// script's index, to askChallenge.
						String[] choiceTexts = new String[scripts[idx].count];
						for (int ddd = 0; ddd < scripts[idx].count; ++ddd) {
							choiceTexts[ddd] = GameUtil.readUtf16(scripts[idx].operands[ddd]);
						}
						askChallenge(choiceTexts, idx);
						break;
					case 26: 
						// Jumps to the position readShort decodes from operand 0 (two bytes).
						scripts[idx].jumpTo(GameUtil.readShort(scripts[idx].operands[0]));
						break;
					case 17: 
						// Operands 1 and 2 land in swapped slots: panState[1] gets operand 2 and
						// panState[2] gets operand 1.
						panState[0] = scripts[idx].operands[0][0]; 
						panState[1] = scripts[idx].operands[2][0]; 
						panState[2] = scripts[idx].operands[1][0];
						panState[3] = 0;
						panState[4] = 1; 
						break;
					case 12: 
						// Spawns type operand 0 at operands 2 to 4. Operand 1 of -1 takes the
						// first slot whose mode is -1. Otherwise operand 1 is the effect or
						// crawler index, or for monsters the spriteId. Type 0 sets mode 1 on every
						// area in both forms.
						if (scripts[idx].operands[1][0] == -1) {
							switch (scripts[idx].operands[0][0]) {
							
							case 0:
								for(int ddd = 0; ddd < warps.length; ++ddd){
										warps[ddd].mode = 1;
								}
								break;
							
							case 3:
								boolean succ = false;
								for (int k = 0; k < enemyPool.length; ++k) {
									if (enemyPool[k].mode == -1) {
										enemyPool[k].spawn(spawnEnemyType, scripts[idx].operands[2][0], scripts[idx].operands[3][0], scripts[idx].operands[4][0], difficulty);										
										ActorMover.spawnFx(bullets, 0, 0, enemyPool[k].pixelX(), enemyPool[k].pixelY(), -12, 36, 0, 12, 0, 14, 0, 3, k, 0, 21);
										succ = true;
										break;
									}
								}												
								// If no effect slot is free, waitCount becomes -2 when idle, or
								// grows by one during an op 39 countdown. Either way, that
								// countdown runs one extra pass.
								if(succ == false){
									if(scripts[idx].waitCount == -1) {
										scripts[idx].waitCount = -2;
										break;
									} else if(scripts[idx].waitCount > 0){
										scripts[idx].waitCount++;
									}			
								}
								break;
							case 23:												
								for(int k = 0; k < crawlers.length; ++k){
									if(crawlers[k].mode == -1){
										crawlers[k].init(scripts[idx].operands[2][0], scripts[idx].operands[3][0], scripts[idx].operands[4][0], 0);
										break;
									}
								}
								break;		
							}					
						} else {
							switch (scripts[idx].operands[0][0]) {
							
							case 0:
								for(int ddd = 0; ddd < warps.length; ++ddd){
										warps[ddd].mode = 1;
								}
								break;
							
							case 3:
								// The indexed form always passes 3 where the free-slot form passes
								// spawnEnemyType.
								enemyPool[scripts[idx].operands[1][0]].spawn(3, scripts[idx].operands[2][0], scripts[idx].operands[3][0], scripts[idx].operands[4][0], difficulty);												
								break;
							case 9:case 23:												
								if (scripts[idx].operands[0][0] == 9) {
									// First looks for a monster with this spriteId whose active is
									// 0 and sets its active to -1. Only if none exists does it
									// call setup, with 6 as the last argument, on the first monster
									// whose mode is -1.
									boolean activated = false;
									for(int k = 0; k < enemies.length; ++k){
										if(enemies[k].spriteId == scripts[idx].operands[1][0] && enemies[k].active == 0){
											enemies[k].active = -1;
											activated = true;
											break;
										}
									}
									if(activated == false){
										for(int k = 0; k < enemies.length; ++k){
											if(enemies[k].mode == -1){
												enemies[k].setup(scripts[idx].operands[1][0], scripts[idx].operands[2][0], scripts[idx].operands[3][0], scripts[idx].operands[4][0], 6);
												break;
											}
										}
									}		
								} else {
									crawlers[scripts[idx].operands[1][0]].init(scripts[idx].operands[2][0], scripts[idx].operands[3][0], scripts[idx].operands[4][0], 0);
								} 
								break;		
							}
						}
						opHandled[0] = 1;
						scripts[idx].resetRepeat();
						
						break step;
					case 5: 
						// Sets the player's mode to -1.
						players[0].mode = -1;
						break;
					case 10: 
						// Sets faceDir from operand 3 on monsters matched by spriteId, or on an
						// inclusive index range of crawlers or enemyPool.
						switch(scripts[idx].operands[0][0]){
						
						case 9:
							for (int ddd = 0; ddd < enemies.length; ++ddd) {
								if (enemies[ddd].spriteId == scripts[idx].operands[1][0]) {
									enemies[ddd].faceDir = scripts[idx].operands[3][0];
								}
							}
							break;
						case 23:
							for (int ddd = scripts[idx].operands[1][0]; ddd <= scripts[idx].operands[2][0]; ++ddd) {										
								crawlers[ddd].faceDir = scripts[idx].operands[3][0];
							}
							break;							
						case 3:
							for (int ddd = scripts[idx].operands[1][0]; ddd <= scripts[idx].operands[2][0]; ++ddd) {										
								enemyPool[ddd].faceDir = scripts[idx].operands[3][0];
							}
							break;
						}
						opHandled[0] = 1;
						scripts[idx].resetRepeat();
						
						break step;
					case 9: 
						// Holds attackFlag at 1 on a range of crawlers or enemyPool until
						// repeatCount equals operand 3.
						if (scripts[idx].repeatCount != scripts[idx].operands[3][0]) {
							switch(scripts[idx].operands[0][0]){
								case 23:
									for (int ddd = scripts[idx].operands[1][0]; ddd <= scripts[idx].operands[2][0]; ++ddd) {										
										crawlers[ddd].attackFlag = 1;
									}
									break;						
								case 3:
									for (int ddd = scripts[idx].operands[1][0]; ddd <= scripts[idx].operands[2][0]; ++ddd) {										
										enemyPool[ddd].attackFlag = 1;
									}
									break;						
							}							
							opHandled[0] = 1;
							scripts[idx].retry();
							break step;
						} 
						break;
					case 59: 
						// Only operand 1 is read; operand 0 is ignored.
						spawnEnemyType = scripts[idx].operands[1][0];
						break;
					case 60: 
						// Walks the player in direction operand 2 until it stands on tile operand
						// 0, operand 1.
						if (players[0].tileX != scripts[idx].operands[0][0] || players[0].tileY != scripts[idx].operands[1][0]) {
							 
							players[0].direction = scripts[idx].operands[2][0];
							for (int indx = 0; indx < 5; ++indx) {
								moveKeyTimers[indx] = 0;
							}
							scripts[idx].retry();							
							opHandled[0] = 1;
							break step;
						}
						
						break;
					case 61: 
						// Drives each monster whose spriteId is operand 3 in direction operand 2
						// until it reaches tile operand 0, operand 1, then stops it with -1. If no
						// monster matches, the op completes.
						for (int ddd = 0; ddd < enemies.length; ++ddd) {
							if (enemies[ddd].spriteId == scripts[idx].operands[3][0]) {
								
								if (enemies[ddd].tileX == scripts[idx].operands[0][0] && enemies[ddd].tileY == scripts[idx].operands[1][0]) {
									opHandled[0] = 1;
									scripts[idx].resetRepeat();
									enemies[ddd].direction = -1;
								} else {	
									enemies[ddd].direction = scripts[idx].operands[2][0];
									scripts[idx].retry();
									opHandled[0] = 1;
								}
							}
						}						
						if (opHandled[0] == 0) break;
						break step;
					case 65: 
						pendingFlushes = 1;	
						break;
					case 18: 
						// Decodes two strings and passes them to showTalk.
						String speaker = GameUtil.readUtf16(scripts[idx].operands[0]);
						String talkText = GameUtil.readUtf16(scripts[idx].operands[1]);
						showTalk(speaker, talkText);
						break;
					
					case 68:
						// Operand 0 of 0 copies the three stores into the robot stores. Operand 1
						// of 1 deletes the robot stores and recreates them under the tmp names.
						if(scripts[idx].operands[0][0] == 0){
							copyRecord(eventStore, tmpEventStore);
							copyRecord(actorStore, tmpActorStore);
							copyRecord(missionStore, tmpMissionStore);
						}else if(scripts[idx].operands[0][0] == 1){
							tmpEventStore.deleteStore();
							tmpActorStore.deleteStore();
							tmpMissionStore.deleteStore();
							
							tmpEventStore = new RecordStoreHelper("tmpRobotEvent");
							tmpMissionStore = new RecordStoreHelper("tmpRobotMission");
							tmpActorStore = new RecordStoreHelper("tmpRobotActor");
						}
						break;
					
					case 19:
						// Sets state[1] to operand 0. For the listed states it loads a layout into
						// dialogs at that same index and queues the index; states 13 and 14 share
						// one layout. Any other value only changes state[1].
						state[1] = scripts[idx].operands[0][0];
						switch (state[1]) {
						case 15: 
							keyState.setState((byte) 0);
							dialogs[15] = UiManager.forCanvas(this).loadWidget("/upgradeask.uid");
							dialogStack.push(new Integer(15));
							break;
						case 14: 
							selectedSlot = 0;
							keyState.setState((byte) 0);
							dialogs[14] = UiManager.forCanvas(this).loadWidget("/buymain.uid");
							dialogStack.push(new Integer(14));
							break;
						case 13: 
							selectedSlot = 0;
							keyState.setState((byte) 0);
							dialogs[13] = UiManager.forCanvas(this).loadWidget("/buymain.uid");
							dialogStack.push(new Integer(13));
							break;
						case 27: 
							keyState.setState((byte) 0);
							dialogs[27] = UiManager.forCanvas(this).loadWidget("/healask.uid");
							dialogStack.push(new Integer(27));
							break;
						case 24: 
							// States 24, 28 and 26 also set refreshLists and give their layout
							// layoutMode 4.
							refreshLists = true;
							keyState.setState((byte) 0);
							dialogs[24] = UiManager.forCanvas(this).loadWidget("/purchase.uid");
							dialogStack.push(new Integer(24));
							dialogs[24].layoutMode = 4;
							break;
						case 28: 
							refreshLists = true;
							keyState.setState((byte) 0);
							dialogs[28] = UiManager.forCanvas(this).loadWidget("/sold.uid");
							dialogStack.push(new Integer(28));
							dialogs[28].layoutMode = 4;
							break;
						case 26: 
							selectedSlot = 0;
							refreshLists = true;
							keyState.setState((byte) 0);
							dialogs[26] = UiManager.forCanvas(this).loadWidget("/upgrade.uid");
							dialogStack.push(new Integer(26));
							dialogs[26].layoutMode = 4;
							break;
						}					
						opHandled[0] = 1;
						scripts[idx].resetRepeat();
						break step;
					
					case 28: 
						// Stores the type and item, then shows info for equipParts[currentPartType].
						currentPartType = scripts[idx].operands[0][0];
						currentItem = scripts[idx].operands[1][0];
						grantItem(equipParts[currentPartType]);
						break;
					
					case 33: {
						// Looks for a mission with groupId missionGroup and idInGroup missionIndex and
						// reuses it if found. Otherwise it fills the first slot whose groupId is -1
						// from the staging fields and plans a route; cost 5 also runs planPath
						// first. listFull stays true only when no slot is free, which shows the
						// full-list warning.
						boolean alreadyListed = false;
						for (int k = 0; k < missions.length; ++k) {
							if (missions[k].groupId == missionGroup && missions[k].idInGroup == missionIndex) {
								alreadyListed = true;
								selectedMission = k;
								break;
							}
						}
						boolean listFull = true;
						if (alreadyListed == false) {
							for (int k = 0; k < missions.length; ++k) {
								if (missions[k].groupId == -1) {
									missions[k].set(missionName, missionDesc, missionTarget, missionKind, missionGroup,missionIndex, missionOrigin, missionTime, missionReward,missionExp, rewardFactors, missionGoal);
									selectedMission = k;
									listFull = false;
									
									if (missions[k].missionType == 5) {
										planPath(MapLoader.currentMapId, missions[k]);
										planRoute(routeState, MapLoader.currentMapId, missions[k].goalMap, k);
									} else {
										planRoute(routeState, MapLoader.currentMapId, missions[k].goalMap, k);
									}
									break;
								}
							}
							// updateSlots runs after every attempt to add a mission, including
							// when the list is full.
							updateSlots();
						} else {
							listFull = false;
						}

						if (listFull) {
							state[1] = 32;
							returnState = 0;
							dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
							dialogStack.push(new Integer(32));
							dialogs[32].find("label6").setText("任务列表已满，");
							dialogs[32].find("label7").setText("请放弃一个任务！");
							scripts[idx].reset();
						} else if (missions[selectedMission].mainLine != 1) {
							keyState.setState((byte) 0);
							state[1] = 17;
							dialogs[22] = UiManager.forCanvas(this).loadWidget("/getmission.uid");
							dialogStack.push(new Integer(22));
						}
						opHandled[0] = 1;
						scripts[idx].resetRepeat();
						break step;
					}
					
					case 29:
						// Adds operand 1 units of material operand 0 + 6. itemNames uses the same
						// +6 offset, while PART_COLORS takes operand 0 directly. Example: operand
						// 0 of 2 adds item 8.
						addItem(scripts[idx].operands[0][0] + 6, scripts[idx].operands[1][0]);
						state[1] = 32; 
						returnState = 0;
						dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
						dialogStack.push(new Integer(32));
						dialogs[32].find("label6").setText("获得材料：");
						dialogs[32].find("label7").setColor(EquipPart.PART_COLORS[scripts[idx].operands[0][0]]);
						dialogs[32].find("label7").setText(AnimationData.itemNames[scripts[idx].operands[0][0] + 6] + " X" + scripts[idx].operands[1][0]);
						break;
					
					case 34:
						// Removes equipment as given by operands 0 and 1.
						removeEquipment(scripts[idx].operands[0][0], scripts[idx].operands[1][0]);						
						break;
					
					case 24: 
						// Decodes operand 0 and shows it through setMessage.
						String mess = GameUtil.readUtf16(scripts[idx].operands[0]);
						setMessage(mess);
						break;
					
					case 31: 
						
						// Ops 31, 30 and 32 only complete.
						opHandled[0] = 1;
						scripts[idx].resetRepeat();						
						break step;

					case 30: 
						
						opHandled[0] = 1;
						scripts[idx].resetRepeat();						
						break step;
					case 32: 
						opHandled[0] = 1;
						scripts[idx].resetRepeat();						
						break step;
					case 27:
						
						// Queues map operand 0 with three flags and restarts phaseStep and state.
						// Script 7 on seed 53 uses delay 38 and leaves stageCounter alone; every
						// other case writes stageCounter 0 and 10 and uses delay 21.
						MapLoader.pendingMapId = scripts[idx].operands[0][0];
						
						spawnTileX = scripts[idx].operands[1][0];
						spawnTileY = scripts[idx].operands[2][0];
						
						spawnDir = scripts[idx].operands[3][0];
						
						if(MapLoader.currentMapId == 53 && idx == 7) {
							phaseStep = 0;
							screenPhase[1] = PHASE_TRANSITION;
							state[0] = -1;
							state[1] = 0;
						} else {
							stageCounter[0] = 0;
							stageCounter[10] = 15;
							phaseStep = 0;
							screenPhase[1] = PHASE_STATUS_PANEL;
							state[0] = -1;
							state[1] = 0;
						}
						
						opHandled[0] = 1;
						scripts[idx].resetRepeat();	
						break step;
					
					default:
						// An unknown opcode skips the tail and leaves opHandled[0] at 0.
						break step;
					}
					// Shared completion for every case that ends with a plain break.
					opHandled[0] = 1;
					scripts[idx].resetRepeat();
					}
										
					// Checked after every op, waiting ones included. When the script has ended,
					// this clears finished and scriptControl and leaves its loop.
					if (scripts[idx].isEnd()) {
						continueOverlay = 0;
						scriptControl = 0;
						opHandled[0] = 1;
						if (done == 0) {
							// Example: script 40 ending on seed 2 sets bit 8 of doneFlags[7].
							int scriptBit = 1 << (idx % 32);
							doneFlags[MapLoader.currentMapId * 3 + (idx / 32)] |= scriptBit;
						}
						break;
					}
					
				} while (opHandled[0] == 0);
			}
		}		
	}

	/*
	 * Drives dialogs, mission progress, level-ups and save records for the player, all held on one
	 * canvas object. Entry methods set a screen code in state[1], load a dialog layout into the
	 * dialogs slot with that code and push the same code onto dialogStack, then fill the dialog's named
	 * widgets. updateMissions advances every active mission once per call, and completing one can trigger
	 * updateSlots and planRoute. readSave and writeSave share one byte layout in record 1, so a field
	 * added to one must be added to the other at the same offset.
	 */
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
	private void panCameraTo(int x, int y, int actorType, int actorIndex,
			int spare) {
		panState[0] = (short) x;
		panState[1] = (short) y;
		// Integer division turns the distance from the offset attribute point into a step count of
		// at least 1, e.g. a distance of 150 gives 150 / 60 + 1 = 3.
		panState[2] = (short) (GameUtil.distance(x, y, viewport[0][0] + 120,
				viewport[0][1] + 160) / 60 + 1);
		panState[3] = 0;
		panState[4] = 0;
		ActorMover.spawnOffset[0] = actorType;
		ActorMover.spawnOffset[1] = actorIndex;
	}
	private void startKeyChallenge(int stepLimit) {
		state[1] = 12;
		// Picks a random index from 0 to 9 by way of GameUtil.randomUpTo; the same value is passed
		// to the spawned projectile.
		roundState[0] = (byte) GameUtil.randomUpTo(players[0].pixelY(), 9);
		roundState[1] = 0;
		roundState[2] = (byte) stepLimit;
		roundState[3] = -1;
		roundState[4] = -1;
		roundState[5] = 0;
		roundState[6] = 3;
		ActorMover.spawnNumber(promptNumbers, 0, 0, 120, 160, 0, 0, 1, 20, 1, 0,
				0, 20, roundState[0], -1);
		keyState.setState((byte) 1);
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
				e1.printStackTrace();
				return;
			}
		}
		this.message = msg;
		return;
	}
	private void showTalk(String name, String speech) {
		screenShake = 0;
		state[1] = 5;
		dialogs[5] = unnamed.UiManager.forCanvas(this).loadWidget("/talk.uid");
		dialogStack.push(new Integer(5));
		speechText[0] = name;
		speechText[1] = speech;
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
		speakerPortrait[0] = portrait;
		speakerPortrait[1] = variant;
		if (speakerPortrait[0] != -1) {
			try {
				// Builds a path such as "/portrait/3". If loading fails, background still holds
				// the previous image, and that image is what gets placed.
				portraitImage = Image.createImage(new StringBuffer(
						"/portrait/").append(speakerPortrait[0]).toString());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			String[] portraitLabels = { "label0", "label1" };
			dialogs[5].find(portraitLabels[speakerPortrait[1]])
					.setImage(portraitImage);
		}
		dialogs[5].find("label3").setText(speechText[0]);
		dialogs[5].find("textbox0").setText(speechText[1]);
		talkScroll[1] = -1;
		// Remembers the caret and the text box limit so input handling can work within the box;
		// the cursor starts on the last allowed position.
		talkScroll[3] = (short) dialogs[5].find("textbox0").lineCount;
		talkScroll[4] = (short) ((unnamed.TextBox) dialogs[5]
				.find("textbox0")).getVisibleLines();
		dialogs[5].find("textbox0").cursor = (byte) (talkScroll[4] - 1);
		// The player, enemyPool and crawlers are reset while the dialog is up; null slots in the
		// arrays are skipped.
		players[0].resetDirection();
		for (int index = 0; index < enemyPool.length; index++) {
			if (enemyPool[index] != null) {
				enemyPool[index].resetDirection();
			}
		}
		for (int index = 0; index < crawlers.length; index++) {
			if (crawlers[index] != null) {
				crawlers[index].resetDirection();
			}
		}
	}
	private void askChallenge(String[] choices, int scriptIndex) {
		state[1] = 10;
		this.options = new String[choices.length];
		// choices must hold at least two entries, because button0 and button1 read indices 0 and
		// 1.
		this.options = choices;
		choiceScript = scriptIndex;
		players[0].resetDirection();
		keyState.setState((byte) 0);
		dialogs[10] = unnamed.UiManager.forCanvas(this).loadWidget("/soldask.uid");
		dialogStack.push(new Integer(10));
		dialogs[10].find("label10")
				.setText(new StringBuffer()
						.append("\u6311\u6218\u5173\u4e3b(\u96be\u5ea6\uff1a")
						.append(
								MapLoader.currentMapId == 45 ? (int) bossDifficulty[0]
										: (int) bossDifficulty[1]).append(
								")\uff1f").toString());
		dialogs[10].find("button0").setText(this.options[0]);
		dialogs[10].find("button1").setText(this.options[1]);
	}
	private void updateMissions() {
		// While the cooldown runs, no mission advances.
		if (deathTimer > 0) {
			return;
		}
		for (int unit = 0; unit < missions.length; unit++) {
			// A groupId of -1 marks an empty mission slot; finished missions are frozen.
			if (missions[unit].groupId != -1 && !missions[unit].completed) {
				switch (missions[unit].missionType) {
				case 0:
					// progress[2] still holds the map recorded on the previous call, because it is
					// updated only after this check. Being within one tile means both axes are
					// inside a 3 by 3 box, e.g. a target of (5, 7) is reached from (6, 8).
					if (missions[unit].progress[2] == missions[unit].goals[2]) {
						targetMarker[0] = missions[unit].goals[0];
						targetMarker[1] = missions[unit].goals[1];
						targetMarker[2] = missions[unit].goals[2];
						if (missions[unit].goals[0] <= players[0].tileX + 1
								&& missions[unit].goals[0] >= players[0].tileX - 1
								&& missions[unit].goals[1] <= players[0].tileY + 1
								&& missions[unit].goals[1] >= players[0].tileY - 1) {
							missions[unit].progress[0] = missions[unit].goals[0];
							missions[unit].progress[1] = missions[unit].goals[1];
							targetMarker[0] = -1;
							targetMarker[1] = -1;
							targetMarker[2] = -1;
						}
					}
					missions[unit].progress[2] = MapLoader.currentMapId;
					break;
				case 1:
					// The target id is copied into progress[0] and the count in progress[1] is
					// capped at the goal.
					missions[unit].progress[0] = missions[unit].goals[0];
					if (missions[unit].progress[1] > missions[unit].goals[1]) {
						missions[unit].progress[1] = missions[unit].goals[1];
					}
					break;
				case 2:
					missions[unit].progress[0] = missions[unit].goals[0];
					// inventory holds (id, count) pairs
					for (int j = 0; j < inventory.length / 2; j++) {
						// Only the first pair whose id matches is used; with no match, progress[1]
						// keeps its old value before being capped.
						if (inventory[j << 1] == missions[unit].progress[0]) {
							missions[unit].progress[1] = inventory[(j << 1) + 1];
							break;
						}
					}
					if (missions[unit].progress[1] >= missions[unit].goals[1]) {
						missions[unit].progress[1] = missions[unit].goals[1];
					}
					break;
				case 3:
					missions[unit].progress[0] = missions[unit].goals[0];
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
						if (hits[0] != -1 && players[0].attackFlag == 1) {
							players[0].attackFlag = 0;
							hit = 1;
						}
						if (hit != 0) {
							missions[unit].progress[1] = missions[unit].goals[1];
						}
					}
					break;
				case 4:
					int[] progress;
					int index;
					int value;
					// progress[1] counts up to goals[1], then wraps to 0 while progress[0] goes
					// up by one, until progress[0] also equals goals[0]. For goals = (2, 3)
					// the pairs run (0,0), (0,1), (0,2), (0,3), (1,0) and end at (2,3).
					if (missions[unit].progress[1] == missions[unit].goals[1]) {
						if (missions[unit].goals[0] != missions[unit].progress[0]) {
							missions[unit].progress[1] = 0;
							progress = missions[unit].progress;
							index = 0;
							value = progress[index] + 1;
							progress[index] = value;
						}
					} else {
						progress = missions[unit].progress;
						index = 1;
						value = missions[unit].progress[1] < missions[unit].goals[1] ? missions[unit].progress[1] + 1
								: missions[unit].progress[1];
						progress[index] = value;
					}
					if (!missions[unit].isComplete()
							&& missions[unit].goalMap == MapLoader.currentMapId) {
						// On the mission's own map, every area's mode is set to -1 on each
						// call until the mission completes.
						for (int area = 0; area < warps.length; area++) {
							warps[area].mode = -1;
						}
					}
					break;
				case 5:
					// Tracks the first bouncer's tile and the current map, so escorts[0] must
					// exist.
					missions[unit].progress[0] = escorts[0].tileX;
					missions[unit].progress[1] = escorts[0].tileY;
					missions[unit].progress[2] = MapLoader.currentMapId;
					break;
				case 6:
					missions[unit].progress[0] = missions[unit].goals[0];
					if (missions[unit].progress[1] > missions[unit].goals[1]) {
						missions[unit].progress[1] = missions[unit].goals[1];
					}
					break;
				}
				if (missions[unit].isComplete()) {
					// A groupId of 127 makes the mission repeatable: it is reset instead of
					// finished, and it stops being the routed mission.
					if (missions[unit].groupId == 127) {
						if (unit == routeState[3]) {
							routeState[3] = -1;
						}
						missions[unit].reset();
					} else {
						missions[unit].completed = true;
						updateSlots();
						if (unit == routeState[3]) {
							// When the mission just finished is the routed one, a new route is
							// planned from the current map using that mission's range.
							planRoute(routeState, MapLoader.currentMapId,
									missions[routeState[3]].giverMap,
									routeState[3]);
						}
					}
				}
			}
		}
	}
	// Levels up while the experience reaches the threshold, then shows the
	// level-up dialog once.
	private void gainExperience(int[] expPair, int depth, int previousLevel) {
		// expPair[0] is the current experience and expPair[1] is the threshold; the surplus
		// carries over, so one call can raise several levels through the recursion.
		if (expPair[0] >= expPair[1]) {
			int i;
			expPair[0] -= expPair[1];
			// Each row gives the fixed attack gain, the attack random range, the fixed defense
			// gain and the defense random range for ten levels. kind / 10 selects the row, so kind
			// must be below 50 before a level-up.
			int[][] tierTable = { { 10, 10, 10, 5 }, { 20, 10, 15, 10 },
					{ 40, 10, 30, 15 }, { 70, 10, 60, 15 }, { 95, 5, 80, 15 } };
			i = this.players[0].playerLevel / 10;
			this.players[0].hitPoints = this.players[0].maxHitPoints
					+ tierTable[i][0]
					+ GameUtil.randomUpTo(this.players[0].hitPoints,
							tierTable[i][1]);
			this.players[0].maxHitPoints = this.players[0].hitPoints;
			this.players[0].mana = this.players[0].maxMana
					+ tierTable[i][2]
					+ GameUtil.randomUpTo(this.players[0].mana,
							tierTable[i][3]);
			this.players[0].maxMana = this.players[0].mana;
			this.players[0].atkPower++;
			this.players[0].armor++;
			players[0].playerLevel++;
			// Sets the next threshold by level band, e.g. reaching level 12 gives 13 * 12 * 7 =
			// 1092. Below 10 the formula equals 50 * (kind + 2), e.g. 250 at level 3.
			if (players[0].playerLevel >= 40) {
				expPair[1] = (players[0].playerLevel + 2) * (players[0].playerLevel + 1) * 11;
			} else if (players[0].playerLevel < 40 && players[0].playerLevel >= 30) {
				expPair[1] = (players[0].playerLevel + 2) * (players[0].playerLevel - 1) * 10;
			} else if (players[0].playerLevel < 30 && players[0].playerLevel >= 20) {
				expPair[1] = (players[0].playerLevel + 1) * (players[0].playerLevel - 1) * 9;
			} else if (players[0].playerLevel < 20 && players[0].playerLevel >= 10) {
				expPair[1] = (players[0].playerLevel + 1) * players[0].playerLevel * 7;
			} else if (players[0].playerLevel < 10 && players[0].playerLevel >= 0) {
				expPair[1] = 50 * (players[0].playerLevel + 2) * players[0].playerLevel
						/ players[0].playerLevel;
			}
			gainExperience(expPair, depth + 1, previousLevel);
		} else if (depth != 0) {
			this.oldLevel = previousLevel;
			state[1] = 34;
			keyState.setState((byte) 0);
			dialogs[8] = unnamed.UiManager.forCanvas(this).loadWidget("/levelup.uid");
			dialogStack.push(new Integer(8));
			dialogs[8].find("label14").setText(
					new StringBuffer().append("").append(this.oldLevel)
							.toString());
			dialogs[8].find("label15").setText(
					new StringBuffer().append("").append(players[0].playerLevel)
							.toString());
			dialogs[8].find("label18").setText(
					new StringBuffer().append("")
							.append(players[0].getTotalMaxHp()).toString());
			dialogs[8].find("label23").setText(
					new StringBuffer().append("")
							.append(players[0].getTotalMaxMana()).toString());
			dialogs[8].find("label27").setText(
					new StringBuffer().append("")
							.append(players[0].getTotalAtk()).toString());
			dialogs[8].find("label31").setText(
					new StringBuffer().append("")
							.append(players[0].getTotalArmor()).toString());
			dialogs[8].find("label20").setText(
					new StringBuffer()
							.append("")
							.append(
									players[0].calcMaxHp(equipParts, equippedParts,
											equippedLevels, 1)).toString());
			dialogs[8].find("label25").setText(
					new StringBuffer()
							.append("")
							.append(
									players[0].calcMaxMana(equipParts, equippedParts,
											equippedLevels, 1)).toString());
			dialogs[8].find("label29").setText(
					new StringBuffer()
							.append("")
							.append(
									players[0].calcAtk(equipParts, equippedParts,
											equippedLevels, 1)).toString());
			dialogs[8].find("label33").setText(
					new StringBuffer()
							.append("")
							.append(
									players[0].calcArmor(equipParts, equippedParts,
											equippedLevels, 1)).toString());
			// Current attack and defense are reset to the full totals shown in the dialog.
			players[0].hitPoints = players[0].getTotalMaxHp();
			players[0].mana = players[0].getTotalMaxMana();
			ActorMover
					.spawnFx(bullets, 0, 0, players[0].pixelX(),
							players[0].pixelY(), -12, 36, 0, 12, 0, 15, 0, 4, 0,
							0, 21);
			players[0].freezeTimer = 20;
			return;
		}
	}
	private void writeInts(RecordStoreHelper store, int[] values) {
		// Four bytes per int, copied at index * 4.
		byte[] bytes = new byte[values.length << 2];
		for (int index = 0; index < values.length; index++) {
			byte[] chunk = GameUtil.intToBytes(values[index]);
			System.arraycopy(chunk, 0, bytes, index << 2, chunk.length);
		}
		if (store.getRecordCount() == 0) {
			store.addRecord(bytes, 0, bytes.length);
		} else {
			saveRecord(store, 1, bytes);
		}
	}
	private void readDoneFlags(RecordStoreHelper store) {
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
		this.saveData = new byte[store.getRecord(1).length];
		System.arraycopy(store.getRecord(1), 0, this.saveData, 0,
				this.saveData.length);
		int pos = 0;
		// The five header bytes go to the current map, mode, spawnTileX, spawnTileY and spawnDir in that
		// order, matching the map, counter, tile x, tile y and facing that writeSave stores.
		MapLoader.currentMapId = this.saveData[0];
		pos++;
		int pos2 = pos + 1;
		this.areaTypeOverride = this.saveData[1];
		pos = pos2 + 1;
		this.spawnTileX = this.saveData[pos2];
		pos2 = pos + 1;
		this.spawnTileY = this.saveData[pos];
		pos = pos2 + 1;
		this.spawnDir = this.saveData[pos2];
		this.pendingStats = new int[this.defaultStats.length];
		// The nine ints start at byte 5 and are loaded into defaultStats, with a copy kept in
		// pendingStats.
		for (int j = 0; j < this.defaultStats.length; j++) {
			byte[] dst = new byte[4];
			System.arraycopy(this.saveData, pos, dst, 0, dst.length);
			this.defaultStats[j] = GameUtil.readInt(dst);
			this.pendingStats[j] = this.defaultStats[j];
			pos += 4;
		}
		System.arraycopy(this.saveData, pos, this.inventory, 0,
				this.inventory.length);
		int end = pos + this.inventory.length;
		for (int k2 = 0; k2 < this.equipTable.length; k2++) {
			int pos3 = end;
			pos2 = pos3 + 1;
			byte count = this.saveData[pos3];
			end = pos2;
			// Each equipment row is rebuilt from its stored count, so rows loaded from a save can
			// differ in length from the defaults.
			this.equipTable[k2] = new byte[count * 5];
			System.arraycopy(this.saveData, end, this.equipTable[k2], 0,
					count * 5);
			end += count * 5;
		}
		System.arraycopy(this.saveData, end, this.bossDifficulty, 0,
				this.bossDifficulty.length);
	}
	private static void writeInt(int value, byte[] bytes, int offset) {
		byte[] chunk = GameUtil.intToBytes(value);
		System.arraycopy(chunk, 0, bytes, offset, chunk.length);
	}
	private void writeSave(RecordStoreHelper store) {
		byte[] bytes = new byte[1000];
		bytes[0] = (byte) MapLoader.currentMapId;
		bytes[1] = (byte) MapLoader.areaType;
		bytes[2] = (byte) players[0].tileX;
		bytes[3] = (byte) players[0].tileY;
		bytes[4] = (byte) players[0].faceDir;
		int offset = 5;
		writeInt(players[0].hitPoints, bytes, offset);
		writeInt(players[0].maxHitPoints, bytes, offset += 4);
		writeInt(players[0].mana, bytes, offset += 4);
		writeInt(players[0].maxMana, bytes, offset += 4);
		writeInt(players[0].atkPower, bytes, offset += 4);
		writeInt(players[0].armor, bytes, offset += 4);
		writeInt(players[0].playerLevel, bytes, offset += 4);
		writeInt(expProgress[0], bytes, offset += 4);
		writeInt(players[0].coins, bytes, offset += 4);
		System.arraycopy(inventory, 0, bytes, offset += 4,
				inventory.length);
		offset += inventory.length;
		for (int idx = 0; idx < equipTable.length; idx++) {
			bytes[offset] = (byte) (equipTable[idx].length / 5);
			offset++;
			System.arraycopy(equipTable[idx], 0, bytes, offset,
					equipTable[idx].length);
			offset += equipTable[idx].length;
		}
		int end = offset;
		System.arraycopy(bossDifficulty, 0, bytes, offset,
				bossDifficulty.length);
		end += bossDifficulty.length;
		// Only the used prefix is kept, in saveData, which is also what readSave fills.
		saveData = new byte[end];
		System.arraycopy(bytes, 0, saveData, 0, end);
		if (store.getRecordCount() == 0) {
			store.addRecord(saveData, 0, saveData.length);
		} else {
			saveRecord(store, 1, saveData);
		}
	}

	/*
	 * Keeps a game screen's mission list and equipment dialogs. serializeTasks packs an array of
	 * SpellInfo tasks into one length-prefixed byte blob and saves it through a RecordStoreHelper, and
	 * loadTasks parses that same layout back into missions. The dialog methods all share state,
	 * returnState, dialogs and dialogStack in the same way: each loads a widget into a fixed dialogs
	 * slot, stores that slot in state[1], sets returnState, pushes the slot number onto dialogStack and
	 * then fills in labels. fillRows draws a scrolling list window around selectedSlot, and
	 * removeEquipment keeps equipTable and equipIds in step.
	 */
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
      body[n++] = spellInfo.goalMap;
      final byte[] missionTypeSize = GameUtil.shortToBytes((short)1);
      System.arraycopy(missionTypeSize, 0, body, n, missionTypeSize.length);
      n += missionTypeSize.length;
      body[n++] = spellInfo.missionType;
      final byte[] groupIdSize = GameUtil.shortToBytes((short)1);
      System.arraycopy(groupIdSize, 0, body, n, groupIdSize.length);
      n += groupIdSize.length;
      body[n++] = spellInfo.groupId;
      final byte[] idInGroupSize = GameUtil.shortToBytes((short)1);
      System.arraycopy(idInGroupSize, 0, body, n, idInGroupSize.length);
      n += idInGroupSize.length;
      body[n++] = spellInfo.idInGroup;
      final byte[] rangeSize = GameUtil.shortToBytes((short)1);
      System.arraycopy(rangeSize, 0, body, n, rangeSize.length);
      n += rangeSize.length;
      body[n++] = spellInfo.giverMap;
      final byte[] flagBitSize = GameUtil.shortToBytes((short)1);
      System.arraycopy(flagBitSize, 0, body, n, flagBitSize.length);
      n += flagBitSize.length;
      body[n++] = spellInfo.flagBit;
      final byte[] kindSize = GameUtil.shortToBytes((short)1);
      System.arraycopy(kindSize, 0, body, n, kindSize.length);
      n += kindSize.length;
      body[n++] = spellInfo.mainLine;
      final byte[] dirtySize = GameUtil.shortToBytes((short)1);
      System.arraycopy(dirtySize, 0, body, n, dirtySize.length);
      n += dirtySize.length;
      // The boolean is stored as a byte, 1 for true and 0 for false.
      if (spellInfo.completed) {
        body[n++] = 1;
      }
      else {
        body[n++] = 0;
      }
      final byte[] countSize = GameUtil.shortToBytes((short)4);
      System.arraycopy(countSize, 0, body, n, countSize.length);
      n += countSize.length;
      final byte[] countBytes = GameUtil.intToBytes(spellInfo.expReward);
      System.arraycopy(countBytes, 0, body, n, countBytes.length);
      n += countBytes.length;
      // The size is given in bytes, four per int, so three params write 12; loadTasks divides by 4
      // to get the count back.
      final byte[] paramsASize = GameUtil.shortToBytes((short)(4 * spellInfo.rewardArgs.length));
      System.arraycopy(paramsASize, 0, body, n, paramsASize.length);
      n += paramsASize.length;
      for (int j = 0; j < spellInfo.rewardArgs.length; ++j) {
        final byte[] valueBytes = GameUtil.intToBytes(spellInfo.rewardArgs[j]);
        System.arraycopy(valueBytes, 0, body, n, valueBytes.length);
        n += valueBytes.length;
      }
      final byte[] paramsBSize = GameUtil.shortToBytes((short)(4 * spellInfo.goals.length));
      System.arraycopy(paramsBSize, 0, body, n, paramsBSize.length);
      n += paramsBSize.length;
      for (int k = 0; k < spellInfo.goals.length; ++k) {
        final byte[] valueBytes = GameUtil.intToBytes(spellInfo.goals[k]);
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
      final SpellInfo task = this.missions[i];
      final ByteArrayInputStream in = new ByteArrayInputStream(record);
      final DataInputStream dataInputStream = new DataInputStream(in);
      try {
        final byte[] nameBytes = new byte[dataInputStream.readShort()];
        dataInputStream.read(nameBytes);
        task.name = GameUtil.readUtf16(nameBytes);
        final byte[] descriptionBytes = new byte[dataInputStream.readShort()];
        dataInputStream.read(descriptionBytes);
        task.description = GameUtil.readUtf16(descriptionBytes);
        // The size prefixes of the one-byte fields are skipped without being checked, so the field
        // order must match serializeTasks exactly.
        dataInputStream.readShort();
        task.goalMap = dataInputStream.readByte();
        dataInputStream.readShort();
        task.missionType = dataInputStream.readByte();
        dataInputStream.readShort();
        task.groupId = dataInputStream.readByte();
        dataInputStream.readShort();
        task.idInGroup = dataInputStream.readByte();
        dataInputStream.readShort();
        task.giverMap = dataInputStream.readByte();
        dataInputStream.readShort();
        task.flagBit = dataInputStream.readByte();
        dataInputStream.readShort();
        task.mainLine = dataInputStream.readByte();
        dataInputStream.readShort();
        // Only 0 and 1 set completed; any other byte leaves whatever the new SpellInfo already
        // holds.
        final byte flag = dataInputStream.readByte();
        if (flag == 0) {
          task.completed = false;
        }
        else if (flag == 1) {
          task.completed = true;
        }
        final byte[] countBytes = new byte[dataInputStream.readShort()];
        dataInputStream.read(countBytes);
        task.expReward = GameUtil.readInt(countBytes);
        // The stored size is in bytes, so dividing by 4 gives the number of ints to read.
        task.rewardArgs = new int[dataInputStream.readShort() / 4];
        final byte[] paramsABytes = new byte[4];
        for (int j = 0; j < task.rewardArgs.length; ++j) {
          dataInputStream.read(paramsABytes);
          task.rewardArgs[j] = GameUtil.readInt(paramsABytes);
        }
        task.goals = new int[dataInputStream.readShort() / 4];
        final byte[] paramsBBytes = new byte[4];
        for (int k = 0; k < task.goals.length; ++k) {
          dataInputStream.read(paramsBBytes);
          task.goals[k] = GameUtil.readInt(paramsBBytes);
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
   * missionSlot is a mission index. The method first checks whether any escort mission is still open, then
   * shows a warning dialog whose text depends on the chosen mission.
   */
  private void showRouteStatus(final int missionSlot) {
    boolean escortActive = false;
    // An escort here means a mission with groupId other than -1, missionType 5 and isComplete false; any
    // one of them blocks changing the route.
    for (int i = 0; i < this.missions.length; ++i) {
      if (this.missions[i].groupId != -1 && this.missions[i].missionType == 5 && !this.missions[i].isComplete()) {
        escortActive = true;
        break;
      }
    }
    // Missions with groupId -1 never open a dialog.
    if (this.missions[missionSlot].groupId != -1) {
      if (!escortActive) {
        // When routeState[0] already equals missionSlot, the route is left as it is and no dialog appears.
        if (this.routeState[0] != missionSlot) {
          this.state[1] = 32;
          this.returnState = 22;
          this.dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
          this.dialogStack.push(new Integer(32));
          // A completed mission routes back to its range value. If its tier equals MapLoader.currentMapId,
          // the player has arrived, so routeState[0] is cleared and missionSlot is stored in
          // routeState[3]. Otherwise the route goes to its tier.
          if (this.missions[missionSlot].isComplete()) {
            this.planRoute(this.routeState, MapLoader.currentMapId, this.missions[missionSlot].giverMap, missionSlot);
            this.dialogs[32].find("label6").setText("返回路标设定成功！");
            this.dialogs[32].find("label7").setText("");
          }
          else if (this.missions[missionSlot].goalMap == MapLoader.currentMapId) {
            this.routeState[0] = -1;
            this.routeState[3] = (byte)missionSlot;
            this.dialogs[32].find("label6").setText("已经到达任务地点！");
            this.dialogs[32].find("label7").setText("");
          }
          else {
            this.planRoute(this.routeState, MapLoader.currentMapId, this.missions[missionSlot].goalMap, missionSlot);
            this.dialogs[32].find("label6").setText("前往任务地点路标设定成功！");
            this.dialogs[32].find("label7").setText("");
          }
        }
      }
      else {
        this.state[1] = 32;
        this.returnState = 22;
        this.dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
        this.dialogStack.push(new Integer(32));
        this.dialogs[32].find("label6").setText("已经接受护送任务，");
        this.dialogs[32].find("label7").setText("暂时不能更改。");
      }
    }
  }
  /**
   * names are the row widget ids and dialogIndex the dialog slot. items holds one item id per entry and
   * labels the text for each id. amounts holds the count per entry and is read only outside modes
   * 24, 26, 28 and 38. mode chooses the colors and the detail labels.
   */
  private void fillRows(final String[] names, final int dialogIndex, final String[] labels, final byte[] items, final int mode, final byte[] amounts) {
    // With no items, every row shows the empty text, and in modes 23 and 25, or when state[0] is
    // 38, the detail labels are reset, with label26 still showing players[0].coins.
    if (items == null) {
      for (int i = 0; i < names.length; ++i) {
        this.dialogs[dialogIndex].find(names[i]).setText("无");
        if (mode == 23 || mode == 25 || this.state[0] == 38) {
          this.dialogs[dialogIndex].find("label20").setText("0");
          this.dialogs[dialogIndex].find("textbox0").setText("无");
          this.dialogs[dialogIndex].find("label26").setText(new StringBuffer().append("").append(this.players[0].coins).toString());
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
          // Modes 20, 24, 26 and 28 color by categoryParts.colorIds of the item id. Modes 23 and
          // 25, or state[0] 38, map ids 6 to 9 onto PART_COLORS 0 to 3 and give other ids a fixed
          // color.
          if (mode == 20 || mode == 24 || mode == 28 || mode == 26) {
            this.dialogs[dialogIndex].find(names[j]).setColor(EquipPart.PART_COLORS[this.categoryParts.colorIds[items[this.currentIndex]]]);
          }
          else if (mode == 23 || mode == 25 || this.state[0] == 38) {
            if (items[this.currentIndex] >= 6 && items[this.currentIndex] <= 9) {
              this.dialogs[dialogIndex].find(names[j]).setColor(EquipPart.PART_COLORS[items[this.currentIndex] - 6]);
            }
            else {
              this.dialogs[dialogIndex].find(names[j]).setColor(16777215);
            }
          }
          else {
            this.dialogs[dialogIndex].find(names[j]).setColor(16777215);
          }
          // Mode 24 shows prices as the buy price, mode 28 shows half of it as the sell price
          // with integer division (75 gives 37), and mode 26 clears the price.
          if (mode == 24 || mode == 28 || mode == 26) {
            if (mode == 24) {
              this.dialogs[dialogIndex].find("label17").setText(new StringBuffer().append("买入：").append(this.categoryParts.prices[items[this.currentIndex]]).toString());
            }
            else if (mode == 28) {
              this.dialogs[dialogIndex].find("label17").setText(new StringBuffer().append("卖出：").append(this.categoryParts.prices[items[this.currentIndex]] / 2).toString());
            }
            else if (mode == 26) {
              this.dialogs[dialogIndex].find("label17").setText("");
            }
            this.dialogs[dialogIndex].find("label18").setText(new StringBuffer().append("现有：").append(this.players[0].coins).toString());
            this.dialogs[dialogIndex].find("textbox0").setText("");
          }
        }
        else if (mode == 20 || mode == 24 || mode == 28 || mode == 26) {
          this.dialogs[dialogIndex].find(names[j]).setColor(EquipPart.PART_COLORS[this.categoryParts.colorIds[items[this.currentIndex]]]);
        }
        else if (mode == 23 || mode == 25 || this.state[0] == 38) {
          if (items[this.currentIndex] >= 6 && items[this.currentIndex] <= 9) {
            this.dialogs[dialogIndex].find(names[j]).setColor(EquipPart.PART_COLORS[items[this.currentIndex] - 6]);
          }
          else {
            this.dialogs[dialogIndex].find(names[j]).setColor(8894938);
          }
        }
        else {
          this.dialogs[dialogIndex].find(names[j]).setColor(8894938);
        }
        // Mode 38 and any mode other than 23 and 25 show just the label; modes 23 and 25 append
        // "x" and the amount, so label "Ore" with amount 3 reads "Orex3".
        if (mode != 23 && mode != 25 && mode != 38) {
          if (mode == 24 || mode == 28 || mode == 26) {
            this.dialogs[dialogIndex].find(names[j]).setText(labels[items[this.currentIndex]]);
          }
          else {
            this.dialogs[dialogIndex].find(names[j]).setText(labels[items[this.currentIndex]]);
          }
        }
        else {
          if (mode == 38) {
            this.dialogs[dialogIndex].find(names[j]).setText(labels[items[this.currentIndex]]);
          }
          else {
            this.dialogs[dialogIndex].find(names[j]).setText(new StringBuffer().append(labels[items[this.currentIndex]]).append("x").append(amounts[this.currentIndex]).toString());
          }
          // These labels use selectedSlot, not currentIndex, so every row writes the same values;
          // an itemKinds value of 1 picks the first description.
          this.dialogs[dialogIndex].find("label20").setText(new StringBuffer().append("").append(AnimationData.itemKinds[this.listItemIds[this.selectedSlot]]).toString());
          this.dialogs[dialogIndex].find("label26").setText(new StringBuffer().append("").append(this.players[0].coins).toString());
          if (AnimationData.itemKinds[this.listItemIds[this.selectedSlot]] == 1) {
            this.dialogs[dialogIndex].find("textbox0").setText("任务物品。");
          }
          else {
            this.dialogs[dialogIndex].find("textbox0").setText("强化材料。");
          }
        }
      }
      else {
        // A row with no entry (-1) gets the empty text and the dim color.
        this.dialogs[dialogIndex].find(names[j]).setColor(8894938);
        this.dialogs[dialogIndex].find(names[j]).setText("空");
      }
    }
  }
  /**
   * Opens the detail dialog in slot 35 with the caller's returnState for the part at
   * categoryParts.partMap[currentItem], showing its name, level, stats and required level.
   */
  private void showEquipDetail(final EquipPart equipPart, final byte dialogMode) {
    this.state[1] = 35;
    this.returnState = dialogMode;
    this.dialogs[35] = UiManager.forCanvas(this).loadWidget("/promoptsub.uid");
    this.dialogStack.push(new Integer(35));
    this.dialogs[35].find("label13").setText("");
    this.dialogs[35].find("label15").setColor(EquipPart.PART_COLORS[equipPart.colorIds[equipPart.partMap[this.currentItem]]]);
    // The level is byte 2 of entry selectedSlot in this slot type's row, so selectedSlot 1 reads
    // index 7. It is shown plus one, so a stored 2 reads as level 3, and it is also the level
    // passed to atkBonus, armorBonus, hpBonus and manaBonus.
    final byte partLevel = this.equipTable[equipPart.subtype][selectedSlot * 5 + 2];
    this.dialogs[35].find("label15").setText(new StringBuffer().append("").append(equipPart.partNames[equipPart.partMap[this.currentItem]]).toString());
    this.dialogs[35].find("label22").setText(new StringBuffer().append("等级：").append(partLevel + 1).append("（最高").append(equipPart.maxLevels[equipPart.partMap[this.currentItem]] + 1).append("级）").toString());
    // Slot types 0 and 1 get one category text and 2 and 3 another; higher values leave label14
    // untouched.
    if (equipPart.subtype <= 1) {
      this.dialogs[35].find("label14").setText("装备");
    }
    else if (equipPart.subtype <= 3) {
      this.dialogs[35].find("label14").setText("武器");
    }
    final String[] suffixes = { "", "", "", "" };
    this.dialogs[35].find("label27").setText(new StringBuffer().append("攻击：").append(equipPart.atkBonus(equipPart.partMap[this.currentItem], partLevel)).append(suffixes[2]).toString());
    this.dialogs[35].find("label29").setText(new StringBuffer().append("防御：").append(equipPart.armorBonus(equipPart.partMap[this.currentItem], partLevel)).append(suffixes[3]).toString());
    this.dialogs[35].find("label30").setText(new StringBuffer().append("生命：").append(equipPart.hpBonus((int) equipPart.partMap[this.currentItem], (int) partLevel)).append(suffixes[0]).toString());
    this.dialogs[35].find("label28").setText(new StringBuffer().append("弹药：").append(equipPart.manaBonus(equipPart.partMap[this.currentItem], partLevel)).append(suffixes[1]).toString());
    // label37 is only recolored when the part's requiredLevels exceeds players[0].playerLevel; otherwise its
    // color is left as loaded.
    if (equipPart.requiredLevels[equipPart.partMap[this.currentItem]] > this.players[0].playerLevel) {
      this.dialogs[35].find("label37").setColor(16711680);
    }
    this.dialogs[35].find("label37").setText(new StringBuffer().append("装备等级：").append(equipPart.requiredLevels[equipPart.partMap[this.currentItem]]).toString());
  }
  // Each equipment entry takes five bytes; the second byte is the item id.
  private void removeEquipment(final int partType, final int itemId) {
    // partType is the equipTable row. The search takes the first entry with this item id whose bytes 2
    // and 3 are both zero; when none matches, nothing is changed and no dialog appears.
    int found = -1;
    for (int i = 0; i < this.equipTable[partType].length / 5; ++i) {
      if (this.equipTable[partType][i * 5 + 1] == itemId && this.equipTable[partType][i * 5 + 2] == 0 && this.equipTable[partType][i * 5 + 3] == 0) {
        found = i;
        break;
      }
    }
    if (found != -1) {
      this.state[1] = 32;
      this.returnState = 0;
      this.dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
      this.dialogStack.push(new Integer(32));
      this.dialogs[32].find("label6").setText("失去装备:");
      // The part's name and color come from equipParts[partType], looked up by the item id.
      this.dialogs[32].find("label7").setColor(EquipPart.PART_COLORS[this.equipParts[partType].colorIds[this.equipTable[partType][found * 5 + 1]]]);
      this.dialogs[32].find("label7").setText(new StringBuffer().append("").append(this.equipParts[partType].partNames[this.equipTable[partType][found * 5 + 1]]).toString());
      // The row is rebuilt 5 bytes shorter by copying the bytes before and after the entry; for a
      // 15-byte row with found 1, bytes 0 to 4 stay and bytes 10 to 14 move to 5 to 9.
      final byte[] equipSlots = new byte[this.equipTable[partType].length - 5];
      System.arraycopy(this.equipTable[partType], 0, equipSlots, 0, found * 5);
      System.arraycopy(this.equipTable[partType], (found + 1) * 5, equipSlots, found * 5, this.equipTable[partType].length - (found + 1) * 5);
      this.equipTable[partType] = new byte[equipSlots.length];
      System.arraycopy(equipSlots, 0, this.equipTable[partType], 0, equipSlots.length);
      // equipIds must already have a row partType; it is refilled with one item id per remaining entry
      // so it keeps matching equipTable.
      this.equipIds[partType] = new byte[this.equipTable[partType].length / 5];
      for (int j = 0; j < this.equipIds[partType].length; ++j) {
        this.equipIds[partType][j] = this.equipTable[partType][j * 5 + 1];
      }
    }
  }

	/*
	 * Runs an equipment shop and upgrade screen for four part types. Each type's owned items are
	 * 5-byte records in equipTable: purchases append a record, sales remove one, and level-ups or
	 * count bumps edit one in place. equipIds is rebuilt from the table after every change. Money is
	 * read from and charged to players[0].coins. Stocked materials and ammo sit in inventory pairs, and
	 * applyCost charges a recipe against both. A prompt or warning opens by loading a dialog into
	 * dialogs, writing its id to state[1] and pushing that id on dialogStack. When an equipped record
	 * levels up, loadBattleImages reloads every type's art from equippedParts.
	 */
	/**
	 * Shop and upgrade logic that builds on the inherited cost tables and animation loaders. It is
	 * also the event handler given to UiManager for the dialogs it opens.
	 */
    /**
     * Appends a new record for p's current item to its type row, then opens prompt dialog 35
     * describing that item.
     */
    private void grantItem(EquipPart p) {
        int n = 0;
        for (int i = 0; i < equipTable[p.subtype].length; i++) {
            System.out.print("," + equipTable[p.subtype][i]);
        }
        // The new record is type, id, 0, 0, old byte length. For example, a row of 10 bytes grows
        // to 15, and byte 14 is set to 10.
        byte tmp[] = new byte[equipTable[p.subtype].length + 5];
        System.arraycopy(equipTable[p.subtype], 0, tmp, 0,
                equipTable[p.subtype].length);
        n += equipTable[p.subtype].length;
        tmp[n++] = (byte) p.subtype;
        tmp[n++] = p.partMap[currentItem];
        tmp[n++] = 0;
        tmp[n++] = 0;
        tmp[n++] = (byte) (equipTable[p.subtype].length);
        for (int i = 0; i < tmp.length; i++) {
            System.out.print(" , tmp ," + tmp[i]);
        }
        equipTable[p.subtype] = new byte[n];
        System.arraycopy(tmp, 0, equipTable[p.subtype], 0, n);
        for (int i = 0; i < equipTable[p.subtype].length; i++) {
            System.out.print("," + equipTable[p.subtype][i]);
        }
        // One id per record: a 15-byte row gives 3 entries, taken from bytes 1, 6 and 11.
        equipIds[p.subtype] = new byte[(equipTable[p.subtype].length) / 5];
        for (int i = 0; i < equipIds[p.subtype].length; i++) {
            equipIds[p.subtype][i] = equipTable[p.subtype][i * 5 + 1];
        }

        state[1] = 35;
        returnState = 0;
        dialogs[35] = UiManager.forCanvas(this).loadWidget("/promoptsub.uid");
        dialogStack.push(new Integer(35));

        dialogs[35].find("label13").setText("");
        // Colour is looked up through colorIds for the item id, not through the id itself.
        dialogs[35].find("label15").setColor(
                EquipPart.PART_COLORS[p.colorIds[p.partMap[currentItem]]]);
        dialogs[35].find("label15").setText(
                ""
                        + p.partNames[p.partMap[currentItem]]);

        dialogs[35].find("label22").setText(
                "\u7b49\u7ea7\uff1a" + (1)
                        + "\uff08\u6700\u9ad8"
                        + (p.maxLevels[p.partMap[currentItem]] + 1) + "\u7ea7\uff09");

        String armorTexts[] = { "\u88c5\u5907\u7b49\u7ea7+1", "\u88c5\u5907\u7b49\u7ea7\u5df2\u6ee1",
                "\u83b7\u5f97\u88c5\u5907" };
        String weaponTexts[] = { "\u6b66\u5668\u7b49\u7ea7+1", "\u6b66\u5668\u7b49\u7ea7\u5df2\u6ee1", "\u83b7\u5f97\u6b66\u5668" };
        // Types 0 and 1 take their headline from armorTexts, and types 2 and 3 from weaponTexts; in both cases only
        // entry 2 is used.
        if (p.subtype <= 1) {
            dialogs[35].find("label14")
                    .setText(armorTexts[2]);
        } else if (p.subtype <= 3) {
            dialogs[35].find("label14").setText(weaponTexts[2]);
        }
        // All suffixes are empty strings, so each stat label shows only its prefix and value.
        String statSuffixes[] = { "", "", "", "" };
        dialogs[35].find("label27")
                .setText(
                        "\u653b\u51fb\uff1a"
                                + (p.atkBonus(p.partMap[currentItem], 0))
                                + statSuffixes[2]);
        dialogs[35].find("label29")
                .setText(
                        "\u9632\u5fa1\uff1a"
                                + (p.armorBonus(p.partMap[currentItem], 0))
                                + statSuffixes[3]);
        dialogs[35].find("label30")
                .setText(
                        "\u751f\u547d\uff1a"
                                + (p.hpBonus(p.partMap[currentItem], 0))
                                + statSuffixes[0]);
        dialogs[35].find("label28")
                .setText(
                        "\u5f39\u836f\uff1a"
                                + (p.manaBonus(p.partMap[currentItem], 0))
                                + statSuffixes[1]);
        // The requirement label turns red when the item's requiredLevels value exceeds players[0].playerLevel.
        if (p.requiredLevels[p.partMap[currentItem]] > players[0].playerLevel) {
            dialogs[35].find("label37").setColor(
                    0x00ff0000);
        }
        dialogs[35].find("label37").setText(
                "\u88c5\u5907\u7b49\u7ea7\uff1a" + p.requiredLevels[p.partMap[currentItem]]);
    }
    /**
     * Charges the selected item's prices price from players[0].coins and, if funds suffice,
     * appends a record for it. It returns false after opening warning 32 when funds fall short,
     * leaving the table untouched.
     */
    private boolean buyItem(EquipPart p) {
        if (players[0].coins >= p.prices[p.partMap[(selectedSlot)]]) {
            players[0].coins -= p.prices[p.partMap[(selectedSlot)]];

            for (int i = 0; i < equipTable[p.subtype].length; i++) {
                System.out.print("," + equipTable[p.subtype][i]);
            }
            byte tmp[] = new byte[equipTable[p.subtype].length + 5];
            System.arraycopy(equipTable[p.subtype], 0, tmp, 0,
                    equipTable[p.subtype].length);
            int n = 0;
            n += equipTable[p.subtype].length;
            tmp[n++] = (byte) p.subtype;
            tmp[n++] = p.partMap[selectedSlot];
            tmp[n++] = 0;
            tmp[n++] = 0;
            // Unlike grantItem, the last byte here is the record count plus one. For example, a
            // 10-byte row holds 2 records, so the byte becomes 3.
            tmp[n++] = (byte) ((equipTable[p.subtype].length / 5) + 1);
            for (int i = 0; i < tmp.length; i++) {
                System.out.print(" , tmp ," + tmp[i]);
            }
            equipTable[p.subtype] = new byte[n];
            System.arraycopy(tmp, 0, equipTable[p.subtype], 0, n);
            for (int i = 0; i < equipTable[p.subtype].length; i++) {
                System.out.print("," + equipTable[p.subtype][i]);
            }
            equipIds[p.subtype] = new byte[(equipTable[p.subtype].length) / 5];
            for (int i = 0; i < equipIds[p.subtype].length; i++) {
                equipIds[p.subtype][i] = equipTable[p.subtype][i * 5 + 1];
            }
        } else {
            state[1] = 32;
            returnState = 11;
            dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
            dialogStack.push(new Integer(32));

            dialogs[32].find("label6").setText(
                    "\u91d1\u94b1\u4e0d\u8db3\u3002");
            dialogs[32].find("label7").setText("");
            return false;
        }
        return true;
    }
    /**
     * Removes record index from p's row and credits half of the selected item's price. The price
     * comes from selectedSlot, not index. Each refusal opens warning 32 with returnState 31 and
     * returns false without changing anything.
     */
    private boolean sellItem(EquipPart p, int index) {
        // Byte 3 set to 1 marks the equipped record, which cannot be sold.
        if (equipTable[p.subtype][index * 5 + 3] == 1) {
            state[1] = 32;
            returnState = 31;
            dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
            dialogStack.push(new Integer(32));

            dialogs[32].find("label6").setText(
                    "\u7a7f\u5728\u8eab\u4e0a\u7684\u4e1c\u897f\u5c31\u522b\u5356\u4e86");
            dialogs[32].find("label7").setText("");
            return false;
        }

        // Items priced at exactly 990000 are refused.
        if (p.prices[p.partMap[selectedSlot]] == 990000) {
            state[1] = 32;
            returnState = 31;
            dialogs[32] = UiManager.forCanvas(this).loadWidget("/warning.uid");
            dialogStack.push(new Integer(32));

            dialogs[32].find("label6").setText(
                    "\u4e0d\u80fd\u51fa\u552e\u795e\u5668");
            dialogs[32].find("label7").setText("");
            return false;
        }

        // Integer division rounds down, so a price of 25 refunds 12.
        players[0].coins += (p.prices[p.partMap[selectedSlot]] / 2);

        // Bytes before the record and bytes after it are copied together; for index 1 in a 15-byte
        // row, bytes 0 to 4 and 10 to 14 form the new 10-byte row. The row must hold at least one
        // whole record and index must point inside it.
        byte tmp[] = new byte[equipTable[p.subtype].length - 5];

        System.arraycopy(equipTable[p.subtype], 0, tmp, 0, index * 5);

        System.arraycopy(equipTable[p.subtype], (index + 1) * 5, tmp, index
                * 5, equipTable[p.subtype].length - (index + 1) * 5);

        equipTable[p.subtype] = new byte[tmp.length];
        System.arraycopy(tmp, 0, equipTable[p.subtype], 0, tmp.length);

        equipIds[p.subtype] = new byte[(equipTable[p.subtype].length) / 5];
        for (int i = 0; i < equipIds[p.subtype].length; i++) {
            equipIds[p.subtype][i] = equipTable[p.subtype][i * 5 + 1];
        }
        return true;
    }
    /**
     * Prices recipe upgradeCosts[partType][partId][0], where entry 0 is the base money cost and entry i is
     * the count of item i+5 needed. It returns false if the base cost or any shortfall cannot be
     * paid. With purchase false nothing is charged and only the totals are worked out. With
     * purchase true, money and stock are spent as it goes, and a failure breaks the loop without
     * restoring what was already spent.
     */
    private boolean applyCost(int partType, int partId, boolean purchase) {
        boolean affordable = true;
        costTotal = 0;

        // A base-cost failure only sets the result; the loop still runs and, when purchasing, the
        // base is deducted anyway.
        if (players[0].coins < upgradeCosts[partType][partId][0][0]) {

            affordable = false;
        }

        if (purchase) {
            players[0].coins -= upgradeCosts[partType][partId][0][0];

        } else {
            costTotal += upgradeCosts[partType][partId][0][0];
        }

        for (int i = 1; i < upgradeCosts[partType][partId][0].length; i++) {
            if (upgradeCosts[partType][partId][0][i] > 0) {

                byte stock = 0;

                int j;

                // A missing item counts as zero stock, and j stays -1; the purchase branch below
                // then takes the zero-stock path and never indexes inventory with it.
                j = findSlot(i + 5);
                if (j == -1) {
                    stock = 0;
                } else {

                    stock = inventory[(j << 1) + 1];
                }

                // Each missing unit is bought at itemPrices[i+5]. Example: the base is 100, 3 of
                // item 7 are needed, 1 is stocked, itemPrices[7] is 20 and points is 500 with
                // purchase false. Energy becomes 100, the shortfall of 40 fits within 400, and
                // energy becomes 140.
                if (stock < upgradeCosts[partType][partId][0][i]) {

                    if (players[0].coins - costTotal < (upgradeCosts[partType][partId][0][i] - stock)
                            * itemPrices[i + 5]) {
                        affordable = false;
                        break;
                    } else {
                        costTotal += (upgradeCosts[partType][partId][0][i] - stock)
                                * itemPrices[i + 5];
                    }
                }

                if (purchase) {

                    if (stock == 0) {
                        players[0].coins -= (upgradeCosts[partType][partId][0][i] - stock)
                                * itemPrices[i + 5];
                    } else {

                        if (inventory[(j << 1) + 1] < upgradeCosts[partType][partId][0][i]) {
                            players[0].coins -= (upgradeCosts[partType][partId][0][i] - inventory[(j << 1) + 1])
                                    * itemPrices[inventory[j << 1]];

                            inventory[(j << 1) + 1] = 0;
                        } else {
                            inventory[(j << 1) + 1] -= upgradeCosts[partType][partId][0][i];
                        }

                        // A pair whose count drops to zero or below is freed by setting its id to
                        // -1.
                        if (inventory[(j << 1) + 1] <= 0) {
                            inventory[j << 1] = -1;
                        }
                    }
                }
            }
        }
        // Without a purchase energy includes the base, so this is the shortfall cost, 40 in the
        // example above. With a purchase it is the shortfall cost minus the base.
        shortfallCost = costTotal - upgradeCosts[partType][partId][0][0];

        return affordable;
    }
    /**
     * Spends the recipe for the selected record, increments its byte 1, which is also the id
     * equipIds holds, and clears its count byte. It then refreshes the detail page. The result
     * of applyCost is ignored, so the level rises even when it returns false.
     */
    private void levelUpItem(EquipPart p) {
        applyCost(p.subtype, p.partMap[selectedSlot], true);
        equipTable[p.subtype][selectedSlot * 5 + 1]++;
        equipTable[p.subtype][selectedSlot * 5 + 2] = 0;

        // Only the equipped record changes battle art: its level in equippedParts rises and every type
        // is reloaded.
        if (equipTable[p.subtype][selectedSlot * 5 + 3] == 1) {
            equippedLevels[p.subtype] = 0;

            equippedParts[p.subtype]++;

            loadBattleImages(equippedParts[0], equippedParts[1], equippedParts[2], equippedParts[3]);
        }
        equipIds[p.subtype] = new byte[(equipTable[p.subtype].length) / 5];
        for (int i = 0; i < equipIds[p.subtype].length; i++) {
            equipIds[p.subtype][i] = equipTable[p.subtype][i * 5 + 1];
        }

        // The detail view is rebuilt from the new id list and shown for this type.
        categoryParts = new EquipPart(p.subtype, equipIds[p.subtype]);
        currentItem = equipTable[p.subtype][selectedSlot * 5 + 1];
        currentPartType = p.subtype;
        closePage(7);
        showEquipDetail(equipParts[p.subtype], (byte) 26);

        System.out.println("ap : "
                + players[0].calcAtk(equipParts, equippedParts, equippedLevels, 1));
        System.out.println("dp : "
                + players[0].calcArmor(equipParts, equippedParts, equippedLevels, 1));
        System.out.println("hp : "
                + players[0].calcMaxHp(equipParts, equippedParts, equippedLevels, 1));
        System.out.println("mp : "
                + players[0].calcMaxMana(equipParts, equippedParts, equippedLevels, 1));

    }
    /**
     * Spends the recipe for the selected record and raises its count byte; equippedLevels follows only
     * when that record is equipped. The applyCost result is ignored.
     */
    private void enhanceItem(EquipPart p) {
        applyCost(p.subtype, p.partMap[selectedSlot], true);
        equipTable[p.subtype][selectedSlot * 5 + 2]++;
        if (equipTable[p.subtype][selectedSlot * 5 + 3] == 1) {
            equippedLevels[p.subtype]++;
        }
        System.out.println("ap : "
                + players[0].calcAtk(equipParts, equippedParts, equippedLevels, 1));
        System.out.println("dp : "
                + players[0].calcArmor(equipParts, equippedParts, equippedLevels, 1));
        System.out.println("hp : "
                + players[0].calcMaxHp(equipParts, equippedParts, equippedLevels, 1));
        System.out.println("mp : "
                + players[0].calcMaxMana(equipParts, equippedParts, equippedLevels, 1));
    }
    /**
     * Linear search of the 16 id/count pairs that returns the first pair index whose id matches,
     * or -1. Pair j keeps its id at 2j and its count at 2j+1.
     */
    private int findSlot(int item) {
        int i = -1;
        for (int j = 0; j < inventory.length / 2; j++) {
            if (inventory[j << 1] == item) {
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
    private boolean buyBagItems(int count) {
        if (count > 0) {
            addItem(listItemIds[(selectedSlot)], count);
            players[0].coins -= itemPrices[listItemIds[(selectedSlot)]] * count;
        }
        return true;
    }
    /**
     * Removes count units from the first pair holding the selected id, freeing it at zero or
     * below. The refund of count times the unit cost is paid even when no pair matched.
     */
    private boolean sellBagItems(int count) {
        for (int i = 0; i < inventory.length / 2; i++) {
            if (inventory[i << 1] == listItemIds[(selectedSlot)]) {
                inventory[(i << 1) + 1] -= count;
                if (inventory[(i << 1) + 1] <= 0) {
                    inventory[i << 1] = -1;
                }
                break;
            }
        }
        players[0].coins += (count * itemPrices[listItemIds[(selectedSlot)]]);
        return true;
    }
    /**
     * Reloads the art and data for one part type partType at a given level into animation 30. partType is 0
     * body, 1 wing, 2 gun or 3 cannon, the same order used by loadBattleImages. A failed image
     * load prints its stack trace and the method carries on.
     */
    private void loadEquipImages(int partType, int level) {

        prepareGroup(30);
        if (partType == 2) {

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
        if (partType == 0) {
            int remap[] = { 0, 1, 2, 4 };
            images = GameUtil.loadImages(images, "self_body_animation_" + (level + 1), remap);
            loadData(30, "self_body_data_" + (level + 1), null, 0);
        }
        if (partType == 1) {
            int remap[] = { 7 };
            images = GameUtil.loadImages(images, "wing_animation_" + (level + 1),
                    remap);
            loadData(30, "wing_data_" + (level + 1), null, 0);
        }
        if (partType == 3) {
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
    private void loadBattleImages(int bodyLevel, int wingLevel, int gunLevel, int cannonLevel) {
        players[0].calcMaxHp(equipParts, equippedParts, equippedLevels, 1);
        players[0].calcMaxMana(equipParts, equippedParts, equippedLevels, 1);
        players[0].calcAtk(equipParts, equippedParts, equippedLevels, 1);
        players[0].calcArmor(equipParts, equippedParts, equippedLevels, 1);

        prepareGroup(4);

        prepareGroup(24);
        int remap[] = { 5, 6 };
        images = GameUtil.loadImages(images, "self_vision_animation", remap);
        loadData(4, "self_vision_data_1", new int[] { 3 }, 4);

        if (gunLevel != -1) {
            try {
                images[3] = Image.createImage("/gun/" + (gunLevel) + ".png");

                if (gunLevel <= 3) {
                    loadData(4, "machine_gun_data_" + (gunLevel + 1), new int[] { 0 }, 4);
                } else if (gunLevel <= 8) {
                    loadData(4, "shot_gun_" + (gunLevel - 4 + 1), new int[] { 0 }, 4);
                } else {
                    loadData(4, "laser_gun_" + (gunLevel - 9 + 1), new int[] { 0 }, 4);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (bodyLevel != -1) {
            int remap2[] = { 0, 1, 2, 4 };
            images = GameUtil.loadImages(images, "self_body_animation_" + (bodyLevel + 1), remap2);
            loadData(4, "self_body_data_" + (bodyLevel + 1), new int[] { 1 }, 4);
        }
        if (wingLevel != -1) {
            int remap3[] = { 7 };
            images = GameUtil.loadImages(images, "wing_animation_" + (wingLevel + 1), remap3);
            loadData(4, "wing_data_" + (wingLevel + 1), new int[] { 2 }, 4);
        }
        if (cannonLevel != -1) {
            try {

                // Low cannon levels load into animation 28 after setting it; levels of 5 and up
                // load into animation 24 instead.
                if (cannonLevel <= 4) {

                    images[13] = Image.createImage("/self_map_cannon/" + cannonLevel + ".png");
                    if (cannonLevel == 4) {
                        images[14] = Image.createImage("/self_map_cannon/blue_light.png");
                    } else {
                        images[14] = Image.createImage("/self_map_cannon/yellow_light.png");
                    }
                    prepareGroup(28);

                    loadData(28, "self_map_cannon_data_" + cannonLevel, null, 0);
                } else {
                    images[63] = Image.createImage("/f_cannon/" + (cannonLevel - 5) + ".png");

                    loadData(24, "f_cannon_data_" + (cannonLevel - 5), null, 0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds equipParts and copies bytes 0, 1 and 2 of each type's first equipped record into
     * baseValues, equippedParts and equippedLevels. For row 1, record 1 holds {1, 4, 3, 1, 1}, giving
     * equippedParts[1] = 4 and equippedLevels[1] = 3. A row with no equipped record keeps its old values, so
     * equippedParts can stay -1.
     */
    private void initItems() {

        equipParts = new EquipPart[4];
        for (int i = 0; i < equipTable.length; i++) {
            equipParts[i] = new EquipPart(i, null);

            for (int j = 0; j < equipTable[i].length / 5; j++) {
                if (equipTable[i][j * 5 + 3] == 1) {
                    baseValues[i] = equipTable[i][j * 5];
                    equippedParts[i] = equipTable[i][j * 5 + 1];
                    equippedLevels[i] = equipTable[i][j * 5 + 2];
                    break;
                }
            }
        }
    }

	/*
	 * Handles the equipment screen and the movement keys of a game canvas built on GameData. tryEquip
	 * checks the player's level and whether the weapon is in use, then shows warning dialog 32. On
	 * success it also updates equipTable and the tables derived from it and reloads the battle images.
	 * initData must run before equipping, because it loads the save data and builds questMarkers and
	 * equipIds. resetResources frees loaded images by single index or by sprite group. The key
	 * handlers turn repeated direction presses into walk or run states and then pass the key to the
	 * KeyState.
	 */
    private void tryEquip(int partType) {
        // 主角等级不够，不能穿戴
        if (equipParts[partType].requiredLevels[equipTable[partType][selectedSlot * 5 + 1]] > players[0].playerLevel) {
            // Every branch loads the same warning dialog into entry 32 and pushes 32 on
            // dialogStack; only the label texts differ.
            state[1] = 32;
            returnState = 39;
            dialogs[32] = (UiManager.forCanvas(this).loadWidget("/warning.uid"));
            dialogStack.push(new Integer(32));
            dialogs[32].find("label6").setText("\u8be5\u88c5\u5907\u9700\u8981"); //该装备需要
            dialogs[32].find("label7").setText("\u4e3b\u89d2\u7b49\u7ea7\uff1a" + equipParts[partType].requiredLevels[equipTable[partType][selectedSlot * 5 + 1]]); // 主角等级：
        } else if (partType == 3 && (players[0].slots[15] != 0 || drones != null)) {
            state[1] = 32;
            returnState = 39;
            dialogs[32] = (UiManager.forCanvas(this).loadWidget("/warning.uid"));
            dialogStack.push(new Integer(32));
            dialogs[32].find("label6").setText("\u6b66\u5668\u4f7f\u7528\u4e2d\uff0c"); //武器使用中，
            dialogs[32].find("label7").setText("\u4e0d\u80fd\u66f4\u6362\uff01"); // 不能更换！
        } else {
            state[1] = 32;
            returnState = 39;
            dialogs[32] = (UiManager.forCanvas(this).loadWidget("/warning.uid"));
            dialogStack.push(new Integer(32));
            dialogs[32].find("label6").setColor(EquipPart.PART_COLORS[equipParts[partType].colorIds[equipTable[partType][selectedSlot * 5 + 1]]]);
            dialogs[32].find("label6").setText("\u88c5\u5907\uff1a" + equipParts[partType].partNames[equipTable[partType][selectedSlot * 5 + 1]]); //装备：
            dialogs[32].find("label7").setText("");
            // Row length / 5 gives the item count. For example, the ten bytes of row 1 hold two
            // items, and bytes 5 to 9 {1,4,3,1,1} give base 1, id 4, bonus 3 and worn.
            for (int j = 0; j < equipTable[partType].length / 5; j++) {
                if (j == selectedSlot) {
                    // 标记选中的装备为已穿戴
                    equipTable[partType][j * 5 + 3] = 1;
                    equippedLevels[partType] = equipTable[partType][j * 5 + 2];
                    baseValues[partType] = equipTable[partType][j * 5];
                } else {
                    equipTable[partType][j * 5 + 3] = 0;
                }
            }
            // equippedParts is updated before loadBattleImages so that the reload uses the newly
            // equipped part.
            equippedParts[partType] = categoryParts.partMap[selectedSlot];
            loadBattleImages(equippedParts[0], equippedParts[1], equippedParts[2], equippedParts[3]);
            // Clamps hitPoints and mana to the new totals, which may be lower after the change.
            players[0].hitPoints = players[0].hitPoints > players[0].getTotalMaxHp() ? players[0].getTotalMaxHp() : players[0].hitPoints;
            players[0].mana = players[0].mana > players[0].getTotalMaxMana() ? players[0].getTotalMaxMana() : players[0].mana;
            // For category 3, a partMap value above 4 sets every accessory's facing to 1, and 4 or
            // below sets it to -1; nothing changes when indicators is null.
            if (partType == 3) {
                if (equippedParts[partType] > 4 && pods != null) {
                    for (int j = 0; j < pods.length; j++) {
                        pods[j].mode = 1;
                    }
                } else if (equippedParts[partType] <= 4 && pods != null) {
                    for (int j = 0; j < pods.length; j++) {
                        pods[j].mode = -1;
                    }
                }
            }
        }
    }
    /**
     * MapLoader.areaType 1 releases only group 13 beyond the common set; every other value releases a different
     * list of images and groups.
     */
    private void resetResources() {
        drones = null;
        chains = null;
        images[16] = null;
        finishPicture = null;
        prepareGroup(18);
        prepareGroup(3);
        for (int i = 1; i < 10; i++) {
            releaseGroup(i);
        }
        if (MapLoader.areaType == 1) {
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
     * Nulls each images entry listed in imageSlots[group], so group must be a valid index there.
     */
    private void releaseGroup(int group) {
        for (int j = 0; j < imageSlots[group].length; j++) {
            images[imageSlots[group][j]] = null;
        }
    }
    private void initData() {
        readDoneFlags(eventStore);
        // Copies record 1 so that loadTasks works on missionData rather than on the array
        // returned by the archive.
        missionData = new byte[missionStore.getRecord(1).length];
        System.arraycopy(missionStore.getRecord(1), 0, missionData, 0, missionData.length);
        loadTasks(missionData);
        readSave(actorStore);
        initItems();
        // -1 marks every questMarkers cell as empty.
        for (int i = 0; i < questMarkers.length; i++) {
            for (int j = 0; j < questMarkers[i].length; j++) {
                questMarkers[i][j] = -1;
            }
        }
        // Four rows match equipTable, so a fifth category would overflow here. Each row lists item
        // ids, so row 1 becomes {0, 4}.
        equipIds = new byte[4][];
        for (int i = 0; i < equipTable.length; i++) {
            equipIds[i] = new byte[equipTable[i].length / 5];
            for (int j = 0; j < equipIds[i].length; j++) {
                equipIds[i][j] = equipTable[i][j * 5 + 1];
            }
        }
    }
    public final void onKeyPressed(int key) {
        int keyIndex;
        if ((keyIndex = keyState.keyIndex(key)) == 5) {
            actionKeyHeld = 1;
        }
        // Movement changes only when screenPhase[0] is 30, state[0] is 0 and MapLoader.areaType is 0. A first
        // press of direction 1 to 4 starts walking, and a press while that timer is non-zero
        // starts running.
        if (screenPhase[0] == 30 && state[0] == 0 && MapLoader.areaType == 0) {
            for (int j = 1; j <= 4; j++) {
                if (keyIndex == j) {
                    if (moveKeyTimers[j] == 0) {
                        moveKeyTimers[j] = 5;// 行走状态
                        players[0].setWalkState();
                    } else {
                        moveKeyTimers[j] = 10;// 奔跑状态
                        players[0].setRunState();
                    }
                }
            }
        }
        // The key reaches the KeyState only after the movement state has been set.
        keyState.press(key);
    }
    public final void onKeyReleased(int key) {
        int keyIndex;
        if ((keyIndex = keyState.keyIndex(key)) == 5) {
            actionKeyHeld = 0;
        }

        // There is no MapLoader.areaType check here, so releasing a running key drops back to walking in any
        // MapLoader.areaType value.
        if (screenPhase[0] == 30 && state[0] == 0) {
            for (int j = 1; j < 5; j++) {
                if (keyIndex == j && moveKeyTimers[j] == 10) {
                    moveKeyTimers[j] = 5;
                    players[0].setWalkState();
                }
            }
        }
        keyState.queueRelease(key);
        // Queued releases are applied at once only for direction keys, and not while
        // screenPhase[0] is 30 and the player's direction is -1; other releases are left queued
        // here.
        if (keyIndex > 0 && keyIndex <= 4 && !(screenPhase[0] == 30 && players[0].direction == -1)) {
            keyState.applyReleases();
        }
    }

	/*
	 * Drives the in-game menu system. Soft-key and menu-item events are routed first by the top-level
	 * mode in screenPhase[0], and in mode 30 by the page code in state[1]. Each page is loaded
	 * from a .uid resource into dialogs under its code, and that code is pushed onto dialogStack.
	 * closePage releases the widget, pops the code when that page is on top, and empties the shared
	 * image cache that loadImage fills. Shop, upgrade, equipment, bag, mission and sound pages lead
	 * into one another and into a shared warning page, whose return page is kept in returnState.
	 * onPause and onStop stop the music and the key state, and halt player movement.
	 */
	/**
	 * 游戏画布类，继承自GameData，负责处理游戏的主要界面和操作。
	 */

    /**
     * 处理软键及菜单项的选择事件。
     * 
     * @param id 软键或菜单项的标识符。
     */
    public final void onSoftKey(String id) {
        // Events that arrive while the two entries differ are ignored. Confirming a return to the
        // main menu relies on this to stop further input.
        if (screenPhase[0] != screenPhase[1]) {
            return;
        }
        // A positive softKeyHoldoff swallows the event the same way.
        if (softKeyHoldoff > 0) {
            return;
        }
        // Only top-level modes 12 and 30 react; any other mode ignores the event.
        switch (screenPhase[0]) {
            case 12 :
                // In mode 12, menuState[2] picks the sub-page, and 0 means none is open. Each case
                // closes its own flagBit: 2 closes 3, 4 closes 40, 5 closes 41 and 6 closes 42.
                switch (menuState[2]) {
                    case 0 :
                        break;
                    case 2 :
                        if (id.equals("RSOFT")) {
                            menuState[2] = 0;

                            closePage(3);
                        }
                        break;
                    case 4 : // 音量设定
                        if (id.equals("LSOFT")) {
                            
                            // Commits the pending level. For example, a pending level of 4 sets
                            // the volume to 80.
                            volumeLevel = pendingVolume;
                            SoundManager.volume = 20 * (volumeLevel);

                            // Every sound stops, then the requested track plays again. Track 7 is
                            // used when requestedIndex is -1, so something always plays after
                            // confirming.
                            SoundManager.stopAll();

                            if (SoundManager.requestedIndex == -1) {
                                SoundManager.requestedIndex = 7; // 如果requestedIndex为-1，设置为7
                            }

                            SoundManager.play(SoundManager.requestedIndex);
                            menuState[2] = 0;

                            closePage(40);
                        }
                        // Cancel closes the page without copying pendingVolume, so the earlier
                        // volume level stays.
                        if (id.equals("RSOFT")) {
                            menuState[2] = 0;

                            closePage(40);
                        }
                        break;
                    case 5 :
                        if (id.equals("RSOFT")) {
                            menuState[2] = 0;  
                            closePage(41);
                        }
                        break;
                    case 6 :
                        if (id.equals("RSOFT")) {
                            menuState[2] = 0;  
                            closePage(42);
                        }
                        break;
                }
                break;
            case 30 :
                // In mode 30, each page code has its own handler. An opening branch sets state[1],
                // loads the page into the matching flagBit and pushes its code. A closing branch sets
                // the next code before calling closePage.
                switch (state[0]) {
                    case 0 :
                        if (id.equals("LSOFT")) {
                            // setState(0) is used whenever a page covers active play; every branch
                            // that returns to play (state[1] = 0) uses setState(4) instead.
                            keyState.setState((byte) 0);
                            state[1] = 1;
                            dialogs[1] = unnamed.UiManager.forCanvas(this).loadWidget("/pause.uid");

                            dialogStack.push(new Integer(1));
                            //点开暂停菜单
                            SoundManager.stopMusic();
                            return;
                        }
                        if (id.equals("RSOFT")) {
                            keyState.setState((byte) 0);
                            state[1] = 2;
                            SoundManager.stopMusic();
                            dialogs[2] = unnamed.UiManager.forCanvas(this).loadWidget("/menu.uid");

                            dialogStack.push(new Integer(2));
                            //点开主菜单
                            return;
                        }
                        break;
                    case 1 : //这部分是处理暂停时候的逻辑
                        // Either the right soft key or the resume item closes the pause page and
                        // resumes the music stopped when it opened.
                        if (id.equals("RSOFT") || id.equals("继续游戏")) { //这部分是-返回游戏-逻辑
                            keyState.setState((byte) 4);
                            state[1] = 0;
                            closePage(1);
                            SoundManager.resumeMusic();
                        }
                        if (id.equals("设定")) { //这部分是-开启音乐设定菜单-逻辑
                            state[1] = 18;
                            // Starts the volume page at the committed level, so cancelling changes
                            // nothing.
                            pendingVolume= volumeLevel;
                            dialogs[18] = unnamed.UiManager.forCanvas(this).loadWidget("/misic.uid");

                            dialogStack.push(new Integer(18));

                            return;
                        }
                        if (id.equals("帮助")) { //这部分是-开启帮助菜单-逻辑
                            state[1] = 19;
                            dialogs[19] = unnamed.UiManager.forCanvas(this).loadWidget("/help.uid");
                            dialogs[19].find("textbox0")
                                    .setText("战斗中操作：,2键向上移动,4键向左移动,6键向右移动,8键向下移动,5键使用主武器,9键使用副武器,双击方向键2，4，6，8使用冲锋技能。左软键代表系统菜单；右软键代表查看属性。城市内操作：,2键向上移动,4键向左移动,6键向右移动,8键向下移动,5键对话。,,菜单内操作：,2键向上翻页,4键向左翻页,6键向右翻页,8键向下翻页,5键确定。,,在装备界面中：,按0键查看当前选中的装备。,按5键更换装备。任务部分操作： 在任务选择界面中，按0键设定或取消路标。 在任务信息界面中，按0键放弃任务。");
                            // The help page starts at index 0, and entry 5 receives the last index
                            // of the loaded text box.
                            textScroll[0] = 0;
                            textScroll[5] = (short) (((unnamed.TextBox) (dialogs[19].find("textbox0"))).getFirstPageLines() - 1);

                            dialogStack.push(new Integer(19));
                            return;
                        }
                        if (id.equals("返回菜单")) { //这部分是-返回主菜单-逻辑
                            // The question is handled as state 45 but stored in flagBit 47. Case 45
                            // sets its own return state, so returnState 1 is not read on that path.
                            state[1] = 45;
                            returnState = 1;
                            dialogs[47] = unnamed.UiManager.forCanvas(this).loadWidget("/soldask.uid");

                            dialogStack.push(new Integer(47));
                            dialogs[47].find("label10").setText("是否返回主菜单？");

                            return;
                        }
                        break;
                    case 2 : // 这部分是开启主菜单时
                        if (id.equals("RSOFT")) {
                            keyState.setState((byte) 4);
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

                            dialogStack.push(new Integer(41));
                            
                            // Both character names are fixed strings; storyAdvanced alone chooses which
                            // one label11 shows.
                            if (storyAdvanced) {
                                dialogs[41].find("label11").setText("沈云龙");
                            } else dialogs[41].find("label11").setText("柳惠拳");
                            
                            // players[0].playerLevel is shown with a level suffix.
                            dialogs[41].find("label12").setText(players[0].playerLevel + "级");//这个是人物等级

                            dialogs[41].find("label14").setText("" + (expProgress[1] - expProgress[0]));

                            dialogs[41].find("label24").setText("" + players[0].getTotalMaxHp());

                            dialogs[41].find("label28").setText("" + players[0].getTotalMaxMana());

                            dialogs[41].find("label22").setText("" + players[0].getTotalAtk());

                            dialogs[41].find("label26").setText("" + players[0].getTotalArmor());

                            String[] attributeLabels = { "label34", "label35", "label36", "label37" };

                            // For each category 0 to 3, equippedParts[i] selects the equipped part of
                            // equipParts[i]. Its colorIds entry picks the colour from
                            // EquipPart.PART_COLORS, and partNames gives the text.
                            for (int i = 0; i < attributeLabels.length; i++) {
                                dialogs[41].find(attributeLabels[i])
                                        .setColor(EquipPart.PART_COLORS[equipParts[i].colorIds[equippedParts[i]]]);
                                // 设置 label 颜色
                                dialogs[41].find(attributeLabels[i]).setText("" + equipParts[i].partNames[equippedParts[i]]);
                                // 设置 label 文本
                            }
                            return;
                        }
                        if (id.equals("装备")) { //这部分是移动到装备选单
                            refreshLists = true;
                            // The equipment page opens on category tab 0. A tab chosen later is
                            // saved in equipSlotIndex when the compare page opens.
                            equipSlotIndex = 0;
                            state[1] = 20;

                            closePage(2);
                            dialogs[20] = unnamed.UiManager.forCanvas(this).loadWidget("/equipment.uid");

                            // Layout mode 4 is also set on the purchase, sell and upgrade pages.
                            dialogs[20].layoutMode = 4;
                            dialogStack.push(new Integer(20));

                            return;
                        }

                        if (id.equals("任务")) { //这部分是-查看当前任务-逻辑
                            state[1] = 21;
                            closePage(2);

                            dialogs[21] = unnamed.UiManager.forCanvas(this).loadWidget("/mission.uid");

                            dialogStack.push(new Integer(21));

                            return;
                        }
                        if (id.equals("包裹")) { //这部分是移动到包裹选单
                            selectedSlot = 0;
                            refreshLists = true;
                            state[1] = 23;

                            closePage(2);

                            dialogs[23] = unnamed.UiManager.forCanvas(this).loadWidget("/baoguo.uid");

                            dialogStack.push(new Integer(23));

                            return;
                        }
                        break;
                    case 5 :
                        return;
                    case 7 :
                        if (id.equals("LSOFT")) { //这部分是-确定升级装备-逻辑
                            // Only the enhanceItem path sets upgraded to true. The levelUpItem
                            // path and all the warning paths leave it false, so the success page
                            // below appears only after enhanceItem.
                            boolean upgraded = false;

                            EquipPart itemToUpgrade = categoryParts;

                            // Picks one of two paths. If the flagBit's compare byte (+2) equals the
                            // part's maxLevels value, the flagBit level is raised through
                            // levelUpItem after level checks; otherwise applyCost and
                            // enhanceItem are used.
                            if (equipTable[itemToUpgrade.subtype][selectedSlot * 5 + 2] == itemToUpgrade.maxLevels[itemToUpgrade.partMap[selectedSlot]]) {

                                // Level caps depend on the category. Categories 0 and 1 are full
                                // once the next level would exceed 4. Category 2 stops when the
                                // next level would be 4, 9 or 13, and category 3 when it would be
                                // 5 or 10. For example, category 2 at level 8 gives next level 9,
                                // so the full-level notice appears.
                                boolean isMaxLevel = false;
                                if (itemToUpgrade.subtype <= 1) {
                                    if (equipTable[itemToUpgrade.subtype][selectedSlot * 5 + 1] + 1 > 4) {
                                        isMaxLevel = true;
                                    }
                                } else if (itemToUpgrade.subtype == 2) {
                                    if (equipTable[itemToUpgrade.subtype][selectedSlot * 5 + 1] + 1 == 4
                                        || equipTable[itemToUpgrade.subtype][selectedSlot * 5 + 1] + 1 == 9
                                        || equipTable[itemToUpgrade.subtype][selectedSlot * 5 + 1] + 1 == 13) {
                                        isMaxLevel = true;
                                    }
                                } else if (itemToUpgrade.subtype == 3) {
                                    if (equipTable[itemToUpgrade.subtype][selectedSlot * 5 + 1] + 1 == 5
                                        || equipTable[itemToUpgrade.subtype][selectedSlot * 5 + 1] + 1 == 10) {
                                        isMaxLevel = true;
                                    }
                                }

                                if (isMaxLevel) {
                                    state[1] = 32;
                                    returnState = 7;
                                    dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                    dialogStack.push(new Integer(32));
                                    dialogs[32].find("label6").setText("恭喜！");
                                    dialogs[32].find("label7").setText("装备等级已满！"); // 提示装备等级已满
                                } else {
                                    // requiredLevels at the next level is the required player level.
                                    // For example, if that value is 10 while players[0].playerLevel is 8,
                                    // the warning names level 10 and nothing is charged.
                                    if (equipParts[itemToUpgrade.subtype].requiredLevels[equipTable[itemToUpgrade.subtype][selectedSlot * 5 + 1] + 1] > players[0].playerLevel) {
                                        state[1] = 32;
                                        returnState = 7;
                                        dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                        dialogStack.push(new Integer(32));
                                        dialogs[32].find("label6").setText("下一级装备需要");
                                        dialogs[32].find("label7")
                                            .setText("主角等级：" + equipParts[itemToUpgrade.subtype].requiredLevels[equipTable[itemToUpgrade.subtype][selectedSlot * 5
                                                    + 1] + 1]);
                                    } else {
                                        // A false result from applyCost(..., false) shows the
                                        // money warning. shortfallCost is checked right afterwards,
                                        // and a positive value opens the exchange page instead of
                                        // upgrading at once.
                                        if (!applyCost(itemToUpgrade.subtype,
                                                itemToUpgrade.partMap[selectedSlot],
                                                false)) {
                                            state[1] = 32;
                                            returnState = 7;
                                            dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                            dialogStack.push(new Integer(32));

                                            dialogs[32].find("label6").setText("金钱不足");
                                            dialogs[32].find("label7").setText("");
                                        } else {
                                            if (shortfallCost > 0) {
                                                state[1] = 44;
                                                returnState = 7;
                                                dialogs[44] = unnamed.UiManager.forCanvas(this).loadWidget("/exchange.uid");

                                                dialogStack.push(new Integer(44));
                                                dialogs[44].find("label10").setText("材料不足，缺少的材料将");
                                                dialogs[44].find("label14")
                                                    .setText("用" + shortfallCost + "金自动购买");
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
                                if (!applyCost(itemToUpgrade.subtype, itemToUpgrade.partMap[selectedSlot],
                                        false)) {
                                    state[1] = 32; // 材料不足
                                    returnState = 7; // 页面操作结束后返回该状态
                                    dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                    dialogStack.push(new Integer(32));
                                    dialogs[32].find("label6").setText("材料不足");
                                    dialogs[32].find("label7").setText("");
                                } else if (shortfallCost > 0) {
                                    state[1] = 44; // 提示购买材料
                                    returnState = 7;
                                    dialogs[44] = unnamed.UiManager.forCanvas(this).loadWidget("/exchange.uid");

                                    dialogStack.push(new Integer(44));
                                    dialogs[44].find("label10").setText("材料不足，缺少的材料将");
                                    dialogs[44].find("label14").setText("用" + shortfallCost + "金自动购买");
                                } else {
                                    enhanceItem(itemToUpgrade);
                                    upgraded = true;
                                }
                            }
                            // Page 7 is closed first, and the success notice returns to the
                            // upgrade list through returnState 26.
                            if (upgraded) { // 强化成功
                                closePage(7); // 关闭升级界面
                                state[1] = 32;
                                returnState = 26;
                                dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                dialogStack.push(new Integer(32));
                                dialogs[32].find("label6").setText("强化成功");
                                dialogs[32].find("label7").setText("装备等级+1");

                                return;
                            }
                        }

                        // Cancel returns to the upgrade list 26 without changing anything staged
                        // in candidateParts.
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
                            scripts[choiceScript].readJump(0, 2);
                            state[1] = 0;

                            keyState.setState((byte) 4);
                            closePage(10);
                            return;
                        }
                        if (id.equals("否") || id.equals("RSOFT")) {
                            scripts[choiceScript].readJump(1, 2);
                            state[1] = 0;
                            state[1] = 0;

                            keyState.setState((byte) 4);
                            closePage(10);
                            return;
                        }
                        break;
                    case 11 : //装备购买确认
                        if (id.equals("是")) { //这部分是-确认购买装备-逻辑
                            // buyItem decides whether the purchase happens. If it returns
                            // false, nothing changes and page 11 stays open.
                            if (buyItem(categoryParts)) {
                                closePage(11);

                                state[1] = 32;
                                returnState = 24;
                                dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                dialogStack.push(new Integer(32));

                                // The notice shows the bought part's name in its colorIds colour.
                                // returnState 24 returns to the purchase list when the notice is
                                // dismissed.
                                dialogs[32].find("label6")
                                        .setColor(EquipPart.PART_COLORS[categoryParts.colorIds[categoryParts.partMap[selectedSlot]]]);
                                dialogs[32].find("label6")
                                        .setText("" + categoryParts.partNames[categoryParts.partMap[selectedSlot]]);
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
                                    refreshLists = true;
                                    state[1] = 24;
                                    dialogs[24] = unnamed.UiManager.forCanvas(this).loadWidget("/purchase.uid");

                                    dialogStack.push(new Integer(24));

                                    dialogs[24].layoutMode = 4;
                                    break;
                                case 1 : // 出售界面
                                    refreshLists = true;
                                    state[1] = 28;
                                    dialogs[28] = unnamed.UiManager.forCanvas(this).loadWidget("/sold.uid");

                                    dialogStack.push(new Integer(28));

                                    dialogs[28].layoutMode = 4;
                                    break;
                                case 2 : // 离开
                                    keyState.setState((byte) 4);
                                    state[1] = 0;
                                    break;
                            }
                            return;
                        }
                        if (id.equals("RSOFT")) {
                            keyState.setState((byte) 4);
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
                                    refreshLists = true;
                                    state[1] = 38; 
                                    dialogs[38] = unnamed.UiManager.forCanvas(this).loadWidget("/baoguo.uid");

                                    dialogStack.push(new Integer(38));

                                    break;
                                case 1 :
                                    selectedSlot = 0;
                                    refreshLists = true;
                                    state[1] = 25;
                                    dialogs[25] = unnamed.UiManager.forCanvas(this).loadWidget("/baoguo.uid");

                                    dialogStack.push(new Integer(25));

                                    break;
                                case 2 :
                                    keyState.setState((byte) 4);
                                    state[1] = 0;
                                    break;
                            }
                            return;
                        }
                        if (id.equals("RSOFT")) {
                            keyState.setState((byte) 4);
                            state[1] = 0;

                            closePage(14);
                            return;
                        }
                        break;
                    case 15 :
                        // Opens the upgrade list with the flagBit reset to 0, after closing the
                        // question page.
                        if (id.equals("是")) {
                            selectedSlot = 0;
                            refreshLists = true;
                            state[1] = 26;

                            closePage(15);

                            dialogs[26] = unnamed.UiManager.forCanvas(this).loadWidget("/upgrade.uid");

                            dialogStack.push(new Integer(26));

                            dialogs[26].layoutMode = 4;

                            return;
                        }
                        if (id.equals("否") || id.equals("RSOFT")) {
                            keyState.setState((byte) 4);
                            state[1] = 0;

                            closePage(15);

                            return;
                        }
                        break;
                    case 17 :
                        // Clears the viewed mission and closes flagBit 22 before returning to play.
                        if (id.equals("RSOFT")) {
                            keyState.setState((byte) 4);
                            selectedMission = -1;
                            state[1] = 0;

                            closePage(22);
                            return;
                        }
                        break;
                    case 18 : // 修改音量对话
                        if (id.equals("LSOFT")) {//楼下是设置音量的代码段
                            // This is the same commit as the mode-12 volume page, except that no
                            // fallback to track 7 is applied when requestedIndex is -1.
                            volumeLevel = pendingVolume;
                            SoundManager.volume = 20 * (volumeLevel);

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
                        // Leaving the equipment page reopens the main menu, drops categoryParts and
                        // previewMechs, reloads item 30, and rebuilds the battle images from the
                        // four entries of equippedParts.
                        if (id.equals("RSOFT")) {
                            state[1] = 2;
                            closePage(20);
                            dialogs[2] = unnamed.UiManager.forCanvas(this).loadWidget("/menu.uid");

                            dialogStack.push(new Integer(2));//切回主菜单界面
                            this.categoryParts = null;
                            previewMechs = null;

                            currentItem = 0;
                            prepareGroup(30);

                            loadBattleImages(equippedParts[0], equippedParts[1], equippedParts[2], equippedParts[3]);
                        }

                        if (id.equals("装甲") || id.equals("机翼") || id.equals("主炮")
                                || id.equals("副炮")) {
                            // The category tab stored by the equipment page is kept so case 39 can
                            // restore it when the compare page closes.
                            equipSlotIndex = dialogs[20].cursor;
                            state[1] = 39;
                            closePage(20);
                            dialogs[39] = unnamed.UiManager.forCanvas(this).loadWidget("/compare.uid");

                            dialogStack.push(new Integer(39));

                            compareScroll[0] = 0;
                            compareScroll[1] = 0;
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

                            dialogStack.push(new Integer(2));
                        }

                        // The four mission buttons map to selectedMission 0 to 3. An empty mission
                        // (groupId -1) keeps the list open, although selectedMission still changes.
                        if (id.equals("任务一") ) {
                            selectedMission = 0;
                            if (missions[selectedMission].groupId != -1) {
                                state[1] = 22; // 查看任务页面
                                closePage(21);
                                dialogs[22] = unnamed.UiManager.forCanvas(this).loadWidget("/getmission.uid");

                                dialogStack.push(new Integer(22));

                                showRouteStatus(selectedMission);

                                return;
                            }
                        }

                        if (id.equals("任务二") ) {
                            selectedMission = 1;
                            if (missions[selectedMission].groupId != -1) {
                                state[1] = 22; // 查看任务页面
                                closePage(21);
                                dialogs[22] = unnamed.UiManager.forCanvas(this).loadWidget("/getmission.uid");

                                dialogStack.push(new Integer(22));

                                showRouteStatus(selectedMission);

                                return;
                            }
                        }

                        if (id.equals("任务三") ) {
                            selectedMission = 2;
                            if (missions[selectedMission].groupId != -1) {
                                state[1] = 22;
                                closePage(21);
                                dialogs[22] = unnamed.UiManager.forCanvas(this).loadWidget("/getmission.uid");

                                dialogStack.push(new Integer(22));

                                showRouteStatus(selectedMission);

                                return;
                            }
                        }

                        if (id.equals("任务四") ) {
                            selectedMission = 3;
                            if (missions[selectedMission].groupId != -1) {
                                state[1] = 22;

                                closePage(21);

                                dialogs[22] = unnamed.UiManager.forCanvas(this).loadWidget("/getmission.uid");

                                dialogStack.push(new Integer(22));

                                showRouteStatus(selectedMission);

                                return;
                            }
                        }

                        break;
                    case 22 : // 查看任务页面
                        if (id.equals("LSOFT")) {
                            // Main-line missions (mainLine 1) cannot be abandoned. The warning
                            // returns to the detail page 22 through returnState.
                            if (missions[selectedMission].mainLine == 1) {
                                state[1] = 32;
                                returnState = 22;
                                dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                dialogStack.push(new Integer(32));

                                dialogs[32].find("label6").setText("不能放弃主线任务");
                                dialogs[32].find("label7").setText("");
                            } else {
                                state[1] = 36;

                                dialogs[36] = unnamed.UiManager.forCanvas(this).loadWidget("/quitmission.uid");

                                dialogStack.push(new Integer(36));
                            }
                        }
                        if (id.equals("RSOFT")) {
                            selectedMission = -1;
                            state[1] = 21; // 回到任务选择页面

                            closePage(22);

                            dialogs[21] = unnamed.UiManager.forCanvas(this).loadWidget("/mission.uid");

                            dialogStack.push(new Integer(21));

                            return;
                        }
                        break;
                    case 23 : // 包裹界面
                        // Either soft key leaves the bag, clears the bag arrays and rebuilds the
                        // main menu.
                        if (id.equals("RSOFT") || id.equals("LSOFT")) {
                            listItemCounts = null;
                            listItemIds = null;
                            state[1] = 2; // 返回主菜单界面

                            closePage(23);

                            dialogs[2] = unnamed.UiManager.forCanvas(this).loadWidget("/menu.uid");

                            dialogStack.push(new Integer(2));
                            return;
                        }

                        break;
                    case 24 : // 购买装备界面
                        if (id.equals("购买装甲") || id.equals("购买机翼") || id.equals("购买主炮") || id.equals("购买副炮")) {
                            // Stages a candidate set without touching equippedParts, equippedLevels or
                            // baseValues. The chosen category gets the candidate part, level 0 and
                            // base 0, and the other three keep their current values.
                            for (int i = 0; i < equippedParts.length; i++) {
                                candidateParts[i] = equippedParts[i];
                            }
                            candidateParts[categoryParts.subtype] = categoryParts.partMap[selectedSlot];

                            for (int i = 0; i < equippedLevels.length; i++) {
                                candidateLevels[i] = equippedLevels[i];
                            }
                            candidateLevels[categoryParts.subtype] = 0;

                            for (int i = 0; i < baseValues.length; i++) {
                                candidateBases[i] = baseValues[i];
                            }
                            candidateBases[categoryParts.subtype] = 0;

                            state[1] = 11; // 购买装备确认页面
                            dialogs[11] = unnamed.UiManager.forCanvas(this).loadWidget("/buyconfirm.uid");

                            dialogStack.push(new Integer(11));

                            return;
                        }
                        if (id.equals("RSOFT")) {
                            keyState.setState((byte) 4);
                            state[1] = 0;

                            closePage(24);
                            this.categoryParts = null;
                            return;
                        }
                        break;
                    case 25 : // 出售物品界面
                        // The confirmation opens only after a bag selection has filled
                        // listItemIds; otherwise the left soft key does nothing here.
                        if (id.equals("LSOFT") && listItemIds != null) {
                                tradeQuantity = 0;
                                state[1] = 33; // 出售物品确认对话
                                dialogs[33] = unnamed.UiManager.forCanvas(this).loadWidget("/solditemconfirm.uid");

                                dialogStack.push(new Integer(33));
                        }

                        if (id.equals("RSOFT")) {
                            listItemCounts = null;
                            listItemIds = null;
                            keyState.setState((byte) 4);
                            state[1] = 0;
                            closePage(25);
                            return;
                        }
                        break;
                    case 26 : // 强化装备界面
                        if (id.equals("强化装甲") || id.equals("强化机翼") || id.equals("强化主炮") || id.equals("强化副炮")) {
                            // The same staging as a purchase, except that the category's level
                            // becomes the flagBit's layout byte (+2) plus 1, and candidateBases keeps
                            // every base value.
                            for (int i = 0; i < equippedParts.length; i++) {
                                candidateParts[i] = equippedParts[i];
                            }
                            candidateParts[categoryParts.subtype] = categoryParts.partMap[selectedSlot];

                            for (int i = 0; i < equippedLevels.length; i++) {
                                candidateLevels[i] = equippedLevels[i];
                            }
                            candidateLevels[categoryParts.subtype] = equipTable[categoryParts.subtype][selectedSlot * 5 + 2]
                                    + 1;

                            for (int i = 0; i < baseValues.length; i++) {
                                candidateBases[i] = baseValues[i];
                            }
                            state[1] = 7;
                            dialogs[7] = unnamed.UiManager.forCanvas(this).loadWidget("/newupgrade.uid");

                            dialogStack.push(new Integer(7));

                            return;
                        }
                        if (id.equals("RSOFT")) {
                            categoryParts = null;
                            keyState.setState((byte) 4);
                            state[1] = 0;

                            closePage(26);
                            return;
                        }

                        break;
                    case 27 : // 回复
                        if (id.equals("是")) {
                            // The repair cost is getTotalMaxHp() minus hitPoints. For example, with
                            // totalMaxHp 100 and hitPoints 70 the cost is 30: it is refused if coins holds
                            // 25, and otherwise coins drops to coins minus 30 and hitPoints becomes
                            // 100.
                            if (players[0].coins < players[0].getTotalMaxHp() - players[0].hitPoints) { // 检查金钱是否足够
                                state[1] = 32;
                                returnState = 27; // 关闭时跳转回当前对话
                                dialogs[32] = unnamed.UiManager.forCanvas(this).loadWidget("/warning.uid");

                                dialogStack.push(new Integer(32));
                                dialogs[32].find("label6").setText("金钱不足，");
                                dialogs[32].find("label7").setText("不能回复。");
                                return;
                            }
                            players[0].coins -= players[0].getTotalMaxHp() - players[0].hitPoints;

                            players[0].hitPoints = players[0].getTotalMaxHp();
                            // mana is refilled to getTotalMaxMana() in the same step, at no extra
                            // charge.
                            players[0].mana = players[0].getTotalMaxMana();
                            keyState.setState((byte) 4);
                            state[1] = 0;
                            closePage(27);
                            return;
                        }
                        if (id.equals("否") || id.equals("RSOFT")) {
                            keyState.setState((byte) 4);
                            state[1] = 0;

                            closePage(27);
                            return;
                        }
                        break;
                    case 28 : // 出售装备界面
                        if (id.equals("出售装甲") || id.equals("出售机翼") || id.equals("出售主炮") || id.equals("出售副炮")) {
                            state[1] = 31; // 出售确认对话
                            dialogs[31] = unnamed.UiManager.forCanvas(this).loadWidget("/soldconfirm.uid");

                            dialogStack.push(new Integer(31));

                            return;
                        }
                        if (id.equals("RSOFT")) {
                            keyState.setState((byte) 4);
                            state[1] = 0;

                            closePage(28);
                            this.categoryParts = null;
                            return;
                        }
                        break;
                    case 29 :
                        return;
                    case 30 :
                        if (id.equals("RSOFT")) {
                            keyState.setState((byte) 4);
                            state[1] = 0;

                            closePage(30);

                            // After page 30 closes, expProgress is passed to gainExperience
                            // together with 0 and the player's level.
                            gainExperience(expProgress, 0, players[0].playerLevel);
                            return;
                        }
                        break;
                    case 31 : // 出售装备确认对话
                        if (id.equals("是")) { 
                            // sellItem decides whether the sale happens. If it returns false, page
                            // 31 stays open and categoryParts is kept.
                            if (sellItem(categoryParts, selectedSlot)) {
                                state[1] = 28;//装备出售成功
                                closePage(31);
                                categoryParts = null;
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
                            // The warning page always returns to whatever page code returnState
                            // holds, so every caller sets returnState before opening it.
                            state[1] = returnState;
                            closePage(32);
                            return;
                        }
                        break;
                    case 33 : // 出售物品确认对话

                        if (id.equals("是")) {
                            // The text of label18 is parsed as an int for sellBagItems.
                            // Integer.parseInt throws NumberFormatException if that text is not a
                            // decimal integer.
                            sellBagItems(Integer.parseInt(dialogs[33].find("label18").getText()));
                            state[1] = 25;
                            closePage(33);
                            listItemCounts = null;
                            listItemIds = null;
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
                            keyState.setState((byte) 4);
                            state[1] = 0;

                            // Page code 34 closes flagBit 8 and resumes play.
                            closePage(8);
                            return;
                        }
                        break;
                    case 35 :
                        if (id.equals("RSOFT")) {
                            // Before returning to the page in returnState, item 30 and the battle
                            // images for the current equippedParts are reloaded.
                            currentItem = 0;
                            prepareGroup(30);
                            loadBattleImages(equippedParts[0], equippedParts[1], equippedParts[2], equippedParts[3]);

                            state[1] = returnState;
                            closePage(35);
                            return;
                        }
                        break;
                    case 36 : // 放弃任务对话
                        if (id.equals("是")) {
                            // Abandonment changes state only for a non-empty mission. In both
                            // cases selectedMission is cleared and the mission list reloads.
                            if (missions[selectedMission].groupId != -1) {
                                if (selectedMission == routeState[3]) {
                                    routeState[3] = -1;
                                }
                                // When the mission belongs to the current MapLoader.currentMapId or its
                                // cost is 5, every area is set to mode 1 and every bouncer to mode
                                // -1.
                                if (MapLoader.currentMapId == missions[selectedMission].goalMap
                                        || missions[selectedMission].missionType == 5) {
                                    for (int i = 0; i < warps.length; i++) {
                                        warps[i].mode = 1;
                                    }
                                    for (int i = 0; i < escorts.length; i++) {
                                        escorts[i].mode = -1;
                                    }
                                }
                                // The break stops after the first matching row, so a duplicate row
                                // with the same groupId and idInGroup stays.
                                for (int i = 0; i < questMarkers.length; i++) {
                                    if (questMarkers[i][3] == missions[selectedMission].groupId
                                            && questMarkers[i][4] == missions[selectedMission].idInGroup) {
                                        for (int j = 0; j < questMarkers[i].length; j++) {
                                            questMarkers[i][j] = -1;
                                        }
                                        break;
                                    }
                                }
                                // A mission with a flagBit drops its flag. For example, flagBit 37
                                // gives mask 1 << 5 = 32, which is subtracted from doneFlags[giverMap*3 +
                                // 1]; the subtraction clears the bit only while it is set. The
                                // mission is also marked empty, and scripts[flagBit] is reset when
                                // the giver map is the current map. A mission without a flagBit
                                // clears bountyState entries 0 to 2 instead.
                                if (missions[selectedMission].flagBit != -1) {
                                    int flagBit = 1 << (missions[selectedMission].flagBit % 32);
                                    doneFlags[missions[selectedMission].giverMap * 3
                                            + missions[selectedMission].flagBit / 32] -= flagBit;
                                    // 移除对应bit
                                    missions[selectedMission].groupId = -1;
                                    if (missions[selectedMission].giverMap == MapLoader.currentMapId) {
                                        scripts[missions[selectedMission].flagBit].reset();
                                    }
                                } else {
                                    bountyState[0] = -1;
                                    bountyState[1] = -1;
                                    bountyState[2] = -1;
                                }
                                // reset runs on both paths, after groupId has already been set to
                                // -1 on the flagBit path.
                                missions[selectedMission].reset();
                                routeState[0] = -1;
                            }
                            selectedMission = -1;
                            state[1] = 21; // 回到任务选择页面
                            // Page 36 is closed first and then page 22, each popping while on top,
                            // before the list page 21 reloads.
                            closePage(36);
                            closePage(22);
                            dialogs[21] = unnamed.UiManager.forCanvas(this).loadWidget("/mission.uid");

                            dialogStack.push(new Integer(21));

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
                            // only the right soft key also sets placeBannerTimer to 30.
                            for (int i = 0; i < minimapImages.length; i++) {
                                minimapImages[i] = null;
                            }
                            state[1] = 0;
                            keyState.setState((byte) 4);
                            closePage(37);
                        }
                        if (id.equals("RSOFT")) {
                            for (int i = 0; i < minimapImages.length; i++) {
                                minimapImages[i] = null;
                            }
                            placeBannerTimer = 30;
                            state[1] = 0;
                            keyState.setState((byte) 4);
                            closePage(37);
                            return;
                        }
                        break;
                    case 38 :
                        if (id.equals("LSOFT") && listItemIds != null) {
                            tradeQuantity = 0;
                            state[1] = 43; // 购买物品确认对话
                            dialogs[43] = unnamed.UiManager.forCanvas(this).loadWidget("/buyitemconfirm.uid");

                            dialogStack.push(new Integer(43));
                        }
                        if (id.equals("RSOFT")) {
                            listItemCounts = null;
                            listItemIds = null;
                            keyState.setState((byte) 4);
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

                            dialogStack.push(new Integer(20));

                            // Restores the category tab that was saved when the compare page
                            // opened.
                            dialogs[20].cursor = (byte) equipSlotIndex;
                            categoryParts = null;
                            currentItem = 0;
                            loadBattleImages(equippedParts[0], equippedParts[1], equippedParts[2], equippedParts[3]);
                        }
                        if (id.equals("第一格")) {
                            // The four flagBit buttons select compareScroll[0] plus 0 to 3, then equip
                            // through tryEquip in the compared item's category.
                            selectedSlot = compareScroll[0];
                            tryEquip(categoryParts.subtype);
                            return;
                        }
                        if (id.equals("第二格")) {
                            selectedSlot = compareScroll[0] + 1;
                            tryEquip(categoryParts.subtype);
                            return;
                        }
                        if (id.equals("第三格")) {
                            selectedSlot = compareScroll[0] + 2;
                            tryEquip(categoryParts.subtype);
                            return;
                        }
                        if (id.equals("第四格")) {
                            selectedSlot = compareScroll[0] + 3;
                            tryEquip(categoryParts.subtype);
                            return;
                        }
                        break;
                    case 41 : // 状态界面
                        if (id.equals("RSOFT")) {
                            previewMechs = null;
                            state[1] = 2;
                            closePage(41);
                            dialogs[2] = unnamed.UiManager.forCanvas(this).loadWidget("/menu.uid");

                            dialogStack.push(new Integer(2));
                            return;
                        }
                        break;
                    case 43 : // 购买物品确认对话
                        if (id.equals("是")) {
                            // The text of label18 is parsed the same way as on page 33 and passed
                            // to buyBagItems, and the handler then returns to the bag page 38.
                            buyBagItems(Integer.parseInt(dialogs[43].find("label18").getText()));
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
                            // list 26 becomes current, and enhanceItem runs.
                            if (equipTable[categoryParts.subtype][selectedSlot * 5 + 2] == categoryParts.maxLevels[categoryParts.partMap[selectedSlot]]) {
                                closePage(44);
                                levelUpItem(categoryParts);
                            } else {
                                state[1] = 26;
                                closePage(44);
                                closePage(7);
                                enhanceItem(categoryParts);
                                return;
                            }
                            return;
                        }
                        if (id.equals("否") || id.equals("RSOFT")) {
                            // Declining returns to the page in returnState without spending
                            // anything.
                            state[1] = returnState;
                            closePage(44);

                            return;
                        }
                        break;
                    case 45 : // 返回主菜单对话
                        if (id.equals("是")) {
                            // Resets the screens, replaces the static image array, re-runs
                            // initData and sets state[0] to -1. Slots 47 and 1 are closed in that
                            // order, each on top of the stack, and screenPhase[1] = 11 makes
                            // the entries differ so onSoftKey ignores input until they match
                            // again.
                            resetResources();

                            images = new Image[85];
                            initData();

                            phaseStep = 0;
                            state[0] = -1;
                            state[1] = 0;
                            stageCounter[0] = 0;
                            stageCounter[10] = 10;
                            keyState.setState((byte) 0);

                            closePage(47);
                            closePage(1);

                            screenPhase[1] = PHASE_LOAD;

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
            int hitIndex = -1;
            int freeIndex = -1;
            boolean foundInCache = false;

            for (int i = 0; i < imageKeys.length; i++) {
                if (resourcePath.equals(imageKeys[i])) {
                    foundInCache = true;
                    hitIndex = i;
                    break;
                }
            }
            // The first null entry is where a new image goes. Because closePage nulls every entry,
            // the cache fills again from index 0 after each page change.
            for (int i = 0; i < imageCache.length; i++) {
                if (imageCache[i] == null) {
                    freeIndex = i;
                    break;
                }
            }
            // A hit returns the same Image instance for that path every time until the next
            // closePage.
            if (foundInCache) {
                return imageCache[hitIndex];
            }
            imageKeys[freeIndex] = resourcePath;
            // Image.createImage(String) loads the image from the application's resources and
            // throws IOException if it cannot be read.
            imageCache[freeIndex] = Image.createImage(resourcePath);
            return imageCache[freeIndex];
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

        // Every closed page sets forceRedraw to 1.
        forceRedraw = 1;
        // dialogs[pageIndex] must be loaded before this call, since its elements array is
        // dereferenced here.
        for (int i = 0; i < dialogs[pageIndex].elements.length; i++) {
            dialogs[pageIndex].elements[i] = null;
        }
        dialogs[pageIndex] = null;
        // The stack is popped only when this page is on top. Closing a page that is not on top
        // leaves the stack unchanged.
        if (((Integer) dialogStack.peek()).intValue() == pageIndex) {
            dialogStack.pop();
        }
        // System.gc only requests a collection of the widget and images that were just dropped.
        System.gc();
    }
    /**
     * 暂停游戏时调用。
     */
    @Override
    public final void onPause() {
        // In mode 30 with state[0] at 0, the player's direction and attackFlag are also set to -1.
        // Both paths set paused, stop the music and call setState(0).
        if ((screenPhase[0] == 30) && (state[0] == 0)) {
            paused = true;
            SoundManager.stopMusic();
            keyState.setState((byte) 0);
            players[0].direction = -1;
            players[0].attackFlag = -1;
        } else {
            // In any other mode or state, only the pause flag, the music and the key state are
            // affected.
            paused = true;
            keyState.setState((byte) 0);
            SoundManager.stopMusic();
        }
        // 重置按键状态
        keyState.reset();
    }
    /**
     * 停止游戏时调用。
     */
    @Override
    public final void onStop() {
        // Unlike onPause, this neither sets paused nor touches the key state. It stops the music
        // and, in mode 30, clears the player's direction fields whatever state[0] holds.
        SoundManager.stopMusic();
        if (screenPhase[0] == 30) {
            players[0].direction = -1;
            players[0].attackFlag = -1;
        }
    }

	/*
	 * Draws one frame of the game through canvasHost, choosing what to paint from the screen code in
	 * state[0] and whether it matches state[1]. The map screen (state 0) is painted back to front:
	 * terrain, NPCs, background, hazards, players, bosses, entities, effects and items, gadgets,
	 * paths, units, then the HUD and finish overlays. Other screens draw little or nothing before the
	 * shared dialog pass. The dialog pass takes its panel index from the top of dialogStack. Every
	 * frame ends with the optional screen clear and loading overlay, which are driven by the
	 * pendingFlushes and fadeCounter counters.
	 */
	// 游戏引擎
    private void renderScene() {
        // Skips the whole frame while the screen is changing, unless the target is screen 5 or
        // forceRedraw requests a draw.
        if (this.state[0] != this.state[1] && this.state[1] != 5 && this.forceRedraw == 0) {
            return;
        }
        // A value of 1 forces exactly one frame through the check above, then is cleared.
        if (this.forceRedraw == 1) {
            this.forceRedraw = 0;
        }
        // Read once and reused by every dialog draw below.
        final int topPage = (Integer)this.dialogStack.peek();
        if (this.state[0] == 0) {
            this.canvasHost.drawMap(images, this.animSets, MapLoader.cellRects, this.viewport, MapLoader.layerInfo, MapLoader.layerPixels, MapLoader.layerIndices, this.brokenTiles, this.backdropImages, this.backdropRows);
            this.canvasHost.drawSortedNpcs(images, this.animSets, this.townAnims, this.townObjects, this.viewport, this.townFrames, this.townModules);
            if (this.backgroundImage != null) {
                this.canvasHost.drawMapBackground(this.backgroundImage, this.scrollOffset, this.viewport);
            }
            this.canvasHost.drawTraps(images, this.animSets, this.trapAnims, this.hazards, this.viewport, this.trapFrames, this.trapModules);
            this.canvasHost.drawWarps(images, this.animSets, this.warps, this.viewport);
            this.canvasHost.drawShadows(images, this.animSets, this.players, this.enemyPool, this.viewport);
            // Stat 15 of the first player takes priority over its cooldown bar. Values above 10
            // pass 3 as the second argument, values 1 to 10 pass 60, and otherwise a cooldown from
            // 1 to 13 is drawn against 13.
            if (this.players[0].slots[15] != 0) {
                if (this.players[0].slots[15] > 10) {
                    this.canvasHost.drawProgressBar(this.players[0].slots[15], 3, "");
                }
                else {
                    this.canvasHost.drawProgressBar(this.players[0].slots[15], 60, "");
                }
            }
            else if (this.players[0].cooldown > 0 && this.players[0].cooldown < 14) {
                this.canvasHost.drawProgressBar(this.players[0].cooldown, 13, "");
            }
            // The selection indicator appears only while the engine's own cooldown is zero.
            if (this.deathTimer == 0) {
                this.canvasHost.drawRouteArrow(images, this.animSets, 0, this.players, this.routeState, this.viewport);
            }
            // A null array or a mode of -1 in the first boss means no boss is drawn.
            if (this.bosses != null && this.bosses[0].mode != -1) {
                this.canvasHost.drawBoss(images, this.animSets, this.bossAnims, 0, this.bosses, this.viewport, this.bossFrames, this.bossModules);
            }
            this.canvasHost.drawEntities(images, this.animSets, this.players, this.crawlers, this.enemyPool, this.enemies, this.hazards, this.projectiles, this.escorts, this.drawList, this.viewport);
            this.canvasHost.drawQuestMarkers(images, this.animSets, this.questMarkers, this.viewport);
            // A mode of -1 marks an unused slot, here and in the loops below.
            for (int i = 0; i < this.pickups.length; ++i) {
                if (this.pickups[i].mode != -1) {
                    this.canvasHost.drawPickup(images, this.animSets, i, this.pickups, this.viewport);
                }
            }
            for (int i = 0; i < this.bullets.length; ++i) {
                if (this.bullets[i].mode != -1) {
                    this.canvasHost.drawFrameEffect(images, this.animSets, i, this.bullets, this.viewport);
                }
            }
            // Every drop is handed to drawDrone with no mode filter.
            if (this.drones != null) {
                for (int i = 0; i < this.drones.length; ++i) {
                    this.canvasHost.drawDrone(images, this.animSets, this.droneAnims, i, this.drones, this.viewport, this.droneFrames, this.droneModules);
                }
            }
            // Accessory sprites are left out whenever MapLoader.areaType is 1.
            if (MapLoader.areaType != 1 && this.pods != null) {
                for (int i = 0; i < this.pods.length; ++i) {
                    this.canvasHost.drawDrone(images, this.animSets, this.droneAnims, i, this.pods, this.viewport, this.droneFrames, this.droneModules);
                }
            }
            if (this.chains != null) {
                for (int i = 0; i < this.chains.length; ++i) {
                    this.canvasHost.drawTrail(images, this.animSets, i, this.chains, this.viewport);
                }
            }
            // Two passes, layer 0 then layer 1, so every layer-1 part of every unit is painted
            // over all layer-0 parts.
            for (int i = 0; i < this.damageNumbers.length; ++i) {
                if (this.damageNumbers[i].mode != -1) {
                    this.canvasHost.drawFloatingNumber(images, this.animSets, this.damageNumbers, i, this.viewport, 0);
                }
            }
            for (int i = 0; i < this.damageNumbers.length; ++i) {
                if (this.damageNumbers[i].mode != -1) {
                    this.canvasHost.drawFloatingNumber(images, this.animSets, this.damageNumbers, i, this.viewport, 1);
                }
            }
            this.canvasHost.drawStatusPanel(this.players, this.expProgress, this.hudImages[0], this.bosses, this.viewport, this.deathTimer);
            if (this.targetMarker[0] >= 0 && MapLoader.currentMapId == this.targetMarker[2]) {
                this.canvasHost.drawMarker(images, this.animSets, this.targetMarker[0] * 24, this.targetMarker[1] * 24, this.viewport);
            }
            this.canvasHost.drawQuestHint(this.placeBannerTimer, this.bountyState);
            this.canvasHost.drawTaskStatus(this.routeState, this.missions);
            // The overlay slides by advancing phaseStep toward phaseStepsTotal, one step per frame.
            if (this.continueOverlay > 0) {
                this.canvasHost.drawPressToContinue(this.message, this.phaseStep, this.phaseStepsTotal, this.finishPicture);
                if (this.phaseStep != this.phaseStepsTotal) {
                    ++this.phaseStep;
                }
            }
        }
        else if (this.state[0] != 4 && this.state[0] != 5 && this.state[0] != 1 && this.state[0] != 2 && this.state[0] != 7 && this.state[0] != 8 && this.state[0] != 10 && this.state[0] != 18 && this.state[0] != 19 && this.state[0] != 13 && this.state[0] != 14 && this.state[0] != 15 && this.state[0] != 16 && this.state[0] != 17 && this.state[0] != 20 && this.state[0] != 39 && this.state[0] != 21 && this.state[0] != 22 && this.state[0] != 23 && this.state[0] != 24 && this.state[0] != 11 && this.state[0] != 25 && this.state[0] != 38 && this.state[0] != 26 && this.state[0] != 27 && this.state[0] != 28 && this.state[0] != 31 && this.state[0] != 36) {
            // Reached only for screen codes outside the long exclusion list above; screen 29 shows
            // the finish overlay without advancing phaseStep.
            if (this.state[0] == 29) {
                this.canvasHost.drawPressToContinue(this.message, this.phaseStep, this.phaseStepsTotal, this.finishPicture);
            }
            else if (this.state[0] != 30 && this.state[0] == 12) {
                this.canvasHost.drawPromptNumbers(images, this.animSets, this.promptNumbers);
                for (int i = 0; i < this.bullets.length; ++i) {
                    if (this.bullets[i].mode != -1) {
                        this.canvasHost.drawFrameEffect(images, this.animSets, i, this.bullets, null);
                    }
                }
            }
        }
        // While the screen is changing, a panel is drawn only on the map screen, and not when the
        // finish overlay is up with dialog 0 on top.
        if (this.state[0] != this.state[1]) {
            if (this.continueOverlay <= 0 || topPage != 0) {
                if (this.state[0] == 0) {
                    if (this.continueOverlay > 0) {
                        this.canvasHost.drawPanel(this.dialogs[topPage]);
                    }
                    else {
                        this.canvasHost.drawPanel(this.dialogs[topPage]);
                    }
                }
            }
        }
        else {
            // On a settled screen every screen except 29 gets its dialog panel, under the same
            // finish-overlay exception.
            if (this.state[0] != 29 && (this.continueOverlay <= 0 || topPage != 0)) {
                this.canvasHost.drawPanel(this.dialogs[topPage]);
            }
            // Screen 20 previews a character built from init(3, 6, 2, 0) beside a stat gauge at
            // (180, 150).
            if (this.state[0] == 20) {
                if (this.previewMechs == null) {
                    (this.previewMechs = new Turret[1])[0] = new Turret();
                    this.previewMechs[0].init(3, 6, 2, 0);
                }
                this.canvasHost.drawCharacter(images, this.animSets, this.mechParts, 0, this.previewMechs, null, this.mechCannon, this.dronePods, true);
                this.canvasHost.drawSlidingPreview(images, this.animSets, this.currentPartType, this.currentItem, 180, 150, this.previewFrame, this.previewFrameMax);
            }
            else if (this.state[0] == 41) {
                if (this.previewMechs == null) {
                    (this.previewMechs = new Turret[1])[0] = new Turret();
                    this.previewMechs[0].init(2, 4, 2, 0);
                }
                this.canvasHost.drawCharacter(images, this.animSets, this.mechParts, 0, this.previewMechs, null, this.mechCannon, this.dronePods, true);
            }
            else if (this.state[0] == 35) {
                // The icon is placed 50 right and 60 below the dialog's "label13" widget, and only
                // once direction data exists.
                if (AnimationData.directionData != null) {
                    this.canvasHost.drawPreview(images, this.animSets, this.currentPartType, this.currentItem, this.dialogs[topPage].find("label13").x + 50, this.dialogs[topPage].find("label13").y + 60, new int[] { -10, 0, 0, 0, -5, 5, 0, 0, 0, 20 });
                }
            }
            else if (this.state[0] == 18) {
                // Screen 18 shows a health bar for pendingVolume.
                this.canvasHost.drawVolumeLevel(this.pendingVolume);
            }
            else if (this.state[0] == 37) {
                // Screen 37 draws the minimap from the cached images within minimapView.
                this.canvasHost.drawMinimap(this.minimapImages, this.visitedMaps, this.mapCursor, this.minimapView);
            }
        }
        // Runs after all other drawing, so a pending clear blanks the whole frame.
        if (this.pendingFlushes > 0) {
            this.canvasHost.clearScreen();
            --this.pendingFlushes;
        }
        // Painted last so the loading overlay covers everything else.
        if (this.fadeCounter < 5) {
            this.canvasHost.drawLoadingProgress(images, this.animSets, this.stageCounter[0], this.stageCounter[10], this.loadingAnimated);
        }
    }

	/*
	 * Gathers the live, on-screen objects from several object arrays into a table of typed rows with
	 * positions, and loads one chunk of scripts from a resource file. buildHitTable makes two passes
	 * over the arrays: the first counts the rows, the second fills an array of that exact size.
	 * loadScripts picks a chunk by position, builds one ScriptReader per script in it, and uses
	 * doneFlags at the current MapLoader.currentMapId to decide which scripts start already at their end.
	 */
	/**
	 * The counting pass and the filling pass must test exactly the same conditions in the same
	 * order, or the fill overruns the array or leaves zeroed rows at the end. Rows come out as
	 * player, crawlers, escorts, enemyPool, enemies, projectiles, boss, hazards.
	 */
	private void buildHitTable() {
	      this.drawList = null;
	      int tblLen = 0;
	      // Only the first player is considered, so players must hold at least one element.
	      if(this.players[0].mode != -1) {
	         ++tblLen;
	      }

	      int a;
	      for(a = 0; a < this.crawlers.length; ++a) {
	         if(this.crawlers[a].mode != -1 && this.crawlers[a].inRegion(this.viewport, 0, 1, 1)) {
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.escorts.length; ++a) {
	         if(this.escorts[a].mode != -1 && this.escorts[a].inRegion(this.viewport, 0, 1, 1)) {
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.enemyPool.length; ++a) {
	         if(this.enemyPool[a].mode != -1 && this.enemyPool[a].inRegion(this.viewport, 0, 1, 1)) {
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.enemies.length; ++a) {
	         // Enemies with a pose other than -1 are left out, and visibility is tested
	         // over a 2 by 2 area instead of 1 by 1.
	         if(this.enemies[a].groupIndex != -1 && this.enemies[a].mode != -1 && this.enemies[a].pose == -1 && this.enemies[a].inRegion(this.viewport, 0, 2, 2)) {
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.projectiles.length; ++a) {
	         // Projectiles of type 2 or 7 get a row even when inRegion fails.
	         if(this.projectiles[a].mode != -1 && (this.projectiles[a].inRegion(this.viewport, 0, 2, 2) || this.projectiles[a].type == 2 || this.projectiles[a].type == 7)) {
	            ++tblLen;
	         }
	      }

	      // The boss array may be null; when present only its first element counts.
	      if(this.bosses != null && this.bosses[0].mode != -1) {
	         ++tblLen;
	      }

	      for(a = 0; a < this.hazards.length; ++a) {
	         // The visibility width comes from the hazard's width in 24-unit tiles, so a width of
	         // 72 tests 3 tiles across.
	         if(this.hazards[a].groupIndex != -1 && this.hazards[a].mode != -1 && this.hazards[a].pose == -1 && this.hazards[a].inRegion(this.viewport, 0, this.hazards[a].drawOffsetX / 24, 2)) {
	            ++tblLen;
	         }
	      }

	      // tblLen is reset next and reused as the write cursor for the filling pass.
	      this.drawList = new int[tblLen][4];
	      tblLen = 0;
	      if(this.players[0].mode != -1) {
	         this.drawList[0][0] = 0;
	         this.drawList[0][1] = 0;
	         this.drawList[0][2] = this.players[0].pixelX();
	         // Every row adds 24 to the y coordinate, whichever type it holds.
	         this.drawList[0][3] = this.players[0].pixelY() + 24;
	         ++tblLen;
	      }

	      for(a = 0; a < this.crawlers.length; ++a) {
	         if(this.crawlers[a].mode != -1 && this.crawlers[a].inRegion(this.viewport, 0, 1, 1)) {
	            this.drawList[tblLen][0] = 1;
	            this.drawList[tblLen][1] = a;
	            this.drawList[tblLen][2] = this.crawlers[a].pixelX();
	            this.drawList[tblLen][3] = this.crawlers[a].pixelY() + 24;
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.escorts.length; ++a) {
	         if(this.escorts[a].mode != -1 && this.escorts[a].inRegion(this.viewport, 0, 1, 1)) {
	            this.drawList[tblLen][0] = 6;
	            this.drawList[tblLen][1] = a;
	            this.drawList[tblLen][2] = this.escorts[a].pixelX();
	            this.drawList[tblLen][3] = this.escorts[a].pixelY() + 24;
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.enemyPool.length; ++a) {
	         if(this.enemyPool[a].mode != -1 && this.enemyPool[a].inRegion(this.viewport, 0, 1, 1)) {
	            this.drawList[tblLen][0] = 2;
	            this.drawList[tblLen][1] = a;
	            this.drawList[tblLen][2] = this.enemyPool[a].pixelX();
	            this.drawList[tblLen][3] = this.enemyPool[a].pixelY() + 24;
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.enemies.length; ++a) {
	         if(this.enemies[a].groupIndex != -1 && this.enemies[a].mode != -1 && this.enemies[a].pose == -1 && this.enemies[a].inRegion(this.viewport, 0, 2, 2)) {
	            this.drawList[tblLen][0] = 3;
	            this.drawList[tblLen][1] = a;
	            // Enemies store tile coordinates, converted here to units of 24: tileX 5 and tileY
	            // 3 give x 120 and y 96.
	            this.drawList[tblLen][2] = this.enemies[a].tileX * 24;
	            this.drawList[tblLen][3] = this.enemies[a].tileY * 24 + 24;
	            ++tblLen;
	         }
	      }

	      for(a = 0; a < this.projectiles.length; ++a) {
	         if(this.projectiles[a].mode != -1 && (this.projectiles[a].inRegion(this.viewport, 0, 2, 2) || this.projectiles[a].type == 2 || this.projectiles[a].type == 7)) {
	            this.drawList[tblLen][0] = 4;
	            this.drawList[tblLen][1] = a;
	            this.drawList[tblLen][2] = this.projectiles[a].pixelX();
	            this.drawList[tblLen][3] = this.projectiles[a].pixelY() + 24;
	            ++tblLen;
	         }
	      }

	      if(this.bosses != null && this.bosses[0].mode != -1) {
	         this.drawList[tblLen][0] = 5;
	         this.drawList[tblLen][1] = 0;
	         this.drawList[tblLen][2] = this.bosses[0].pixelX();
	         this.drawList[tblLen][3] = this.bosses[0].pixelY() + 24;
	         ++tblLen;
	      }

	      for(a = 0; a < this.hazards.length; ++a) {
	         if(this.hazards[a].groupIndex != -1 && this.hazards[a].mode != -1 && this.hazards[a].pose == -1 && this.hazards[a].inRegion(this.viewport, 0, this.hazards[a].drawOffsetX / 24, 2)) {
	            this.drawList[tblLen][0] = 7;
	            this.drawList[tblLen][1] = a;
	            // Hazards use the same tile-to-unit conversion as enemies.
	            this.drawList[tblLen][2] = this.hazards[a].tileX * 24;
	            this.drawList[tblLen][3] = this.hazards[a].tileY * 24 + 24;
	            ++tblLen;
	         }
	      }

	   }
	/**
	 * Expected layout is a byte chunk count, then chunks each led by a short length; inside the
	 * chosen chunk come a byte script count and scripts each led by a short length. Any exception
	 * is printed and swallowed, which can leave frames only partly filled.
	 */
	private void loadScripts(String filename, int preSkip) {
		try {
            InputStream fileStream = (new Object()).getClass().getResourceAsStream("/" + filename);
         	DataInputStream scriptStream = new DataInputStream(fileStream);

			scriptStream.readByte();//chunkCount

			for(int a=0;a<preSkip;a++)
			{
				// Each of the first preSkip chunks is passed over using its own length prefix.
				scriptStream.skip(scriptStream.readShort());//dataLength
			}

			scriptStream.readShort();//dataLength

			byte[][] scriptBytes=new byte[scriptStream.readByte()][];
			scripts=new ScriptReader[scriptBytes.length];
			for(int a=0;a<scriptBytes.length;++a)
			{
				scriptBytes[a]=new byte[scriptStream.readShort()];
				scriptStream.readFully(scriptBytes[a]);

				// The % is applied before the shift, so script 37 tests bit 1<<5 in word currentMapId*3+1.
				int bit=1<<a%32;

				if((doneFlags[MapLoader.currentMapId*3+a/32]&bit)!=0)//flag set for this script
				{
						scripts[a]=new ScriptReader(scriptBytes[a]);
						// With pos at the script's length the reader begins with no bytes left to
						// read.
						scripts[a].pos=(short)scripts[a].script.length;//start at end of script
				}
				else
				{
					scripts[a]=new ScriptReader(scriptBytes[a]);
				}
			}
			scriptStream.close();
		}catch(Exception e)
		{e.printStackTrace();}
	}
}
