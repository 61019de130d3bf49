package com.garrobex.serialdevicemanager.devicemanager;

import java.util.Comparator;

/**
 * Device manager list order: connected devices first, then the latest connected, then by name.
 */
public class ConnectionComparator implements Comparator<SioDevice> {
    @Override
    public int compare(SioDevice a, SioDevice b) {
        boolean bA = a.getDeviceState() == 3;
        boolean bB = b.getDeviceState() == 3;
        if (bA != bB)
            return bA ? -1 : 1;
        int iTime = Long.compare(b.getConnectTime(), a.getConnectTime());
        if (iTime != 0)
            return iTime;
        return a.getDeviceName().compareToIgnoreCase(b.getDeviceName());
    }
}
