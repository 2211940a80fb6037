/*
 * Creates the game screen, shows it and runs it on its own thread. On destroy it calls the
 * screen's accessRecord once, then sets state 101 so a repeated destroyApp skips that call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RPGMIDlet extends MIDlet {
    private GameScreen canvas;

    public RPGMIDlet() {
        this.canvas = new GameScreen(this);
        Display.getDisplay(this).setCurrent(this.canvas);
        new Thread(this.canvas).start();
    }

    public final void startApp() {
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (this.canvas != null && this.canvas.state != 101 && this.canvas.ui != null) {
            this.canvas.ui.accessRecord(0, null, 4);
            this.canvas.state = 101;
        }
        notifyDestroyed();
    }
}
