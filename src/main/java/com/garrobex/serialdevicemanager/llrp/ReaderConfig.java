/*
 * Holds one reader's address, connection type, parameters, per-antenna RSSI thresholds and
 * per-antenna enable flags. All fields are public, and OctaneReaderHelper changes them in place.
 */
package com.garrobex.serialdevicemanager.llrp;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

public class ReaderConfig implements  Cloneable{
    public String address;
    public ReaderType type;
    public LlrpOctaneParams params;
    public int [] thresholds;
    public boolean [] antennaEnabled;

    public ReaderConfig (String com, ReaderType readerType)
    {
        address = com;
        type = readerType;
        // 32 slots, slot i for antenna i+1. The helper's setters accept only antennas 1..31, so
        // slot 31 keeps its default.
        thresholds = new int[32];
        antennaEnabled = new boolean[32];
        for(int i = 0;i<32;i++) {
            // Each antenna starts enabled with a threshold of -100.
            thresholds[i] = -100;
            antennaEnabled[i] = true;

        }
        params = new LlrpOctaneParams();
    }

    @Override
    public String toString() {
        return address;
    }

    /**
     * Makes a shallow copy with its own clone of params. The thresholds and antennaEnabled arrays
     * stay shared with the original, so an antenna change made through either object shows in
     * both. Returns null if cloning fails.
     */
    @Override
    public ReaderConfig clone()
    {
        ReaderConfig res = null;
        try {
            res = (ReaderConfig) super.clone();
            res.params= params.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            SdmHandler.gLogger.putt("LLRPReader:create:LlrpParams== null!\n");
        }
        return res;
    }
}
