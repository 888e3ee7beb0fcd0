/*
 * Stand-in for the Nokia phone's API (Nokia UI API, com.nokia.mid.ui.DirectGraphics),
 * which no package registry serves: only the member the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /** Draws the image turned as asked: 0, 180 (turn by 180 degrees), 8192 (flip left-right), 16384 (flip top-bottom). */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
