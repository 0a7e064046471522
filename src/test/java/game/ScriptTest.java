/*
 * Plays event scripts from a new game on town map 53 and on map 50, and runs scripts assembled
 * here from raw opcode bytes in place of the map's own. The helpers op, say and cat build the
 * bytes, and run installs them as the only script. The other helpers read the game's state back
 * through Play.get. Each test steps frames and presses keys, then checks the open dialog page,
 * widget texts, missions, route state and each map's done bits.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.TextBox;
import unnamed.Widget;

/**
 * The event scripts of the town map 53 and map 50 (make_resources.py) played from a new game, and
 * scripts built here run through runScripts in place of the map's own.
 */
@RunWith(Emulated.class)
public class ScriptTest {

	/**
	 * Key code of the digit 0 key, which is the character code of '0'.
	 */
	private static final int ZERO = '0';

	/**
	 * Encodes one opcode as its code, its value count, then each value cut to one byte. For
	 * example, op(62, 1) gives {62, 1, 1}.
	 */
	private static byte[] op(int code, int... values) {
		byte[] b = new byte[values.length + 2];
		b[0] = (byte) code;
		b[1] = (byte) values.length;
		for (int i = 0; i < values.length; i++)
			b[i + 2] = (byte) values[i];
		return b;
	}

	/**
	 * Encodes a text opcode as its code and text count. Each text follows as a 4-byte count of its
	 * characters, not of its bytes, and then its UTF-16 bytes.
	 */
	private static byte[] say(int code, String... texts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(code);
		out.write(texts.length);
		for (int i = 0; i < texts.length; i++) {
			byte[] utf = GameUtil.toUtf16Bytes(texts[i]);
			out.write(GameUtil.intToBytes(texts[i].length()), 0, 4);
			out.write(utf, 0, utf.length);
		}
		return out.toByteArray();
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++)
			out.write(parts[i], 0, parts[i].length);
		return out.toByteArray();
	}

	/** A new game on map 53 with the greeting and the story's start over read. */
	private static Play town() {
		Play p = new Play(false).newGame();
		// The first FIRE reads the greeting and the second reads the story's start. Each waits
		// three frames so the page is up before the key.
		for (int i = 0; i < 2; i++) {
			p.frames(3);
			p.press(Play.FIRE);
		}
		p.frames(3);
		return p;
	}

	/** A new game, on to the offer of the mission of script 4 on map 53 (12, 10). */
	private static Play offered() {
		Play p = town().walkTo(12, 10);
		p.frames(3);
		p.press(Play.FIRE);
		p.frames(8);
		return p;
	}

	/** The built script replaces the map's scripts; the next frames run it. */
	private static void run(Play p, byte[] script) {
		// One reader over the built bytes becomes the whole script list, so index 0 is the built
		// script.
		p.set("scripts", new ScriptReader[] { new ScriptReader(script) });
		p.frames(3);
	}

	private static Widget page(Play p, int slot) {
		return ((Widget[]) p.get("dialogs"))[slot];
	}

	private static ScriptReader script(Play p, int index) {
		return ((ScriptReader[]) p.get("scripts"))[index];
	}

	private static boolean done(int map, int script, Play p) {
		// doneFlags keeps three ints per map, and the first holds one bit per script. Map 53,
		// script 4 reads index 159 and tests mask 16.
		return (((int[]) p.get("doneFlags"))[map * 3] & 1 << script) != 0;
	}

	private static SpellInfo mission(Play p, int index) {
		return ((SpellInfo[]) p.get("missions"))[index];
	}

	@Test
	public void talkShowsSpeakerAndPortraitAndPagesThroughItsText() {
		Play p = new Play(false).newGame();
		p.frames(3);
		assertEquals(5, p.page());
		assertEquals("沈云龙", page(p, 5).find("label3").getText());
		assertNotNull(p.get("portraitImage"));
		p.press(Play.FIRE);
		p.frames(3);
		assertTrue(done(53, 0, p));
		// the story's start over follows the greeting at once
		assertEquals(5, p.page());
		p.press(Play.FIRE);
		p.frames(3);
		assertEquals(0, p.page());
		assertTrue(done(53, 3, p));

		run(p, say(18, "吴程程", "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20"));
		TextBox text = (TextBox) page(p, 5).find("textbox0");
		int lines = text.getVisibleLines();
		int presses = 0;
		for (; presses < 30 && p.page() == 5; presses++) {
			// Each page leaves the cursor on its last visible line. With 4 lines, the cursor is at
			// 3, then 7, then 11.
			assertEquals(lines * (presses + 1) - 1, text.cursor);
			p.press(Play.FIRE);
			p.frames(3);
		}
		// (20 + lines - 1) / lines rounds 20 up to whole pages. With 3 lines, that is 22 / 3 = 7
		// presses.
		assertEquals((20 + lines - 1) / lines, presses);
		assertEquals(0, p.page());
	}

	@Test
	public void messageWaitsForItsKeyThenThePictureShowsAndLeaves() {
		Play p = town().walkTo(8, 12);
		p.frames(3);
		assertEquals(29, p.page());
		assertEquals("基地广场：四个门通向四方的城镇。", p.get("message"));
		// These keys come before any frame runs, so the message page must still be open.
		p.press(ZERO);
		p.press(Play.FIRE);
		assertEquals(29, p.page());
		p.frames(10);
		// After the ten frames, the 0 key clears the message and shows the finish picture. A later
		// 0 closes it.
		p.press(ZERO);
		p.frames(2);
		assertEquals(29, p.page());
		assertEquals("", p.get("message"));
		assertNotNull(p.get("finishPicture"));
		p.frames(3);
		p.press(ZERO);
		p.frames(2);
		assertEquals(0, p.page());
		assertEquals(0, ((Byte) p.get("continueOverlay")).intValue());
		assertTrue(done(53, 1, p));
	}

	@Test
	public void challengeBranchesOnTheAnswer() {
		Play p = town();
		byte[] yes = cat(op(62, 1), new byte[] { 26, 0, 0 });
		byte[] no = op(62, 2);
		// After the two answers come four bytes ending in the length of the yes branch, which is 6
		// bytes.
		byte[] head = cat(say(25, "是", "否"), new byte[] { 0, 0, 0, (byte) yes.length });
		byte[] challenge = cat(head, yes, no);
		// The last byte of the yes branch, inside op 26, is set to the script's full length. A yes
		// answer then ends the script without running the no branch's op 62.
		challenge[head.length + yes.length - 1] = (byte) challenge.length;
		for (int answer = 0; answer < 2; answer++) {
			run(p, challenge);
			assertEquals(10, p.page());
			assertEquals("否", page(p, 10).find("button1").getText());
			p.press(answer == 0 ? Play.FIRE : Play.RSOFT);
			p.frames(3);
			assertEquals(0, p.page());
			// FIRE picks the first answer and sets 1. RSOFT picks the second and sets 2.
			assertEquals(answer + 1, p.get("areaTypeOverride"));
			assertTrue(script(p, 0).isEnd());
		}
	}

	@Test
	public void opsOnAMonsterThatIsNotOnTheMapComplete() throws InterruptedException {
		final Play p = town();
		// op 61 drives, op 55 shows the monster with sprite id 99; op 62 sets areaTypeOverride 3 after them
		Thread frames = new Thread() {
			public void run() {
				ScriptTest.run(p, cat(op(61, 4, 10, 1, 99), op(55, 9, 99), op(62, 3)));
				p.frames(3);
			}
		};
		frames.start();
		frames.join(10000);
		assertFalse(frames.isAlive());
		assertEquals(3, p.get("areaTypeOverride"));
		assertTrue(script(p, 0).isEnd());
		assertFalse(p.printedErrors());
	}

	@Test
	public void missionIsOfferedListedRoutedAndQuit() {
		Play p = offered();
		assertEquals(17, p.page());
		assertEquals("送信", page(p, 22).find("label2").getText());
		assertEquals("西门", page(p, 22).find("label9").getText());
		SpellInfo m = mission(p, 0);
		assertEquals(1, m.groupId);
		assertEquals(50, m.goalMap);
		byte[] route = (byte[]) p.get("routeState");
		assertEquals(0, route[0]);
		assertEquals(2, route[1]); // left, toward the west gate that leads to map 50
		p.press(Play.RSOFT);
		p.frames(3);
		assertEquals(0, p.page());
		assertEquals(1, m.groupId); // not complete, so script 5 does not hand it in

		p.press(Play.RSOFT);
		p.frames(3);
		// The menu cursor is set directly to item 2 rather than moved with keys.
		page(p, 2).cursor = 2;
		p.press(Play.FIRE);
		p.frames(3);
		assertEquals(21, p.page());
		assertEquals("送信", page(p, 21).find("button0").getText());
		assertEquals("无", page(p, 21).find("button1").getText());
		p.press(Play.FIRE);
		p.frames(3);
		assertEquals(22, p.page());
		p.press(ZERO);
		p.frames(3);
		assertEquals(36, p.page());
		p.press(Play.FIRE);
		p.frames(3);
		assertEquals(21, p.page());
		// Quitting from page 36 clears the mission's group and the route. It also leaves script 4
		// undone and back at position 0.
		assertEquals(-1, m.groupId);
		assertEquals(-1, route[0]);
		assertFalse(done(53, 4, p));
		assertEquals(0, script(p, 4).pos);
	}

	@Test
	public void fullMissionListRefusesAnother() {
		Play p = town();
		for (int k = 0; k < 5; k++) {
			// The same kind of offer is built five times. The first four fill missions 0 to 3 and
			// are closed with RSOFT, and the fifth is refused on page 32.
			run(p, cat(say(48, "任务" + k, "说明", "10"), op(47, 2, k, 0, 50, 53, -1, 0), op(49, 1, 1), op(50, 0, 4, 10, 50, 0, 0), op(33)));
			p.frames(5);
			if (k < 4) {
				assertEquals(17, p.page());
				assertEquals("任务" + k, mission(p, k).name);
				p.press(Play.RSOFT);
				p.frames(3);
			}
		}
		assertEquals(32, p.page());
		assertEquals("任务列表已满，", page(p, 32).find("label6").getText());
		assertEquals(0, script(p, 0).pos);
	}

	@Test
	public void missionIsDoneOnItsMapAndHandedInForItsReward() {
		Play p = offered();
		p.press(Play.RSOFT);
		p.walkTo(1, 10).leave(Play.LEFT);
		assertEquals(50, MapLoader.currentMapId);
		int[] marker = (int[]) p.get("targetMarker");
		assertEquals(4, marker[0]);
		assertEquals(10, marker[1]);
		p.walkTo(4, 10);
		p.frames(3);
		assertEquals(5, p.page());
		p.press(Play.FIRE);
		p.frames(3);
		SpellInfo m = mission(p, 0);
		assertTrue(m.isComplete());
		byte[] route = (byte[]) p.get("routeState");
		assertEquals(0, route[0]);
		assertEquals(3, route[1]); // right, back toward map 53

		p.walkTo(14, 10).leave(Play.RIGHT);
		assertEquals(53, MapLoader.currentMapId);
		// The coins are recorded before the hand-in, so the 100 reward can be checked exactly.
		int points = p.player().coins;
		p.walkTo(12, 10);
		p.frames(3);
		assertEquals(30, p.page());
		assertEquals("送信", page(p, 30).find("label12").getText());
		assertEquals("100", page(p, 30).find("label14").getText());
		assertEquals(points + 100, p.player().coins);
		assertEquals(-1, m.groupId);
		assertTrue(done(53, 5, p));
		p.press(Play.FIRE);
		p.frames(3);
		assertEquals(0, p.page());
	}

	@Test
	public void shopkeeperOpensTheShopAndItsScriptNeverCountsAsDone() {
		Play p = town().walkTo(5, 7);
		p.press(Play.FIRE);
		p.frames(3);
		assertEquals(13, p.page());
		// The dialog stack holds page numbers as Integers, and its top is the open shop page.
		assertEquals(new Integer(13), ((ObjectStack) p.get("dialogStack")).peek());
		// Four RSOFT presses step back out of the shop's pages to the map.
		for (int i = 0; i < 4; i++) {
			p.press(Play.RSOFT);
			p.frames(3);
		}
		assertEquals(0, p.page());
		assertEquals(0, script(p, 8).pos);
		assertFalse(done(53, 8, p));
	}
}
