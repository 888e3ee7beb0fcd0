/*
 * Stand-in for the Nokia phone's API (Nokia UI API, com.nokia.mid.ui.FullCanvas),
 * which no package registry serves: a Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added to this stub, unlike Nokia's FullCanvas, where addCommand throws
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
