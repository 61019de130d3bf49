package com.welvavex.empower.uart.internal;

import com.welvavex.empower.uart.UartDeviceInfo;
import com.welvavex.empower.uart.internal.IUartEventListener;

/** One opened UART device. */
interface IUartDevice {
    boolean setDtr(boolean on);
    boolean setRts(boolean on);
    boolean setBreak(boolean on);
    void close();
    UartDeviceInfo getInfo();
    int getLineStatus();
    int getModemStatus();
    void setEventListener(IUartEventListener listener, int mask);
    boolean setChars(int eventChar, boolean eventCharEnabled, int errorChar, boolean errorCharEnabled);
    boolean setDataCharacteristics(String dataBits, String parity, String stopBits);
    boolean setFlowControl(String flowControl, int flowValue1, int flowValue2);
    boolean setBaudRate(int baudRate);
    int bytesAvailable();
    boolean purge(String purgeType);
    int read(out byte[] buffer, int offset, int length);
    int write(in byte[] buffer, int length, boolean cookies);
}
