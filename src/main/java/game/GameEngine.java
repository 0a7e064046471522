/*
 * Draws one frame of the game through canvasHost, choosing what to paint from the screen code in
 * state[0] and whether it matches state[1]. The map screen (state 0) is painted back to front:
 * terrain, NPCs, background, hazards, players, bosses, entities, effects and items, gadgets,
 * paths, units, then the HUD and finish overlays. Other screens draw little or nothing before the
 * shared dialog pass. The dialog pass takes its panel index from the top of eventQueue. Every
 * frame ends with the optional screen clear and loading overlay, which are driven by the
 * pendingFlushes and fadeCounter counters.
 */
package game;

import javax.microedition.lcdui.Image;
import unnamed.EventHandler;
import unnamed.Widget;

// 游戏引擎
public final class GameEngine extends AnimationData implements EventHandler
{

    
    private int cursorRow = 0;
    /**
     * Entries 0 and 1 are grid column and row, scaled by 24 into marker pixels, so {3, 5, s} draws
     * at (72, 120). Entry 2 must equal MapLoader.seed, and a negative entry 0 hides the marker.
     */
    private int[] choiceIndices = {-1, -1, -1};
    private int scrollOffset = 0;
    private int currentItem = 0;
    private int activeType = 0;
    private int lives = 0;
    private int maxLives = 5;
    private int healthPoints = 0;
    private boolean dirty = false;
    private int currentIndex2 = -1;
    /**
     * Indexed by the Integer on top of eventQueue, so that value must stay below 50 and name a
     * filled slot.
     */
    private Widget[] dialogs = new Widget[50];
    /**
     * While below 5 the loading overlay is drawn on every frame, whatever the screen; renderScene
     * never changes it.
     */
    private int fadeCounter = 0;
    private short[][] slotTable = new short[10][6];
    private int[][] gridData = null;
    private GameScreen canvasHost;
    private int cooldown = 0;
    private String message = "";
    private int[] onceFlags = new int[3];
    private int[] mapCursor = {-1, -1, -1};
    private int[] clipRect = {0, 0, 240, 240};
    private int[] goldCounts = {0, 0};
    /**
     * Its top element is peeked and unboxed as an Integer every frame, so the stack must never be
     * empty or hold a non-Integer when renderScene runs.
     */
    private ObjectStack eventQueue = new ObjectStack(0);
    /**
     * Counts up by one per frame toward cursorY while finished is positive. From 0 with cursorY at
     * 10, it settles after ten frames.
     */
    private int bonus = 0;
    private int cursorY = 10;
    /**
     * Each frame with a positive count clears the screen once and decrements, so a value of 2
     * clears two consecutive frames.
     */
    private byte pendingFlushes = 0;
    /**
     * Positive while the press-to-continue overlay is showing on the map screen; it also hides the
     * dialog panel when the top dialog index is 0.
     */
    private byte finished = 0;
    private Image finishPicture = null;
    private Image[] arrowImages = new Image[2];
    private Image backgroundImage = null;
    private Image[] cachedImages = new Image[14];
    private Image[] frameImages = null;
    public static Image[] images = new Image[85];
    /**
     * Element 0 is the screen being drawn and element 1 is compared against it to tell a settled
     * screen from a changing one.
     */
    public byte[] state;
    private int[][] hitBoxes;
    private short[][] attributeMap;
    private EntryBuffer camera = new EntryBuffer();
    private byte[] actionFlags = {-1, -1, -1, -1};
    private Particle[] actorGroupsA;
    private Particle[] actorGroupsB;
    private Monster[] doorActors;
    private Monster[] enemies;
    private Monster[] hazards;
    private TrackedActor[] areas;
    private Turret[] players = null;
    /**
     * Created lazily by whichever of screens 20 or 41 is drawn first, and then reused. The init
     * arguments used by that first screen stay in effect for the other.
     */
    private Turret[] dummyUnits = null;
    private Effect[] actorTypes;
    private Counter[] bouncers;
    private Physics[] crawlers;
    private Enemy[] effects;
    private GameBoard[] bosses;
    private Unit[] projectiles;
    private Chaser[] drops;
    private PositionHistory[] chains;
    private Frame[] bullets;
    private SpellInfo[] missions;

    private void renderScene() {
        // Skips the whole frame while the screen is changing, unless the target is screen 5 or
        // healthPoints requests a draw.
        if (this.state[0] != this.state[1] && this.state[1] != 5 && this.healthPoints == 0) {
            return;
        }
        // A value of 1 forces exactly one frame through the check above, then is cleared.
        if (this.healthPoints == 1) {
            this.healthPoints = 0;
        }
        // Read once and reused by every dialog draw below.
        final int intValue = (Integer)this.eventQueue.peek();
        if (this.state[0] == 0) {
            this.canvasHost.drawMap(images, this.transforms, MapLoader.cellRects, this.attributeMap, MapLoader.layerInfo, MapLoader.layerPixels, MapLoader.layerIndices, this.camera, this.frameImages, this.gridData);
            this.canvasHost.drawSortedNpcs(images, this.transforms, this.npcGrid, this.doorActors, this.attributeMap, this.overlayA, this.overlayB);
            if (this.backgroundImage != null) {
                this.canvasHost.drawMapBackground(this.backgroundImage, this.scrollOffset, this.attributeMap);
            }
            this.canvasHost.drawNpcsByLayer(images, this.transforms, this.hazardGrid, this.hazards, this.attributeMap, this.layerA, this.layerB);
            this.canvasHost.drawBullets(images, this.transforms, this.areas, this.attributeMap);
            this.canvasHost.drawPlayers(images, this.transforms, this.players, this.effects, this.attributeMap);
            // Stat 15 of the first player takes priority over its cooldown bar. Values above 10
            // pass 3 as the second argument, values 1 to 10 pass 60, and otherwise a cooldown from
            // 1 to 13 is drawn against 13.
            if (this.players[0].slots[15] != 0) {
                if (this.players[0].slots[15] > 10) {
                    this.canvasHost.drawProgressBar(this.players[0].slots[15], 3, "");
                }
                else {
                    this.canvasHost.drawProgressBar(this.players[0].slots[15], 60, "");
                }
            }
            else if (this.players[0].cooldown > 0 && this.players[0].cooldown < 14) {
                this.canvasHost.drawProgressBar(this.players[0].cooldown, 13, "");
            }
            // The selection indicator appears only while the engine's own cooldown is zero.
            if (this.cooldown == 0) {
                this.canvasHost.drawSelectionIndicator(images, this.transforms, 0, this.players, this.actionFlags, this.attributeMap);
            }
            // A null array or a spriteIndex of -1 in the first boss means no boss is drawn.
            if (this.bosses != null && this.bosses[0].mode != -1) {
                this.canvasHost.drawBoss(images, this.transforms, this.bossGrid, 0, this.bosses, this.attributeMap, this.bossLayerA, this.bossLayerB);
            }
            this.canvasHost.drawEntities(images, this.transforms, this.players, this.crawlers, this.effects, this.enemies, this.hazards, this.projectiles, this.bouncers, this.hitBoxes, this.attributeMap);
            this.canvasHost.drawQuestMarkers(images, this.transforms, this.slotTable, this.attributeMap);
            // A spriteIndex of -1 marks an unused slot, here and in the loops below.
            for (int i = 0; i < this.actorTypes.length; ++i) {
                if (this.actorTypes[i].mode != -1) {
                    this.canvasHost.drawEffect(images, this.transforms, i, this.actorTypes, this.attributeMap);
                }
            }
            for (int i = 0; i < this.bullets.length; ++i) {
                if (this.bullets[i].mode != -1) {
                    this.canvasHost.drawItem(images, this.transforms, i, this.bullets, this.attributeMap);
                }
            }
            // Every drop is handed to drawGadget with no spriteIndex filter.
            if (this.drops != null) {
                for (int i = 0; i < this.drops.length; ++i) {
                    this.canvasHost.drawGadget(images, this.transforms, this.gadgetGrid, i, this.drops, this.attributeMap, this.gadgetLayerA, this.gadgetLayerB);
                }
            }
            // Accessory sprites are left out whenever MapLoader.counter is 1.
            if (MapLoader.counter != 1 && this.indicators != null) {
                for (int i = 0; i < this.indicators.length; ++i) {
                    this.canvasHost.drawGadget(images, this.transforms, this.gadgetGrid, i, this.indicators, this.attributeMap, this.gadgetLayerA, this.gadgetLayerB);
                }
            }
            if (this.chains != null) {
                for (int i = 0; i < this.chains.length; ++i) {
                    this.canvasHost.drawPaths(images, this.transforms, i, this.chains, this.attributeMap);
                }
            }
            // Two passes, layer 0 then layer 1, so every layer-1 part of every unit is painted
            // over all layer-0 parts.
            for (int i = 0; i < this.actorGroupsA.length; ++i) {
                if (this.actorGroupsA[i].mode != -1) {
                    this.canvasHost.drawUnit(images, this.transforms, this.actorGroupsA, i, this.attributeMap, 0);
                }
            }
            for (int i = 0; i < this.actorGroupsA.length; ++i) {
                if (this.actorGroupsA[i].mode != -1) {
                    this.canvasHost.drawUnit(images, this.transforms, this.actorGroupsA, i, this.attributeMap, 1);
                }
            }
            this.canvasHost.drawStatusPanel(this.players, this.goldCounts, this.arrowImages[0], this.bosses, this.attributeMap, this.cooldown);
            if (this.choiceIndices[0] >= 0 && MapLoader.seed == this.choiceIndices[2]) {
                this.canvasHost.drawMarker(images, this.transforms, this.choiceIndices[0] * 24, this.choiceIndices[1] * 24, this.attributeMap);
            }
            this.canvasHost.drawQuestHint(this.cursorRow, this.bossState);
            this.canvasHost.drawTaskStatus(this.actionFlags, this.missions);
            // The overlay slides by advancing bonus toward cursorY, one step per frame.
            if (this.finished > 0) {
                this.canvasHost.drawPressToContinue(this.message, this.bonus, this.cursorY, this.finishPicture);
                if (this.bonus != this.cursorY) {
                    ++this.bonus;
                }
            }
        }
        else if (this.state[0] != 4 && this.state[0] != 5 && this.state[0] != 1 && this.state[0] != 2 && this.state[0] != 7 && this.state[0] != 8 && this.state[0] != 10 && this.state[0] != 18 && this.state[0] != 19 && this.state[0] != 13 && this.state[0] != 14 && this.state[0] != 15 && this.state[0] != 16 && this.state[0] != 17 && this.state[0] != 20 && this.state[0] != 39 && this.state[0] != 21 && this.state[0] != 22 && this.state[0] != 23 && this.state[0] != 24 && this.state[0] != 11 && this.state[0] != 25 && this.state[0] != 38 && this.state[0] != 26 && this.state[0] != 27 && this.state[0] != 28 && this.state[0] != 31 && this.state[0] != 36) {
            // Reached only for screen codes outside the long exclusion list above; screen 29 shows
            // the finish overlay without advancing bonus.
            if (this.state[0] == 29) {
                this.canvasHost.drawPressToContinue(this.message, this.bonus, this.cursorY, this.finishPicture);
            }
            else if (this.state[0] != 30 && this.state[0] == 12) {
                this.canvasHost.drawUnits(images, this.transforms, this.actorGroupsB);
                for (int i = 0; i < this.bullets.length; ++i) {
                    if (this.bullets[i].mode != -1) {
                        this.canvasHost.drawItem(images, this.transforms, i, this.bullets, null);
                    }
                }
            }
        }
        // While the screen is changing, a panel is drawn only on the map screen, and not when the
        // finish overlay is up with dialog 0 on top.
        if (this.state[0] != this.state[1]) {
            if (this.finished <= 0 || intValue != 0) {
                if (this.state[0] == 0) {
                    if (this.finished > 0) {
                        this.canvasHost.drawPanel(this.dialogs[intValue]);
                    }
                    else {
                        this.canvasHost.drawPanel(this.dialogs[intValue]);
                    }
                }
            }
        }
        else {
            // On a settled screen every screen except 29 gets its dialog panel, under the same
            // finish-overlay exception.
            if (this.state[0] != 29 && (this.finished <= 0 || intValue != 0)) {
                final byte finished = this.finished;
                this.canvasHost.drawPanel(this.dialogs[intValue]);
            }
            // Screen 20 previews a character built from init(3, 6, 2, 0) beside a stat gauge at
            // (180, 150).
            if (this.state[0] == 20) {
                if (this.dummyUnits == null) {
                    (this.dummyUnits = new Turret[1])[0] = new Turret();
                    this.dummyUnits[0].init(3, 6, 2, 0);
                }
                this.canvasHost.drawCharacter(images, this.transforms, this.characterFrames, 0, this.dummyUnits, null, this.characterFramesA, this.characterFramesB, true);
                this.canvasHost.drawStatGauge(images, this.transforms, this.activeType, this.currentItem, 180, 150, this.lives, this.maxLives);
            }
            else if (this.state[0] == 41) {
                if (this.dummyUnits == null) {
                    (this.dummyUnits = new Turret[1])[0] = new Turret();
                    this.dummyUnits[0].init(2, 4, 2, 0);
                }
                this.canvasHost.drawCharacter(images, this.transforms, this.characterFrames, 0, this.dummyUnits, null, this.characterFramesA, this.characterFramesB, true);
            }
            else if (this.state[0] == 35) {
                // The icon is placed 50 right and 60 below the dialog's "label13" widget, and only
                // once direction data exists.
                if (AnimationData.directionData != null) {
                    this.canvasHost.drawDirectionIcon(images, this.transforms, this.activeType, this.currentItem, this.dialogs[intValue].find("label13").x + 50, this.dialogs[intValue].find("label13").y + 60, new int[] { -10, 0, 0, 0, -5, 5, 0, 0, 0, 20 });
                }
            }
            else if (this.state[0] == 18) {
                // Screen 18 shows a health bar for currentIndex2.
                this.canvasHost.drawHealthBar(this.currentIndex2);
            }
            else if (this.state[0] == 37) {
                // Screen 37 draws the minimap from the cached images within clipRect.
                this.canvasHost.drawMinimap(this.cachedImages, this.onceFlags, this.mapCursor, this.clipRect);
            }
        }
        // Runs after all other drawing, so a pending clear blanks the whole frame.
        if (this.pendingFlushes > 0) {
            this.canvasHost.clearScreen();
            --this.pendingFlushes;
        }
        // Painted last so the loading overlay covers everything else.
        if (this.fadeCounter < 5) {
            this.canvasHost.drawLoadingProgress(images, this.transforms, this.phaseQueue[0], this.phaseQueue[10], this.dirty);
        }
    }

}
