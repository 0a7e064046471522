package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.TextBox;
import unnamed.Widget;

/** Play on the map: walking, running, warps, the small map, the pause page and the hidden screen. */
@RunWith(Emulated.class)
public class MapPlayTest {

	/** A new game on the town map 53 with its greeting read. */
	private static Play town() {
		Play play = new Play(false).newGame();
		play.frames(30);
		for (int i = 0; i < 5 && play.page() != 0; i++) {
			play.press(Play.FIRE);
			play.frames(3);
		}
		assertEquals(0, play.page());
		return play;
	}

	/** One step: a direction pressed for a frame, then a pause long enough not to run. */
	private static void step(Play play, int key) {
		play.press(key);
		play.frames(5);
	}

	/** Steps in one direction until the player stops or the map changes, at most n steps. */
	private static void walk(Play play, int key, int n) {
		int map = MapLoader.currentMapId;
		for (int i = 0; i < n && MapLoader.currentMapId == map; i++) {
			int x = play.player().pixelX(), y = play.player().pixelY();
			step(play, key);
			if (x == play.player().pixelX() && y == play.player().pixelY())
				break;
		}
	}

	/** Waits for a map to load and for its first frames, which take no keys. */
	private static void arrive(Play play) {
		play.untilPhase(30, 100);
		play.frames(10);
	}

	/** From the town's start to the row of its west gate (tile 0, 10), the gate on the left. */
	private static void toWestGate(Play play) {
		walk(play, Play.LEFT, 20);
		while (play.player().pixelY() > 10 * 24)
			step(play, Play.UP);
	}

	/** From the town's start through its west gate and map 50's west gate to the battle map 0. */
	private static void toMap0(Play play) {
		toWestGate(play);
		walk(play, Play.LEFT, 5);
		arrive(play);
		walk(play, Play.LEFT, 40);
		arrive(play);
		assertEquals(0, MapLoader.currentMapId);
	}

	private static short[] view(Play play) {
		return ((short[][]) play.get("viewport"))[0];
	}

	/**
	 * Record 1 of a store, left open: MicroEmulator keeps one open flag per store, so closing it
	 * here would close it under the game.
	 */
	private static byte[] record(String store) throws Exception {
		return RecordStore.openRecordStore(store, false).getRecord(1);
	}

	private static Widget top(Play play) {
		return ((Widget[]) play.get("dialogs"))[((Integer) ((ObjectStack) play.get("dialogStack")).peek()).intValue()];
	}

	private static boolean visited(Play play, int map) {
		return (((int[]) play.get("visitedMaps"))[map / 32] & 1 << map % 32) != 0;
	}

	@Test
	public void walksInFourDirectionsToBlockedTilesWithTheViewFollowingAndRunsOnBattleMaps() {
		Play play = town();
		Turret p = play.player();
		int x = p.pixelX(), y = p.pixelY();
		assertEquals(72, view(play)[0]);
		step(play, Play.LEFT);
		assertEquals(x - 12, p.pixelX());
		// the town has no running: a second press at once is another walking step
		play.press(Play.LEFT);
		assertEquals(0, p.runState);
		assertEquals(x - 24, p.pixelX());
		play.frames(5);
		step(play, Play.RIGHT);
		assertEquals(x - 12, p.pixelX());
		step(play, Play.UP);
		assertEquals(y - 12, p.pixelY());
		step(play, Play.DOWN);
		assertEquals(y, p.pixelY());

		// the west wall stops the player, and the view has scrolled to the map's left edge
		walk(play, Play.LEFT, 20);
		assertEquals(24, p.pixelX());
		assertEquals(0, view(play)[0]);
		step(play, Play.LEFT);
		assertEquals(24, p.pixelX());
		int top = view(play)[1];
		while (p.pixelY() > 10 * 24)
			step(play, Play.UP);
		assertTrue(view(play)[1] < top);

		// on a battle map a second press within five frames runs, 18 pixels a step, until released
		toMap0(play);
		Enemy[] enemies = (Enemy[]) play.get("enemyPool");
		for (int i = 0; i < enemies.length; i++)
			enemies[i].mode = -1; // no enemy in the way
		p = play.player();
		x = p.pixelX();
		y = p.pixelY();
		play.press(Play.LEFT);
		play.screen.keyPressed(Play.LEFT);
		play.frames(11);
		assertEquals(1, p.runState);
		assertEquals(x - 12 - 3 * 18, p.pixelX());
		play.screen.keyReleased(Play.LEFT);
		play.frames(1);
		assertEquals(0, p.runState);
		play.frames(5);
		play.press(Play.UP);
		play.hold(Play.UP, 6);
		assertEquals(y - 6 - 2 * 18, p.pixelY()); // the first press turns the player up with half a step
	}

	@Test
	public void aWarpLoadsItsTargetMapAtTheEntryAndSavesTheGame() throws Exception {
		Play play = town();
		toWestGate(play);
		assertEquals(53, record("RobotActor")[0]);
		play.screen.keyPressed(Play.LEFT);
		play.untilPhase(21, 20);
		play.screen.keyReleased(Play.LEFT);
		assertEquals(21, play.phase());
		arrive(play);
		assertEquals(50, MapLoader.currentMapId);
		Turret p = play.player();
		assertEquals(15, p.tileX);
		assertEquals(10, p.tileY);
		assertEquals(2, p.faceDir);
		byte[] actor = record("RobotActor");
		assertEquals(50, actor[0]);
		assertEquals(15, actor[2]);
		assertEquals(10, actor[3]);
		assertEquals(((int[]) play.get("doneFlags")).length * 4, record("RobotEvent").length);
		assertNotNull(record("RobotMission"));

		// standing in the gate, only a push in the gate's own direction warps: back to the town's
		// west gate, facing into the town
		step(play, Play.UP);
		assertEquals(30, play.phase());
		step(play, Play.DOWN);
		step(play, Play.RIGHT);
		arrive(play);
		assertEquals(53, MapLoader.currentMapId);
		assertEquals(0, play.player().tileX);
		assertEquals(10, play.player().tileY);
		assertEquals(3, play.player().faceDir);
	}

	@Test
	public void theZeroKeyShowsTheSmallMapOfVisitedMapsOutsideTowns() {
		Play play = town();
		play.press('0');
		assertEquals(0, play.page());
		toMap0(play);
		play.press('0');
		assertEquals(37, play.page());
		assertEquals(0, ((int[]) play.get("mapCursor"))[0]);
		assertTrue(visited(play, 53) && visited(play, 50) && visited(play, 0));
		assertFalse(visited(play, 49));
		assertNotNull(((Object[]) play.get("minimapImages"))[13]);
		// the cursor follows the links of GameData.mapLinks and stays where a side has none
		play.hold(Play.DOWN, 3);
		assertEquals(0, ((int[]) play.get("mapCursor"))[0]);
		play.hold(Play.RIGHT, 3);
		assertEquals(50, ((int[]) play.get("mapCursor"))[0]);
		play.press(Play.RSOFT);
		assertEquals(0, play.page());
		assertNull(((Object[]) play.get("minimapImages"))[13]);
	}

	@Test
	public void thePausePageContinuesSetsHelpsAndReturnsToTheMenu() throws Exception {
		Play play = town();
		play.press(Play.LSOFT);
		assertEquals(1, play.page());
		play.press(Play.FIRE); // 继续游戏
		assertEquals(0, play.page());
		play.press(Play.LSOFT);
		play.hold(Play.DOWN, 3);
		play.press(Play.FIRE); // 设定
		assertEquals(18, play.page());
		play.press(Play.RSOFT);
		assertEquals(1, play.page());
		play.hold(Play.DOWN, 3);
		play.press(Play.FIRE); // 帮助
		assertEquals(19, play.page());
		TextBox help = (TextBox) top(play).find("textbox0");
		int last = help.lineCount - help.getVisibleLines();
		assertTrue(last > 0);
		// a press scrolls one line, wrapping at either end, and every page is a full one
		Field first = TextBox.class.getDeclaredField("top");
		first.setAccessible(true);
		for (int i = 0, line = 0; i < 4 * last; i++) {
			boolean down = i < 2 * last;
			play.hold(down ? Play.DOWN : Play.UP, 3);
			line = down ? (line == last ? 0 : line + 1) : (line == 0 ? last : line - 1);
			assertEquals(line, first.getInt(help));
		}
		play.press(Play.RSOFT);
		assertEquals(1, play.page());
		play.hold(Play.DOWN, 3);
		play.press(Play.FIRE); // 返回菜单
		assertEquals(45, play.page());
		play.hold(Play.RIGHT, 3);
		play.press(Play.FIRE); // 否
		assertEquals(1, play.page());
		play.press(Play.FIRE);
		assertEquals(45, play.page());
		play.press(Play.FIRE); // 是
		play.untilPhase(12, 100);
		assertEquals(12, play.phase());
	}

	@Test
	public void aHiddenScreenPausesUntilTheRightSoftKey() {
		Play play = town();
		int x = play.player().pixelX();
		play.screen.hideNotify();
		play.press(Play.RSOFT);
		play.hold(Play.LEFT, 6);
		assertTrue(((Boolean) play.get("paused")).booleanValue());
		assertEquals(x, play.player().pixelX());
		play.frames(5);
		play.press(Play.RSOFT);
		assertFalse(((Boolean) play.get("paused")).booleanValue());
		assertEquals(0, play.page());
		step(play, Play.LEFT);
		assertEquals(x - 12, play.player().pixelX());
	}
}
