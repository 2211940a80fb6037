/*
 * Shows a "Connecting" form while the RequestThread it starts on construction posts to the URL.
 * That thread later calls onData or onError, which pass the outcome to the target if it is a
 * ResultForm and otherwise only log a warning.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class ConnectingForm extends Form {
    private RequestThread requestThread;
    private Displayable target;

    public ConnectingForm(String method, Displayable target, String url) {
        super("Connecting");
        this.target = target;
        this.requestThread = new RequestThread(method, this, url);
        this.requestThread.start();
    }

    /**
     * Runs on the request thread. A length below data.length means the stream ended early: a
     * 500-byte buffer holding 200 read bytes is copied into a 200-byte array, so the reader sees
     * no trailing zeros.
     */
    public final void onData(byte[] data, int length) {
        if (length != data.length) {
            byte[] truncatedData;
            System.arraycopy(data, 0, truncatedData = new byte[length], 0, length);
            data = truncatedData;
        }
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        if (this.target instanceof ResultForm) {
            ((ResultForm) this.target).load(dis);
            return;
        }
        System.err.println("[WARNING] Displayable object cannot handle data.");
    }

    /**
     * Any exception from logging or onFailure is swallowed, so the request thread ends quietly.
     */
    public final void onError(int id, String message) {
        try {
            System.err.println(new StringBuffer().append("[Error] id = ").append(id).append(", message = ").append(message).toString());
            if (this.target instanceof ResultForm) {
                ((ResultForm) this.target).onFailure();
            } else {
                System.err.println("[WARNING] Displayable object cannot handle data.");
            }
        } catch (Exception e) {
        }
    }
}
