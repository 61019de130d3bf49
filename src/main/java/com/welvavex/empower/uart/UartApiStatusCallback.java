package com.welvavex.empower.uart;

/**
 * Told when the UartManager instance acquired by acquireInstance() is connected to the UART
 * manager service, and when it loses that connection.
 */
public interface UartApiStatusCallback {
    void onUartApiConnected(UartManager uartManager);

    void onUartApiDisconnected();
}
