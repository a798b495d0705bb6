/*
 * Robolectric tests for the service's launch, foreground run, restart request, HTTP and HTTPS
 * serving and signage watchdog. The static helpers here are also used by ApiRequestTest: get
 * fetches a path from the local API, suCommands reads root-shell commands, idle advances the main
 * looper's clock and nextStartedActivity takes the next activity the app started. The servers
 * opened by the first started service keep serving later tests, so startService starts a service
 * only once, tracked by serving.
 */
package com.ixveza.teoscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeosControlServiceTest {
    /**
     * Static so that it holds across test classes in the same run; once it is true, later services
     * are created but never started.
     */
    private static boolean serving = false;

    /** Creates TeosControlService as Android does; the servers that its first start opens serve every later test. */
    static ServiceController<TeosControlService> startService() {
        ServiceController<TeosControlService> service = Robolectric.buildService(TeosControlService.class).create();
        if (!serving) {
            service.startCommand(0, 1);
            serving = true;
        }
        return service;
    }

    static String get(String path) throws IOException {
        // A full URL is used as given, which is how the HTTPS port 5545 is reached; any other path
        // is relative to the HTTP API on 5544. An error status makes getInputStream throw.
        String url = path.startsWith("http") ? path : "http://localhost:5544/" + path;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the app sent to the root shell (stubs/bin/su) since the last call. */
    static List<String> suCommands() throws IOException {
        // The log file is named by the SU_LOG environment variable. A missing file means no
        // commands, and deleting it after reading starts the next count empty.
        Path log = Paths.get(System.getenv("SU_LOG"));
        List<String> lines = Files.exists(log) ? Files.readAllLines(log) : List.of();
        Files.deleteIfExists(log);
        return lines;
    }

    static void idle(long millis) {
        // Runs every main-looper task due within millis on the fake clock; idle(0) runs only what
        // is already due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    static Intent nextStartedActivity() {
        return shadowOf(DeviceHost.app()).getNextStartedActivity();
    }

    @Before
    public void setUp() throws IOException {
        DeviceHost.installApps();
        suCommands();
    }

    @Test
    public void servesSystemInfoOnHttpAndHttps() throws Exception {
        startService();
        for (String url : new String[]{"http://localhost:5544/system/info", "https://localhost:5545/system/info"}) {
            String info = get(url);
            assertTrue(info, info.contains("\"result\": true") && info.contains("\"AppVersion\": \"1.54\""));
        }
    }

    @Test
    public void launchStartsTheServiceAndFinishes() throws Exception {
        // ApplicationExt.onCreate installed the crash handler before any test body ran.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);

        // A plain launch starts TeosControlService, finishes at once and starts no activity.
        Activity plain = Robolectric.buildActivity(MainActivity.class, DeviceHost.launchIntent(false)).create().get();
        assertTrue(plain.isFinishing());
        assertEquals(new ComponentName(plain, TeosControlService.class), shadowOf(DeviceHost.app()).getNextStartedService().getComponent());
        assertNull(nextStartedActivity());

        // With startteosconnect set, the launch also force-stops the connect package and restarts
        // it with fromteoscontrol set to true.
        Robolectric.buildActivity(MainActivity.class, DeviceHost.launchIntent(true)).create();
        assertEquals(List.of("am force-stop com.tdmsignage.teosconnect"), suCommands());
        Intent connect = nextStartedActivity();
        assertEquals("com.tdmsignage.teosconnect", connect.getComponent().getPackageName());
        assertTrue(connect.getBooleanExtra("fromteoscontrol", false));
    }

    @Test
    public void runsInTheForegroundAndAsksToBeRestartedWhenItsTaskIsRemoved() {
        ServiceController<TeosControlService> controller = Robolectric.buildService(TeosControlService.class).create().startCommand(0, 1);
        // This start opened the servers, so serving is set to keep startService from starting
        // another.
        serving = true;
        TeosControlService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("teoscontrolchannel", notification.getChannelId());
        assertEquals(R.drawable.tdmicon, notification.getSmallIcon().getResId());

        AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        // No alarm exists before onTaskRemoved. Afterwards, the next alarm's PendingIntent targets
        // TeosControlService, so the system would start it again.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        service.onTaskRemoved(new Intent());
        Intent restart = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(TeosControlService.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void signageWatchdogRestartsSignageAfterThreeFailedChecks() throws Exception {
        TeosControlService service = startService().get();
        HttpServer signage = TeosSignage.start();
        try {
            for (int i = 0; i < 3; i++) {
                // While the server from TeosSignage.start is up, three checks in a row restart
                // nothing.
                service.checkSignageTimerTask.run();
            }
            assertNull(nextStartedActivity());
        } finally {
            signage.stop(0);
        }
        // After that server stops, the first two failed checks start nothing and the third
        // launches the signage package.
        service.checkSignageTimerTask.run();
        service.checkSignageTimerTask.run();
        assertNull(nextStartedActivity());
        service.checkSignageTimerTask.run();
        assertEquals("com.ixveza.manage", nextStartedActivity().getComponent().getPackageName());

        // Without the signage app there is nothing to restart, and the check goes on.
        shadowOf(DeviceHost.app().getPackageManager()).removeActivity(new ComponentName("com.ixveza.manage", "com.ixveza.manage.MainActivity"));
        for (int i = 0; i < 3; i++) {
            service.checkSignageTimerTask.run();
        }
        assertNull(nextStartedActivity());
    }
}
