package com.garrobex.serialdevicemanager.nf4credentialsprofile;

/**
 * One credential (tag) type of the NF4 reader's search list: its type name ("LFTAG_EM4102",
 * "HFTAG_MIFARE" ...) and whether the reader searches for it (value 1) or not (0).
 */
public class Nf4CredTypeBaseFormat {
    private final String type;
    private int value;

    public Nf4CredTypeBaseFormat(String type, int value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
