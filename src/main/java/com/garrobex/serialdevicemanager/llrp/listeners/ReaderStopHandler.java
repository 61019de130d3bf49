/*
 * Only logs the stop, tagged with reader.h(); no event goes to the handler, so SioLLRP is not
 * told.
 */
package com.garrobex.serialdevicemanager.llrp.listeners;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

/**
 * Logs the reader stop.
 */
public class ReaderStopHandler implements a.b.a.ReaderStopListener {
    @Override
    public void onReaderStop(a.b.a.u0 reader) {
        SdmHandler.gLogger.putt("ReaderStopHandler[%s]: reader stopped\n", reader.h());
    }
}
