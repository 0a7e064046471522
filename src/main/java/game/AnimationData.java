/*
 * The animation-data store: one slot per group (0..30), filled by loadData from the "*_data"
 * resources and emptied by prepareGroup. GameScreen draws every actor from it.
 *
 * Format of a *_data file (one set of animations). Every number is a big-endian signed 16-bit
 * value (DataOutputStream.writeShort). The file holds three tables in this order: modules, frames,
 * animations. Each table is a row count N followed by N rows; each row is its length L followed by
 * L numbers.
 *   modules:    row m = image, x, y, w, h: the rectangle (x, y, w, h) of GameCanvas.images[image].
 *   frames:     row f = 4 numbers per part: module, dx, dy, transform. The module is drawn with its
 *               top-left corner at (dx, dy) from the actor's anchor, turned by transform (a
 *               Sprite.TRANS_* value 0..7, e.g. 0 TRANS_NONE, 2 TRANS_MIRROR). Parts are drawn in
 *               row order, later ones on top. L = 0 is an empty frame.
 *   animations: row a (the animation id, Actor.curAnim) = 2 numbers per frame: frame, duration.
 *               frame is a row of the frames table, duration the number of game frames (1 or
 *               more) it stays. L = 0 means the set has no animation a.
 * Example, 17 numbers: 1, 5, 0, 0, 0, 24, 24 (one module: images[0] at 0, 0, 24 by 24),
 * 1, 4, 0, 0, 0, 0 (one frame: module 0 at (0, 0), untransformed), 1, 2, 0, 3 (one animation:
 * frame 0 for 3 game frames).
 *
 * The anchor of an actor is its pixel position (Actor.pixelX(), pixelY()) on the screen, that is
 * the top-left corner of its tile position; Frame actors (group 7) add (width, height) to it.
 *
 * Groups, their files and the animation ids the code draws:
 *   3  enemy type t (files "0".."8", part t): Enemy.curAnim (Enemy.animTable, setAnimation)
 *   4  player mech, parts 0 gun (machine_gun_data_N, shot_gun_N, laser_gun_N), 1 body
 *      (self_body_data_N), 2 wing (wing_data_N), 3 vision (self_vision_data_1): the values of
 *      Turret.frameMap. Parts are drawn 3, 2, 1, 0 (gun on top), all in the same animation and
 *      frame; the frame timing comes from the first part that has the animation.
 *   5  boss (boss_N_data): GameBoard.curAnim 0..11
 *   6  traps (trap_data_K): the hazards' curAnim (Monster.typeTable)
 *   7  vision_data: Frame effects, Frame.curAnim
 *   9  npc_data: moving map objects (Monster.typeTable)
 *   10 start_data: menu and intro hero, animations 0, 1, 2
 *   15 item_data: Effect pickups, Effect.curAnim
 *   16 loading_data_in / loading_data_out: animation 0, looped while loading
 *   17 bullet_data: Unit.curAnim
 *   18 map_cannon_data: drawn over enemy types 4 and 8 in the enemy's animation and frame
 *   20 shadow_data: animation 0 under players, 1 under enemies, looped
 *   21 mix_data: 3..7 warps (TrackedActor.curAnim, 4 + direction); looped: 8..11 route arrow
 *      (up, down, left, right), 12 quest marker, 13 location marker
 *   24 f_cannon_data_N: drones (Chaser.curAnim 0..9); looped: trail segments 16..35 and, on the
 *      equipment pages, the two pods beside the mech in animation = its facing (0..3)
 *   25 A_data..E_data: the type-25 map objects of a town, animation = object kind
 *   27 npc_self_data: the player in towns, the values of Turret.frameOffsets
 *   28 self_map_cannon_data_N: drawn over the player mech in its animation and frame
 *   29 number_data: digit d of a number is frame 0 of animation (Particle.curAnim + d); digits
 *      stand side by side, each as wide as the first module of its frame. curAnim is 0 for
 *      damage, 10 for homing shots, 20 for the quick-time prompt. In game, part 0 of every digit
 *      is drawn before the other parts of any.
 *   30 the equipment preview (one part file as for groups 4, 24, 28): animation Turret.frameMap[25]
 *      (= 1), looped
 * Looped means drawn by the screen's frame counter, not stepped like an actor.
 */
package game;

import java.io.DataInputStream;

public class AnimationData extends GameData {

	/**
	 * The store: animSets[group][part] is one loaded file as {modules, frames, animations}, or
	 * null. Single-part groups use part 0.
	 */
	public static short[][][][][] animSets = new short[31][][][][];

	// Animations (grid), frames (A) and modules (B) of group 25 (type-25 map objects), 6 (traps),
	// 5 (boss) and 24 (drones).
	public static short[][] townAnims, townFrames, townModules;
	public static short[][] trapAnims, trapFrames, trapModules;
	public static short[][] bossAnims, bossFrames, bossModules;
	public static short[][] droneAnims, droneFrames, droneModules;

	// The groups the player mech is built from: 4 (parts), 28 (cannon) and 24 (drone pods).
	public static short[][][][] mechParts, mechCannon, dronePods;

	// Group 30, the equipment preview; null until a preview is loaded.
	public static short[][][][] previewModel, directionData;

	/**
	 * Reads a set into group; with parts it fills those parts of a group of partCount parts, with
	 * null parts and a partCount the part is the number the resource is named after.
	 */
	public static void loadData(int group, String resource, int[] parts, int partCount) {
		short[][][] set = new short[3][][];
		try {
			DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/" + resource));
			for (int t = 0; t < set.length; t++) {
				set[t] = new short[in.readShort()][];
				for (int r = 0; r < set[t].length; r++) {
					set[t][r] = new short[in.readShort()];
					for (int k = 0; k < set[t][r].length; k++) {
						set[t][r][k] = in.readShort();
					}
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (partCount == 0) {
			animSets[group] = new short[][][][] {set};
		} else {
			if (animSets[group] == null) {
				animSets[group] = new short[partCount][][][];
			}
			if (parts == null) {
				animSets[group][Integer.parseInt(resource)] = set;
			} else {
				for (int i = 0; i < parts.length; i++) {
					animSets[group][parts[i]] = set;
				}
			}
		}
		link();
	}

	public static void prepareGroup(int group) {
		animSets[group] = null;
		link();
	}

	// Points the named fields at the current data of their groups.
	private static void link() {
		townAnims = table(25, 2);
		townFrames = table(25, 1);
		townModules = table(25, 0);
		trapAnims = table(6, 2);
		trapFrames = table(6, 1);
		trapModules = table(6, 0);
		bossAnims = table(5, 2);
		bossFrames = table(5, 1);
		bossModules = table(5, 0);
		droneAnims = table(24, 2);
		droneFrames = table(24, 1);
		droneModules = table(24, 0);
		mechParts = animSets[4];
		mechCannon = animSets[28];
		dronePods = animSets[24];
		previewModel = animSets[30];
		directionData = animSets[30];
	}

	// Table t (0 modules, 1 frames, 2 animations) of part 0 of a group, or null.
	private static short[][] table(int group, int t) {
		return animSets[group] == null || animSets[group][0] == null ? null : animSets[group][0][t];
	}
}
