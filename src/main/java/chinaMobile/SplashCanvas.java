package chinaMobile;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash shown before the game: the splash image placed by the given offsets and the question
 * whether to play sound. The left soft key answers yes, the right soft key no; the answer is kept
 * in soundEnabled and the MIDlet is told to go on with splashExit.
 */
public final class SplashCanvas extends ThreadedCanvas {

	public static boolean soundEnabled;

	private final int offsetX;
	private final int offsetY;
	private Image splash;
	private volatile boolean running = true;

	public SplashCanvas(MIDlet midlet, int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		initScreen(midlet, 100, 0);
		try {
			splash = Image.createImage("/splash.png");
		} catch (Exception e) {
			splash = null;
		}
		start();
	}

	public void run() {
		while (running) {
			repaint();
			try {
				Thread.sleep(frameInterval);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		if (splash != null)
			g.drawImage(splash, (canvasWidth >> 1) + offsetX, (canvasHeight >> 1) + offsetY,
					Graphics.HCENTER | Graphics.VCENTER);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", canvasWidth >> 1,
				canvasHeight - 2 * font.getHeight() - 4, Graphics.HCENTER | Graphics.TOP);
		g.drawString("\u662f", 2, canvasHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("\u5426", canvasWidth - 2, canvasHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	protected void keyPressed(int keyCode) {
		if (keyCode != -6 && keyCode != -7)
			return;
		soundEnabled = keyCode == -6;
		midlet.splashExit();
	}

	public void dispose() {
		running = false;
		stop();
		splash = null;
	}
}
