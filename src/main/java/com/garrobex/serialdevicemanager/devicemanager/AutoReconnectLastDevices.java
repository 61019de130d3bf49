/*
 * Schedules one reconnect of the last connected device on the main thread after a delay; the
 * attempt's result is only logged.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * "Scan and connect last device": after the given delay the device manager reconnects the last
 * connected device (SdmHandler.reconnectLastConnected without a dialog).
 */
public class AutoReconnectLastDevices {

    Context mContext;
    /**
     * Bound to the main looper, so the attempt runs on the main thread whichever thread schedules
     * it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    final Runnable mSearch = new Runnable() {
        @Override
        public void run() {
            int iRes = SdmSingleton.getInstance().reconnectLastConnected(false, null);
            SdmHandler.gLogger.putt("AutoReconnectLastDevices: reconnectLastConnected %d %s\n", iRes, SdmError.getErrorString(iRes));
        }
    };

    public AutoReconnectLastDevices(Context context) {
        mContext = context;
    }

    public void startSearchingLastDevices(int iDelayMs) {
        SdmHandler.gLogger.putt("AutoReconnectLastDevices.startSearchingLastDevices: %d ms\n", iDelayMs);
        // Removing a pending run first means a second call restarts the delay instead of adding a
        // run: 5000 then 1000 gives one attempt 1000 ms after the second call.
        mHandler.removeCallbacks(mSearch);
        mHandler.postDelayed(mSearch, iDelayMs);
    }

    public void stopSearchingLastDevices() {
        mHandler.removeCallbacks(mSearch);
    }
}
