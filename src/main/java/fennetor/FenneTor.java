/*
 * MIDlet entry point that builds one GameCanvas, keeps itself in a static field, and passes
 * startApp and pauseApp on to the canvas.
 */
package fennetor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** FenneTor: MIDlet entry class */
public class FenneTor extends MIDlet
{
    static GameCanvas canvas = null;
    static long appId = 11262944L;
    static FenneTor instance;

    public FenneTor()
    {
        instance = this;
        canvas = new GameCanvas();
    }

    public final void startApp()
    {
        canvas.resumeDisplay();
    }


    protected final void pauseApp()
    {
        canvas.pauseDisplay();
    }


    protected final void destroyApp(boolean unconditional)
    {
        // Clears the current screen before telling the platform that the MIDlet has ended.
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
