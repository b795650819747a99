/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no package registry serves.
 * Only the member the game calls: it wraps a MIDP Graphics in a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
