package com.welvavex.empower.uart;

/**
 * Events of an opened UART device (UartDevice.setEventListener).
 */
public interface UartEventListener {
    void onBytesAvailable(int count);

    void onLineStatusChanged(int lineStatus);

    void onModemStatusChanged(int modemStatus);
}
