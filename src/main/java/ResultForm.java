/*
 * Turns a response stream into a string kept in the static text field and signals MenuScreen
 * through its static flags. load sets resultReady and clears requestFailed; onFailure sets
 * requestFailed and clears requestPending.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Form;

public final class ResultForm extends Form {
    public static String text = "";

    public ResultForm() {
        super("result");
    }

    public final void load(DataInputStream input) {
        text = readAll(input);
        MenuScreen.requestFailed = false;
        MenuScreen.resultReady = true;
    }

    public final void onFailure() {
        MenuScreen.requestFailed = true;
        MenuScreen.requestPending = false;
    }

    /**
     * Reads all bytes in 256-byte chunks, then first tries readUTF's length-prefixed format. If
     * that fails or yields an empty string, the whole array is decoded as plain UTF-8. For plain
     * bytes "hi", the prefix reads as 26729, readUTF runs out of data, and the fallback returns
     * "hi". Returns null if reading fails.
     */
    private static String readAll(DataInputStream input) {
        String result = null;
        try {
            String textValue;
            byte[] buffer = new byte[256];
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            while (true) {
                int bytesRead;
                if ((bytesRead = input.read(buffer)) == -1) break;
                arrayOutputStream.write(buffer, 0, bytesRead);
            }
            byte[] data = arrayOutputStream.toByteArray();
            arrayOutputStream.close();
            try {
                result = readUtf(data);
                if (result == null || result.length() == 0) {
                    throw new Exception("ENCODE ERROR");
                }
            } catch (Exception e) {
                textValue = new String(data, "UTF-8");
                result = textValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * readUTF uses only as many bytes as its two-byte prefix names, so trailing bytes are ignored.
     * Malformed data throws an IOException subclass and yields null.
     */
    private static String readUtf(byte[] data) {
        ByteArrayInputStream byteInput = null;
        DataInputStream dataInput = null;
        try {
            byteInput = new ByteArrayInputStream(data);
            dataInput = new DataInputStream(byteInput);
            return dataInput.readUTF();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                byteInput.close();
                dataInput.close();
            } catch (IOException e) {
            }
        }
    }
}
