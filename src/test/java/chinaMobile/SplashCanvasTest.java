package chinaMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.junit.runner.RunWith;

import game.Emulated;

@RunWith(Emulated.class)
public class SplashCanvasTest {

	static class Host extends MIDlet {
		int exits;

		public void splashStart() {
		}

		public void splashExit() {
			exits++;
			splashCanvas.dispose();
		}

		public void setCurrent(Displayable next) {
		}

		protected void startApp() {
		}

		protected void pauseApp() {
		}
	}

	@Test
	public void theSoftKeysChooseTheSoundAndHandOverOnce() {
		Host host = new Host();
		host.splashCanvas = new SplashCanvas(host, -6, -7);
		host.splashCanvas.keyPressed(-5);
		assertEquals(0, host.exits);
		host.splashCanvas.keyPressed(-6);
		assertTrue(SplashCanvas.soundEnabled);
		host.splashCanvas.keyPressed(-7);
		assertEquals(1, host.exits);

		host.splashCanvas = new SplashCanvas(host, -6, -7);
		host.splashCanvas.keyPressed(-7);
		assertFalse(SplashCanvas.soundEnabled);
		assertEquals(2, host.exits);
	}
}
