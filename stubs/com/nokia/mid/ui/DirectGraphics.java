/*
 * Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no package registry serves.
 * Only the member the game calls: fillTriangle draws through the MIDP Graphics in the given colour
 * (the alpha byte is dropped, as MIDP Graphics has none) and puts the Graphics colour back.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int saved = graphics.getColor();
        graphics.setColor(argbColor & 0xffffff);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setColor(saved);
    }
}
