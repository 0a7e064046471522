/*
 * Runs one frame of the boss held in bosses[0] on each call to updateBossAi. A first pass
 * picks or continues the boss's action code and advances its frame counter. A second pass, chosen
 * by the boss's pixelBufA variant (0, 1 or 2), plays that action. Playing an action means posing
 * the boss through setAnimation, moving it, spawning projectiles, hazards and minions, and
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

  // One frame of boss AI: slots[24] holds the current action, slots[9] counts its frames.
  private void updateBossAi()
  {
    // Only element 0 of bosses is ever used, and an inactive boss (mode -1) or a null array
    // makes the call do nothing.
    if (bosses != null && bosses[0].mode != -1) {
      // slots[7] moves up by one per frame until it equals slots[17]; variant 2 action 7 sets it
      // back to 0 while minions live.
      if (bosses[0].slots[7] != bosses[0].slots[17]) {
        bosses[0].slots[7]++;
      }
      // spare2 is a count of queued hits: each hit calls performAttack on the boss, shifted one
      // more pixel right per hit. One projectile with a random spread follows, then the count is
      // cleared so the hits are not replayed next frame.
      if (bosses[0].spare2 != 0) {
        for (int i = 0; i < bosses[0].spare2; i++) {
          // Damage is the table value divided by 10, so a getW result of 250 deals 25.
          renderer.performAttack(actorGroupsA, bosses[0], players[0].pixelBufB, enemies, cities[3].getW(spawnPoint[3], bonus2[3]) / 10, (byte)5, -3,
              bosses[0].pixelX() + i + bosses[0].hitX / 2, bosses[0].pixelY());
        }
        int randX = GameUtil.randomUpTo(bosses[0].atlasX, 10) - 5;
        ActorMover.spawnPickup(bullets, 0, 0, bosses[0].pixelX(), bosses[0].pixelY(), bosses[0].hitX / 2 + randX, randX, 0, 12, 0, 21 + GameUtil.randomUpTo(bosses[0].atlasX, 1),
            0, 0, 0, 0, 7);
        bosses[0].spare2 = 0;
      }
      // The counter is advanced before selection, so the modulo tests in the action pass see this
      // frame's value.
      frameCount++;
      // Variant 2 selects actions without the slots[5] toggle and without the 45-frame rise
      // action.
      if (bosses[0].pixelBufA == 2) {
        // atlasX at or below 0 forces action 0. The first such frame switches to it and zeroes
        // slots[9]; later frames count up until action 0 ends at 20.
        if (bosses[0].atlasX <= 0) {
          if (bosses[0].slots[24] != 0) {
            bosses[0].slots[9] = 0;
            bosses[0].slots[24] = 0;
          } else {
            bosses[0].slots[9]++;
          }
        } else if (bosses[0].slots[24] == 4) {
          bosses[0].slots[9]++;
          chargeFlag = 1;
        } else if (bosses[0].slots[24] == 3) {
          bosses[0].slots[9]++;
        } else if (bosses[0].slots[19] % 30 == 0) {
          // Idle (1) or any code below 5 becomes 5. Codes 5 to 8 are kept, so the 5, 6, 7, 8 chain
          // continues while slots[19] stays on the multiple of 30.
          if (bosses[0].slots[24] < 5) {
            bosses[0].slots[24] = 5;
          }
          // Action 7 waits for the whole minion pool to be free. Until then slots[9] stops rising
          // past 21, so the action cannot reach its end at 30.
          if (bosses[0].slots[24] == 7) {
            boolean allClear = true;
            for (int i = 0; i < effects.length; i++) {
              if (effects[i].mode != -1) {
                allClear = false;
                break;
              }
            }
            if (!allClear) {
              bosses[0].slots[9] += bosses[0].slots[9] > 20 ? 0 : 1;
              bosses[0].slots[7] = 0;
            } else {
              // When the count passes 22 after the minions are cleared, atlasX loses atlasY/9 (100
              // for an atlasY of 900), which moves it toward the death test above.
              if (bosses[0].slots[9] == 22) {
                bosses[0].atlasX -= bosses[0].atlasY / 9;
              }
              bosses[0].slots[9]++;
            }
          } else {
            bosses[0].slots[9]++;
          }
        } else {
          // Idle frame: reset to action 1 with a zero counter while slots[19] counts toward the
          // next slot.
          bosses[0].slots[19]++;
          bosses[0].slots[9] = 0;
          bosses[0].slots[24] = 1;
        }
      } else {
        // Variant 1 flips slots[5] between 0 and 1 once slots[15] reaches atlasY/5 (100 for an
        // atlasY of 500). It also sets slots[15] to -1, which the selection below turns into
        // action 9.
        if (bosses[0].pixelBufA == 1 && bosses[0].slots[15] >= bosses[0].atlasY / 5) {
          bosses[0].slots[5] = (short)(bosses[0].slots[5] == 0 ? 1 : 0);
          bosses[0].slots[15] = -1;
        }
        if (bosses[0].atlasX <= 0) {
          if (bosses[0].slots[24] != 0) {
            bosses[0].slots[9] = 0;
            bosses[0].slots[24] = 0;
          } else {
            bosses[0].slots[9]++;
          }
        } else if (bosses[0].slots[24] == 4) {
          bosses[0].slots[9]++;
          chargeFlag = 1;
        } else if (bosses[0].slots[24] == 3) {
          bosses[0].slots[9]++;
        } else if (bosses[0].slots[19] % 30 == 0) {
          if (bosses[0].slots[24] < 5) {
            // The tileX test may set 6 or -1. A -1, or any code still below 5, is replaced by 5 +
            // randomUpTo(frameCount, 4), so variant 0 always ends this step with a code of at
            // least 5.
            if (bosses[0].pixelBufA == 0) {
              if (players[0].tileX >= MapLoader.mapSize[0] / 2 - 2 && players[0].tileX >= MapLoader.mapSize[0] / 2 + 1) {
                bosses[0].slots[24] = (short)(GameUtil.randomUpTo(frameCount, 3) > 0 ? 6 : -1);
              }
              if (bosses[0].slots[24] < 5) {
                bosses[0].slots[24] = (short)(5 + GameUtil.randomUpTo(frameCount, 4));
              }
            } else if (bosses[0].pixelBufA == 1) {
              // Runs on every variant 1 selection, with a point 120 pixels right of and 80 above
              // the boss.
              createMinionRefs(bosses[0].pixelX() + 120, bosses[0].pixelY() - 80);
              // A pending -1 has priority and starts action 9, with slots[15] restarting from 0.
              // Otherwise slots[5] chooses the 5/6 pair or the 7/8 pair, and
              // randomUpTo(frameCount, 1) picks one of the two.
              if (bosses[0].slots[15] == -1) {
                bosses[0].slots[24] = 9;
                bosses[0].slots[15] = 0;
              } else if (bosses[0].slots[5] == 0) {
                short[] seqIdxs = { 5, 6 };
                bosses[0].slots[24] = (short)(GameUtil.randomUpTo(frameCount, 1) == 0 ? 5 : 6);
              } else if (bosses[0].slots[5] == 1) {
                short[] seqIdxs = { 7, 8 };
                bosses[0].slots[24] = (short)(GameUtil.randomUpTo(frameCount, 1) == 0 ? 7 : 8);
              }
            }
          }
          // The counter also rises on the selecting frame, so a new action first runs with
          // slots[9] at 1, not 0.
          bosses[0].slots[9]++;
        } else if (bosses[0].slots[19] % 45 == 0) {
          bosses[0].slots[24] = 2;
          bosses[0].slots[9]++;
        } else {
          bosses[0].slots[19]++;
          bosses[0].slots[9] = 0;
          bosses[0].slots[24] = 1;
        }
      }
      // Action pass: each variant has its own switch on slots[24]. Each case poses the boss for a
      // range of slots[9] values, and the frame after its last range it hands control back to
      // selection.
      if (bosses[0].pixelBufA == 0) {
        switch (bosses[0].slots[24]) {
        case 0:
          // Death plays for 19 frames. At frame 5 drawMenu runs and a row of projectiles spaced 48
          // pixels apart is spawned; hitX/24/2 of them, so an hitX of 192 gives 4 at offsets 0,
          // 48, 96 and 144.
          if (bosses[0].slots[9] < 20) {
            if (bosses[0].slots[9] == 5) {
              drawMenu();
              for (int i = 0; i < bosses[0].hitX / 24 / 2; i++) {
                ActorMover.spawnPickup(bullets, 0, 0, bosses[0].pixelX() + (i * 24 << 1), bosses[0].pixelY(), 12, 0, 0, 48, 5, 0, 0, 5,
                    0, 0, 7);
              }
            }
            setAnimation(bosses, 0, 5, 7, 11);
            return;
          }
          // Setting mode -1 makes the guard at the top skip all later calls. Each mission with
          // rarity not -1, not finished, cost 1 and progress[0] at least 9 gets one more in
          // progress[1].
          bosses[0].mode = -1;
          for (int i = 0; i < missions.length; i++) {
            if (missions[i].rarity != -1 && !missions[i].dirty && missions[i].cost == 1 && missions[i].progress[0] >= 9) {
              missions[i].progress[1]++;
            }
          }
          return;
        case 1:
          setAnimation(bosses, 0, 5, 0, 11);
          return;
        case 2:
          // The rise runs while slots[9] is below 100. Every 10th frame it takes a free hazard
          // slot at a random x across hitX, 100 pixels above the boss. Scrolling and lifting the
          // player happen only when phase is below 4 or in 10 to 13.
          if (bosses[0].slots[9] < 100) {
            if (frameCount % 10 == 0) {
              for (int i = 0; i < projectiles.length; i++) {
                if (projectiles[i].mode == -1) {
                  projectiles[i].setup(9, bosses[0].pixelX() + GameUtil.randomUpTo(frameCount, bosses[0].hitX), bosses[0].pixelY() - 100, 1, 0, 5, 0,
                      bosses[0].frameW - 50);
                  break;
                }
              }
            }
            setAnimation(bosses, 0, 5, 1, 6);
            if (bosses[0].phase < 4 || bosses[0].phase >= 10 && bosses[0].phase < 14) {
              scrollOffset += 8;
              // The player is carried up only while its slots[15] is 0.
              if (players[0].slots[15] == 0) {
                players[0].offsetY -= 8;
              }
              if (bosses[0].phase == 0 || bosses[0].phase == 10) {
                bonusTimer = 5;
              }
            }
            // Rectangles are tested with pixelY minus the height as the top edge. On overlap the
            // player is pushed down 20 and attacked with frameW as the amount.
            if (GameUtil.rectsIntersect(bosses[0].pixelX(), bosses[0].pixelY() - bosses[0].hitHeight, bosses[0].hitWidth, bosses[0].hitHeight, players[0].pixelX(),
                players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              players[0].offsetY += 20;
              renderer.performAttack(actorGroupsA, players[0], players[0].pixelBufB, enemies, bosses[0].frameW, (byte)4, -1, players[0].pixelX(),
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
          bosses[0].slots[19]++;
          return;
        case 3:
          // For 50 frames phase4 drops by one per frame. Afterwards phase4 is zeroed and the boss
          // goes idle with slots[19] moved off its slot.
          if (bosses[0].slots[9] <= 50) {
            setAnimation(bosses, 0, 5, 0, 2);
            bosses[0].phase4--;
            return;
          }
          bosses[0].phase4 = 0;
          bosses[0].slots[24] = 1;
          bosses[0].slots[19]++;
          bosses[0].slots[9] = 0;
          return;
        case 4:
          // The first 40 frames descend 12 pixels per frame, and only when phase is below 4 or in 10
          // to 13; other phase values skip the move. Frames 41 to 70 hand off to bossRoar.
          if (bosses[0].slots[9] <= 40) {
            setAnimation(bosses, 0, 5, 1, 6);
            if (bosses[0].phase >= 4 && (bosses[0].phase < 10 || bosses[0].phase >= 14)) {
              break;
            }
            bosses[0].offsetY += 12;
            bosses[0].moveDelta[1] = 12;
            return;
          }
          if (bosses[0].slots[9] <= 70) {
            bossRoar(bosses, 40);
            return;
          }
          // Ending action 4 clears chargeFlag and calls setPlayerPosition at the player's own
          // pixel position.
          bosses[0].slots[24] = 1;
          bosses[0].slots[19]++;
          bosses[0].slots[9] = 0;
          chargeFlag = 0;
          setPlayerPosition(players[0].pixelX(), players[0].pixelY(), 4, 0, 60);
          return;
        case 5:
          // Frames up to 10 are the wind-up pose and 11 to 30 the firing pose. The shot fires
          // once, at frame 12, from x 0 at the player's pixelY.
          if (bosses[0].slots[9] <= 10) {
            setAnimation(bosses, 0, 5, 1, 4);
            return;
          }
          if (bosses[0].slots[9] <= 30) {
            setAnimation(bosses, 0, 5, 1, 5);
            if (bosses[0].slots[9] == 12) {
              ActorMover.spawnPickup(bullets, 0, 0, 0, players[0].pixelY(), players[0].hitX / 2, 0, 3, 24, 14, 8, 0, 5, 0, 0, 5);
              return;
            }
            break;
          }
          bosses[0].slots[19]++;
          return;
        case 6:
          // Fires once at frame 11 from the boss's horizontal centre (pixelX plus half of hitX).
          if (bosses[0].slots[9] <= 20) {
            setAnimation(bosses, 0, 5, 3, 7);
            if (bosses[0].slots[9] == 11) {
              ActorMover.spawnPickup(bullets, 0, 0, bosses[0].pixelX() + bosses[0].hitX / 2, bosses[0].pixelY(), 0, 0, 1, 48, 7, 9, 0, 5, 0, 0,
                  5);
              return;
            }
            break;
          }
          bosses[0].slots[19]++;
          return;
        case 7:
          // Each hunter helper gets the slots[9] value at which its phase begins: 0, 30 and 45
          // here, and 30, 70 and 90 in action 9.
          if (bosses[0].slots[9] <= 30) {
            bossRoar(bosses, 0);
            return;
          }
          bosses[0].slots[19]++;
          return;
        case 8:
          if (bosses[0].slots[9] <= 30) {
            bossRoar(bosses, 0);
            return;
          }
          if (bosses[0].slots[9] <= 45) {
            bossWaitTrigger(bosses, 30);
            return;
          }
          if (bosses[0].slots[9] <= 80) {
            bossDescend(bosses, 45);
            return;
          }
          bosses[0].slots[19]++;
          return;
        case 9:
          // Combined sequence in the order wind-up, shot from x mapSize[0], idle, centre shot at
          // frame 61, attack, then chase until frame 140.
          if (bosses[0].slots[9] <= 10) {
            setAnimation(bosses, 0, 5, 1, 4);
            return;
          }
          if (bosses[0].slots[9] <= 30) {
            setAnimation(bosses, 0, 5, 1, 5);
            if (bosses[0].slots[9] == 12) {
              ActorMover.spawnPickup(bullets, MapLoader.mapSize[0], 0, 0, players[0].pixelY(), players[0].hitX / 2, 0, 2, 24, 14, 8, 0, 5, 0, 0, 5);
              return;
            }
            break;
          }
          if (bosses[0].slots[9] <= 50) {
            bossRoar(bosses, 30);
            return;
          }
          if (bosses[0].slots[9] <= 70) {
            setAnimation(bosses, 0, 5, 3, 7);
            if (bosses[0].slots[9] == 61) {
              ActorMover.spawnPickup(bullets, 0, 0, bosses[0].pixelX(), bosses[0].pixelY(), bosses[0].hitX / 2, 0, 1, 48, 7, 9, 0, 5, 0, 0, 5);
              return;
            }
            break;
          }
          if (bosses[0].slots[9] <= 90) {
            bossWaitTrigger(bosses, 70);
            return;
          }
          if (bosses[0].slots[9] <= 140) {
            bossDescend(bosses, 90);
            return;
          }
          bosses[0].slots[19]++;
          break;
        default:
          break;
        }
        return;
      }
      // Variant 1 cases use the same counter rules but different poses, distances and damage.
      if (bosses[0].pixelBufA == 1) {
        switch (bosses[0].slots[24]) {
        case 0:
          if (bosses[0].slots[9] < 20) {
            if (bosses[0].slots[9] == 5) {
              drawMenu();
              for (int i = 0; i < bosses[0].hitX / 24 / 2; i++) {
                ActorMover.spawnPickup(bullets, 0, 0, bosses[0].pixelX() + (i * 24 << 1), bosses[0].pixelY(), 12, 0, 0, 48, 5, 0, 0, 5,
                    0, 0, 7);
              }
            }
            setAnimation(bosses, 0, 5, 7, 5);
            return;
          }
          bosses[0].mode = -1;
          for (int i = 0; i < missions.length; i++) {
            if (missions[i].rarity != -1 && !missions[i].dirty && missions[i].cost == 1 && missions[i].progress[0] >= 9) {
              missions[i].progress[1]++;
            }
          }
          return;
        case 1:
          setAnimation(bosses, 0, 5, 0, 5);
          return;
        case 2:
          // The shorter variant 1 rise lasts 19 frames, with a hazard every 5th frame that deals
          // (frameW << 2) / 3, which is 80 for a frameW of 60.
          if (bosses[0].slots[9] < 20) {
            if (frameCount % 5 == 0) {
              for (int i = 0; i < projectiles.length; i++) {
                if (projectiles[i].mode == -1) {
                  projectiles[i].setup(6, bosses[0].pixelX() + GameUtil.randomUpTo(frameCount, bosses[0].hitX), bosses[0].pixelY() - 100, 1, 0, 5, 0,
                      (bosses[0].frameW << 2) / 3);
                  break;
                }
              }
            }
            setAnimation(bosses, 0, 5, 1, 3);
            scrollOffset += 8;
            if (players[0].slots[15] == 0) {
              players[0].offsetY -= 8;
            }
            // Active effect sprites move up 12 pixels per frame; any that reach the top edge are
            // moved to tile row mapSize[1] with a zero offset.
            for (int i = 0; i < hazards.length; i++) {
              if (hazards[i].mode != -1) {
                hazards[i].offsetY -= 12;
                hazards[i].snapToGrid((byte)24, (byte)24);
                if (hazards[i].pixelY() <= 0) {
                  hazards[i].tileY = (short)MapLoader.mapSize[1];
                  hazards[i].offsetY = 0;
                }
              }
            }
            if (GameUtil.rectsIntersect(bosses[0].pixelX(), bosses[0].pixelY() - bosses[0].hitHeight, bosses[0].hitWidth, bosses[0].hitHeight, players[0].pixelX(),
                players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              players[0].offsetY += 20;
              renderer.performAttack(actorGroupsA, players[0], players[0].pixelBufB, enemies, bosses[0].frameW, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
            }
            players[0].snapToGrid((byte)24, (byte)24);
            if (scrollOffset / backgroundImage.getHeight() > 0) {
              scrollOffset %= backgroundImage.getHeight();
              return;
            }
            break;
          }
          bosses[0].slots[19]++;
          return;
        case 3:
          // Pose for 50 frames, then rise 8 pixels for 24 frames (192 pixels) with phase4 held at
          // 0.
          if (bosses[0].slots[9] <= 50) {
            setAnimation(bosses, 0, 5, 0, 4);
            return;
          }
          if (bosses[0].slots[9] <= 74) {
            bosses[0].phase4 = 0;
            setAnimation(bosses, 0, 5, 1, 3);
            bosses[0].offsetY -= 8;
            return;
          }
          bosses[0].slots[24] = 1;
          bosses[0].slots[19]++;
          bosses[0].slots[9] = 0;
          return;
        case 4:
          // Descends 8 pixels per frame for 18 frames, then holds a pose until frame 50.
          if (bosses[0].slots[9] <= 18) {
            setAnimation(bosses, 0, 5, 1, 3);
            bosses[0].offsetY += 8;
            bosses[0].moveDelta[1] = 8;
            return;
          }
          if (bosses[0].slots[9] <= 50) {
            setAnimation(bosses, 0, 5, 3, 0);
            return;
          }
          bosses[0].slots[24] = 1;
          bosses[0].slots[19]++;
          bosses[0].slots[9] = 0;
          chargeFlag = 0;
          setPlayerPosition(players[0].pixelX(), players[0].pixelY(), 4, 0, 60);
          return;
        case 5:
          // Slam: 8 frames dropping 24 pixels each (192 pixels), and a player it overlaps is
          // pushed 24 along with it. Frames 46 to 64 of the later steps rise 8 pixels for 24
          // frames, which is the same 192 pixels.
          if (bosses[0].slots[9] <= 8) {
            setAnimation(bosses, 0, 5, 1, 7);
            bosses[0].offsetY += 24;
            if (GameUtil.rectsIntersect(bosses[0].pixelX(), bosses[0].pixelY() - bosses[0].hitHeight, bosses[0].hitWidth, bosses[0].hitHeight, players[0].pixelX(),
                players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              players[0].offsetY += 24;
              renderer.performAttack(actorGroupsA, players[0], players[0].pixelBufB, enemies, bosses[0].frameW, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
            }
            players[0].snapToGrid((byte)24, (byte)24);
            return;
          }
          if (bosses[0].slots[9] <= 40) {
            setAnimation(bosses, 0, 5, 3, 1);
            // From frame 23 the swipe hits an 88 by 68 area starting 76 pixels right of the boss,
            // for (frameW << 2) / 3 damage.
            if (bosses[0].slots[9] >= 23 && GameUtil.rectsIntersect(bosses[0].pixelX() + 76, bosses[0].pixelY(), 88, 68, players[0].pixelX(),
                players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              renderer.performAttack(actorGroupsA, players[0], players[0].pixelBufB, enemies, (bosses[0].frameW << 2) / 3, (byte)4, -1,
                  players[0].pixelX(), players[0].pixelY());
              return;
            }
            break;
          }
          if (bosses[0].slots[9] <= 64) {
            setAnimation(bosses, 0, 5, 1, 3);
            bosses[0].offsetY -= 8;
            return;
          }
          bosses[0].slots[19]++;
          return;
        case 6:
          // Same 192-pixel drop as action 5, with frameW - 50 as the contact amount.
          if (bosses[0].slots[9] <= 8) {
            setAnimation(bosses, 0, 5, 1, 7);
            bosses[0].offsetY += 24;
            if (GameUtil.rectsIntersect(bosses[0].pixelX(), bosses[0].pixelY() - bosses[0].hitHeight, bosses[0].hitWidth, bosses[0].hitHeight, players[0].pixelX(),
                players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              players[0].offsetY += 24;
              renderer.performAttack(actorGroupsA, players[0], players[0].pixelBufB, enemies, bosses[0].frameW - 50, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
            }
            players[0].snapToGrid((byte)24, (byte)24);
            return;
          }
          if (bosses[0].slots[9] <= 30) {
            setAnimation(bosses, 0, 5, 7, 2);
            // showResult(1) fires at frame 25. A 1 in triggerFlags[4] is consumed and
            // turns this into action 3, whose 24 frames of 8-pixel rise undo the drop.
            if (bosses[0].slots[9] == 25) {
              showResult(1);
            }
            if (triggerFlags[4] == 1) {
              triggerFlags[4] = -1;
              bosses[0].slots[19]++;
              bosses[0].slots[24] = 3;
              bosses[0].slots[9] = 0;
              return;
            }
            break;
          }
          if (bosses[0].slots[9] <= 45) {
            setAnimation(bosses, 0, 5, 7, 6);
            if (bosses[0].slots[9] == 40) {
              // A single attack at frame 40 for frameW * 3 / 2, which is 90 for a frameW of 60; it
              // needs no overlap.
              renderer.performAttack(actorGroupsA, players[0], players[0].pixelBufB, enemies, bosses[0].frameW * 3 / 2, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
              return;
            }
            break;
          }
          if (bosses[0].slots[9] <= 69) {
            setAnimation(bosses, 0, 5, 1, 3);
            bosses[0].offsetY -= 8;
            return;
          }
          bosses[0].slots[19]++;
          return;
        case 7:
          if (bosses[0].slots[9] <= 30) {
            setAnimation(bosses, 0, 5, 7, 0);
            // The side is chosen by camera x plus 120 against half the map width in pixels. With
            // mapSize[0] of 20, half is 240, so a camera x of 130 gives 250 and a start from the
            // rightmost column at 456. No projectile spawns when spawnPoint[3] is above 4.
            if (bosses[0].slots[9] == 10 && spawnPoint[3] <= 4) {
              if (attributeMap[0][0] + 120 >= MapLoader.mapSize[0] * 12) {
                sweepX = (MapLoader.mapSize[0] - 1) * 24;
                sweepY = players[0].pixelY() + 24;
                sweepDir = 2;
              } else {
                sweepX = 0;
                sweepY = players[0].pixelY() + 24;
                sweepDir = 3;
              }
              ActorMover.spawnPickup(bullets, 0, 0, sweepX, sweepY, 12, 0, 0, 12, 0, sweepDir, 0, 0, 0, 0, 28);
            }
            // From frame 20 the player is hit while pixelY + 24 lies strictly between sweepY - 48
            // and sweepY + 12, and targetIndex becomes 10.
            if (bosses[0].slots[9] >= 20 && players[0].pixelY() + 24 > sweepY - 48 && players[0].pixelY() + 24 < sweepY + 12) {
              renderer.performAttack(actorGroupsA, players[0], players[0].pixelBufB, enemies, (bosses[0].frameW << 2) / 3, (byte)4, -1,
                  players[0].pixelX(), players[0].pixelY());
              players[0].targetIndex = 10;
              return;
            }
            break;
          }
          bosses[0].slots[19]++;
          return;
        case 8:
          if (bosses[0].slots[9] <= 30) {
            setAnimation(bosses, 0, 5, 3, 0);
            // For 30 frames a hazard falls every 3rd frame, in the first free slot.
            if (frameCount % 3 == 0) {
              for (int i = 0; i < projectiles.length; i++) {
                if (projectiles[i].mode == -1) {
                  projectiles[i].setup(6, bosses[0].pixelX() + GameUtil.randomUpTo(frameCount, bosses[0].hitX), bosses[0].pixelY() - 100, 1, 0, 5, 0,
                      bosses[0].frameW - 50);
                  break;
                }
              }
            }
            break;
          }
          bosses[0].slots[19]++;
          return;
        case 9:
          if (bosses[0].slots[9] <= 50) {
            setAnimation(bosses, 0, 5, 3, 1);
            if (bosses[0].slots[9] >= 15 && bosses[0].slots[9] >= 35 && GameUtil.rectsIntersect(bosses[0].pixelX() + 76,
                bosses[0].pixelY(), 88, 68, players[0].pixelX(), players[0].pixelY() - players[0].hitHeight, players[0].hitWidth, players[0].hitHeight)) {
              renderer.performAttack(actorGroupsA, players[0], players[0].pixelBufB, enemies, bosses[0].frameW * 3 / 2, (byte)4, -1, players[0].pixelX(),
                  players[0].pixelY());
            }
            // From frame 25, every 3rd frame drops a shot at a random point in a 48-pixel box
            // whose top-left is 24 pixels left of the player. The y roll is seeded with
            // frameCount + 1 so it differs from the x roll.
            if (bosses[0].slots[9] >= 25 && frameCount % 3 == 0) {
              ActorMover.spawnPickup(bullets, 0, 0, players[0].pixelX() - 24 + GameUtil.randomUpTo(frameCount, 48),
                  players[0].pixelY() + 24 - 24 + GameUtil.randomUpTo(frameCount + 1, 48), 0, 0, 0, 48, 0, 8, 0, 5, 0, 0, 5);
              return;
            }
            break;
          }
          bosses[0].slots[19]++;
          break;
        default:
          break;
        }
        return;
      }
      if (bosses[0].pixelBufA == 2) {
        switch (bosses[0].slots[24]) {
        case 0:
          // Variant 2 death holds the pose for 19 frames and spawns nothing before the same
          // mission update.
          if (bosses[0].slots[9] < 20) {
            setAnimation(bosses, 0, 5, 7, 0);
            return;
          }
          bosses[0].mode = -1;
          for (int i = 0; i < missions.length; i++) {
            if (missions[i].rarity != -1 && !missions[i].dirty && missions[i].cost == 1 && missions[i].progress[0] >= 9) {
              missions[i].progress[1]++;
            }
          }
          return;
        case 1:
          setAnimation(bosses, 0, 5, 0, 0);
          return;
        // Selection never produces action 2 for variant 2, because codes below 5 are promoted to
        // 5.
        case 2:
          return;
        case 3:
          setAnimation(bosses, 0, 5, 0, 5);
          return;
        case 4:
          if (bosses[0].slots[9] <= 10) {
            setAnimation(bosses, 0, 5, 7, 8);
            return;
          }
          if (bosses[0].slots[9] <= 30) {
            setAnimation(bosses, 0, 5, 7, 3);
            return;
          }
          bosses[0].slots[24] = 1;
          bosses[0].slots[19]++;
          bosses[0].slots[9] = 0;
          chargeFlag = 0;
          setPlayerPosition(players[0].pixelX(), players[0].pixelY(), 4, 0, 60);
          return;
        case 5:
          // slots[15] counts summon waves. Once 9 have been made, atlasX becomes -1 and the next
          // selection starts death.
          if (bosses[0].slots[15] >= 9) {
            bosses[0].atlasX = -1;
          }
          if (bosses[0].slots[9] <= 100) {
            setAnimation(bosses, 0, 5, 0, 6);
            return;
          }
          // Actions 5 to 8 chain by incrementing slots[24] without touching slots[19], so no idle
          // frames come between them.
          bosses[0].slots[24]++;
          bosses[0].slots[9] = 0;
          return;
        case 6:
          if (bosses[0].slots[9] <= 20) {
            setAnimation(bosses, 0, 5, 7, 2);
            if (bosses[0].slots[9] == 15) {
              // Tile positions at which minions are summoned
              int[][] minionTiles = { { 3, 5 }, { 16, 5 }, { 3, 13 }, { 16, 13 }, { 10, 15 } };
              // Each tile takes the first free minion slot and marks it with a projectile carrying
              // the slot index. Tiles with no free slot are skipped, and slots[15] goes up once
              // per wave.
              for (int i = 0; i < minionTiles.length; i++) {
                for (int j = 0; j < effects.length; j++) {
                  if (effects[j].mode == -1) {
                    effects[j].spawn(bosses[0].slots[15], minionTiles[i][0], minionTiles[i][1], 2, -2);
                    ActorMover.spawnPickup(bullets, 0, 0, effects[j].pixelX(), effects[j].pixelY(), 12, 0, 0, 12, 0, 14, 0, 3, j,
                        0, 21);
                    break;
                  }
                }
              }
              bosses[0].slots[15]++;
              return;
            }
            break;
          }
          bosses[0].slots[24]++;
          bosses[0].slots[9] = 0;
          return;
        case 7:
          // Holds for 30 frames; the selection step keeps the count at 21 while minions live, so
          // this waits for them.
          if (bosses[0].slots[9] <= 30) {
            setAnimation(bosses, 0, 5, 7, 1);
            return;
          }
          bosses[0].slots[24]++;
          bosses[0].slots[9] = 0;
          return;
        case 8:
          if (bosses[0].slots[9] <= 20) {
            setAnimation(bosses, 0, 5, 7, 7);
            return;
          }
          // After 20 frames the loop returns to action 5 with a fresh counter.
          bosses[0].slots[24] = 5;
          bosses[0].slots[9] = 0;
          break;
        default:
          break;
        }
      }
    }
  }
}
