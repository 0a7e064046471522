/*
 * Singleton application that builds a splash canvas when constructed and, once the splash ends,
 * replaces it with the game screen. Every screen change goes through the platform Display.
 */
package game;

import chinaMobile.MIDlet;
import chinaMobile.SplashCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class GameMidlet extends MIDlet {

	public GameScreen gameScreen;

	private static GameMidlet instance = null;

	private int splashOffsetX = -6;
	private int splashOffsetY = -7;

	public GameMidlet() {
		// Stored before the splash is created, so getInstance returns this object from then on
		// instead of building another.
		instance = this;
		splashStart();
	}

	protected void startApp() {

	}

	protected void pauseApp() {
	}

	public static synchronized GameMidlet getInstance() {
		if (instance == null)
			instance = new GameMidlet();
		return instance;
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void splashStart() {
		splashCanvas = new SplashCanvas(this, splashOffsetX, splashOffsetY);
	}

	public void splashExit() {
		splashCanvas.dispose();
		splashCanvas = null;

		// The game screen's thread is started before the screen becomes the current display.
		gameScreen = new GameScreen();
		gameScreen.startThread();
		setCurrent(gameScreen);
	}

	public void setCurrent(Displayable nextDisplayable) {
		Display.getDisplay(this).setCurrent(nextDisplayable);
	}

	public boolean getSound() {
		return SplashCanvas.soundEnabled;
	}

	public void moreGame() {

	}

}
