/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl, which no package registry serves.
 * Only the members the game calls. The emulator has no vibration motor, so a vibration is only remembered
 * (how strong, until when), which is what a caller can observe.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /** Strength of the running vibration, 0 when none. */
    public static int vibraFrequency;

    /** Time (System.currentTimeMillis) at which the running vibration ends. */
    public static long vibraEnd;

    public static void startVibra(int freq, long duration) {
        if (freq < 0 || freq > 100 || duration < 0) {
            throw new IllegalArgumentException();
        }
        vibraFrequency = freq;
        vibraEnd = System.currentTimeMillis() + duration;
    }

    public static void stopVibra() {
        vibraFrequency = 0;
        vibraEnd = 0;
    }
}
