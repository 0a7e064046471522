/*
 * Checks KeyState under the emulator: keys pressed in a frame set their bits, a direction is
 * reported once per press, and a queued release clears its bit only when releases are applied.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulated.class)
public class KeyStateTest {

	@Test
	public void keyCodesMapThroughGameKeyAPressGivesItsDirectionOnceAndReleasesStartTheReleaseTimer() {
		KeyState keys = new KeyState("game.key", 0);
		keys.setState((byte) 4);
		keys.press(-3);
		keys.press('0');
		// Left (-3) is expected on bit 3 and the '0' key on bit 14.
		assertEquals(KeyState.bitMasks[3] | KeyState.bitMasks[14], keys.getPressed());
		assertEquals(2, keys.pressedDirection());
		// the next frame, the key still held: a press gives its direction once
		keys.clearPressed();
		keys.tick();
		assertEquals(-1, keys.pressedDirection());
		keys.queueRelease(-3);
		assertEquals(KeyState.bitMasks[3] | KeyState.bitMasks[14], keys.getHeld());
		keys.applyReleases();
		assertEquals(KeyState.bitMasks[14], keys.getHeld());
		assertEquals(-1, keys.timers[3]);
	}
}
