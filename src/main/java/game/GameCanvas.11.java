/*
 * Runs one frame of the boss held in bossGroupA[0] on each call to updateBossAi. A first pass
 * picks or continues the boss's action code and advances its frame counter. A second pass, chosen
 * by the boss's pixelBufA variant (0, 1 or 2), plays that action. Playing an action means posing
 * the boss through setEntityState, moving it, spawning projectiles, hazards and minions, and
 * attacking players[0] when they overlap. The fields are the shared pools and per-fight counters
 * that both passes read and write. When a death action finishes, the boss gets mode -1, which
 * stops all later updates and advances matching missions.
 */
package game;

import javax.microedition.lcdui.Image;

import unnamed.EventHandler;

public final class GameCanvas extends AnimationData
  implements EventHandler
{
  /**
   * Goes up once per call while the boss is active, before actions run. It seeds
   * GameUtil.randomUpTo and paces periodic spawns through modulo tests.
   */
  private int frameCountA = 0;
  /**
   * Goes up by 8 per frame during the variant 0 and 1 rise actions and wraps at backgroundImage's
   * height.
   */
  private int scrollOffset = 0;
  private int stepCount;
  private int phaseTimer = 0;
  /**
   * Static, so every instance shares it; all damage to players and the boss below goes through its
   * performAttack.
   */
  public static ActorMover aM;
  /**
   * Set to 5 only when the variant 0 rise action sees dir 0 or 10.
   */
  private int uSFX_n = 0;
  /**
   * sweepX, sweepY and sweepDir keep the start point and direction of the variant 1 sweep
   * projectile. They persist between frames because sweepY also sets the damage band on later
   * frames.
   */
  private int sweepX = 0;
  private int sweepY = 0;
  private int sweepDir = 0;
  /**
   * Held at 1 every frame that action 4 is running and reset to 0 when action 4 ends.
   */
  private byte chargeFlag = 0;
  /**
   * Its height is the wrap modulus for scrollOffset, so it must be set before a rise action runs.
   */
  private Image backgroundImage = null;
  private short[][] cameraPos;
  /**
   * Only index 4 is read here: a value of 1 is consumed by variant 1 action 6 and reset to -1.
   */
  private byte[] menuTextPosY = { -1, 0, 0, -1, -1, 0, 5 };
  private ActorGroup[] actorGroupsA;
  private Entity[] attackGroupB;
  private Entity[] effectSprites;
  private Player[] players = null;
  private PartsTable[] merchantPartsTbl;
  private int[] enemyMoraleColor = { 0, 0, 0, 0 };
  /**
   * Only index 3 is used here: it feeds the spare2 damage lookup and gates the variant 1 sweep.
   */
  public int[] sumOfEnemyCellPrms = { 0, -1, 0, -1 };
  /**
   * Minion pool where mode -1 marks a free slot; variant 2 fills it and waits for it to empty.
   */
  private Minion[] unmanageableAdd;
  private GameBoard[] bossGroupA;
  /**
   * Hazard pool where mode -1 marks a free slot; each spawn takes the first free slot, and nothing
   * spawns when the pool is full.
   */
  private Hazard[] enemyCellTime;
  private Projectile[] itemTrajectories;
  private Mission[] missions;

  // One frame of boss AI: state[24] holds the current action, state[9] counts its frames.
  private void updateBossAi()
  {
    // Only element 0 of bossGroupA is ever used, and an inactive boss (mode -1) or a null array
    // makes the call do nothing.
    if (bossGroupA != null && bossGroupA[0].mode != -1) {
      // state[7] moves up by one per frame until it equals state[17]; variant 2 action 7 sets it
      // back to 0 while minions live.
      if (bossGroupA[0].state[7] != bossGroupA[0].state[17]) {
        bossGroupA[0].state[7]++;
      }
      // spare2 is a count of queued hits: each hit calls performAttack on the boss, shifted one
      // more pixel right per hit. One projectile with a random spread follows, then the count is
      // cleared so the hits are not replayed next frame.
      if (bossGroupA[0].spare2 != 0) {
        for (int i = 0; i < bossGroupA[0].spare2; i++) {
          // Damage is the table value divided by 10, so a getW result of 250 deals 25.
          aM.performAttack(actorGroupsA, bossGroupA[0], players[0].pixelBufB, attackGroupB, merchantPartsTbl[3].getW(sumOfEnemyCellPrms[3], enemyMoraleColor[3]) / 10, (byte)5, -3,
              bossGroupA[0].pixelX() + i + bossGroupA[0].hitX / 2, bossGroupA[0].pixelY());
        }
        int randX = GameUtil.randomUpTo(bossGroupA[0].atlasX, 10) - 5;
        ActorMover.spawnProjectile(itemTrajectories, 0, 0, bossGroupA[0].pixelX(), bossGroupA[0].pixelY(), bossGroupA[0].hitX / 2 + randX, randX, 0, 12, 0, 21 + GameUtil.randomUpTo(bossGroupA[0].atlasX, 1),
            0, 0, 0, 0, 7);
        bossGroupA[0].spare2 = 0;
      }
      // The counter is advanced before selection, so the modulo tests in the action pass see this
      // frame's value.
      frameCountA++;
      // Variant 2 selects actions without the state[5] toggle and without the 45-frame rise
      // action.
      if (bossGroupA[0].pixelBufA == 2) {
        // atlasX at or below 0 forces action 0. The first such frame switches to it and zeroes
        // state[9]; later frames count up until action 0 ends at 20.
        if (bossGroupA[0].atlasX <= 0) {
          if (bossGroupA[0].state[24] != 0) {
            bossGroupA[0].state[9] = 0;
            bossGroupA[0].state[24] = 0;
          } else {
            bossGroupA[0].state[9]++;
          }
        } else if (bossGroupA[0].state[24] == 4) {
          bossGroupA[0].state[9]++;
          chargeFlag = 1;
        } else if (bossGroupA[0].state[24] == 3) {
          bossGroupA[0].state[9]++;
        } else if (bossGroupA[0].state[19] % 30 == 0) {
          // Idle (1) or any code below 5 becomes 5. Codes 5 to 8 are kept, so the 5, 6, 7, 8 chain
          // continues while state[19] stays on the multiple of 30.
          if (bossGroupA[0].state[24] < 5) {
            bossGroupA[0].state[24] = 5;
          }
          // Action 7 waits for the whole minion pool to be free. Until then state[9] stops rising
          // past 21, so the action cannot reach its end at 30.
          if (bossGroupA[0].state[24] == 7) {
            boolean allClear = true;
            for (int i = 0; i < unmanageableAdd.length; i++) {
              if (unmanageableAdd[i].mode != -1) {
                allClear = false;
                break;
              }
            }
            if (!allClear) {
              bossGroupA[0].state[9] += bossGroupA[0].state[9] > 20 ? 0 : 1;
              bossGroupA[0].state[7] = 0;
            } else {
              // When the count passes 22 after the minions are cleared, atlasX loses atlasY/9 (100
              // for an atlasY of 900), which moves it toward the death test above.
              if (bossGroupA[0].state[9] == 22) {
                bossGroupA[0].atlasX -= bossGroupA[0].atlasY / 9;
              }
              bossGroupA[0].state[9]++;
            }
          } else {
            bossGroupA[0].state[9]++;
          }
        } else {
          // Idle frame: reset to action 1 with a zero counter while state[19] counts toward the
          // next slot.
          bossGroupA[0].state[19]++;
          bossGroupA[0].state[9] = 0;
          bossGroupA[0].state[24] = 1;
        }
      } else {
        // Variant 1 flips state[5] between 0 and 1 once state[15] reaches atlasY/5 (100 for an
        // atlasY of 500). It also sets state[15] to -1, which the selection below turns into
        // action 9.
        if (bossGroupA[0].pixelBufA == 1 && bossGroupA[0].state[15] >= bossGroupA[0].atlasY / 5) {
          bossGroupA[0].state[5] = (short)(bossGroupA[0].state[5] == 0 ? 1 : 0);
          bossGroupA[0].state[15] = -1;
        }
        if (bossGroupA[0].atlasX <= 0) {
          if (bossGroupA[0].state[24] != 0) {
            bossGroupA[0].state[9] = 0;
            bossGroupA[0].state[24] = 0;
          } else {
            bossGroupA[0].state[9]++;
          }
        } else if (bossGroupA[0].state[24] == 4) {
          bossGroupA[0].state[9]++;
          chargeFlag = 1;
        } else if (bossGroupA[0].state[24] == 3) {
          bossGroupA[0].state[9]++;
        } else if (bossGroupA[0].state[19] % 30 == 0) {
          if (bossGroupA[0].state[24] < 5) {
            // The tileX test may set 6 or -1. A -1, or any code still below 5, is replaced by 5 +
            // randomUpTo(frameCountA, 4), so variant 0 always ends this step with a code of at
            // least 5.
            if (bossGroupA[0].pixelBufA == 0) {
              if (players[0].tileX >= MapLoader.mapSize[0] / 2 - 2 && players[0].tileX >= MapLoader.mapSize[0] / 2 + 1) {
                bossGroupA[0].state[24] = (short)(GameUtil.randomUpTo(frameCountA, 3) > 0 ? 6 : -1);
              }
              if (bossGroupA[0].state[24] < 5) {
                bossGroupA[0].state[24] = (short)(5 + GameUtil.randomUpTo(frameCountA, 4));
              }
            } else if (bossGroupA[0].pixelBufA == 1) {
              // Runs on every variant 1 selection, with a point 120 pixels right of and 80 above
              // the boss.
              createMinionRefs(bossGroupA[0].pixelX() + 120, bossGroupA[0].pixelY() - 80);
              // A pending -1 has priority and starts action 9, with state[15] restarting from 0.
              // Otherwise state[5] chooses the 5/6 pair or the 7/8 pair, and
              // randomUpTo(frameCountA, 1) picks one of the two.
              if (bossGroupA[0].state[15] == -1) {
                bossGroupA[0].state[24] = 9;
                bossGroupA[0].state[15] = 0;
              } else if (bossGroupA[0].state[5] == 0) {
                short[] seqIdxs = { 5, 6 };
                bossGroupA[0].state[24] = (short)(GameUtil.randomUpTo(frameCountA, 1) == 0 ? 5 : 6);
              } else if (bossGroupA[0].state[5] == 1) {
                short[] seqIdxs = { 7, 8 };
                bossGroupA[0].state[24] = (short)(GameUtil.randomUpTo(frameCountA, 1) == 0 ? 7 : 8);
              }
            }
          }
          // The counter also rises on the selecting frame, so a new action first runs with
          // state[9] at 1, not 0.
          bossGroupA[0].state[9]++;
        } else if (bossGroupA[0].state[19] % 45 == 0) {
          bossGroupA[0].state[24] = 2;
          bossGroupA[0].state[9]++;
        } else {
          bossGroupA[0].state[19]++;
          bossGroupA[0].state[9] = 0;
          bossGroupA[0].state[24] = 1;
        }
      }
      // Action pass: each variant has its own switch on state[24]. Each case poses the boss for a
      // range of state[9] values, and the frame after its last range it hands control back to
      // selection.
      if (bossGroupA[0].pixelBufA == 0) {
        switch (bossGroupA[0].state[24]) {
        case 0:
          // Death plays for 19 frames. At frame 5 drawMenu runs and a row of projectiles spaced 48
          // pixels apart is spawned; hitX/24/2 of them, so an hitX of 192 gives 4 at offsets 0,
          // 48, 96 and 144.
          if (bossGroupA[0].state[9] < 20) {
            if (bossGroupA[0].state[9] == 5) {
              drawMenu();
              for (int i = 0; i < bossGroupA[0].hitX / 24 / 2; i++) {
                ActorMover.spawnProjectile(itemTrajectories, 0, 0, bossGroupA[0].pixelX() + (i * 24 << 1), bossGroupA[0].pixelY(), 12, 0, 0, 48, 5, 0, 0, 5,
                    0, 0, 7);
              }
            }
            setEntityState(bossGroupA, 0, 5, 7, 11);
            return;
          }
          // Setting mode -1 makes the guard at the top skip all later calls. Each mission with
          // rarity not -1, not finished, cost 1 and progress[0] at least 9 gets one more in
          // progress[1].
          bossGroupA[0].mode = -1;
          for (int i = 0; i < missions.length; i++) {
            if (missions[i].rarity != -1 && !missions[i].finished && missions[i].cost == 1 && missions[i].progress[0] >= 9) {
              missions[i].progress[1]++;
            }
          }
          return;
        case 1:
          setEntityState(bossGroupA, 0, 5, 0, 11);
          return;
        case 2:
          // The rise runs while state[9] is below 100. Every 10th frame it takes a free hazard
          // slot at a random x across hitX, 100 pixels above the boss. Scrolling and lifting the
          // player happen only when dir is below 4 or in 10 to 13.
          if (bossGroupA[0].state[9] < 100) {
            if (frameCountA % 10 == 0) {
              for (int i = 0; i < enemyCellTime.length; i++) {
                if (enemyCellTime[i].mode == -1) {
                  enemyCellTime[i].setup(9, bossGroupA[0].pixelX() + GameUtil.randomUpTo(frameCountA, bossGroupA[0].hitX), bossGroupA[0].pixelY() - 100, 1, 0, 5, 0,
                      bossGroupA[0].frameW - 50);
                  break;
                }
              }
            }
            setEntityState(bossGroupA, 0, 5, 1, 6);
            if (bossGroupA[0].dir < 4 || bossGroupA[0].dir >= 10 && bossGroupA[0].dir < 14) {
              scrollOffset += 8;
              // The player is carried up only while its state[15] is 0.
              if (players[0].state[15] == 0) {
                players[0].offsetY -= 8;
              }
              if (bossGroupA[0].dir == 0 || bossGroupA[0].dir == 10) {
                uSFX_n = 5;
              }
            }
            // Rectangles are tested with pixelY minus the height as the top edge. On overlap the
            // player is pushed down 20 and attacked with frameW as the amount.
            if (GameUtil.rectsIntersect(bossGroupA[0].pixelX(), bossGroupA[0].pixelY() - bossGroupA[0].hitHeight, bossGroupA[0].hitWidth, bossGroupA[0].hitHeight, players[0].pixelX(),
                players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              players[0].offsetY += 20;
              aM.performAttack(actorGroupsA, players[0], players[0].pixelBufB, attackGroupB, bossGroupA[0].frameW, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
            }
            players[0].snapToGrid((byte)24, (byte)24);
            // Wraps the scroll: with a height of 160, an offset of 168 gives 168/160 = 1, so it
            // becomes 8. Return and break both end the call here.
            if (scrollOffset / backgroundImage.getHeight() > 0) {
              scrollOffset %= backgroundImage.getHeight();
              return;
            }
            break;
          }
          // Leaving the 45-multiple makes the next selection an idle frame.
          bossGroupA[0].state[19]++;
          return;
        case 3:
          // For 50 frames phase4 drops by one per frame. Afterwards phase4 is zeroed and the boss
          // goes idle with state[19] moved off its slot.
          if (bossGroupA[0].state[9] <= 50) {
            setEntityState(bossGroupA, 0, 5, 0, 2);
            bossGroupA[0].phase4--;
            return;
          }
          bossGroupA[0].phase4 = 0;
          bossGroupA[0].state[24] = 1;
          bossGroupA[0].state[19]++;
          bossGroupA[0].state[9] = 0;
          return;
        case 4:
          // The first 40 frames descend 12 pixels per frame, and only when dir is below 4 or in 10
          // to 13; other dir values skip the move. Frames 41 to 70 hand off to updateHunterIdle.
          if (bossGroupA[0].state[9] <= 40) {
            setEntityState(bossGroupA, 0, 5, 1, 6);
            if (bossGroupA[0].dir >= 4 && (bossGroupA[0].dir < 10 || bossGroupA[0].dir >= 14)) {
              break;
            }
            bossGroupA[0].offsetY += 12;
            bossGroupA[0].moveDelta[1] = 12;
            return;
          }
          if (bossGroupA[0].state[9] <= 70) {
            updateHunterIdle(bossGroupA, 40);
            return;
          }
          // Ending action 4 clears chargeFlag and calls setPlayerPosition at the player's own
          // pixel position.
          bossGroupA[0].state[24] = 1;
          bossGroupA[0].state[19]++;
          bossGroupA[0].state[9] = 0;
          chargeFlag = 0;
          setPlayerPosition(players[0].pixelX(), players[0].pixelY(), 4, 0, 60);
          return;
        case 5:
          // Frames up to 10 are the wind-up pose and 11 to 30 the firing pose. The shot fires
          // once, at frame 12, from x 0 at the player's pixelY.
          if (bossGroupA[0].state[9] <= 10) {
            setEntityState(bossGroupA, 0, 5, 1, 4);
            return;
          }
          if (bossGroupA[0].state[9] <= 30) {
            setEntityState(bossGroupA, 0, 5, 1, 5);
            if (bossGroupA[0].state[9] == 12) {
              ActorMover.spawnProjectile(itemTrajectories, 0, 0, 0, players[0].pixelY(), players[0].hitX / 2, 0, 3, 24, 14, 8, 0, 5, 0, 0, 5);
              return;
            }
            break;
          }
          bossGroupA[0].state[19]++;
          return;
        case 6:
          // Fires once at frame 11 from the boss's horizontal centre (pixelX plus half of hitX).
          if (bossGroupA[0].state[9] <= 20) {
            setEntityState(bossGroupA, 0, 5, 3, 7);
            if (bossGroupA[0].state[9] == 11) {
              ActorMover.spawnProjectile(itemTrajectories, 0, 0, bossGroupA[0].pixelX() + bossGroupA[0].hitX / 2, bossGroupA[0].pixelY(), 0, 0, 1, 48, 7, 9, 0, 5, 0, 0,
                  5);
              return;
            }
            break;
          }
          bossGroupA[0].state[19]++;
          return;
        case 7:
          // Each hunter helper gets the state[9] value at which its phase begins: 0, 30 and 45
          // here, and 30, 70 and 90 in action 9.
          if (bossGroupA[0].state[9] <= 30) {
            updateHunterIdle(bossGroupA, 0);
            return;
          }
          bossGroupA[0].state[19]++;
          return;
        case 8:
          if (bossGroupA[0].state[9] <= 30) {
            updateHunterIdle(bossGroupA, 0);
            return;
          }
          if (bossGroupA[0].state[9] <= 45) {
            updateHunterAttack(bossGroupA, 30);
            return;
          }
          if (bossGroupA[0].state[9] <= 80) {
            updateHunterChase(bossGroupA, 45);
            return;
          }
          bossGroupA[0].state[19]++;
          return;
        case 9:
          // Combined sequence in the order wind-up, shot from x mapSize[0], idle, centre shot at
          // frame 61, attack, then chase until frame 140.
          if (bossGroupA[0].state[9] <= 10) {
            setEntityState(bossGroupA, 0, 5, 1, 4);
            return;
          }
          if (bossGroupA[0].state[9] <= 30) {
            setEntityState(bossGroupA, 0, 5, 1, 5);
            if (bossGroupA[0].state[9] == 12) {
              ActorMover.spawnProjectile(itemTrajectories, MapLoader.mapSize[0], 0, 0, players[0].pixelY(), players[0].hitX / 2, 0, 2, 24, 14, 8, 0, 5, 0, 0, 5);
              return;
            }
            break;
          }
          if (bossGroupA[0].state[9] <= 50) {
            updateHunterIdle(bossGroupA, 30);
            return;
          }
          if (bossGroupA[0].state[9] <= 70) {
            setEntityState(bossGroupA, 0, 5, 3, 7);
            if (bossGroupA[0].state[9] == 61) {
              ActorMover.spawnProjectile(itemTrajectories, 0, 0, bossGroupA[0].pixelX(), bossGroupA[0].pixelY(), bossGroupA[0].hitX / 2, 0, 1, 48, 7, 9, 0, 5, 0, 0, 5);
              return;
            }
            break;
          }
          if (bossGroupA[0].state[9] <= 90) {
            updateHunterAttack(bossGroupA, 70);
            return;
          }
          if (bossGroupA[0].state[9] <= 140) {
            updateHunterChase(bossGroupA, 90);
            return;
          }
          bossGroupA[0].state[19]++;
          break;
        default:
          break;
        }
        return;
      }
      // Variant 1 cases use the same counter rules but different poses, distances and damage.
      if (bossGroupA[0].pixelBufA == 1) {
        switch (bossGroupA[0].state[24]) {
        case 0:
          if (bossGroupA[0].state[9] < 20) {
            if (bossGroupA[0].state[9] == 5) {
              drawMenu();
              for (int i = 0; i < bossGroupA[0].hitX / 24 / 2; i++) {
                ActorMover.spawnProjectile(itemTrajectories, 0, 0, bossGroupA[0].pixelX() + (i * 24 << 1), bossGroupA[0].pixelY(), 12, 0, 0, 48, 5, 0, 0, 5,
                    0, 0, 7);
              }
            }
            setEntityState(bossGroupA, 0, 5, 7, 5);
            return;
          }
          bossGroupA[0].mode = -1;
          for (int i = 0; i < missions.length; i++) {
            if (missions[i].rarity != -1 && !missions[i].finished && missions[i].cost == 1 && missions[i].progress[0] >= 9) {
              missions[i].progress[1]++;
            }
          }
          return;
        case 1:
          setEntityState(bossGroupA, 0, 5, 0, 5);
          return;
        case 2:
          // The shorter variant 1 rise lasts 19 frames, with a hazard every 5th frame that deals
          // (frameW << 2) / 3, which is 80 for a frameW of 60.
          if (bossGroupA[0].state[9] < 20) {
            if (frameCountA % 5 == 0) {
              for (int i = 0; i < enemyCellTime.length; i++) {
                if (enemyCellTime[i].mode == -1) {
                  enemyCellTime[i].setup(6, bossGroupA[0].pixelX() + GameUtil.randomUpTo(frameCountA, bossGroupA[0].hitX), bossGroupA[0].pixelY() - 100, 1, 0, 5, 0,
                      (bossGroupA[0].frameW << 2) / 3);
                  break;
                }
              }
            }
            setEntityState(bossGroupA, 0, 5, 1, 3);
            scrollOffset += 8;
            if (players[0].state[15] == 0) {
              players[0].offsetY -= 8;
            }
            // Active effect sprites move up 12 pixels per frame; any that reach the top edge are
            // moved to tile row mapSize[1] with a zero offset.
            for (int i = 0; i < effectSprites.length; i++) {
              if (effectSprites[i].mode != -1) {
                effectSprites[i].offsetY -= 12;
                effectSprites[i].snapToGrid((byte)24, (byte)24);
                if (effectSprites[i].pixelY() <= 0) {
                  effectSprites[i].tileY = (short)MapLoader.mapSize[1];
                  effectSprites[i].offsetY = 0;
                }
              }
            }
            if (GameUtil.rectsIntersect(bossGroupA[0].pixelX(), bossGroupA[0].pixelY() - bossGroupA[0].hitHeight, bossGroupA[0].hitWidth, bossGroupA[0].hitHeight, players[0].pixelX(),
                players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              players[0].offsetY += 20;
              aM.performAttack(actorGroupsA, players[0], players[0].pixelBufB, attackGroupB, bossGroupA[0].frameW, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
            }
            players[0].snapToGrid((byte)24, (byte)24);
            if (scrollOffset / backgroundImage.getHeight() > 0) {
              scrollOffset %= backgroundImage.getHeight();
              return;
            }
            break;
          }
          bossGroupA[0].state[19]++;
          return;
        case 3:
          // Pose for 50 frames, then rise 8 pixels for 24 frames (192 pixels) with phase4 held at
          // 0.
          if (bossGroupA[0].state[9] <= 50) {
            setEntityState(bossGroupA, 0, 5, 0, 4);
            return;
          }
          if (bossGroupA[0].state[9] <= 74) {
            bossGroupA[0].phase4 = 0;
            setEntityState(bossGroupA, 0, 5, 1, 3);
            bossGroupA[0].offsetY -= 8;
            return;
          }
          bossGroupA[0].state[24] = 1;
          bossGroupA[0].state[19]++;
          bossGroupA[0].state[9] = 0;
          return;
        case 4:
          // Descends 8 pixels per frame for 18 frames, then holds a pose until frame 50.
          if (bossGroupA[0].state[9] <= 18) {
            setEntityState(bossGroupA, 0, 5, 1, 3);
            bossGroupA[0].offsetY += 8;
            bossGroupA[0].moveDelta[1] = 8;
            return;
          }
          if (bossGroupA[0].state[9] <= 50) {
            setEntityState(bossGroupA, 0, 5, 3, 0);
            return;
          }
          bossGroupA[0].state[24] = 1;
          bossGroupA[0].state[19]++;
          bossGroupA[0].state[9] = 0;
          chargeFlag = 0;
          setPlayerPosition(players[0].pixelX(), players[0].pixelY(), 4, 0, 60);
          return;
        case 5:
          // Slam: 8 frames dropping 24 pixels each (192 pixels), and a player it overlaps is
          // pushed 24 along with it. Frames 46 to 64 of the later steps rise 8 pixels for 24
          // frames, which is the same 192 pixels.
          if (bossGroupA[0].state[9] <= 8) {
            setEntityState(bossGroupA, 0, 5, 1, 7);
            bossGroupA[0].offsetY += 24;
            if (GameUtil.rectsIntersect(bossGroupA[0].pixelX(), bossGroupA[0].pixelY() - bossGroupA[0].hitHeight, bossGroupA[0].hitWidth, bossGroupA[0].hitHeight, players[0].pixelX(),
                players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              players[0].offsetY += 24;
              aM.performAttack(actorGroupsA, players[0], players[0].pixelBufB, attackGroupB, bossGroupA[0].frameW, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
            }
            players[0].snapToGrid((byte)24, (byte)24);
            return;
          }
          if (bossGroupA[0].state[9] <= 40) {
            setEntityState(bossGroupA, 0, 5, 3, 1);
            // From frame 23 the swipe hits an 88 by 68 area starting 76 pixels right of the boss,
            // for (frameW << 2) / 3 damage.
            if (bossGroupA[0].state[9] >= 23 && GameUtil.rectsIntersect(bossGroupA[0].pixelX() + 76, bossGroupA[0].pixelY(), 88, 68, players[0].pixelX(),
                players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              aM.performAttack(actorGroupsA, players[0], players[0].pixelBufB, attackGroupB, (bossGroupA[0].frameW << 2) / 3, (byte)4, -1,
                  players[0].pixelX(), players[0].pixelY());
              return;
            }
            break;
          }
          if (bossGroupA[0].state[9] <= 64) {
            setEntityState(bossGroupA, 0, 5, 1, 3);
            bossGroupA[0].offsetY -= 8;
            return;
          }
          bossGroupA[0].state[19]++;
          return;
        case 6:
          // Same 192-pixel drop as action 5, with frameW - 50 as the contact amount.
          if (bossGroupA[0].state[9] <= 8) {
            setEntityState(bossGroupA, 0, 5, 1, 7);
            bossGroupA[0].offsetY += 24;
            if (GameUtil.rectsIntersect(bossGroupA[0].pixelX(), bossGroupA[0].pixelY() - bossGroupA[0].hitHeight, bossGroupA[0].hitWidth, bossGroupA[0].hitHeight, players[0].pixelX(),
                players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              players[0].offsetY += 24;
              aM.performAttack(actorGroupsA, players[0], players[0].pixelBufB, attackGroupB, bossGroupA[0].frameW - 50, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
            }
            players[0].snapToGrid((byte)24, (byte)24);
            return;
          }
          if (bossGroupA[0].state[9] <= 30) {
            setEntityState(bossGroupA, 0, 5, 7, 2);
            // startSpecialAttack(1) fires at frame 25. A 1 in menuTextPosY[4] is consumed and
            // turns this into action 3, whose 24 frames of 8-pixel rise undo the drop.
            if (bossGroupA[0].state[9] == 25) {
              startSpecialAttack(1);
            }
            if (menuTextPosY[4] == 1) {
              menuTextPosY[4] = -1;
              bossGroupA[0].state[19]++;
              bossGroupA[0].state[24] = 3;
              bossGroupA[0].state[9] = 0;
              return;
            }
            break;
          }
          if (bossGroupA[0].state[9] <= 45) {
            setEntityState(bossGroupA, 0, 5, 7, 6);
            if (bossGroupA[0].state[9] == 40) {
              // A single attack at frame 40 for frameW * 3 / 2, which is 90 for a frameW of 60; it
              // needs no overlap.
              aM.performAttack(actorGroupsA, players[0], players[0].pixelBufB, attackGroupB, bossGroupA[0].frameW * 3 / 2, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
              return;
            }
            break;
          }
          if (bossGroupA[0].state[9] <= 69) {
            setEntityState(bossGroupA, 0, 5, 1, 3);
            bossGroupA[0].offsetY -= 8;
            return;
          }
          bossGroupA[0].state[19]++;
          return;
        case 7:
          if (bossGroupA[0].state[9] <= 30) {
            setEntityState(bossGroupA, 0, 5, 7, 0);
            // The side is chosen by camera x plus 120 against half the map width in pixels. With
            // mapSize[0] of 20, half is 240, so a camera x of 130 gives 250 and a start from the
            // rightmost column at 456. No projectile spawns when sumOfEnemyCellPrms[3] is above 4.
            if (bossGroupA[0].state[9] == 10 && sumOfEnemyCellPrms[3] <= 4) {
              if (cameraPos[0][0] + 120 >= MapLoader.mapSize[0] * 12) {
                sweepX = (MapLoader.mapSize[0] - 1) * 24;
                sweepY = players[0].pixelY() + 24;
                sweepDir = 2;
              } else {
                sweepX = 0;
                sweepY = players[0].pixelY() + 24;
                sweepDir = 3;
              }
              ActorMover.spawnProjectile(itemTrajectories, 0, 0, sweepX, sweepY, 12, 0, 0, 12, 0, sweepDir, 0, 0, 0, 0, 28);
            }
            // From frame 20 the player is hit while pixelY + 24 lies strictly between sweepY - 48
            // and sweepY + 12, and targetIndex becomes 10.
            if (bossGroupA[0].state[9] >= 20 && players[0].pixelY() + 24 > sweepY - 48 && players[0].pixelY() + 24 < sweepY + 12) {
              aM.performAttack(actorGroupsA, players[0], players[0].pixelBufB, attackGroupB, (bossGroupA[0].frameW << 2) / 3, (byte)4, -1,
                  players[0].pixelX(), players[0].pixelY());
              players[0].targetIndex = 10;
              return;
            }
            break;
          }
          bossGroupA[0].state[19]++;
          return;
        case 8:
          if (bossGroupA[0].state[9] <= 30) {
            setEntityState(bossGroupA, 0, 5, 3, 0);
            // For 30 frames a hazard falls every 3rd frame, in the first free slot.
            if (frameCountA % 3 == 0) {
              for (int i = 0; i < enemyCellTime.length; i++) {
                if (enemyCellTime[i].mode == -1) {
                  enemyCellTime[i].setup(6, bossGroupA[0].pixelX() + GameUtil.randomUpTo(frameCountA, bossGroupA[0].hitX), bossGroupA[0].pixelY() - 100, 1, 0, 5, 0,
                      bossGroupA[0].frameW - 50);
                  break;
                }
              }
            }
            break;
          }
          bossGroupA[0].state[19]++;
          return;
        case 9:
          if (bossGroupA[0].state[9] <= 50) {
            setEntityState(bossGroupA, 0, 5, 3, 1);
            if (bossGroupA[0].state[9] >= 15 && bossGroupA[0].state[9] >= 35 && GameUtil.rectsIntersect(bossGroupA[0].pixelX() + 76,
                bossGroupA[0].pixelY(), 88, 68, players[0].pixelX(), players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              aM.performAttack(actorGroupsA, players[0], players[0].pixelBufB, attackGroupB, bossGroupA[0].frameW * 3 / 2, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
            }
            // From frame 25, every 3rd frame drops a shot at a random point in a 48-pixel box
            // whose top-left is 24 pixels left of the player. The y roll is seeded with
            // frameCountA + 1 so it differs from the x roll.
            if (bossGroupA[0].state[9] >= 25 && frameCountA % 3 == 0) {
              ActorMover.spawnProjectile(itemTrajectories, 0, 0, players[0].pixelX() - 24 + GameUtil.randomUpTo(frameCountA, 48),
                  players[0].pixelY() + 24 - 24 + GameUtil.randomUpTo(frameCountA + 1, 48), 0, 0, 0, 48, 0, 8, 0, 5, 0, 0, 5);
              return;
            }
            break;
          }
          bossGroupA[0].state[19]++;
          break;
        default:
          break;
        }
        return;
      }
      if (bossGroupA[0].pixelBufA == 2) {
        switch (bossGroupA[0].state[24]) {
        case 0:
          // Variant 2 death holds the pose for 19 frames and spawns nothing before the same
          // mission update.
          if (bossGroupA[0].state[9] < 20) {
            setEntityState(bossGroupA, 0, 5, 7, 0);
            return;
          }
          bossGroupA[0].mode = -1;
          for (int i = 0; i < missions.length; i++) {
            if (missions[i].rarity != -1 && !missions[i].finished && missions[i].cost == 1 && missions[i].progress[0] >= 9) {
              missions[i].progress[1]++;
            }
          }
          return;
        case 1:
          setEntityState(bossGroupA, 0, 5, 0, 0);
          return;
        // Selection never produces action 2 for variant 2, because codes below 5 are promoted to
        // 5.
        case 2:
          return;
        case 3:
          setEntityState(bossGroupA, 0, 5, 0, 5);
          return;
        case 4:
          if (bossGroupA[0].state[9] <= 10) {
            setEntityState(bossGroupA, 0, 5, 7, 8);
            return;
          }
          if (bossGroupA[0].state[9] <= 30) {
            setEntityState(bossGroupA, 0, 5, 7, 3);
            return;
          }
          bossGroupA[0].state[24] = 1;
          bossGroupA[0].state[19]++;
          bossGroupA[0].state[9] = 0;
          chargeFlag = 0;
          setPlayerPosition(players[0].pixelX(), players[0].pixelY(), 4, 0, 60);
          return;
        case 5:
          // state[15] counts summon waves. Once 9 have been made, atlasX becomes -1 and the next
          // selection starts death.
          if (bossGroupA[0].state[15] >= 9) {
            bossGroupA[0].atlasX = -1;
          }
          if (bossGroupA[0].state[9] <= 100) {
            setEntityState(bossGroupA, 0, 5, 0, 6);
            return;
          }
          // Actions 5 to 8 chain by incrementing state[24] without touching state[19], so no idle
          // frames come between them.
          bossGroupA[0].state[24]++;
          bossGroupA[0].state[9] = 0;
          return;
        case 6:
          if (bossGroupA[0].state[9] <= 20) {
            setEntityState(bossGroupA, 0, 5, 7, 2);
            if (bossGroupA[0].state[9] == 15) {
              // Tile positions at which minions are summoned
              int[][] minionTiles = { { 3, 5 }, { 16, 5 }, { 3, 13 }, { 16, 13 }, { 10, 15 } };
              // Each tile takes the first free minion slot and marks it with a projectile carrying
              // the slot index. Tiles with no free slot are skipped, and state[15] goes up once
              // per wave.
              for (int i = 0; i < minionTiles.length; i++) {
                for (int j = 0; j < unmanageableAdd.length; j++) {
                  if (unmanageableAdd[j].mode == -1) {
                    unmanageableAdd[j].init(bossGroupA[0].state[15], minionTiles[i][0], minionTiles[i][1], 2, -2);
                    ActorMover.spawnProjectile(itemTrajectories, 0, 0, unmanageableAdd[j].pixelX(), unmanageableAdd[j].pixelY(), 12, 0, 0, 12, 0, 14, 0, 3, j,
                        0, 21);
                    break;
                  }
                }
              }
              bossGroupA[0].state[15]++;
              return;
            }
            break;
          }
          bossGroupA[0].state[24]++;
          bossGroupA[0].state[9] = 0;
          return;
        case 7:
          // Holds for 30 frames; the selection step keeps the count at 21 while minions live, so
          // this waits for them.
          if (bossGroupA[0].state[9] <= 30) {
            setEntityState(bossGroupA, 0, 5, 7, 1);
            return;
          }
          bossGroupA[0].state[24]++;
          bossGroupA[0].state[9] = 0;
          return;
        case 8:
          if (bossGroupA[0].state[9] <= 20) {
            setEntityState(bossGroupA, 0, 5, 7, 7);
            return;
          }
          // After 20 frames the loop returns to action 5 with a fresh counter.
          bossGroupA[0].state[24] = 5;
          bossGroupA[0].state[9] = 0;
          break;
        default:
          break;
        }
      }
    }
  }
}
