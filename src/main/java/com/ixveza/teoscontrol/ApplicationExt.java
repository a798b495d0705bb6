/*
 * Keeps a static reference to the running Application so that static code, such as the
 * controllers, can reach a Context. onCreate sets that reference and installs the default crash
 * handler.
 */
package com.ixveza.teoscontrol;

import android.app.Application;
import android.content.Context;

public class ApplicationExt extends Application {

    private static ApplicationExt instance = null;

    public static ApplicationExt getInstance() {
        return instance;
    }

    /**
     * Valid only after onCreate has set instance.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Restarts MainActivity after a crash
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
    }
}
