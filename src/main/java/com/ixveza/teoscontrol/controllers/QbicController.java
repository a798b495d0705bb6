/*
 * Reboots through a root shell and reports power as whether the default display is on;
 * CommonController.PowerState uses the latter on this model from Android Q.
 */
package com.ixveza.teoscontrol.controllers;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.ixveza.teoscontrol.ApplicationExt;

public class QbicController extends CommonController {
    public static void Reboot() {
        X96MaxPlusController.runCommand("reboot");
    }

    public static boolean GetPowerStatus() {
        DisplayManager dm = (DisplayManager) ApplicationExt.getAppContext().getSystemService(Context.DISPLAY_SERVICE);
        return dm.getDisplay(Display.DEFAULT_DISPLAY).getState() == Display.STATE_ON;
    }
}
