package com.garrobex.serialdevicemanager.llrp.listeners;

import com.garrobex.serialdevicemanager.llrp.LLRPhelper;

/**
 * Reports a report buffer overflow as an LLRP error message.
 */
public class BufferOverflowHandler implements a.b.a.BufferOverflowListener {
    @Override
    public void onBufferOverflow(a.b.a.u0 reader) {
        LLRPhelper.SendMessLLRPstr(reader.h(), 12, 0, "Report buffer overflow");
    }
}
