import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Wrapper for managing the display of the advertisement screen
 */
public class ExtendTorpedoMidlet extends  GloftSTFI {

    AdvertTorpedoLi advSlip =AdvertTorpedoLi.Instance(this);

    Displayable originCanvas = Display.getDisplay(this).getCurrent();

    public ExtendTorpedoMidlet(){
        super();
    }

  @Override
    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

  @Override
    public void pauseApp() {
        super.pauseApp();
    }

    /**
     * Shows the advertisement screen if it is the start screen,
     * otherwise starts the game
     */
  @Override
    public void startApp() {
        Displayable current = Display.getDisplay(this).getCurrent();
        // If the recorded origin screen is the advertisement itself, it is not shown again and the
        // game starts directly.
        if (originCanvas == advSlip) {
            super.startApp();
        } else {
            // Only the first non-null current screen is kept, so later resumes return to it rather
            // than to whatever is showing.
            if ((current != null) && (originCanvas == null)) {
                originCanvas = current;
            }
            if(advSlip.isStartScreen()) {
                Display.getDisplay(this).setCurrent(advSlip);
            }else{
                super.startApp();
            }
        }
    }

    /**
     * Start of game screen
     */
    public void startOriginApp(){
        // With no recorded origin screen, the game is started so that it creates one.
        if (originCanvas == null) {
            super.startApp();
            originCanvas = Display.getDisplay(this).getCurrent();
            // wait until the game screen replaces the advertisement screen
            while(originCanvas == advSlip) {
                originCanvas = Display.getDisplay(this).getCurrent();
            }
        }
        
        Display.getDisplay(this).setCurrent(originCanvas);
        // If the origin screen is still not visible, the game is started again.
        if (!originCanvas.isShown()) {
            super.startApp();
        }
    }

    /**
     * Destroys the application
     */
    public void destroyOriginApp(){
        destroyApp(true);
    }
}
