package com.garrobex.serialdevicemanager;

/**
 * The pending EPC write on a built-in reader: the tag to be rewritten (targetTag, its EPC bytes),
 * whether writing is switched on, and the new EPC last asked for. DeviceHandler writes the next
 * built-in scan to targetTag while writeEnabled is set.
 */
public class EpcWriteState {
    public static byte[] targetTag = null;
    public static boolean writeEnabled = false;
    public static String newEpc = null;

    public static void setNewEpc(String epc) {
        newEpc = epc;
    }
}
