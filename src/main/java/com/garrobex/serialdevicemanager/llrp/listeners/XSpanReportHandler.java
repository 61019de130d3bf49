package com.garrobex.serialdevicemanager.llrp.listeners;

import com.garrobex.serialdevicemanager.llrp.LLRPhelper;

/**
 * Reports the sector an xSpan sees a tag in as reader status text.
 */
public class XSpanReportHandler implements a.b.a.DirectionReportListener {
    @Override
    public void onDirectionReported(a.b.a.u0 reader, a.b.a.DirectionReport report) {
        LLRPhelper.SendMessLLRPstr(reader.h(), 5, 0,
                String.format("Tag %s in sector %d", report.getEpc(), report.getLastReadSector()));
    }
}
