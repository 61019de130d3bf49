package com.welvavex.empower.uart.internal;

oneway interface IUartEventListener {
    void onBytesAvailable(int count);
    void onLineStatusChanged(int lineStatus);
    void onModemStatusChanged(int modemStatus);
}
