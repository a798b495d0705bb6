/*
 * Checks that the DeviceAdmin receiver shows a toast for the admin-enabled, password-changed and
 * admin-disabled broadcasts, and checks the text returned when disabling is requested.
 */
package com.ixveza.teoscontrol;

import static org.junit.Assert.assertEquals;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {

    @Test
    public void toastsWhenAdminIsEnabledDisabledOrThePasswordChanges() {
        DeviceHost.enableAdmin();
        assertEquals("TEOS Control admin enabled", ShadowToast.getTextOfLatestToast());
        ComponentName admin = new ComponentName(DeviceHost.app(), DeviceAdmin.class);
        DeviceHost.app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED).setComponent(admin));
        // Broadcasts are delivered on the main looper, so idle(0) runs them before the latest
        // toast is read.
        TeosControlServiceTest.idle(0);
        assertEquals("TEOS Control admin password changed", ShadowToast.getTextOfLatestToast());
        DeviceHost.app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        TeosControlServiceTest.idle(0);
        assertEquals("TEOS Control admin disabled", ShadowToast.getTextOfLatestToast());
        assertEquals("TEOS Control admin disabled requested", new DeviceAdmin().onDisableRequested(DeviceHost.app(), new Intent()));
    }
}
