/*
 * MIDlet entry point that creates one shared GameScreen on first start, shows it on every start,
 * and clears both static references on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Gloft100UK
    extends MIDlet
{

    public static Gloft100UK instance;
    public static GameScreen screen;

    public Gloft100UK()
    {
    }

    public final void startApp()
    {
        if(null == instance)
            instance = this;
        // startApp may run again after a pause, so the existing screen is reused rather than
        // rebuilt.
        if(null == screen)
            screen = new GameScreen();
        Display.getDisplay(this).setCurrent(screen);
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean flag)
    {
        notifyDestroyed();
        screen = null;
        instance = null;
    }

}
