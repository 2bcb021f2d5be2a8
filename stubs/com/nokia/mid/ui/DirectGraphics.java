/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Written from its
 * callers in this project: only the image drawing with a manipulation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /** Manipulation that mirrors the image left to right. */
    int FLIP_HORIZONTAL = 0x2000;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
