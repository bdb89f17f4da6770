import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Every bundle entry the loaders open reads back, and each kind of sprite draws. */
public class ResourcesTest extends GameRig
{
	// Bundle and entry count of every sprite the loaders and the touch layer build.
	static final String[] BUNDLES = {"/1", "/11", "/12", "/13", "/5", "/6", "/7", "/8", "/9", "/10",
		"/14", "/15", "/16", "/17", "/18", "/19"};
	static final int[] ENTRIES = {3, 3, 10, 7, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

	@Test
	public void everyEntryLoadsAndDraws() throws Exception
	{
		toMenu();
		access().pauseApp();
		idle();
		Image img = Image.createImage(BattleState.screenWidth, BattleState.screenHeight);
		Graphics g = img.getGraphics();
		for(int b = 0; b < BUNDLES.length; b++)
		{
			GameHelper.openBundle(BUNDLES[b]);
			for(int e = 0; e < ENTRIES[b]; e++)
			{
				Sprite s = gs.loadSprite(e, 26, true);
				assertTrue(BUNDLES[b] + " #" + e, s.isLoaded());
				if(b == 0)
					s.drawString(g, "FIGHT", 120, 160, 32);
				else
				{
					s.draw(g, 0, 120, 160, 0);
					s.draw(g, 0, true, 120, 160, 0);
				}
			}
			GameHelper.closeStream();
		}
		// The fighter sheets draw their frames once built, mirrored too.
		GameHelper.openBundle("/5");
		Sprite fighter = gs.loadSprite(0, 26, false);
		GameHelper.closeStream();
		fighter.load();
		assertEquals(0, painted(g, img, fighter, 0));
		assertTrue(painted(g, img, fighter, 1) > 0);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		gs.sprites[0].drawString(g, "FIGHT", 120, 160, 32);
		assertTrue("text shows", colourCount(img, 0) < 240 * 320);
		// The sound blocks and the text tables.
		GameHelper.openBundle("/2");
		for(int i = 0; i < 44; i++)
			assertTrue(GameHelper.readBlock(i).length >= 19);
		GameHelper.closeStream();
		for(int t = 0; t < 9; t++)
			assertNotNull("text table " + t, GameHelper.loadStrings(gs, t));
	}

	// The pixels that change when frame 0 is drawn with the flip flag (0 drawn twice: none).
	private int painted(Graphics g, Image img, Sprite s, int flip)
	{
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		s.draw(g, 0, 120, 300, 0);
		int before = colourCount(img, 0);
		s.draw(g, 0, 120, 300, flip);
		return before - colourCount(img, 0);
	}

	private static int colourCount(Image img, int rgb)
	{
		int[] px = new int[240 * 320];
		img.getRGB(px, 0, 240, 0, 0, 240, 320);
		int n = 0;
		for(int p : px)
			if((p & 0xffffff) == rgb)
				n++;
		return n;
	}
}
