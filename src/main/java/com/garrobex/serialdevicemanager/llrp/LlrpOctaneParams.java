/*
 * Holds an xArray or xSpan reader's placement (height, facility X and Y, orientation) and its
 * report timing, each with a default, and clone() gives a field-by-field copy; if cloning fails, a
 * default-valued object is returned.
 */
package com.garrobex.serialdevicemanager.llrp;

/**
 * Placement and report settings of an xArray (location) or xSpan (direction) reader.
 */
public class LlrpOctaneParams implements Cloneable {
    public int iHeightCm = 300;
    public int iFacilityXLocationCm = 0;
    public int iFacilityYLocationCm = 0;
    public int iOrientationDegrees = 0;
    public int iComputeWindowSeconds = 10;
    public int iTagAgeIntervalSeconds = 20;
    public int iUpdateIntervalSeconds = 5;

    public LlrpOctaneParams()
    {
    }

    @Override
    public LlrpOctaneParams clone()
    {
        try {
            return (LlrpOctaneParams) super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            return new LlrpOctaneParams();
        }
    }
}
