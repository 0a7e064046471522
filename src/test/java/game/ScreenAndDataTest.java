/*
 * Draws a hand-made two-tile map through GameScreen.drawMap and reads pixels back to check where
 * each tile lands once the view's offset is applied.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulated.class)
public class ScreenAndDataTest {

	@Test
	public void drawMapPutsEachTileAtItsCellMovedByTheView() {
		Play play = new Play(false);
		GameScreen screen = play.screen;
		Image tiles = Image.createImage(48, 24);
		Graphics g = tiles.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 24, 24);
		g.setColor(0x00FF00);
		g.fillRect(24, 0, 24, 24);
		Image[] images = new Image[85];
		images[16] = tiles;
		short[][] cells = { { 0, 0, 24, 24 }, { 24, 0, 24, 24 } };
		// The view's first two values, 10 and 20, shift everything drawn by that many pixels in x
		// and y.
		short[][] view = { { 0, 0, 10, 20, 0, 0, 2, 2, 0, 0, -1, -1, -1, -1 } };
		byte[][] info = { { 0, 0, 2, 2, 24, 24 }, { 0, 0, 2, 2, 24, 24 } };
		byte[][] records = { { 0, 1, 0, 0 }, {} };
		byte[][] indices = { { -1, 0, -1, -1 }, { -1, -1, -1, -1 } };
		screen.drawMap(images, AnimationData.animSets, cells, view, info, records, indices, new EntryBuffer(), null, null);
		// The green tile's cell starts at x 24, so it shows at 10 + 24 = 34 and beyond. The probe
		// at (39, 25) must be green.
		assertEquals(0x00FF00, play.pixel(10 + 24 + 5, 20 + 5));
		// The first grid position has index -1, so nothing is drawn there and the pixel stays
		// black.
		assertEquals(0x000000, play.pixel(10 + 5, 20 + 5));
	}
}
