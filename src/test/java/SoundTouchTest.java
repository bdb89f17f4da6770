import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

/** Sound through the queue onto the device-sound stand-in, and touch input. */
public class SoundTouchTest extends GameRig
{
	static boolean playing()
	{
		return SoundManager.isChannelPlaying(0);
	}

	@Test
	public void eventsPlayUnlessMuted() throws Exception
	{
		toMenu();
		// A menu move plays its click once the title music has ended.
		waitFor("quiet", () -> !playing());
		press(DOWN);
		waitFor("menu click plays", () -> playing());
		// Sound off in the options: menu moves are silent. Turned on again, it plays its sample.
		choose(2);
		waitFor("options", () -> gs.menuId == 1);
		press(DOWN);
		press(DOWN);
		waitFor("quiet", () -> !playing());
		press(RIGHT);
		assertEquals(1, gs.menus[1].items[2].value);
		press(UP);
		press(DOWN);
		frames(4);
		assertFalse(playing());
		press(RIGHT);
		waitFor("sample plays", () -> playing());
		press(BACK);
		// A fight event: the sound that opens the fight.
		choose(0);
		waitFor("select", () -> gs.screen == 17 && settled());
		press(FIRE);
		hurry("fight intro", () -> gs.screen == 8);
		waitFor("fight sound plays", () -> playing());
	}

	@Test
	public void soundQuestionNoMutesTheGame() throws Exception
	{
		toTitle(true);
		assertEquals(1, gs.menus[1].items[2].value);
		press(FIRE);
		waitFor("main menu", () -> gs.screen == 24);
		press(DOWN);
		frames(4);
		assertFalse(playing());
	}

	@Test
	public void touchDrivesTheMenus() throws Exception
	{
		toTitle(false);
		// The title takes a tap anywhere.
		tap(120, 100);
		waitFor("main menu", () -> gs.screen == 24);
		// Holding the bar under the main menu confirms the entry under the cursor (options).
		press(DOWN);
		press(DOWN);
		hold(120, 210, () -> gs.menuId == 1);
		// In the options a tap picks a row and holding it changes its value.
		tap(120, 100);
		assertEquals(1, gs.menus[1].cursor);
		hold(120, 100, () -> gs.menus[1].items[1].value == 1);
		press(BACK);
		assertEquals(1, record()[50]);
		// On character select the button under the grid confirms the cell under the cursor.
		choose(0);
		waitFor("select", () -> gs.screen == 17 && settled());
		tap(150, 205);
		waitFor("confirmed", () -> gs.screen == 18);
		assertEquals(0, gs.player.kind);
	}

	@Test
	public void touchPadMovesTheFighter() throws Exception
	{
		toMenu();
		toFight(0);
		// The computer fighter stands still (the cheat screen's "no fighting enemy").
		gs.noFight = true;
		// A finger held on the pad's forward key walks the fighter; lifted, the fighter stops.
		int x = gs.player.worldX;
		gs.pointerPressed(100, 180);
		waitFor("walks forward", () -> gs.player.worldX > x + 2000);
		gs.pointerReleased(100, 180);
		frames(4);
		int stop = gs.player.worldX;
		frames(4);
		assertEquals("stands once the finger is lifted", stop, gs.player.worldX);
		// A tap on its up key jumps.
		tap(60, 130);
		waitFor("jumps", () -> gs.player.altitude > 0);
	}

	/** Presses and holds the pointer until c holds, then lets go. */
	void hold(int x, int y, Callable<Boolean> c) throws Exception
	{
		gs.pointerPressed(x, y);
		waitFor("held region fires", c);
		gs.pointerReleased(x, y);
		frames(2);
	}
}
