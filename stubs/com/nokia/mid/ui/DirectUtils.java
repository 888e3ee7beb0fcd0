/*
 * Stand-in for the Nokia phone's API (Nokia UI API, com.nokia.mid.ui.DirectUtils),
 * which no package registry serves: hands the turned images on to MIDP 2.0's drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                int transform = Sprite.TRANS_NONE;
                if (manipulation == 180)
                    transform = Sprite.TRANS_ROT180;
                else if (manipulation == 8192)
                    transform = Sprite.TRANS_MIRROR;
                else if (manipulation == 16384)
                    transform = Sprite.TRANS_MIRROR_ROT180;
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
