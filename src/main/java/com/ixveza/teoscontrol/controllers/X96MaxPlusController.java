/*
 * Runs shell commands as root by writing them to a su process's stdin. The other controllers route
 * their reboot, wake, sleep and root checks through runCommand.
 */
package com.ixveza.teoscontrol.controllers;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

public class X96MaxPlusController extends CommonController {
  // Call "reboot" immediately.
  public void reboot() {
    runCommand("reboot");
  }

  // Runs the command in a root shell; true when su ran it and exited 0.
  static boolean runCommand(String command) {
    Process process = null;
    try {
      process = Runtime.getRuntime().exec("su");
      DataOutputStream os = new DataOutputStream(process.getOutputStream());
      // The newline makes the shell read the command as one line; an empty command sends just a
      // blank line.
      os.writeBytes(String.format("%s\n", command));
      os.flush();
      os.writeBytes("exit\n");
      os.flush();

      // Without an argument, exit takes the status of the last command, so the result reflects
      // that command as well as su.
      return process.waitFor() == 0;
    } catch (IOException e) {
      Log.e("TEOS CONTROL","Unable to send bytes to system" + e.getMessage());
    } catch (InterruptedException e) {
      Log.e("TEOS CONTROL","Waiting intercepted." + e.getMessage());
    }
    return false;
  }
}
