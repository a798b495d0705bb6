/*
 * Runs as a started Android service that goes foreground on Android 8 and later, then starts an
 * HTTPS NanoWebServer on port 5545 and a plain HTTP one on 5544. onCreate schedules a heartbeat
 * log. If the "prefAlwaysInFront" preference is set, it also schedules a watchdog that polls
 * localhost:6541/getstatus and relaunches the signage app after three failed checks in a row.
 * saveSignageAlwaysInFront turns that watchdog on or off and persists the choice for the next
 * onCreate. When the task is removed, an alarm restarts the service about one second later;
 * onDestroy cancels the timers and sends a broadcast.
 */
package com.ixveza.teoscontrol;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLServerSocketFactory;

public class TeosControlService extends Service {

    /**
     * Null until onCreate has finished, so getInstance callers must handle null.
     */
    private static TeosControlService instance = null;  
    private Timer mTimer;
    private Timer checkSignageTimer;
    public boolean signageAlwaysInFront = false;

    public String notificationChId = "teoscontrolchannel";

    /**
     * Heartbeat that only logs; a TimerTask can be scheduled once, and onDestroy cancels it.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            Log.i("TEOS CONTROL", "Service is running");
        }
    };

    public static TeosControlService getInstance()
    {
        return instance;
    }

    /**
     * On Android 8+ a notification needs a registered channel with the same id; below that,
     * nothing is done. It runs on every start command with the same id.
     */
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "TEOS Connect";
            String description = "For creating compatibility with stupid Android 8.0";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(notificationChId, name, importance);
            channel.setDescription(description);

            // Register the channel with the system.

            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
        Log.i("TEOS CONTROL", "Service created");
        super.onCreate();
        mTimer = new Timer();
        // First heartbeat 5 s after creation, then every 10 s.
        mTimer.schedule(timerTask, 5000L, 10000L);

        signageAlwaysInFront = getSignageAlwaysInFront();

        if (signageAlwaysInFront) {
            startCheckingSignage();
        }
        // Set last, so getInstance still returns null while onCreate runs.
        instance = this;
    }

    private void startCheckingSignage()
    {
        // The guard keeps a second Timer from starting; scheduling the same TimerTask twice would
        // throw IllegalStateException.
        if (checkSignageTimer == null) {
            checkSignageTimer = new Timer();
            // Checks run at 60 s, 80 s and 100 s, so a signage app that never answers is
            // relaunched at the earliest 100 s after the watchdog starts.
            checkSignageTimer.schedule(checkSignageTimerTask, 60000L, 20000L);
        }
    }

    private void stopCheckingSignage()
    {
        if (checkSignageTimer != null) {
            checkSignageTimer.cancel();
        }
        checkSignageTimerTask.cancel();
        // a cancelled task can't be scheduled again, so prepare a fresh one
        checkSignageTimerTask = new TimerTask() {
            @Override
            public void run() {
                ensureTEOSSignageRunning();
            }
        };
        // A cancelled Timer can't schedule again, so it is dropped and startCheckingSignage will
        // create a new one.
        checkSignageTimer = null;
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("TEOS CONTROL", "Service start command received");

        super.onStartCommand(intent, flags, startId);

        createNotificationChannel();

        // Android 14+ requires a foreground service type, given here as special use; both branches
        // use notification id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            Notification notification = new NotificationCompat.Builder(this, notificationChId)
                    .setSmallIcon(R.drawable.tdmicon)
                    .setContentTitle("Background service is active")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build();

            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Notification notification = new NotificationCompat.Builder(this, notificationChId)
                    .setSmallIcon(R.drawable.tdmicon)
                    .setContentTitle("Background service is active")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build();

            startForeground(1, notification);
        }



        // Any failure loading the keystore or starting this server is only printed, and the plain
        // HTTP server below still starts.
        NanoHTTPD httpsServer = new NanoWebServer(5545);
        try {
            File keyStore = new File("src/main/resources/localkey_portecle.bks");

            System.setProperty("javax.net.ssl.trustStore", keyStore.getAbsolutePath());
            // Only the file name is used, as a classpath resource path such as
            // "/localkey_portecle.bks"; the File's absolute path only feeds the trust-store
            // property.
            SSLServerSocketFactory sslServerSocketFactory = NanoHTTPD.makeSSLSocketFactory("/" + keyStore.getName(), "KEYSTORE_PASSWORD".toCharArray());

            // A null protocol list leaves the socket's default enabled protocols in place.
            httpsServer.setServerSocketFactory(new NanoHTTPD.SecureServerSocketFactory(sslServerSocketFactory, null));

            httpsServer.start();

        } catch (Exception e) {
            e.printStackTrace();
        }

        NanoHTTPD httpServer = new NanoWebServer(5544);
        try {
            httpServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.e("TEOS CONTROL", "Service is destroyed");
        try {
            mTimer.cancel();
            timerTask.cancel();

            // Inside the same try, so if an earlier cancel throws, the watchdog is not stopped;
            // the broadcast below is still sent.
            stopCheckingSignage();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Intent broadcastIntent = new Intent("com.ixveza.control");
        sendBroadcast(broadcastIntent);
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Log.e("TEOS CONTROL", "Service task removed");

        // The explicit intent targets this service; FLAG_IMMUTABLE is required for PendingIntents
        // on Android 12 and later.
        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());

        PendingIntent restartServicePending = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // ELAPSED_REALTIME does not wake the device; the alarm fires the PendingIntent, which
        // starts the service again.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime()+ 1000, // restart after 1 sec
                restartServicePending);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Count of consecutive failed checks, reset on success or after a relaunch attempt; only the
     * watchdog timer thread touches it.
     */
    private int timesSignageWasntRunning = 0;

    TimerTask checkSignageTimerTask = new TimerTask() {
        @Override
        public void run() {
            ensureTEOSSignageRunning();
        }
    };

    /**
     * True only for an HTTP 200 within the 2 s connect and 2 s read timeouts; any other status or
     * IOException gives false, and the connection is always disconnected.
     */
    private boolean teosSignageIsRunning()
    {
        HttpURLConnection httpConn = null;
        try {
            String url = "http://localhost:6541/getstatus";
            httpConn = (HttpURLConnection) new URL(url).openConnection();

            httpConn.setConnectTimeout(2000);
            httpConn.setReadTimeout(2000);

            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                return true;
            }
        } catch (IOException ignored) {
        } finally {
            if (httpConn != null)
                httpConn.disconnect();
        }

        return false;
    }

    private void ensureTEOSSignageRunning()
    {
        if (teosSignageIsRunning())
        {
            timesSignageWasntRunning = 0;
        } else {
            timesSignageWasntRunning++;
            Log.w("TEOS CONTROL", "com.ixveza.manage should be running but has failed to respond (" + timesSignageWasntRunning + ")");
        }

        // For example, fail, fail, fail reaches 3 and triggers a relaunch, while fail, ok, fail
        // only reaches 1.
        if (timesSignageWasntRunning >= 3)
        {
            Log.w("TEOS CONTROL", "com.ixveza.manage has failed to respond 3 times: restarting");

            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(Applications.Application.TeosSignage.getPackageName());
            // Reset before the launch even when no launch intent exists, so three more failures
            // are needed before the next attempt.
            timesSignageWasntRunning = 0;
            if (launchIntent != null)
                startActivity(launchIntent);
        }
    }

    /**
     * Applies the choice at once by starting or stopping the watchdog, then stores it under the
     * key that getSignageAlwaysInFront reads in onCreate.
     */
    public void saveSignageAlwaysInFront(boolean shown)
    {
        signageAlwaysInFront = shown;

        if (shown)
        {
            startCheckingSignage();
        } else {
            stopCheckingSignage();
        }

        // The instance stored by onCreate serves as the Context; apply writes the preference
        // asynchronously.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TeosControlService.getInstance());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("prefAlwaysInFront", shown);
        editor.apply();
    }

    private boolean getSignageAlwaysInFront()
    {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefAlwaysInFront", false);
    }
}
