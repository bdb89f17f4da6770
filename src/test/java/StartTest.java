import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, pause and quit; the advert build; the main menu, its text pages and the exit dialog. */
public class StartTest extends GameRig
{
	@Test
	public void startPauseAndResume() throws Exception
	{
		launch("GloftSTFI");
		waitFor("sound question", () -> gs.screen == 40 && Display.getDisplay(midlet).getCurrent() == gs);
		press(FIRE);
		// The staged loader shows its progress, then the title.
		waitFor("loader", () -> gs.queuedPhase == 4);
		waitFor("title", () -> gs.screen == 52 && settled());
		press(FIRE);
		waitFor("main menu", () -> gs.screen == 24);
		assertEquals(0, gs.menuId);

		access().pauseApp();
		int t = gs.tick;
		Thread.sleep(300);
		assertTrue("the loop idles while paused", gs.tick <= t + 1);
		access().startApp();
		frames(3);
		assertEquals(24, gs.screen);
	}

	@Test
	public void quitFromMenu() throws Exception
	{
		toMenu();
		// Exit, then 'yes' on the confirmation.
		choose(gs.menus[0].size - 1);
		waitFor("exit confirmation", () -> gs.screen == 41);
		press(UP);
		gs.keyPressed(FIRE);
		gs.keyReleased(FIRE);
		waitFor("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertTrue("the game loop ends with the MIDlet", loopEnds());
	}

	@Test
	public void advertScreenStartsTheGame() throws Exception
	{
		// One advert screen per MIDlet run, as on a phone.
		Field f = AdvertTorpedoLi.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		launch("ExtendTorpedoMidlet");
		AdvertTorpedoLi advert = AdvertTorpedoLi.Instance(midlet);
		waitFor("advert", () -> Display.getDisplay(midlet).getCurrent() == advert);
		assertTrue(advert.isStartScreen());
		assertEquals(0, gs.tick);
		advert.keyPressed(FIRE);
		waitFor("the game's first screen", () -> gs.screen == 40 && Display.getDisplay(midlet).getCurrent() == gs);
		assertFalse(advert.isStartScreen());
		advert.keyPressed(BACK);
		waitFor("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		int t = gs.tick;
		Thread.sleep(4 * BattleState.FRAME_MS);
		assertTrue("the game stops", gs.tick <= t + 1);
	}

	@Test
	public void menuPagesAndExitDialog() throws Exception
	{
		toMenu();
		// No promotion entries: play, versus, options, high scores, help, about, exit.
		assertEquals(7, gs.menus[0].size);
		press(UP);
		assertEquals(6, gs.menus[0].cursor);
		press(DOWN);
		assertEquals(0, gs.menus[0].cursor);

		// Help: the list of pages, its first page scrolled a page a press, back to the list.
		choose(4);
		waitFor("help list", () -> gs.menuId == 2);
		choose(0);
		waitFor("help page", () -> gs.menuId == 5);
		frames(2);
		assertTrue("the help text fills more than a page", BattleState.textHeight > BattleState.pageHeight);
		press(RIGHT);
		assertEquals(170 - BattleState.pageHeight, gs.pageY);
		press(LEFT);
		assertEquals(170, gs.pageY);
		press(BACK);
		assertEquals(2, gs.menuId);
		press(BACK);
		assertEquals(0, gs.menuId);

		// About: five pages of 238 pixels; the sixth press wraps to the first.
		choose(5);
		waitFor("about", () -> gs.menuId == 3);
		press(RIGHT);
		assertEquals(40 - 238, gs.aboutY);
		for(int i = 0; i < 4; i++)
			press(RIGHT);
		assertEquals(40, gs.aboutY);
		press(BACK);
		assertEquals(0, gs.menuId);

		// Exit asks first; 'no' (the default) returns to the menu.
		choose(6);
		waitFor("exit confirmation", () -> gs.screen == 41);
		assertEquals(1, gs.selection);
		press(FIRE);
		waitFor("menu", () -> gs.screen == 24);
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
