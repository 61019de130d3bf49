package com.garrobex.serialdevicemanager.llrp.listeners;

import com.garrobex.serialdevicemanager.llrp.LLRPhelper;

/**
 * Reports antennas being connected or disconnected as reader status text.
 */
public class AntennaChangeHandler implements a.b.a.AntennaChangeListener {
    @Override
    public void onAntennaChanged(a.b.a.u0 reader, int antennaPort, boolean connected) {
        LLRPhelper.SendMessLLRPstr(reader.h(), 5, 0,
                String.format("Antenna %d %s", antennaPort, connected ? "connected" : "disconnected"));
    }
}
