import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on: input, the staged loader, damage and round results, the saved record. */
public class RulesTest extends GameRig
{
	@Test
	public void keysCountOncePerPress() throws Exception
	{
		toMenu();
		// A key held down moves the cursor once; released and pressed again, once more.
		gs.keyPressed(DOWN);
		frames(5);
		assertEquals(1, gs.menus[0].cursor);
		gs.keyReleased(DOWN);
		frames(2);
		assertEquals(1, gs.menus[0].cursor);
		press(DOWN);
		assertEquals(2, gs.menus[0].cursor);

		// Fight key sequences: the last inputs in order, within the time window, mirrored for a
		// fighter facing left.
		for(int k : new int[] {DOWN, RIGHT, KEY_9})
		{
			gs.keyPressed(k);
			gs.keyReleased(k);
		}
		assertTrue(gs.checkInput((byte)3, (byte)1, (byte)8, (byte)127, 0, 0, 1000));
		assertTrue(gs.checkInput((byte)1, (byte)8, (byte)127, (byte)127, 0, 0, 1000));
		assertFalse(gs.checkInput((byte)1, (byte)3, (byte)8, (byte)127, 0, 0, 1000));
		assertTrue(gs.checkInput((byte)3, (byte)0, (byte)8, (byte)127, 1, 0, 1000));
		assertFalse(gs.checkInput((byte)3, (byte)0, (byte)8, (byte)127, 0, 0, 1000));
		Thread.sleep(30);
		assertFalse(gs.checkInput((byte)3, (byte)1, (byte)8, (byte)127, 0, 0, 20));
	}

	@Test
	public void loaderStepsOncePerFrameAndFreesTheLastScene() throws Exception
	{
		toMenu();
		choose(0);
		// The select screen loads in four steps, one a frame, on its own phase.
		waitFor("select load", () -> gs.queuedPhase == 3);
		assertEquals(4, BattleState.loadStepCount);
		int offset = gs.tick - BattleState.loadStep;
		while(gs.queuedPhase == 3)
		{
			int step = BattleState.loadStep, tick = gs.tick;
			assertTrue("step " + step + " at tick " + tick, step == tick - offset || step == tick - offset - 1);
			assertTrue(step == 0 || gs.screen == 276);
			Thread.sleep(5);
		}
		assertEquals(3, gs.loadPhase);
		assertNotNull(gs.sprites[14]);
		waitFor("select", () -> gs.screen == 17);

		// The fight's load frees the select screen's pictures and loads both fighters.
		press(FIRE);
		hurry("fight load", () -> gs.queuedPhase == 2 && BattleState.loadStep > 0);
		assertNull(gs.sprites[14]);
		assertNull(gs.sprites[15]);
		waitFor("fight", () -> settled());
		assertEquals(2, gs.loadPhase);
		assertEquals(4103, gs.screen);
		assertNotNull(gs.sprites[4]);
		// A mirror match recolours the one sheet.
		assertNotNull(gs.sprites[gs.opponent.kind == gs.player.kind ? 4 : 5]);
	}

	@Test
	public void hitsGuardsAndKnockOuts() throws Exception
	{
		toMenu();
		toFight(0);
		// The platform's pause holds the loop; the damage rules run on the held fight.
		access().pauseApp();
		idle();
		Fighter cpu = gs.opponent, me = gs.player;
		// A clean hit costs two thirds of its strength, a heavy block 2, a plain block nothing.
		Combat.applyHit(gs, cpu, 15, 15, -1, -1);
		assertEquals(86, cpu.health);
		Combat.applyHit(gs, cpu, -2, -2, -1, -1);
		assertEquals(84, cpu.health);
		Combat.applyHit(gs, cpu, -1, -1, -1, -1);
		assertEquals(84, cpu.health);
		// The cheats: 'invincible' spares the player, '1 hit KO' fells the computer fighter.
		gs.invincible = true;
		Combat.applyHit(gs, me, 15, 15, -1, -1);
		assertEquals(96, me.health);
		gs.invincible = false;
		// The damage level scales the hits the player takes: half, normal, double.
		for(int level = 0; level < 3; level++)
		{
			gs.menus[1].items[0].value = (byte)level;
			me.health = 96;
			Combat.applyHit(gs, me, 15, 15, -1, -1);
			assertEquals(96 - (15 << level >> 1) * 2 / 3, me.health);
		}
		// A hit beyond the last life knocks out; the round goes to the player.
		gs.oneHitKo = true;
		Combat.applyHit(gs, cpu, 3, 3, -1, -1);
		gs.oneHitKo = false;
		assertEquals(0, cpu.health);
		assertEquals(7, cpu.state);
		// Back from the platform's pause the fight's pause menu is open. Like every screen that
		// waits for any key, it ignores keys for its first 500 ms.
		access().startApp();
		waitFor("pause menu", () -> gs.menuOpen);
		press(FIRE);
		assertTrue(gs.menuOpen);
		pressLate(FIRE);
		assertFalse(gs.menuOpen);
		hurry("round over", () -> gs.screen == 3 || gs.screen == 11);
		assertEquals(0, gs.result);
		assertEquals(1, gs.player.wins);
		assertEquals(0, gs.opponent.wins);

		// Time over with equal life is a draw: nobody wins the round.
		hurry("round 2", () -> gs.screen == 1153);
		gs.noFight = true;
		me.health = cpu.health = 50;
		gs.timer = 1;
		hurry("next round", () -> gs.screen == 271);
		assertEquals(2, gs.result);
		assertEquals(1, gs.player.wins);
		assertEquals(0, gs.opponent.wins);
	}

	@Test
	public void savedRecordRoundTrip() throws Exception
	{
		toMenu();
		gs.scores[2] = 70001;
		BattleState.copyString(gs.names[2], "XYZ");
		gs.totalScore = 123456;
		gs.defeated[3] = true;
		// Back from the options saves.
		choose(2);
		waitFor("options", () -> gs.menuId == 1);
		press(RIGHT);
		press(BACK);
		byte[] r = record();
		assertEquals(63, r.length);
		assertEquals(1, r[3]);
		assertEquals(70001, (r[18] & 255) << 24 | (r[19] & 255) << 16 | (r[20] & 255) << 8 | r[21] & 255);

		restart();
		toMenu();
		assertEquals(70001, gs.scores[2]);
		assertEquals("XYZ", new String(gs.names[2], 0, 3));
		assertEquals(0, gs.names[2][3]);
		assertEquals(40000, gs.scores[0]);
		assertEquals(123456, gs.totalScore);
		assertEquals(2, gs.menus[1].items[0].value);
		assertTrue(gs.defeated[3]);
		assertTrue(gs.defeated[4]);
		assertFalse(gs.defeated[0]);
	}
}
