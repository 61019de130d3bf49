package com.garrobex.serialdevicemanager.devicemanager;

import java.util.Comparator;

/**
 * Discovery list order: devices found in this discovery first, then the stronger signal, then
 * the latest discovered.
 */
public class DiscoveringComparator implements Comparator<SioDevice> {
    @Override
    public int compare(SioDevice a, SioDevice b) {
        boolean bA = a.getNumFound() > 0;
        boolean bB = b.getNumFound() > 0;
        if (bA != bB)
            return bA ? -1 : 1;
        int iRssi = Integer.compare(b.getRSSI(), a.getRSSI());
        if (iRssi != 0)
            return iRssi;
        return Long.compare(b.m_lDiscoverTime, a.m_lDiscoverTime);
    }
}
