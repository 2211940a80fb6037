/*
 * Utility object for the game screen: it parses packed resource bytes into arrays and strings,
 * loads and crops images, draws outlined and colour-tagged text, panels, bars and arrows, and
 * saves and loads data in two record stores. Most binary readers share the read cursor `pos`, so a
 * caller resets it (readShorts and loadHint do this) before parsing a new buffer and must read
 * fields in the order they were written. The drawing methods use the `graphics` field, and text
 * measurement goes through `screen.font`, so both must be set before those calls. Save methods
 * encode arrays as '#'/'@' delimited text written with writeUTF into "stream_d", and the load
 * methods parse that text back into arrays the caller supplies.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameUI {
    /**
     * Supplies the font that stringWidth measures with; it must be set before any wrapping, title
     * or colour-text call.
     */
    GameScreen screen;
    DirectGraphics directGraphics;
    /**
     * Target of every drawing helper except drawFrame, drawFrames and drawFramesShort, which take
     * their Graphics as an argument.
     */
    Graphics graphics;
    /**
     * Shared cursor into the byte buffer being parsed; readShort, readBytes, readStrings and the
     * matrix readers advance it, and writeShorts uses it as its write index.
     */
    public int pos;
    public int selection;
    private final byte[] rotateTable = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
            Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};
    /**
     * Row 0 keeps a flipTable index unchanged; row 1 swaps each index with its mirrored
     * counterpart (0 and 4, 1 and 5, and so on), so an unmirrored part becomes TRANS_MIRROR-based
     * and the reverse.
     */
    public byte[][] frameMap = {{0, 1, 2, 3, 4, 5, 6, 7}, {4, 5, 6, 7, 0, 1, 2, 3}};
    /**
     * Multiplies a part's x offset in drawFrames; index 1 negates it so a facing-left figure is
     * laid out mirror-wise.
     */
    public byte[] dirSign = {1, -1};
    /**
     * Anchors per dirMode, so mirrored parts extend leftward from their point.
     */
    private int[] dirAnchors = {Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.RIGHT};
    final byte[] anchorTable = {Graphics.TOP | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.RIGHT,
            Graphics.TOP | Graphics.RIGHT, Graphics.TOP | Graphics.RIGHT, Graphics.BOTTOM | Graphics.RIGHT,
            Graphics.BOTTOM | Graphics.LEFT, Graphics.TOP | Graphics.LEFT};
    final short[] manipulations = {0, DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_180, DirectGraphics.ROTATE_270,
            DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90,
            DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270};
    /**
     * Indexed by the transform number that drawFrame receives; entries 0 to 3 rotate clockwise in
     * 90-degree steps and 4 to 7 add a mirror.
     */
    private static byte[] flipTable = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
            Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};
    /**
     * Left edge of the title text in drawTitle; 120 is where a scrolling title restarts after
     * leaving the screen.
     */
    public int titleX = 120;
    public String title = "";
    /**
     * Current x of the scrolling hint in scrollHint; loadHint resets it to 240 so a new hint
     * enters from the right.
     */
    public int marqueeX = 240;
    public String hint = "";
    /**
     * Skews the arms of the arrows in drawArrow; larger magnitudes make the arms shorter across
     * and uneven along.
     */
    public byte tilt = 0;
    /**
     * Opened lazily by accessRecord and set back to null when mode 4 closes it.
     */
    private RecordStore recordStore;
    /**
     * Opened and closed inside each writeStream and readStream call, so it is not held open
     * between calls.
     */
    public RecordStore streamStore;
    private static Random random = new Random();
    /**
     * Selected item index and first visible item index of a scrolling list, both kept by
     * updateCursor.
     */
    byte cursor = 0;
    byte scrollOffset = 0;


    /**
     * Resets pos and reads big-endian pairs, so {0x01, 0x02} gives 258; an odd trailing byte is
     * dropped because the count is length >> 1.
     */
    public final short[] readShorts(byte[] data) {
        this.pos = 0;

        short[] result = new short[data.length >> 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = this.readShort(data, 2);
        }
        return result;
    }

    /**
     * Inverse of readShorts: writes each value high byte first, leaving pos at twice the array
     * length.
     */
    public final byte[] writeShorts(short[] data) {
        this.pos = 0;

        byte[] result = new byte[data.length << 1];
        for (int i = 0; i < data.length; i++) {
            short value = data[i];
            result[this.pos++] = (byte) (value >> 8);
            result[this.pos++] = (byte) value;
        }
        return result;
    }

    // mode 0: signed byte, 1: byte + 100, 2: big-endian short, otherwise little-endian short
    private short readShort(byte[] data, int mode) {
        // Mode 0 sign-extends, so byte 0xFF reads as -1.
        if (mode == 0) {
            return (short) data[this.pos++];
        }
        if (mode == 1) {
            // Mode 1 shifts a signed byte up by 100, so -5 becomes 95 and the range is -28 to 227.
            return (short) (data[this.pos++] + 100);
        }
        if (mode == 2) {
            // Java evaluates the left operand first, so the first byte read becomes the high byte.
            return (short) (((data[this.pos++] & 0xFF) << 8) | (data[this.pos++] & 0xFF));
        }
        // Any other mode, including -1 used by readShortMatrix, reads little-endian: {0x02, 0x01}
        // gives 258.
        return (short) ((data[this.pos++] & 0xFF) | ((data[this.pos++] & 0xFF) << 8));
    }

    /**
     * Reads one length-prefixed block from a classpath resource. With index -1 the stream begins
     * directly with a big-endian short length. Otherwise one header byte is skipped, then `index`
     * blocks (each a short length plus that many bytes) are skipped before the wanted block is
     * read. Any failure, including a missing resource, prints the trace and returns null.
     */
    final byte[] loadResource(String path, int index) {
        byte[] result = null;
        try {
            DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(
                    new StringBuffer().append("/").append(path).toString()));
            if (index > -1) {
                input.readByte();
                for (byte i = 0; i < index; i++) {
                    input.skipBytes(input.readShort());
                }
            }
            result = new byte[input.readShort()];
            input.readFully(result);
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Row count and each row length use `mode`, while elements are big-endian only for mode 2 and
     * little-endian for every other mode. With mode 0, bytes {1, 2, 0x05, 0x00, 0x07, 0x00} give
     * {{5, 7}}.
     */
    public final short[][] readShortMatrix(byte[] data, int mode) {
        short[][] result = new short[this.readShort(data, mode)][];
        for (int i = 0; i < result.length; i++) {
            result[i] = new short[this.readShort(data, mode)];
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = this.readShort(data, mode == 2 ? 2 : -1);
            }
        }
        return result;
    }

    /**
     * Reads a count with `mode`, then that many matrices in sequence from the same cursor.
     */
    public final short[][][] readShort3D(byte[] data, int mode) {
        short[][][] result = new short[this.readShort(data, mode)][][];
        for (int i = 0; i < result.length; i++) {
            result[i] = this.readShortMatrix(data, mode);
        }
        return result;
    }

    /**
     * The length prefix is one byte taken as signed, followed by that many raw bytes.
     */
    public final byte[] readBytes(byte[] data) {
        byte[] result = new byte[data[this.pos++]];
        for (byte i = 0; i < result.length; i++) {
            result[i] = data[this.pos++];
        }
        return result;
    }

    public final byte[][] readByteMatrix(byte[] data) {
        byte[][] result = new byte[data[this.pos++]][];
        for (byte i = 0; i < result.length; i++) {
            result[i] = this.readBytes(data);
        }
        return result;
    }

    public final byte[][][] readByteMatrix3D(byte[] data) {
        byte count = data[this.pos++];

        // The count byte is read as unsigned, so 0xFF gives 255 matrices.
        byte[][][] result = new byte[count < 0 ? count + 256 : count][][];
        for (int i = 0; i < result.length; i++) {
            result[i] = this.readByteMatrix(data);
        }
        return result;
    }

    /**
     * Each entry is an unsigned length byte followed by that many UTF-16 big-endian characters. A
     * length of 3 therefore advances pos by 1 + 6 = 7.
     */
    public final StringBuffer[] readStrings(byte[] data) {
        byte count = data[this.pos++];

        StringBuffer[] result = new StringBuffer[count < 0 ? count + 256 : count];
        for (int i = 0; i < result.length; i++) {
            int length;
            if ((length = data[this.pos]) < 0) {
                length += 256;
            }
            result[i] = new StringBuffer(decodeUtf16(data, this.pos + 1, length));
            this.pos += 1 + (length << 1);
        }
        return result;
    }

    /**
     * Ignores pos: the character count is taken unsigned from data[1] and the characters start at
     * index 2; data[0] is not read.
     */
    public final StringBuffer readString(byte[] data) {
        String value = decodeUtf16(data, 2, data[1] < 0 ? data[1] + 256 : data[1]);
        return new StringBuffer(value);
    }

    /**
     * A signed count byte followed by that many string lists, each in readStrings format.
     */
    public final StringBuffer[][] readStringMatrix(byte[] data) {
        byte count = data[this.pos++];

        StringBuffer[][] result = new StringBuffer[count][];
        for (byte i = 0; i < result.length; i++) {
            result[i] = this.readStrings(data);
        }
        return result;
    }

    /**
     * Builds each char from a big-endian byte pair; the sign extension of the high byte is cut off
     * by the char cast, so {0x00, 0x41} gives 'A'.
     */
    public static String decodeUtf16(byte[] data, int start, int length) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            buffer.append((char) ((data[start + (i << 1)] << 8) | (0xFF & data[((start + (i << 1)) + 1)])));
        }
        return buffer.toString();
    }

    /**
     * Splits text into lines that fit maxWidth pixels. "#x" colour markers stay in the line, but
     * each one raises the allowed width by the width of "#0" so markers do not count. "#n" forces
     * a break and is dropped. The last colour marker seen is copied to the start of each new line,
     * so the colour carries over. A maxWidth of 0 turns off width wrapping, leaving only "#n" and
     * the end of the text as breaks. At most 30 lines fit in the working array.
     */
    public final StringBuffer[] wrapText(String text, int maxWidth) {
        StringBuffer[] lines = new StringBuffer[30];
        StringBuffer current = new StringBuffer();
        StringBuffer remaining = new StringBuffer(text);
        short textLength = (short) text.length();
        byte tagCount = 0;
        byte tagWidth = (byte) this.stringWidth("#0");
        byte lineCount = -1;
        int breakLine = 0;
        String tag = "";
        for (int i = 0; i < textLength; i++) {
            if (remaining.charAt(0) == '#') {
                if (remaining.charAt(1) == 'n') {
                    breakLine = 1;
                } else {
                    tag = new StringBuffer().append("#").append(remaining.charAt(1)).toString();
                    current.append(tag);
                    tagCount++;
                }
                remaining.deleteCharAt(0);
                remaining.deleteCharAt(0);
                // The marker used two characters, so the index skips the second one.
                i++;
            } else {
                current.append(remaining.charAt(0));
                if (maxWidth != 0 && this.stringWidth(current.toString()) <= maxWidth + (tagWidth * tagCount)) {
                    remaining.deleteCharAt(0);
                } else if (maxWidth != 0) {
                    // The character that overflowed is removed from the line but kept in
                    // `remaining`, and i is stepped back so it is tried again at the start of the
                    // next line.
                    i--;
                    current.deleteCharAt(current.length() - 1);
                    breakLine = 1;
                } else {
                    remaining.deleteCharAt(0);
                }
                // Flushes the last partial line when the final character has been consumed.
                if (i == textLength - 1 && breakLine == 0) {
                    breakLine = 1;
                }
            }
            if (breakLine != 0) {
                lineCount++;
                // The carried-over marker starts the new line, so one marker width is already
                // allowed for.
                tagCount = tag.length() == 0 ? (byte) 0 : 1;
                breakLine = 0;
                lines[lineCount] = current;
                current = new StringBuffer();
                current.append(tag);
            }
        }
        StringBuffer[] result = new StringBuffer[lineCount + 1];
        System.arraycopy(lines, 0, result, 0, lineCount + 1);
        return result;
    }

    /**
     * Skips a two-byte header, decodes the rest as UTF-16 little-endian, and splits on '\n'.
     * "a\nb" gives {"a", "b"}; a trailing newline adds a final empty string, and empty text gives
     * one empty string. An odd byte count after the header reads past the end, and that exception
     * is caught, giving null.
     */
    public static String[] splitLines(byte[] data) {
        try {
            StringBuffer buffer = new StringBuffer("");
            for (int i = 2; i < data.length;) {
                int low;
                if ((low = data[i++]) < 0) {
                    low += 256;
                }
                int high;
                if ((high = data[i++]) < 0) {
                    high += 256;
                }
                buffer.append((char) (low + (high << 8)));
            }
            String text = buffer.toString();
            Vector result = new Vector();
            int start = 0;
            int end = 0;
            for (int i = 0; i <= text.length(); i++) {
                if (i == text.length() || text.charAt(i) == '\n') {
                    // `end` always equals i here, so each piece runs from the previous split point
                    // up to the newline.
                    result.addElement(text.substring(start, end));
                    start = end + 1;
                }
                end++;
            }
            String[] parts = new String[result.size()];
            for (int i = 0; i < result.size(); i++) {
                parts[i] = (String) result.elementAt(i);
            }
            return parts;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Frames sit row-major in cells of width by height, with image width / width cells per row.
     * For a 64-pixel-wide sheet with 16-pixel cells, index 5 is at column 1, row 1, so sx = 16 and
     * sy = height. The crop is clamped at the right and bottom edges.
     */
    final Image cropFrame(Image image, int index, int width, int height, int mode) {
        int sx = (index % (image.getWidth() / width)) * width;
        int sy = (index / (image.getWidth() / width)) * height;
        int cropW = width;
        int cropH = height;
        if ((sx + cropW) > image.getWidth()) {
            cropW = image.getWidth() - sx;
        }
        if ((sy + cropH) > image.getHeight()) {
            cropH = image.getHeight() - sy;
        }
        return Image.createImage(image, sx, sy, cropW, cropH, this.rotateTable[0]);
    }

    /**
     * Reads the resource's first block (index -1) as image data; any failure, including
     * loadResource returning null, yields null.
     */
    public final Image loadImage(String path) {
        try {
            return this.loadImageAt(path, -1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Has no catch, so a null block from loadResource raises a NullPointerException to the caller.
     */
    public final Image loadImageAt(String path, int index) {
        byte[] data;
        return Image.createImage(data = this.loadResource(path, index), 0, data.length);
    }

    /**
     * `index` selects the Sprite transform from flipTable, from 0 for none to 7 for mirror plus
     * 270 degrees.
     */
    public static void drawFrame(Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor, int index, Graphics graphics) {
        graphics.drawRegion(image, srcX, srcY, width, height, flipTable[index], x, y, anchor);
    }

    public final void drawButtonOutline(int x, int y, int width, int height) {
        this.graphics.setColor(8310516);
        this.graphics.drawRect(147, 235, 75, 40);
        this.graphics.drawRect(172, 235, 25, 40);
        this.graphics.drawLine(147, 255, 222, 255);
    }

    /**
     * Draws the prompt centred at x = 120 with its bottom at y.
     */
    public final void drawContinuePrompt(int x, int y, int anchor, int mode) {
        this.drawOutlinedText("按0键继续", 120, y, Graphics.HCENTER | Graphics.BOTTOM, mode, 0);
    }

    /**
     * `mode` picks a shadow and text colour pair, and values outside 0 to 10 keep the defaults.
     * Style 0 draws the shadow one pixel left, up, right and down for a full outline; style 1
     * draws only right and down for a drop shadow; style 2 or higher draws no shadow. The text is
     * drawn last, on top.
     */
    public final void drawOutlinedText(String text, int x, int y, int anchor, int mode, int style) {
        int shadowColor = 11563064;
        int textColor = 3676168;
        switch (mode) {
            case 0:
                shadowColor = 0;
                textColor = 16777215;
                break;
            case 1:
                shadowColor = 4522353;
                textColor = 2555860;
                break;
            case 2:
                shadowColor = 1060609;
                textColor = 5172480;
                break;
            case 3:
                shadowColor = 14961;
                textColor = 6724095;
                break;
            case 4:
                shadowColor = 4522353;
                textColor = 13395711;
                break;
            case 5:
                shadowColor = 2233603;
                textColor = 16620604;
                break;
            case 6:
                shadowColor = 8075577;
                textColor = 16189448;
                break;
            case 7:
                shadowColor = 458827;
                textColor = 16048400;
                break;
            case 8:
                shadowColor = 4069130;
                textColor = 16773284;
                break;
            case 9:
                shadowColor = 4069130;
                textColor = 13543794;
                break;
            case 10:
                shadowColor = 1311269;
                textColor = 13158600;
                break;
        }
        this.graphics.setColor(shadowColor);
        if (style < 1) {
            drawStringAt(this.graphics, text, x - 1, y, anchor);
            drawStringAt(this.graphics, text, x, y - 1, anchor);
        }
        if (style < 2) {
            drawStringAt(this.graphics, text, x + 1, y, anchor);
            drawStringAt(this.graphics, text, x, y + 1, anchor);
        }
        this.graphics.setColor(textColor);
        drawStringAt(this.graphics, text, x, y, anchor);
    }

    // "#<digit>" in the text switches the colour mode for the following segment
    public final byte drawColoredText(String text, int x, int y, int mode, int style) {
        byte start = 0;
        short width = 0;
        byte end;
        do {
            if ((end = (byte) text.indexOf("#", start)) != -1) {
                String segment = text.substring(start, end);
                this.drawOutlinedText(segment, x + width, y, 0, mode, style);
                width += this.stringWidth(segment);
                mode = (byte) (Integer.parseInt(text.substring(end + 1, end + 2)) - 1);
                start = (byte) (end + 2);
            } else {
                this.drawOutlinedText(text.substring(start, text.length()), x + width, y, 0, mode, style);
            }
        } while (end != -1);
        return (byte) mode;
    }

    /**
     * Centres a title that fits, or scrolls it leftward by `speed` pixels per call. The text is
     * clipped to an 18-pixel band at y.
     */
    public final void drawTitle(String text, int y, int width, int speed) {
        int textWidth = this.stringWidth(text);

        // step through the '#' colour markers
        byte tagCount = 0;
        byte searchFrom = 0;
        byte found = (byte) text.indexOf("#", 0);
        while (found != -1) {
            searchFrom = (byte) (found + 1);
            found = (byte) text.indexOf("#", searchFrom);
            tagCount++;
        }
        // Text width minus the widths of the "#1" markers, plus a 15-pixel margin.
        short visibleWidth = (short) ((textWidth - (short) (this.stringWidth("#1") * tagCount)) + 15);
        // Titles wider than 210 pixels scroll and wrap back to x = 120 once fully off the left
        // edge.
        if (visibleWidth > 210) {
            this.titleX -= speed;
            if (this.titleX + visibleWidth < 0) {
                this.titleX = 120;
            }
        } else {
            // Shift binds looser than subtraction, so this is (240 - visibleWidth) / 2: a width of
            // 100 gives x = 70.
            this.titleX = 240 - visibleWidth >> 1;
        }
        this.graphics.clipRect(0, y, 240, 18);
        this.drawColoredText(text, this.titleX, y, 0, 2);
        // Restores the full 240 by 320 clip for later drawing.
        this.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Moves the hint 2 pixels left per call and restarts it at x = 241 once its right end passes x
     * = 16. It draws at y = 5 inside a clip from x = 8 to 232.
     */
    public final void scrollHint(String text, int x, int y, int length, int speed) {
        short width = (short) this.stringWidth(text);
        this.marqueeX -= 2;
        if (this.marqueeX + width < 16) {
            this.marqueeX = 241;
        }
        this.graphics.clipRect(8, 5, 224, 18);
        this.drawOutlinedText(text, this.marqueeX, 5, 0, 1, 0);
        this.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Resets the marquee and the parse cursor, then picks one random entry from the whole first
     * block of the hint resource. An empty list makes randomIndex divide by zero.
     */
    public final void loadHint() {
        this.marqueeX = 240;
        this.pos = 0;
        StringBuffer[] entries = this.readStrings(this.loadResource("data/other/hint.t", -1));
        this.hint = entries[randomIndex(entries.length)].toString();
    }

    /**
     * Splits the text into 13-character chunks drawn 18 pixels apart and centred at 120 + xOffset,
     * inside a beveled box of height lineCount * 18 + 8. For 20 characters, lineCount is 2: chunks
     * 0 to 12 and 13 to 19 are drawn, then i = 2 returns because 26 > 20.
     */
    public final void drawWrappedDialog(String text, int y, int xOffset) {
        byte lineCount;
        short boxWidth;
        if ((lineCount = (byte) (text.length() / 13 + 1)) > 0) {
            boxWidth = 258;
        } else {
            boxWidth = (short) (this.stringWidth(text) + 6 + 18);
        }
        this.drawBeveledBox(120 - (boxWidth >> 1) + xOffset, y, boxWidth, lineCount * 18 + 8, 2);
        this.graphics.setColor(13955327);
        for (byte i = 0; i <= lineCount; i++) {
            if (i * 13 > text.length()) {
                return;
            }
            if (lineCount == 0) {
                this.drawOutlinedText(text, xOffset + 120, y + 4, Graphics.HCENTER | Graphics.TOP, 0, 0);
            } else {
                this.drawOutlinedText(text.substring(i * 13, (i + 1) * 13 > text.length() ? text.length() : (i + 1) * 13),
                        xOffset + 120, y + 4 + i * 18, Graphics.HCENTER | Graphics.TOP, 0, 0);
            }
        }
    }

    /**
     * Draws charsPerLine-sized chunks 18 pixels apart, centred at x. With 20 characters and 13 per
     * line, lineCount is 1, so it draws characters 0 to 12 and then 13 to 19. An exact multiple
     * such as 26 draws a final empty chunk.
     */
    public final void drawWrappedText(String text, int x, int y, int charsPerLine) {
        byte lineCount = (byte) (text.length() / charsPerLine);
        this.graphics.setColor(13955327);
        for (byte i = 0; i <= lineCount; i++) {
            if (lineCount == 0) {
                this.drawOutlinedText(text, x, y, Graphics.HCENTER | Graphics.TOP, 0, 0);
            } else {
                this.drawOutlinedText(text.substring(i * charsPerLine, i + 1 > lineCount ? text.length() : (i + 1) * charsPerLine),
                        x, y + i * 18, Graphics.HCENTER | Graphics.TOP, 0, 0);
            }
        }
    }

    /**
     * frames[style] holds digits 0..9, then '+' at 10 and '-' at 11. Other chars draw nothing but
     * keep their slot. Glyphs are anchored bottom-centre around baseX, so
     * "12" in style 0 centres its glyphs at baseX - 12 and baseX.
     */
    public final void drawDigits(Image[][] frames, String text, int baseX, int y, int style) {
        if (text.length() == 0) {
            return;
        }

        byte glyphWidth = (byte) (style == 0 ? 12 : 8);
        // Half the total glyph width, subtracted so the string is centred on baseX.
        byte offset = (byte) ((text.length() * glyphWidth) >> 1);
        byte i = 0;
        do {
            byte digit = -1;
            char c;
            if ((c = text.charAt(i)) >= '0' && c <= '9') {
                digit = (byte) (c - '0');
            } else if (c == '+') {
                digit = 10;
            } else if (c == '-') {
                digit = 11;
            }
            // Characters other than digits, '+' and '-' leave digit at -1 and draw nothing.
            if (digit != -1) {
                this.graphics.drawImage(frames[style][digit], baseX + i * glyphWidth - offset, y, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } while (++i < text.length());
    }

    /**
     * Draws three rising bar outlines over black borders and fills them by `level`: above 0 fills
     * the first, above 30 the second, above 60 the third. A level of 45 fills two bars.
     */
    public final void drawSignal(int x, int y, int level, int color) {
        this.graphics.setColor(0);
        this.graphics.drawRect(x - 1, y + 5, 5, 8);
        this.graphics.drawRect(x + 5, y + 2, 5, 11);
        this.graphics.drawRect(x + 11, y - 1, 6, 14);
        this.graphics.setColor(color);
        this.graphics.drawRect(x, y + 6, 4, 6);
        this.graphics.drawRect(x + 6, y + 3, 4, 9);
        this.graphics.drawRect(x + 12, y, 4, 12);
        if (level > 0) {
            this.graphics.fillRect(x + 1, y + 7, 3, 5);
        }
        if (level > 0x1e) {
            this.graphics.fillRect(x + 7, y + 4, 3, 8);
        }
        if (level > 0x3c) {
            this.graphics.fillRect(x + 0xd, y + 1, 3, 11);
        }
    }

    /**
     * Three filled rounded rectangles, each inset 2 pixels, give a layered border.
     */
    public final void drawRoundedPanel(int x, int y, int width, int height, int arc1, int arc2) {
        this.graphics.setColor(5779480);
        this.graphics.fillRoundRect(x, y, width, height, arc1, arc2);
        this.graphics.setColor(13676672);
        this.graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, arc1, arc2);
        this.graphics.setColor(12621920);
        this.graphics.fillRoundRect(x + 4, y + 4, width - 8, height - 8, arc1, arc2);
    }

    /**
     * `mode` picks the fill and highlight colours; -1 and -2 reuse the colours of 0 and 1 but skip
     * the black outline because only non-negative modes draw it. Other modes keep the defaults.
     * The highlight runs along the top and left inner edges, and the fill colour also draws the
     * right inner edge.
     */
    public final void drawBeveledBox(int x, int y, int width, int height, int mode) {
        int fillColor = 9451560;
        int highlightColor = 15228992;
        if (mode == 0 || mode == -1) {
            fillColor = 9332019;
            highlightColor = 11700304;
        } else if (mode == 1 || mode == -2) {
            fillColor = 11700304;
            highlightColor = 13543794;
        } else if (mode == 2) {
            fillColor = 8999490;
            highlightColor = 14788460;
        }
        if (mode > -1) {
            this.graphics.setColor(0);
            this.graphics.drawRect(x + 1, y, width - 3, height - 1);
            this.graphics.drawRect(x, y + 1, width - 1, height - 3);
            this.graphics.drawRect(x + 2, y + height - 1, width - 3, 1);
            this.graphics.drawLine(x + width, y + 2, x + width, y + height - 1);
        }
        this.graphics.setColor(fillColor);
        this.graphics.fillRect(x + 1, y + 1, width - 3, height - 3);
        this.graphics.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 4);
        this.graphics.setColor(highlightColor);
        this.graphics.drawLine(x + 2, y + 1, x + width - 3, y + 1);
        this.graphics.drawLine(x + 1, y + 2, x + 1, y + height - 4);
    }

    /**
     * Mode 1 gives a black base with an inner fill; mode 2 swaps the inner colour; mode 0 or less
     * draws only the base.
     */
    public final void drawRoundButton(int x, int y, int width, int height, int radius, int mode) {
        this.graphics.setColor(mode == 1 ? 0 : 9332019);
        this.graphics.fillRoundRect(x, y, width, height, radius, radius);
        if (mode > 0) {
            this.graphics.setColor(mode == 2 ? 12621920 : 11366996);
            this.graphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, radius, radius);
        }
    }

    /**
     * Full-width bar with a dark outline, a light top line and a dark bottom line.
     */
    public final void drawHeaderBar(int y, int height) {
        this.graphics.setColor(1052688);
        this.graphics.drawRect(0, y, 239, height);
        this.graphics.setColor(11366996);
        this.graphics.fillRect(0, y + 2, 240, height - 3);
        this.graphics.setColor(14788460);
        this.graphics.drawLine(0, y + 1, 239, y + 1);
        this.graphics.setColor(8999490);
        this.graphics.drawLine(0, y + height - 1, 239, y + height - 1);
    }

    /**
     * Fills the 240 by 320 background, adds header bars at y = 4 and y = 294, and sizes the
     * content box to leave contentHeight rows of 18 pixels: contentHeight 2 gives a height of 320
     * - 36 - 24 = 260.
     */
    public final void drawScreenFrame(int contentHeight) {
        this.fillColorRect(6108236, 0, 0, 240, 320);
        this.drawHeaderBar(4, 22);
        this.drawHeaderBar(294, 22);
        this.drawBeveledBox(0, 30, 240, 320 - (contentHeight * 18) - 24, 1);
    }

    /**
     * Draws 21 rows of 16 pixels, each with a left black band ending at 240 - 5i - offsetX and a
     * right band starting at 105 - 5i + offsetX. The gap between them is 2 * offsetX - 135 pixels,
     * so it opens once offsetX reaches 68 and slants 5 pixels per row.
     */
    public final void drawStripes(int offsetX, int offsetY) {
        this.graphics.setColor(0);
        for (byte i = 20; i > -1; i--) {
            this.graphics.fillRect(-i * 5 - offsetX, i * 16, 240, 16);
            this.graphics.fillRect((abs(i - 20) + 1) * 5 + offsetX, i * 16, 240, 16);
        }
    }

    /**
     * `value` and `maxValue` are used directly as pixel lengths. Each inner row is first drawn in
     * the overflow colour up to value, then in the main colour up to min(value, maxValue). A value
     * of 50 with a maximum of 40 shows 40 pixels of main colour and 10 of overflow. The bottom row
     * uses the darker shades at palette indexes 1 and 3, and `style` changes only the main pair.
     */
    public final void drawProgressBar(int x, int y, int width, int height, int value, int maxValue, int style) {
        int[] palette = {16776960, 10066176, 16731648, 16711680};
        if (style == 1) {
            palette[0] = 6749953;
            palette[1] = 3381504;
        } else if (style == 2) {
            palette[0] = 44799;
            palette[1] = 26367;
        } else if (style == 3) {
            palette[0] = 10040319;
            palette[1] = 6697881;
        }
        this.graphics.setColor(10066329);
        this.graphics.drawRect(x, y, width, height + 1);
        this.graphics.setColor(0);
        this.graphics.drawRect(x + 1, y, width - 2, height + 1);
        this.graphics.drawRect(x, y + 1, width, height - 1);
        this.graphics.setColor(10066329);
        this.graphics.drawRect(x + 1, y + 1, width - 2, height - 1);
        for (byte i = 0; i < height; i++) {
            this.drawColorLine(palette[i == height - 1 ? 3 : 2], x + 1, y + 1 + i, x + 1 + value, y + 1 + i);
            this.drawColorLine(palette[i == height - 1 ? 1 : 0], x + 1, y + 1 + i, x + 1 + (value > maxValue ? maxValue : value), y + 1 + i);
        }
    }

    /**
     * Draws a scroll track and a thumb whose height is height / (maxValue + 1), at least 15. With
     * height 100, maxValue 9 and value 9, the thumb is 15 and its offset is (100 - 3 - 15) * 9 / 9
     * = 82. A maxValue below 1 fills the whole track.
     */
    public final void drawVerticalBar(int x, int y, int height, short value, int maxValue) {
        this.graphics.setColor(5185553);
        this.graphics.drawRect(x, y, 6, height);
        if (maxValue < 1) {
            this.graphics.fillRect(x + 2, y + 2, 3, height - 3);
            return;
        }
        byte thumbHeight;
        if ((thumbHeight = (byte) (height / (maxValue + 1))) < 15) {
            thumbHeight = 15;
        }
        short offset = (short) (((height - 3 - thumbHeight) * value) / maxValue);
        this.graphics.fillRect(x + 2, y + 2 + offset, 3, thumbHeight);
    }

    public final void fillColorRect(int color, int x, int y, int width, int height) {
        this.graphics.setColor(color);
        this.graphics.fillRect(x, y, width, height);
    }

    public final void drawColorLine(int color, int x1, int y1, int x2, int y2) {
        this.graphics.setColor(color);
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Draws two nested chevrons with tips 5 pixels apart. `direction` uses the codes tested by
     * isUpDownKey and isLeftRightKey: -1 points up and other values above -3 point down; -3 points
     * left and lower values point right. `tilt` narrows the spread to 4 - |tilt| and lengthens one
     * arm while shortening the other, so tilt 2 gives spread 2 and arms of 8 and 6.
     */
    public final void drawArrow(int x, int y, int width, int height, int direction) {
        int spread = 4 - abs(this.tilt);
        this.graphics.setColor(0);
        if (direction > -3) {
            this.graphics.drawLine(x, y, x + spread, y + (7 + (this.tilt >> 1)) * (direction == -1 ? 1 : -1));
            this.graphics.drawLine(x, y, x - spread, y + (7 - (this.tilt >> 1)) * (direction == -1 ? 1 : -1));
            this.graphics.drawLine(x, y + 5 * (direction == -1 ? 1 : -1), x + spread,
                    y + (7 + (this.tilt >> 1)) * (direction == -1 ? 1 : -1));
            this.graphics.drawLine(x, y + 5 * (direction == -1 ? 1 : -1), x - spread,
                    y + (7 - (this.tilt >> 1)) * (direction == -1 ? 1 : -1));
        } else {
            this.graphics.drawLine(x, y, x + (7 + (this.tilt >> 1)) * (direction == -3 ? 1 : -1), y - spread);
            this.graphics.drawLine(x, y, x + (7 - (this.tilt >> 1)) * (direction == -3 ? 1 : -1), y + spread);
            this.graphics.drawLine(x + 5 * (direction == -3 ? 1 : -1), y,
                    x + (7 + (this.tilt >> 1)) * (direction == -3 ? 1 : -1), y - spread);
            this.graphics.drawLine(x + 5 * (direction == -3 ? 1 : -1), y,
                    x + (7 - (this.tilt >> 1)) * (direction == -3 ? 1 : -1), y + spread);
        }
    }

    /**
     * Each map[index] entry is {region, dx, dy, transform}, and each regions row is {x, y, width,
     * height} in img. For dirMode 1, dx is negated, the transform is remapped through frameMap row
     * 1, and the anchor is dirAnchors[1].
     */
    public final void drawFrames(Graphics g, Image img, byte[][] regions, byte[][][] map, int index, int x, int y, int dirMode) {
        // Each part's stored transform index is passed through frameMap before drawFrame looks it
        // up in flipTable.
        for (byte i = 0; i < map[index].length; i++) {
            byte regionIndex = map[index][i][0];
            drawFrame(img, regions[regionIndex][0], regions[regionIndex][1], regions[regionIndex][2],
                    regions[regionIndex][3], x + map[index][i][1] * this.dirSign[dirMode], y + map[index][i][2],
                    this.dirAnchors[dirMode], this.frameMap[dirMode][map[index][i][3]], g);
        }
    }

    /**
     * Same part layout as drawFrames for short tables, but always at horizontal base 120 with
     * direction 0, so parts are never mirrored.
     */
    public final void drawFramesShort(Graphics g, Image img, short[][] regions, short[][][] map, int index, int x, int y, int dirMode) {
        for (byte i = 0; i < map[index].length; i++) {
            byte regionIndex = (byte) map[index][i][0];
            drawFrame(img, regions[regionIndex][0], regions[regionIndex][1], regions[regionIndex][2], regions[regionIndex][3],
                    120 + map[index][i][1] * this.dirSign[0], y + map[index][i][2], this.dirAnchors[0],
                    this.frameMap[0][map[index][i][3]], g);
        }
    }

    // mode 0: open only, 1: read, 2: write, 3: reset, 4: close, 5: check free space
    final byte[] accessRecord(int recordId, byte[] data, int mode) {
        try {
            if (this.recordStore == null) {
                this.recordStore = RecordStore.openRecordStore("ff2", true);
            }
            if (this.recordStore.getNumRecords() == 0) {
                this.resetRecords(true);
            }
            if (mode == 0) {
                return null;
            }
            if (mode == 1) {
                return this.recordStore.getRecord(recordId);
            }
            if (mode == 2) {
                this.recordStore.setRecord(recordId, data, 0, data.length);
                return null;
            }
            if (mode == 3) {
                this.resetRecords(false);
                return null;
            }
            if (mode == 4) {
                if (this.recordStore != null) {
                    this.recordStore.closeRecordStore();
                    this.recordStore = null;
                }
                return null;
            }
            if (mode != 5) {
                return null;
            }
            if (this.recordStore.getSizeAvailable() > 15360) {
                return null;
            }
            return new byte[]{1};
        } catch (Exception ex) {
            new StringBuffer().append("1000").append(ex.toString()).toString();
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Writes 100 records whose first byte is -1 and the rest 0. The seventh record (i == 6) is 372
     * bytes; the others are 186. On creation, addRecord assigns ids 1 to 100 in order, which the
     * reset path then overwrites by id with setRecord.
     */
    private void resetRecords(boolean create) throws RecordStoreException {
        byte[] smallReset;
        (smallReset = new byte[186])[0] = -1;
        byte[] largeReset;
        (largeReset = new byte[372])[0] = -1;
        for (int i = 0; i < 100; i++) {
            if (i != 6) {
                if (create) {
                    this.recordStore.addRecord(smallReset, 0, smallReset.length);
                } else {
                    this.recordStore.setRecord(i + 1, smallReset, 0, smallReset.length);
                }
            } else if (create) {
                this.recordStore.addRecord(largeReset, 0, largeReset.length);
            } else {
                this.recordStore.setRecord(i + 1, largeReset, 0, largeReset.length);
            }
        }
    }

    public final void saveShortMatrix(short[][] matrix, int recordId) {
        try {
            StringBuffer buffer = new StringBuffer("");
            for (byte i = 0; i < matrix.length; i++) {
                for (byte j = 0; j < matrix[i].length; j++) {
                    buffer.append(new StringBuffer().append(matrix[i][j]).append("#").toString());
                }
                buffer.append("@");
            }
            this.writeStream(recordId, buffer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void saveByteMatrix(byte[][] matrix, int recordId) {
        try {
            StringBuffer buffer = new StringBuffer("");
            for (byte i = 0; i < matrix.length; i++) {
                for (byte j = 0; j < matrix[i].length; j++) {
                    buffer.append(new StringBuffer().append(matrix[i][j]).append("#").toString());
                }
                buffer.append("@");
            }
            this.writeStream(recordId, buffer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A flat array has no row marker: {5, -3} becomes "5#-3#".
     */
    public final void saveBytes(byte[] data, int recordId) {
        try {
            StringBuffer buffer = new StringBuffer("");
            for (byte i = 0; i < data.length; i++) {
                buffer.append(new StringBuffer().append(data[i]).append("#").toString());
            }
            this.writeStream(recordId, buffer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each element must be a byte[] and becomes one '@'-terminated row.
     */
    public final void saveVector(Vector values, int recordId) {
        try {
            StringBuffer buffer = new StringBuffer("");
            for (byte i = 0; i < values.size(); i++) {
                byte[] data = (byte[]) values.elementAt(i);
                for (byte j = 0; j < data.length; j++) {
                    buffer.append(new StringBuffer().append(data[j]).append("#").toString());
                }
                buffer.append("@");
            }
            this.writeStream(recordId, buffer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // values are separated by '#', rows by '@'
    private void writeStream(int recordId, StringBuffer buffer) throws Exception {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        new DataOutputStream(byteStream).writeUTF(buffer.toString());
        byte[] bytes = byteStream.toByteArray();
        this.streamStore = RecordStore.openRecordStore("stream_d", true);
        try {
            // setRecord only replaces, so recordId must already exist in "stream_d".
            this.streamStore.setRecord(recordId, bytes, 0, bytes.length);
        } finally {
            this.streamStore.closeRecordStore();
        }
    }

    /**
     * Parses text in saveShortMatrix format into the caller's matrix, whose shape decides how many
     * values are read. Text with fewer values throws, and the entries not yet reached keep their
     * old values after the trace is printed.
     */
    public final void loadShortMatrix(short[][] matrix, int recordId) {
        try {
            String text = this.readStream(recordId);
            int rowStart = 0;
            for (byte i = 0; i < matrix.length; i++) {
                String row = text.substring(rowStart, text.indexOf('@', rowStart));
                int colStart = 0;
                for (byte j = 0; j < matrix[i].length; j++) {
                    String value = row.substring(colStart, row.indexOf('#', colStart));
                    matrix[i][j] = Integer.valueOf(value).shortValue();
                    colStart += value.length() + 1;
                }
                // Adding 1 steps past the '@' that ended the row.
                rowStart += row.length() + 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same parsing as loadShortMatrix, with each value narrowed to a byte; the same array is
     * returned, even after a failure.
     */
    public final byte[][] loadByteMatrix(byte[][] matrix, int recordId) {
        try {
            String text = this.readStream(recordId);
            int rowStart = 0;
            for (byte i = 0; i < matrix.length; i++) {
                String row = text.substring(rowStart, text.indexOf('@', rowStart));
                int colStart = 0;
                for (byte j = 0; j < matrix[i].length; j++) {
                    String value = row.substring(colStart, row.indexOf('#', colStart));
                    matrix[i][j] = Integer.valueOf(value).byteValue();
                    colStart += value.length() + 1;
                }
                rowStart += row.length() + 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return matrix;
    }

    /**
     * Reads data.length '#'-terminated values; unread entries stay unchanged on a failure.
     */
    public final byte[] loadBytes(byte[] data, int recordId) {
        try {
            String text = this.readStream(recordId);
            int start = 0;
            for (byte i = 0; i < data.length; i++) {
                String value = text.substring(start, text.indexOf('#', start));
                data[i] = Integer.valueOf(value).byteValue();
                start += value.length() + 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Creates one new byte[length] per '@' row until the text ends. A parse failure stops the
     * loop, and the rows already added are still returned.
     */
    public final Vector loadVector(int recordId, int length) {
        Vector vector = new Vector();
        try {
            String text = this.readStream(recordId);
            String row;
            for (int rowStart = 0; rowStart < text.length(); rowStart += row.length() + 1) {
                row = text.substring(rowStart, text.indexOf('@', rowStart));
                byte[] data = new byte[length];
                int colStart = 0;
                for (byte i = 0; i < data.length; i++) {
                    String value = row.substring(colStart, row.indexOf('#', colStart));
                    data[i] = (byte) Integer.parseInt(value);
                    colStart += value.length() + 1;
                }
                vector.addElement(data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return vector;
    }

    /**
     * Opens "stream_d", reads the record as one writeUTF string, and closes the store in finally;
     * a missing record id throws to the caller.
     */
    private String readStream(int recordId) throws Exception {
        String result;
        this.streamStore = RecordStore.openRecordStore("stream_d", true);
        try {
            byte[] data = this.streamStore.getRecord(recordId);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            result = new DataInputStream(byteStream).readUTF();
        } finally {
            this.streamStore.closeRecordStore();
        }
        return result;
    }

    /**
     * Clearing the sign bit keeps the result in 0 to bound - 1; a bound of 0 throws
     * ArithmeticException.
     */
    public static int randomIndex(int bound) {
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    public static int abs(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    public static int min(int a, int b) {
        if (a <= b) {
            return a;
        }
        return b;
    }

    /**
     * Takes away a third, rounding toward zero: 9 becomes 6. When the third is zero, positive
     * values drop by one (2 becomes 1), and 0, -1 and -2 stay unchanged.
     */
    public static byte shrink(byte value, int mode) {
        if (value / 3 != 0) {
            value = (byte) (value - value / 3);
        } else if (value > 0) {
            value--;
        }
        return value;
    }

    /**
     * Subtracts value / divisor, or returns 0 when that quotient is zero: (10, 4) gives 8 and (3,
     * 4) gives 0.
     */
    public static short reduceByRatio(int value, int divisor) {
        if (value / divisor != 0) {
            value -= value / divisor;
        } else {
            value = 0;
        }
        return (short) value;
    }

    public final int stringWidth(String text) {
        return this.screen.font.stringWidth(text);
    }

    /**
     * Computes a * b / c with c raised to at least 1 and the result cut to a byte: (30, 100, 120)
     * gives 25.
     */
    public static byte ratio(int a, int b, int c) {
        if (c < 1) {
            c = 1;
        }
        return (byte) (a * b / c);
    }

    // odd direction steps back, even steps forward, wrapping between min and max
    static byte stepCycle(int value, int min, int max, int direction) {
        if (max == 0) {
            return (byte) value;
        }
        if (abs(direction) % 2 == 1 && --value < min) {
            value = max;
        } else if (abs(direction) % 2 == 0 && ++value > max) {
            value = min;
        }
        return (byte) value;
    }

    /**
     * Moves the cursor with stepCycle, then keeps it inside a window of visibleCount items.
     * Stepping just above or below the window shifts it by one, and wrapping jumps to the last or
     * first page. With 10 items and 4 visible, cursor 3 at offset 0 stepping forward gives cursor
     * 4 and offset 1. Wrapping up from 0 gives cursor 9 and offset 6.
     */
    public final void updateCursor(int unused, int itemCount, int visibleCount, int direction) {
        if (itemCount == 0) {
            return;
        }
        this.cursor = stepCycle(this.cursor, 0, itemCount - 1, direction);
        if (this.scrollOffset - 1 == this.cursor) {
            this.scrollOffset--;
        } else if (this.scrollOffset + visibleCount == this.cursor) {
            this.scrollOffset++;
        } else if (this.cursor == itemCount - 1) {
            this.scrollOffset = (byte) (itemCount < visibleCount ? 0 : itemCount - visibleCount);
        } else if (this.cursor == 0) {
            this.scrollOffset = 0;
        }
    }

    public final void clearKeyPending() {
        GameScreen.keyPending = false;
    }

    /**
     * True only for key code -6 or the '5' key.
     */
    public static boolean isSelectKey(int keyCode) {
        if (keyCode != -6 && keyCode != Canvas.KEY_NUM5) {
            return false;
        }
        return true;
    }

    /**
     * Codes -1 and -2 are the up and down directions that drawArrow and stepCycle take.
     */
    public static boolean isUpDownKey(int keyCode) {
        if (keyCode != -1 && keyCode != -2) {
            return false;
        }
        return true;
    }

    public static boolean isLeftRightKey(int keyCode) {
        if (keyCode != -3 && keyCode != -4) {
            return false;
        }
        return true;
    }

    static void drawStringAt(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }
}
