/*
 * Stand-in for Nokia's UI API, which no registry serves: only what the game calls. The emulator
 * has no backlight to switch, so setting the lights does nothing. It stays out of the MIDlet jar
 * and sits on the emulator's classpath, as a phone's own Nokia UI library would.
 */
package com.nokia.mid.ui;

public final class DeviceControl {
    private DeviceControl() {
    }

    public static void setLights(int light, int level) {
    }
}
