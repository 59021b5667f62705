/*
 * MIDlet entry point that shows a ResourceCanvas when started and keeps a static reference so that
 * exitGame can end the application from anywhere. Pausing and destroying do nothing.
 */
package loss;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMID extends MIDlet {
    private ResourceCanvas canvas = new ResourceCanvas();
    private static GameMID instance;


    public GameMID() {
        instance = this;
    }


    public final void destroyApp(boolean unconditional) {
    }


    public final void pauseApp() {
    }


    public static void exitGame() {
        instance.notifyDestroyed();
        instance = null;
    }


    public final void startApp() {
        if (canvas == null) {
            canvas = new ResourceCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }
}
