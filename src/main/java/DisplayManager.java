/*
 * Holds the display, the menu screen and the canvas to return to in static fields. getInstance
 * must run first, because its constructor fetches the Display that showMenu and resumeCanvas use.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DisplayManager {
    private static DisplayManager instance;

    private static MenuScreen menu;
    private static Canvas currentCanvas;
    private static MIDlet midlet;
    private static Display display;
    private static String serverUrl = "";
    private static String clientId = "";

    private DisplayManager(MIDlet m) {
        midlet = m;
        menu = new MenuScreen(midlet, serverUrl, clientId);
        display = Display.getDisplay(midlet);
    }

    /**
     * The url and client id are stored on every call, but the menu reads them only when it is
     * built: in the first constructor, or in showMenu after resumeCanvas has dropped it.
     */
    public static DisplayManager getInstance(MIDlet m, String url, String clientId) {
        serverUrl = url;
        DisplayManager.clientId = clientId;
        if (instance == null) {
            instance = new DisplayManager(m);
        }
        return instance;
    }

    /**
     * 显示菜单
     */
    public static void showMenu(Canvas c) {
        currentCanvas = c;
        if (menu == null) {
            menu = new MenuScreen(midlet, serverUrl, clientId);
        }
        display.setCurrent(menu);
    }

    public static void resumeCanvas() {

        display.setCurrent(currentCanvas);
        menu = null;
    }
}
