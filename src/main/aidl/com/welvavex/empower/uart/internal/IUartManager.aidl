package com.welvavex.empower.uart.internal;

import com.welvavex.empower.uart.UartDeviceInfo;
import com.welvavex.empower.uart.internal.IAvailabilityCallback;
import com.welvavex.empower.uart.internal.IUartDevice;

/** The UART manager service: UART devices of the module bays. */
interface IUartManager {
    UartDeviceInfo[] getDeviceInfoList();
    int getVersion();
    boolean isDeviceAvailable(in UartDeviceInfo devInfo);
    IUartDevice openDevice(in UartDeviceInfo devInfo, int baudRate, String dataBits, String parity,
            String stopBits, String flowControl, int flowValue1, int flowValue2, IBinder clientToken);
    void registerAvailabilityCallback(IAvailabilityCallback callback);
    void unregisterAvailabilityCallback(IAvailabilityCallback callback);
}
