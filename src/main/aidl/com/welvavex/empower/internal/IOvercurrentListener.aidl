package com.welvavex.empower.internal;

oneway interface IOvercurrentListener {
    void globalOcChanged(boolean overcurrent);
}
