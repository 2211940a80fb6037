/*
 * Sends one HTTP POST on its own thread and reports the outcome to the owning ConnectingForm. The
 * body is the static postBody, shared by every instance, so it must be set before start. The
 * method argument is not stored, and the request is always a POST. Responses reach owner.onData as
 * a byte array plus its count of valid bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class RequestThread extends Thread {
    private boolean finished = false;
    private String hostHeader = null;
    private String baseUrl = "http://10.0.0.172:80/";

    private ConnectingForm owner;

    public RequestThread(String method, ConnectingForm owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    private String url = "";
    public static String postBody = "";

    /**
     * Streams and the connection are closed in finally. An IOException from closing is not caught
     * here; it reaches run, which prints it.
     */
    private void request(String requestUrl) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpConnection hc = null;
        try {
            Connection conn = new XConnection();
            // Only non-"sms" URLs open a real connection, read-write for the POST.
            if (!requestUrl.startsWith("sms")) {
                conn = Connector.open(requestUrl, Connector.READ_WRITE);
            }
            hc = (HttpConnection) conn;
            if (this.hostHeader != null) {
                hc.setRequestProperty("X-Online-Host", this.hostHeader);
            }
            hc.setRequestMethod("POST");
            hc.setRequestProperty("If-Modified-Since", "29 Oct 1999 19:43:31 GMT");
            hc.setRequestProperty("User-Agent", System.getProperty("microedition.platform"));
            hc.setRequestProperty("Content-Language", "en-CA");
            hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            hc.setRequestProperty("Connection", "Keep-Alive");
            // Content-Length is the UTF-8 byte count, not the character count, so a body with
            // multi-byte characters still matches the bytes written.
            byte[] body = postBody.getBytes("UTF-8");
            hc.setRequestProperty("Content-Length", Integer.toString(body.length));
            outputStream = hc.openOutputStream();
            outputStream.write(body);
            outputStream.flush();
            int httpResponseCode = hc.getResponseCode();
            if (httpResponseCode != HttpConnection.HTTP_OK) {
                this.owner.onError(httpResponseCode, "IOException: ");
            }
            inputStream = hc.openInputStream();
            // getLength gives -1 when the server sends no length, and that, like a zero length,
            // falls to the read-to-EOF branch.
            int responseLength = (int) hc.getLength();
            if (responseLength > 0) {
                int totalRead = 0;
                int lastRead = 0;
                byte[] data = new byte[responseLength];
                // Reads until the buffer is full or the stream ends. With a length of 500 and
                // reads of 200 then 300, totalRead reaches 500. If the stream ends after 200,
                // onData gets the 500-byte array with a count of 200.
                while (totalRead != responseLength && lastRead != -1) {
                    lastRead = inputStream.read(data, totalRead, responseLength - totalRead);
                    if (lastRead != -1) {
                        totalRead += lastRead;
                    }
                }
                this.owner.onData(data, totalRead);
            } else {
                // With no length given, the body is read until EOF.
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                int b;
                while ((b = inputStream.read()) != -1) {
                    received.write(b);
                }
                this.owner.onData(received.toByteArray(), received.size());
            }
        } catch (Exception e) {
            // Any exception while connecting, writing or reading is reported with id 101 and the
            // "IOException: " prefix, whatever its actual type.
            this.owner.onError(101, new StringBuffer().append("IOException: ").append(e.getMessage()).toString());
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (hc != null) {
                hc.close();
            }
        }
    }

    public final void run() {
        try {
            boolean sharedConnectivity = false;
            if (sharedConnectivity) {
                int lastResponseLen = 0;
                int lastLoadProgress = 0;
                int end;
                if ((end = this.url.indexOf("//")) != -1) {
                    int p = this.url.indexOf('/', end + 2);
                    if (p != -1) {
                        this.hostHeader = this.url.substring(end + 2, p);
                        this.url = new StringBuffer().append(this.baseUrl).append(this.url.substring(p)).toString();
                    } else {
                        this.hostHeader = this.url.substring(end + 2);
                        this.url = this.baseUrl;
                    }
                }
            }
            request(this.url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
