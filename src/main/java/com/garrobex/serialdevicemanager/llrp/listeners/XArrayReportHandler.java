package com.garrobex.serialdevicemanager.llrp.listeners;

import com.garrobex.serialdevicemanager.SioLLRP;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

/**
 * Keeps the last location an xArray gives for each tag in SioLLRP's location list.
 */
public class XArrayReportHandler implements a.b.a.LocationReportListener {
    @Override
    public void onLocationReported(a.b.a.u0 reader, a.b.a.LocationReport report) {
        SdmHandler.gLogger.putt("XArrayReportHandler[%s]: %s x=%d y=%d\n", reader.h(), report.getEpc(),
                report.getLocationXCm(), report.getLocationYCm());
        SioLLRP.getInstance().addLocation(reader.h(), report.getEpc(), report.getLocationXCm(), report.getLocationYCm());
    }
}
