package unnamed;

import javax.microedition.lcdui.Image;

/** Where the loader takes the images a layout names; null means no image. */
public interface ImageSource {

	Image loadImage(String name);
}
