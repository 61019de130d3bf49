/*
 * Writes one log line per keepalive with the reader's h() value; nothing goes to the handler, so
 * SioLLRP never sees keepalives.
 */
package com.garrobex.serialdevicemanager.llrp.listeners;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

/**
 * Logs the reader keepalives.
 */
public class KeepaliveHandler implements a.b.a.KeepaliveListener {
    @Override
    public void onKeepalive(a.b.a.u0 reader) {
        SdmHandler.gLogger.putt("KeepaliveHandler[%s]\n", reader.h());
    }
}
