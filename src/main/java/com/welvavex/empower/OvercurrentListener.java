package com.welvavex.empower;

/**
 * Told when the global overcurrent state of the module bays changes.
 */
public interface OvercurrentListener {
    void globalOcChanged(boolean overcurrent);
}
