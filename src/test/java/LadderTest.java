import static org.junit.Assert.*;

import org.junit.Test;

/** Both modes and character select; losing, continuing and the ladder's ending; name entry and the board. */
public class LadderTest extends GameRig
{
	@Test
	public void bothModesReachCharacterSelect() throws Exception
	{
		toMenu();
		// Arcade: pick the second fighter; the computer picks an opponent that is still in play.
		choose(0);
		waitFor("select", () -> gs.screen == 17 && settled());
		// The label follows the cursor: RYU, then the longer CHUN-LI.
		int label = countColour(0xffffff);
		press(RIGHT);
		assertTrue(countColour(0xffffff) > label);
		press(FIRE);
		waitFor("opponent chosen", () -> gs.screen == 18 && gs.menuState == 1);
		assertEquals(1, gs.player.kind);
		int o = gs.opponent.kind;
		assertTrue("opponent " + o, o >= 0 && o < 5 && o != 4);
		hurry("fight loads", () -> gs.queuedPhase == 2);
		assertEquals(4103, gs.basePhase);

		// Versus: both fighters picked by the player, then the stage.
		restart();
		toMenu();
		choose(1);
		waitFor("versus select", () -> gs.screen == 17 && settled());
		assertEquals(1, gs.gameMode);
		press(FIRE);
		assertEquals(0, gs.player.kind);
		assertEquals(1, gs.pickSide);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		waitFor("stage choice", () -> gs.screen == 55);
		assertEquals(2, gs.opponent.kind);
		// The stage: left from the first wraps to 'random' (6), right comes back.
		press(LEFT);
		assertEquals(6, gs.stageChoice);
		press(RIGHT);
		press(RIGHT);
		assertEquals(1, gs.stageChoice);
		press(FIRE);
		assertEquals(2, gs.queuedPhase);
		assertEquals(0, gs.player.kind);
		assertEquals(2, gs.opponent.kind);
		assertEquals(1, gs.versusStage);
	}

	@Test
	public void losingAndContinuing() throws Exception
	{
		toMenu();
		toFight(0);
		int o = gs.opponent.kind;
		timeOver(false);
		hurry("round lost", () -> gs.screen == 271);
		assertEquals(1, gs.opponent.wins);
		timeOver(false);
		// The match is lost: back to select with the same opponent waiting (continue).
		hurry("select", () -> gs.screen == 17 && settled());
		assertEquals(2, gs.opponent.wins);
		assertTrue(gs.matchLost);
		assertEquals(-2, record()[54]);
		// Back is game over: the main menu, where the saved game is offered.
		press(BACK);
		waitFor("main menu", () -> gs.screen == 24 && settled());
		choose(0);
		waitFor("continue dialog", () -> gs.screen == 35);
	}

	@Test
	public void continueAfterLostMatch() throws Exception
	{
		// The record a lost match leaves: its pending marker -2 in byte 54.
		byte[] r = new byte[63];
		r[4] = 1;
		r[54] = -2;
		saveRecord(r);
		toMenu();
		choose(0);
		waitFor("continue dialog", () -> gs.screen == 35);
		press(FIRE);
		waitFor("select", () -> gs.screen == 17 && settled());
		press(FIRE);
		waitFor("opponent", () -> gs.screen == 18);
		assertEquals(0, gs.player.kind);
	}

	@Test
	public void ladderEndingAndNameEntry() throws Exception
	{
		// A saved game with four opponents beaten and 35000 points.
		byte[] r = new byte[63];
		for(int i = 0; i < 5; i++)
			r[i] = 1;
		int[] scores = {35000, 40000, 30000, 20000, 10000, 5000};
		for(int i = 0; i < 6; i++)
			for(int b = 0; b < 4; b++)
				r[6 + 4 * i + b] = (byte)(scores[i] >> 24 - 8 * b);
		for(int i = 30; i < 45; i++)
			r[i] = 'A';
		r[45] = 1;
		saveRecord(r);
		toMenu();
		choose(0);
		waitFor("continue dialog", () -> gs.screen == 35);
		press(FIRE);
		// The last opponent is the sixth fighter.
		waitFor("opponent", () -> gs.screen == 18 && settled());
		assertEquals(5, gs.opponent.kind);
		timeOver(true);
		timeOver(true);
		hurry("ending", () -> gs.screen == 51100);
		assertTrue(gs.defeated[5]);
		int score = gs.score, rank = gs.result;
		assertTrue(score > 35000);
		assertTrue(rank < 5 && score > gs.scores[rank + 1]);

		// Name entry: down steps the letter, confirm moves on and the fourth confirm keeps the entry.
		press(DOWN);
		pressLate(FIRE);
		press(DOWN);
		press(DOWN);
		// The letters are shown: confirm moves on to the third, which turns from blank to 'A'.
		int letters = countColour(0xffffff);
		press(FIRE);
		assertTrue(countColour(0xffffff) > letters);
		press(FIRE);
		assertEquals("BCA", new String(gs.names[rank], 0, 3));
		press(FIRE);
		waitFor("main menu", () -> gs.screen == 24 && settled());
		assertEquals(score, gs.scores[rank]);

		// The high-score board shows it and back returns to the menu.
		choose(3);
		waitFor("board", () -> gs.screen == 26657);
		assertEquals(score, gs.scores[rank]);
		assertEquals('B', record()[30 + 3 * rank]);
		press(BACK);
		hurry("main menu", () -> gs.screen == 24 && settled());
	}
}
