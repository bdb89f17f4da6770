import static org.junit.Assert.*;

import org.junit.Test;

/** Options, the saved record across restarts, the cheat screen. */
public class RecordsTest extends GameRig
{
	@Test
	public void optionsToggleSaveAndTakeEffect() throws Exception
	{
		toMenu();
		choose(2);
		waitFor("options", () -> gs.menuId == 1);
		frames(2);
		assertEquals("damage, round timer, sound, clear data", 4, gs.menus[1].size);
		// Damage level: normal on a first run, three values that wrap both ways.
		assertEquals(1, gs.menus[1].items[0].value);
		press(RIGHT);
		assertEquals(2, gs.menus[1].items[0].value);
		press(RIGHT);
		assertEquals(0, gs.menus[1].items[0].value);
		press(LEFT);
		press(LEFT);
		assertEquals(1, gs.menus[1].items[0].value);
		press(LEFT);
		// Round timer off with confirm, sound off with right.
		press(DOWN);
		press(FIRE);
		assertEquals(1, gs.menus[1].items[1].value);
		press(DOWN);
		press(RIGHT);
		assertEquals(1, gs.menus[1].items[2].value);
		// Back saves them.
		press(BACK);
		assertEquals(0, gs.menuId);
		byte[] r = record();
		assertArrayEquals(new byte[] {0, 1, 1}, new byte[] {r[45], r[50], r[51]});

		// With the round timer off the fight's clock stands still.
		toFight(0);
		assertEquals(-1, gs.timer);
		frames(3);
		assertEquals(-1, gs.timer);
	}

	@Test
	public void progressAndOptionsSurviveARestart() throws Exception
	{
		toMenu();
		choose(2);
		waitFor("options", () -> gs.menuId == 1);
		press(RIGHT);
		press(BACK);
		// Win a match: the beaten opponent and the score are saved.
		toFight(0);
		int o = gs.opponent.kind;
		timeOver(true);
		timeOver(true);
		hurry("win quote", () -> gs.screen == 6154);
		int score = gs.score;

		restart();
		toMenu();
		assertEquals(2, gs.menus[1].items[0].value);
		assertTrue(gs.defeated[o]);
		assertEquals(score, gs.score);
		// The saved game is offered; starting anew asks before clearing it.
		choose(0);
		waitFor("continue dialog", () -> gs.screen == 35);
		press(DOWN);
		press(FIRE);
		waitFor("clear confirmation", () -> gs.screen == 49);
		press(UP);
		press(FIRE);
		waitFor("select", () -> gs.screen == 17 && settled());
		byte[] r = record();
		assertEquals(0, r[o]);
		assertEquals(0, r[9]);
		assertFalse(gs.defeated[o]);
	}

	@Test
	public void cheatScreen() throws Exception
	{
		toMenu();
		for(int k : new int[] {KEY_1, KEY_3, KEY_7, KEY_9})
			press(k);
		waitFor("cheat screen", () -> gs.screen == 50);
		// Entries 0-3 toggle, 4 steps through the fighters and back to random.
		press(FIRE);
		assertTrue(gs.invincible);
		press(FIRE);
		assertFalse(gs.invincible);
		press(DOWN);
		press(FIRE);
		assertTrue(gs.oneHitKo);
		press(DOWN);
		press(FIRE);
		assertTrue(gs.noCharge);
		press(DOWN);
		press(FIRE);
		assertTrue(gs.noFight);
		press(FIRE);
		assertFalse(gs.noFight);
		press(DOWN);
		for(int i = 0; i < gs.fighterLabels.length; i++)
		{
			press(FIRE);
			assertEquals(i, gs.forcedTarget);
		}
		press(FIRE);
		assertEquals(-1, gs.forcedTarget);
		press(FIRE);
		press(FIRE);
		assertEquals(1, gs.forcedTarget);
		press(BACK);
		waitFor("menu", () -> gs.screen == 24);

		// The next arcade game is against the chosen opponent.
		choose(0);
		waitFor("select", () -> gs.screen == 17 && settled());
		press(FIRE);
		waitFor("opponent", () -> gs.screen == 18 && gs.menuState == 1);
		assertEquals(1, gs.opponent.kind);
	}
}
