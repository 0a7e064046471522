package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulated.class)
public class ScreenAndDataTest {

	@Test
	public void aKeyPressReachesTheGamesKeyState() {
		Play play = new Play(false);
		play.screen.keyPressed(Play.LEFT);
		assertEquals(KeyState.bitMasks[3], ((KeyState) play.get("audio")).getPressed());
	}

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
		short[][] view = { { 0, 0, 10, 20, 0, 0, 2, 2, 0, 0, -1, -1, -1, -1 } };
		byte[][] info = { { 0, 0, 2, 2, 24, 24 }, { 0, 0, 2, 2, 24, 24 } };
		byte[][] records = { { 0, 1, 0, 0 }, {} };
		byte[][] indices = { { -1, 0, -1, -1 }, { -1, -1, -1, -1 } };
		screen.drawMap(images, AnimationData.transforms, cells, view, info, records, indices, new EntryBuffer(), null, null);
		assertEquals(0x00FF00, play.pixel(10 + 24 + 5, 20 + 5));
		assertEquals(0x000000, play.pixel(10 + 5, 20 + 5));
	}

	@Test
	public void loadDataFillsTheGroupTheScreenDrawsAndPrepareGroupDropsIt() {
		AnimationData.loadData(25, "E_data", null, 0);
		assertNotNull(AnimationData.npcGrid);
		assertEquals(AnimationData.transforms[25][0][2], AnimationData.npcGrid);
		AnimationData.prepareGroup(25);
		assertNull(AnimationData.npcGrid);
		assertNull(AnimationData.transforms[25]);
	}

	@Test
	public void enemyStatsScaleWithTheDifficultyRowAndTheStrongestSetup() {
		Enemy enemy = new Enemy();
		enemy.spawn(1, 3, 3, 0, 2);
		assertEquals(GameData.enemyStats[1][2][0], enemy.atlasX);
		assertEquals(GameData.enemyStats[1][2][1], enemy.frameW);
		enemy.spawn(1, 3, 3, 0, -2);
		assertEquals(GameData.enemyStats[1][5][0] * 5, enemy.atlasX);
		assertEquals(GameData.enemyStats[1][5][1] * 3, enemy.frameW);
		assertEquals(GameData.enemyStats[1][5][2] * 2, enemy.frameH);
	}
}
