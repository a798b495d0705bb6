/*
 * Handles uncaught exceptions by logging, scheduling MainActivity to start again two seconds later
 * through AlarmManager, and ending the process with status 2. If building or scheduling the
 * restart throws, the error is printed and the process is not exited here.
 */
package com.ixveza.teoscontrol;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            Log.e("TEOS CONTROL", "Uncaught Exception!! " + e.getMessage());
            e.printStackTrace();
            Intent restartIntent = new Intent(ApplicationExt.getAppContext(), MainActivity.class);
            // The flags start the activity as a fresh task and clear any existing task, so the
            // restart begins from a clean stack.
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent intent = PendingIntent.getActivity( ApplicationExt.getInstance().getBaseContext(), 0, restartIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager)ApplicationExt.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // RTC uses wall-clock time and does not wake a sleeping device, so the restart fires
            // at or after the two-second mark.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, intent);
            System.exit(2);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
