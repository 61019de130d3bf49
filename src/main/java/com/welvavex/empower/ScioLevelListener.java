package com.welvavex.empower;

/**
 * Told when the level of a SCIO host pin channel changes.
 */
public interface ScioLevelListener {
    void levelChanged(int channel, boolean level);
}
