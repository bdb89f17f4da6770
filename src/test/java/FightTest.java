import static org.junit.Assert.*;

import org.junit.Test;

/** The fight and its pause menu. */
public class FightTest extends GameRig
{
	@Test
	public void fightToTheNextOpponent() throws Exception
	{
		toMenu();
		toFight(0);
		int o = gs.opponent.kind;
		assertEquals(96, gs.player.health);
		long t = gs.timer;
		// The player's keys: walk forward while held, jump, crouch while held, attack.
		int x = gs.player.worldX;
		gs.keyPressed(RIGHT);
		frames(4);
		assertTrue("walks", gs.player.worldX > x);
		gs.keyReleased(RIGHT);
		press(UP);
		waitFor("jump", () -> gs.player.altitude > 0);
		waitFor("lands", () -> gs.player.altitude == 0 && gs.player.state == 0);
		gs.keyPressed(DOWN);
		waitFor("crouch", () -> gs.player.state == 1);
		gs.keyReleased(DOWN);
		// A crouch lasts until forward is pressed.
		frames(3);
		assertEquals(1, gs.player.state);
		int forward = gs.player.facing == 0 ? RIGHT : LEFT;
		gs.keyPressed(forward);
		waitFor("stands", () -> gs.player.state == 0);
		gs.keyReleased(forward);
		assertTrue("the round timer runs", gs.timer < t);
		// Fire picks one of three standing attacks; against a computer fighter standing idle, the second.
		gs.noFight = true;
		waitFor("idle", () -> gs.opponent.idleFlag == 1 && gs.player.state == 0 && gs.player.action == 0);
		press(FIRE);
		waitFor("second standing attack", () -> gs.player.action == 3);
		gs.noFight = false;

		// Hits take life and score; a KO ends the round with the time and life bonuses.
		attackUntil("a hit", () -> gs.opponent.health < 96);
		assertTrue(gs.score > 0);
		gs.opponent.health = 1;
		attackUntil("KO", () -> gs.screen == 1154);
		assertEquals(0, gs.result);
		int score = gs.score;
		hurry("round bonus", () -> gs.screen == 3);
		assertEquals(1, gs.player.wins);
		assertTrue(gs.bonus > 0 && gs.bonusBase > 0);
		assertEquals(score + gs.bonus + gs.bonusBase, gs.score);

		// Round 2 runs out of time with the player ahead: time over, a life bonus and no time bonus.
		hurry("round 2", () -> gs.screen == 1153 && gs.opponent.health == 96);
		gs.opponent.health = 40;
		gs.timer = 1;
		hurry("time over", () -> gs.screen == 5);
		hurry("round bonus", () -> gs.screen == 3);
		assertEquals(2, gs.player.wins);
		assertEquals(0, gs.bonus);
		// A round won with full life pays a flat 3000 instead.
		assertEquals(gs.player.health == 96 ? 3000 : gs.player.health * 20, gs.bonusBase);
		// The match is won: the win quote, then the ladder with that opponent beaten.
		hurry("win quote", () -> gs.screen == 6154);
		assertTrue(gs.defeated[o]);
		assertEquals(1, record()[o]);
		hurry("ladder", () -> gs.screen == 23 && settled());
		press(FIRE);
		waitFor("next opponent", () -> gs.screen == 18 && gs.menuState == 1);
		assertNotEquals(o, gs.opponent.kind);
		assertFalse(gs.defeated[gs.opponent.kind]);
	}

	@Test
	public void pauseMenu() throws Exception
	{
		toMenu();
		toFight(0);
		int panel = 0x203850;
		int before = countColour(panel);
		press(START);
		assertTrue(gs.menuOpen);
		long t = gs.timer;
		frames(3);
		assertEquals("the fight stands still", t, gs.timer);
		assertTrue("the pause menu's panel shows", countColour(panel) > before + 5000);
		pressLate(FIRE);
		assertFalse("resume", gs.menuOpen);

		// The sound entry toggles the sound option.
		press(START);
		press(DOWN);
		pressLate(FIRE);
		assertEquals(1, gs.menus[1].items[2].value);
		// The help entry opens the help list; back returns to the fight.
		press(DOWN);
		pressLate(FIRE);
		waitFor("help list", () -> gs.screen == 24 && gs.menuId == 2);
		press(BACK);
		waitFor("fight", () -> gs.screen == 1153);
		assertFalse(gs.menuOpen);

		// Main menu asks first: 'no' keeps the pause menu, 'yes' leaves the fight.
		press(START);
		for(int i = 0; i < 3; i++)
			press(DOWN);
		pressLate(FIRE);
		assertTrue(gs.confirmPending);
		press(FIRE);
		assertFalse(gs.confirmPending);
		assertTrue(gs.menuOpen);
		press(FIRE);
		press(UP);
		press(FIRE);
		waitFor("main menu", () -> gs.screen == 24 && settled());
		assertEquals(0, gs.menuId);
		assertFalse(gs.menuOpen);
	}
}
