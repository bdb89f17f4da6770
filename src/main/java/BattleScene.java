/*
 * Runs the battle and the phases around it on one shared BattleState. updateBattle advances a
 * phase machine keyed on gs.screen once per tick: it times each phase from gs.stateTime against
 * gs.now, then moves on through changeScreen or changeScene. drawBattle paints the HUD and the
 * captions of whichever phase is current. advanceLoading performs one stage of a staged loader per
 * call, driven by the static BattleState.loadStep and gs.queuedPhase, after releasing what the
 * previous loadPhase held. resetFighters puts both fighters back to start positions, full health
 * and idle effects, and it branches on gs.screen, so callers change the screen before calling it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Only static methods acting on the BattleState passed in; implementing Palette, FontMap and
 * Portraits brings their constants into scope unqualified, which the unqualified table names used
 * below rely on.
 */
public final class BattleScene implements Palette, FontMap, Portraits
{

	// Runs one tick of the battle phase machine; returns true when the tick consumed the input
	static boolean updateBattle(BattleState gs) {
		// redraw starts false on each tick; phases that animate or change every frame set it back
		// to true before returning.
		gs.redraw = false;
		// Fire, start and key 9 count only after more than 500 ms in the current phase, so a press
		// carried over from the previous phase cannot skip the new one at once: with stateTime
		// 1000 and now 1400, anyKey stays false.
		boolean anyKey = (BattleState.isPressed(BattleState.KEY_FIRE) || BattleState.isPressed(BattleState.KEY_START) || BattleState.isPressed(9)) && gs.now - gs.stateTime > 500L;
		// backPressed and cancel read the same key; backPressed is cleared when this tick opens
		// the pause menu, while cancel keeps the raw state for the reveal wait on screen 51099.
		boolean backPressed = BattleState.isPressed(BattleState.KEY_OK);
		boolean startPressed = BattleState.isPressed(BattleState.KEY_START);
		boolean cancel = BattleState.isPressed(BattleState.KEY_OK);
		// Start opens the pause menu only when bit 0x4000 of screen is clear and no menu is up.
		// anyKey and backPressed are cleared so the same press cannot also pick a menu entry this
		// tick, and stateTime marks the start of the pause for the timestamp shift on resume.
		if(startPressed && (gs.screen & 0x4000) == 0 && !gs.menuOpen)
		{
			// When isDirty reports true, the next frame is repainted in full.
			if(BattleState.isDirty())
				BattleState.fullRedraw = true;
			gs.menuOpen = true;
			gs.stateTime = gs.now;
			gs.fadeIn = false;
			gs.cursorPos = 0;
			gs.menuSel = 0;
			backPressed = false;
			anyKey = false;
			gs.blinkTimer = 0;
			BattleState.resetInput();
		}
		// Confirmation dialog over the pause menu: choice 0 confirms and 1 declines; it always
		// opens on 1, so a stray fire press declines.
		if(gs.menuOpen && gs.confirmPending)
		{
			if(anyKey || backPressed)
			{
				// Declining, or the back key, closes just the dialog and forces a full repaint;
				// the pause menu stays open.
				if(gs.choice == 1 || backPressed)
				{
					gs.confirmPending = false;
					BattleState.fullRedraw = true;
					return true;
				}
				if(gs.choice == 0)
				{
					// menuMode 0 comes from menu entry 3 and leaves the fight for scene 1, screen
					// 24. Outside gameMode 1 the score falls back to scoreBackup, dropping the
					// points earned in the unfinished match.
					if(gs.menuMode == 0)
					{
						gs.menuOpen = false;
						gs.confirmPending = false;
						if(gs.gameMode != 1)
							gs.score = gs.scoreBackup;
						gs.menuId = 0;
						gs.menus[0].cursor = 0;
						gs.menus[0].top = 0;
						// Sprite slot 6 may already be null, since screen 51099 also clears it;
						// the catch absorbs the resulting exception so the exit still goes ahead.
						try
						{
							gs.sprites[6].dispose();
							gs.sprites[6] = null;
						}
						catch(Exception ignored) { }
						gs.changeScene((byte)1, 24);
						gs.blinkPhase = 0;
						gs.blinkTimer = 0;
						return true;
					}
					// menuMode 1 comes from menu entry 4 and ends the game through exitGame(true).
					if(gs.menuMode == 1)
					{
						gs.exitGame(true);
						return true;
					}
				}
			} else
			{
				// Keys 6 and 3 step choice; the wrap below keeps it in 0..1, so 1 + 1 = 2 becomes
				// 0 and 0 - 1 becomes 1.
				if(BattleState.isPressed(6))
				{
					gs.choice++;
				} else
				if(BattleState.isPressed(3))
					gs.choice--;
			}
			if(gs.choice < 0)
				gs.choice = 1;
			if(gs.choice > 1)
				gs.choice = 0;
			// While the dialog is pending, every tick is consumed here and nothing underneath
			// runs.
			return true;
		}
		if(gs.menuOpen)
		{
			gs.inputLatch = 0;
			if(anyKey || backPressed)
			{
				// Entry 0, or back, resumes: clearSlots runs, the menu closes and fadeIn is set.
				if(gs.menuSel == 0 || backPressed)
				{
					Combat.clearSlots(gs);
					gs.menuOpen = false;
					gs.menuSel = 0;
					// shift running timestamps by the time spent paused
					if(gs.player.dizzyStart > 1L)
						gs.player.dizzyStart += gs.now - gs.stateTime;
					// Dizzy timers shift only when above 1, so a cleared value of 0 stays cleared
					// instead of turning into the pause length. lastHitTime always shifts.
					// Example: paused from 20000 to 23000, a dizzyStart of 19000 becomes 22000.
					if(gs.opponent.dizzyStart > 1L)
						gs.opponent.dizzyStart += gs.now - gs.stateTime;
					gs.player.lastHitTime += gs.now - gs.stateTime;
					gs.opponent.lastHitTime += gs.now - gs.stateTime;
					// stateTime is reset only after every shift, because each shift is computed
					// from now - stateTime.
					gs.stateTime = gs.now;
					gs.fadeIn = true;
					// Sound 4 is restarted only when resuming on one of the quote screens 6409,
					// 6422 and 6154.
					if(gs.screen == 6409 || gs.screen == 6422 || gs.screen == 6154)
						GameHelper.playSound(gs, 4, 0);
					return true;
				}
				// Entry 1 flips options item 2, which has two options, between 0 and 1. Value 1
				// shortens the waits on screens 8, 128 and 400.
				if(gs.menuSel == 1)
				{
					gs.menus[1].items[2].value++;
					if(gs.menus[1].items[2].value >= gs.menus[1].items[2].optionCount)
						gs.menus[1].items[2].value = 0;
					GameHelper.playEffect(gs, 6);
				}
				// Entry 2 switches to menu 2 through screen 24 with loadPhase 1 and
				// pendingContinue set, recording the current screen in nextScreen first.
				if(gs.menuSel == 2)
				{
					gs.loadPhase = 1;
					gs.menuId = 2;
					gs.pendingContinue = true;
					gs.menus[gs.menuId].cursor = 0;
					gs.menuOpen = false;
					gs.nextScreen = gs.screen;
					gs.changeScreen(24);
					return true;
				}
				// Entries 3 and 4 open the same confirmation dialog and differ only in menuMode,
				// which decides what a confirm does.
				if(gs.menuSel == 3)
				{
					gs.confirmPending = true;
					BattleState.fullRedraw = true;
					gs.choice = 1;
					gs.menuMode = 0;
					return true;
				}
				if(gs.menuSel == 4)
				{
					gs.menuMode = 1;
					gs.confirmPending = true;
					BattleState.fullRedraw = true;
					gs.choice = 1;
					return true;
				}
			} else
			{
				if(BattleState.isPressed(6))
				{
					// Up and down wrap over the five entries 0..4: 4 + 1 gives 0 and 0 - 1 gives
					// 4.
					gs.menuSel = gs.menuSel + 1 > 4 ? 0 : gs.menuSel + 1;
				} else
				if(BattleState.isPressed(3))
					gs.menuSel = gs.menuSel - 1 >= 0 ? gs.menuSel - 1 : 4;
				else
				if(BattleState.isPressed(5))
				{
					// Keys 5 and 7 change the value of entry 1 in place and wrap both ways: value
					// 0 with key 5 becomes optionCount - 1.
					if(gs.menuSel == 1)
					{
						gs.menus[1].items[2].value--;
						if(gs.menus[1].items[2].value < 0)
							gs.menus[1].items[2].value = (byte)(gs.menus[1].items[2].optionCount - 1);
						GameHelper.playEffect(gs, 6);
					}
				} else
				if(BattleState.isPressed(7) && gs.menuSel == 1)
				{
					gs.menus[1].items[2].value++;
					if(gs.menus[1].items[2].value >= gs.menus[1].items[2].optionCount)
						gs.menus[1].items[2].value = 0;
					GameHelper.playEffect(gs, 6);
				}
			}
			// The open menu is redrawn every tick and the tick reports false.
			gs.redraw = true;
			return false;
		}
		// A typed cheat leaves through screen 50 with loadPhase 1 and pendingContinue set,
		// recording the current screen in nextScreen.
		if(BattleState.isCheatTyped())
		{
			gs.loadPhase = 1;
			gs.pendingContinue = true;
			gs.nextScreen = gs.screen;
			gs.changeScreen(50);
			return true;
		}
		gs.showCursor = false;
		// Each phase waits on elapsed time since stateTime, a key, or the ready flag, then calls
		// changeScreen. Phases that wait on ready add a frame-scaled step to counter on every tick
		// until then.
		switch(gs.screen)
		{
		// Tally after a won round: after one second it moves on to screen 12.
		case 3:
			if(gs.now - gs.stateTime > 1000L)
			{
				gs.changeScreen(12);
				gs.stateTime = gs.now;
			}
			gs.redraw = true;
			break;

		// Reached from 1154 when the timer ran out; after 3 s or a key it goes to the result
		// screen 6.
		case 5:
			if(gs.now - gs.stateTime > 3000L || anyKey)
			{
				gs.changeScreen(6);
				gs.stateTime = gs.now;
			}
			gs.redraw = true;
			break;

		// Result screen: after 3 s the next phase is picked from result and the win counts.
		case 6:
			if(gs.now - gs.stateTime > 3000L)
			{
				// A won round that ends at the full 96 health set by resetFighters goes to screen
				// 11, with a fixed base of 3000 instead of 20 per health point.
				if(gs.result == 0 && gs.player.health == 96)
				{
					gs.changeScreen(11);
					gs.stateTime = gs.now;
					// Item 1 value 0 means the round timer runs. The time bonus is ten points per
					// whole 1000 timer units left, so 45300 gives 45 * 10 = 450; with the timer
					// off the bonus is 0.
					if(gs.menus[1].items[1].value == 0)
						gs.bonus = (int)(gs.timer / 1000L * 10L);
					else
						gs.bonus = 0;
					gs.bonusBase = 3000;
					if(gs.gameMode != 1)
					{
						gs.score += gs.bonus + gs.bonusBase;
						gs.totalScore += gs.bonus + gs.bonusBase;
					}
					// The score is capped at 99999 after the bonus is added; totalScore is not
					// capped here.
					gs.score = BattleState.clampMax(gs.score, 99999);
					// Reaching two wins saves, except in gameMode 1.
					if(gs.player.wins == 2 && gs.gameMode != 1)
						GameHelper.saveState(gs);
				} else
				if(gs.player.wins == 2 && gs.opponent.wins == 2)
				{
					// Both sides can reach two wins, because a double KO (result 3) gives each a
					// win; that opens the 16427 continue dialog with choice 1.
					gs.choice = 1;
					gs.changeScreen(16427);
				} else
				if(gs.result == 0 || gs.result == 3)
				{
					// A normal win or a double KO goes to the tally screen 3. The base is 20 per
					// health point, so 50 health gives 1000; the time bonus applies only to result
					// 0.
					gs.changeScreen(3);
					gs.stateTime = gs.now;
					if(gs.menus[1].items[1].value == 0 && gs.result == 0)
						gs.bonus = (int)(gs.timer / 1000L * 10L);
					else
						gs.bonus = 0;
					gs.bonusBase = gs.player.health * 20;
					if(gs.gameMode != 1)
					{
						gs.score += gs.bonus + gs.bonusBase;
						gs.totalScore += gs.bonus + gs.bonusBase;
					}
					gs.score = BattleState.clampMax(gs.score, 99999);
					if(gs.player.wins == 2 && gs.gameMode != 1)
						GameHelper.saveState(gs);
				} else
				{
					// A loss or a time draw clears the transition fields. It goes to 270 if the
					// opponent has taken the match, else straight to 271 for the next round.
					gs.counter = 0;
					gs.ready = false;
					gs.busy = false;
					if(gs.opponent.wins == 2)
						gs.changeScreen(270);
					else
						gs.changeScreen(271);
				}
			}
			gs.redraw = true;
			break;

		// Needs ready and then either skip value 1 or 6.5 s before the round banner 128; until
		// both hold, counter keeps advancing.
		case 8:
			if(gs.ready && (gs.menus[1].items[2].value == 1 || gs.now - gs.stateTime > 6500L))
			{
				gs.changeScreen(128);
				gs.stateTime = gs.now;
			} else
			{
				gs.counter += scaleSpeed(gs, BattleState.centerY, 1);
			}
			break;

		// After 3 s or a key, this banner falls through to the normal tally screen 3.
		case 11:
			if(gs.now - gs.stateTime > 3000L || anyKey)
			{
				gs.changeScreen(3);
				gs.stateTime = gs.now;
			}
			gs.redraw = true;
			break;

		case 12:
			// In gameMode 1 this screen ends on the first tick.
			if(gs.now - gs.stateTime > 2500L || anyKey || gs.gameMode == 1)
			{
				BattleState.resetInput();
				// Two wins on either side lead to 269, which stages both fighters for screen 6409;
				// otherwise 271 starts the next round.
				if(gs.player.wins == 2 || gs.opponent.wins == 2)
				{
					gs.changeScreen(269);
					gs.counter = 0;
					gs.ready = false;
					gs.busy = false;
				} else
				{
					gs.changeScreen(271);
					gs.counter = 0;
					gs.ready = false;
					gs.busy = false;
				}
			}
			gs.redraw = true;
			break;

		// Round banner. With skip value 1 it waits 1.5 s; otherwise the two tests reduce to 3 s,
		// because the inner 1.5 s test already holds by then.
		case 128:
			if(gs.menus[1].items[2].value == 1 || gs.now - gs.stateTime > 3000L)
				if(gs.now - gs.stateTime > 1500L)
				{
					gs.changeScreen(132);
					gs.stateTime = gs.now;
				}
			break;

		// After 1.5 s this phase hands over to the running fight on 1153.
		case 132:
			if(gs.now - gs.stateTime > 1500L)
				gs.changeScreen(1153);
			break;

		// Once ready, or on back, the end-of-match scene is staged.
		case 269: 
		case 270: 
			if(gs.ready || backPressed)
			{
				// On a double KO, each fighter that reached two wins gets action 49 and is
				// finished.
				if(gs.result == 3)
				{
					if(gs.player.wins == 2)
					{
						Combat.setAction(gs, gs.player, (byte)49);
						gs.finishFighter(gs.player);
					}
					if(gs.opponent.wins == 2)
					{
						Combat.setAction(gs, gs.opponent, (byte)49);
						gs.finishFighter(gs.opponent);
					}
				}
				gs.changeScreen(6409);
				gs.counter = 0;
				gs.ready = false;
				gs.busy = true;
				gs.needsLayout = true;
				// screenX first centres the arena; the result 0 branch replaces this with a
				// quarter of the spare width.
				gs.screenX = BattleState.screenWidth - gs.arenaWidth >> 1;
				if(gs.result == 0)
				{
					// When the player won, the player stands half a body left of the 1/3 mark and
					// the opponent a full body left of the 2/3 mark plus its inset. Otherwise the
					// inset is used for the player and the half body for the opponent.
					gs.player.worldX = gs.arenaUnits / 3 - FighterData.bodySize[gs.player.kind][0] / 2;
					// worldX is in arena units. arenaUnits is arenaWidth * 256, so for a 256 px
					// arena, 65536 / 3 = 21845 maps back to 21845 * 256 / 65536 = 85 px in
					// screenX.
					gs.opponent.worldX = (gs.arenaUnits << 1) / 3 - FighterData.bodySize[gs.opponent.kind][0] + FighterData.bodyInset[gs.opponent.kind];
					gs.screenX = (BattleState.screenWidth - gs.arenaWidth) / 4;
				} else
				{
					gs.player.worldX = gs.arenaUnits / 3 - FighterData.bodyInset[gs.player.kind];
					gs.opponent.worldX = (gs.arenaUnits << 1) / 3 - FighterData.bodySize[gs.opponent.kind][0] / 2;
				}
				// On screens narrower than 148 px the side not featured goes to worldX =
				// arenaUnits, which maps to screenX = arenaWidth.
				if(BattleState.screenWidth < 148)
					if(gs.result == 0)
					{
						// Example with arenaUnits 65536: 2 * 65536 / 5 = 26214, about 102 px,
						// before half the body is subtracted.
						gs.player.worldX = (gs.arenaUnits << 1) / 5 - FighterData.bodySize[gs.player.kind][0] / 2;
						gs.opponent.worldX = gs.arenaUnits;
					} else
					{
						gs.player.worldX = gs.arenaUnits;
						gs.opponent.worldX = (gs.arenaUnits * 3) / 5 - FighterData.bodySize[gs.opponent.kind][0] / 2;
					}
				gs.player.altitude = 0;
				gs.opponent.altitude = 0;
				// altitude was just zeroed, so the height term drops out and both fighters stand
				// at viewY + viewHeight - 20.
				gs.player.screenY = gs.viewY + gs.viewHeight - 20 - (gs.player.altitude * 80 >> 16);
				gs.player.screenX = (gs.player.worldX * gs.arenaWidth) / gs.arenaUnits;
				gs.opponent.screenY = gs.viewY + gs.viewHeight - 20 - (gs.opponent.altitude * 80 >> 16);
				gs.opponent.screenX = (gs.opponent.worldX * gs.arenaWidth) / gs.arenaUnits;
				GameHelper.clearSuperState(gs);
				// The player must end facing 0 and the opponent facing 1, the orientation
				// resetFighters gives them; flipDirection is called only when that does not
				// already hold.
				if(gs.player.facing == 1)
					Combat.flipDirection(gs, gs.player);
				if(gs.opponent.facing == 0)
					Combat.flipDirection(gs, gs.opponent);
			} else
			{
				gs.counter += scaleSpeed(gs, BattleState.centerY, 1);
			}
			// After the branch, screen is 6409 if the scene was staged, so initCursor runs only on
			// ticks that stay on 270.
			if(gs.screen == 270)
				GameHelper.initCursor(gs);
			gs.redraw = true;
			break;

		case 271: 
			// Next round: matchLost is cleared unless the opponent already has two wins, and the
			// screen is painted black directly. changeScreen(400) must come before resetFighters,
			// which keys its counter, busy and sound 24 setup on screen 400.
			if(gs.ready || backPressed)
			{
				BattleState.resetInput();
				if(gs.opponent.wins != 2)
					gs.matchLost = false;
				gs.setSoftKeys((byte)-1, (byte)-1);
				gs.graphics.setColor(0);
				gs.graphics.fillRect(0, 0, BattleState.screenWidth, BattleState.screenHeight);
				gs.changeScreen(400);
				resetFighters(gs);
				return true;
			} else
			{
				gs.counter += scaleSpeed(gs, BattleState.centerY, 1);
				gs.redraw = true;
			}
			break;

		case 400: 
			if(gs.ready || backPressed)
			{
				// From the second round on, with skip value 0, the intro holds at least 7 s from
				// the stateTime set by resetFighters: with roundCount 1 and 5 s elapsed it keeps
				// waiting. The first round moves on as soon as it is ready.
				if(gs.menus[1].items[2].value == 0 && gs.roundCount > 0 && gs.now - gs.stateTime < 7000L)
					break;
				gs.changeScreen(128);
				gs.stateTime = gs.now;
			} else
			{
				gs.counter += scaleSpeed(gs, BattleState.centerY, 1);
			}
			break;

		// Running fight. The timer counts down by frameTime only while it is enabled and combat is
		// not paused, and never goes below 0. A disabled timer stays at -1 and never reaches 0, so
		// only a fighter in state 7 ends the round.
		case 1153: 
			if(gs.menus[1].items[1].value == 0 && !gs.pauseCombat)
				gs.timer = BattleState.clampMin((int)(gs.timer - gs.frameTime), 0);
			if(gs.player.state == 7 || gs.opponent.state == 7 || gs.timer == 0L)
			{
				// Result from health: 0 if the player is ahead and 1 if the opponent is. Equal
				// health gives 3 when both are in state 7 and 2 otherwise, so a time-out at 40 to
				// 40 gives 2.
				if(gs.player.health > gs.opponent.health)
					gs.result = 0;
				else
				if(gs.player.health < gs.opponent.health)
					gs.result = 1;
				else
				if(gs.player.state == 7 && gs.opponent.state == 7)
					gs.result = 3;
				else
					gs.result = 2;
				// Each fighter in state 7 plays effect 23 if it is kind 1 and 22 for any other
				// kind, so a double KO plays two.
				if(gs.player.state == 7)
					if(gs.player.kind == 1)
						GameHelper.playEffect(gs, 23);
					else
						GameHelper.playEffect(gs, 22);
				if(gs.opponent.state == 7)
					if(gs.opponent.kind == 1)
						GameHelper.playEffect(gs, 23);
					else
						GameHelper.playEffect(gs, 22);
				gs.changeScreen(1154);
				gs.stateTime = gs.now;
				// roundCount stops at 2, so the banner on 128 shows at most round 3. Dizzy timers
				// are zeroed, so the pause shift leaves them alone.
				gs.roundCount++;
				if(gs.roundCount > 2)
					gs.roundCount = 2;
				gs.player.dizzyStart = 0L;
				gs.opponent.dizzyStart = 0L;
			}
			break;

		case 1154: 
			// wait until both fighters have settled before scoring the round
			if(gs.player.action != 30 && gs.opponent.action != 30 && gs.timer != 0L || gs.player.hitStun != 0 || gs.player.altitude > 1 || gs.player.projectile.frame != 127 || gs.player.damageTrail != 0 || gs.opponent.hitStun != 0 || gs.opponent.altitude > 1 || gs.opponent.projectile.frame != 127 || gs.opponent.damageTrail != 0 || gs.player.action != 30 && gs.player.action != 0 && gs.player.action != 1 && gs.player.action != 5 || gs.opponent.action != 30 && gs.opponent.action != 0 && gs.opponent.action != 1 && gs.opponent.action != 5 || gs.player.state != 0 && gs.player.state != 1 && gs.player.state != 7 || gs.opponent.state != 0 && gs.opponent.state != 1 && gs.opponent.state != 7)
			{
				// While the fighters settle, inputLatch is set to 1 unless the timer ran out or
				// combat is paused.
				if(gs.timer != 0L && !gs.pauseCombat)
					gs.inputLatch = 1;
				break;
			}
			// Scoring: a double KO gives both a win. A win plays action 48 on the winner and 50 on
			// the loser unless the loser is in state 7. A time draw puts each fighter not in state
			// 0 into action 10.
			if(gs.result == 3)
			{
				gs.player.wins++;
				gs.opponent.wins++;
			} else
			if(gs.result == 0)
			{
				gs.player.wins++;
				Combat.setAction(gs, gs.player, (byte)48);
				if(gs.opponent.state != 7)
					Combat.setAction(gs, gs.opponent, (byte)50);
			} else
			if(gs.result == 1)
			{
				gs.opponent.wins++;
				Combat.setAction(gs, gs.opponent, (byte)48);
				if(gs.player.state != 7)
					Combat.setAction(gs, gs.player, (byte)50);
			} else
			if(gs.result == 2)
			{
				if(gs.player.state != 0)
					Combat.setAction(gs, gs.player, (byte)10);
				if(gs.opponent.state != 0)
					Combat.setAction(gs, gs.opponent, (byte)10);
			}
			// The outer test skips match-end handling when both have two wins. Otherwise, outside
			// gameMode 1, a player at two wins calls winMatch. An opponent at two wins sets
			// matchLost, restores the score from scoreBackup and saves.
			if(gs.player.wins != 2 || gs.opponent.wins != 2)
				if(gs.player.wins == 2 && gs.gameMode != 1)
				{
					gs.matchLost = false;
					gs.winMatch();
				} else
				if(gs.opponent.wins == 2 && gs.gameMode != 1)
				{
					gs.matchLost = true;
					gs.score = gs.scoreBackup;
					GameHelper.saveState(gs);
				}
			gs.inputLatch = 0;
			gs.stateTime = gs.now;
			// A time-out goes through the banner on 5 first; any other ending goes straight to 6.
			if(gs.timer == 0L)
				gs.changeScreen(5);
			else
				gs.changeScreen(6);
			break;

		// Countdown started by confirming 16427: after 3 s or a key it plays sound 24 and starts
		// the screen 8 transition with busy set.
		case 4103: 
			if(gs.now - gs.stateTime > 3000L || anyKey)
			{
				BattleState.resetInput();
				GameHelper.playSound(gs, 24, 0);
				gs.changeScreen(8);
				gs.stateTime = gs.now;
				gs.counter = 0;
				gs.ready = false;
				gs.busy = true;
			}
			break;

		// Quote screen with soft key 2 shown; 5 s or a key moves to 6422.
		case 6154: 
			gs.setSoftKeys((byte)2, (byte)-1);
			if(gs.now - gs.stateTime > 5000L || anyKey)
			{
				gs.changeScreen(6422);
				gs.counter = 0;
				gs.ready = false;
				gs.busy = false;
			}
			break;

		// Waits for ready, then shows the quote screen 6154.
		case 6409: 
			if(gs.ready)
			{
				gs.changeScreen(6154);
				gs.stateTime = gs.now;
			} else
			{
				gs.counter += scaleSpeed(gs, BattleState.centerY, 1);
			}
			break;

		// Once ready, the screen is painted black and the next scene chosen. A player who did not
		// win (result not 0, and not a double KO with the player on two wins) goes to scene 3,
		// screen 276.
		case 6422: 
			if(gs.ready)
			{
				gs.setSoftKeys((byte)-1, (byte)-1);
				gs.graphics.setColor(0);
				gs.graphics.fillRect(0, 0, BattleState.screenWidth, BattleState.screenHeight);
				if(gs.result != 0 && (gs.result != 3 || gs.player.wins < 2))
				{
					gs.changeScene((byte)3, 276);
					return true;
				}
				// When defeatedCount equals maxRounds + 1, the opponent takes the player's kind
				// and scene 2 opens on 51098, where resetFighters raises the view by 110 px.
				if(gs.defeatedCount == BattleState.maxRounds + 1)
				{
					gs.opponent.kind = gs.player.kind;
					gs.changeScene((byte)2, 51098);
					return true;
				}
				// Otherwise gameMode 1 returns to 276 after initCursor, and other modes go to 277.
				if(gs.gameMode == 1)
				{
					GameHelper.initCursor(gs);
					gs.changeScene((byte)3, 276);
				} else
				{
					gs.changeScene((byte)3, 277);
				}
				return true;
			}
			gs.counter += scaleSpeed(gs, BattleState.centerY, 1);
			break;

		// Continue dialog: keys 3 and 6 both toggle choice, since (1 + 1) % 2 = 0. A confirmed
		// press restores scoreBackup outside gameMode 1.
		case 16427: 
			if(BattleState.isPressed(3) || BattleState.isPressed(6))
				gs.choice = (gs.choice + 1) % 2;
			if(anyKey)
			{
				if(gs.gameMode != 1)
					gs.score = gs.scoreBackup;
				gs.setSoftKeys((byte)-1, (byte)-1);
				if(gs.choice == 0)
				{
					// changeScreen comes before resetFighters so that it sees 4103 and clears
					// roundCount and both win counts.
					gs.changeScreen(4103);
					resetFighters(gs);
				} else
				{
					// Declining marks the match lost and saves outside gameMode 1, then leaves for
					// scene 3, screen 276.
					if(gs.gameMode != 1)
					{
						gs.matchLost = true;
						GameHelper.saveState(gs);
					}
					gs.changeScene((byte)3, 276);
				}
				return true;
			}
			break;

		// Score table display; back leaves through 26914.
		case 26657: 
			if(backPressed)
			{
				gs.changeScreen(26914);
				gs.counter = 0;
				gs.ready = false;
				gs.busy = false;
			}
			break;

		// ready is set just before the test, so this phase moves to 26657 on the same tick it
		// runs.
		case 26912: 
			gs.ready = true;
			if(gs.ready)
			{
				gs.changeScreen(26657);
				gs.stateTime = gs.now;
			}
			else
			if(backPressed)
			{
				gs.changeScreen(26914);
				gs.counter = 0;
				gs.ready = false;
				gs.busy = false;
			} else
			{
				gs.counter += scaleSpeed(gs, BattleState.centerY, 1);
			}
			break;

		// ready is likewise set here, so the scene changes to 1, screen 24 on the first tick.
		case 26914: 
			gs.ready = true;
			if(gs.ready)
			{
				gs.changeScene((byte)1, 24);
				return true;
			}
			gs.counter += scaleSpeed(gs, BattleState.centerY, 1);
			break;
		// Once ready, result becomes the first rank 0..4 whose score is strictly beaten, or 5 for
		// no place; this relies on scores being sorted high to low. With scores 5000, 4000, 3000,
		// 2000, 1000, a score of 3500 ranks 2 and a score of 3000 ranks 3.
		case 51098: 
			gs.setSoftKeys((byte)-1, (byte)5);
			if(gs.ready)
			{
				if(gs.score > gs.scores[0])
					gs.result = 0;
				else
				if(gs.score > gs.scores[1])
					gs.result = 1;
				else
				if(gs.score > gs.scores[2])
					gs.result = 2;
				else
				if(gs.score > gs.scores[3])
					gs.result = 3;
				else
				if(gs.score > gs.scores[4])
					gs.result = 4;
				else
					gs.result = 5;
				if(gs.result != 5)
				{
					// Entries below the rank move down one and the last is dropped: for rank 2,
					// slot 4 takes slot 3 and slot 3 takes slot 2, freeing slot 2.
					for(int i = 4; i > gs.result; i--)
					{
						gs.scores[i] = gs.scores[i - 1];
						BattleState.copyChars(gs.names[i], gs.names[i - 1]);
					}

				}
				// timer now holds a wall time, the clock that the 5 s step on 51099 measures from.
				BattleState.flags |= 16;
				gs.changeScreen(51099);
				gs.nameInputX = 0;
				gs.nameInputY = -1;
				gs.quoteHeight = 0;
				gs.stateTime = gs.now;
				gs.timer = gs.now;
			} else
			{
				gs.counter += scaleSpeed(gs, BattleState.centerY, 1);
			}
			break;

		// Sprite slot 6 is disposed on every tick of this phase; the catch covers the slot already
		// being null.
		case 51099: 
			try
			{
				gs.sprites[6].dispose();
				gs.sprites[6] = null;
			}
			catch(Exception ignored) { }
			gs.setSoftKeys((byte)-1, (byte)5);
			gs.menuId = 0;
			// nameInputX climbs in steps of 98, every 5 s or on key 6, until it reaches
			// quoteHeight; the OK key (cancel) ends the wait at once.
			if(gs.nameInputX < gs.quoteHeight && !cancel)
			{
				if(gs.now - gs.timer > 5000L || BattleState.isPressed(6))
				{
					gs.timer = gs.now;
					gs.nameInputX += 98;
				}
			} else
			if(gs.result != 5)
			{
				// A ranked score opens name entry on 51100, with the name preset to the letter A,
				// two blanks and a 0 terminator at index 3.
				BattleState.flags |= 32;
				gs.changeScreen(51100);
				gs.fadeIn = false;
				gs.cursorPos = 0;
				gs.stateTime = gs.now;
				gs.names[gs.result][0] = 65;
				gs.names[gs.result][1] = 32;
				gs.names[gs.result][2] = 32;
				gs.names[gs.result][3] = 0;
			} else
			{
				// Without a rank, the transition counter is mirrored and the state reset and
				// saved; 51101 then waits for ready.
				gs.changeScreen(51101);
				gs.ready = false;
				gs.busy = false;
				mirrorTransition(gs);
				GameHelper.resetState(gs);
				GameHelper.saveState(gs);
			}
			break;

		// Soft key 4 is offered only once the cursor has moved past the first letter.
		case 51100: 
			if(gs.cursorPos > 0)
				gs.setSoftKeys((byte)0, (byte)4);
			else
				gs.setSoftKeys((byte)0, (byte)-1);
			boolean next = false;
			if(anyKey)
			{
				// Fire moves to the next letter. At index 3 it commits the score into
				// scores[result] and saves.
				if(gs.result != 5 && gs.cursorPos != 3)
				{
					next = true;
					// Moving onto a blank turns it into A, so every letter the cursor reaches is
					// filled.
					gs.cursorPos = BattleState.clampMax(gs.cursorPos + 1, 3);
					if(gs.names[gs.result][gs.cursorPos] == ' ')
						gs.names[gs.result][gs.cursorPos] = 'A';
					BattleState.playTone(300);
				} else
				{
					gs.changeScreen(51101);
					gs.ready = false;
					gs.busy = false;
					mirrorTransition(gs);
					gs.scores[gs.result] = gs.score;
					gs.drawHighScore = true;
					GameHelper.resetState(gs);
					GameHelper.saveState(gs);
				}
			}
			// With no rank there is no name to edit.
			if(gs.result == 5)
				break;
			if(gs.cursorPos < 3)
			{
				// Up steps A toward Z and wraps Z to A; any other character, such as a blank,
				// becomes A. Down mirrors this and turns a blank into Z. The terminator at index 3
				// is never edited, since cursorPos must be below 3.
				if(BattleState.isPressed(6))
				{
					if(gs.names[gs.result][gs.cursorPos] < 'Z' && gs.names[gs.result][gs.cursorPos] >= 'A')
						gs.names[gs.result][gs.cursorPos]++;
					else
						gs.names[gs.result][gs.cursorPos] = 'A';
					return true;
				}
				if(BattleState.isPressed(3))
				{
					if(gs.names[gs.result][gs.cursorPos] > 'A' && gs.names[gs.result][gs.cursorPos] <= 'Z')
						gs.names[gs.result][gs.cursorPos]--;
					else
						gs.names[gs.result][gs.cursorPos] = 'Z';
					return true;
				}
			}
			// The next flag stops a fire press that already advanced from moving the cursor a
			// second time; key 7 also moves right, and clampMax keeps the cursor at 3 at most.
			if((BattleState.isPressed(7) || anyKey) && !next)
			{
				gs.cursorPos = BattleState.clampMax(gs.cursorPos + 1, 3);
				if(gs.names[gs.result][gs.cursorPos] == ' ')
					gs.names[gs.result][gs.cursorPos] = 'A';
				gs.blinkTimer = 0;
				gs.blinkPhase = 0;
				return true;
			}
			// Key 5 moves left and never goes below 0.
			if(BattleState.isPressed(5))
			{
				gs.cursorPos = BattleState.clampMin(gs.cursorPos - 1, 0);
				return true;
			}
			// Back blanks the letter under the cursor at positions 1 and 2, then moves left: from
			// 2 it writes a blank there and lands on 1. At 0 nothing moves and no tone plays.
			if(backPressed)
			{
				if(gs.cursorPos == 1 || gs.cursorPos == 2)
					gs.names[gs.result][gs.cursorPos] = 32;
				int last = BattleState.clampMin(gs.cursorPos - 1, 0);
				if(gs.cursorPos != 0)
					BattleState.playTone(300);
				gs.cursorPos = last;
				gs.blinkTimer = 0;
				gs.blinkPhase = 0;
			}
			gs.blinkTimer = 0;
			gs.blinkPhase = 0;
			break;

		// Waits for ready, then returns to scene 1, screen 24.
		case 51101: 
			gs.setSoftKeys((byte)-1, (byte)-1);
			if(gs.ready)
			{
				gs.changeScene((byte)1, 24);
				return true;
			}
			gs.counter += scaleSpeed(gs, BattleState.centerY, 1);
			break;

		}
		return false;
	}

	// Draws the HUD, round messages, win texts and the high score table
	static void drawBattle(BattleState gs) {
		// hOff is the HUD top, taken from slot 0 when the HUD is drawn. The bars are anchored 16
		// px either side of centerX and grow outward from there.
		int hOff = 0;
		short leftBarX = (short)(BattleState.centerX - 16);
		short rightBarX = (short)(BattleState.centerX + 16);
		// loadPhase 6 skips all battle drawing and shows only the score table below.
		if(gs.loadPhase != 6)
		{
			// Screens 4103 and 8 show texts[36] and close the entry pass with endEntryPass(true).
			if(gs.screen == 4103 || gs.screen == 8)
			{
				gs.drawText(gs.texts[36], BattleState.centerX, BattleState.centerY, (short)gs.fontId, 32);
				gs.endEntryPass(true);
			}
			// The HUD is drawn only while bits 0x800 and 0x8000 of screen are clear.
			if((gs.screen & 0x800) == 0 && (gs.screen & 0x8000) == 0)
			{
				hOff = getHudOffset(gs, (short)0);
				// flags bit 8, set at the end of battle loading, repaints the static HUD art into
				// offscreen: the top 40 rows go black and sprite 2 frame 2 is drawn. Without it,
				// backBuffer is copied to the screen at 0,0. The bit is cleared only after the bar
				// frames and score labels below are painted too.
				if((BattleState.flags & 8) != 0)
				{
					Graphics saved = gs.graphics;
					gs.graphics = gs.offscreen;
					gs.graphics.setColor(0);
					gs.graphics.fillRect(0, 0, BattleState.screenWidth, 40);
					gs.sprites[2].draw(gs.graphics, 2, 104, hOff + 13, 0, 0, 0);
					gs.graphics = saved;
				} else
				{
					if(gs.screen == 4103 || gs.screen == 8)
						gs.restoreClip();
					gs.drawImage(gs.backBuffer, 0, 0);
				}
				// flags bit 2 draws both fighter names into boardGraphics once; flags &= -3 clears
				// just that bit, since -3 has every bit set except 2.
				if((BattleState.flags & 2) != 0)
				{
					Graphics saved = gs.graphics;
					gs.graphics = gs.boardGraphics;
					// The board image starts at viewY, so this shift lets screen y values be used
					// and is undone below.
					gs.graphics.translate(0, -gs.viewY);
					// If the arena fits the screen, the names sit at its two edges. Otherwise, if
					// seven small-font characters take more than 100 px, they go at the quarter
					// points, else 100 px out from the bar anchors. Example: a character width of
					// 14 gives 15 * 7 = 105, over 100, so quarter points.
					if(gs.arenaWidth <= BattleState.screenWidth)
					{
						GameHelper.drawTextLine(gs, fighterNames[gs.player.kind], gs.screenX + 1, hOff + 32 + 1, (short)gs.smallFont, 16);
						GameHelper.drawTextLine(gs, fighterNames[gs.opponent.kind], (gs.screenX + gs.arenaWidth) - 1, hOff + 32 + 1, (short)gs.smallFont, 64);
					} else
					if(100 < (fontWidths[gs.smallFont] + 1) * 7)
					{
						GameHelper.drawTextLine(gs, fighterNames[gs.player.kind], BattleState.screenWidth / 4, hOff + 32 + 1, (short)gs.smallFont, 32);
						GameHelper.drawTextLine(gs, fighterNames[gs.opponent.kind], (BattleState.screenWidth * 3) / 4, hOff + 32 + 1, (short)gs.smallFont, 32);
					} else
					{
						GameHelper.drawTextLine(gs, fighterNames[gs.player.kind], leftBarX - 100, hOff + 32 + 1, (short)gs.smallFont, 16);
						GameHelper.drawTextLine(gs, fighterNames[gs.opponent.kind], rightBarX + 100, hOff + 32 + 1, (short)gs.smallFont, 64);
					}
					gs.graphics.translate(0, gs.viewY);
					BattleState.flags &= -3;
					gs.graphics = saved;
				}
				// Two digits, timer / 10000 and (timer % 10000) / 1000: 45300 shows 4 and 5, and
				// the start value 99999 shows 9 and 9. A disabled timer shows a single bar
				// character instead.
				if(gs.menus[1].items[1].value == 0)
				{
					GameHelper.drawChar(gs, (char)(48L + gs.timer / 10000L), BattleState.centerX - gs.charWidth - 1, hOff + 32, (short)gs.timerFont);
					GameHelper.drawChar(gs, (char)(48L + (gs.timer % 10000L) / 1000L), BattleState.centerX + 1, hOff + 32, (short)gs.timerFont);
				} else
				{
					GameHelper.drawChar(gs, '|', BattleState.centerX - gs.charWidth / 2, hOff + 32 + 3, (short)gs.timerFont);
				}
				// Banners are hidden on the tally screens 3 and 12 and in gameMode 1; each counter
				// drops by one per draw, not per tick.
				if((gs.comboBanner > 0L || gs.bonusBanner > 0L) && gs.screen != 3 && gs.screen != 12 && gs.gameMode != 1)
				{
					if(gs.bonusBanner > 0L)
					{
						int len = gs.measureText("1 " + gs.texts[41], (short)gs.fontId, 16);
						int slideX;
						// Above 23 the text slides in from -len; from 8 to 23 it rests at x 15; at
						// 7 and below it slides back out. With len 70 the step is 70 / 7 = 10:
						// counter 30 gives -70, 24 gives -10, 7 gives 0 and 1 gives -60.
						if(gs.bonusBanner > 23L)
							slideX = (int)((30L - gs.bonusBanner) * (len / 7L)) - len;
						else
						if(gs.bonusBanner > 7L)
							slideX = 15;
						else
							slideX = (int)(gs.bonusBanner * (len / 7L)) - len;
						gs.bonusBanner--;
						// The bonus banner parks at -1 on reaching 0; both tests check > 0, so
						// either end value hides it.
						if(gs.bonusBanner == 0L)
							gs.bonusBanner = -1L;
						gs.drawText(gs.texts[41], slideX, hOff + 18 + 3 + 2 * gs.fontSize + 2 * gs.lineGap, (short)gs.fontId, 16);
						gs.drawText("300 " + gs.texts[40], slideX, hOff + 18 + 3 + 2 * gs.fontSize + 3 * gs.lineGap + 1, (short)gs.smallFont, 16);
					}
					if(gs.comboBanner > 0L)
					{
						int len = gs.measureText("1 " + gs.texts[39], (short)gs.fontId, 16);
						int slideX;
						if(gs.comboBanner > 23L)
							slideX = (int)((30L - gs.comboBanner) * (len / 7L)) - len;
						else
						if(gs.comboBanner > 7L)
							slideX = 15;
						else
							slideX = (int)(gs.comboBanner * (len / 7L)) - len;
						gs.comboBanner--;
						// The combo line is built from sprite fonts: the label, then " [X ] "
						// right after it, then the hit count 17 px further on, with the bonus line
						// one lineGap below.
						int l = gs.sprites[0].stringWidth(gs.texts[39]);
						gs.sprites[0].drawString(gs.graphics, gs.texts[39], slideX, (hOff + 30 + 32 + 3 + 2 * gs.fontSize), 16);
						gs.sprites[1].drawString(gs.graphics, " [X ] ", slideX + l, (hOff + 30 + 32 + 3 + 2 * gs.fontSize), 16);
						gs.sprites[0].drawString(gs.graphics, "" + gs.hits, (slideX + l) + 17, (hOff + 30 + 32 + 3 + 2 * gs.fontSize), 16);
						gs.drawText("" + gs.bonusHits + " " + gs.texts[40], slideX, (hOff + 30 + 32 + 3 + 2 * gs.fontSize) + gs.lineGap + 1, (short)gs.smallFont, 16);
					}
				}
				// Health bars show when bit 0x100 of screen is clear, or on screen 400 once ready.
				if((gs.screen & 0x100) == 0 || gs.screen == 400 && gs.ready)
				{
					if((BattleState.flags & 8) != 0)
					{
						Graphics saved = gs.graphics;
						gs.graphics = gs.offscreen;
						gs.restoreClip();
						gs.sprites[2].drawPart(gs.graphics, 9, leftBarX - 100, hOff + 12, 0);
						gs.sprites[2].drawPart(gs.graphics, 9, rightBarX, hOff + 12, 0);
						gs.graphics = saved;
					}
					if((gs.screen & 0x100) == 0 || gs.screen == 400 && gs.ready)
					{
						// Bar length is health plus damageTrail (96 * x / 96 leaves x unchanged),
						// so a fresh fighter shows 96 px. The player bar ends 2 px left of
						// leftBarX; the opponent bar starts 2 px right of rightBarX.
						int len = (96 * (gs.player.health + gs.player.damageTrail)) / 96;
						gs.drawBar(leftBarX - len - 2, hOff, len, 25);
						gs.sprites[2].drawPart(gs.graphics, 10, leftBarX - 100, hOff + 12, 0);
						len = (96 * (gs.opponent.health + gs.opponent.damageTrail)) / 96;
						if(len == 0 && gs.opponent.health != 0)
							len = gs.opponent.health;
						gs.drawBar(rightBarX + 2, hOff, len, 25);
						gs.sprites[2].drawPart(gs.graphics, 10, rightBarX, hOff + 12, 0);
					}
					gs.restoreClip();
					// Win markers are hidden on 271, 400 and 269; each win adds a marker 15 px
					// further out from its bar.
					if(gs.screen == 271 || gs.screen == 400 || gs.screen == 269)
					{
						;
					} else
					{
						if(gs.player.wins >= 1)
							gs.sprites[2].draw(gs.graphics, 1, (leftBarX - 1) - 15, hOff + 30, 0, 0, 0);
						if(gs.player.wins >= 2)
							gs.sprites[2].draw(gs.graphics, 1, (leftBarX - 1) - 30, hOff + 30, 0, 0, 0);
						if(gs.opponent.wins >= 1)
							gs.sprites[2].draw(gs.graphics, 1, rightBarX + 2, hOff + 30, 0, 0, 0);
						if(gs.opponent.wins >= 2)
							gs.sprites[2].draw(gs.graphics, 1, (rightBarX + 2) + 15, hOff + 30, 0, 0, 0);
					}
				}
				// Score row outside gameMode 1. Labels are repainted into offscreen only while
				// flags bit 8 is set, and the numbers every frame. The high score shown is the
				// larger of score and scores[0].
				if(getHudOffset(gs, (short)3) > 0 && gs.gameMode != 1)
				{
					if((BattleState.flags & 8) != 0)
					{
						Graphics saved = gs.graphics;
						gs.graphics = gs.offscreen;
						gs.drawText("" + gs.texts[84] + " ", 7, getHudOffset(gs, (short)3) + 5, (short)gs.smallFont, 16);
						gs.drawText("" + gs.texts[42] + " ", 147, getHudOffset(gs, (short)3) + 5, (short)gs.smallFont, 16);
						gs.graphics = saved;
					}
					gs.drawText("" + gs.score, 55, getHudOffset(gs, (short)3) + 5, (short)gs.smallFont, 16);
					int hi = gs.scores[0];
					if(gs.score > gs.scores[0])
						hi = gs.score;
					gs.drawText("" + hi, 180, getHudOffset(gs, (short)3) + 5, (short)gs.smallFont, 16);
				}
				if((BattleState.flags & 8) != 0)
					BattleState.flags &= -9;
			}
			// Phase captions: the round number on 128 (roundCount 0 shows 1), then the texts for
			// 132, 5, 6 and 11; screen 16427 draws its dialog.
			if(gs.screen == 128)
				gs.drawText(gs.texts[43] + " " + (gs.roundCount + 1), BattleState.centerX, 90, (short)gs.fontId, 32);
			else
			if(gs.screen == 132)
				gs.drawText(gs.texts[44], BattleState.centerX, 90, (short)gs.fontId, 32);
			else
			if(gs.screen == 5)
				gs.drawText(gs.texts[46], BattleState.centerX, 75, (short)gs.fontId, 32);
			else
			if(gs.screen == 6)
			{
				if(gs.result == 0)
					gs.drawText("KO", BattleState.centerX, 75, (short)gs.fontId, 32);
				else
				if(gs.result == 1)
					gs.drawText("KO", BattleState.centerX, 75, (short)gs.fontId, 32);
				else
				if(gs.result == 2)
					gs.drawText(gs.texts[49], BattleState.centerX, 75, (short)gs.fontId, 32);
				else
				if(gs.result == 3)
					gs.drawText(gs.texts[50], BattleState.centerX, 75, (short)gs.fontId, 32);
			} else
			if(gs.screen == 11)
				gs.drawText(gs.texts[51], BattleState.centerX, hOff + 32 + 33, (short)gs.fontId, 32);
			else
			if(gs.screen == 16427)
			{
				gs.setSoftKeys((byte)0, (byte)-1);
				Combat.drawDialog(gs, 10);
			}
			// Tally lines appear only after a won round, on 3 and 12. The amounts are drawn
			// outside gameMode 1, over a screen first filled with colour 0.
			if(gs.result == 0)
			{
				if(gs.screen == 3 || gs.screen == 12)
				{
					if(gs.gameMode != 1)
					{
						gs.fillRect(0, 0, BattleState.screenWidth, BattleState.screenHeight, 0);
						if(gs.menus[1].items[1].value == 0)
						{
							gs.drawText(gs.texts[52], BattleState.centerX - 7 * gs.charWidth, hOff + 32 + 23, (short)gs.fontId, 16);
							gs.drawText("" + gs.bonus, BattleState.centerX + 7 * gs.charWidth, hOff + 32 + 23, (short)gs.fontId, 64);
						}
						gs.drawText(gs.texts[54], BattleState.centerX - 7 * gs.charWidth, hOff + 32 + 37, (short)gs.fontId, 16);
						gs.drawText("" + gs.bonusBase, BattleState.centerX + 7 * gs.charWidth, hOff + 32 + 37, (short)gs.fontId, 64);
					}
					// The prompt is drawn on ticks where tick % 15 is 6..14, nine of every
					// fifteen.
					if(gs.screen == 12 && gs.tick % 15 > 5 && gs.gameMode != 1)
						gs.sprites[0].drawString(gs.graphics, gs.texts[157], BattleState.centerX, 250, 17);
				}
				if(gs.screen == 12 && gs.gameMode != 1)
				{
					gs.drawText(gs.texts[37], BattleState.centerX - 7 * gs.charWidth, hOff + 32 + 53, (short)gs.fontId, 16);
					gs.drawText("" + (gs.bonus + gs.bonusBase), BattleState.centerX + 7 * gs.charWidth, hOff + 32 + 53, (short)gs.fontId, 64);
				}
			}
			// On the quote screens, the first draw after needsLayout (set when 269 or 270 stages
			// the scene) picks quoteIndex from nextRandom() % 2. It stores the return of a
			// drawWrappedText call with anchor 8 in quoteHeight. The quote of the side with two
			// wins is used.
			if(gs.screen == 6409 || gs.screen == 6154 || gs.screen == 6422)
			{
				if(gs.needsLayout)
				{
					gs.needsLayout = false;
					gs.quoteIndex = gs.nextRandom() % 2;
					// Text margins stay at least 10 px inside the screen: left is max(screenX + 2,
					// 10), right is min(arena right - 4, screenWidth - 10).
					int left = BattleState.clampMin(gs.screenX + 2, 10);
					int right = BattleState.clampMax(gs.screenX + gs.arenaWidth - 4, BattleState.screenWidth - 10);
					if(gs.player.wins == 2)
						gs.quoteHeight = GameHelper.drawWrappedText(gs, gs.playerQuotes[gs.quoteIndex], left, 0, left, right, (short)gs.fontId, 8);
					else
						gs.quoteHeight = GameHelper.drawWrappedText(gs, gs.opponentQuotes[gs.quoteIndex], left, 0, left, right, (short)gs.fontId, 8);
				}
				// The visible quote's top is viewY + viewHeight / 3 - quoteHeight, floored at 5,
				// then 30 px higher: with viewY 40, viewHeight 120 and quoteHeight 30 that gives
				// 40 + 40 - 30 - 30 = 20.
				int left = BattleState.clampMin(gs.screenX + 2, 10);
				int right = BattleState.clampMax(gs.screenX + gs.arenaWidth - 4, BattleState.screenWidth - 10);
				int y = BattleState.clampMin(gs.viewY + gs.viewHeight / 3 - gs.quoteHeight, 5);
				if(gs.player.wins == 2)
					GameHelper.drawWrappedText(gs, gs.playerQuotes[gs.quoteIndex], left, y - 30, left, right, (short)gs.fontId, 16);
				else
					GameHelper.drawWrappedText(gs, gs.opponentQuotes[gs.quoteIndex], left, y - 30, left, right, (short)gs.fontId, 16);
				if(gs.screen == 6154 && gs.tick % 15 > 5)
					gs.sprites[0].drawString(gs.graphics, gs.texts[157], BattleState.centerX, 303 - gs.fontSize, 17);
			}
		}
		// Score table on loadPhase 6 and on screens 26657, 26912 and 26914: a label, a name and a
		// score per row, rows 40 px apart starting at y 75.
		if(gs.loadPhase == 6 || gs.screen == 26657 || gs.screen == 26912 || gs.screen == 26914)
		{
			int h = gs.viewY - 40;
			int off = gs.viewHeight / 7 + 6;
			gs.drawText("[" + gs.texts[55] + "]", BattleState.centerX + 9, h + off - gs.lineGap / 2, (short)gs.fontId, 3);
			gs.drawText(gs.texts[56], BattleState.centerX - 100, 75, (short)gs.fontId, 16);
			gs.drawText(gs.texts[57], BattleState.centerX - 100, 115, (short)gs.fontId, 16);
			gs.drawText(gs.texts[58], BattleState.centerX - 100, 155, (short)gs.fontId, 16);
			gs.drawText(gs.texts[59], BattleState.centerX - 100, 195, (short)gs.fontId, 16);
			gs.drawText(gs.texts[60], BattleState.centerX - 100, 235, (short)gs.fontId, 16);
			GameHelper.drawTextLine(gs, gs.names[0], BattleState.centerX, 75, (short)gs.fontId, 32);
			GameHelper.drawTextLine(gs, gs.names[1], BattleState.centerX, 115, (short)gs.fontId, 32);
			GameHelper.drawTextLine(gs, gs.names[2], BattleState.centerX, 155, (short)gs.fontId, 32);
			GameHelper.drawTextLine(gs, gs.names[3], BattleState.centerX, 195, (short)gs.fontId, 32);
			GameHelper.drawTextLine(gs, gs.names[4], BattleState.centerX, 235, (short)gs.fontId, 32);
			gs.drawText("" + gs.scores[0], BattleState.centerX + 100, 75, (short)gs.fontId, 64);
			gs.drawText("" + gs.scores[1], BattleState.centerX + 100, 115, (short)gs.fontId, 64);
			gs.drawText("" + gs.scores[2], BattleState.centerX + 100, 155, (short)gs.fontId, 64);
			gs.drawText("" + gs.scores[3], BattleState.centerX + 100, 195, (short)gs.fontId, 64);
			gs.drawText("" + gs.scores[4], BattleState.centerX + 100, 235, (short)gs.fontId, 64);
		}
	}

	// Vertical offset of a HUD slot for the current phase
	static int getHudOffset(BattleState gs, short i)
	{
		// Slot 6 is always a quarter of viewH, whatever the phase.
		if(i == 6)
			return 0 + gs.viewH / 4;
		// Phases with bit 0x8000 or 0x2000 of screen move slots 2, 3 and 5; other slots fall
		// through to the normal table.
		if((gs.screen & 0x8000) != 0 || (gs.screen & 0x2000) != 0)
		{
			switch(i)
			{
			case 2:
				// Subtracting -40 adds 40: with centerY 160 and viewHeight 120, slot 2 is 140 here
				// against 100 normally.
				return BattleState.centerY - gs.viewHeight / 2 - -40;

			case 3:
				return 55;

			case 5:
				return 204;
			}
		}
		switch(i)
		{
		case 0:
			return 2 + FontMap.fontHeights[gs.smallFont];

		case 1:
			return 37;

		case 2:
			return BattleState.centerY - (gs.viewHeight >> 1);

		case 3:
			return 2;

		case 4:
			return 3 + FontMap.fontHeights[gs.smallFont];
		}
		// Unlisted slots, including slot 5 outside those phases, give 0.
		return 0;
	}

	/**
	 * Scales i by frameTime / 64 and clamps it to 1..0x10000 / j + 1, so a step is never 0. With i
	 * 160 and frameTime 40, 6400 >> 6 = 100; frameTime 0 gives 1. Every caller here passes j = 1,
	 * making the cap 65537.
	 */
	static int scaleSpeed(BattleState gs, int i, int j)
	{
		i = (int)(i * gs.frameTime >> 6);
		i = BattleState.clamp(i, 1, 0x10000 / j + 1);
		return i;
	}

	/**
	 * Rewrites counter as whole blocks of 20 counted back from centerY, so a half-run transition
	 * turns round: counter 130 gives 6 blocks and counter (160 - 6) * 20 = 3080.
	 */
	private static void mirrorTransition(BattleState gs) {
		// Two integer divisions equal one division by 20 for a non-negative counter.
		int steps = gs.counter / 5 / 4;
		gs.counter = (BattleState.centerY - steps) * 5 * 4;
	}

	// Offsets a numeric resource path such as "/14" by id
	private static String buildResourcePath(String path, int id) {
		// Everything after the first character must parse as an int, or Integer.parseInt throws
		// NumberFormatException; "/14" with id 3 gives "/17".
		int base = Integer.parseInt(path.substring(1));
		return "/" + (base + id);
	}

	/**
	 * Returns the table whose name matches exactly (compareTo == 0); the fifth name and any
	 * unknown name share the same table.
	 */
	private static short[][] getActionTable(String name) {
		if(name.compareTo("akuma") == 0)
			return BattleState.akumaTable;
		if(name.compareTo("charlie") == 0)
			return BattleState.charlieTable;
		if(name.compareTo("chunli") == 0)
			return BattleState.chunliTable;
		if(name.compareTo("ken") == 0)
			return BattleState.kenTable;
		if(name.compareTo("ryu") == 0)
			return BattleState.ryuTable;
		else
			return BattleState.ryuTable;
	}

	/**
	 * The first four names share aiWeights; the fifth name and any unknown name get the other
	 * table.
	 */
	private static byte[][] getAiWeights(String name) {
		if(name.compareTo("akuma") == 0)
			return BattleState.aiWeights;
		if(name.compareTo("charlie") == 0)
			return BattleState.aiWeights;
		if(name.compareTo("chunli") == 0)
			return BattleState.aiWeights;
		if(name.compareTo("ken") == 0)
			return BattleState.aiWeights;
		if(name.compareTo("ryu") == 0)
			return BattleState.ryuAiWeights;
		else
			return BattleState.ryuAiWeights;
	}

	/**
	 * Picks the name by which fighter f is: any f that is not gs.player uses the opponent's kind.
	 * t must be a valid index into the chosen table.
	 */
	static short getBoxType(BattleState gs, Fighter f, int t) {
		String name = f != gs.player ? BattleState.characterNames[gs.opponent.kind] : BattleState.characterNames[gs.player.kind];
		if(name.compareTo("akuma") == 0)
			return BattleState.akumaBoxTypes[t];
		if(name.compareTo("charlie") == 0)
			return BattleState.charlieBoxTypes[t];
		if(name.compareTo("chunli") == 0)
			return BattleState.chunliBoxTypes[t];
		if(name.compareTo("ken") == 0)
			return BattleState.kenBoxTypes[t];
		if(name.compareTo("ryu") == 0)
			return BattleState.ryuBoxTypes[t];
		else
			return BattleState.ryuBoxTypes[t];
	}

	// Frees the previous scene and runs one step of the staged loader for the queued one
	static boolean advanceLoading(BattleState gs) {
		// Cleanup keyed on the phase being left. loadPhase is set to 0 further down, so on later
		// calls of the same load none of these branches run.
		short previousScene = (short)gs.loadPhase;
		// Leaving phase 3 stops sounds 1 to 3 and drops sprites 14 to 16, the slots the phase 3
		// load fills.
		if(previousScene == 3)
		{
			gs.stopSound(3);
			gs.stopSound(2);
			gs.stopSound(1);
			gs.sprites[14] = null;
			gs.sprites[15] = null;
			gs.sprites[16] = null;
		} else
		if(previousScene == 1)
		{
			gs.stopSound(5);
			gs.stopSound(17);
			gs.stopSound(18);
			gs.stopSound(19);
		} else
		if(previousScene == 4)
			;
		else
		if(previousScene == 2)
		{
			// Leaving phase 2 stops its sounds, closes any pause menu or dialog, and drops sprite
			// slots 4, 5, 7 to 9, 12, 13, 20 and 21 before clearFighters.
			gs.stopSound(25);
			gs.stopSound(26);
			gs.stopSound(9);
			gs.stopSound(10);
			gs.stopSound(15);
			gs.stopSound(16);
			gs.stopSound(24);
			gs.inputLatch = 0;
			gs.fadeIn = false;
			gs.menuOpen = false;
			gs.confirmPending = false;
			gs.sprites[4] = null;
			gs.sprites[5] = null;
			gs.sprites[7] = null;
			gs.sprites[8] = null;
			gs.sprites[9] = null;
			gs.sprites[20] = null;
			gs.sprites[21] = null;
			gs.sprites[12] = null;
			gs.sprites[13] = null;
			gs.clearFighters();
		} else
		if(previousScene == 6)
		{
			// Leaving phase 6 frees sprite 9, which the phase 6 load uses, and closes menus.
			gs.stopSound(24);
			gs.sprites[9] = null;
			gs.inputLatch = 0;
			gs.fadeIn = false;
			gs.menuOpen = false;
			gs.confirmPending = false;
		}
		System.gc();
		gs.loadPhase = 0;
		// Every call, not only the first, puts screen back to basePhase and the viewport back to
		// the full screen.
		gs.screen = gs.basePhase;
		gs.needsRedraw2 = true;
		gs.blinkTimer = 0;
		gs.blinkPhase = 0;
		gs.viewX = 0;
		gs.viewTop = 0;
		gs.viewWidth = BattleState.screenWidth;
		gs.viewH = BattleState.screenHeight;
		// The tip is drawn only on step 0, so it stays fixed for the whole load. Values 20..22
		// fold into 0, leaving 0..19 and making tip 0 four times as likely as any other.
		if(BattleState.loadStep == 0)
			gs.loadingTip = gs.nextRandom() % 23;
		if(gs.loadingTip == 20 || gs.loadingTip == 21 || gs.loadingTip == 22)
			gs.loadingTip = 0;
		// queuedPhase 10 loads nothing, but the step counter still advances.
		if(gs.queuedPhase == 10);
		else
		if(gs.queuedPhase == 3)
			switch(BattleState.loadStep)
			{
			// Bundle /11 opened at step 0 stays open until step 1 closes it; sprite 16 is loaded
			// only in gameMode 1.
			case 0:
				GameHelper.openBundle("/11");
				gs.sprites[14] = gs.loadSprite(0, 14, true);
				drawLoadingScreen(gs, 33);
				break;

			case 1:
				gs.sprites[15] = gs.loadSprite(1, 15, true);
				if(gs.gameMode == 1)
					gs.sprites[16] = gs.loadSprite(2, 16, true);
				GameHelper.closeStream();
				System.gc();
				drawLoadingScreen(gs, 70);
				break;

			case 2:
				if(!BattleState.isLoaded(15))
					gs.sprites[15].load();
				drawLoadingScreen(gs, 90);
				break;

			// Step 3 starts sound 2 and sets stateTime, so the next phase is timed from the end of
			// loading.
			case 3:
				GameHelper.playSound(gs, 2, 0);
				gs.stateTime = gs.now;
				drawLoadingScreen(gs, 100);
				break;
			}
		else
		if(gs.queuedPhase == 1)
			switch(BattleState.loadStep)
			{
			case 0:
				// Phase 1 reloads sprite 22 only if it is gone, and draws no progress screen.
				if(gs.sprites[22] == null)
				{
					GameHelper.openBundle("/13");
					gs.sprites[22] = gs.loadSprite(2, 22, true);
					GameHelper.closeStream();
					System.gc();
				}
				break;

			case 1:
				gs.helpPages = GameHelper.loadStrings(gs, 2);
				if(gs.basePhase == 24)
					GameHelper.playSound(gs, 0, 0);
				if(gs.basePhase == 52)
					GameHelper.playSound(gs, 0, 0);
				// Entering on screen 24 recounts defeatedCount over the six fighters, and clears
				// flags 2 and 3 of each fighter whose flag 0 is 1.
				if(gs.basePhase == 24)
				{
					gs.defeatedCount = 0;
					for(int i = 0; i < 6; i++)
					{
						if(gs.fighterFlags[i][0] == 1)
						{
							gs.fighterFlags[i][2] = 0;
							gs.fighterFlags[i][3] = 0;
						}
						if(gs.defeated[i])
							gs.defeatedCount++;
					}

					gs.opponent.paletteIdx = 1;
					GameHelper.initCursor(gs);
					GameHelper.clearSuperState(gs);
					gs.matchLost = false;
				}
				break;
			}
		else
		if(gs.queuedPhase == 4)
		{
			// Phase 4 sets cursorPos to 1 on every step; step 1 has no case and only advances the
			// count.
			gs.cursorPos = 1;
			switch(BattleState.loadStep)
			{
			case 0:
				drawLoadingScreen(gs, 35);
				break;
			case 2:
				GameHelper.openBundle("/13");
				gs.sprites[3] = gs.loadSprite(1, 3, true);
				GameHelper.closeStream();
				System.gc();
				break;
			case 3:
				// Bundle /1 gives font sprite 1 with line height 12 and spacing 1; both font
				// sprites are reset to x 0.
				GameHelper.openBundle("/1");
				gs.sprites[1] = gs.loadSprite(2, 1, true);
				gs.sprites[1].setLineHeight(12);
				gs.sprites[1].setSpacing(1);
				Sprite.setSpeed(0, 50);
				gs.sprites[0].setX(0);
				gs.sprites[1].setX(0);
				GameHelper.closeStream();
				System.gc();
				drawLoadingScreen(gs, 50);
				break;
			case 4:
				GameHelper.openBundle("/13");
				gs.sprites[22] = gs.loadSprite(2, 22, true);
				gs.sprites[2] = gs.loadSprite(5, 2, true);
				if(!BattleState.isLoaded(2))
					gs.sprites[2].load();
				gs.sprites[17] = gs.loadSprite(0, 17, true);
				GameHelper.closeStream();
				System.gc();
				drawLoadingScreen(gs, 65);
				break;
			case 5:
				int mainMenu = 0;
				// The fixed entries start at index 4 - lockedModes. With lockedModes 0 they fill
				// slots 4..8 and itemCount is 9; with lockedModes 2 they take slots 2..6 and
				// itemCount is 7.
				gs.menus[mainMenu].size = 9 - BattleState.lockedModes;
				gs.menus[mainMenu].cursor = 0;
				gs.menus[mainMenu].top = 0;
				gs.menus[mainMenu].pageSize = -1;
				BattleState.copyString(gs.menus[mainMenu].items[0].label, gs.texts[5]);
				gs.menus[mainMenu].items[0].targetMenu = 14;
				gs.menus[mainMenu].items[0].optionCount = 0;
				BattleState.copyString(gs.menus[mainMenu].items[1].label, gs.texts[79]);
				gs.menus[mainMenu].items[1].targetMenu = 14;
				gs.menus[mainMenu].items[1].optionCount = 0;
				if(Unlocks.hasExtraMode())
				{
					BattleState.copyString(gs.menus[mainMenu].items[2].label, gs.texts[11]);
					gs.menus[mainMenu].items[2].targetMenu = 14;
					gs.menus[mainMenu].items[2].optionCount = 0;
				}
				if(Unlocks.hasBonusMode())
				{
					BattleState.copyString(gs.menus[mainMenu].items[3].label, gs.texts[76]);
					gs.menus[mainMenu].items[3].targetMenu = 14;
					gs.menus[mainMenu].items[3].optionCount = 0;
				}
				BattleState.copyString(gs.menus[mainMenu].items[4 - BattleState.lockedModes].label, gs.texts[7]);
				gs.menus[mainMenu].items[4 - BattleState.lockedModes].targetMenu = 1;
				gs.menus[mainMenu].items[4 - BattleState.lockedModes].optionCount = 0;
				BattleState.copyString(gs.menus[mainMenu].items[5 - BattleState.lockedModes].label, gs.texts[8]);
				gs.menus[mainMenu].items[5 - BattleState.lockedModes].targetMenu = 14;
				gs.menus[mainMenu].items[5 - BattleState.lockedModes].optionCount = 0;
				BattleState.copyString(gs.menus[mainMenu].items[6 - BattleState.lockedModes].label, gs.texts[9]);
				gs.menus[mainMenu].items[6 - BattleState.lockedModes].targetMenu = 2;
				gs.menus[mainMenu].items[6 - BattleState.lockedModes].optionCount = 0;
				BattleState.copyString(gs.menus[mainMenu].items[7 - BattleState.lockedModes].label, gs.texts[10]);
				gs.menus[mainMenu].items[7 - BattleState.lockedModes].targetMenu = 3;
				gs.menus[mainMenu].items[7 - BattleState.lockedModes].optionCount = 0;
				BattleState.copyString(gs.menus[mainMenu].items[8 - BattleState.lockedModes].label, gs.texts[13]);
				gs.menus[mainMenu].items[8 - BattleState.lockedModes].targetMenu = 14;
				gs.menus[mainMenu].items[8 - BattleState.lockedModes].optionCount = 0;
				int optionsMenu = 1;
				BattleState.copyString(gs.menus[optionsMenu].items[0].label, gs.texts[26]);
				gs.menus[optionsMenu].items[0].targetMenu = 14;
				gs.menus[optionsMenu].items[0].optionCount = 3;
				// Values of options items 0 and 1 come from saveBuffer bytes 45 and 50; item 2
				// keeps whatever value it has.
				gs.menus[optionsMenu].items[0].value = gs.saveBuffer[45];
				BattleState.copyString(gs.menus[optionsMenu].items[1].label, gs.texts[27]);
				gs.menus[optionsMenu].items[1].targetMenu = 14;
				gs.menus[optionsMenu].items[1].optionCount = 2;
				gs.menus[optionsMenu].items[1].value = gs.saveBuffer[50];
				BattleState.copyString(gs.menus[optionsMenu].items[3].label, gs.texts[31]);
				gs.menus[optionsMenu].items[3].targetMenu = 14;
				gs.menus[optionsMenu].items[3].optionCount = 0;
				BattleState.copyString(gs.menus[optionsMenu].items[2].label, gs.texts[28]);
				gs.menus[optionsMenu].items[2].targetMenu = 14;
				gs.menus[optionsMenu].items[2].optionCount = 2;
				int helpMenu = 2;
				BattleState.copyString(gs.menus[helpMenu].items[0].label, gs.texts[32]);
				// Help entries point at menus 5 to 10 and 12; their labels are assigned out of
				// index order, but each index is set once.
				gs.menus[helpMenu].items[0].targetMenu = 5;
				gs.menus[helpMenu].items[0].optionCount = 0;
				BattleState.copyString(gs.menus[helpMenu].items[1].label, gs.texts[33]);
				gs.menus[helpMenu].items[1].targetMenu = 6;
				gs.menus[helpMenu].items[1].optionCount = 0;
				BattleState.copyString(gs.menus[helpMenu].items[2].label, gs.texts[150]);
				gs.menus[helpMenu].items[2].targetMenu = 7;
				gs.menus[helpMenu].items[2].optionCount = 0;
				BattleState.copyString(gs.menus[helpMenu].items[5].label, gs.texts[149]);
				gs.menus[helpMenu].items[5].targetMenu = 10;
				gs.menus[helpMenu].items[5].optionCount = 0;
				BattleState.copyString(gs.menus[helpMenu].items[3].label, gs.texts[148]);
				gs.menus[helpMenu].items[3].targetMenu = 8;
				gs.menus[helpMenu].items[3].optionCount = 0;
				BattleState.copyString(gs.menus[helpMenu].items[4].label, gs.texts[147]);
				gs.menus[helpMenu].items[4].targetMenu = 9;
				gs.menus[helpMenu].items[4].optionCount = 0;
				BattleState.copyString(gs.menus[helpMenu].items[6].label, gs.texts[146]);
				gs.menus[helpMenu].items[6].targetMenu = 12;
				gs.menus[helpMenu].items[6].optionCount = 0;
				// Menus 5 to 12 each get one item whose targetMenu is its own index.
				gs.menus[5].items[0].targetMenu = 5;
				gs.menus[5].items[0].optionCount = 0;
				gs.menus[6].items[0].targetMenu = 6;
				gs.menus[6].items[0].optionCount = 0;
				gs.menus[7].items[0].targetMenu = 7;
				gs.menus[7].items[0].optionCount = 0;
				gs.menus[10].items[0].targetMenu = 10;
				gs.menus[10].items[0].optionCount = 0;
				gs.menus[8].items[0].targetMenu = 8;
				gs.menus[8].items[0].optionCount = 0;
				gs.menus[9].items[0].targetMenu = 9;
				gs.menus[9].items[0].optionCount = 0;
				gs.menus[11].items[0].targetMenu = 11;
				gs.menus[11].items[0].optionCount = 0;
				gs.menus[12].items[0].targetMenu = 12;
				gs.menus[12].items[0].optionCount = 0;
				// Option buffers of 16 chars are made only for items within each menu's size that
				// have a nonzero optionCount, and they are allocated anew on each run of this
				// step.
				for(int k = 0; k < 13; k++)
				{
					for(int j = 0; j < gs.menus[k].size; j++)
						if(gs.menus[k].items[j].optionCount != 0)
							gs.menus[k].items[j].options = new char[gs.menus[k].items[j].optionCount][16];

				}

				// Item 0 gets three option texts and items 1 and 2 two each, matching the
				// optionCount values set above.
				BattleState.copyString(gs.menus[1].items[0].options[0], gs.texts[81]);
				BattleState.copyString(gs.menus[1].items[0].options[1], gs.texts[82]);
				BattleState.copyString(gs.menus[1].items[0].options[2], gs.texts[83]);
				BattleState.copyString(gs.menus[1].items[1].options[0], gs.texts[18]);
				BattleState.copyString(gs.menus[1].items[1].options[1], gs.texts[19]);
				BattleState.copyString(gs.menus[1].items[2].options[0], gs.texts[18]);
				BattleState.copyString(gs.menus[1].items[2].options[1], gs.texts[19]);
				gs.loadMenus();
				drawLoadingScreen(gs, 80);
				break;
			case 6:
				// All 33 sound flags start as missing. Blocks 0 to 23 are read from /2, and a
				// block shorter than 20 bytes, or one that throws, stays missing. A failing
				// SoundManager.init is ignored and the loop still runs.
				BattleState.soundMissing = new byte[33];
				for(int i = 0; i < 33; i++)
					BattleState.soundMissing[i] = 1;

				BattleState.loadedOffsets = new int[44];
				try
				{
					SoundManager.init(44);
				}
				catch(Exception ignored) { }
				GameHelper.openBundle("/2");
				for(int i = 0; i < 24; i++)
					try
					{
						byte[] soundData = GameHelper.readBlock(i);
						if(soundData.length < 20)
							BattleState.soundMissing[i] = 1;
						else
						{
							BattleState.soundMissing[i] = 0;
							// Each loaded sound records nextOffset as its offset before loadSound
							// is called with it.
							BattleState.loadedOffsets[i] = BattleState.nextOffset;
							SoundManager.loadSound(soundData, BattleState.loadedOffsets[i], i);
						}
					}
					catch(Exception ignored) { }

				GameHelper.closeStream();
				System.gc();
				drawLoadingScreen(gs, 100);
				break;
			}
		} else
		if(gs.queuedPhase == 2)
		{
			// Phase 2 drops sprite 17 at every step.
			gs.sprites[17] = null;
			switch(BattleState.loadStep)
			{
			case 0:
				gs.player.actionInfo = getActionTable(BattleState.characterNames[gs.player.kind]);
				gs.player.aiWeights = getAiWeights(BattleState.characterNames[gs.player.kind]);
				GameHelper.loadQuotes(gs, true);
				try
				{
					gs.opponent.actionInfo = getActionTable(BattleState.characterNames[gs.opponent.kind]);
					gs.opponent.aiWeights = getAiWeights(BattleState.characterNames[gs.opponent.kind]);
				}
				catch(Exception ignored)
				{
					// If the opponent's tables throw, false is returned before loadStep is
					// incremented, so the same step runs again on the next call.
					return false;
				}
				gs.stateTime = gs.now;
				GameHelper.loadQuotes(gs, false);
				drawLoadingScreen(gs, 20);
				break;

			case 1:
				// Stage index is the opponent kind, or versusStage in gameMode 1; two of the names
				// are remapped to indices 3 and 4.
				int index = gs.gameMode != 1 ? gs.opponent.kind : gs.versusStage;
				if(BattleState.characterNames[index].compareTo("charlie") == 0)
					index = 3;
				if(BattleState.characterNames[index].compareTo("chunli") == 0)
					index = 4;
				GameHelper.openBundle(buildResourcePath("/14", index));
				gs.sprites[9] = gs.loadSprite(0, 9, true);
				BattleState.backgroundWidth = gs.sprites[9].getWidth(0);
				gs.sprites[9].unpack(0);
				// The arena is at least 256 px wide. arenaUnits is width * 256, so a 256 px arena
				// is 65536 arena units.
				gs.arenaWidth = BattleState.clampMin(BattleState.backgroundWidth, 256);
				// A 320 px background gives (320 << 16) / 256 = 81920 arena units.
				gs.arenaUnits = (gs.arenaWidth << 16) / 256;
				// The stage is drawn once into boardGraphics and the sprite is released right
				// after.
				gs.sprites[9].draw(gs.boardGraphics, 0, true, 0, 0, 0);
				gs.sprites[9] = null;
				GameHelper.closeStream();
				System.gc();
				drawLoadingScreen(gs, 30);
				break;

			case 2:
				GameHelper.openBundle(buildResourcePath("/5", gs.player.kind));
				gs.sprites[4] = gs.loadSprite(0, 4, false);
				drawLoadingScreen(gs, 40);
				break;

			case 3:
				// A mirror match loads no second frame set; while sprite 5 is not loaded, sprite 4
				// gets recolor(1, 0, -1, -1) instead.
				if(gs.opponent.kind != gs.player.kind)
				{
					GameHelper.closeStream();
					System.gc();
					GameHelper.openBundle(buildResourcePath("/5", gs.opponent.kind));
					gs.sprites[5] = gs.loadSprite(0, 5, false);
				} else
				if(!BattleState.isLoaded(5))
					gs.sprites[4].recolor(1, 0, -1, -1);
				GameHelper.closeStream();
				System.gc();
				if(!BattleState.isLoaded(4))
					gs.sprites[4].load();
				if(!BattleState.isLoaded(5) && gs.opponent.kind != gs.player.kind)
					gs.sprites[5].load();
				drawLoadingScreen(gs, 50);
				break;

			case 4:
				// Bundle /12 opened here stays open through steps 5 and 6, which read sprites 7,
				// 8, 10, 12 and 13 from it before step 6 closes it.
				GameHelper.openBundle("/12");
				gs.sprites[6] = gs.loadSprite(3, 6, true);
				drawLoadingScreen(gs, 70);
				break;

			case 5:
				// Kinds 0 and 3 share frame set 4; other kinds use 4 + kind, so kind 2 uses 6.
				int playerSet;
				switch(gs.player.kind)
				{
				default:
					playerSet = 4 + gs.player.kind;
					break;

				case 0:
				case 3:
					playerSet = 4;
					break;
				}
				gs.sprites[7] = gs.loadSprite(playerSet, 7, true);
				int opponentSet;
				switch(gs.opponent.kind)
				{
				default:
					opponentSet = 4 + gs.opponent.kind;
					break;

				case 0:
				case 3:
					opponentSet = 4;
					break;
				}
				gs.sprites[8] = gs.loadSprite(opponentSet, 8, true);
				// Sprite 10 is loaded when either side is kind 0, and slot 11 refers to the same
				// object.
				if(gs.player.kind == 0 || gs.opponent.kind == 0)
				{
					gs.sprites[10] = gs.loadSprite(1, 10, true);
					gs.sprites[11] = gs.sprites[10];
				}
				drawLoadingScreen(gs, 80);
				break;

			case 6:
				// Slots 12 and 13 are loaded only if empty, so they persist until phase 2 is left.
				if(gs.sprites[12] == null)
					gs.sprites[12] = gs.loadSprite(2, 12, true);
				if(gs.sprites[13] == null)
					gs.sprites[13] = gs.loadSprite(0, 13, true);
				GameHelper.closeStream();
				System.gc();
				drawLoadingScreen(gs, 90);
				break;

			case 7:
				// Player voices fill slots from 25 and opponent voices slots from 29, each from a
				// fixed range per kind; kinds 0 and 3 share one range.
				gs.releaseVoices();
				if(gs.player.kind == 0 || gs.player.kind == 3)
				{
					BattleState.loadVoice(25, 30);
					BattleState.loadVoice(26, 31);
					BattleState.loadVoice(27, 32);
					BattleState.loadVoice(28, 33);
				} else
				if(gs.player.kind == 1)
				{
					BattleState.loadVoice(25, 34);
					BattleState.loadVoice(26, 35);
				} else
				if(gs.player.kind == 2)
				{
					BattleState.loadVoice(25, 36);
					BattleState.loadVoice(26, 37);
					BattleState.loadVoice(27, 38);
				} else
				if(gs.player.kind == 4)
				{
					BattleState.loadVoice(25, 39);
					BattleState.loadVoice(26, 40);
					BattleState.loadVoice(27, 41);
				} else
				if(gs.player.kind == 5)
				{
					BattleState.loadVoice(25, 42);
					BattleState.loadVoice(26, 43);
				}
				// fighters sharing a frame set need no second copy
				if(gs.player.kind == 0 && gs.opponent.kind == 3 || gs.player.kind == 3 && gs.opponent.kind == 0 || gs.player.kind == gs.opponent.kind);
				else
				if(gs.opponent.kind == 0 || gs.opponent.kind == 3)
				{
					BattleState.loadVoice(29, 30);
					BattleState.loadVoice(30, 31);
					BattleState.loadVoice(31, 32);
					BattleState.loadVoice(32, 33);
				} else
				if(gs.opponent.kind == 1)
				{
					BattleState.loadVoice(29, 34);
					BattleState.loadVoice(30, 35);
				} else
				if(gs.opponent.kind == 2)
				{
					BattleState.loadVoice(29, 36);
					BattleState.loadVoice(30, 37);
					BattleState.loadVoice(31, 38);
				} else
				if(gs.opponent.kind == 4)
				{
					BattleState.loadVoice(29, 39);
					BattleState.loadVoice(30, 40);
					BattleState.loadVoice(31, 41);
				} else
				if(gs.opponent.kind == 5)
				{
					BattleState.loadVoice(29, 42);
					BattleState.loadVoice(30, 43);
				}
				// Flags 2 and 8 make drawBattle repaint the names and HUD art on its next pass;
				// resetFighters then places both fighters.
				BattleState.flags |= 2;
				BattleState.flags |= 8;
				resetFighters(gs);
				drawLoadingScreen(gs, 100);
				break;
			}
		} else
		if(gs.queuedPhase == 6)
		{
			// Phase 6 loads only a stage background for the score table, with stage index 1 and
			// the same remapping; arenaWidth and arenaUnits are left unchanged.
			int stageIndex = 1;
			if(BattleState.characterNames[1].compareTo("charlie") == 0)
				stageIndex = 3;
			if(BattleState.characterNames[stageIndex].compareTo("chunli") == 0)
				stageIndex = 4;
			GameHelper.openBundle(buildResourcePath("/14", stageIndex));
			gs.sprites[9] = gs.loadSprite(0, 9, true);
			BattleState.backgroundWidth = gs.sprites[9].getWidth(0);
			gs.sprites[9].unpack(0);
			gs.sprites[9].draw(gs.boardGraphics, 0, true, 0, 0, 0);
			gs.sprites[9] = null;
			GameHelper.closeStream();
			System.gc();
		}
		System.gc();
		// The load finishes on the call whose loadStep has already reached loadStepCount, after
		// that step's work. queuedPhase then becomes 5, and phase 4, or screen 40, moves on to
		// scene 1, screen 52.
		if(BattleState.loadStep >= BattleState.loadStepCount)
		{
			gs.loadPhase = gs.queuedPhase;
			gs.queuedPhase = 5;
			if(gs.loadPhase == 4 || gs.screen == 40)
				gs.changeScene((byte)1, 52);
		}
		BattleState.loadStep++;
		return true;
	}

	// Draws the loading screen: progress banner plus the tip texts
	private static void drawLoadingScreen(BattleState gs, int progress) {
		BattleState.bannerShown = true;
		gs.setColor(0, 0, 0, true);
		gs.fillRect(0, 0, BattleState.screenWidth, BattleState.screenHeight);
		// The progress panel is ten character cells plus 30 px wide, so charWidth 8 gives 9 * 10 +
		// 30 = 120; it sits 35 px above the bottom.
		int len = (gs.charWidth + 1) * 10 + 10 + 20;
		int y = BattleState.screenHeight - 35;
		int x = BattleState.centerX - len / 2;
		Combat.drawPanel(gs, x, y, len, gs.fontSize + 10, true, progress);
		// bannerTimer 500 and needsRedraw2 are set on every progress draw.
		gs.bannerTimer = 500;
		gs.needsRedraw2 = true;
		// The tip texts need font sprites 0 and 1. A queuedPhase 4 load loads sprite 1 itself,
		// so it skips them.
		if(gs.sprites[0] != null && gs.sprites[1] != null && gs.queuedPhase != 4)
		{
			// loadingTip 0..22 picks texts 100..122 for the body and 123..145 for the title.
			int l = gs.sprites[1].measureWrapped(gs.texts[100 + gs.loadingTip], 200);
			// The tip panel's height grows with the measured body height l at wrap width 200; the
			// title sits 30 px below the panel top and the body at a fixed y of 120.
			gs.drawPanel(BattleState.centerX - 100 - 10, 150 - l / 2 - (120 - 30), 220, l + 42 + 30);
			gs.sprites[0].drawWrapped(gs.graphics, gs.texts[123 + gs.loadingTip], BattleState.centerX, 150 - l / 2 - 60, 200, 3);
			gs.sprites[1].drawWrapped(gs.graphics, gs.texts[100 + gs.loadingTip], BattleState.centerX, 120, 200, 3);
		}
	}

	/**
	 * Resets round state and both fighters. It reads gs.screen: 4103 clears round and win counts,
	 * 400 and 51098 start a busy transition with sound 24, and 26912 starts one silently.
	 */
	private static void resetFighters(BattleState gs) {
		gs.endTime = 0L;
		gs.bonusBanner = 0L;
		gs.comboBanner = 0L;
		// The view takes the background's height and is centred horizontally; viewY comes from HUD
		// slot 2 and is raised 110 px on 51098.
		gs.viewHeight = BattleState.backgroundHeight;
		gs.screenX = BattleState.screenWidth - BattleState.backgroundWidth >> 1;
		gs.viewY = getHudOffset(gs, (short)2);
		if(gs.screen == 51098)
			gs.viewY -= 110;
		gs.inputLatch = 0;
		if(gs.screen == 4103)
		{
			gs.roundCount = 0;
			gs.player.wins = 0;
			gs.opponent.wins = 0;
			GameHelper.playSound(gs, 3, 0);
		} else
		if(gs.screen == 400 || gs.screen == 51098)
		{
			gs.counter = 0;
			gs.ready = false;
			gs.busy = true;
			GameHelper.playSound(gs, 24, 0);
		} else
		if(gs.screen == 26912)
		{
			gs.counter = 0;
			gs.ready = false;
			gs.busy = true;
		}
		// An enabled timer starts at 99999, which the HUD shows as 99; a disabled one is -1, which
		// the fight loop never counts down.
		if(gs.menus[1].items[1].value == 0)
			gs.timer = 99999L;
		else
			gs.timer = -1L;
		gs.bonusBase = 0;
		gs.bonus = 0;
		gs.player.action = 0;
		gs.player.frame = 0;
		gs.player.progress = 0;
		gs.player.loops = 0;
		gs.player.state = 0;
		gs.player.altitude = 0;
		// Bounds come from frame 0 of action 0 of the sprite selected for this fighter.
		Sprite sprite = Combat.selectSprites(gs, gs.player);
		int[] m = new int[4];
		sprite.getBounds(m, sprite.getFrame(gs.player.action, gs.player.frame), 0, 0, 0);
		gs.player.boundsX = m[0];
		gs.player.boundsWidth = m[2];
		int off = BattleState.scaled(FighterData.bodySize[gs.player.kind][0]);
		// The position is computed in pixels and then scaled by arenaUnits / arenaWidth (256)
		// into arena units.
		gs.player.worldX = (BattleState.backgroundWidth >> 1) - BattleState.screenWidth / 4 - off;
		// Example with background and arena both 256 px, screenWidth 176 and off 20: 128 - 44 - 20
		// = 64 px, then 64 * 65536 / 256 = 16384 units.
		gs.player.worldX = gs.player.worldX * gs.arenaUnits / gs.arenaWidth;
		gs.player.screenY = gs.viewY + gs.viewHeight - 20 - (gs.player.altitude * 80 >> 16);
		gs.player.screenX = (gs.player.worldX * gs.arenaWidth) / gs.arenaUnits;
		gs.player.hVel = 0;
		gs.player.hitStun = 0;
		gs.player.facing = 0;
		gs.player.vVel = 0;
		gs.player.pushback = 0;
		gs.player.knockback = 0;
		gs.player.health = 96;
		gs.player.damageTrail = 0;
		gs.player.burst.x = 0;
		gs.player.burst.y = 0;
		gs.player.burst.worldX = 0;
		gs.player.burst.altitude = 0;
		// Frame 127 marks an idle effect; screen 1154 waits for projectile.frame to be 127 before
		// it scores the round.
		gs.player.burst.frame = 127;
		gs.player.burst.type = 0;
		gs.player.burst.frameCount = 0;
		gs.player.burst.pending = false;
		gs.player.projectile.x = 0;
		gs.player.projectile.y = 0;
		gs.player.projectile.direction = 0;
		gs.player.projectile.frame = 127;
		gs.player.projectile.width = 0;
		gs.player.projectile.phase = 0;
		gs.player.projectile.kind = 0;
		gs.player.projectile.delay = 0;
		for(int j = 0; j < 3; j++)
		{
			gs.player.popups[j].x = 0;
			gs.player.popups[j].y = 0;
			gs.player.popups[j].frame = 127;
			gs.player.popups[j].altitude = 0;
			gs.player.popups[j].speed = 0;
			gs.player.popups[j].startTime = 0L;
		}

		gs.player.prevFacing = gs.player.facing;
		gs.player.opponent = gs.opponent;
		gs.player.lastHitTime = 0L;
		gs.player.shotCount = 0;
		gs.player.dizzyStart = 0L;
		gs.player.lastDecision = 0L;
		gs.player.command = 127;
		gs.player.cpu = false;
		// The player is CPU-driven only on 51100; the opponent is set CPU-driven on every reset.
		if(gs.screen == 51100)
			gs.player.cpu = true;
		gs.player.jumping = false;
		gs.player.crouching = false;
		gs.player.blocking = false;
		gs.player.attacking = false;
		gs.player.hitThisFrame = false;
		gs.player.knockedDown = false;
		gs.player.inAir = false;
		gs.player.canMove = true;
		gs.player.canAttack = true;
		gs.player.dashing = false;
		gs.player.thrown = false;
		gs.player.stunned = false;
		gs.player.charging = false;
		gs.player.specialActive = false;
		gs.player.superFreeze = false;
		gs.player.landed = false;
		gs.player.recovering = false;
		// The player's superGauge is reset only on the first round, so it carries across rounds:
		// 100 when basePhase is 51098, else 33. The opponent's gauge is reset every time, to 100
		// or 15.
		if(gs.roundCount == 0)
			if(gs.basePhase != 51098)
				gs.player.superGauge = 33;
			else
				gs.player.superGauge = 100;
		gs.player.combo = 0;
		gs.player.comboTimer = 0;
		gs.opponent.action = 0;
		gs.opponent.frame = 0;
		gs.opponent.progress = 0;
		gs.opponent.loops = 0;
		gs.opponent.state = 0;
		gs.opponent.altitude = 0;
		gs.opponent.paletteIdx = 1;
		sprite = Combat.selectSprites(gs, gs.opponent);
		m = new int[4];
		sprite.getBounds(m, sprite.getFrame(gs.opponent.action, gs.opponent.frame), 0, 0, 0);
		gs.opponent.boundsX = m[0];
		gs.opponent.boundsWidth = m[2];
		// The opponent starts a quarter screen right of the background centre with no body offset,
		// faces 1, and its projectile direction is set to 1.
		gs.opponent.worldX = (BattleState.backgroundWidth >> 1) + BattleState.screenWidth / 4;
		gs.opponent.worldX = gs.opponent.worldX * gs.arenaUnits / gs.arenaWidth;
		gs.opponent.screenY = gs.viewY + gs.viewHeight - 20 - (gs.opponent.altitude * 80 >> 16);
		gs.opponent.screenX = (gs.opponent.worldX * gs.arenaWidth) / gs.arenaUnits;
		gs.opponent.hVel = 0;
		gs.opponent.hitStun = 0;
		gs.opponent.facing = 1;
		gs.opponent.vVel = 0;
		gs.opponent.pushback = 0;
		gs.opponent.knockback = 0;
		gs.opponent.health = 96;
		gs.opponent.damageTrail = 0;
		gs.opponent.burst.x = 0;
		gs.opponent.burst.y = 0;
		gs.opponent.burst.worldX = 0;
		gs.opponent.burst.altitude = 0;
		gs.opponent.burst.frame = 127;
		gs.opponent.burst.type = 0;
		gs.opponent.burst.frameCount = 0;
		gs.opponent.burst.pending = false;
		gs.opponent.projectile.x = 0;
		gs.opponent.projectile.y = 0;
		gs.opponent.projectile.frame = 127;
		gs.opponent.projectile.direction = 1;
		gs.opponent.projectile.width = 0;
		gs.opponent.projectile.phase = 0;
		gs.opponent.projectile.kind = 0;
		gs.opponent.projectile.delay = 0;
		for(int k = 0; k < 3; k++)
		{
			gs.opponent.popups[k].x = 0;
			gs.opponent.popups[k].y = 0;
			gs.opponent.popups[k].frame = 127;
			gs.opponent.popups[k].altitude = 0;
			gs.opponent.popups[k].speed = 0;
			gs.opponent.popups[k].startTime = 0L;
		}

		gs.opponent.prevFacing = gs.opponent.facing;
		gs.opponent.opponent = gs.player;
		gs.opponent.lastHitTime = 0L;
		gs.opponent.shotCount = 0;
		gs.opponent.dizzyStart = 0L;
		gs.opponent.lastDecision = 0L;
		gs.opponent.command = 127;
		gs.opponent.cpu = true;
		gs.opponent.jumping = false;
		gs.opponent.crouching = false;
		gs.opponent.blocking = false;
		gs.opponent.attacking = false;
		gs.opponent.hitThisFrame = false;
		gs.opponent.knockedDown = false;
		gs.opponent.inAir = false;
		gs.opponent.canMove = true;
		gs.opponent.canAttack = true;
		gs.opponent.dashing = false;
		gs.opponent.thrown = false;
		gs.opponent.stunned = false;
		gs.opponent.charging = false;
		gs.opponent.specialActive = false;
		gs.opponent.superFreeze = false;
		gs.opponent.landed = false;
		gs.opponent.recovering = false;
		gs.opponent.comboTimer = 0;
		gs.opponent.aiBlocking = false;
		gs.opponent.aiJumping = false;
		gs.opponent.aiTimer = 0;
		if(gs.basePhase != 51098)
			gs.opponent.superGauge = 15;
		else
			gs.opponent.superGauge = 100;
		gs.opponent.combo = 0;
		gs.fadeIn = true;
		// stateTime is taken from System.currentTimeMillis rather than gs.now; the 7 s intro wait
		// on screen 400 counts from it.
		gs.stateTime = System.currentTimeMillis();
	}
}
