package com.ixveza.teoscontrol.controllers;

public class Appc10DsqController extends CommonController {
    // A root shell can be had: su starts and exits 0.
    public static boolean isRoot() {
        return X96MaxPlusController.runCommand("");
    }

    public static void Reboot() {
        X96MaxPlusController.runCommand("reboot");
    }
}
