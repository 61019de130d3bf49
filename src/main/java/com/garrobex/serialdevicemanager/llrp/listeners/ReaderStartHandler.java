/*
 * Only logs the start, tagged with reader.h(); no event is sent to the handler, so SioLLRP is not
 * told of it.
 */
package com.garrobex.serialdevicemanager.llrp.listeners;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

/**
 * Logs the reader start.
 */
public class ReaderStartHandler implements a.b.a.ReaderStartListener {
    @Override
    public void onReaderStart(a.b.a.u0 reader) {
        SdmHandler.gLogger.putt("ReaderStartHandler[%s]: reader started\n", reader.h());
    }
}
