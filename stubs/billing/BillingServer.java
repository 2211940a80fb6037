package billing;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;
import java.util.jar.Manifest;

/**
 * Billing stand-in for the purchase server the game's MenuScreen posts to: a small HTTP server on
 * 127.0.0.1 that answers every request unpaid. main starts it at the url the JAD file names, then
 * MicroEmulator with the same arguments.
 */
public final class BillingServer {
    /** The application property the game posts its purchases to. */
    public static final String URL_KEY = "Billing-URL";
    public static final String UNPAID = "\u672a\u4ed8\u8d39";

    /** Serves the path of url on 127.0.0.1 at its port, answering every request with the text. */
    public static HttpServer start(String url, final String text) throws IOException {
        URL u = new URL(url);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", u.getPort()), 0);
        server.createContext(u.getPath(), exchange -> {
            Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String body = in.hasNext() ? in.next() : "";
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            new DataOutputStream(answer).writeUTF(text);
            System.out.println("billing: " + exchange.getRequestMethod() + " " + body + " -> " + text);
            exchange.sendResponseHeaders(200, answer.size());
            OutputStream out = exchange.getResponseBody();
            answer.writeTo(out);
            out.close();
        });
        server.start();
        return server;
    }

    /** The value of a key in a JAD file. */
    public static String property(String jadFile, String key) throws IOException {
        try (InputStream in = new FileInputStream(jadFile)) {
            return new Manifest(in).getMainAttributes().getValue(key);
        }
    }

    /** The start command: the stand-in at the url of the file after --propertiesjad, then the emulator. */
    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--propertiesjad")) {
                try {
                    start(property(args[i + 1], URL_KEY), UNPAID);
                } catch (BindException e) {
                    System.out.println("billing: not started, its port is in use (" + e.getMessage() + ")");
                }
            }
        }
        org.microemu.app.Main.main(args);
    }
}
