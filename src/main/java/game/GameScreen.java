/*
 * The game's Canvas. Its thread runs GameCanvas.update once a frame; update draws through the
 * draw methods below into a 240x320 off-screen image, and paint shows that image centred. Actors
 * are drawn from the animation-data store (AnimationData.animSets, passed in as data): each
 * draw of an actor first moves its animation on by one game frame, then paints the frame it is
 * on. Map actors sit at their pixel position plus the view offset view[0][2], view[0][3].
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Widget;

public class GameScreen extends chinaMobile.ThreadedCanvas {

	private static final int FRAME_TIME = 60;

	private static final int TL = Graphics.TOP | Graphics.LEFT;

	// Part range end that takes every part of a frame.
	private static final int ALL = 1000;

	private static final String[] MENU = {"新游戏", "继续游戏", "更多游戏", "声音", "帮助", "关于", "退出"};

	// Text and soft keys of drawDialog kinds 0..2 and of the about page.
	private static final String[][] NOTICES = {
		{"更多精彩游戏", "确定", "返回"},
		{"更多精彩游戏，是否访问？", "访问", "返回"},
		{"是否退出游戏？", "是", "否"},
		{"感谢您的支持！访问更多精彩游戏？", "访问", "退出"}
	};

	public boolean stopped = false;

	GameCanvas game;

	private int width;
	private int height;

	private Image screen = Image.createImage(240, 320);
	private Graphics g = screen.getGraphics();
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// Game frames so far; picks the frame of looping things that are not actors.
	private int tick = 0;

	public GameScreen() {
		initScreen(GameMidlet.getInstance(), FRAME_TIME, 0);
		width = getWidth();
		height = getHeight();
		g.setFont(font);
		game = new GameCanvas(this);
	}

	// GameMidlet shows the screen itself right after this, so only the thread starts here.
	public void startThread() {
		new Thread(this).start();
	}

	public void run() {
		while (!stopped) {
			long begin = System.currentTimeMillis();
			game.update();
			tick++;
			repaint();
			serviceRepaints();
			long rest = FRAME_TIME - (System.currentTimeMillis() - begin);
			if (rest > 0) {
				try {
					Thread.sleep(rest);
				} catch (InterruptedException e) {
				}
			}
		}
		GameMidlet.getInstance().destroyApp(true);
	}

	protected void paint(Graphics out) {
		out.setColor(0);
		out.fillRect(0, 0, width, height);
		out.drawImage(screen, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	protected void keyPressed(int keyCode) {
		game.onKeyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		game.onKeyReleased(keyCode);
	}

	protected void hideNotify() {
		game.onPause();
	}

	// The run loop ends after this frame and then closes the MIDlet.
	public void exitGame() {
		game.onStop();
		stopped = true;
	}

	public void openUrl(String url) {
		try {
			GameMidlet.getInstance().platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isSoundEnabled() {
		return GameMidlet.getInstance().getSound();
	}

	public void clearScreen() {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}

	/* ====================== screens ====================== */

	public void drawReturnPrompt(boolean paused) {
		clearScreen();
		if (paused) {
			text("游戏暂停", 120, 140, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
			text("按右软键返回游戏", 120, 164, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		}
	}

	public void drawTitleScreen(Image[] logos) {
		drawLogo(logos[0]);
	}

	public void drawHelpScreen(Image[] logos) {
		drawLogo(logos[1]);
	}

	public void drawLoadingProgress(Image[] images, short[][][][][] data, int done, int total, boolean animated) {
		drawLoading(images, data, done, total, animated);
	}

	// The level-load screen; phaseStep and phaseSteps stay 0 and 10 here (only renderScene moves phaseStep).
	public void drawLevelLoading(int phaseStep, int phaseSteps, int done, int total, Image[] images, short[][][][][] data, boolean animated) {
		drawLoading(images, data, done, total, animated);
	}

	// The main menu: the hero's intro, then the entries once the intro is over (introStage -1).
	public void drawMenu(Image[] images, short[][][][][] data, byte[] menu, int introStage, int introFrame, Projectile hero) {
		clearScreen();
		drawActor(images, set(data, 10, 0), hero, hero.pixelX(), hero.pixelY());
		if (introStage != -1) {
			return;
		}
		// menu[0] highlighted entry, [5] first visible entry, [6] number visible; entries are 1..7
		for (int i = 0; i < menu[6]; i++) {
			int entry = (menu[5] + i - 1) % 7 + 1;
			text(MENU[entry - 1], 120, 240 + i * 20, Graphics.HCENTER | Graphics.TOP, entry == menu[0] ? 0xFFFF00 : 0xFFFFFF);
		}
		if (menu[2] == 1) {
			// new game over an existing save: left soft key goes on, right goes back
			box(20, 120, 200, 70);
			wrap("已有游戏存档，新游戏将覆盖存档，是否继续？", 28, 128, 184);
			softKeys("是", "否");
		} else if (menu[2] == 0) {
			softKeys("确定", "");
		}
	}

	// The cut-scene before the game: the hero and the speaking portrait of the stage.
	public void drawTransition(Image[] images, short[][][][][] data, int introStage, Projectile hero, int phaseStep, int phaseSteps) {
		clearScreen();
		drawActor(images, set(data, 10, 0), hero, hero.pixelX(), hero.pixelY());
		Image portrait = images[introStage % 2 == 0 ? 84 : 83];
		if (portrait != null) {
			g.drawImage(portrait, introStage % 2 == 0 ? 0 : 240, 320, Graphics.BOTTOM | (introStage % 2 == 0 ? Graphics.LEFT : Graphics.RIGHT));
		}
	}

	public void drawPanel(Widget w) {
		if (w != null) {
			w.paint(g);
		}
	}

	// The volume level 0..5 over the misic.uid panel.
	public void drawVolumeLevel(int level) {
		for (int i = 0; i < 5; i++) {
			g.setColor(i < level ? 0xFFFF00 : 0x404040);
			g.fillRect(48 + i * 30, 150, 24, 16);
		}
	}

	// Kind 0 and 1 offer more games, kind 2 asks whether to quit.
	public void drawDialog(int kind, Image exitLogo) {
		drawNotice(exitLogo, NOTICES[kind]);
	}

	public void drawAboutScreen(Image exitLogo) {
		drawNotice(exitLogo, NOTICES[3]);
	}

	/* ====================== the map screen ====================== */

	/**
	 * The area backdrops, then both tile layers. A backdrop row is {mode, speed, y}: image r moves
	 * with the view at speed percent across and sits at map y. A tile record is {kind, cell,
	 * transform, 0}: cell (unsigned) of the map_img tileset images[16], turned by a Sprite.TRANS_*
	 * value. Layer 1 cells listed in broken are destroyed and not drawn.
	 */
	public void drawMap(Image[] images, short[][][][][] data, short[][] cells, short[][] view, byte[][] info, byte[][] records, byte[][] indices, EntryBuffer broken, Image[] backdrops, int[][] rows) {
		short[] v = view[0];
		clearScreen();
		if (backdrops != null) {
			for (int r = 0; r < rows.length; r++) {
				if (backdrops[r] != null) {
					g.drawImage(backdrops[r], v[2] * rows[r][1] / 100, rows[r][2] + v[3], TL);
				}
			}
		}
		if (images[16] == null) {
			return;
		}
		for (int l = 0; l < 2; l++) {
			byte[] layer = info[l];
			for (int row = Math.max(v[5], layer[1]); row < Math.min(v[7], layer[1] + layer[3]); row++) {
				for (int col = Math.max(v[4], layer[0]); col < Math.min(v[6], layer[0] + layer[2]); col++) {
					int cell = col - layer[0] + (row - layer[1]) * layer[2];
					if (indices[l][cell] == -1 || l == 1 && isBroken(broken, cell)) {
						continue;
					}
					int record = indices[l][cell] << 2;
					short[] c = cells[records[l][record + 1] & 0xFF];
					g.drawRegion(images[16], c[0], c[1], c[2], c[3], records[l][record + 2], col * 24 + v[2], row * 24 + v[3], TL);
				}
			}
		}
	}

	// The type-25 map objects (group 25), row by row from the top so lower ones overlap.
	public void drawSortedNpcs(Image[] images, short[][][][][] data, short[][] anims, Monster[] actors, short[][] view, short[][] frames, short[][] modules) {
		for (int row = view[0][5] - 2; row <= view[0][7] + 2; row++) {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i].mode != -1 && actors[i].tileY == row) {
					drawActor(images, anims, frames, modules, actors[i], actors[i].pixelX() + view[0][2], actors[i].pixelY() + view[0][3]);
				}
			}
		}
	}

	// The boss map's background, repeated down the screen and moved down by scrollOffset.
	public void drawMapBackground(Image background, int scrollOffset, short[][] view) {
		int h = background.getHeight();
		for (int y = scrollOffset - h; y < 320; y += h) {
			g.drawImage(background, view[0][2], y, TL);
		}
	}

	// The traps (group 6).
	public void drawTraps(Image[] images, short[][][][][] data, short[][] anims, Monster[] hazards, short[][] view, short[][] frames, short[][] modules) {
		for (int i = 0; i < hazards.length; i++) {
			if (hazards[i].mode != -1) {
				drawActor(images, anims, frames, modules, hazards[i], hazards[i].pixelX() + view[0][2], hazards[i].pixelY() + view[0][3]);
			}
		}
	}

	// The warps (group 21).
	public void drawWarps(Image[] images, short[][][][][] data, TrackedActor[] warps, short[][] view) {
		for (int i = 0; i < warps.length; i++) {
			if (warps[i].mode != -1) {
				drawActor(images, set(data, 21, 0), warps[i], warps[i].pixelX() + view[0][2], warps[i].pixelY() + view[0][3]);
			}
		}
	}

	// The shadows (group 20) under the players and the enemies; drawEntities draws the actors.
	public void drawShadows(Image[] images, short[][][][][] data, Turret[] players, Enemy[] enemies, short[][] view) {
		for (int i = 0; i < players.length; i++) {
			if (players[i].mode != -1) {
				drawLoop(images, set(data, 20, 0), 0, players[i].pixelX() + view[0][2], players[i].pixelY() + view[0][3]);
			}
		}
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].mode != -1) {
				drawLoop(images, set(data, 20, 0), 1, enemies[i].pixelX() + view[0][2], enemies[i].pixelY() + view[0][3]);
			}
		}
	}

	public void drawProgressBar(int value, int max, String label) {
		text(label, 120, 258, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		bar(70, 272, 100, 6, value, max, 0xFFFF00);
	}

	// The route arrow (group 21, 8 + direction) at the player while a route is set.
	public void drawRouteArrow(Image[] images, short[][][][][] data, int index, Turret[] players, byte[] route, short[][] view) {
		if (route[0] != -1 && route[1] != -1) {
			drawLoop(images, set(data, 21, 0), 8 + route[1], players[index].pixelX() + view[0][2], players[index].pixelY() + view[0][3]);
		}
	}

	// The boss (group 5).
	public void drawBoss(Image[] images, short[][][][][] data, short[][] anims, int index, GameBoard[] bosses, short[][] view, short[][] frames, short[][] modules) {
		drawActor(images, anims, frames, modules, bosses[index], bosses[index].pixelX() + view[0][2], bosses[index].pixelY() + view[0][3]);
	}

	/**
	 * The actors in the order of the rows {type, index, x, y}. The boss (5) and the traps (7) have
	 * rows too, but drawBoss and drawTraps draw them.
	 */
	public void drawEntities(Image[] images, short[][][][][] data, Turret[] players, Physics[] crawlers, Enemy[] enemies, Monster[] walkers, Monster[] hazards, Unit[] shots, Counter[] bouncers, int[][] rows, short[][] view) {
		for (int r = 0; r < rows.length; r++) {
			int i = rows[r][1];
			switch (rows[r][0]) {
				case 0:
					drawPlayer(images, data, players[i], view);
					break;
				case 1:
					drawPlayer(images, data, crawlers[i], view);
					break;
				case 2:
					drawEnemy(images, data, enemies[i], view);
					break;
				case 3:
					drawActor(images, set(data, 9, 0), walkers[i], walkers[i].pixelX() + view[0][2], walkers[i].pixelY() + view[0][3]);
					break;
				case 4:
					drawActor(images, set(data, 17, 0), shots[i], shots[i].pixelX() + view[0][2], shots[i].pixelY() + view[0][3]);
					break;
				case 6:
					drawEnemy(images, data, bouncers[i], view);
					break;
				default:
					break;
			}
		}
	}

	// Quest markers (group 21, animation 12) at rows {map, x, y, ...} of the current map.
	public void drawQuestMarkers(Image[] images, short[][][][][] data, short[][] markers, short[][] view) {
		for (int r = 0; r < markers.length; r++) {
			if (markers[r][0] == MapLoader.currentMapId) {
				drawLoop(images, set(data, 21, 0), 12, markers[r][1] + view[0][2], markers[r][2] + view[0][3]);
			}
		}
	}

	// Pickup i (group 15).
	public void drawPickup(Image[] images, short[][][][][] data, int i, Effect[] pickups, short[][] view) {
		drawActor(images, set(data, 15, 0), pickups[i], pickups[i].pixelX() + view[0][2], pickups[i].pixelY() + view[0][3]);
	}

	// Effect i (group 7) at its position plus (width, height); a null view means screen coordinates.
	public void drawFrameEffect(Image[] images, short[][][][][] data, int i, Frame[] effects, short[][] view) {
		int x = effects[i].pixelX() + effects[i].drawOffsetX;
		int y = effects[i].pixelY() + effects[i].drawOffsetY;
		if (view != null) {
			x += view[0][2];
			y += view[0][3];
		}
		drawActor(images, set(data, 7, 0), effects[i], x, y);
	}

	// Drone i (group 24); inactive ones (mode below 0) are not drawn.
	public void drawDrone(Image[] images, short[][][][][] data, short[][] anims, int i, Chaser[] drones, short[][] view, short[][] frames, short[][] modules) {
		if (drones[i].mode >= 0) {
			drawActor(images, anims, frames, modules, drones[i], drones[i].pixelX() + view[0][2], drones[i].pixelY() + view[0][3]);
		}
	}

	// The segments of trail i (group 24, animation segmentAnims[d]; -1 is a still segment), tail first.
	public void drawTrail(Image[] images, short[][][][][] data, int i, PositionHistory[] trails, short[][] view) {
		PositionHistory trail = trails[i];
		if (trail == null) {
			return;
		}
		for (int d = trail.segmentAnims.length - 1; d >= 0; d--) {
			if (trail.segmentAnims[d] != -1) {
				drawLoop(images, set(data, 24, 0), trail.segmentAnims[d], trail.positions[d][0] + view[0][2], trail.positions[d][1] + view[0][3]);
			}
		}
	}

	// Floating number i (group 29): layer 0 draws part 0 of its digits, layer 1 the other parts.
	public void drawFloatingNumber(Image[] images, short[][][][][] data, Particle[] numbers, int i, short[][] view, int layer) {
		Particle p = numbers[i];
		drawNumber(images, set(data, 29, 0), p, p.pixelX() + view[0][2], p.pixelY() + view[0][3], layer == 0 ? 0 : 1, layer == 0 ? 1 : ALL);
	}

	// The quick-time prompt numbers (group 29) in screen coordinates.
	public void drawPromptNumbers(Image[] images, short[][][][][] data, Particle[] numbers) {
		for (int i = 0; i < numbers.length; i++) {
			if (numbers[i].mode != -1) {
				drawNumber(images, set(data, 29, 0), numbers[i], numbers[i].pixelX(), numbers[i].pixelY(), 0, ALL);
			}
		}
	}

	/**
	 * The HUD while no cut-scene runs: hit points, energy and experience of player 0 beside its
	 * level and money, and the boss's hit points.
	 */
	public void drawStatusPanel(Turret[] players, int[] experience, Image frame, GameBoard[] bosses, short[][] view, int deathTimer) {
		if (deathTimer != 0) {
			return;
		}
		Turret p = players[0];
		if (frame != null) {
			g.drawImage(frame, 0, 0, TL);
		}
		bar(44, 4, 80, 5, p.hitPoints, p.getTotalMaxHp(), 0xE02020);
		bar(44, 12, 80, 5, p.mana, p.getTotalMaxMana(), 0x2080E0);
		bar(44, 20, 80, 3, experience[0], experience[1], 0xE0E020);
		text("Lv" + p.playerLevel, 4, 4, TL, 0xFFFFFF);
		text("金:" + p.coins, 236, 4, Graphics.TOP | Graphics.RIGHT, 0xFFFF00);
		softKeys("系统", "属性");
		if (bosses != null && bosses[0].mode != -1) {
			text("BOSS", 4, 30, TL, 0xFF4040);
			bar(44, 34, 180, 5, bosses[0].hitPoints, bosses[0].maxHitPoints, 0xE02020);
		}
	}

	// The target of a location mission (group 21, animation 13) at map pixel (x, y).
	public void drawMarker(Image[] images, short[][][][][] data, int x, int y, short[][] view) {
		drawLoop(images, set(data, 21, 0), 13, x + view[0][2], y + view[0][3]);
	}

	// While timer runs: the name of this map and, when a bounty is out ({map, ...}), its map.
	public void drawQuestHint(int timer, int[] bounty) {
		if (timer <= 0) {
			return;
		}
		box(40, 44, 160, bounty[0] != -1 ? 42 : 24);
		text(AnimationData.placeNames[MapLoader.currentMapId], 120, 48, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		if (bounty[0] != -1) {
			text("赏金猎人：" + AnimationData.placeNames[bounty[0]], 120, 66, Graphics.HCENTER | Graphics.TOP, 0xFFFF00);
		}
	}

	// The route: [0] a mission index or 40 + a map, -1 none; [3] the mission whose place is reached.
	public void drawTaskStatus(byte[] route, SpellInfo[] missions) {
		String s = null;
		if (route[0] >= 40) {
			s = "路标：" + AnimationData.placeNames[route[0] - 40];
		} else if (route[0] != -1) {
			s = "任务：" + missions[route[0]].name;
		} else if (route[3] != -1) {
			s = "已到达：" + missions[route[3]].name;
		}
		if (s != null) {
			text(s, 4, 282, TL, 0xFFFFFF);
		}
	}

	// The message box sliding up as phaseStep goes to phaseSteps; with no text the picture instead.
	public void drawPressToContinue(String message, int phaseStep, int phaseSteps, Image picture) {
		int slide = (phaseSteps - phaseStep) * 90 / phaseSteps;
		if (message.length() == 0 && picture != null) {
			g.drawImage(picture, 120, 160 + slide, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		box(0, 230 + slide, 240, 90);
		wrap(message, 6, 236 + slide, 228);
		if (phaseStep == phaseSteps) {
			text("0键继续", 234, 316, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFF00);
		}
	}

	/* ====================== equipment pages ====================== */

	/**
	 * The player mech (the groups of mechParts and cannon) of units[index] at its pixel
	 * position, with the drone pods (group 24) where the game puts them.
	 */
	public void drawCharacter(Image[] images, short[][][][][] data, short[][][][] body, int index, Turret[] units, short[][] view, short[][][][] cannon, short[][][][] pods, boolean animate) {
		Turret u = units[index];
		int x = u.pixelX() + (view == null ? 0 : view[0][2]);
		int y = u.pixelY() + (view == null ? 0 : view[0][3]);
		drawMech(images, body, cannon, u, x, y, animate);
		for (int k = 0; k < 2 && pods != null; k++) {
			drawLoop(images, pods[0], u.faceDir, x + (u.boxW >> 1) + Chaser.shapeOffsets[u.faceDir][k << 1], y - (u.boxH >> 1) + Chaser.shapeOffsets[u.faceDir][(k << 1) + 1]);
		}
	}

	// The previewed part (group 30) sliding in from the right as frame goes to frameMax.
	public void drawSlidingPreview(Image[] images, short[][][][][] data, int category, int part, int x, int y, int frame, int frameMax) {
		drawLoop(images, set(data, 30, 0), Turret.frameMap[25], x + (frameMax - frame) * 12, y);
	}

	// The previewed part (group 30) at (x, y) moved by offsets[2k], [2k + 1]: k is the category, 4 for cannons above level 4.
	public void drawPreview(Image[] images, short[][][][][] data, int category, int part, int x, int y, int[] offsets) {
		int k = category == 3 && part > 4 ? 4 : category;
		drawLoop(images, set(data, 30, 0), Turret.frameMap[25], x + offsets[k << 1], y + offsets[(k << 1) + 1]);
	}

	/**
	 * The small map in the top 240x240, seen through clip {x, y, w, h}: the pictures tiles[k] in
	 * a grid of 7 across, then each map's frame (mapLinks [5..8], scaled by 20/24): yellow for the
	 * map under the cursor, white for visited maps, grey for the others, and a dot on this map.
	 */
	public void drawMinimap(Image[] tiles, int[] visited, int[] cursor, int[] clip) {
		g.setClip(0, 0, 240, 240);
		g.setColor(0);
		g.fillRect(0, 0, 240, 240);
		for (int k = 0; k < tiles.length; k++) {
			if (tiles[k] != null) {
				g.drawImage(tiles[k], k % 7 * tiles[k].getWidth() - clip[0], k / 7 * tiles[k].getHeight() - clip[1], TL);
			}
		}
		for (int m = 0; m < AnimationData.mapLinks.length; m++) {
			int[] r = AnimationData.mapLinks[m];
			int x = r[5] * 20 / 24 - clip[0];
			int y = r[6] * 20 / 24 - clip[1];
			if (m == cursor[0]) {
				g.setColor(0xFFFF00);
			} else if ((visited[m / 32] & 1 << m % 32) != 0) {
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0x606060);
			}
			g.drawRect(x, y, r[7] * 20 / 24, r[8] * 20 / 24);
			if (m == MapLoader.currentMapId) {
				g.fillRect(x + r[7] * 10 / 24 - 2, y + r[8] * 10 / 24 - 2, 5, 5);
			}
		}
		g.setClip(0, 0, 240, 320);
	}

	/* ====================== helpers ====================== */

	private void drawLogo(Image logo) {
		clearScreen();
		if (logo != null) {
			g.drawImage(logo, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	// Loading: the in/out animation (group 16, animation 0) when one is loaded, and a bar done/total.
	private void drawLoading(Image[] images, short[][][][][] data, int done, int total, boolean animated) {
		clearScreen();
		if (animated) {
			drawLoop(images, set(data, 16, 0), 0, 120, 160);
		}
		text("载入中...", 120, 262, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		bar(40, 282, 160, 8, done, total, 0x80A0FF);
	}

	// notice = {text, left soft key, right soft key}, under the exit logo.
	private void drawNotice(Image logo, String[] notice) {
		clearScreen();
		if (logo != null) {
			g.drawImage(logo, 120, 100, Graphics.HCENTER | Graphics.VCENTER);
		}
		wrap(notice[0], 20, 180, 200);
		softKeys(notice[1], notice[2]);
	}

	private void text(String s, int x, int y, int anchor, int color) {
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	// s in white lines at most w pixels wide from (x, y).
	private void wrap(String s, int x, int y, int w) {
		g.setColor(0xFFFFFF);
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (font.substringWidth(s, start, i + 1 - start) > w) {
				g.drawString(s.substring(start, i), x, y, TL);
				y += font.getHeight();
				start = i;
			}
		}
		g.drawString(s.substring(start), x, y, TL);
	}

	private void softKeys(String left, String right) {
		text(left, 4, 318, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF);
		text(right, 236, 318, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF);
	}

	// A panel in the colours of the .uid pages.
	private void box(int x, int y, int w, int h) {
		g.setColor(0x102040);
		g.fillRect(x, y, w, h);
		g.setColor(0x80A0FF);
		g.drawRect(x, y, w - 1, h - 1);
	}

	// A w by h bar at (x, y), filled by value out of max.
	private void bar(int x, int y, int w, int h, int value, int max, int color) {
		g.setColor(0x404040);
		g.fillRect(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y, value >= max ? w : max > 0 && value > 0 ? (int) ((long) value * w / max) : 0, h);
	}

	private static boolean isBroken(EntryBuffer broken, int cell) {
		for (int k = 0; k < broken.count; k++) {
			if (GameUtil.readInt(broken.entries[k]) == cell) {
				return true;
			}
		}
		return false;
	}

	// Part of a group in the store, or null.
	private static short[][][] set(short[][][][][] data, int group, int part) {
		return data[group] == null ? null : data[group][part];
	}

	// Animation id of an animations table, or null when there is none.
	private static short[] row(short[][] anims, int id) {
		return anims == null || id < 0 || id >= anims.length || anims[id].length == 0 ? null : anims[id];
	}

	/**
	 * Moves the actor on by one game frame in its animation row (frame, duration pairs) and sets
	 * frameCount. Play mode 1 loops; 0 and 2 stay on the last frame.
	 */
	private static void step(Actor a, short[] anim) {
		int n = anim.length / 2;
		a.frameCount = n;
		if (a.frameIndex >= n) {
			a.frameIndex = (short) (n - 1);
		}
		if (a.frameTick >= anim[a.frameIndex * 2 + 1]) {
			a.frameTick = 0;
			if (a.frameIndex < n - 1) {
				a.frameIndex++;
			} else if (a.playMode == 1) {
				a.frameIndex = 0;
			}
		}
		a.frameTick++;
	}

	private void drawActor(Image[] images, short[][][] set, Actor a, int x, int y) {
		if (set != null) {
			drawActor(images, set[2], set[1], set[0], a, x, y);
		}
	}

	// Steps the actor in animation curAnim of a set and draws the frame it is on.
	private void drawActor(Image[] images, short[][] anims, short[][] frames, short[][] modules, Actor a, int x, int y) {
		short[] anim = row(anims, a.curAnim);
		if (anim != null) {
			step(a, anim);
			drawFrame(images, frames, modules, anim[a.frameIndex * 2], x, y, 0, ALL);
		}
	}

	// A mech from all parts of body and cannon in the actor's animation and frame.
	private void drawMech(Image[] images, short[][][][] body, short[][][][] cannon, Actor a, int x, int y, boolean animate) {
		for (int p = 0; animate && body != null && p < body.length; p++) {
			if (body[p] != null && row(body[p][2], a.curAnim) != null) {
				step(a, row(body[p][2], a.curAnim));
				break;
			}
		}
		drawPose(images, body, a, x, y);
		drawPose(images, cannon, a, x, y);
	}

	// Every part of a group in the actor's animation, at its frame (or the part's last one), last part first.
	private void drawPose(Image[] images, short[][][][] group, Actor a, int x, int y) {
		for (int p = group == null ? -1 : group.length - 1; p >= 0; p--) {
			short[] anim = group[p] == null ? null : row(group[p][2], a.curAnim);
			if (anim != null) {
				drawFrame(images, group[p][1], group[p][0], anim[Math.min(a.frameIndex, anim.length / 2 - 1) * 2], x, y, 0, ALL);
			}
		}
	}

	// A player in game: group 27 in towns, else the mech of groups 4 and 28.
	private void drawPlayer(Image[] images, short[][][][][] data, Turret p, short[][] view) {
		int x = p.pixelX() + view[0][2];
		int y = p.pixelY() + view[0][3];
		if (MapLoader.areaType == 1) {
			drawMech(images, data[27], null, p, x, y, true);
		} else {
			drawMech(images, data[4], data[28], p, x, y, true);
		}
	}

	// An enemy of type subtype (group 3), with the cannon of group 18 on types 4 and 8.
	private void drawEnemy(Image[] images, short[][][][][] data, Enemy e, short[][] view) {
		int x = e.pixelX() + view[0][2];
		int y = e.pixelY() + view[0][3];
		drawActor(images, set(data, 3, e.subtype), e, x, y);
		if (e.subtype == 4 || e.subtype == 8) {
			drawPose(images, data[18], e, x, y);
		}
	}

	// Digit d of the particle's number is frame 0 of animation curAnim + d, parts from..to.
	private void drawNumber(Image[] images, short[][][] set, Particle p, int x, int y, int from, int to) {
		for (int d = 0; set != null && d < p.digits.length; d++) {
			short[] anim = row(set[2], p.curAnim + p.digits[d]);
			if (anim != null) {
				short[] parts = set[1][anim[0]];
				drawFrame(images, set[1], set[0], anim[0], x, y, from, to);
				x += parts.length == 0 ? 0 : set[0][parts[0]][3];
			}
		}
	}

	// Animation id of a set, looping by the screen's frame counter, for things that are not actors.
	private void drawLoop(Image[] images, short[][][] set, int id, int x, int y) {
		short[] anim = set == null ? null : row(set[2], id);
		if (anim == null) {
			return;
		}
		int total = 0;
		for (int k = 1; k < anim.length; k += 2) {
			total += anim[k];
		}
		int t = tick % total;
		int k = 0;
		while (t >= anim[k + 1]) {
			t -= anim[k + 1];
			k += 2;
		}
		drawFrame(images, set[1], set[0], anim[k], x, y, 0, ALL);
	}

	// Parts from..to (exclusive) of frame f, each a module of a tables' image at (x, y) plus its offset.
	private void drawFrame(Image[] images, short[][] frames, short[][] modules, int f, int x, int y, int from, int to) {
		short[] parts = frames[f];
		for (int k = from; k < to && k * 4 < parts.length; k++) {
			short[] m = modules[parts[k * 4]];
			if (images[m[0]] != null) {
				g.drawRegion(images[m[0]], m[1], m[2], m[3], m[4], parts[k * 4 + 3], x + parts[k * 4 + 1], y + parts[k * 4 + 2], TL);
			}
		}
	}
}
