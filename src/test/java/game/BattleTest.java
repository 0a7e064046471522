package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Widget;

/**
 * Fights on battle map 0 (enemy types 0 and 1), reached from the town as its warp from map 50 does
 * (entry 2). A new game's hero is level 60; levels 1 and 2 come from the stats snapshot that stage 3
 * of the loader applies.
 */
@RunWith(Emulated.class)
public class BattleTest {

	/** A new game, its hero set to the level (0 keeps the new game's 60), then map 0. */
	private static Play battle(int level) {
		Play play = new Play(false).newGame();
		if (level != 0)
			play.set("pendingStats", new int[] { 2600, 2600, 2300, 2300, 400, 300, level, 0, 0 });
		play.warp(0, 2);
		assertEquals(0, MapLoader.currentMapId);
		assertEquals(0, MapLoader.areaType);
		return play;
	}

	private static Enemy[] foes(Play play) {
		return (Enemy[]) play.get("enemyPool");
	}

	private static int distance(Actor a, Actor b) {
		return Math.abs(a.pixelX() - b.pixelX()) + Math.abs(a.pixelY() - b.pixelY());
	}

	/** Foe i alone on the map, in the player's row, tiles to its left; the player faces it. */
	private static Enemy alone(Play play, int i, int tiles) {
		Enemy[] foes = foes(play);
		for (int j = 0; j < foes.length; j++)
			if (j != i)
				foes[j].mode = -1;
		Turret p = play.player();
		foes[i].tileX = (short) (p.tileX - tiles);
		foes[i].tileY = p.tileY;
		foes[i].offsetX = foes[i].offsetY = 0;
		play.hold(Play.LEFT, 1);
		play.frames(2);
		return foes[i];
	}

	@Test
	public void enemiesOfBothTypesCloseInAndHurtThePlayer() {
		Play play = battle(0);
		Turret p = play.player();
		Enemy[] foes = foes(play);
		int hp = p.hitPoints;
		// the map's type 3 objects, in the order they took the foe slots
		Monster[] spawns = (Monster[]) play.get("mapObjects");
		int[] start = new int[foes.length];
		boolean[] closer = new boolean[2];
		for (int i = 0; i < spawns.length; i++) {
			start[i] = Math.abs(spawns[i].tileX * 24 - p.pixelX()) + Math.abs(spawns[i].tileY * 24 - p.pixelY());
			// level 60 picks stat row (60 - 1) / 10 = 5
			assertEquals(AnimationData.enemyStats[foes[i].subtype][5][0], foes[i].maxHitPoints);
		}
		for (int f = 0; f < 400 && !(closer[0] && closer[1] && p.hitPoints < hp); f++) {
			play.frames(1);
			for (int i = 0; i < foes.length; i++)
				if (foes[i].mode != -1 && distance(foes[i], p) < start[i] - 24)
					closer[foes[i].subtype] = true;
		}
		assertTrue(closer[0]);
		assertTrue(closer[1]);
		assertTrue(p.hitPoints < hp);
	}

	@Test
	public void aBeamHurtsThePlayerOnTheSideItFaces() {
		Play play = new Play(false).newGame();
		play.warp(30, 0).frames(5); // past the player's guard after the warp
		Turret p = play.player();
		Enemy[] foes = foes(play);
		for (int j = 1; j < foes.length; j++)
			foes[j].mode = -1;
		assertEquals(4, foes[0].subtype);
		foes[0].tileX = (short) (p.tileX + 3);
		foes[0].tileY = p.tileY;
		foes[0].offsetX = foes[0].offsetY = 0;
		foes[0].faceDir = 2;
		// the beam of a type 4 foe facing left, as its attack spawns it
		ActorMover.spawnFx((Frame[]) play.get("bullets"), 0, 0, foes[0].pixelX(), foes[0].pixelY(), foes[0].boxW / 2 - 20, -12,
				0, 0, 0, 2, 0, 3, 0, 0, 18);
		int hp = p.hitPoints;
		play.frames(1);
		assertTrue(p.hitPoints < hp);
	}

	@Test
	public void subWeaponSpendsEnergyAndMainWeaponKills() {
		Play play = battle(0);
		Turret p = play.player();
		Enemy foe = alone(play, 1, 5);
		int hp = foe.hitPoints;
		int energy = p.mana;
		play.press('9');
		play.frames(25);
		assertTrue(p.mana <= energy - 300);
		assertTrue(foe.hitPoints < hp);
		int exp = ((int[]) play.get("expProgress"))[0];
		play.screen.keyPressed(Play.FIRE);
		for (int f = 0; f < 300 && foe.mode != -1; f++)
			play.frames(1);
		play.screen.keyReleased(Play.FIRE);
		assertEquals(-1, foe.mode);
		// at level 60 a kill gives no experience and drops nothing
		assertEquals(exp, ((int[]) play.get("expProgress"))[0]);
		Effect[] drops = (Effect[]) play.get("pickups");
		for (int i = 0; i < drops.length; i++)
			assertEquals(-1, drops[i].mode);
	}

	@Test
	public void killsGiveExperienceAndMissionCountsAndDropsGoToPurseAndBag() throws Exception {
		Play play = battle(1);
		Turret p = play.player();
		assertEquals(1, p.playerLevel);
		Enemy foe = alone(play, 0, 3);
		// level 1 picks stat row 0
		assertEquals(AnimationData.enemyStats[0][0][0], foe.maxHitPoints);
		int[] exp = (int[]) play.get("expProgress");
		Effect[] drops = (Effect[]) play.get("pickups");
		// a mission to kill type 0 foes counts each kill
		SpellInfo mission = ((SpellInfo[]) play.get("missions"))[0];
		mission.set("", "", (byte) 0, (byte) 1, (byte) 9, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 0, new int[2], new int[] { 0, 99 });
		Effect drop = null;
		int k = 0;
		for (; drop == null && k < 30; k++) {
			foe.spawn(0, p.tileX - 3, p.tileY, 3, 0);
			exp[0] = 0;
			foe.hitPoints = 0;
			play.frames(1);
			assertEquals(-1, foe.mode);
			assertEquals(AnimationData.enemyStats[0][0][3], exp[0]);
			// money (1) and materials (5) are kept; nothing else is left to pick up
			for (int i = 0; i < drops.length; i++)
				if (drops[i].mode != -1 && (drops[i].subtype == 1 || drops[i].subtype == 5))
					drop = drops[i];
				else
					drops[i].mode = -1;
			Thread.sleep(2);
		}
		assertNotNull(drop);
		assertEquals(k, mission.progress[1]);
		int money = p.coins;
		byte[] bag = (byte[]) play.get("inventory");
		int kind = drop.subtype == 1 ? -1 : 6 + drop.dropItem;
		walkOnto(play, drop);
		if (kind == -1)
			assertEquals(money + AnimationData.enemyStats[0][0][5], p.coins);
		else
			assertEquals(kind, bag[0]);
		// an item: weapon 12 (type 2), as a death spawns it, joins the equipment and is shown
		play.frames(8);
		int weapons = ((byte[][]) play.get("equipTable"))[2].length;
		ActorMover.spawnDrop(drops, p.tileX - 2, p.tileY - 1, 0, 0, 0, 24, 2, 1, 2, 12, 1);
		walkOnto(play, drops[0]);
		assertEquals(weapons + 5, ((byte[][]) play.get("equipTable"))[2].length);
		assertEquals(35, play.page());
		play.press('0');
		play.frames(2);
		assertEquals(0, play.page());
	}

	/** The player walks left until it picks the drop up (the drop then flies off, age < 0). */
	private static void walkOnto(Play play, Effect drop) {
		play.frames(12);
		for (int f = 0; f < 60 && drop.age >= 0; f++)
			play.hold(Play.LEFT, 1);
		assertTrue(drop.age < 0);
	}

	/** Talks on the map close with fire until play takes keys again. */
	private static void talk(Play play) {
		play.frames(3);
		assertEquals(5, play.page());
		for (int i = 0; i < 10 && play.page() != 0; i++)
			play.press(Play.FIRE);
		assertEquals(0, play.page());
	}

	@Test
	public void aNewGamesHeroStartsAgainAtLevelOneAndEarnsExperienceOnTheWayFromTheRepair() {
		Play play = new Play(false).newGame();
		// the greeting, then the story's start over
		talk(play);
		talk(play);
		assertEquals(60, play.player().playerLevel);
		play.walkTo(7, 15).walkTo(7, 1).walkTo(8, 1).leave(Play.UP); // beside the signpost and the challenge
		assertEquals(52, MapLoader.currentMapId);
		assertEquals(1, play.player().playerLevel);
		play.walkTo(8, 1).leave(Play.UP);
		assertEquals(48, MapLoader.currentMapId);
		talk(play);
		play.walkTo(8, 1).leave(Play.UP);
		assertEquals(29, MapLoader.currentMapId);
		assertEquals(1, play.player().playerLevel);
		int[] exp = (int[]) play.get("expProgress");
		int before = exp[0];
		foes(play)[0].hitPoints = 0;
		play.frames(2);
		assertTrue(exp[0] > before);
	}

	@Test
	public void enoughExperienceRaisesTheLevelOnItsPage() {
		Play play = battle(1);
		Turret p = play.player();
		int[] exp = (int[]) play.get("expProgress");
		assertEquals(150, exp[1]);
		int maxHp = p.maxHitPoints;
		exp[0] = 145;
		int gained = GameData.enemyStats[foes(play)[0].subtype][0][3];
		foes(play)[0].hitPoints = 0;
		play.frames(2);
		assertEquals(2, p.playerLevel);
		assertEquals(145 + gained - 150, exp[0]);
		assertEquals(200, exp[1]);
		assertTrue(p.maxHitPoints >= maxHp + 10);
		assertEquals(34, play.page());
		Widget page = ((Widget[]) play.get("dialogs"))[8];
		assertEquals("2", page.find("label15").getText());
		assertEquals("" + p.getTotalMaxHp(), page.find("label20").getText());
		assertEquals(p.getTotalMaxHp(), p.hitPoints);
		play.press(Play.RSOFT);
		play.frames(2);
		assertEquals(0, play.page());
	}

	@Test
	public void deathReloadsTheMapFromItsArrivalSave() {
		Play play = battle(0);
		Turret p = play.player();
		int hp = p.hitPoints;
		int x = p.pixelX(), y = p.pixelY();
		play.hold(Play.LEFT, 6);
		p.hitPoints = 0;
		play.frames(1);
		assertEquals(-1, p.mode);
		play.untilPhase(21, 40);
		assertEquals(21, play.phase());
		play.untilPhase(30, 400);
		p = play.player();
		assertEquals(0, MapLoader.currentMapId);
		assertTrue(p.mode != -1);
		assertEquals(hp, p.hitPoints);
		assertEquals(x, p.pixelX());
		assertEquals(y, p.pixelY());
	}
}
