package com.welvavex.empower.internal;

import com.welvavex.empower.ScioConfiguration;

oneway interface IScioConfigurationListener {
    void configurationRegistered(in ScioConfiguration config);
    void configurationDeregistered(in ScioConfiguration config);
}
