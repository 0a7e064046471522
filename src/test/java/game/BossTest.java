package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulated.class)
public class BossTest {

	static GameBoard boss(Play play) {
		return ((GameBoard[]) play.get("bosses"))[0];
	}

	static int live(Actor[] actors) {
		int n = 0;
		for (int i = 0; i < actors.length; i++)
			if (actors[i].mode != -1)
				n++;
		return n;
	}

	/** Boss shots: the effects that hurt the player on touch (kind 5). */
	static int shots(Play play) {
		Frame[] bullets = (Frame[]) play.get("bullets");
		int n = 0;
		for (int i = 0; i < bullets.length; i++)
			if (bullets[i].mode != -1 && bullets[i].effectKind == 5)
				n++;
		return n;
	}

	/**
	 * Steps n frames; seen[a] tells that the boss ran action a, seen[10] that a hazard was out,
	 * seen[11] a boss shot, seen[12] the key challenge page, seen[13] that the boss moved in action
	 * 8 or 9.
	 */
	static boolean[] watch(Play play, int n) {
		boolean[] seen = new boolean[14];
		GameBoard boss = boss(play);
		for (int i = 0; i < n; i++) {
			int y = boss.pixelY();
			play.frames(1);
			seen[boss.slots[24]] = true;
			seen[10] |= live((Unit[]) play.get("projectiles")) > 0;
			seen[11] |= shots(play) > 0;
			seen[12] |= play.page() == 12;
			seen[13] |= (boss.slots[24] == 8 || boss.slots[24] == 9) && boss.pixelY() != y;
		}
		return seen;
	}

	/**
	 * A new game's hero as a player has made it by the time of a boss: the story's start over read
	 * and the mech repaired on map 48, the level gained on battle maps (attack and defence one a
	 * level, health and energy about as gainExperience adds them), the best body and wing and the
	 * gun bought in the shop, each upgraded three times. Stage 3 of the next map load applies it.
	 */
	static Play hero(int level, int gun) {
		Play play = new Play(false).newGame();
		int hp = 100, energy = 100;
		for (int l = 1; l < level; l++) {
			hp += l < 10 ? 15 : l < 20 ? 25 : l < 30 ? 45 : 75;
			energy += l < 10 ? 12 : l < 20 ? 20 : l < 30 ? 37 : 67;
		}
		play.set("pendingStats", new int[] { hp, hp, energy, energy, 4 + level, 4 + level, level, 0, 0 });
		int[] worn = { 4, 5, gun, 4 };
		for (int c = 0; c < 4; c++) {
			((byte[][]) play.get("equipTable"))[c] = new byte[] { (byte) c, (byte) worn[c], 3, 1, 1 };
			((int[]) play.get("equippedParts"))[c] = worn[c];
			((int[]) play.get("equippedLevels"))[c] = 3;
		}
		int[] done = (int[]) play.get("doneFlags");
		done[53 * 3] |= 1 << 3;
		done[48 * 3] |= 1 << 4;
		return play;
	}

	/** From the far side of the map before a boss map, through the gate the warps lead to it by. */
	static GameBoard enter(Play play, int from, int key) {
		play.warp(from, 0);
		for (int i = 0; i < 10 && MapLoader.currentMapId == from; i++)
			play.hold(key, 3);
		play.untilPhase(30, 400);
		return boss(play);
	}

	/**
	 * Fire held down from the tile the mech stands on, until the boss has fallen or the frames are
	 * spent: the key challenge answered with the digit it shows, and a step back towards that tile
	 * whenever the boss has moved the mech. The mech stays on the map all along.
	 */
	static void fire(Play play, GameBoard boss, int frames) {
		Turret p = play.player();
		int x = p.tileX, y = p.tileY;
		byte[] challenge = (byte[]) play.get("roundState");
		for (int f = 0; f < frames && boss.hitPoints > 0 && p.mode != -1; f += 10) {
			while (play.page() == 12)
				if (challenge[3] == -1 && challenge[6] == 0)
					play.press('0' + challenge[0]);
				else
					play.frames(1);
			if (p.tileX != x || p.tileY != y)
				play.hold(p.tileX != x ? (p.tileX < x ? Play.RIGHT : Play.LEFT) : p.tileY < y ? Play.DOWN : Play.UP, 3);
			play.hold(Play.FIRE, 9);
			assertTrue(p.tileY >= 0 && p.tileY < MapLoader.mapSize[1]);
		}
	}

	/** After a boss's fall: it is gone, and what its death leaves lies on the map. */
	static void fallen(Play play, GameBoard boss, boolean drops) {
		assertTrue(boss.hitPoints <= 0);
		play.frames(25);
		assertEquals(-1, boss.mode);
		assertEquals(drops, live((Effect[]) play.get("pickups")) > 0);
	}

	@Test
	public void aLevel20HeroWithAShotgunBeatsTheBossOfMap54FromUnderItAndItsDeathAdvancesBossMissions() {
		Play play = hero(20, 8);
		SpellInfo[] missions = (SpellInfo[]) play.get("missions");
		int[] none = {};
		missions[0].set("", "", (byte) 54, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) -1, (byte) 0, 0, none, new int[] { 9, 1, 0, 0, 0 });
		missions[1].set("", "", (byte) 20, (byte) 1, (byte) 1, (byte) 1, (byte) 0, (byte) -1, (byte) 0, 0, none, new int[] { 3, 1, 0, 0, 0 });
		GameBoard boss = enter(play, 28, Play.UP);
		assertEquals(0, play.player().faceDir);
		// a step off the gate, where a step down would leave the map
		play.walkTo(8, 18);
		fire(play, boss, 100);
		assertTrue(boss.hitPoints < boss.maxHitPoints);
		// the HUD's boss bar: full at its left end, empty at its right end
		assertEquals(0xE02020, play.pixel(45, 36));
		assertEquals(0x404040, play.pixel(222, 36));
		fire(play, boss, 1500);
		fallen(play, boss, true);
		assertTrue(play.player().hitPoints > 0);
		assertFalse(play.pixel(45, 36) == 0xE02020);
		assertEquals(1, missions[0].progress[1]);
		assertTrue(missions[0].isComplete());
		assertEquals(0, missions[1].progress[1]);
		int pose = boss.curAnim, y = boss.pixelY(), t = boss.slots[9];
		play.frames(30);
		assertEquals(t, boss.slots[9]);
		assertEquals(pose, boss.curAnim);
		assertEquals(y, boss.pixelY());
	}

	@Test
	public void aLevel30HeroWithAShotgunBeatsTheBossOfMap55ClearOfItsSwipeAndSlam() {
		Play play = hero(30, 8);
		GameBoard boss = enter(play, 35, Play.UP);
		play.walkTo(4, 17);
		fire(play, boss, 1500);
		fallen(play, boss, true);
		assertTrue(play.player().hitPoints > 0);
	}

	/** The key towards (dx, dy): up or down if vertical, else left or right. */
	static int toward(boolean vertical, int dx, int dy) {
		return vertical ? (dy < 0 ? Play.UP : Play.DOWN) : dx < 0 ? Play.LEFT : Play.RIGHT;
	}

	/**
	 * One move of a player on map 56, taking at most the frames it returns. The mech goes for the
	 * nearest minion or thing a fallen one left, else for the boss. In touch with a minion or in
	 * line with the boss it faces it and fires (a tap, the finishing blow, at a minion too low for
	 * shots); else it steps to line up, round the boss under its foot, or onto a thing to pick it up.
	 */
	static int step(Play play, GameBoard boss) {
		if (play.page() == 35) { // a part picked up shows its page until '0' closes it
			play.press('0');
			return 2;
		}
		Turret p = play.player();
		Actor t = boss;
		int dx = boss.pixelX() + 18 - p.pixelX(), dy = boss.pixelY() - 72 - p.pixelY();
		Actor[][] groups = { (Enemy[]) play.get("enemyPool"), (Effect[]) play.get("pickups") };
		for (Actor[] group : groups)
			for (Actor a : group) {
				int x = a.pixelX() + (a instanceof Enemy ? 12 : 0) - p.pixelX(), y = a.pixelY() - p.pixelY();
				// a thing flying off is picked up already; one under the boss waits for its fall
				boolean away = a instanceof Effect && (((Effect) a).age < 0
						|| boss.mode != -1 && a.pixelY() < boss.pixelY() + 24 && Math.abs(a.pixelX() - boss.pixelX() - 18) < 42);
				if (a.mode != -1 && !away && (t == boss || Math.abs(x) + Math.abs(y) < Math.abs(dx) + Math.abs(dy))) {
					t = a; dx = x; dy = y;
				}
			}
		// how far the mech is from the column and the row in line with the target, and a shot's reach
		int ax = Math.abs(dx) - (t == boss ? 30 : 24), ay = Math.abs(dy) - (t == boss ? 48 : 12);
		int reach = t == boss ? 999 : t instanceof Enemy ? 32 : -1;
		boolean column = ax <= 0 && ay >= 0 && ay <= reach, row = ay <= 0 && ax > 0 && ax <= reach;
		int key = toward(ax <= 0 || ay > 0 && ay < ax, dx, dy);
		if ((column || row) && p.faceDir != -1 - key) { // a turn first; facings 0 to 3 go with keys -1 to -4
			play.hold(key, 1);
			return 2;
		}
		if ((column || row) && !(t instanceof Enemy && ((Enemy) t).isLowHealth())) {
			play.hold(Play.FIRE, 8);
			return 9;
		}
		if (column || row) { // one tap, then a wait while it falls: another shot would start the blow over
			play.press(Play.FIRE);
			play.frames(15);
			return 17;
		}
		if (t != boss && p.pixelX() < boss.pixelX() + 18 != p.pixelX() + dx < boss.pixelX() + 18) // across the boss
			key = p.pixelY() < boss.pixelY() + 48 ? Play.DOWN : toward(false, dx, dy);
		if (t instanceof Enemy && ax <= 0 && ay < 0) // too close to tell which side it is on: a step off
			key = dy < 0 ? Play.DOWN : Play.UP;
		int x = p.pixelX(), y = p.pixelY(), facing = p.faceDir;
		play.hold(key, 1);
		if (facing != -1 - key || x != p.pixelX() || y != p.pixelY())
			return 2;
		key = toward(key == Play.LEFT || key == Play.RIGHT, dx, dy); // blocked: a turn and a step aside
		play.hold(key, 1);
		play.hold(key, 1);
		return 6;
	}

	@Test
	public void aLevel40HeroWithALaserBeatsTheBossOfMap56ThroughItsMinions() {
		Play play = hero(40, 12);
		GameBoard boss = enter(play, 43, Play.DOWN);
		// the player fights, picking up what fallen minions leave, until the boss has fallen
		for (int f = 0; f < 4000 && (boss.hitPoints > 0 || live((Effect[]) play.get("pickups")) > 0);)
			f += step(play, boss);
		fallen(play, boss, false);
		assertTrue(play.player().hitPoints > 0);
	}

	@Test
	public void eachBossGateLoadsItsBoss() {
		Play play = new Play(false).newGame();
		// map, arrival entry at the gate, the gate's direction, boss map
		int[][] gates = { { 28, 0, Play.UP, 54 }, { 35, 0, Play.UP, 55 }, { 43, 0, Play.DOWN, 56 } };
		for (int g = 0; g < gates.length; g++) {
			play.warp(gates[g][0], gates[g][1]);
			assertNull(play.get("bosses"));
			for (int i = 0; i < 10 && MapLoader.currentMapId == gates[g][0]; i++)
				play.hold(gates[g][2], 3);
			play.untilPhase(30, 400);
			assertEquals(gates[g][3], MapLoader.currentMapId);
			GameBoard boss = boss(play);
			assertEquals(g, boss.subtype);
			assertTrue(boss.hitPoints > 0 && boss.hitPoints == boss.maxHitPoints);
			assertEquals(g < 2 ? 2 : 0, MapLoader.areaType);
			assertEquals(g < 2, play.get("backgroundImage") != null);
		}
	}

	@Test
	public void bossOfMap54RunsItsActionsAndHurtsThePlayer() {
		Play play = new Play(false).newGame().warp(54, 0);
		GameBoard boss = boss(play);
		int y = boss.pixelY() - boss.offsetY;
		int hp = play.player().hitPoints;
		play.frames(45);
		assertEquals(y + 192, boss.pixelY());
		play.frames(10);
		assertTrue(play.player().freezeTimer > 0);
		boolean[] seen = watch(play, 2500);
		assertTrue(seen[2] && seen[10] && seen[11] && seen[12] && seen[13]);
		assertTrue(play.player().hitPoints < hp);
		assertEquals(boss.maxHitPoints, boss.hitPoints);
		assertTrue(boss.mode != -1);
	}

	@Test
	public void bossOfMap55DescendsSlamsAndDropsHazards() {
		Play play = new Play(false).newGame().warp(55, 0);
		GameBoard boss = boss(play);
		int y = boss.pixelY() - boss.offsetY;
		int hp = play.player().hitPoints;
		play.frames(25);
		assertEquals(y + 144, boss.pixelY());
		boolean[] seen = watch(play, 400);
		assertTrue((seen[5] || seen[6]) && seen[2] && seen[10]);
		assertTrue(play.player().hitPoints < hp);
		assertEquals(boss.maxHitPoints, boss.hitPoints);
	}

	@Test
	public void bossOfMap56SummonsMinionsAndWaitsForThem() {
		Play play = new Play(false).newGame().warp(56, 0);
		GameBoard boss = boss(play);
		Enemy[] minions = (Enemy[]) play.get("enemyPool");
		for (int i = 0; i < 400 && boss.slots[24] != 7; i++)
			play.frames(1);
		assertEquals(5, live(minions));
		for (int i = 0; i < minions.length; i++)
			assertTrue(minions[i].tileX < MapLoader.mapSize[0] && minions[i].tileY < MapLoader.mapSize[1]);
		play.frames(100);
		assertEquals(7, boss.slots[24]);
		assertEquals(boss.maxHitPoints, boss.hitPoints);
		// a finishing move counts each minion down to its last blow
		for (int i = 0; i < minions.length; i++)
			if (minions[i].mode != -1)
				minions[i].finishTimer = 2;
		play.frames(20);
		assertEquals(0, live(minions));
		assertEquals(8, boss.slots[24]);
		assertEquals(boss.maxHitPoints - boss.maxHitPoints / 9, boss.hitPoints);
	}
}
