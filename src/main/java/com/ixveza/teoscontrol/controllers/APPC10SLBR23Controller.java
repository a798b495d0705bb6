/*
 * Wakes or sleeps the device by sending a key event through a root shell; each returns whether su
 * exited 0.
 */
package com.ixveza.teoscontrol.controllers;

public class APPC10SLBR23Controller extends CommonController {
    public static boolean WakeupDevice() {
        return X96MaxPlusController.runCommand("input keyevent KEYCODE_WAKEUP");
    }

    public static boolean SleepDevice() {
        return X96MaxPlusController.runCommand("input keyevent KEYCODE_SLEEP");
    }
}
