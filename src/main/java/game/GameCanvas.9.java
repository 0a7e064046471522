/*
 * Runs part of a game's per-tick logic: scrolling a dialog textbox with wraparound, advancing a
 * timed round sequence, resolving melee hits and spawning projectile patterns, stacking capped
 * status counts, spawning level-dependent effect waves, searching a shortest route over permTable,
 * and building position histories for drops once. Much of the state lives in small arrays whose
 * slots each carry a separate meaning (directionState, triggerFlags, damageCounts). These arrays
 * are read and written across successive calls rather than within one. performAttack depends on
 * being called repeatedly: stepCount counts down on each call, and hits and shots are keyed to
 * particular countdown values. Entity pools are fixed arrays in which mode -1 marks a free or
 * inactive slot, and new entities take the first free slot found.
 */
package game;

import unnamed.EventHandler;
import unnamed.TextBox;
import unnamed.Widget;

public final class GameCanvas extends AnimationData implements EventHandler {

// --- Core state fields ---
	private int activeType = 0;
	private boolean musicOn = false;
	/**
	 * Dialog widgets indexed by the textBox argument of scrollTextbox; each must hold a component
	 * named "textbox0".
	 */
	private Widget[] dialogs = new Widget[50];
	/**
	 * Looked up by bosses[0].level; the value sets the round tick limit in updateTurnState and the
	 * spawn odds in drawMenu.
	 */
	private byte[] colorRgb = {0, 0, 0};
	public static ActorMover renderer;
	private KeyState audio = null;
	public byte[] state;
	/**
	 * Scroll state for scrollTextbox: [0] top visible line, [1] pending request (-1 none, 0 up, 1
	 * down), [3] total lines, [4] visible lines, [5] bottom visible line; [2] is not read here.
	 */
	private short[] directionState = {0,-1,0,0,0,0};
	/**
	 * Round state for updateTurnState: [0] last random pick, [1] a step count compared with [2],
	 * [3] pending outcome, [4] result (-1 none), [5] tick counter, [6] a countdown that stops at
	 * zero.
	 */
	private byte[] triggerFlags = {-1,0,0,-1,-1,0,5};
	private Particle[] actorGroupsA;
	private Particle[] actorGroupsB;
	private Monster[] enemies;
	private Turret[] players = null;
	/**
	 * Only index 2 is read here; it picks the projectile pattern and the offset row in
	 * performAttack.
	 */
	public int[] costTable = {0,-1,0,-1};
	private Effect[] actorTypes;
	/**
	 * Sixteen (type, count) byte pairs used by addStatusEffect; a type of -1 marks a free pair.
	 */
	private byte[] damageCounts = new byte[(1<<5)];
	private Enemy[] effects;
	private GameBoard[] bosses;
	/**
	 * Projectile pool; performAttack reuses the first slot whose mode is -1.
	 */
	private Unit[] projectiles;
	private Chaser[] drops;
	private PositionHistory[] chains;
	private Frame[] bullets;

	private void scrollTextbox(int textBox) {

		// Line metrics are reread on every call, so the wrap bounds follow text that has changed
		// since the last scroll.
		directionState[3] = (short)dialogs[textBox].getComponent("textbox0").lineCount;
		directionState[4] = (short)(((TextBox)dialogs[textBox].getComponent("textbox0")).getVisibleLines());
		// When all lines fit there is nothing to scroll, but the request is still cleared so it is
		// not replayed later.
		if(directionState[3] <= directionState[4])
		{
			directionState[1] = -1;
			return;
		}
		if(directionState[1] == 0)
		{
			directionState[0]--;
			directionState[5]--;
			if(directionState[0] < 0)
			{
				//jump to the bottom
				directionState[5] = (short)(directionState[3] - 1);
				directionState[0] = (short)(directionState[5] - (directionState[4] - 1));
			}
			// The cursor moves back one page less a line, unless it is already on the last line or
			// on the new top line.
			if((dialogs[textBox].getComponent("textbox0").cursorLine != directionState[3] - 1) && ((dialogs[textBox].getComponent("textbox0").cursorLine - directionState[0]) != 0))
			{
					dialogs[textBox].getComponent("textbox0").cursorLine -= (directionState[4] - 1);
			}
		}
		else if(directionState[1] == 1)
		{
			directionState[0]++;
			directionState[5]++;
			if(directionState[5] > directionState[3] - 1)
			{
				//jump to the top
				directionState[0] = 0;
				directionState[5] = (short)(directionState[4] - 1);
			}
			if((dialogs[textBox].getComponent("textbox0").cursorLine != 0) && ((directionState[5] - dialogs[textBox].getComponent("textbox0").cursorLine) != 0))
			{
					dialogs[textBox].getComponent("textbox0").cursorLine += (directionState[4] - 1);
			}
		}
		// The request is consumed so that each request scrolls exactly once; refresh then redraws
		// the widget with the new cursor.
		directionState[1] = -1;
		dialogs[textBox].refresh();
	}

	private void updateTurnState() {
		//update the bullets
		for(int i = 0; i < bullets.length; i++)
		{
			if(bullets[i].mode != -1)
			{
				removeFinishedEntity(bullets, i, 7);
			}
		}
		// Only the countdown in slot 6 is guarded here; every statement after it runs on each
		// call, whatever the indentation suggests.
		if(triggerFlags[6] > 0) triggerFlags[6]--;
			triggerFlags[5]++;
			// The tick limit is 30 minus twice the level's colorRgb value, never below 8: a value
			// of 5 gives 20, and a value of 12 gives 6, which is raised to 8. Exceeding the limit
			// sets the result to -2.
			if(triggerFlags[5] > ((30 - (colorRgb[bosses[0].level] << 1)) < 8 ? 8 : (30 - (colorRgb[bosses[0].level] << 1))))
				triggerFlags[4] = -2;
			// Slot 4 is read before the outcome checks below. A timeout set just above therefore
			// acts in this call, while a result set below acts only on the next call.
			if(triggerFlags[4] != -1)
			{
				state[1] = 0;
				audio.setState((byte)4);
			}
			// When the step count has reached slot 2, the pending outcome decides the result.
			// Otherwise an outcome of 1 advances the step, restarts the tick counter and issues a
			// new pick.
			if(triggerFlags[1] == triggerFlags[2])
			{
				if(triggerFlags[3] == 1)
				{
					triggerFlags[4] = 1;
				}
				else if(triggerFlags[3] == -2)
				{
					triggerFlags[4] = -2;
					ActorMover.spawnPickup(bullets, 0,0,120,160,0,0,0,12,0,9,0,0,0,0,21);
				}
			}
			else
			{
				if(triggerFlags[3] == 1)
				{
					ActorMover.spawnPickup(bullets, 0,0,120,150,0,0,0,12,0,8,0,0,0,0,21);
					triggerFlags[0] = (byte)GameUtil.randomUpTo((players[0].pixelX() + triggerFlags[1]),9);
					triggerFlags[1]++;
					// Resetting the outcome to -1 makes the next step wait for a new outcome.
					triggerFlags[3] = -1;
					triggerFlags[5] = 0;
					ActorMover.spawnProjectile(actorGroupsB,0,0,120,160,0,0,1,20,1,0,0,20,triggerFlags[0],-1);
				}
				else if(triggerFlags[3] == -2)
				{
					triggerFlags[4] = -2;
					ActorMover.spawnPickup(bullets, 0,0,120,160,0,0,0,12,0,9,0,0,0,0,21);
				}
			}
	}

	/**
	 * Called once per tick for the shooter pA[iter]. lA picks the kind: 4 and 23 try melee against
	 * effects and fall back to projectiles, while 3 only fires projectiles. Progress is carried
	 * between calls in stepCount, lastTile and pendingDir.
	 */
	private void performAttack(Actor[] pA, int iter, int lA)
	{
		if(pA[iter].mode == -1) return;

		int curDamage = 0;
		// stepCount falls by one per call; once it is 0, the combo step in lastTile resets so a
		// new combo can start.
		if(pA[iter].stepCount > 0)
		{
			pA[iter].stepCount--;
			if(pA[iter].stepCount == 3)
			{

			}
		}
		else
		{
			pA[iter].lastTile = 0;
		}

		boolean targetSet = false;
		int[] composedAtk = {-1,-1,-1,-1};

		// Melee targets are effects whose contact side matches the facing in pixelBufB. At most
		// four are kept, and any further contacts are ignored.
		if(lA == 4 || lA == 23)
		{
			for(int b = 0; b < effects.length; b++)
			{
				int contactSide = ActorMover.getContactSide(pA[iter], effects[b], 0);
				int[] contactZones = ActorMover.computeCollisionSides(pA[iter].pixelX(), pA[iter].pixelY(), effects[b].pixelX(), effects[b].pixelY(), effects[b].hitWidth, effects[b].hitHeight, 48);
				if(contactSide != -1 && contactZones[0] != -1 && contactSide == pA[iter].pixelBufB)
				{
					//find a free slot
					for(int c = 0; c < composedAtk.length; c++)
						if(composedAtk[c] == -1)
						{
							composedAtk[c] = b;
							break;
						}
				}
			}
			if(composedAtk[0] != -1) targetSet = true;
		}

		int setTimingEvery = 1;
		int properSet = 0;
		// Kind 3 maps its pixelBufA variant to a pattern, and unlisted variants stay at 0. The
		// other kinds step by costTable[2]: up to 3 gives 0, 4 to 8 gives 1, and anything higher
		// gives 3.
		if(lA == 3)
		{
			properSet = 0;
			switch(pA[iter].pixelBufA)
			{
			case 0: properSet = 4; break;
			case 1: properSet = 5; break;
			case 4: properSet = 7; break;
			case 6: properSet = 9; break;
			case 7: properSet = 8; break;
			case 8: properSet = 6; break;
			case 5: properSet = 10; break;
			}
		}
		else if(costTable[2] <= 3)
			properSet = 0;
		else if(costTable[2] <= 8)
			properSet = 1;
		else
			properSet = 3;
		// A shot fires when stepCount is a multiple of setTimingEvery. Because a shot at 0 resets
		// the count to 10, an interval of 5 fires at 5 and 0, 2 fires five times, 4 fires three
		// times, and patterns left at 1 fire every call.
		if(properSet == 0 || properSet == 2)
		{
			setTimingEvery = 2;
		}
		else if(properSet == 4)
		{
			setTimingEvery = 4;
		}
		else if(properSet == 8 || properSet == 9)
		{
			setTimingEvery = 2;
		}
		else if(properSet == 6 || properSet == 1 || properSet == 5 || properSet == 10)
		{
			setTimingEvery = 5;
		}

		// Melee-capable kinds take damage from the player's total and kind 3 from the actor
		// itself; any other kind deals 0.
		if(lA == 4 || lA == 23)
		{
			curDamage = players[0].getTotalC();
		}
		else if(lA == 3)
		{
			curDamage = pA[iter].attackPower;
		}

		if(targetSet)
		{
			if(lA == 4 && players[0].state2 == 1)
			{
				for(int fin = 0; fin < composedAtk.length; fin++)
				{
					if(composedAtk[fin] != -1)
					{
						renderer.performAttack(actorGroupsA, effects[composedAtk[fin]],players[0].direction, enemies, (curDamage / 5), (byte)3,-1,effects[composedAtk[fin]].pixelX(),effects[composedAtk[fin]].pixelY());
						((Enemy)effects[composedAtk[fin]]).stats[25] = 50;
						((Enemy)effects[composedAtk[fin]]).stats[5] = 0;
					}
				}
			}
			if(lA == 4)
			{
				// A finishing move on a low-health target sets cooldown to 1, and the check that
				// follows then ends the call for kind 4.
				for(int fin = 0; fin < composedAtk.length; fin++)
				{
					if(pA[iter].pendingDir > 0 && composedAtk[fin] != -1 && effects[composedAtk[fin]].isLowHealth())
					{
						effects[composedAtk[fin]].lastAnim = 13;
						players[0].cooldown = 1;
						if(pA[iter].pixelBufB > 0)
						{
							ActorMover.spawnPickup(bullets, 0, 0, players[0].pixelX(), players[0].pixelY(), 12, 24, 0, 12, 0, 3 + (pA[iter].pixelBufB - 1), 0, 0, 0, 0, 4);
						}
					}
				}
			}
			if(players[0].cooldown != -1 && lA == 4) return;
			// A stepCount of 4 or 8 drops to 3 or 7 on the next call, which is when hits land. A
			// combo started at 8 therefore hits twice, at 7 and at 3.
			if(pA[iter].pendingDir > 0 && pA[iter].stepCount > 0 && pA[iter].lastTile == 0)
			{
				pA[iter].lastTile++;//attack begin
				pA[iter].stepCount = 4;
				((Actor)pA[iter]).slots[4] = 1;
			}
			if(pA[iter].stepCount == 0 && pA[iter].pendingDir > 0)
			{
					if(pA[iter].pixelBufB > 0)
					{
						ActorMover.spawnPickup(bullets, 0, 0, players[0].pixelX(), players[0].pixelY(), 12, 24, 0, 12, 0, pA[iter].pixelBufB - 1, 0, 0, 0, 0, 4);
					}
				pA[iter].lastTile++;//attack begin
				pA[iter].stepCount = 8;
				((Actor)pA[iter]).slots[4] = 1;
			}
			if(pA[iter].stepCount == 3 || pA[iter].stepCount == 7)
			{
				if(lA == 4  || lA == 23)
				{
					for(int i = 0; i < composedAtk.length; i++)
					{
						if(composedAtk[i] != -1)
						{
							renderer.performAttack(actorGroupsA, effects[composedAtk[i]],players[0].direction, enemies, curDamage, (byte)3,-1,effects[composedAtk[i]].pixelX(),effects[composedAtk[i]].pixelY());
							// The spawned variant alternates between 18 and 19 with the parity of
							// lastTile.
							ActorMover.spawnPickup(bullets, 0, 0, effects[composedAtk[i]].pixelX(), effects[composedAtk[i]].pixelY() + 24, (effects[composedAtk[i]].frameW / 2), ((-effects[composedAtk[i]].frameH << 1) / 3), 0, 12, 0, 18 + (pA[iter].lastTile % 2), 0, 0, 0, 0, 7);
						}
					}
					// After each hit the actor is pushed 4 pixels along its facing (0 up, 1 down,
					// 2 left, 3 right) if findFreeDirection allows, then snapped to the 24-pixel
					// grid.
					int travelVector = ActorMover.findFreeDirection(pA[iter], -1, 2);
					if(travelVector != -1)
					{
						if(pA[iter].pixelBufB == 0) pA[iter].offsetY -= 4;
						else if(pA[iter].pixelBufB == 1) pA[iter].offsetY += 4;
						else if(pA[iter].pixelBufB == 2) pA[iter].offsetX -= 4;
						else if(pA[iter].pixelBufB == 3) pA[iter].offsetX += 4;
						pA[iter].snapToGrid((byte)24,(byte)24);
					}
				}
			}
			// While a combo is running, the ranged branches are skipped for this call.
			if(pA[iter].lastTile > 0)
			{
				((Actor)pA[iter]).slots[4] = 1;
				return;
			}
		}
		else if(pA[iter].pendingDir == 1 && (pA[iter].stepCount % setTimingEvery) == 0 && pA[iter].lastTile == 0)
		{
			((Actor)pA[iter]).slots[4] = 1;
			// posOffset rows are chosen by attack level and posOffsetSub rows by kind 3's
			// pixelBufA. In each row, the four {dx, dy} pairs are indexed by facing and added to
			// the spawn point (pixelX, pixelY - 30).
			byte[][][] posOffset = {
				{	{19,-20},{2,20},{-20,-10},{20,-10}},
				{	{19,-25},{2,20},{-25,-4},{45,-4}},
				{	{21,-80},{4,22},{-50,-31},{80,-31}},
				{	{21,-80},{4,22},{-50,-35},{80,-35}},
				{	{21,-80},{4,20},{-45,-35},{70,-35}},
				{	{21,-78},{4,18},{-45,-35},{70,-35}}
			};
			byte[][][] posOffsetSub = {
				{	{34,0},{17,0},{0,-3},{36,-3}},
				{	{36,-24},{11,0},{-3,-5},{42,-5}},
				{	{32,-5},{18,2},{0,-9},{36,-9}},
				{	{32,-15},{18,2},{6,-10},{36,-10}},
				{	{37,-36},{13,14},{-22,-16},{56,-16}},
				{	{23,-15},{22,15},{6,-10},{36,-10}},
				{	{41,-25},{22,10},{0,-13},{40,-13}},
				{	{41,-25},{22,10},{0,8},{40,8}},
				{	{49,-15},{3,10},{6,-8},{36,-8}},
			};
			byte[][] targetVector = new byte[4][2];

			switch(lA)
			{
				case 4:
				case 23:
				{
					int attackCount = 0;
					// A costTable[2] of 3 to 5 selects row 1, and 9 or more selects 2 plus the
					// excess, so 11 selects row 4. All other values use row 0.
					if(costTable[2] == 3 || costTable[2] == 4 || costTable[2] == 5) attackCount = 1;
					else if(costTable[2] >= 9)
						attackCount = 2 + (costTable[2] - 9);
					targetVector = posOffset[attackCount];
					break;
				}
				case 3:
				{
					targetVector = posOffsetSub[pA[iter].pixelBufA];
				}
			}
			int iterJ = 0;
			int singleVector = 0;
			int[] multiDirs = {1,0,-1};
			int[] doubleDirs = {1,-1};
			// Fires a single shot whose spread cycles with stepCount % 3: 0 goes straight, 1 gives
			// -1 and 2 gives +1.
			if(properSet == 0 || properSet == 9)
			{
				//find first projectile vacancy and activate
				for(int proj = 0; proj < projectiles.length; proj++)
				{
					if(projectiles[proj].mode == -1)
					{
						if((pA[iter].stepCount % 3) == 0) singleVector = 0;
						else if((pA[iter].stepCount % 3) == 1) singleVector = -1;
						else if((pA[iter].stepCount % 3) == 2) singleVector = 1;
						projectiles[proj].setup(properSet, pA[iter].pixelX() + targetVector[pA[iter].pixelBufB][0],pA[iter].pixelY() - 30 + targetVector[pA[iter].pixelBufB][1],pA[iter].pixelBufB,singleVector,lA,iter,curDamage);
						break;
					}
				}
			}
			else if(properSet == 1)
			{
				//find three free slots
				for(int proj = 0; proj < projectiles.length; proj++)
				{
					// Fans three shots with spreads 1, 0 and -1 into the first three free slots;
					// fewer shots go out if the pool runs short.
					if(projectiles[proj].mode == -1)
					{
						int assignDir = multiDirs[iterJ];
						projectiles[proj].setup(properSet, pA[iter].pixelX() + targetVector[pA[iter].pixelBufB][0],pA[iter].pixelY() - 30 + targetVector[pA[iter].pixelBufB][1],pA[iter].pixelBufB,assignDir,lA,iter,curDamage);
						iterJ++;
						if(iterJ >= 3) break;
					}
				}
			}
			else if(properSet == 2 || properSet == 7)
			{
				// Beams keep one projectile per shooter, matched by type, by facing against lA and
				// by team against iter. An existing beam is moved to follow the shooter instead of
				// being spawned again.
				boolean typeFound = false;
				for(int proj = 0; proj < projectiles.length; proj++)//check if active beam exists
				{
					if(projectiles[proj].mode == 1 && projectiles[proj].type == properSet && projectiles[proj].facing == lA && projectiles[proj].team == iter)
					{
						typeFound = true;
						projectiles[proj].setFrame(projectiles[proj].type,pA[iter].pixelX() + targetVector[pA[iter].pixelBufB][0],pA[iter].pixelY() - 30 + targetVector[pA[iter].pixelBufB][1],pA[iter].pixelBufB);//set new position
						break;
					}
				}

				if(!typeFound)
				{
					//find new spot to draw
					for(int proj = 0; proj < projectiles.length; proj ++)
					{
						if(projectiles[proj].mode == -1)
						{
							projectiles[proj].setup(properSet, pA[iter].pixelX() + targetVector[pA[iter].pixelBufB][0],pA[iter].pixelY() - 30 + targetVector[pA[iter].pixelBufB][1],pA[iter].pixelBufB,0,lA,iter,curDamage);
							break;
						}
					}
				}
			}
			else if(properSet == 3)
			{
				for(int proj = 0; proj < projectiles.length; proj++)
				{
					if(projectiles[proj].mode == -1)
					{
						// Spawns 24 pixels lower, with the spread order 1, -1, 0. Each new shot
						// copies the offset of the shot recorded in Unit.heroIndex and then
						// becomes the recorded shot, which chains the shots together.
						if((pA[iter].stepCount % 3) == 0) singleVector = 1;
						else if((pA[iter].stepCount % 3) == 1) singleVector = -1;
						else if((pA[iter].stepCount % 3) == 2) singleVector = 0;
						projectiles[proj].stunTimer = Unit.activeCount;
						projectiles[proj].setup(properSet, pA[iter].pixelX() + targetVector[pA[iter].pixelBufB][0],pA[iter].pixelY() - 30 + targetVector[pA[iter].pixelBufB][1] + 24,pA[iter].pixelBufB,singleVector,lA,iter,curDamage);
						if(Unit.heroIndex != -1) projectiles[proj].setOffset(((Unit)projectiles[Unit.heroIndex]).offsetX,projectiles[Unit.heroIndex].offsetY);
						Unit.heroIndex = proj;
						break;
					}
				}
			}
			else if(properSet == 4)
			{
				//find first free slot
				for(int proj = 0; proj < projectiles.length; proj ++)
				{
					if(projectiles[proj].mode == -1)
					{
						projectiles[proj].setup(properSet, pA[iter].pixelX() + targetVector[pA[iter].pixelBufB][0],pA[iter].pixelY() - 30 + targetVector[pA[iter].pixelBufB][1],pA[iter].pixelBufB,0,lA,iter,curDamage);
						break;
					}
				}
			}
			else if(properSet == 5 || properSet == 6)
			{
				for(int proj = 0; proj < projectiles.length; proj ++)
				{
					if(projectiles[proj].mode == -1)
					{
						projectiles[proj].setup(properSet, pA[iter].pixelX() + targetVector[pA[iter].pixelBufB][0],pA[iter].pixelY() - 30 + targetVector[pA[iter].pixelBufB][1],pA[iter].pixelBufB,0,lA,iter,curDamage);
						break;
					}
				}
			}
			else if(properSet == 8 || properSet == 10)
			{
				//find first projectile vacancy and activate
				for(int proj = 0; proj < projectiles.length; proj++)
				{
					if(projectiles[proj].mode == -1)
					{
						// Fires a pair of shots with spreads 1 and -1; singleVector is still 0 at
						// this point and serves as the shot counter.
						int assignDir = doubleDirs[singleVector];
						projectiles[proj].setup(properSet, pA[iter].pixelX() + targetVector[pA[iter].pixelBufB][0],pA[iter].pixelY() - 30 + targetVector[pA[iter].pixelBufB][1],pA[iter].pixelBufB,assignDir,lA,iter,curDamage);
						singleVector++;
						if(singleVector >= 2) break;
					}
				}
			}
			// Only a shot at stepCount 0 restarts the countdown at 10. Kind 3 also clears
			// pendingDir, so it stops firing until pendingDir is set to 1 again.
			if(pA[iter].stepCount == 0)
			{
				pA[iter].stepCount = 10;
				if(lA == 3)
				pA[iter].pendingDir = -1;
			}
		}
		else if(pA[iter].pendingDir == -1)
		{
			//delete active projectile for sustained beam attacks
			for(int proj = 0; proj < projectiles.length; proj ++)
			{
				// Releasing frees only the first matching beam for this shooter; all other
				// projectiles continue.
				if(projectiles[proj].mode == 1 && (projectiles[proj].type == 2 || projectiles[proj].type == 7) && projectiles[proj].facing == lA && projectiles[proj].team == iter)
				{
					projectiles[proj].mode = -1;
					break;
				}
			}
		}
	}

	/**
	 * Adds quantity to the count for type, or takes the lowest free pair if the type is absent.
	 * Counts are capped at 99, and a new type is dropped when all sixteen pairs are in use.
	 */
	private void addStatusEffect(int type, int quantity)
	{
		boolean supportive = false;
		int availSlot = -1;
		int i = 0;
		for(i = 0; i < (damageCounts.length / 2); i++)
		{
			if(damageCounts[(i << 1)] == type)
			{
				// The sum is computed as an int before the byte store, so the cap applies before
				// narrowing: 95 plus 10 stores 99.
				if(damageCounts[((i << 1) + 1)] + quantity >= 99)
					damageCounts[((i << 1) + 1)] = 99;
				else
					damageCounts[((i << 1) + 1)] += quantity;
				// Every pair holding this type is raised, not only the first.
				supportive = true;
			}
			// Once a free pair has been found, later ones are not recorded, so the lowest free
			// index wins.
			if (availSlot != -1)
			{
				continue;
			}
			if(damageCounts[(i << 1)] == -1)
			{
				availSlot = i;
			}
		}
		if(!supportive && availSlot != -1)
		{
			damageCounts[(availSlot << 1)] = (byte)type;
			damageCounts[((availSlot << 1) + 1)] = (byte)(quantity >= 99 ? 99 : quantity);
		}
	}

	private void drawMenu() {
		if(!musicOn) return;
		// Only boss levels 0 and 1 spawn anything.
		if(bosses[0].level == 0)
		{
		for(int i = 0; i < 4; i++)
		{
			int k = i + 4;
			int p = i;
			boolean valid = GameUtil.randomUpTo(i, ((p + 1) * 3)) < colorRgb[bosses[0].level];
			// This parses as (value > 1 && valid) || value == 1. A value of 1 spawns all four, a
			// higher value spawns each only when its randomUpTo result falls below the value, and
			// 0 spawns none.
			if(colorRgb[bosses[0].level] > 1 && valid || colorRgb[bosses[0].level] == 1)
				ActorMover.spawnEffect(actorTypes, 6 + i,6,0,0,0,24,k,1,5,p,1);
		}
		// The final effect is spawned however many of the four were.
		ActorMover.spawnEffect(actorTypes, 6,7,0,0,0,24,1,1,1,0,4500);
		}
		else if(bosses[0].level == 1)
		{
		// Level 1 repeats the row of four twice, with second argument 8 and then 9, and uses the
		// tighter bound (p + 1) * 2.
		for(int j = 0; j < 2; j++)
		{
			for(int i = 0; i < 4; i++)
			{
				int k = i + 4;
				int p = i;
				boolean valid = GameUtil.randomUpTo(i, ((p + 1) << 1)) < colorRgb[bosses[0].level];
				if(colorRgb[bosses[0].level] > 1 && valid || colorRgb[bosses[0].level] == 1)
					ActorMover.spawnEffect(actorTypes, 6 + i,8 + j,0,0,0,24,k,1,5,p,1);
			}
		}
		ActorMover.spawnEffect(actorTypes, 6,10,0,0,0,24,1,1,1,0,25000);
		}
	}

	/**
	 * Searches the routes from one location to another, keeping the shortest route found.
	 * @param vertex current location
	 * @param exitLoc destination location
	 * @param currPairs route being built, -1 marks unused entries
	 * @param destinationArray shortest route found so far
	 * @param depth position in the route being built
	 */
	private void permute(int vertex, int exitLoc, byte[] currPairs, byte[] destinationArray, int depth) {
		// If the start is already the exit, the one-entry route is copied straight into the
		// result.
		if(depth == 0) //first iteration
		{
			currPairs[depth] = (byte)vertex;
			if(currPairs[depth] != exitLoc)
			{
				permute(currPairs[depth], exitLoc, currPairs, destinationArray, depth + 1);
			}
			else
			{
				System.arraycopy(currPairs, 0, destinationArray, 0, currPairs.length);
			}
			return;
		}
		// Neighbours already present anywhere in currPairs are skipped, which prevents cycles.
		// This check relies on unused entries holding -1.
		for(int i = 0; i < permTable[vertex].length; i++)
		{
			boolean processed = false;
			for(int h = 0; h < currPairs.length; h++)
			{
				if(permTable[vertex][i] == currPairs[h])
				{
					processed = true;
					break;
				}
			}
			if(!processed)
			{
				currPairs[depth] = permTable[vertex][i];
				if(currPairs[depth] == exitLoc)
				{
					// Entries after the exit are cleared, so the stored route ends at its first
					// -1.
					for(int g = depth + 1; g < currPairs.length; g++)
					{
						currPairs[g] = -1;
					}
					// The stored route's length is the index of its first -1, and len 0 means no
					// route is stored yet. A route found at depth 2 has length 3 and replaces a
					// stored route of length 4 or more.
					int len = 0;
					for(int ln = 0; ln < destinationArray.length; ln++)
					{
						if(destinationArray[ln] == -1)
						{
							len = ln;
							break;
						}
					}
					if(len == 0 || len > depth + 1)
					{
						//best route
						System.arraycopy(currPairs, 0, destinationArray, 0, currPairs.length);
					}
					// Returning here skips this vertex's remaining neighbours, because any of them
					// would give a longer route.
					return;
				}
				// Deeper entries left from an earlier branch are cleared before descending.
				for(int d = depth + 1; d < currPairs.length; d++)
				{
					currPairs[d] = -1;
				}
				permute(currPairs[depth], exitLoc, currPairs, destinationArray, depth + 1);
			}
		}
	}

	private void createMinionRefs(int indexScan, int directionScan)
	{
			// The arrays are built only once; if chains already exists or drops is missing, the
			// call does nothing.
			if(chains != null || drops == null) return;
			chains = new PositionHistory[drops.length];
			for(int p = 0; p < drops.length; p++)
			{
				// Inactive drops (state -1) leave a null entry, so code reading chains must check
				// for null.
				if(drops[p].state == -1) continue;
				chains[p] = new PositionHistory(indexScan, directionScan, p);
			}
	}

}
