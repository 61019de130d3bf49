package com.garrobex.serialdevicemanager.llrp;

/**
 * Status text of one LLRP reader, sent as the obj of a reader status message.
 */
public class TagContext {
    public String address;
    public String message;

    public TagContext(String address, String message)
    {
        this.address = address;
        this.message = message;
    }

    @Override
    public String toString() {
        return String.format("%s: %s", address, message);
    }
}
