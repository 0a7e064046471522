/*
 * Full-screen canvas base that records the usable screen size, frame settings and a small system
 * font, then runs itself on its own thread. initScreen must run before start, because start shows
 * the canvas through the stored midlet.
 */
package chinaMobile;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public abstract class ThreadedCanvas extends Canvas implements Runnable {

	int gameWidth;
	int gameHeight;
	int canvasWidth;
	int canvasHeight;

	MIDlet midlet;

	int frameInterval;

	int frameCount;

	Font font;

	private int cjkCharWidth;

	private volatile Thread thread;

	public final void initScreen(MIDlet midlet, int frameInterval, int frameCount) {
		setFullScreenMode(true);
		this.midlet = midlet;
		canvasWidth = getWidth();
		canvasHeight = getHeight();

		// adjust reported sizes of specific handsets
		if (canvasWidth == 176 && canvasHeight == 144)
			canvasHeight = 208;
		else if (canvasWidth == 176 && canvasHeight == 179)
			canvasHeight = 205;
		else if (canvasWidth == 176 && canvasHeight == 182)
			canvasHeight = 204;
		else if (canvasWidth == 128 && canvasHeight == 131)
			canvasHeight = 149;
		else if (canvasWidth == 360 && canvasHeight == 640) {
			// A 360 by 640 portrait size is swapped, so the game lays out in landscape at 640 wide
			// by 360 tall.
			canvasWidth = 640;
			canvasHeight = 360;
		}

		gameWidth = canvasWidth;
		gameHeight = canvasHeight;

		this.frameInterval = frameInterval;
		this.frameCount = frameCount;

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		cjkCharWidth = font.stringWidth("\u4e2d");

		// Pads the measured glyph width by a quarter using a shift, so a 12-pixel character
		// becomes 12 + 3 = 15.
		cjkCharWidth += cjkCharWidth >> 2;
	}

	public final synchronized void stop() {
		if (thread != null) {
			// Only clears the field; the running thread is not interrupted or joined here.
			thread = null;
		}
	}

	public final void start() {
		midlet.setCurrent(this);
		thread = new Thread(this);
		thread.start();
	}
}
