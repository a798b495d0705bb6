/*
 * Receives device-admin lifecycle callbacks and shows a short toast when admin is enabled,
 * disabled or the password changes. onDisableRequested returns the text the system shows when the
 * user asks to disable admin.
 */
package com.ixveza.teoscontrol;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class DeviceAdmin extends DeviceAdminReceiver {

    void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        showToast(context, "TEOS Control admin enabled");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return "TEOS Control admin disabled requested";
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        showToast(context, "TEOS Control admin disabled");
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        showToast(context, "TEOS Control admin password changed");
    }
}
