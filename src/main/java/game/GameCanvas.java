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

import javax.microedition.lcdui.Image;

public final class GameCanvas extends AnimationData implements unnamed.EventHandler {
	private int hitCount = 0;
	private int actionPhase = 0;
	private int facing = 0;
	private int[] bossState = {-1, -1, -1, -1};
	private int cursorRow = 0;
	private int[] choiceIndices = {-1, -1, -1};
	private int frameCount = 0;
	private int scrollOffset = 0;
	private int selectedSlot = 0;
	private int currentIndex = 0;
	private int currentItem = 0;
	private int activeType = 0;
	private int lives = 0;
	private int maxLives = 5;
	private int healthPoints = 0;
	private int energy = 0;
	private int elapsedTicks;
	private byte dialogMode = -1;
	private long animTick = 0;
	private boolean dirty = false;
	private boolean paused = false;
	private boolean musicOn = false;
	private int currentMap = -1;
	private int currentIndex2 = -1;
	/**
	 * Only slot 0 is filled during construction, from "/game_hp.uid"; the other 49 slots start
	 * null.
	 */
	private unnamed.Widget[] dialogs = new unnamed.Widget[50];
	private byte[] routeBuffer = new byte[60];
	private byte[] columnBuffer = new byte[60];
	private byte[] cellBuffer = new byte[60];
	private byte[] moveSteps = new byte[250];
	private byte[] dataBuffer = new byte[500];
	private int fadeCounter = 0;
	private byte[] colorRgb = {0, 0, 0};
	private int equipSlotIndex = 0;
	private short[][] slotTable = new short[10][6];
	private int[][] gridData = null;
	private int cameraX = 0;
	/**
	 * This field is static, so every GameCanvas shares it, and each new instance assigns it again
	 * in the constructor.
	 */
	public static ActorMover renderer;
	private GameScreen canvasHost;
	private KeyState audio = null;
	private int cooldown = 0;
	private int[] animationDelays = {8, 8};
	private int frameDelay = 0;
	private int actionCount = 0;
	private int[] counters = {0, 0, 0, 0, 0};
	private String[] labels = {"", ""};
	private int[] labelColors = {-1, -1};
	private Image background = null;
	private String message = "";
	private String[] options = null;
	private int choice = 0;
	private byte[] mapData = null;
	private byte[] missionData = null;
	/**
	 * The length is fixed when the object is built at three times MapLoader.moveCost.length; for
	 * example, 20 move-cost entries would give 60 flags.
	 */
	private int[] doneFlags = new int[MapLoader.moveCost.length * 3];
	private int[] onceFlags = new int[3];
	private int[] mapCursor = {-1, -1, -1};
	/**
	 * The clip starts as a 240 by 240 area at the origin.
	 */
	private int[] clipRect = {0, 0, 240, 240};
	private int clipX = 0;
	private int clipY = 0;
	private int[] goldCounts = {0, 0};
	private int maxSpeed = 3;
	private int bonusTimer = 0;
	private int difficulty = 3;
	private int gameOverFlag = 0;
	private int attempts = 0;
	private int spawnType = 0;
	private ObjectStack eventQueue = new ObjectStack(0);
	private int mode = 0;
	private byte queuedItemA = -1;
	private byte flagB = -1;
	private byte flagC = -1;
	private int[] defaultStats = {2600, 2600, 2300, 2300, 400, 300, 60, 0, 0};
	private int[] mapIndex = null;
	private byte[] phaseQueue;
	private int phaseStep = 0;
	private int phaseStepsTotal = 10;
	private byte pendingFlushes = 0;
	private byte finished = 0;
	private byte effectCue = 0;
	private byte subState = 0;
	private boolean dirty2 = false;
	private Image finishPicture = null;
	private Image[] arrowImages = new Image[2];
	private Image backgroundImage = null;
	private Image[] backgroundImages = null;
	private Image[] cachedImages = new Image[14];
	private Image[] frameImages = null;
	/**
	 * This array is static, so its 85 slots are shared by all instances rather than held per
	 * canvas.
	 */
	public static Image[] images = new Image[85];

	/**
	 * imageCache and imageKeys are parallel arrays of the same length (100), so slot i of one
	 * matches slot i of the other.
	 */
	private Image[] imageCache = new Image[100];
	private String[] imageKeys = new String[100];
public byte[] state;
	private byte[] flagTable = {1, -1, 0, 0, 0, 1, 1};
	private short[] pageState = {0, 0};
	private short[] inputState = {0, -1, 0, 0, 0, 0};
	private short[] directionState = {0, -1, 0, 0, 0, 0};
	private int stage = 2;
	private short[] itemSlots;
	private short[][] portalTable;
	private int[][] hitBoxes;
	private short[][] attributeMap;
	private EntryBuffer camera = new EntryBuffer();
	private byte[] triggerFlags = {-1, 0, 0, -1, -1, 0, 5};
	private byte[] actionFlags = {-1, -1, -1, -1};
	private Particle[] actorGroupsA;
	private Particle[] actorGroupsB;
	private ScriptReader[] frames = null;
	private byte[] portalFlags = {0, 0};
	private SoundManager mapLayer = null;
	private Projectile introScreen;
	private Monster[] allSprites;
	private Monster[] doorActors;
	private Monster[] enemies;
	private Monster[] hazards;
	private TrackedActor[] areas;
	private Turret[] players = null;
	private Turret[] dummyUnits = null;
	private EquipPart selectedItem;
	private EquipPart[] cities;
	private int[] bonus2 = {0, 0, 0, 0};
	private int[] levelMaxima = {0, 0, 0, 0};
	public int[] spawnPoint = {0, -1, 0, -1};
	private int[] equippedBackup = {0, -1, 0, -1};
	private int[] baseValues = {0, 0, 0, 0};
	private int[] endPoints = {0, 0, 0, 0};
	private byte[][] layoutTable = {{0, 0, 0, 0, 0, 0, 4, 0, 1, 1}, {1, 0, 0, 0, 0, 1, 4, 3, 1, 1}, {2, 0, 0, 0, 0, 2, 8, 0, 1, 1}, {3, 0, 0, 0, 0, 3, 4, 0, 1, 1}};
	private byte[][] layoutRows = null;
	private byte[][] patternTable = {{0, 1, 2, 3}, {0, 2, 3, 5}, {0, 4, 7, 8, 9, 12}, {0, 5}};
	private Effect[] actorTypes;

	private byte[] damageCounts = new byte[32];

	private byte[] equipLevels = null;

	private byte[] currentSlots = null;
	private int confirmIndex = 0;
	private Counter[] bouncers;
	private Physics[] crawlers;
	private Enemy[] effects;
	private GameBoard[] bosses;
	private Unit[] projectiles;
	private Chaser[] drops;
	private Chaser[] indicators;
	private PositionHistory[] chains;
	private Frame[] bullets;
	private SpellInfo[] missions;
	private int[] scoreValues;
	private int agentIndex = -1;
	private String missionName = "";
	private String missionDesc = "";
	private byte missionCount;
	private byte missionLevel;
	private byte missionGroup;
	private byte missionIndex;
	private byte missionRange;
	private byte missionTime;
	private byte missionReward;
	private int gameStateCount;
	private int[] clipTable;
	private int[] clipTableAlt;
	private RecordStoreHelper backupEvent;
	private RecordStoreHelper archive;
	public RecordStoreHelper actorStore;
	private RecordStoreHelper robotEvent;
	private RecordStoreHelper robotMission;
	private RecordStoreHelper robotActor;
	private Image exitLogo = null;
	private int logoIndex = 0;

	public GameCanvas(GameScreen canvasHost) {
		// Each persistent store is paired with a store whose name has the "tmp" prefix:
		// RobotEvent, RobotMission and RobotActor each have one.
		backupEvent = new RecordStoreHelper("RobotEvent");
		robotEvent = new RecordStoreHelper("tmpRobotEvent");
		archive = new RecordStoreHelper("RobotMission");
		robotMission = new RecordStoreHelper("tmpRobotMission");
		actorStore = new RecordStoreHelper("RobotActor");
		robotActor = new RecordStoreHelper("tmpRobotActor");
		renderer = ActorMover.getInstance();
		audio = new KeyState("game.key", 171);
		this.canvasHost = canvasHost;
		audio.setState((byte) 2);
		// The two-byte state array and the twenty-byte phaseQueue are created here rather than at
		// their declarations.
		state = new byte[2];
		this.phaseQueue = new byte[20];
		this.phaseQueue[0] = 0;
		// Only index 10 changes from Java's default of zero, since index 0 is already zero.
		this.phaseQueue[10] = 10;
		this.backgroundImages = new Image[2];
		// index is declared outside the try so the loop stops at the first image that fails,
		// instead of skipping it.
		int index = 0;
		// Loading stops at the first logo image that fails to load.
		try {
			// Every slot after a failed load stays null; if /logo1.png is missing,
			// backgroundImages[1] is null, so code that reads this array must allow for nulls.
			while (index < this.backgroundImages.length) {
				this.backgroundImages[index] = Image.createImage(new StringBuffer().append("/logo").append(index).append(".png").toString());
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
		unnamed.UiManager.addHandler(new ImageLoader(this));
		dialogs[0] = unnamed.UiManager.forCanvas(this).loadWidget("/game_hp.uid");
		// The queue is never empty once construction finishes, and its first entry is Integer 0.
		eventQueue.push(new Integer(0));
	}

	/**
	 * The whole array is written from offset 0 into record 1, and the store is closed after every
	 * call. A null data array throws at data.length before anything is written.
	 */
	private static void saveRecord(RecordStoreHelper store, int index, byte[] data) {
		store.setRecord(1, data, 0, data.length);
		store.closeStore();
	}

}
