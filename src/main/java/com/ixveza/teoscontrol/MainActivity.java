/*
 * Shows no UI. It starts TeosControlService, using a foreground service on API 26 and later, and
 * starts TeosConnect when the launch intent carries startteosconnect set to true. It then finishes
 * at once.
 */
package com.ixveza.teoscontrol;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixveza.teoscontrol.controllers.CommonController;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // startForegroundService exists only from API 26, so older devices fall back to
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForegroundServiceHelper.startForegroundService(this, new Intent(this, TeosControlService.class));
        }
        else
        {
            startService(new Intent(this, TeosControlService.class));
        }

        Bundle b = getIntent().getExtras();
        if (b != null) {
            try {
                // getBoolean returns false when the extra is missing. Any exception from
                // StartTeosConnect is swallowed so the activity still finishes.
                boolean val = b.getBoolean("startteosconnect");
                if (val) {
                    CommonController.StartTeosConnect();
                }
            } catch (Exception ex) { }
        }

        finish();
    }
}
