/*
 * Maps an integer result code to a fixed English message through a switch.
 */
package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Texts for the result codes the SdmHandler API returns.
 */
public class SdmError {

    public static String getErrorString(int iError) {
        switch (iError) {
            // -1 is the only negative code with its own text.
            case -1: return "Initialisation arguments are null";
            case 0:  return "Success";
            case 1:  return "Operation refused or not supported";
            case 4:  return "Device unknown or not connected";
            case 21: return "Device is not in the device list";
            case 22: return "Bluetooth is turned off";
            case 23: return "Device manager is not initialised";
            case 25: return "Feature is not supported by the device";
            case 26: return "No last connected device";
            case 27: return "Device setup is not finished";
            case 28: return "Bad data format";
            case 29: return "Device manager UI is disabled";
            case 30: return "No context";
            case 31: return "Bad arguments";
            case 32: return "Location service is turned off";
            // The codes are sparse, so any value not listed falls through to here:
            // getErrorString(24) returns "Unknown error 24", and -5 gives "Unknown error -5".
            default: return String.format("Unknown error %d", iError);
        }
    }
}
