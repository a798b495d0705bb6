/*
 * Answers each HTTP request by turning its path and optional "params" query value into one command
 * string for ApiRequest.Process, then returns the resulting bytes as a JSON body with status OK. A
 * "reboot" command also schedules a model-specific reboot on the main thread.
 */
package com.ixveza.teoscontrol;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixveza.teoscontrol.controllers.Appc10DsqController;
import com.ixveza.teoscontrol.controllers.QbicController;
import com.ixveza.teoscontrol.controllers.X96MaxPlusController;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;

public class HttpsWebServer extends NanoHTTPD {

    public HttpsWebServer(int port) {
        super(port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String request = session.getUri().substring(1);
        Log.i("TEOS CONTROL", "Request = " + request);

        // Pass the "params" query value on without its list brackets, e.g. /volume/set?params=40
        String params = "";
        if (session.getParameters() != null && session.getParameters().get("params") != null) {
            // With several values the list prints as "[40, 50]", so the command gets "?params=40,
            // 50".
            params = "?params=" + session.getParameters().get("params").toString().replace("[", "").replace("]", "");
        }

        byte[] response = ApiRequest.Process(request + params);
        // Send raw JSON
        ByteArrayInputStream stream = new ByteArrayInputStream(response);
        // Reboot specific models after a short delay
        if (request.equals("reboot")) {
            // Posted to the main looper with a 2000 ms delay, so serve returns its reply without
            // waiting for the reboot.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only the first matching branch runs, so a rooted device that is not a QBIC
                    // takes the Appc10Dsq path whatever its model.
                    if (DeviceModels.CurrentModel() == DeviceModels.SupportedModel.QBIC) {
                        QbicController.Reboot();
                    } else if (Appc10DsqController.isRoot()) {
                        Appc10DsqController.Reboot();
                    } else if (DeviceModels.CurrentModel() == DeviceModels.SupportedModel.AAVX96MAXPLUS) {
                        new X96MaxPlusController().reboot();
                    }
                }
            }, 2000);
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", stream, response.length);
    }
}
