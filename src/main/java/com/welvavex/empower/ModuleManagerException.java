package com.welvavex.empower;

/**
 * Thrown by the ModuleManager API when the service is unreachable or a call fails.
 */
public class ModuleManagerException extends Exception {
    public ModuleManagerException(String message) {
        super(message);
    }

    public ModuleManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
