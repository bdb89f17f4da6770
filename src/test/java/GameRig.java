import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet as MicroEmulator's headless host does (org.microemu.app.Headless with
 * --resizableDevice 240 320 --rms memory --appclassloader system) and plays it through the game
 * object's key and pointer callbacks. The memory record store lives as long as the test, so a
 * restart finds what the last run saved.
 */
public abstract class GameRig
{
	static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8,
		LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, START = -6, BACK = -7,
		KEY_1 = Canvas.KEY_NUM1, KEY_3 = Canvas.KEY_NUM3, KEY_7 = Canvas.KEY_NUM7, KEY_9 = Canvas.KEY_NUM9;

	RecordStoreManager records;
	MIDlet midlet;
	BattleState gs;

	void launch(String name) throws Exception
	{
		Headless host = new Headless();
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		Common emu = (Common)f.get(host);
		emu.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320", "--rms", "memory",
			"--appclassloader", "system", name)), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
			J2SEDevice.class);
		if(records == null)
			records = emu.getRecordStoreManager();
		emu.setRecordStoreManager(records);
		BattleState.instance = null;
		emu.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		gs = BattleState.instance;
	}

	MIDletAccess access()
	{
		return MIDletBridge.getMIDletAccess(midlet);
	}

	/** Ends the MIDlet as the platform does and waits for its loop to stop. */
	@After
	public void stop() throws Exception
	{
		if(gs == null)
			return;
		if(MIDletBridge.getCurrentMIDlet() == midlet)
			access().destroyApp(true);
		gs.destroy(true);
		loopEnds();
		gs = null;
	}

	static Thread loop(BattleState g) throws Exception
	{
		Field f = BattleState.class.getDeclaredField("thread");
		f.setAccessible(true);
		return (Thread)f.get(g);
	}

	/** True once the game loop's thread has ended (or never started). */
	boolean loopEnds() throws Exception
	{
		Thread t = loop(gs);
		if(t != null)
			t.join(2000);
		return t == null || !t.isAlive();
	}

	void restart() throws Exception
	{
		String name = midlet.getClass().getName();
		stop();
		launch(name);
	}

	/** Starts GloftSTFI (unless it runs), answers the sound question (yes unless mute) and waits for the title. */
	void toTitle(boolean mute) throws Exception
	{
		if(gs == null)
			launch("GloftSTFI");
		waitFor("sound question", () -> gs.screen == 40 && gs.queuedPhase == 5);
		if(mute)
			press(DOWN);
		press(FIRE);
		waitFor("title", () -> gs.screen == 52 && settled());
	}

	void toMenu() throws Exception
	{
		toTitle(false);
		press(FIRE);
		waitFor("main menu", () -> gs.screen == 24 && gs.menuId == 0);
	}

	/**
	 * A queued load has finished and its screen runs (not the instant between a load's end and the
	 * next load it chains to).
	 */
	boolean settled()
	{
		return gs.queuedPhase == 5 && BattleState.loadStep > BattleState.loadStepCount;
	}

	/** From the main menu: a new arcade game, the fighter in select cell 'cell', up to the fight. */
	void toFight(int cell) throws Exception
	{
		choose(0);
		waitFor("select", () -> gs.screen == 17 && settled());
		while(gs.selected[0] != cell)
			press(cell < 3 ? RIGHT : DOWN);
		press(FIRE);
		hurry("fight", () -> gs.screen == 1153);
	}

	/** Plays the fight: walks at the computer fighter and attacks it until c holds (it may guard or step away for a while). */
	void attackUntil(String what, Callable<Boolean> c) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while(!c.call())
		{
			assertTrue("timed out attacking for " + what, System.currentTimeMillis() < end);
			int d = Combat.getDistance(gs);
			if(d > -4096 && d < 4096)
				press(FIRE);
			else
			{
				int key = gs.opponent.worldX > gs.player.worldX ? RIGHT : LEFT;
				gs.keyPressed(key);
				frames(2);
				gs.keyReleased(key);
			}
		}
	}

	/** Ends the next round by time over, the player ahead on life or behind. */
	void timeOver(boolean playerAhead) throws Exception
	{
		hurry("round", () -> gs.screen == 1153);
		(playerAhead ? gs.opponent : gs.player).health = 40;
		gs.timer = 1;
		hurry("time over", () -> gs.screen == 5);
	}

	/** Moves the cursor of the open menu to an entry and confirms it. */
	void choose(int entry) throws Exception
	{
		while(gs.menus[gs.menuId].cursor != entry)
			press(DOWN);
		press(FIRE);
	}

	/** One press and release, then two frames so that the frame that read it has run. */
	void press(int code) throws Exception
	{
		int t = gs.tick;
		gs.keyPressed(code);
		gs.keyReleased(code);
		waitFor("frame", () -> gs.tick >= t + 2);
	}

	/** A pointer press and release, each seen by a whole frame. */
	void tap(int x, int y) throws Exception
	{
		gs.pointerPressed(x, y);
		frames(2);
		gs.pointerReleased(x, y);
		frames(2);
	}

	/** Waits until the loop has stopped stepping (after the platform's pause). */
	void idle() throws Exception
	{
		int t;
		do
		{
			t = gs.tick;
			Thread.sleep(3 * BattleState.FRAME_MS);
		}
		while(gs.tick != t);
	}

	void frames(int n) throws Exception
	{
		int t = gs.tick;
		waitFor("frames", () -> gs.tick >= t + n);
	}

	static void waitFor(String what, Callable<Boolean> c) throws Exception
	{
		wait(what, c, false);
	}

	/**
	 * Waits as waitFor does while the game's clocks run ahead: the state timer (the waits of
	 * now - stateTime) and the curtain counter of the counter-driven transitions.
	 */
	static void hurry(String what, Callable<Boolean> c) throws Exception
	{
		wait(what, c, true);
	}

	private static void wait(String what, Callable<Boolean> c, boolean hurry) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while(!c.call())
		{
			BattleState g = BattleState.instance;
			if(hurry)
			{
				g.stateTime = g.now - 10000;
				g.counter = 20 * BattleState.centerY;
			}
			if(System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + " (screen " + g.screen + ", game loop at " + loopAt(g) + ")");
			Thread.sleep(5);
		}
	}

	/** Where the game loop's thread is, for a timeout's message. */
	static String loopAt(BattleState g) throws Exception
	{
		Thread t = loop(g);
		if(t == null || !t.isAlive())
			return "its end";
		StackTraceElement[] st = t.getStackTrace();
		return st.length == 0 ? "?" : Arrays.toString(Arrays.copyOf(st, Math.min(st.length, 4)));
	}

	/** Pixels of the screen the game shows with the given colour. */
	int countColour(int rgb) throws Exception
	{
		Field f = BattleState.class.getDeclaredField("screenImage");
		f.setAccessible(true);
		Image img = (Image)f.get(gs);
		int[] px = new int[BattleState.screenWidth * BattleState.screenHeight];
		img.getRGB(px, 0, BattleState.screenWidth, 0, 0, BattleState.screenWidth, BattleState.screenHeight);
		int n = 0;
		for(int p : px)
			if((p & 0xffffff) == rgb)
				n++;
		return n;
	}

	/** Presses once the screen takes "any key" (500 ms after it opened). */
	void pressLate(int code) throws Exception
	{
		waitFor("screen takes keys", () -> gs.now - gs.stateTime > 500);
		press(code);
	}

	/** Stores a saved record before the game starts, as an earlier run would have left it. */
	void saveRecord(byte[] b) throws Exception
	{
		if(records == null)
			records = new MemoryRecordStoreManager();
		RecordStore rs = records.openRecordStore("GloftSTFI", true);
		rs.addRecord(b, 0, b.length);
		rs.closeRecordStore();
	}

	/** The saved record, as the record store holds it. */
	byte[] record() throws Exception
	{
		RecordStore rs = records.openRecordStore("GloftSTFI", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		return b;
	}
}
