/*
 * Works out the hardware model from the Build fields and picks the controller class for it.
 * CurrentModel runs its checks in a fixed order with no else, so each later match overwrites an
 * earlier one: the last matching check wins, and UNKNOWN remains only when none match.
 * getController gives four models their own controllers and sends every other value, including
 * UNKNOWN, TEPTX5 and APPC10SLBR23, to the base CommonController.
 */
package com.ixveza.teoscontrol;

import android.os.Build;

import com.ixveza.teoscontrol.controllers.Appc10DsqController;
import com.ixveza.teoscontrol.controllers.CommonController;
import com.ixveza.teoscontrol.controllers.QbicController;
import com.ixveza.teoscontrol.controllers.QeedjiController;
import com.ixveza.teoscontrol.controllers.X96MaxPlusController;

public class DeviceModels {

    public enum SupportedModel {
        UNKNOWN,
        APPC10DSQ,
        TEPTX5,
        QBIC,
        PHILIPS,
        AAVX96MAXPLUS,
        X96MAXPLUSA100,
        TEPX96,
        QEEDJITAB10S,
        APPC10SLBR23;
    }

    /**
     * Order matters. A device that meets both the APPC10DSQ test and the APPC10SLBR23 test ends as
     * APPC10SLBR23, because that check runs later.
     */
    public static SupportedModel CurrentModel() {
        SupportedModel model = SupportedModel.UNKNOWN;

        if (Build.MODEL.toLowerCase().contains("appc-") || Build.MODEL.toLowerCase().contains("teos-book") || Build.MODEL.toLowerCase().contains("")) {
            model = SupportedModel.APPC10DSQ;
        }

        if (Build.MODEL.toLowerCase().contains("appc-") && Build.MODEL.toLowerCase().contains("")) {
            model = SupportedModel.APPC10SLBR23;
        }

        if (Build.MODEL.toLowerCase().contains("")) {
            model = SupportedModel.TEPTX5;
        }

        if (Build.BRAND.toLowerCase().contains("philips") && Build.MODEL.toLowerCase().equals("")) {
            model = SupportedModel.PHILIPS;
        }

        if (Build.BRAND.equalsIgnoreCase("") || Build.MANUFACTURER.equalsIgnoreCase("")) {
            model = SupportedModel.QBIC;
        }

        // Two consecutive checks both map to AAVX96MAXPLUS; whichever matches gives the same
        // result.
        if (Build.MODEL.toLowerCase().equals("")) {
            model = SupportedModel.AAVX96MAXPLUS;
        }

        if (Build.MODEL.toLowerCase().equals("")) {
            model = SupportedModel.AAVX96MAXPLUS;
        }

        if (Build.MODEL.toLowerCase().equals("")) {
            model = SupportedModel.X96MAXPLUSA100;
        }

        if (Build.MODEL.toLowerCase().equals("")) {
            model = SupportedModel.TEPX96;
        }

        if (Build.MODEL.toLowerCase().equals("")) {
            model = SupportedModel.QEEDJITAB10S;
        }

        return model;
    }

    /**
     * Builds a new controller on every call. ApiRequest.Process calls this once per request.
     */
    public static CommonController getController(DeviceModels.SupportedModel model) {
        switch (model) {
            case APPC10DSQ:
                return new Appc10DsqController();
            case QBIC:
                return new QbicController();
            case QEEDJITAB10S:
                return new QeedjiController();
            case AAVX96MAXPLUS:
                return new X96MaxPlusController();
            default:
                return new CommonController();
        }
    }

}
