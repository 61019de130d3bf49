package com.welvavex.empower.internal;

import com.welvavex.empower.ModuleStatus;
import com.welvavex.empower.internal.HashMapWrapper;

oneway interface IModuleListener {
    void propertiesChanged(int bayIndex, in HashMapWrapper properties);
    void statusChanged(int bayIndex, in ModuleStatus status);
}
