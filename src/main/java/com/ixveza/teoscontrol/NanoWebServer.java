/*
 * Serves each HTTP request by turning the URI path, without its leading slash, and an optional
 * "params" query value into one request string for ApiRequest.Process. The returned bytes go back
 * as a JSON body with a permissive CORS header. A "reboot" request also posts a model-specific
 * reboot to the main thread, to run two seconds after serve has built its response.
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

public class NanoWebServer extends NanoHTTPD {

    public NanoWebServer(int port) {
        super(port);
    }

    @Override
    public Response serve(IHTTPSession session)
    {
        String request = session.getUri().substring(1);
        String params = "";

        Log.i("TEOS CONTROL", "Request = " + request);

        if (session.getParameters() != null && session.getParameters().get("params") != null)
        {
            // getParameters maps each name to a list, so String.valueOf gives "[x]" for ?params=x;
            // stripping the brackets yields "?params=x", and two values become "a, b".
            params = "?params=" + String.valueOf(session.getParameters().get("params")).replace("[", "").replace("]", "");
        }

        byte[] res = ApiRequest.Process(request + params);

        ByteArrayInputStream bais = new ByteArrayInputStream(res);

        if (request.equals("reboot")) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // QBIC is checked first, then root on the Appc10Dsq controller, then the X96 Max
                // Plus model; if none match, the request is answered but nothing reboots.
                if (DeviceModels.CurrentModel() == DeviceModels.SupportedModel.QBIC)
                    QbicController.Reboot();
                else if (Appc10DsqController.isRoot())
                    Appc10DsqController.Reboot();
                else if (DeviceModels.CurrentModel() == DeviceModels.SupportedModel.AAVX96MAXPLUS)
                    new X96MaxPlusController().reboot();
            }, 2000);
        }

        Response r = newFixedLengthResponse(Response.Status.OK, "application/json", bais, res.length);
        r.addHeader("Access-Control-Allow-Origin", "*");
        return r;
    }

}
