/*
 * Turns each tag report into TagData entries, one per tag in report order, logs how many there
 * are, and passes the list on. LLRPhelper drops an empty list, so a report with no tags only logs.
 */
package com.garrobex.serialdevicemanager.llrp.listeners;

import com.garrobex.serialdevicemanager.llrp.TagData;

import java.util.ArrayList;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.llrp.LLRPhelper;

/**
 * Hands each tag report of an xArray/xSpan to SioLLRP as a tag list.
 */
public class TagReportHandler implements a.b.a.TagReportListener {
    @Override
    public void onTagReported(a.b.a.u0 reader, a.b.a.TagReport report) {
        ArrayList<TagData> tags = new ArrayList<TagData>();
        for (a.b.a.Tag tag : report.getTags()) {
            // Extra data stays empty; the peak RSSI is rounded to a whole dBm, e.g. -54.5 gives
            // -54 and -54.6 gives -55.
            tags.add(new TagData(reader.h(), tag.getEpc(), "", tag.getAntennaPortNumber(),
                    (int) Math.round(tag.getPeakRssiInDbm())));
        }
        SdmHandler.gLogger.putt("TagReportHandler[%s]: %d tags\n", reader.h(), tags.size());
        LLRPhelper.SendTagList(reader.h(), tags);
    }
}
