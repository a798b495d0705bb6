/*
 * Maps a request path to a device action and returns a JSON reply encoded as UTF-8. Process picks
 * the controller for the detected model, splits parameters off the path, and dispatches with a
 * switch. Any non-empty errorMsg, or a thrown exception, becomes a reply with result false.
 * Several branches put informational text such as the model name or the running app into errorMsg,
 * so those replies also carry result false, with the text as the message.
 */
package com.ixveza.teoscontrol;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.ixveza.teoscontrol.controllers.APPC10SLBR23Controller;
import com.ixveza.teoscontrol.controllers.CommonController;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ApiRequest {
    public static byte[] Process(String uri) {
        DeviceModels.SupportedModel currentModel = DeviceModels.CurrentModel();
        CommonController controller = DeviceModels.getController(currentModel);
        String errorMsg = "";
        String result = "{\"result\": true, \"message\": \"\"}";
        try {
            String params = "";

            // Query form: "volume/set?params=30" gives params "30" and uri "volume/set". Only the
            // first part after a "?" is used.
            if (uri.contains("?")) {
                String[] requestSplit = uri.split("\\?");
                params = requestSplit[1].replace("params=", "");
                uri = requestSplit[0];
            }
            // Path form: "volume/set/30" gives params "30" and uri "volume/set", replacing any
            // params taken from a query. Segments after the third are dropped, and a one-segment
            // uri such as "reboot" passes through unchanged.
            if (uri.split("/").length > 2) {
                params = uri.split("\\/")[2];
                uri =
                        uri.split("\\/")[0] + "/" + uri.split("\\/")[1];
            }

            switch (uri) {
                // Only sets the reply text; no action is taken here.
                case "reboot":
                    result = "{\"result\": true, \"message\": \"Rebooting device.\"}";
                    break;
                case "power/on":
                    // APPC10SLBR23 tries its own wakeup first. If that returns false, it falls
                    // back to SetPower(true) and keeps the default reply.
                    if (currentModel.equals(DeviceModels.SupportedModel.APPC10SLBR23) && APPC10SLBR23Controller.WakeupDevice()) {
                        result = "{\"result\": true, \"message\": \"Device powered on.\"}";
                    } else {
                        controller.SetPower(true);
                    }
                    break;
                case "power/off":
                    // TEPX96 skips power off but still returns the default success reply.
                    if (currentModel == DeviceModels.SupportedModel.TEPX96) {
                        break;
                    }
                    if (currentModel.equals(DeviceModels.SupportedModel.APPC10SLBR23) && APPC10SLBR23Controller.SleepDevice()) {
                        result = "{\"result\": true, \"message\": \"Device powered off.\"}";
                    } else {
                        controller.SetPower(false);
                    }
                    break;
                case "power/state":
                    result = "{\"result\": true, \"message\": \"" + controller.PowerState() + "\"}";
                    break;
                case "app/getparams":
                    // The stored string is placed into the JSON without escaping.
                    result = "{\"result\": true, \"message\": \"" + PreferenceManager.getDefaultSharedPreferences(ApplicationExt.getAppContext()).getString("signageParams", "") + "\"}";
                    break;
                // Saves params with commit so app/getparams can return them, stops the current
                // app, and posts the start of the named app 2000 ms later on the main looper. The
                // reply is built before that start runs.
                case "app/start": {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationExt.getAppContext());
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("signageParams", params);
                    edit.commit();

                    errorMsg = controller.StopApp();
                    final String toStart = params;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            controller.StartApp(toStart);
                        }
                    }, 2000);
                    break;
                }
                case "teoslite/startdelayed":
                    // These two delayed starts run 60000 ms later on the main looper, after the
                    // reply has gone out.
                    new Handler(Looper.getMainLooper()).postDelayed(CommonController::StartTeosLite, 60000);
                    break;
                case "cloudcontrol/startdelayed":
                    new Handler(Looper.getMainLooper()).postDelayed(CommonController::StartCloudControl, 60000);
                    break;
                case "app/stop":
                    errorMsg = controller.StopApp();
                    break;
                case "teosconnect/start":
                    errorMsg = controller.StopApp();
                    new Handler(Looper.getMainLooper()).postDelayed(CommonController::StartTeosConnect, 2000);
                    break;
                case "teosconnect/stop":
                    errorMsg = CommonController.StopTeosConnect();
                    break;
                case "volume/up":
                    errorMsg = CommonController.VolumeUp();
                    break;
                case "volume/down":
                    errorMsg = CommonController.VolumeDown();
                    break;
                case "volume/set":
                    // An empty or non-numeric params value makes parseInt throw. The catch below
                    // turns that into a result false reply carrying the exception message.
                    errorMsg = CommonController.SetVolume(Integer.parseInt(params));
                    break;
                case "volume/togglemute":
                    errorMsg = CommonController.VolumeToggleMute();
                    break;
                case "button/home":
                    errorMsg = CommonController.ButtonHome();
                    break;
                case "currentstate/get":
                    // The running app's name travels in errorMsg, so it is returned as a result
                    // false message.
                    errorMsg = CommonController.GetRunningApp();
                    break;
                case "button/left":
                    errorMsg = CommonController.ButtonPress(KeyEvent.KEYCODE_DPAD_LEFT);
                    break;
                case "button/right":
                    errorMsg = CommonController.ButtonPress(KeyEvent.KEYCODE_DPAD_RIGHT);
                    break;
                case "button/up":
                    errorMsg = CommonController.ButtonPress(KeyEvent.KEYCODE_DPAD_UP);
                    break;
                case "button/down":
                    errorMsg = CommonController.ButtonPress(KeyEvent.KEYCODE_DPAD_DOWN);
                    break;
                case "button/enter":
                    errorMsg = CommonController.ButtonPress(KeyEvent.KEYCODE_DPAD_CENTER);
                    break;
                case "button/back":
                    errorMsg = CommonController.ButtonPress(KeyEvent.KEYCODE_BACK);
                    break;
                case "model/get":
                    // The chosen model name also travels in errorMsg and is reported with result
                    // false.
                    String model = Build.MODEL;
                    if (Build.BRAND.toLowerCase().equals("")) {
                        model = Build.BRAND.toLowerCase();
                    }
                    errorMsg = model;
                    break;
                case "system/info":
                    String modelVal = Build.MODEL;
                    String serial = Build.SERIAL;
                    boolean powerState = controller.PowerState();
                    // The Z pattern writes a numeric offset such as +0100. Locale.US keeps the
                    // digits ASCII.
                    String presentTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
                    String appVersion = "";
                    // If the version lookup fails, appVersion stays "" and the reply still
                    // succeeds.
                    try {
                        PackageInfo packageInfo = ApplicationExt.getAppContext().getPackageManager().getPackageInfo(ApplicationExt.getAppContext().getPackageName(), 0);
                        appVersion = packageInfo.versionName;
                    } catch (Exception ex) {

                    }
                    result = "{" +
                            "\"result\": true, " +
                            "\"model\": \"" + modelVal + "\", " +
                            "\"serial\": \"" + serial + "\", " +
                            "\"powerstate\": \"" + powerState + "\", " +
                            "\"AppVersion\": \"" + appVersion + "\", " +
                            "\"AndroidVersion\": \"" + Build.VERSION.RELEASE + "\", " +
                            "\"DeviceTime\": \"" + presentTime + "\"" +
                            "}";
                    break;
                default:
                    errorMsg = "Method not supported";
                    break;
            }

        } catch (Exception ex) {
            // String.valueOf turns a null message into "null", which is non-empty and so still
            // yields result false.
            errorMsg = String.valueOf(ex.getMessage());
        }

        if (!errorMsg.isEmpty()) {
            // Double quotes are stripped so the message cannot end the JSON string; backslashes
            // and other characters pass through unchanged.
            result = "{\"result\": false, \"message\": \"" + errorMsg.replace("\"", "") + "\"}";
        }

        return result.getBytes(StandardCharsets.UTF_8);
    }
}
