package com.welvavex.empower.internal;

oneway interface IScioLevelListener {
    void levelChanged(int channel, boolean level);
}
