/*
 * Selects the path in OctaneReaderHelper: LLRP through LlrpClient, XARRAY or XSPAN through the
 * reader object.
 */
package com.garrobex.serialdevicemanager.llrp;

public enum ReaderType {
    LLRP,
    XARRAY,
    XSPAN
}
