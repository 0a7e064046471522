package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The game behind the screen. The host passes key events and the pause and stop of the MIDlet; a
 * widget passes the ids of its items and soft keys (see Widget.setAction); the loader asks for the
 * images a layout names when no ImageSource has them.
 */
public interface EventHandler {

	void onKeyPressed(int keyCode);

	void onKeyReleased(int keyCode);

	void onSoftKey(String id);

	Image loadImage(String path);

	void onPause();

	void onStop();
}
