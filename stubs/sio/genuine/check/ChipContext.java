/*
 * Stand-in for the native licence engine (library "tool-checker") behind
 * sio.genuine.check.ChipContext, which can't be had. It holds no keys and makes none: every
 * registration key is refused (level 0) and no scanner is reported genuine, so the device
 * manager runs as for an unregistered user.
 */
package sio.genuine.check;

import com.garrobex.loggerlib.Logger;

public class ChipContext {

    Logger mLogger;

    public ChipContext(Logger logger) {
        mLogger = logger;
    }

    /**
     * Registration level of the key for this device ID: always 0 (not registered).
     */
    public int verifyKey(String deviceId, String key) {
        return 0;
    }

    /**
     * Whether the scanner is a genuine one: never.
     */
    public boolean checkGenuine(String address, String name, int deviceType, String secureToken) {
        return false;
    }

    public void configure(int alwaysGenuine, int compilationType, int subType, int kindOfLibInApp, int softKernel) {
        if (mLogger != null)
            mLogger.putt("ChipContext.configure: %d %d %d %d %d\n", alwaysGenuine, compilationType, subType, kindOfLibInApp, softKernel);
    }
}
