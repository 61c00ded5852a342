/*
 * Reads the host screen size once, when the class is first used, from a throwaway full-screen
 * Canvas; the values stay fixed in the static fields after that.
 */
package com.braberex.lcdui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen size of the host, read once from a full-screen Canvas: width, and height, the
 * height in full-screen mode.
 */
public final class XDisplay {

    public static int width;

    public static int height;

    static {
        Canvas probe = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        probe.setFullScreenMode(true);
        width = probe.getWidth();
        height = probe.getHeight();
    }
}
