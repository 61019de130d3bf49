package com.welvavex.empower;

import java.util.HashMap;

/**
 * Told about property and status changes of the module in a bay.
 */
public interface ModuleListener {
    void propertiesChanged(int bayIndex, HashMap<String, String> properties);

    void statusChanged(int bayIndex, ModuleStatus status);
}
