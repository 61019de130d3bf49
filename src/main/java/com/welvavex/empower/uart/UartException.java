package com.welvavex.empower.uart;

/**
 * Thrown by the UART API when the service is unreachable or a call fails.
 */
public class UartException extends Exception {
    public UartException(String message) {
        super(message);
    }

    public UartException(String message, Throwable cause) {
        super(message, cause);
    }
}
