import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The online purchase menu DisplayManager shows. ResultForm reports a request's outcome through
 * the static flags; they are written on the request thread.
 */
public final class MenuScreen extends Form {
    static volatile boolean requestPending;
    static volatile boolean resultReady;
    static volatile boolean requestFailed;

    private final MIDlet midlet;
    private final String serverUrl;
    private final String clientId;

    MenuScreen(MIDlet midlet, String serverUrl, String clientId) {
        super("\u5546\u57ce");
        this.midlet = midlet;
        this.serverUrl = serverUrl;
        this.clientId = clientId;
    }
}
