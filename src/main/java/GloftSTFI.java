/*
 * Starts, pauses, resumes and quits one BattleState screen through the MIDlet lifecycle. The first
 * startApp shows the engine and starts it. Later startApp calls resume it instead, and pauseApp
 * forwards to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSTFI extends MIDlet
{
	private static BattleState engine;
	private Display display;
	private boolean running;
	
	public GloftSTFI()
	{
		engine = new BattleState(this);
		display = Display.getDisplay(this);
		running = false;
	}

	public void destroyApp(boolean anUnconditional)
	{
		// The engine is only destroyed once it has been started.
		if(running) engine.destroy(false);
	}

	public void pauseApp() { if(engine == null) return; engine.pause(); }

	public void startApp()
	{
		if(!running)
		{
			if(engine == null) engine = new BattleState(this);
			display.setCurrent(engine);
			engine.start();
			running = true;
		}
		else engine.resume();
		display.setCurrent(engine);
	}

	public final void quitApp() { running = false; destroyApp(true); notifyDestroyed(); }
}
