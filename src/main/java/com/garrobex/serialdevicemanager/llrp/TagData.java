package com.garrobex.serialdevicemanager.llrp;

/**
 * One tag read of an LLRP reader: the reader address, the EPC (hex text), extra data, the antenna
 * the reader reported and the peak RSSI in dBm. toString() gives the EPC, the key a SearchableList
 * looks the tag up by.
 */
public class TagData {
    public String address;
    public String epc_data;
    public String extra_data;
    public int antenna;
    public int rssi;

    public TagData(String readerAddr, String epc, String extra, int antenna, int rssi)
    {
        this.address = readerAddr;
        this.epc_data = epc;
        this.extra_data = extra;
        this.antenna = antenna;
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return epc_data;
    }
}
