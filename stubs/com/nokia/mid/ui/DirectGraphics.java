package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, holding only the members the game calls.
 * Manipulations are Nokia's: FLIP_HORIZONTAL plus a counter-clockwise rotation.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    void setARGBColor(int argb);

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
