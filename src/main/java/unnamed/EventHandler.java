package unnamed;

/**
 * The game behind the screen. The host passes key events and the pause and stop of the MIDlet; a
 * widget passes the ids of its items and soft keys (see Widget.sendKey).
 */
public interface EventHandler {

	void onKeyPressed(int keyCode);

	void onKeyReleased(int keyCode);

	void onSoftKey(String id);

	void onPause();

	void onStop();
}
