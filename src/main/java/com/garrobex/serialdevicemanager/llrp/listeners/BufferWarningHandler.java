package com.garrobex.serialdevicemanager.llrp.listeners;

import com.garrobex.serialdevicemanager.llrp.LLRPhelper;

/**
 * Reports a filling report buffer as an LLRP error message.
 */
public class BufferWarningHandler implements a.b.a.BufferWarningListener {
    @Override
    public void onBufferWarning(a.b.a.u0 reader, int percentFull) {
        LLRPhelper.SendMessLLRPstr(reader.h(), 12, 0, String.format("Report buffer %d%% full", percentFull));
    }
}
