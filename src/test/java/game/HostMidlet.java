package game;

import javax.microedition.midlet.MIDlet;

/** The MIDlet that the test host starts; the tests run beside it. */
public class HostMidlet extends MIDlet {
	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
