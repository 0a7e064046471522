/*
 * Turns one frame of key input into game actions, chosen by the state number held in state[0].
 * Input is ignored whenever state[0] and state[1] differ, so writing a new value into state[1]
 * blocks further keys until state[0] matches it again. On menu-like states, the dialog whose index
 * sits on top of eventQueue receives setAction codes built from key masks or from directions
 * reported by the KeyState in audio. In state 0 the same keys instead steer and arm the first
 * player, spend atlasW on skills or open the small map. Cursor fields such as selectedSlot,
 * confirmIndex, currentIndex2 and mapCursor are left for the rest of the class to read.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Extends GameData, whose itemPrices table sizes the item quantity limit. The canvas passes
 * itself to UiManager.forCanvas when loading the small map.
 */
public final class GameCanvas extends GameData implements unnamed.EventHandler
{
	private int weaponEffectState = 0;

	// Handles one frame of key input: depending on the current state it moves dialog cursors,
	// picks actions, fires the player's weapons or opens the small map.
	private void handleInput(int[] gameKey)
	{
		// A pending change in state[1] makes every key a no-op until state[0] catches up.
		if (this.state[0] != this.state[1])
			return;

		int num = (Integer)this.eventQueue.peek();

		if (this.state[0] == 0)
		{
			if (this.fadeCounter < 5)
				return;
			if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
			{
				this.dialogs[num].setAction(32);
				return;
			}
			else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
			{
				this.dialogs[num].setAction(64);
				return;
			}
			else if ((gameKey[0] & KeyState.bitMasks[14]) != 0 && (MapLoader.seed < 48 || MapLoader.seed > 53))
			{
				if (this.effectCue == 0)
				{
					this.audio.setState((byte) 0);
					// Setting only state[1] makes the guard above swallow input until state[0]
					// also becomes 37.
					this.state[1] = 37;
					this.dialogs[37] = unnamed.UiManager.forCanvas(this).loadWidget("/small_map.uid");
					this.eventQueue.push(new Integer(37));
					byte i = 0x0;
					try {
						// Loads images 0.png to 13.png in order. An IOException ends the loop, so
						// later entries keep whatever they held before.
						for (i = 0x0; i < cachedImages.length; i += 0x1) {
							cachedImages[i] = Image.createImage("/small_map/" + i + ".png");
						}
					} catch (IOException ioexception) {
						ioexception.printStackTrace();
					}
					this.mapCursor[0] = MapLoader.seed;
					// centre the small map view on the current map's rectangle, scaled by 20/24
					this.clipRect[0] = (mapLinks[this.mapCursor[0]][5] * 20 / 24 + (mapLinks[this.mapCursor[0]][7] * 20 / 24) / 2) - (this.clipRect[2] / 2);
					// The same centring on the y axis uses columns 6 and 8. A y of 120 and height
					// 96 gives 100 + 80 / 2 - 120 = 20.
					this.clipRect[1] = (mapLinks[this.mapCursor[0]][6] * 20 / 24 + mapLinks[this.mapCursor[0]][8] * 20 / 24 / 2) - (this.clipRect[3] / 2);
					return;
				}
			}
			else if ((gameKey[0] & KeyState.bitMasks[15]) == 0)
			{
				// pendingDir is cleared every frame in which that key mask is up, and is set again
				// only when the weapon timer fires.
				players[0].pendingDir = -1;
				// Acting requires all of these: effectCue not 1, hurtTimer at or below 0, cooldown
				// expired, slots[15] clear and freezeTimer not positive. Failing any one skips both
				// firing and movement.
				if ((effectCue != 1) && (players[0].hurtTimer <= 0) && (cooldown <= 0) && (players[0].slots[15] == 0) && (players[0].freezeTimer <= 0))
				{
					int for_a,
					d,
					delta;
					if (MapLoader.counter == 1)
					{
						// With counter 1 the weapon fires only on timer values 1, 6, 11 and so on.
						// A held key therefore triggers on every fifth count instead of on every
						// positive value.
						for_a = (audio.timers[5] < 0x7fffffff && audio.timers[5] > 0 && (audio.timers[5] % 5 == 1)) ? 4 : -1;
						if ((byte)for_a != -1)
						{
							players[0].pendingDir = 1;
						}
					}
					else
					{
						for_a = (audio.timers[5] > 0) ? 4 : -1;
						if ((byte)for_a != -1)
						{
							players[0].pendingDir = 1;
							// Spawns the extra effect once: setting weaponEffectState to 2 makes
							// this test fail on the following frames.
							if (weaponEffectState == 1 && spawnPoint[2] >= 9 && players[0].phase != 0)
							{
								short[][] effectOffsets = new short[][]{
									new short[]{6, -84, -11, 3, -60, -36, 60, -36},
									new short[]{6, -83, -11, 2, -59, -38, 59, -38},
									new short[]{6, -84, -11, 3, -48, -40, 48, -40},
									new short[]{6, -73, -11, -3, -48, -39, 48, -39}
								};
								// Row spawnPoint[2] - 9 and the pair at pixelBufB * 2 give the
								// offset. For example, spawnPoint[2] 10 with pixelBufB 2 reads -59
								// and -38, passed as -47 and -14 after adding 12 and 24.
								ActorMover.spawnPickup(bullets, 0, 0, players[0].pixelX(), players[0].pixelY(), effectOffsets[spawnPoint[2] - 9][players[0].pixelBufB << 1] + 12, effectOffsets[spawnPoint[2] - 9][(players[0].pixelBufB << 1) + 1] + 24, 0, 12, 0, 50 + players[0].pixelBufB, 0, 0, 0, 0, 7);
								weaponEffectState = 2;
							}
						}
						else if (((gameKey[0] & KeyState.bitMasks[23]) != 0))
						{
							// Costs by [spawnPoint[3]][bonus2[3]]. Rows 5..9 repeat rows
							// 0..4, so spawnPoint[3] 2 with bonus2[3] 3 costs 150 in either
							// half.
							short[][] for_d = new short[][]{
								new short[]{60,  70 },
								new short[]{80,  90,   100},
								new short[]{120, 130,  140,   150},
								new short[]{170, 190,  210,   230,  250},
								new short[]{300, 300,  300,   300,  300,  300},
								new short[]{60,  70 },
								new short[]{80,  90,   100},
								new short[]{120, 130,  140,   150},
								new short[]{170, 190,  210,   230,  250},
								new short[]{300, 300,  300,   300,  300,  300}
							};
							// atlasW must be strictly greater than the cost, so an exact balance
							// is not enough.
							if (this.players[0].atlasW > for_d[spawnPoint[3]][bonus2[3]])
							{
								int for_c = 0;
								// This branch sets slots[15], which blocks the acting test above
								// and the movement step below until it is cleared.
								if (( spawnPoint[3] <= 4) && ( spawnPoint[3] >= 0))
								{
									this.players[0].targetIndex = 30;
									this.players[0].slots[15] = 1;
									ActorMover.spawnPickup(bullets, 0, 0, this.players[0].pixelX(), this.players[0].pixelY() + 24, 12, 0, 0, 12, 0, this.players[0].pixelBufB, 0, 0, 0, 0, 28);
									for_c = 1;
								}
								else if (( spawnPoint[3] > 4) && ( drops == null))
								{
									for_c = 1;
									// Chaser count: 2 for kind 5, 4 for kinds 6 or 7, and 6 for
									// any higher kind.
									d = ( spawnPoint[3] == 5) ? 2 : (( spawnPoint[3] == 6) || ( spawnPoint[3] == 7)) ? 4 : 6;
									drops = new Chaser[d];
									for ( delta = 0; delta < drops.length; delta++)
									{
										// Each Chaser starts at the player's centre shifted by its
										// own shapePoints pair for the facing pixelBufB. It
										// aims from that centre.
										drops[ delta] = new Chaser((this.players[0].pixelX() + (this.players[0].hitX >> 1)) + Chaser.shapePoints[this.players[0].pixelBufB][delta << 1], (this.players[0].pixelY() - (this.players[0].hitY >> 1)) + Chaser.shapePoints[this.players[0].pixelBufB][(delta << 1) + 1], (this.players[0].pixelX() + (this.players[0].hitX >> 1)), (this.players[0].pixelY() - (this.players[0].hitY >> 1)), this.players[0].pixelBufB);
										drops[ delta].chooseTarget(this.effects, 3, this.attributeMap);
									}
									// Boss targets are tried only when the first Chaser found no
									// cannon target.
									if ((drops[0].targetIndex2 == -1) && ( bosses != null))
									{
										for (delta = 0; delta < drops.length; delta++)
											drops[delta].chooseTarget(bosses, 5, this.attributeMap);
									}
									// With no target at all the Chasers are dropped and for_c
									// stays 0, so no atlasW is spent.
									if (drops[0].targetIndex2 == -1)
									{
										for_c = 0;
										drops = null;
									}
									// Allies are reset to mode -1 whenever this branch runs, even
									// when no target was found.
									if (indicators != null)
									{
										for (delta = 0; delta < indicators.length; delta++)
											indicators[delta].mode = -1;
									}
								}
								if (for_c != 0)
								{
									this.players[0].atlasW -= for_d[ spawnPoint[3]][bonus2[3]];
								}
							}
						}
					}
					// Movement runs after the weapon checks in the same frame. slots[8] is set to
					// 100 and the facing is taken from the mod-five direction.
					if (this.players[0].slots[15] == 0 && this.audio.findMinTimerModFive() != -1)
					{
						this.players[0].slots[8] = 100;
						this.players[0].direction = this.audio.findMinTimerModFive();
						return;
					}
				}
			}
		}
		else
		{
			if (this.state[0] == 4)
			{
				return;
			}
			// Either of the two confirm masks marks inputState[1] and sends no dialog action.
			if (this.state[0] == 5)
			{
				if ((gameKey[0] & KeyState.bitMasks[5]) != 0
					||(gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.inputState[1] = 1;
					return;
				}
			}
			else if ( state[0] == 34)
			{
				// State 34 sends 64 if any of masks 14, 7 or 6 is down, otherwise -1.
				if ((gameKey[0] & KeyState.bitMasks[14]) == 0
					&& (gameKey[0] & KeyState.bitMasks[7]) == 0
					&& (gameKey[0] & KeyState.bitMasks[6]) == 0)
				{
					this.dialogs[num].setAction(-1);
					return;
				}
				this.dialogs[num].setAction(64);
				return;
			}
			else if (( state[0] == 6)||( state[0] == 8))
			{
			}
			else if (( state[0] == 1)||( state[0] == 2)||( state[0] == 39))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[num].setAction(16);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
					return;
				}
				else
				{
					if (this.audio.findMinTimer() != -1)
					{
						// Directions become single-bit actions, so direction 2 sends 4 and
						// direction 3 sends 8.
						this.dialogs[num].setAction(1 << this.audio.findMinTimer());
					}
					else
					{
						this.dialogs[num].setAction(-1);
					}
					return;
				}
			}
			else if (( state[0] == 36)||( state[0] == 31)||( state[0] == 27)||( state[0] == 11)||( state[0] == 15)||( state[0] == 44))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[num].setAction(16);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
					return;
				}
				else if (this.audio.findMinTimer() == 2
					||this.audio.findMinTimer() == 3)
				{
					this.dialogs[num].setAction(1 << this.audio.findMinTimer());
				}
				else
				{
					this.dialogs[num].setAction(-1);
				}
				return;
			}
			else if ( state[0] == 10)
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[num].setAction(16);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
					return;
				}
				else if (this.audio.findMinTimer() == 2
					||this.audio.findMinTimer() == 3)
				{
					this.dialogs[num].setAction(1 << this.audio.findMinTimer());
				}
				else
				{
					this.dialogs[num].setAction(-1);
				}
				return;
			}
			else if ( state[0] == 18)
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[num].setAction(32);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
					return;
				}
				else if (this.audio.findMinTimer() == -1)
				{
					this.dialogs[num].setAction(-1);
					return;
				}
				// The dialog gets the direction first, then currentIndex2 is stepped within 0..5 for
				// directions 2 and 3.
				this.dialogs[num].setAction(1 << this.audio.findMinTimer());
				if (this.audio.findMinTimer() == 2)
				{
					if (this.currentIndex2 != 0)
					{
						this.currentIndex2--;
						return;
					}
				}
				else if (this.audio.findMinTimer() == 3 && this.currentIndex2 != 5)
				{
					this.currentIndex2++;
					return;
				}
			}
			else if ( state[0] == 19)
			{
				if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
					return;
				}
				if (this.audio.findMinTimer() == -1)
				{
					this.dialogs[num].setAction(-1);
					return;
				}
				System.out.println("gamekey.getDirectionOnce()=" + this.audio.findMinTimer());
				// Only directions 0 and 1 are recorded and forwarded here; other directions send
				// nothing.
				if (this.audio.findMinTimer() == 0)
				{
					this.directionState[1] = 0;
					this.dialogs[num].setAction(1 << this.audio.findMinTimer());
					return;
				}
				if (this.audio.findMinTimer() == 1)
				{
					this.directionState[1] = 1;
					this.dialogs[num].setAction(1 << this.audio.findMinTimer());
					return;
				}
			}
			else if (( state[0] == 13)||( state[0] == 14))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[num].setAction(32);
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
				}
				else
				{
					this.dialogs[num].setAction(-1);
				}
				// There is no return after the action above, so the same frame can also wrap
				// selectedSlot through 0, 1 and 2.
				if (this.audio.findMinTimer() == 0)
				{
					if (this.selectedSlot == 0)
					{
						this.selectedSlot = 2;
					}
					else
					{
						this.selectedSlot--;
					}
				}
				else if (this.audio.findMinTimer() == 1)
				{
					if (this.selectedSlot == 2)
					{
						this.selectedSlot = 0;
					}
					else
					{
						this.selectedSlot++;
					}
				}
			}
			else if (( state[0] == 16))
			{
			}
			else if (( state[0] == 17))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0
					||(gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
					return;
				}
				else if (this.audio.findMinTimer() != -1)
				{
					this.dialogs[num].setAction(1 << this.audio.findMinTimer());
					return;
				}
				else
				{
					this.dialogs[num].setAction(-1);
				}
			}
			else if (( state[0] == 20))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[num].setAction(16);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[14]) != 0)
				{
					// each item row holds 5 bytes; the second one is the item id
					this.currentItem = layoutTable[this.dialogs[num].cursor][this.selectedSlot * 5 + 1];
					this.activeType = this.dialogs[num].cursor;
					this.showEquipDetail(this.cities[this.dialogs[num].cursor], (byte) 20);
					return;
				}
				else if (this.audio.findMinTimer() == -1)
				{
					this.dialogs[num].setAction(-1);
					return;
				}
				// Directions 0 and 1 only flag dirty2 and are not passed to the dialog.
				this.dirty2 = true;
				if (this.audio.findMinTimer() != 0 && this.audio.findMinTimer() != 1)
				{
					this.dialogs[num].setAction(1 << this.audio.findMinTimer());
					return;
				}
			}
			else if (( state[0] == 21))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[num].setAction(16);
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
				}
				else if (this.audio.findMinTimer() != -1)
				{
					this.dialogs[num].setAction(1 << this.audio.findMinTimer());
				}
				else
				{
					this.dialogs[num].setAction(-1);
				}
				if ((gameKey[0] & KeyState.bitMasks[14]) != 0)
				{
					return;
				}
			}
			else if (( state[0] == 22))
			{
				// Here the mask 14 key sends action 32, unlike neighbouring states that use mask
				// 6.
				if ((gameKey[0] & KeyState.bitMasks[14]) != 0)
				{
					this.dialogs[num].setAction(32);
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
				}
				else if (this.audio.findMinTimer() != -1)
				{
					this.dialogs[num].setAction(1 << this.audio.findMinTimer());
				}
				else
				{
					this.dialogs[num].setAction(-1);
				}
			}
			else if (( state[0] == 23)
				||( state[0] == 25)
				||( state[0] == 38))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[num].setAction(32);
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
				}
				else
				{
					this.dialogs[num].setAction(-1);
				}
				// With currentSlots null the cursor does not move, but the action above is still
				// sent.
				if (this.currentSlots != null)
				{
					if (this.audio.findMinTimer() == 0)
					{
						this.dirty2 = true;
						if (this.selectedSlot == 0)
						{
							this.selectedSlot = this.currentSlots.length - 1;
						}
						else
						{
							this.selectedSlot--;
						}
						return;
					}
					else if (this.audio.findMinTimer() == 1)
					{
						this.dirty2 = true;
						if (this.selectedSlot == this.currentSlots.length - 1)
						{
							this.selectedSlot = 0;
						}
						else
						{
							this.selectedSlot++;
						}
						return;
					}
				}
			}
			else if (( state[0] == 33)
				||( state[0] == 43))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[num].setAction(16);
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
				}
				else if (this.audio.findMinTimer() == 2
						|| this.audio.findMinTimer() == 3)
				{
					this.dialogs[num].setAction(1 << this.audio.findMinTimer());
				}
				else
				{
					this.dialogs[num].setAction(-1);
				}
				// The limit comes from points in state 43 and from equipLevels in state 33. With
				// points 500 and divisor 20 the base is 25, and if 80 are already held the limit
				// becomes 99 - 80 = 19.
				int maxActionSlotInt;
				if (( state[0] == 43))
				{
					// at most 99 of an item, less what is already held in its slot
					int idx;
					if ((idx = findSlot(currentSlots[selectedSlot])) == -1)
						maxActionSlotInt = ((players[0].points / (GameData.itemPrices[currentSlots[selectedSlot]]))) > 99 ? 99 : ((players[0].points / (GameData.itemPrices[currentSlots[selectedSlot]])));
					else
						maxActionSlotInt = ((players[0].points / (GameData.itemPrices[currentSlots[selectedSlot]]))) > (99 - ((damageCounts[(idx << 1) + 1]))) ? (99 - ((damageCounts[(idx << 1) + 1]))) : ((players[0].points / (GameData.itemPrices[currentSlots[selectedSlot]])));
				}
				else
				{
					maxActionSlotInt = equipLevels[selectedSlot];
				}
				// Direction 1 counts down and direction 0 counts up, both wrapping. With a limit
				// of 19, confirmIndex 0 steps to 19.
				if (this.audio.findMinTimer() == 1)
				{
					if (this.confirmIndex == 0)
					{
						this.confirmIndex = maxActionSlotInt;
					}
					else
					{
						this.confirmIndex--;
					}
				}
				else if (this.audio.findMinTimer() == 0)
				{
					if (this.confirmIndex == maxActionSlotInt)
					{
						this.confirmIndex = 0;
					}
					else
					{
						this.confirmIndex++;
					}
				}
			}
			else if (( state[0] == 24))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[num].setAction(16);
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
				}
				else if ((gameKey[0] & KeyState.bitMasks[14]) != 0)
				{
					this.currentItem = patternTable[this.dialogs[num].cursor][this.selectedSlot];
					this.activeType = this.dialogs[num].cursor;
					this.showEquipDetail(this.cities[this.dialogs[num].cursor], (byte) 24);
				}
				else if (this.audio.findMinTimer() == 2
						|| this.audio.findMinTimer() == 3)
				{
					this.dirty2 = true;
					this.dialogs[num].setAction(1 << this.audio.findMinTimer());
					// Changing the page with direction 2 or 3 resets the cursor, so the row length
					// of the new daojuIndex cannot be exceeded.
					this.selectedSlot = 0;
				}
				else
				{
					this.dialogs[num].setAction(-1);
				}
				if (this.audio.findMinTimer() == 0)
				{
					this.dirty2 = true;
					if (this.selectedSlot == 0)
					{
						this.selectedSlot = (patternTable[this.dialogs[num].cursor].length - 1);
					}
					else
					{
						this.selectedSlot--;
					}
				}
				else if (this.audio.findMinTimer() == 1)
				{
					this.dirty2 = true;
					if (this.selectedSlot == patternTable[this.dialogs[num].cursor].length - 1)
					{
						this.selectedSlot = 0;
					}
					else
					{
						this.selectedSlot++;
					}
				}
			}
			else if (( state[0] == 28)
				||( state[0] == 26))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[num].setAction(16);
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
				}
				else if ((gameKey[0] & KeyState.bitMasks[14]) != 0)
				{
					this.currentItem = layoutRows[this.dialogs[num].cursor][this.selectedSlot];
					this.activeType = this.dialogs[num].cursor;
					// Passes the current state number through, so the detail view receives 26 or
					// 28.
					this.showEquipDetail(this.cities[this.dialogs[num].cursor], state[0]);
				}
				else if (this.audio.findMinTimer() == 2
						|| this.audio.findMinTimer() == 3)
				{
					this.dirty2 = true;
					this.dialogs[num].setAction(1 << this.audio.findMinTimer());
					this.selectedSlot = 0;
				}
				else
				{
					this.dialogs[num].setAction(-1);
				}
				if (this.audio.findMinTimer() == 0)
				{
					this.dirty2 = true;
					if (this.selectedSlot == 0)
					{
						this.selectedSlot = (layoutRows[this.dialogs[num].cursor].length - 1);
					}
					else
					{
						this.selectedSlot--;
					}
				}
				else if (this.audio.findMinTimer() == 1)
				{
					this.dirty2 = true;
					if (this.selectedSlot == layoutRows[this.dialogs[num].cursor].length - 1)
					{
						this.selectedSlot = 0;
					}
					else
					{
						this.selectedSlot++;
					}
				}
			}
			else if (( state[0] == 29))
			{
				if (this.phaseStep == this.phaseStepsTotal
					&& (gameKey[0] & KeyState.bitMasks[14]) != 0
				)
				{
					// Returning to state 0 goes through state[1], so input stays blocked until
					// state[0] follows.
					this.state[1] = 0;
					this.finished = (byte) 1;
					return;
				}
			}
			else if (( state[0] == 30))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0
					||(gameKey[0] & KeyState.bitMasks[14]) != 0
				)
				{
					this.dialogs[num].setAction(64);
					return;
				}
			}
			else if (( state[0] == 12))
			{
				if (this.triggerFlags[3] == -1
						&&this.triggerFlags[6] == 0)
				{
					// The expected mask is 14 + triggerFlags[0]. For example, triggerFlags[0] 1 expects mask
					// 15, and any other non-zero input counts as wrong.
					if ((gameKey[0] & KeyState.bitMasks[14 + this.triggerFlags[0]]) != 0)
					{
						this.triggerFlags[3] = 1;
						return;
					}
					else if (gameKey[0] != 0)
					{
						this.triggerFlags[3] = -2;
						return;
					}
				}
			}
			else if (( state[0] == 32))
			{
				if (gameKey[0] != 0)
				{
					this.dialogs[num].setAction(64);
					return;
				}
			}
			else if (( state[0] == 45))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[num].setAction(16);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
					return;
				}
				else if (this.audio.findMinTimer() != 2
					&& this.audio.findMinTimer() != 3)
				{
					this.dialogs[num].setAction(-1);
					return;
				}
				this.dialogs[num].setAction(1 << this.audio.findMinTimer());
				return;
			}
			else if (( state[0] == 35))
			{
				if ((gameKey[0] & KeyState.bitMasks[14]) != 0)
				{
					this.dialogs[num].setAction(64);
					return;
				}
			}
			else if (( state[0] == 37))
			{
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					// Plans a route into actionFlags from the current map MapLoader.seed toward
					// mapCursor[0] before sending action 32.
					planRoute(this.actionFlags, MapLoader.seed, this.mapCursor[0], this.mapCursor[0] + 40);
					this.dialogs[num].setAction(32);
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0
					||(gameKey[0] & KeyState.bitMasks[14]) != 0
				)
				{
					this.dialogs[num].setAction(64);
				}
				// Stored every frame, even after a confirm or cancel, so -1 is kept when no
				// direction is held.
				this.mapCursor[2] = this.audio.findMinTimer();
				return;
			}
			else if (( state[0] == 41)||( state[0] == 7))
			{
				// In states 41 and 7, mask 6 sends 32 and mask 7 sends 64. Other keys leave the
				// dialog untouched.
				if ((gameKey[0] & KeyState.bitMasks[6]) != 0)
				{
					this.dialogs[num].setAction(32);
					return;
				}
				else if ((gameKey[0] & KeyState.bitMasks[7]) != 0)
				{
					this.dialogs[num].setAction(64);
				}
			}
		}
	}
}
