/*
 * Base MIDlet that ends the application when destroyed and declares the splash hooks and the
 * display switch that each game subclass implements.
 */
package chinaMobile;

import javax.microedition.lcdui.Displayable;

public abstract class MIDlet extends javax.microedition.midlet.MIDlet {

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/* ====================== Splash-related declarations ====================== */

	public SplashCanvas splashCanvas;

	public abstract void splashStart();

	public abstract void splashExit();

	public abstract void setCurrent(Displayable nextDisplayable);
}
