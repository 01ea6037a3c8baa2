/*
 * Stand-in for Nokia's UI API, which no registry serves: only what the game calls. A canvas that
 * takes the whole screen, so the soft keys reach keyPressed as -6 and -7 and getWidth and getHeight
 * give the full display. It stays out of the MIDlet jar and sits on the emulator's classpath, as a
 * phone's own Nokia UI library would.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
