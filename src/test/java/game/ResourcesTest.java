package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The generated resources (src/test/data/make_resources.py) read through the game's own readers. */
@RunWith(Emulated.class)
public class ResourcesTest {

	private static DataInputStream open(String name) {
		return new DataInputStream(new Object().getClass().getResourceAsStream("/" + name));
	}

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
		assertEquals(3, grid[0][0]);
		assertEquals(3, grid[19][15]);
		assertEquals(0, grid[0][8] + grid[19][8] + grid[10][0] + grid[10][15] + grid[10][8]);
	}

	@Test
	public void everyPackFillsTheSlotsOfItsImageGroup() {
		String[] packs = { "E", "vision_animation", "bullet_animation", "boss_0_animation", "number_animation",
				"loading_animation_in", "item_animation", "shadow_animation", "mix_animation", "start_animation",
				"npc_animation", "npc_self_animation", "trap_pic_0" };
		int[] groups = { 12, 13, 14, 15, 20, 21, 22, 23, 24, 25, 28, 29, 32 };
		for (int i = 0; i < packs.length; i++) {
			Image[] images = GameUtil.loadImages(new Image[85], packs[i], GameData.frameSpecs[groups[i]]);
			for (int k = 0; k < GameData.frameSpecs[groups[i]].length; k++) {
				assertNotNull(packs[i], images[GameData.frameSpecs[groups[i]][k]]);
			}
		}
	}

	// SoundManager has no effect players, so /music is a chunk table: count byte, then [s16 length][track].
	@Test
	public void musicHoldsEightSilentMidiTracks() throws Exception {
		byte[][] tracks = GameUtil.readChunkTable(null, "music");
		assertEquals(8, tracks.length);
		for (int i = 0; i < tracks.length; i++) {
			Sequence midi = MidiSystem.getSequence(new ByteArrayInputStream(tracks[i]));
			assertEquals(1, midi.getTracks()[0].size());
			assertEquals(1536, midi.getTickLength());
		}
	}

	@Test
	public void equipPartsReadInTheOrderEquipPartReadsThem() {
		int[] counts = { 5, 6, 13, 10 };
		int[] start = { 4, 4, 8, 4 };
		for (int c = 0; c < 4; c++) {
			byte[] data = new byte[1000];
			int[] at = { 0 };
			GameUtil.readResource(data, "equip_data/part_" + c, 0);
			String[] names = GameUtil.readStringArray(data, at);
			GameUtil.readStringArray(data, at);
			byte[] cap = GameUtil.readByteArray(data, at);
			byte[] level = GameUtil.readByteArray(data, at);
			byte[] colour = GameUtil.readByteArray(data, at);
			GameUtil.readByteArray(data, at);
			short[][] stats = new short[8][];
			for (int s = 0; s < 8; s++) {
				stats[s] = GameUtil.readShortArray(data, at);
			}
			int[] price = GameUtil.readIntArray(data, at);
			assertEquals(counts[c], names.length);
			assertEquals(counts[c], cap.length);
			assertEquals(counts[c], price.length);
			assertEquals(3, cap[counts[c] - 1]);
			assertEquals(1, level[start[c]]);
			assertTrue(colour[counts[c] - 1] >= 0 && colour[counts[c] - 1] <= 4);
			// max HP (X) from bodies, max energy (Y) from wings, attack (W) from guns and cannons
			int stat = c == 0 ? 0 : c == 1 ? 1 : 2;
			assertTrue(stats[stat][start[c]] > 0 && stats[stat + 4][start[c]] > 0);
		}
	}

	@Test
	public void warpsLeadBackAndMap53ScriptsParse() throws Exception {
		DataInputStream in = open("npcs");
		in.readByte();
		int[][][] warps = new int[57][][];
		int[] firstObject = null;
		for (int m = 0; m < 57; m++) {
			in.readShort();
			int objects = in.readShort();
			for (int i = 0; i < objects; i++) {
				in.readShort();
				int[] o = { in.readByte(), in.readByte(), in.readByte(), in.readByte(), 0 };
				byte[] data = new byte[in.readShort()];
				in.readFully(data);
				in.skip(4);
				o[4] = data[0];
				if (m == 53 && i == 0) {
					firstObject = o;
				}
				assertTrue(data.length >= (o[0] == 3 ? 2 : o[0] == 9 ? 5 : o[0] == 25 ? 3 : 1));
			}
			in.skip(2);
			warps[m] = new int[in.readShort()][];
			for (int i = 0; i < warps[m].length; i++) {
				warps[m][i] = new int[] { in.readByte(), in.readByte(), in.readByte() - 1, in.readByte(), in.readByte() };
				in.skip(4);
			}
		}
		for (int m = 0; m < 57; m++) {
			for (int i = 0; i < warps[m].length; i++) {
				int[] back = warps[warps[m][i][3]][warps[m][i][4]];
				assertEquals(m, back[3]);
				assertEquals(i, back[4]);
			}
		}
		assertEquals(4, warps[53].length);
		assertEquals(9, firstObject[0]); // the shopkeeper, enemies[0] for op 46 (9, 0)

		in = open("event");
		in.readByte();
		for (int m = 0; m < 53; m++) {
			in.skip(in.readShort());
		}
		in.readShort();
		byte[][] scripts = new byte[in.readByte()][];
		for (int a = 0; a < scripts.length; a++) {
			scripts[a] = new byte[in.readShort()];
			in.readFully(scripts[a]);
		}
		String[] ops = { "64 6 18", "41 24 24 35", "41 25 24 35", "41 18", "41 18 48 47 49 50 33", "51 41 56", "53 53", "27", "46 19 19 19 19 39" };
		assertEquals(ops.length, scripts.length);
		for (int a = 0; a < scripts.length; a++) {
			ScriptReader r = new ScriptReader(scripts[a]);
			StringBuffer seen = new StringBuffer();
			while (!r.isEnd() && seen.length() < 40) {
				r.readOp();
				seen.append(seen.length() == 0 ? "" : " ").append(r.opcode);
				if (r.opcode == 25) {
					r.readJump(1, 2); // "no": a message, then the op that ends the script
				}
			}
			assertEquals(ops[a], seen.toString());
		}
		ScriptReader challenge = new ScriptReader(scripts[2]);
		challenge.readOp();
		challenge.readOp();
		challenge.readJump(0, 2); // "yes": a material, then op 26 jumps to the op that ends the script
		challenge.readOp();
		assertEquals(29, challenge.opcode);
		challenge.readOp();
		challenge.jumpTo(GameUtil.readShort(challenge.operands[0]));
		challenge.readOp();
		assertEquals(35, challenge.opcode);
		assertTrue(challenge.isEnd());
	}

	/** An AnimationData file: {modules, frames, animations}, each a count of counted rows of shorts. */
	private static short[][][] readAnimations(String name) throws Exception {
		DataInputStream in = open(name);
		short[][][] set = new short[3][][];
		for (int t = 0; t < 3; t++) {
			set[t] = new short[in.readShort()][];
			for (int r = 0; r < set[t].length; r++) {
				set[t][r] = new short[in.readShort()];
				for (int k = 0; k < set[t][r].length; k++) {
					set[t][r][k] = in.readShort();
				}
			}
		}
		return set;
	}

	@Test
	public void animationModulesLieInsideTheImagesTheGameLoadsForThem() throws Exception {
		Image[] images = new Image[85];
		GameUtil.loadImages(images, "self_body_animation_5", new int[] { 0, 1, 2, 4 });
		images[3] = Image.createImage("/gun/8.png");
		images[13] = Image.createImage("/self_map_cannon/4.png");
		images[14] = Image.createImage("/self_map_cannon/blue_light.png");
		images[44] = GameUtil.loadImage("enemy_animation_0", 0);
		assertEquals(100, Image.createImage("/portrait/0").getWidth()); // opened without an extension
		String[] sets = { "self_body_data_5", "shot_gun_5", "self_map_cannon_data_4", "0" };
		int[] ids = { 28, 28, 28, 36 }; // Turret.frameMap, Enemy.animTable
		for (int s = 0; s < sets.length; s++) {
			short[][][] set = readAnimations(sets[s]);
			for (int m = 0; m < set[0].length; m++) {
				Image image = images[set[0][m][0]];
				assertTrue(sets[s], set[0][m][3] <= image.getWidth() && set[0][m][4] <= image.getHeight());
			}
			assertTrue(set[2].length >= ids[s]);
			for (int a = 0; a < set[2].length; a++) {
				for (int k = 0; k < set[2][a].length; k += 2) {
					assertTrue(set[2][a][k] < set[1].length && set[2][a][k + 1] > 0);
				}
			}
		}
	}
}
