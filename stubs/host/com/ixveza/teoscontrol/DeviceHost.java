// Stand-in for the signage device that TEOS Control runs on, in Robolectric: the README's start command
// (mvn -q test -Dtest=DeviceHost). It does the device's part and no more: the device's other apps are
// installed, DeviceAdmin is enabled, MainActivity is launched as the launcher does, each service that the
// app starts is created and started, the main looper runs in step with real time, the activities that the
// app starts and its toasts are printed, and the screen goes off on lockNow and on with a waking wake lock.
// It runs until stopped.
package com.ixveza.teoscontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceHost {
    static final String[] APPS = {"com.ixveza.manage", "com.ixveza.lite.player", "com.ixveza.cloudcontrol", "com.tdmsignage.teosconnect"};

    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;
    private int toastsSeen = 0;
    private PowerManager.WakeLock wakeLockSeen = null;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Marks the device's other apps as installed, each with a launcher activity. */
    static void installApps() {
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        for (String app : APPS) {
            ComponentName main = new ComponentName(app, app + ".MainActivity");
            packageManager.addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packageManager.addIntentFilterForActivity(main, launcher);
        }
    }

    /** Enables DeviceAdmin as the device's settings would. */
    static void enableAdmin() {
        ComponentName admin = new ComponentName(app(), DeviceAdmin.class);
        shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent with which the launcher (or am start --ez startteosconnect true) starts MainActivity. */
    static Intent launchIntent(boolean startTeosConnect) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MainActivity.class);
        if (startTeosConnect) {
            intent.putExtra("startteosconnect", true);
        }
        return intent;
    }

    /** Creates (once) and starts each service that the app asked Android to start. */
    void startServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = services.get(intent.getComponent());
            if (service == null) {
                service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                services.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    void reportActivities() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            StringBuilder line = new StringBuilder("Activity started: ");
            line.append(intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getAction());
            if (intent.getDataString() != null) {
                line.append(" data ").append(intent.getDataString());
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    line.append(' ').append(key).append('=').append(value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value);
                }
            }
            System.out.println(line);
            if (intent.getComponent() != null) {
                // The device records the app's use, which currentstate/get reads.
                long now = System.currentTimeMillis();
                shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                        ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(intent.getComponent().getPackageName())
                                .setFirstTimeStamp(now).setLastTimeStamp(now).setLastTimeUsed(now).build());
            }
        }
        while (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The screen: lockNow turns it off, a held wake lock with ACQUIRE_CAUSES_WAKEUP turns it on. */
    void playScreen() {
        PowerManager power = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard.isDeviceLocked() && power.isInteractive()) {
            shadowOf(power).setIsInteractive(false);
            System.out.println("Screen: off");
        }
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        if (wakeLock != null && wakeLock != wakeLockSeen && wakeLock.isHeld()
                && ((int) ReflectionHelpers.getField(wakeLock, "mFlags") & PowerManager.ACQUIRE_CAUSES_WAKEUP) != 0) {
            wakeLockSeen = wakeLock;
            shadowOf(keyguard).setKeyguardLocked(false);
            shadowOf(keyguard).setIsDeviceLocked(false);
            shadowOf(power).setIsInteractive(true);
            System.out.println("Screen: on");
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        installApps();
        enableAdmin();
        Robolectric.buildActivity(MainActivity.class, launchIntent(Boolean.getBoolean("startteosconnect"))).create();
        Log.i("DEVICE", "MainActivity launched; the API is on http://localhost:5544 and https://localhost:5545");
        long last = System.nanoTime();
        while (true) {
            Thread.sleep(50);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            startServices();
            reportActivities();
            playScreen();
        }
    }
}
