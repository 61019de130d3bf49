package com.welvavex.empower.uart.internal;

import com.welvavex.empower.uart.UartDeviceInfo;

oneway interface IAvailabilityCallback {
    void onDeviceAvailable(in UartDeviceInfo devInfo);
    void onDeviceRemoved(in UartDeviceInfo devInfo);
    void onDeviceUnavailable(in UartDeviceInfo devInfo);
}
