/*
 * Static actions for controlling the device, which the service's HTTP API calls: launching and
 * force-stopping companion packages, setting stream volumes, injecting key presses, locking and
 * waking the screen, and reporting the power state and the app used last. Every action reaches the
 * system through ApplicationExt.getAppContext, so ApplicationExt.onCreate must have run first.
 * Most actions return an empty string on success and an error message on failure instead of
 * throwing. Force-stops go through a su shell, and PowerState hands off to QbicController on that
 * model.
 */
package com.ixveza.teoscontrol.controllers;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.ixveza.teoscontrol.ApplicationExt;
import com.ixveza.teoscontrol.DeviceModels;
import com.ixveza.teoscontrol.TeosControlService;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class CommonController {
    /**
     * Launches the signage package with postBody attached as UTF-8 bytes in the PostBody extra.
     * Returns an empty string, or the logged exception message when the lookup or launch throws.
     */
    public static String StartApp(String postBody) {
        String res = "";
        try {
            PackageManager manager = ApplicationExt.getAppContext().getPackageManager();
            for (String pkgToStart : new String[]{"com.ixveza.manage"}) {
                Intent intent = manager.getLaunchIntentForPackage(pkgToStart);
                // Without a launch intent the package cannot be started directly, so its market
                // details page is opened instead.
                if (intent == null) {
                    // Bring user to the market or let them choose an app?
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + pkgToStart));
                }

                // NEW_TASK is required because the start comes from the application context rather
                // than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!postBody.isEmpty()) {
                    intent.putExtra("PostBody", postBody.getBytes("UTF-8"));
                    // Fields are semicolon-separated and the sixth decides whether signage stays
                    // in front. For a;b;c;d;e;True, pieces[5] is True, so true is saved; False
                    // saves false, and a body with fewer than six fields saves nothing. The save
                    // goes through TeosControlService.getInstance, so the service must be running.
                    String[] pieces = postBody.split(";");
                    if (pieces.length > 5) {
                        TeosControlService.getInstance().saveSignageAlwaysInFront(pieces[5].equals("True"));
                    }
                }
                ApplicationExt.getAppContext().startActivity(intent);
            }
        } catch (Exception e) {
            String msg = "Could not start TEOS app: " + e.getMessage();
            Log.e("TEOS CONTROL", msg);
            res = msg;
        }

        return res;
    }

    /**
     * Launches the package through its launch intent; any exception is logged and returned as the
     * message.
     */
    public static String StartCloudControl() {
        String res = "";
        try {
            PackageManager manager = ApplicationExt.getAppContext().getPackageManager();
            for (String pkgToStart : new String[]{"com.ixveza.cloudcontrol"}) {
                Intent intent = manager.getLaunchIntentForPackage(pkgToStart);
                ApplicationExt.getAppContext().startActivity(intent);
            }
        } catch (Exception e) {
            String msg = "Could not start TEOS Cloud Control: " + e.getMessage();
            Log.e("TEOS CONTROL", msg);
            res = msg;
        }

        return res;
    }

    public static String StartTeosLite() {
        String res = "";
        try {
            PackageManager manager = ApplicationExt.getAppContext().getPackageManager();
            for (String pkgToStart : new String[]{"com.ixveza.lite.player"}) {
                Intent intent = manager.getLaunchIntentForPackage(pkgToStart);
                ApplicationExt.getAppContext().startActivity(intent);
            }
        } catch (Exception e) {
            String msg = "Could not start TEOS Lite Player: " + e.getMessage();
            Log.e("TEOS Lite Player", msg);
            res = msg;
        }

        return res;
    }

    /**
     * Force-stops the signage package through su. Only when starting or writing to su throws does
     * it fall back: it launches the package with the stopapp extra, then requests /stopapp on
     * local port 6541. The su exit status itself is not checked.
     */
    public static String StopApp() {
        String msg = "";
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("am force-stop com.ixveza.manage\n");
            os.flush();
            // exit closes the shell so that waitFor returns instead of waiting on an open stdin.
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (Exception e) {
            try {
                PackageManager manager = ApplicationExt.getAppContext().getPackageManager();
                Intent launchIntent = manager.getLaunchIntentForPackage("com.ixveza.manage");
                launchIntent.putExtra("stopapp", true);
                ApplicationExt.getAppContext().startActivity(launchIntent);
                HttpURLConnection connection = null;
                try {
                    URL url = new URL("http://localhost:6541/stopapp");
                    connection = (HttpURLConnection) url.openConnection();
                } catch (Exception ex) {
                    // Only a failure to build the URL or open the connection is reported; every
                    // other fallback error is dropped and the result stays empty.
                    return "Error while trying to stop TEOS app: " + ex.getMessage();
                }
                // getResponseCode is what actually sends the request; the response body is not
                // read.
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception ign) {

            }
        }

        return msg;
    }

    /**
     * Force-stops the package before launching it, so the launch starts it anew. A stop error is
     * only returned by StopTeosConnect and ignored here, so the launch still goes ahead.
     */
    public static String StartTeosConnect() {
        String res = "";
        try {
            StopTeosConnect();
            PackageManager manager = ApplicationExt.getAppContext().getPackageManager();
            for (String pkgToStart : new String[]{"com.tdmsignage.teosconnect"}) {
                Intent intent = manager.getLaunchIntentForPackage(pkgToStart);
                if (intent == null) {
                    // Bring user to the market or let them choose an app?
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + pkgToStart));
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("fromteoscontrol", true);
                ApplicationExt.getAppContext().startActivity(intent);
            }
        } catch (Exception e) {
            String msg = "Could not start TEOS Connect App: " + e.getMessage();
            Log.e("TEOS CONTROL", msg);
            res = msg;
        }

        return res;
    }

    public static String StopTeosConnect() {
        String msg = "";
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("am force-stop com.tdmsignage.teosconnect\n");
            os.flush();
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (Exception e) {
            return "Error while trying to stop TEOS Connect app: " + e.getMessage();
        }

        return msg;
    }

    /**
     * adjustVolume steps whichever stream AudioManager judges most relevant by one notch and plays
     * the feedback sound.
     */
    public static String VolumeUp() {
        try {
            AudioManager audioManager = (AudioManager) ApplicationExt.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        } catch (Exception e) {
            return "Could not adjust volume: " + e.getMessage();
        }
        return "";
    }

    public static String VolumeDown() {
        try {
            AudioManager audioManager = (AudioManager) ApplicationExt.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
        } catch (Exception e) {
            return "Could not adjust volume: " + e.getMessage();
        }
        return "";
    }

    /**
     * Whether the device counts as muted is judged from the alarm stream alone. At 0, all three
     * streams go to level 40; otherwise all three go to 0, so a toggle after the streams have
     * drifted apart still moves them together.
     */
    public static String VolumeToggleMute() {
        try {
            AudioManager audioManager = (AudioManager) ApplicationExt.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 40, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 40, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 40, 0);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
            }
        } catch (Exception e) {
            return "Could not adjust volume: " + e.getMessage();
        }
        return "";
    }

    public static String SetVolume(int value) {
        try {
            AudioManager audioManager = (AudioManager) ApplicationExt.getAppContext().getSystemService(Context.AUDIO_SERVICE);

            int maxVolumeMusic = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int maxVolumeSystem = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            int maxVolumeAlarm = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

            // value is a percentage of the maximum volume
            double volume = 100.0 / value;
            // Each stream gets ceil(max * value / 100). For value 50 and a maximum of 15: 100 / 50
            // = 2.0, 15 / 2.0 = 7.5, and ceil gives 8. For value 1, 15 / 100 = 0.15 rounds up to
            // 1, so any positive percentage stays audible. For value 0, 100 / 0 is Infinity in
            // double arithmetic, so every stream gets 0.
            int setVolumeMusic = (int) Math.ceil(maxVolumeMusic / volume);
            int setVolumeSystem = (int) Math.ceil(maxVolumeSystem / volume);
            int setVolumeAlarm = (int) Math.ceil(maxVolumeAlarm / volume);

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setVolumeMusic, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, setVolumeSystem, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, setVolumeAlarm, 0);
        } catch (Exception e) {
            return "Could not adjust volume: " + e.getMessage();
        }
        return "";
    }

    /**
     * Starting the HOME category brings the launcher to the front, as the home key would.
     */
    public static String ButtonHome() {
        try {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ApplicationExt.getAppContext().startActivity(startMain);
        } catch (Exception e) {
            return "Button HOME press error: " + e.getMessage();
        }
        return "";
    }

    /**
     * Injection runs on a new thread because Instrumentation's synchronous key sending refuses the
     * main application thread. The method returns before the key is sent, so failures are only
     * logged and the caller always gets an empty string.
     */
    public static String ButtonPress(final int keyCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(keyCode);
                } catch (Exception e) {
                    Log.e("TEOS CONTROL", "Error sending button command: " + e.getMessage());
                }
            }
        }).start();

        return "";
    }

    /**
     * lockNow locks the device and turns the screen off. It needs this app to be an active device
     * admin, and with no catch here any exception reaches the caller.
     */
    public static String PowerOff() {
        DevicePolicyManager dpm = (DevicePolicyManager) ApplicationExt.getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.lockNow();

        return "";
    }

    public String SetPower(boolean on) {
        return on ? PowerOn() : PowerOff();
    }

    /**
     * Dismisses the keyguard, then acquires a screen-bright wake lock with no timeout; its
     * ACQUIRE_CAUSES_WAKEUP flag is what turns the screen on.
     */
    public static String PowerOn() {
        KeyguardManager keyguardManager = (KeyguardManager) ApplicationExt.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("MyKeyguardLock");
        keyguardLock.disableKeyguard();
        PowerManager pm = (PowerManager) ApplicationExt.getAppContext().getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
        wl.acquire();

        return "";
    }

    /**
     * On the QBIC model from Android Q, power follows the default display's state; everywhere else
     * it is PowerManager.isInteractive.
     */
    public static boolean PowerState() {
        boolean result = false;
        if (DeviceModels.CurrentModel() ==
                DeviceModels.SupportedModel.QBIC && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            result = QbicController.GetPowerStatus();
        } else {
            PowerManager pm = (PowerManager) ApplicationExt.getAppContext().getSystemService(Context.POWER_SERVICE);
            result = pm.isInteractive();
        }

        return result;
    }

    public static String GetRunningApp() {
        String app = "";
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) ApplicationExt.getAppContext().getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();

            // Looks back 1000 * 1000 ms, about 16.7 minutes, through the daily usage buckets.
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
            if (appList != null && appList.size() > 0) {
                // Keyed by last-used time, so the last key is the most recent use. Entries that
                // share a timestamp overwrite each other, and the later one in the list wins.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    app = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                }
            }
        } else {
            ActivityManager am = (ActivityManager) ApplicationExt.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Before Lollipop, the first running process's name is taken instead.
            app = am.getRunningAppProcesses().get(0).processName;
        }

        return app;
    }
}
