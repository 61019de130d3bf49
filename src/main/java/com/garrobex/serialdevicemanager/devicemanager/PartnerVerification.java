/*
 * Stores a partner ID and key as strings; each setter turns null into an empty string and logs
 * through SdmHandler.gLogger, printing the ID but masking the key as asterisks.
 */
package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Partner ID and key handed in by the host app (SdmHandler.sePartnerID/sePartnerKey).
 */
public class PartnerVerification {
    String m_strPartnerID = "";
    String m_strPartnerKey = "";

    public PartnerVerification() {
    }

    public void setPartnerID(String strPartnerID) {
        m_strPartnerID = strPartnerID == null ? "" : strPartnerID;
        SdmHandler.gLogger.putt("PartnerVerification.setPartnerID: %s\n", m_strPartnerID);
    }

    public void setPartnerKey(String strPartnerKey) {
        m_strPartnerKey = strPartnerKey == null ? "" : strPartnerKey;
        SdmHandler.gLogger.putt("PartnerVerification.setPartnerKey: ***\n");
    }
}
