package com.welvavex.empower;

/**
 * Told when a SCIO configuration of a claimed module is registered or deregistered.
 */
public interface ScioConfigurationListener {
    void configurationRegistered(ScioConfiguration config);

    void configurationDeregistered(ScioConfiguration config);
}
