// Stand-in for the outside advert screen of the advert build: a plain screen whose fire key starts
// the game (startOriginApp) and whose right soft key ends the MIDlet (destroyOriginApp).
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AdvertTorpedoLi extends Canvas implements Runnable {
    private static AdvertTorpedoLi instance;
    private final MIDlet midlet;
    private boolean started;

    private AdvertTorpedoLi(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public static AdvertTorpedoLi Instance(MIDlet midlet) {
        if (instance == null) {
            instance = new AdvertTorpedoLi(midlet);
        }
        return instance;
    }

    // True until the game has started.
    public boolean isStartScreen() {
        return !started;
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.drawString("Press 5 to play", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    protected void keyPressed(int key) {
        if (key == -7) {
            ((ExtendTorpedoMidlet) midlet).destroyOriginApp();
            // destroyApp alone does not end a MIDlet whose game has not started.
            midlet.notifyDestroyed();
        } else if (!started && (key == KEY_NUM5 || getGameAction(key) == FIRE)) {
            started = true;
            // startOriginApp waits until the display shows the game, and the display changes on
            // the event thread that calls keyPressed, so it runs on a thread of its own.
            new Thread(this).start();
        }
    }

    public void run() {
        ExtendTorpedoMidlet m = (ExtendTorpedoMidlet) midlet;
        // A resume while this screen showed records it as the game's screen; forgetting it lets
        // startOriginApp start the game.
        if (m.originCanvas == this) {
            m.originCanvas = null;
        }
        m.startOriginApp();
    }
}
