/*
 * Checks that generated resource files can be read by the game's own loaders. One test loads map
 * 53, then builds its tile info, cell rectangles and tile grid in that order, and checks the map's
 * size and a few tiles. The other loads each named animation pack into an 85-slot array and checks
 * that every slot listed for its image group was filled.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The generated resources (src/test/data/make_resources.py) read through the game's own readers. */
@RunWith(Emulated.class)
public class ResourcesTest {

	@Test
	public void map53IsAWalledTownWithAGateOnEachSide() {
		MapLoader.loadMap(53);
		assertEquals(16, MapLoader.mapSize[0]);
		assertEquals(20, MapLoader.mapSize[1]);
		Image tiles = GameUtil.loadImage("map_img", MapLoader.mapType);
		assertEquals(24, tiles.getWidth());
		MapLoader.buildTileInfo();
		MapLoader.buildCellRects(tiles);
		MapLoader.buildTileGrid(new short[0][]);
		byte[][] grid = MapLoader.tileGrid;
		// The grid is indexed [row][column] over 20 rows of 16 columns, so [0][0] and [19][15] are
		// opposite corners.
		assertEquals(3, grid[0][0]);
		assertEquals(3, grid[19][15]);
		// The cells checked are the top and bottom middles (0,8 and 19,8), the left and right
		// middles (10,0 and 10,15) and the inside (10,8). Their sum must come to 0.
		assertEquals(0, grid[0][8] + grid[19][8] + grid[10][0] + grid[10][15] + grid[10][8]);
	}

	@Test
	public void everyPackFillsTheSlotsOfItsImageGroup() {
		String[] packs = { "E", "vision_animation", "bullet_animation", "boss_0_animation", "number_animation",
				"loading_animation_in", "item_animation", "shadow_animation", "mix_animation", "start_animation",
				"npc_animation", "npc_self_animation", "trap_pic_0" };
		// Each group number pairs with the pack at the same index, so the two arrays must stay the
		// same length and order.
		int[] groups = { 12, 13, 14, 15, 20, 21, 22, 23, 24, 25, 28, 29, 32 };
		for (int i = 0; i < packs.length; i++) {
			Image[] images = GameUtil.loadImages(new Image[85], packs[i], GameData.imageSlots[groups[i]]);
			for (int k = 0; k < GameData.imageSlots[groups[i]].length; k++) {
				assertNotNull(packs[i], images[GameData.imageSlots[groups[i]][k]]);
			}
		}
	}
}
