/*
 * Drives the main menu through the Play harness under the emulator: each test starts a game, moves
 * the menu cursor with left and right, and checks screen phases, the dialog slots on the dialog
 * stack, saved records and sound state, all read by field name. Host swaps MicroEmulator's bridge
 * for a proxy so link requests and the end of the MIDlet can be counted; it must be restored after
 * use so later tests get the real emulator back. patch edits saved records before a new Play(true)
 * reads them.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

import chinaMobile.SplashCanvas;
import unnamed.TextBox;
import unnamed.Widget;

@RunWith(Emulated.class)
public class MainMenuTest {

	@Test
	public void theSplashTakesTheSoundAnswerFromASoftKeyAndHandsOverToTheGameScreen() throws Exception {
		// Built directly, the MIDlet's splash canvas takes keys through the protected keyPressed,
		// reached by reflection.
		GameMidlet midlet = new GameMidlet();
		Canvas splash = midlet.splashCanvas;
		Method key = Canvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
		key.setAccessible(true);
		SplashCanvas.soundEnabled = true;
		// FIRE alone is expected to leave the splash in place; only a soft key answers the sound
		// question.
		key.invoke(splash, new Object[] { new Integer(Play.FIRE) });
		assertSame(splash, midlet.splashCanvas);
		// The right soft key answers no, so sound goes off and the MIDlet drops its splash
		// reference.
		key.invoke(splash, new Object[] { new Integer(Play.RSOFT) });
		assertFalse(midlet.getSound());
		assertNull(midlet.splashCanvas);
		// The switch to the game screen is awaited for up to 100 sleeps of 10 ms, about a second.
		for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != midlet.gameScreen; i++)
			Thread.sleep(10);
		assertSame(midlet.gameScreen, Display.getDisplay(midlet).getCurrent());
		// the game's own thread runs its frames until it is stopped, then ends the MIDlet
		Host host = new Host();
		midlet.gameScreen.stopped = true;
		for (int i = 0; i < 100 && host.destroyed == 0; i++)
			Thread.sleep(10);
		// Restored before the assertion, so a failure cannot leave the proxy in place for later
		// tests.
		host.restore();
		assertEquals(1, host.destroyed);
	}

	@Test
	public void newGamePlaysTheIntroAndStartsOnTheTownMap() {
		// Phase 38 is expected after new game is chosen, then phase 30 once the town map 53 is
		// loaded.
		Play play = new Play(false).toMenu();
		play.press(Play.FIRE);
		play.untilPhase(38, 200);
		assertEquals(38, play.phase());
		play.untilPhase(30, 400);
		play.frames(5);
		assertEquals(53, MapLoader.currentMapId);
		assertEquals(8, play.player().tileX);
		assertEquals(15, play.player().tileY);
		assertEquals(play.player().getTotalMaxHp(), play.player().hitPoints);
	}

	@Test
	public void newGameOverASaveAsksFirstAndNoReturnsToTheMenu() throws Exception {
		// A first game is played so a save exists; byte 40 of record 1 of RobotActor is then set
		// to 77 so a later new game can be told apart from the save by its coins.
		new Play(false).newGame();
		patch("RobotActor", 40, 77); // money
		Play play = new Play(true).toMenu();
		assertEquals(2, menu(play)[0]); // the cursor starts on continue
		// From continue, LEFT moves to new game; menuState[2] turning 1 shows the question is
		// open, and RSOFT puts it back to 0 in phase 12.
		play.press(Play.LEFT);
		play.press(Play.FIRE);
		assertEquals(1, menu(play)[2]);
		play.press(Play.RSOFT);
		assertEquals(0, menu(play)[2]);
		assertEquals(12, play.phase());
		// Choosing new game again and answering with LSOFT starts over, so coins are 0, not the
		// patched 77.
		play.press(Play.FIRE);
		play.press(Play.LSOFT);
		play.untilPhase(30, 400);
		assertEquals(53, MapLoader.currentMapId);
		assertEquals(0, play.player().coins);
	}

	@Test
	public void continueLoadsTheSavedGame() throws Exception {
		Play first = new Play(false).newGame();
		// The inventory length fixes the offsets after the item slots: byte 41 is slot 0, and
		// with, say, 20 slots the worn part levels start at 41 + 20 + 1 = 62, so index 7 of
		// category 0 is byte 69.
		int items = ((byte[]) first.get("inventory")).length;
		patch("RobotActor", 0, 52); // map
		patch("RobotActor", 2, 5); // tile x
		patch("RobotActor", 32, 7); // level
		patch("RobotActor", 40, 77); // money
		patch("RobotActor", 41, 3); // first item slot
		patch("RobotActor", 41 + items + 1 + 7, 2); // level of the worn part of category 0
		patch("RobotMission", 10, 4); // tier of the first mission
		Play play = new Play(true).toMenu();
		// With the saves kept, FIRE takes continue, where the cursor starts.
		play.press(Play.FIRE);
		play.untilPhase(30, 400);
		assertEquals(30, play.phase());
		assertEquals(52, MapLoader.currentMapId);
		assertEquals(5, play.player().tileX);
		assertEquals(7, play.player().playerLevel);
		assertEquals(77, play.player().coins);
		assertEquals(3, ((byte[]) play.get("inventory"))[0]);
		assertEquals(2, ((byte[][]) play.get("equipTable"))[0][7]);
		// The patched tier of the first mission is expected back as that mission's goalMap.
		assertEquals(4, ((SpellInfo[]) play.get("missions"))[0].goalMap);
	}

	@Test
	public void continueWithoutASaveWarnsAndFiveReturns() {
		Play play = new Play(false).toMenu();
		// RIGHT from new game reaches continue; with no save, dialog slot 3 opens on top with its
		// warning in label6.
		play.press(Play.RIGHT);
		play.press(Play.FIRE);
		assertEquals(3, top(play));
		assertEquals("无游戏存档", page(play, 3).find("label6").getText());
		// The '5' key closes the warning, clears slot 3 and leaves the menu in phase 12.
		play.press('5');
		assertEquals(0, menu(play)[2]);
		assertNull(page(play, 3));
		assertEquals(12, play.phase());
	}

	@Test
	public void moreGamesHandsTheLinkToTheHost() {
		// Installed before the menu is built so the link request reaches the proxy, which records
		// the URL and answers false.
		Host host = new Host();
		Play play = new Play(false).toMenu();
		play.press(Play.RIGHT);
		play.press(Play.RIGHT);
		play.press(Play.FIRE);
		host.restore();
		// Exactly one request is expected, an http link, with the menu back and nothing open.
		assertEquals(1, host.requests.size());
		assertTrue(((String) host.requests.get(0)).startsWith("http://"));
		assertEquals(0, menu(play)[2]);
	}

	@Test
	public void soundSetsTheVolumeFromNoneToFiveAndStopsTheMusicAtNone() {
		Play play = new Play(false).toMenu();
		// Three RIGHTs reach the sound entry, which opens dialog 40.
		for (int i = 0; i < 3; i++)
			play.press(Play.RIGHT);
		play.press(Play.FIRE);
		assertEquals(40, top(play));
		// Six RIGHTs take the volume to the top; the left soft key confirms it, expected as 100.
		for (int i = 0; i < 6; i++)
			play.press(Play.RIGHT);
		SoundManager.requestedIndex = -1; // a phone's first start, not the track of an earlier game in this run
		play.press(Play.LSOFT);
		assertNull(page(play, 40));
		assertEquals(100, SoundManager.volume);
		assertEquals(7, SoundManager.requestedIndex); // the menu track, as nothing played with the sound off
		// a pause stops it, a lower track starts meanwhile, the resume replaces that track's player
		SoundManager.stopMusic();
		SoundManager.play(3);
		Player lower = SoundManager.players[0];
		SoundManager.resumeMusic();
		assertEquals(Player.CLOSED, lower.getState());
		assertEquals(Player.STARTED, SoundManager.players[0].getState());
		// FIRE reopens the sound dialog, six LEFTs bring the volume to none, and FIRE confirms it,
		// which must also leave slot 0 without a player.
		play.press(Play.FIRE);
		for (int i = 0; i < 6; i++)
			play.press(Play.LEFT);
		play.press(Play.FIRE);
		assertEquals(0, SoundManager.volume);
		assertNull(SoundManager.players[0]);
	}

	@Test
	public void helpScrollsByLineAndRightSoftKeyLeaves() {
		Play play = new Play(false).toMenu();
		// Three LEFTs wrap back to help, dialog 41, whose text must be longer than its view so
		// scrolling can be checked.
		for (int i = 0; i < 3; i++)
			play.press(Play.LEFT);
		play.press(Play.FIRE);
		assertEquals(41, top(play));
		TextBox text = (TextBox) page(play, 41).find("textbox0");
		assertTrue(text.lineCount > text.getVisibleLines());
		// textScroll[0] holds the first visible line; the same array is kept, so the asserts below
		// see it change.
		short[] view = (short[]) play.get("textScroll");
		play.press(Play.DOWN);
		play.press(Play.DOWN);
		assertEquals(2, view[0]);
		play.press(Play.UP);
		assertEquals(1, view[0]);
		play.press(Play.UP);
		play.press(Play.UP); // from the top to the last page
		assertEquals(text.lineCount - text.getVisibleLines(), view[0]);
		play.press(Play.RSOFT);
		assertNull(page(play, 41));
		assertEquals(0, menu(play)[2]);
	}

	@Test
	public void aboutShowsItsTextAndRightSoftKeyLeaves() {
		Play play = new Play(false).toMenu();
		// Two LEFTs from new game land on about, dialog 42.
		play.press(Play.LEFT);
		play.press(Play.LEFT);
		play.press(Play.FIRE);
		assertEquals(42, top(play));
		assertTrue(((TextBox) page(play, 42).find("textbox0")).lineCount > 1);
		play.press(Play.RSOFT);
		assertNull(page(play, 42));
		assertEquals(0, menu(play)[2]);
	}

	@Test
	public void exitAsksBackReturnsToTheMenuAndYesEndsTheMidlet() throws Exception {
		Play play = new Play(false).toMenu();
		play.press(Play.LEFT); // wraps from the first entry to the last
		play.press(Play.FIRE);
		// Phase 29 is the exit question; RSOFT goes back and phase 12 is awaited for up to 50
		// frames.
		assertEquals(29, play.phase());
		play.press(Play.RSOFT);
		play.untilPhase(12, 50);
		assertEquals(0, menu(play)[2]);
		play.press('0'); // the menu comes back with its intro
		play.press(Play.LEFT);
		play.press(Play.FIRE);
		// LSOFT answers yes, which is expected only to mark the screen stopped; the MIDlet ends
		// when the screen's loop next runs and sees the flag.
		play.press(Play.LSOFT);
		assertTrue(play.screen.stopped);
		Host host = new Host();
		final GameScreen screen = play.screen;
		// The loop runs on its own thread with a MIDlet context set for that thread, so bridge
		// calls from it find one; join waits at most five seconds.
		Thread loop = new Thread() {
			public void run() {
				MIDletBridge.setThreadMIDletContext(new MIDletContext());
				screen.run();
			}
		};
		loop.start();
		loop.join(5000);
		host.restore();
		assertEquals(1, host.destroyed);
	}

	/** The emulator as the MIDlet sees it, recording the link requests and the end of the MIDlet. */
	static final class Host implements InvocationHandler {
		/**
		 * The real emulator, taken before the proxy replaces it, so restore can put it back and
		 * other calls can pass through to it.
		 */
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		/**
		 * The arguments of each platformRequest, in order.
		 */
		final List requests = new ArrayList();
		int destroyed;

		Host() {
			MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
					new Class[] { MicroEmulator.class }, this));
		}

		/**
		 * platformRequest is answered false so no link opens, notifyDestroyed is counted,
		 * destroyMIDletContext is swallowed, and every other call goes on to the real emulator.
		 */
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getName().equals("platformRequest")) {
				requests.add(args[0]);
				return Boolean.FALSE;
			}
			if (method.getName().equals("notifyDestroyed")) {
				destroyed++;
				return null;
			}
			if (method.getName().equals("destroyMIDletContext"))
				return null;
			return method.invoke(emulator, args);
		}

		void restore() {
			MIDletBridge.setMicroEmulator(emulator);
		}
	}

	/**
	 * Changes one byte of record 1 of a store and writes the record back; the store must already
	 * exist, since it is opened without create.
	 */
	private static void patch(String store, int offset, int value) throws Exception {
		RecordStore records = RecordStore.openRecordStore(store, false);
		byte[] record = records.getRecord(1);
		record[offset] = (byte) value;
		records.setRecord(1, record, 0, record.length);
		records.closeRecordStore();
	}

	/**
	 * menuState[0] is read as the cursor entry and menuState[2] as 1 while a question is open, 0
	 * once the menu is back.
	 */
	private static byte[] menu(Play play) {
		return (byte[]) play.get("menuState");
	}

	private static Widget page(Play play, int slot) {
		return ((Widget[]) play.get("dialogs"))[slot];
	}

	/**
	 * Dialog slot numbers sit on dialogStack as Integer values; the top one is the open page.
	 */
	private static int top(Play play) {
		return ((Integer) ((ObjectStack) play.get("dialogStack")).peek()).intValue();
	}
}
