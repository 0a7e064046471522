package game;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drives the game as GameScreen's loop does: one GameCanvas.update per frame, and keys through the
 * screen's key handlers with MicroEmulator's key codes. Reads the game's state by field name.
 */
final class Play {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

	static final String[] STORES = { "RobotEvent", "tmpRobotEvent", "RobotMission", "tmpRobotMission", "RobotActor",
			"tmpRobotActor" };

	/**
	 * Bytes printed on the JVM's System.err, where the game prints the exceptions it catches and goes
	 * on (read through reflection: MicroEmulator turns the tests' own System.err into its log).
	 */
	private static int printed;

	static {
		try {
			final PrintStream err = (PrintStream) System.class.getField("err").get(null);
			System.setErr(new PrintStream(new OutputStream() {
				public void write(int b) {
					printed++;
					err.write(b);
				}
			}, true));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	final GameScreen screen;
	final GameCanvas game;

	/** A game as it starts, on a phone with no saved game unless keepSaves. */
	Play(boolean keepSaves) {
		if (!keepSaves)
			for (int i = 0; i < STORES.length; i++)
				try {
					// an earlier game in this run may hold the store open, and an open store is not deleted
					RecordStore.openRecordStore(STORES[i], true).closeRecordStore();
					RecordStore.deleteRecordStore(STORES[i]);
				} catch (Exception e) {
				}
		printed = 0;
		screen = new GameScreen();
		game = screen.game;
	}

	/** Whether the game printed an error (a stack trace of what it caught) since this Play began. */
	boolean printedErrors() {
		return printed > 0;
	}

	void frames(int n) {
		for (int i = 0; i < n; i++)
			game.update();
	}

	/** A key pressed for one frame. */
	void press(int key) {
		screen.keyPressed(key);
		game.update();
		screen.keyReleased(key);
		game.update();
	}

	/** A key held for n frames. */
	void hold(int key, int n) {
		screen.keyPressed(key);
		frames(n);
		screen.keyReleased(key);
		game.update();
	}

	Object get(String field) {
		try {
			Field f = GameCanvas.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(game);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void set(String field, Object value) {
		try {
			Field f = GameCanvas.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(game, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The colour (0xRRGGBB) the game last drew at (x, y) of its 240x320 screen. */
	int pixel(int x, int y) {
		try {
			Field f = GameScreen.class.getDeclaredField("screen");
			f.setAccessible(true);
			int[] rgb = new int[1];
			((Image) f.get(screen)).getRGB(rgb, 0, 1, x, y, 1, 1);
			return rgb[0] & 0xFFFFFF;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	int phase() {
		return ((int[]) get("screenPhase"))[0];
	}

	/** The page code of play (state[0]): 0 on the map, else the open page. */
	int page() {
		return ((byte[]) get("state"))[0];
	}

	Turret player() {
		return ((Turret[]) get("players"))[0];
	}

	/** Steps frames until the phase is reached, at most limit frames. */
	void untilPhase(int phase, int limit) {
		for (int i = 0; i < limit && phase() != phase; i++)
			game.update();
	}

	/** From the start to the main menu with its intro skipped. */
	Play toMenu() {
		untilPhase(12, 200);
		press('0');
		frames(2);
		return this;
	}

	/**
	 * Takes a warp to the entry of a map as updatePlayer does, then steps on until play starts and
	 * takes keys.
	 */
	Play warp(int map, int entry) {
		MapLoader.pendingMapId = map;
		MapLoader.spawnArea = entry;
		((byte[]) get("stageCounter"))[0] = 0;
		((byte[]) get("stageCounter"))[10] = 15;
		set("phaseStep", new Integer(0));
		((int[]) get("screenPhase"))[1] = 21;
		((byte[]) get("state"))[0] = -1;
		((byte[]) get("state"))[1] = 0;
		frames(2);
		untilPhase(30, 400);
		frames(6);
		return this;
	}

	/** New game from the main menu, through its intro, on to the first frames of play on the town map. */
	Play newGame() {
		toMenu();
		press(FIRE);
		untilPhase(30, 400);
		untilPhase(38, 100);
		untilPhase(30, 400);
		frames(5);
		return this;
	}

	/** Continue from the main menu (its cursor starts there when a game is saved), on to play. */
	Play continueGame() {
		toMenu();
		press(FIRE);
		untilPhase(30, 400);
		frames(5);
		return this;
	}

	/** Walks the player on the map, along x first, until it stands on tile (x, y); a gate tile starts its warp. */
	Play walkTo(int x, int y) {
		for (int i = 0; i < 300 && (player().tileX != x || player().tileY != y); i++)
			hold(player().tileX != x ? (player().tileX < x ? RIGHT : LEFT) : player().tileY < y ? DOWN : UP, 1);
		return this;
	}

	/** Holds a direction key until the player has left the map, then steps until play resumes. */
	Play leave(int key) {
		int map = MapLoader.currentMapId;
		for (int i = 0; i < 100 && MapLoader.currentMapId == map; i++)
			hold(key, 1);
		untilPhase(30, 400);
		frames(5);
		return this;
	}
}
