/*
 * Stands in for a connection, answering every request with one fixed text, encoded with writeUTF
 * on first use and then reused.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Billing stand-in for the SMS gateway that RequestThread uses for "sms" urls: no gateway is
 * reachable here, so every request is answered unpaid.
 */
final class XConnection implements HttpConnection {
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private byte[] answer;

    private byte[] answer() throws IOException {
        if (answer == null) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            new DataOutputStream(body).writeUTF("\u672a\u4ed8\u8d39");
            answer = body.toByteArray();
        }
        return answer;
    }

    public String getURL() { return "sms:"; }
    public String getProtocol() { return "sms"; }
    public String getHost() { return null; }
    public String getFile() { return null; }
    public String getRef() { return null; }
    public String getQuery() { return null; }
    public int getPort() { return 0; }
    public String getRequestMethod() { return POST; }
    public void setRequestMethod(String method) { }
    public String getRequestProperty(String key) { return null; }
    public void setRequestProperty(String key, String value) { }
    public int getResponseCode() { return HTTP_OK; }
    public String getResponseMessage() { return "OK"; }
    public long getExpiration() { return 0; }
    public long getDate() { return 0; }
    public long getLastModified() { return 0; }
    public String getHeaderField(String name) { return null; }
    public int getHeaderFieldInt(String name, int def) { return def; }
    public long getHeaderFieldDate(String name, long def) { return def; }
    public String getHeaderField(int n) { return null; }
    public String getHeaderFieldKey(int n) { return null; }
    public String getType() { return "application/octet-stream"; }
    public String getEncoding() { return null; }
    public long getLength() {
        try {
            return answer().length;
        } catch (IOException e) {
            return -1;
        }
    }
    public InputStream openInputStream() throws IOException { return new ByteArrayInputStream(answer()); }
    public DataInputStream openDataInputStream() throws IOException { return new DataInputStream(openInputStream()); }
    public OutputStream openOutputStream() { return sent; }
    public DataOutputStream openDataOutputStream() { return new DataOutputStream(sent); }
    public void close() { }
}
