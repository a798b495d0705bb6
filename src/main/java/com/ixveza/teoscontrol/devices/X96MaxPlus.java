package com.ixveza.teoscontrol.devices;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

public class X96MaxPlus {
  // Call "reboot" immediately.
  public void reboot() {
    String command = "reboot";
    runCommand(command);
  }

  private void runCommand(String command) {
    Process process = null;
    try {
      process = Runtime.getRuntime().exec("su");
      DataOutputStream os = new DataOutputStream(process.getOutputStream());
      os.writeBytes(String.format("%s\n", command));
      os.flush();
      os.writeBytes("exit\n");
      os.flush();

      process.waitFor();
    } catch (IOException e) {
      Log.e("TEOS CONTROL","Unable to send bytes to system" + e.getMessage());
    } catch (InterruptedException e) {
      Log.e("TEOS CONTROL","Waiting intercepted." + e.getMessage());
    }
  }
}
