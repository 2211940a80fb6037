import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The online purchase menu DisplayManager shows for the panel's offer. ResultForm reports a
 * request's outcome through the static flags; they are written on the request thread.
 */
public final class MenuScreen extends List implements CommandListener, Runnable {
    static volatile boolean requestPending;
    static volatile boolean resultReady;
    static volatile boolean requestFailed;
    /** The panel's offer (ItemMenu.showHint code) the menu sells. */
    static byte offer;

    private final MIDlet midlet;
    private final String serverUrl;
    private final String clientId;
    private final Command buy = new Command("\u8d2d\u4e70", Command.OK, 1);
    private final Command back = new Command("\u8fd4\u56de", Command.BACK, 1);
    private boolean answered;

    /** Row 0 (or the buy command) buys the offer, row 1 (or back) returns to the game. */
    MenuScreen(MIDlet midlet, String serverUrl, String clientId) {
        super("\u5546\u57ce", List.IMPLICIT);
        this.midlet = midlet;
        this.serverUrl = serverUrl;
        this.clientId = clientId;
        append(ItemMenu.OFFERS[offer], null);
        append("\u8fd4\u56de", null);
        addCommand(buy);
        addCommand(back);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (answered || c == back || c == SELECT_COMMAND && getSelectedIndex() == 1) {
            DisplayManager.resumeCanvas();
        } else if (!requestPending) {
            RequestThread.postBody = "offer=" + offer + "&client=" + clientId;
            resultReady = false;
            requestFailed = false;
            requestPending = true;
            Display.getDisplay(midlet).setCurrent(new ConnectingForm("POST", new ResultForm(), serverUrl));
            new Thread(this).start();
        }
    }

    /** Waits for the answer on its own thread, then shows it (or the failure) with a way back. */
    public void run() {
        while (requestPending && !resultReady) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        requestPending = false;
        answered = true;
        removeCommand(buy);
        deleteAll();
        append(requestFailed || ResultForm.text == null ? "\u8fde\u63a5\u5931\u8d25" : ResultForm.text, null);
        append("\u8fd4\u56de", null);
        Display.getDisplay(midlet).setCurrent(this);
    }
}
