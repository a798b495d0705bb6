/*
 * Thin static wrappers around Android calls that need API 26 or higher. Callers must check the SDK
 * level first, as MainActivity does before startForegroundService.
 */
package com.ixveza.teoscontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;

/*
    Wrappers for API 26+ calls
 */
public final class ForegroundServiceHelper {
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static ComponentName startForegroundService(MainActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    public static Object getSystemService(TeosControlService service, Class class_) {
        return service.getSystemService(class_);
    }

    /**
     * The overload that takes a foreground service type exists from API 29, higher than the API 26
     * floor of the other wrappers.
     */
    public static void startForeground(TeosControlService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
