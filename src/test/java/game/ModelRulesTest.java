/*
 * Checks game rules outside a running game: damage and push from performAttack, recovery blocking
 * damage to the player, equipment totals, ImageLoader.findPath on small grids, boss scaling per
 * visit and findTarget's reach. Tests that move or search set MapLoader's static map size and grid
 * first, since those are class fields shared by every test in the same class loader.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulated.class)
public class ModelRulesTest {

	/**
	 * Four fresh particles for the damage numbers; the first one is checked after a hit.
	 */
	private static Particle[] numbers() {
		Particle[] numbers = new Particle[4];
		for (int i = 0; i < numbers.length; i++)
			numbers[i] = new Particle();
		return numbers;
	}

	/**
	 * An enemy on tile (5, 5) with a 24x24 size, a 30-slot array that init needs, hp given as its
	 * first two stats and defense as its last.
	 */
	private static Enemy enemy(int hp, int defense) {
		Enemy enemy = new Enemy();
		enemy.slots = new int[30];
		enemy.init(5, 5, 0, 0, 0, 24, 24, 0, 1);
		enemy.setStats(hp, hp, 0, 0, 0, defense);
		return enemy;
	}

	@Test
	public void aCriticalHitDoublesDamageLessDefenseWithinTheSpreadAndPushesTheTarget() {
		// A 10x10 open grid leaves room for the push without a wall in the way.
		MapLoader.mapSize = new byte[] { 10, 10 };
		MapLoader.tileGrid = new byte[10][10];
		Enemy target = enemy(1000, 100);
		Particle[] numbers = numbers();
		// Attack 300 against defence 100 leaves 200, which a critical doubles; with a spread of
		// ten percent either way, 1000 hit points drop by 360 to 440.
		ActorMover.getInstance().performAttack(numbers, target, 3, new Monster[0], 300, (byte) 3, -2, 0, 0);
		int dealt = 1000 - target.hitPoints;
		assertTrue("dealt " + dealt, dealt >= 2 * 180 && dealt <= 2 * 220);
		// The target is expected pushed 4 pixels, and the first particle to show one digit per
		// digit of the damage.
		assertEquals(4, target.offsetX);
		assertEquals(1, numbers[0].mode);
		assertEquals(String.valueOf(dealt).length(), numbers[0].digits.length);

		// Defence 400 above the attack of 300 still deals 18 to 22.
		Enemy armoured = enemy(1000, 400);
		ActorMover.getInstance().performAttack(numbers(), armoured, 3, new Monster[0], 300, (byte) 3, -2, 0, 0);
		assertTrue(1000 - armoured.hitPoints >= 18 && 1000 - armoured.hitPoints <= 22);
	}

	@Test
	public void thePlayerTakesDamageLessItsDefenseOnlyWhenItIsNotRecovering() {
		Turret player = new Turret();
		player.init(2, 2, 1, 12);
		player.setStats(500, 500, 0, 0, 0, 0);
		// Right after init the player is recovering, so this hit is expected to change nothing.
		ActorMover.getInstance().performAttack(numbers(), player, 0, new Monster[0], 300, (byte) 4, -1, 0, 0);
		assertEquals(500, player.hitPoints);
		// Copying slots[17] into slots[7] ends the recovery: the hit now lands as 500 - 300 = 200,
		// and slots[7] is expected reset to 0.
		player.slots[7] = player.slots[17];
		ActorMover.getInstance().performAttack(numbers(), player, 0, new Monster[0], 300, (byte) 4, -1, 0, 0);
		assertEquals(200, player.hitPoints);
		assertEquals(0, player.slots[7]);
	}

	@Test
	public void thePlayersTotalsAreItsBasePlusTheEquippedPartsAtTheirLevels() {
		EquipPart[] parts = new EquipPart[4];
		// Part categories built without images; id -1 leaves category 3 empty, so only three parts
		// add to the totals.
		for (int c = 0; c < 4; c++)
			parts[c] = new EquipPart(c, null);
		int[] ids = { 4, 4, 8, -1 };
		int[] levels = { 0, 2, 1, 0 };
		Turret player = new Turret();
		player.setStats(0, 100, 0, 50, 40, 30);
		assertEquals(100 + parts[0].hpBonus(4, 0) + parts[1].hpBonus(4, 2) + parts[2].hpBonus(8, 1), player.calcMaxHp(parts, ids, levels, 0));
		int attack = 40 + parts[0].atkBonus(4, 0) + parts[1].atkBonus(4, 2) + parts[2].atkBonus(8, 1);
		// Attack is the sum times 21/20, rounding down: a sum of 100 gives 105; getTotalAtk is
		// expected to give the value calcAtk just found.
		assertEquals(attack * 21 / 20, player.calcAtk(parts, ids, levels, 0));
		assertEquals(attack * 21 / 20, player.getTotalAtk());
		assertEquals(30 + parts[0].armorBonus(4, 0) + parts[1].armorBonus(4, 2) + parts[2].armorBonus(8, 1), player.calcArmor(parts, ids, levels, 0));
	}

	/** Walks the path from (x, y), over open cells only, and gives the tile where it ends. */
	private static int[] walk(byte[] path, int last, int x, int y, byte[][] grid) {
		// Path codes 1 to 4 step up, down, left and right; every cell passed must be open.
		int[] dx = { 0, 0, -1, 1 }, dy = { -1, 1, 0, 0 };
		for (int i = 0; i <= last; i++) {
			x += dx[path[i] - 1];
			y += dy[path[i] - 1];
			assertEquals(0, grid[y][x]);
		}
		return new int[] { x, y };
	}

	@Test
	public void findPathWalksAroundAWallAndReportsNoPathWhenWalledIn() {
		MapLoader.mapSize = new byte[] { 5, 5 };
		byte[][] grid = new byte[5][5];
		// A wall down column 2 over rows 0 to 3 leaves only row 4 open there, so the path from (0,
		// 0) to (4, 0) must go round below it.
		grid[0][2] = grid[1][2] = grid[2][2] = grid[3][2] = 1;
		byte[] path = new byte[40];
		int last = ImageLoader.findPath((byte) 0, (byte) 0, (byte) 4, (byte) 0, grid, path, (byte) 5, (byte) 5);
		assertArrayEquals(new int[] { 4, 0 }, walk(path, last, 0, 0, grid));

		// Closing row 4 too seals the goal off, reported as -1.
		grid[4][2] = 1;
		assertEquals(-1, ImageLoader.findPath((byte) 0, (byte) 0, (byte) 4, (byte) 0, grid, new byte[40], (byte) 5, (byte) 5));

		// the way straight on is a dead end two steps deep, so the search takes the first step again
		grid = new byte[5][5];
		grid[1][1] = grid[1][2] = grid[1][3] = grid[2][3] = grid[3][1] = grid[3][2] = grid[3][3] = 1;
		path = new byte[40];
		last = ImageLoader.findPath((byte) 0, (byte) 2, (byte) 4, (byte) 2, grid, path, (byte) 5, (byte) 5);
		assertArrayEquals(new int[] { 4, 2 }, walk(path, last, 0, 2, grid));
		// a start on the goal at the end of that dead end
		assertEquals(-1, ImageLoader.findPath((byte) 2, (byte) 2, (byte) 2, (byte) 2, grid, new byte[40], (byte) 5, (byte) 5));
	}

	@Test
	public void aBossGrowsAQuarterStrongerEachVisitAndStopsAtTwoBillion() {
		GameBoard boss = new GameBoard();
		// Hit points and attack are expected scaled by 5/4 twice, rounding down each time: 350000
		// becomes 437500, then 546875.
		boss.setup(2, 9, 6, 1, 1);
		assertEquals(350000 * 5 / 4 * 5 / 4, boss.hitPoints);
		assertEquals(500 * 5 / 4 * 5 / 4, boss.atkPower);
		// At 100 the repeated scaling would pass the int range, so both values are expected capped
		// at 2000000000.
		boss.setup(2, 9, 6, 1, 100);
		assertEquals(2000000000, boss.hitPoints);
		assertEquals(2000000000, boss.atkPower);
	}

	@Test
	public void findTargetReportsTheGapToTheNearestActorInReach() {
		Turret player = new Turret();
		player.init(2, 2, 3, 12);
		Enemy enemy = enemy(100, 0);
		enemy.setHitBox(24, 24, 24, 24);
		Actor[] actors = { player };
		// The row's point lies 10 pixels past the player's x plus 24, so the gap of 10 is within
		// the reach of 24 and the last entry is 1.
		int[][] rows = { { 2, 0, player.pixelX() + 24 + 10, player.pixelY() + 24 } };
		int[] hit = ActorMover.getInstance().findTarget(actors, 0, 4, 24, 3, rows, new Turret[] { player }, new Enemy[] { enemy },
				new GameBoard[0], new Monster[0], new Monster[0], null, null, null, numbers());
		assertArrayEquals(new int[] { 0, 0, 0, 10, 1 }, hit);

		// At 40 pixels away the gap is reported as 24, the reach itself, and the last entry is 0.
		rows[0][2] += 30;
		hit = ActorMover.getInstance().findTarget(actors, 0, 4, 24, 3, rows, new Turret[] { player }, new Enemy[] { enemy },
				new GameBoard[0], new Monster[0], new Monster[0], null, null, null, numbers());
		assertArrayEquals(new int[] { 0, 0, 0, 24, 0 }, hit);
	}
}
