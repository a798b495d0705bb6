/*
 * Enumerates the device model constants, UNKNOWN among them, as plain named values.
 */
package com.ixveza.teoscontrol.devices;

public enum SupportedDeviceModels {
    UNKNOWN,
    APPC10DSQ,
    TEPTX5,
    QBIC,
    PHILIPS,
    AAVX96MAXPLUS,
    X96MAXPLUSA100,
    TEPX96
}
