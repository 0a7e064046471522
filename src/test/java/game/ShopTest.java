package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.TextBox;
import unnamed.Widget;

/**
 * The pages of the right soft key menu (状态, 装备, 包裹) and of the town's shop, which script 8 of
 * map 53 opens when the player fires next to the shopkeeper: parts (13), items (14), upgrades (15)
 * and repair (27), one after the other. A new game starts with 0 money, so the tests that shop
 * give the player money through its field first.
 */
@RunWith(Emulated.class)
public class ShopTest {

	/** A key as a player presses it (a direction over three frames), then a few frames for the page to settle. */
	private static void key(Play play, int key) {
		if (key >= Play.RIGHT && key <= Play.UP)
			play.hold(key, 3);
		else
			play.press(key);
		play.frames(3);
		assertFalse("the game printed an error", play.printedErrors());
	}

	private static void keys(Play play, int key, int times) {
		for (int i = 0; i < times; i++)
			key(play, key);
	}

	/** Two holds move the player one tile. */
	private static void walk(Play play, int key, int tiles) {
		for (int i = 0; i < 2 * tiles; i++) {
			play.hold(key, 4);
			play.frames(10);
		}
	}

	/** A new game from the start, the greeting read: on the town map at (8, 15). */
	private static Play town() {
		Play play = new Play(false).newGame();
		play.frames(10);
		while (((byte[]) play.get("state"))[1] != 0)
			key(play, Play.FIRE);
		return play;
	}

	/**
	 * The walk to the shopkeeper and fire: page 13. The player is given the money through its
	 * field, as a new game starts with none.
	 */
	private static Play shop(int money) {
		Play play = town();
		walk(play, Play.LEFT, 2);
		walk(play, Play.UP, 8);
		play.player().coins = money;
		key(play, Play.FIRE);
		assertEquals(13, play.page());
		return play;
	}

	/** The right soft key menu, then its item 0 状态, 1 装备 or 3 包裹. */
	private static void menu(Play play, int item) {
		key(play, Play.RSOFT);
		assertEquals(2, play.page());
		keys(play, Play.DOWN, item);
		key(play, Play.FIRE);
	}

	/** Every page left with the right soft key, back to the map. */
	private static void leave(Play play) {
		while (play.page() != 0)
			key(play, Play.RSOFT);
	}

	private static Widget top(Play play) {
		return ((Widget[]) play.get("dialogs"))[((Integer) ((ObjectStack) play.get("dialogStack")).peek()).intValue()];
	}

	private static String text(Play play, String label) {
		return top(play).find(label).getText();
	}

	private static String[] texts(Play play, String... labels) {
		String[] texts = new String[labels.length];
		for (int i = 0; i < labels.length; i++)
			texts[i] = text(play, labels[i]);
		return texts;
	}

	/** The text of a text box, its wrapped lines joined. */
	private static String box(Play play, String name) throws Exception {
		Field lines = TextBox.class.getDeclaredField("lines");
		lines.setAccessible(true);
		String[] text = (String[]) lines.get(top(play).find(name));
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < text.length; i++)
			all.append(text[i]);
		return all.toString();
	}

	private static byte[] row(Play play, int category) {
		return ((byte[][]) play.get("equipTable"))[category];
	}

	/** The count of an item in the bag, 0 when it has none. */
	private static int held(Play play, int item) {
		byte[] pairs = (byte[]) play.get("inventory");
		for (int i = 0; i < pairs.length; i += 2)
			if (pairs[i] == item)
				return pairs[i + 1];
		return 0;
	}

	/** From page 13: the item shop 14 and its 购买, the buy list 38. */
	private static void itemList(Play play) {
		key(play, Play.RSOFT);
		assertEquals(14, play.page());
		key(play, Play.FIRE);
		assertEquals(38, play.page());
	}

	/** On the buy list 38: the selection moved down, its confirmation 43, the count raised, 是. */
	private static void buy(Play play, int down, int count) {
		keys(play, Play.DOWN, down);
		key(play, Play.FIRE);
		assertEquals(43, play.page());
		keys(play, Play.UP, count);
		key(play, Play.FIRE);
		assertEquals(38, play.page());
	}

	@Test
	public void theStatusPageShowsNameLevelExperienceTotalsAndTheWornParts() {
		Play play = town();
		menu(play, 0);
		assertEquals(41, play.page());
		int[] experience = (int[]) play.get("expProgress");
		// name, level, experience left; health, ammo, attack, defence; the part worn per category
		assertArrayEquals(new String[] { "柳惠拳", "60级", "" + (experience[1] - experience[0]), "3600", "2800", "987", "450",
				"装甲5", "机翼5", "散弹炮5", "副炮5" }, texts(play, "label11", "label12", "label14", "label24", "label28", "label22",
						"label26", "label34", "label35", "label36", "label37"));
		key(play, Play.RSOFT);
		assertEquals(2, play.page());
	}

	@Test
	public void equippingAPartOnTheComparePageChangesTheStatsAndReloadsTheBattleArt() {
		Play play = town();
		menu(play, 1);
		assertEquals(20, play.page());
		assertEquals("装甲5", text(play, "label28"));
		key(play, Play.FIRE);
		assertEquals(39, play.page());
		assertEquals("装甲1", text(play, "label6"));
		assertEquals("装甲5", text(play, "label24"));
		assertEquals("1000", text(play, "label44"));
		assertEquals("200", text(play, "label47"));
		Object art = AnimationData.animSets[4];
		key(play, Play.FIRE);
		assertEquals(32, play.page());
		assertEquals("装备：装甲1", text(play, "label6"));
		assertNotSame(art, AnimationData.animSets[4]);
		assertEquals(0, ((int[]) play.get("equippedParts"))[0]);
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 4, 0, 0, 1 }, row(play, 0));
		assertEquals(2800, play.player().getTotalMaxHp());
		assertEquals(2800, play.player().hitPoints);
		leave(play);
		menu(play, 0);
		assertEquals("装甲1", text(play, "label34"));
		assertEquals("2800", text(play, "label24"));
	}

	@Test
	public void aPartAboveThePlayersLevelOrAWeaponInUseIsRefused() {
		Play play = town();
		// The player's level through its field: a new game starts at a level no part asks for.
		play.player().playerLevel = 0;
		menu(play, 1);
		key(play, Play.FIRE);
		key(play, Play.FIRE);
		assertEquals(32, play.page());
		assertEquals("该装备需要", text(play, "label6"));
		assertEquals("主角等级：1", text(play, "label7"));
		key(play, Play.RSOFT);
		assertEquals(39, play.page());
		key(play, Play.RSOFT);
		// The secondary gun firing, as in battle.
		play.player().slots[15] = 1;
		key(play, Play.LEFT);
		assertEquals(3, top(play).cursor);
		play.player().playerLevel = 60;
		key(play, Play.FIRE);
		key(play, Play.FIRE);
		assertEquals("武器使用中，", text(play, "label6"));
		assertEquals(4, ((int[]) play.get("equippedParts"))[0]);
		assertEquals(4, ((int[]) play.get("equippedParts"))[3]);
		assertArrayEquals(new byte[] { 3, 0, 0, 0, 0, 3, 4, 0, 1, 1 }, row(play, 3));
		assertEquals(3600, play.player().getTotalMaxHp());
	}

	@Test
	public void theBagListsItemsWithCountsScrollsAndDescribesThem() throws Exception {
		Play play = shop(1000);
		itemList(play);
		buy(play, 0, 2);
		buy(play, 3, 1);
		leave(play);
		menu(play, 3);
		assertEquals(23, play.page());
		assertEquals("空", text(play, "label15"));
		assertEquals("铁块x2", text(play, "label18"));
		assertEquals("金块x1", text(play, "label12"));
		assertEquals("强化材料。", box(play, "textbox0"));
		assertEquals("" + (1000 - 2 * 20 - 200), text(play, "label26"));
		key(play, Play.DOWN);
		assertEquals("铁块x2", text(play, "label15"));
		assertEquals("金块x1", text(play, "label18"));
		assertEquals("空", text(play, "label12"));
		key(play, Play.RSOFT);
		assertEquals(2, play.page());
	}

	@Test
	public void buyingAPartCostsItsPriceAndAddsItToTheOwnedParts() {
		Play play = shop(1000);
		key(play, Play.FIRE);
		assertEquals(24, play.page());
		assertEquals("装甲1", text(play, "label15"));
		key(play, Play.DOWN);
		assertEquals("装甲2", text(play, "label15"));
		assertEquals("买入：400", text(play, "label17"));
		key(play, Play.FIRE);
		assertEquals(11, play.page());
		assertEquals("400", text(play, "label30"));
		key(play, Play.FIRE);
		assertEquals(32, play.page());
		assertEquals("购买成功！", text(play, "label7"));
		assertEquals(600, play.player().coins);
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 4, 0, 1, 1, 0, 1, 0, 0, 3 }, row(play, 0));
		key(play, Play.RSOFT);
		assertEquals(24, play.page());
		assertEquals("现有：600", text(play, "label18"));
		key(play, Play.RIGHT);
		assertEquals("机翼1", text(play, "label15"));
		key(play, Play.FIRE);
		key(play, Play.FIRE);
		assertEquals(500, play.player().coins);
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 1, 4, 0, 1, 1, 1, 0, 0, 0, 3 }, row(play, 1));
	}

	@Test
	public void sellingAPartPaysHalfItsPriceButNotTheOneWorn() {
		Play play = shop(0);
		key(play, Play.DOWN);
		key(play, Play.FIRE);
		assertEquals(28, play.page());
		assertEquals("装甲5", text(play, "label15"));
		key(play, Play.FIRE);
		assertEquals(31, play.page());
		key(play, Play.FIRE);
		assertEquals(32, play.page());
		assertEquals("穿在身上的东西就别卖了", text(play, "label6"));
		key(play, Play.RSOFT);
		key(play, Play.RSOFT);
		assertEquals(28, play.page());
		assertEquals(0, play.player().coins);
		key(play, Play.UP);
		assertEquals("装甲1", text(play, "label15"));
		assertEquals("卖出：50", text(play, "label17"));
		key(play, Play.FIRE);
		assertEquals("50", text(play, "label13"));
		key(play, Play.FIRE);
		assertEquals(28, play.page());
		assertEquals(50, play.player().coins);
		assertArrayEquals(new byte[] { 0, 4, 0, 1, 1 }, row(play, 0));
	}

	@Test
	public void upgradingSpendsMaterialsAndMoneyAndRaisesTheLevel() {
		Play play = shop(1000);
		itemList(play);
		buy(play, 0, 2);
		assertEquals(2, held(play, 6));
		key(play, Play.RSOFT);
		assertEquals(15, play.page());
		key(play, Play.FIRE);
		assertEquals(26, play.page());
		assertEquals("装甲5", text(play, "label15"));
		key(play, Play.UP);
		assertEquals("装甲1", text(play, "label15"));
		key(play, Play.FIRE);
		assertEquals(7, play.page());
		assertEquals("铁块", text(play, "label26"));
		assertEquals("2/2", text(play, "label29"));
		key(play, Play.LSOFT);
		assertEquals(32, play.page());
		assertEquals("强化成功", text(play, "label6"));
		assertEquals(1000 - 40 - 100, play.player().coins);
		assertEquals(0, held(play, 6));
		assertEquals(1, row(play, 0)[2]);
		// No iron left: the exchange page buys the two missing at 20 each.
		key(play, Play.RSOFT);
		assertEquals(26, play.page());
		key(play, Play.FIRE);
		key(play, Play.LSOFT);
		assertEquals(44, play.page());
		assertEquals("用40金自动购买", text(play, "label14"));
		key(play, Play.FIRE);
		assertEquals(26, play.page());
		assertEquals(1000 - 140 - 140, play.player().coins);
		assertEquals(2, row(play, 0)[2]);
	}

	@Test
	public void theWornPartAtItsCapIsRefusedAnUpgrade() {
		Play play = shop(20000);
		// the worn 装甲5 upgraded to its cap of 3, through the field
		row(play, 0)[7] = 3;
		key(play, Play.RSOFT);
		key(play, Play.RSOFT);
		key(play, Play.FIRE);
		assertEquals(26, play.page());
		key(play, Play.FIRE);
		key(play, Play.LSOFT);
		assertEquals(32, play.page());
		assertEquals("装备等级已满！", text(play, "label7"));
		assertEquals(3, row(play, 0)[7]);
		assertEquals(20000, play.player().coins);
	}

	@Test
	public void itemsAreBoughtAndSoldInQuantities() {
		Play play = shop(1000);
		itemList(play);
		buy(play, 1, 3);
		assertEquals(3, held(play, 7));
		assertEquals(1000 - 150, play.player().coins);
		leave(play);
		key(play, Play.FIRE);
		key(play, Play.RSOFT);
		key(play, Play.DOWN);
		key(play, Play.FIRE);
		assertEquals(25, play.page());
		assertEquals("铜块x3", text(play, "label18"));
		key(play, Play.FIRE);
		assertEquals(33, play.page());
		keys(play, Play.UP, 2);
		assertEquals("100", text(play, "label13"));
		key(play, Play.FIRE);
		assertEquals(25, play.page());
		assertEquals(1, held(play, 7));
		assertEquals(1000 - 150 + 100, play.player().coins);
		assertEquals("铜块x1", text(play, "label18"));
	}

	@Test
	public void repairingCostsTheMissingHealth() {
		Play play = shop(1000);
		// Damage taken in battle, through the field.
		play.player().hitPoints = 3000;
		keys(play, Play.RSOFT, 3);
		assertEquals(27, play.page());
		assertEquals("600", text(play, "label13"));
		key(play, Play.FIRE);
		assertEquals(0, play.page());
		assertEquals(400, play.player().coins);
		assertEquals(3600, play.player().hitPoints);
	}

	@Test
	public void withoutEnoughMoneyTheShopWarnsAndChangesNothing() {
		Play play = shop(0);
		play.player().hitPoints = 3000;
		key(play, Play.FIRE);
		key(play, Play.FIRE);
		key(play, Play.FIRE);
		assertEquals("金钱不足。", text(play, "label6"));
		key(play, Play.RSOFT);
		assertEquals(11, play.page());
		key(play, Play.RSOFT);
		key(play, Play.RSOFT);
		key(play, Play.RSOFT);
		key(play, Play.FIRE);
		key(play, Play.FIRE);
		key(play, Play.LSOFT);
		assertEquals("材料不足", text(play, "label6"));
		key(play, Play.RSOFT);
		assertEquals(7, play.page());
		key(play, Play.RSOFT);
		key(play, Play.RSOFT);
		assertEquals(27, play.page());
		key(play, Play.FIRE);
		assertEquals("金钱不足，", text(play, "label6"));
		assertEquals(0, play.player().coins);
		assertEquals(3000, play.player().hitPoints);
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 4, 0, 1, 1 }, row(play, 0));
	}
}
