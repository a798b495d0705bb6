/*
 * Robolectric tests that call the service's HTTP API on port 5544 and check the effects through
 * shadows: su commands, started activities, audio levels, wake locks and usage stats. Each test
 * installs the companion packages, enables device admin and starts the service, then clears the su
 * log so that only its own commands are seen. Delayed actions are made to fire by advancing the
 * main looper's clock with idle.
 */
package com.ixveza.teoscontrol;

import static com.ixveza.teoscontrol.TeosControlServiceTest.get;
import static com.ixveza.teoscontrol.TeosControlServiceTest.idle;
import static com.ixveza.teoscontrol.TeosControlServiceTest.nextStartedActivity;
import static com.ixveza.teoscontrol.TeosControlServiceTest.suCommands;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private TeosControlService service;

    /**
     * Builds the exact JSON body of a successful answer so that responses can be compared as whole
     * strings; the message is inserted unescaped.
     */
    static String ok(String message) {
        return "{\"result\": true, \"message\": \"" + message + "\"}";
    }

    /**
     * The same body with result false.
     */
    static String error(String message) {
        return "{\"result\": false, \"message\": \"" + message + "\"}";
    }

    @Before
    public void setUp() throws Exception {
        DeviceHost.installApps();
        DeviceHost.enableAdmin();
        service = TeosControlServiceTest.startService().get();
        // Discards su commands left over from earlier tests.
        suCommands();
    }

    @Test
    public void rebootRunsTwoSecondsAfterTheAnswer() throws Exception {
        // The answer comes back before the reboot is sent. After 1900 ms nothing has reached su;
        // the further 100 ms, 2000 ms in all, sends reboot.
        assertEquals(ok("Rebooting device."), get("reboot"));
        idle(1900);
        assertEquals(List.of(), suCommands());
        idle(100);
        assertEquals(List.of("reboot"), suCommands());
    }

    @Test
    public void powerOffLocksPowerOnWakesAndStateReportsTheScreen() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
        assertEquals(ok(""), get("power/off"));
        // power/off works only because setUp enabled the device admin that lockNow requires.
        assertTrue(keyguard.isDeviceLocked());

        assertEquals(ok(""), get("power/on"));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // The wake lock must carry ACQUIRE_CAUSES_WAKEUP, read from its private mFlags field,
        // because that flag is what turns the screen on.
        assertTrue(((int) ReflectionHelpers.getField(wakeLock, "mFlags") & PowerManager.ACQUIRE_CAUSES_WAKEUP) != 0);

        PowerManager power = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        // power/state follows isInteractive, which is set directly on the shadow.
        shadowOf(power).setIsInteractive(false);
        assertEquals(ok("false"), get("power/state"));
        shadowOf(power).setIsInteractive(true);
        assertEquals(ok("true"), get("power/state"));
    }

    @Test
    public void appStartSavesParamsStopsSignageAndStartsItWithThemLater() throws Exception {
        assertEquals(ok(""), get("app/start?params=a;b;c;d;e;True"));
        assertEquals(ok("a;b;c;d;e;True"), get("app/getparams"));
        // The signage package is force-stopped at once but only started after 2000 ms, with the
        // same params in its PostBody extra.
        assertEquals(List.of("am force-stop com.ixveza.manage"), suCommands());
        assertNull(nextStartedActivity());
        idle(2000);
        Intent signage = nextStartedActivity();
        assertEquals("com.ixveza.manage", signage.getComponent().getPackageName());
        assertEquals("a;b;c;d;e;True", new String(signage.getByteArrayExtra("PostBody"), StandardCharsets.UTF_8));
        // The sixth field True sets signageAlwaysInFront; False in the next call clears it.
        assertTrue(service.signageAlwaysInFront);

        assertEquals(ok(""), get("app/start?params=a;b;c;d;e;False"));
        idle(2000);
        assertFalse(service.signageAlwaysInFront);

        assertEquals(ok(""), get("app/stop"));
        // Two force-stops have built up since the last read: one from the second start and one
        // from app/stop.
        assertEquals(List.of("am force-stop com.ixveza.manage", "am force-stop com.ixveza.manage"), suCommands());
    }

    @Test
    public void startDelayedStartsTheAppAMinuteLater() throws Exception {
        assertEquals(ok(""), get("teoslite/startdelayed"));
        assertEquals(ok(""), get("cloudcontrol/startdelayed"));
        // Both delayed starts fire at 60000 ms and not at 59000 ms. They are compared as a set
        // because their order is not fixed.
        idle(59000);
        assertNull(nextStartedActivity());
        idle(1000);
        assertEquals(Set.of("com.ixveza.lite.player", "com.ixveza.cloudcontrol"),
                Set.of(nextStartedActivity().getComponent().getPackageName(), nextStartedActivity().getComponent().getPackageName()));
    }

    @Test
    public void teosConnectStartAndStop() throws Exception {
        assertEquals(ok(""), get("teosconnect/start"));
        idle(2000);
        // Starting connect first stops the signage package; after 2000 ms it force-stops connect
        // and then launches it.
        assertEquals(List.of("am force-stop com.ixveza.manage", "am force-stop com.tdmsignage.teosconnect"), suCommands());
        assertEquals("com.tdmsignage.teosconnect", nextStartedActivity().getComponent().getPackageName());

        assertEquals(ok(""), get("teosconnect/stop"));
        assertEquals(List.of("am force-stop com.tdmsignage.teosconnect"), suCommands());
    }

    @Test
    public void volumeSetIsAPercentageOfEachStreamsMaximum() throws Exception {
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        int[] streams = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_ALARM};
        assertEquals(ok(""), get("volume/set/50"));
        for (int stream : streams) {
            // 50% gives ceil(max / 2) per stream; for example, a maximum of 15 gives 8.
            assertEquals((int) Math.ceil(audio.getStreamMaxVolume(stream) / 2.0), audio.getStreamVolume(stream));
        }
        // The first toggle finds the alarm stream nonzero and zeroes all three streams. The second
        // finds it at 0 and sets level 40, which is expected to be capped at each stream's
        // maximum.
        assertEquals(ok(""), get("volume/togglemute"));
        for (int stream : streams) {
            assertEquals(0, audio.getStreamVolume(stream));
        }
        assertEquals(ok(""), get("volume/togglemute"));
        for (int stream : streams) {
            assertEquals(Math.min(40, audio.getStreamMaxVolume(stream)), audio.getStreamVolume(stream));
        }
        assertEquals(ok(""), get("volume/up"));
        assertEquals(ok(""), get("volume/down"));
        // A non-numeric level answers with result false and the parse error's message.
        assertEquals(error("For input string: abc"), get("volume/set/abc"));
    }

    @Test
    public void buttonsPressHomeAndKeys() throws Exception {
        assertEquals(ok(""), get("button/home"));
        Intent home = nextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        for (String key : new String[]{"left", "right", "up", "down", "enter", "back"}) {
            assertEquals(ok(""), get("button/" + key));
        }
    }

    @Test
    public void modelAndSystemInfo() throws Exception {
        // model/get answers with result false and the model name as its message.
        assertEquals(error(android.os.Build.MODEL), get("model/get"));
        String info = get("system/info");
        assertTrue(info, info.startsWith("{\"result\": true, \"model\": \"" + android.os.Build.MODEL + "\", "));
        // system/info reports the power state, app version and Android version after the model.
        assertTrue(info, info.contains("\"powerstate\": \"true\", \"AppVersion\": \"1.54\", \"AndroidVersion\": \"15\""));
    }

    @Test
    public void unknownPathIsNotSupported() throws Exception {
        assertEquals(error("Method not supported"), get("no/such/thing"));
    }

    @Test
    public void currentStateNamesTheAppUsedLast() throws Exception {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) service.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        for (String app : new String[]{"com.ixveza.lite.player", "com.ixveza.manage", "com.ixveza.cloudcontrol"}) {
            // Records are made 1000 ms apart. The signage package's last use is set 5000 ms after
            // its record, which makes it the latest use.
            now -= 1000;
            usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(app).setFirstTimeStamp(now).setLastTimeStamp(now).setLastTimeUsed(app.equals("com.ixveza.manage") ? now + 5000 : now).build());
        }
        // GetRunningApp picks the most recent last-used time, and the answer carries result false.
        assertEquals(error("com.ixveza.manage"), get("currentstate/get"));
    }
}
