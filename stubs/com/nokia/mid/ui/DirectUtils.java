package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectUtils: a DirectGraphics drawn through MIDP 2.0's
 * Graphics.drawRegion, with Nokia's manipulations mapped to Sprite transforms.
 */
public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                // MIDP 2.0 Graphics has no alpha for fills, so the colour is set opaque.
                g.setColor(argb & 0xFFFFFF);
            }

            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }

    /** Nokia rotations turn counter-clockwise, MIDP's clockwise; the flip is applied after. */
    static int transform(int manipulation) {
        switch (manipulation) {
            case DirectGraphics.ROTATE_90: return Sprite.TRANS_ROT270;
            case DirectGraphics.ROTATE_180: return Sprite.TRANS_ROT180;
            case DirectGraphics.ROTATE_270: return Sprite.TRANS_ROT90;
            case DirectGraphics.FLIP_HORIZONTAL: return Sprite.TRANS_MIRROR;
            case DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90: return Sprite.TRANS_MIRROR_ROT90;
            case DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_180: return Sprite.TRANS_MIRROR_ROT180;
            case DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_270: return Sprite.TRANS_MIRROR_ROT270;
            default: return Sprite.TRANS_NONE;
        }
    }
}
