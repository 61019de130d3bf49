package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.view.KeyEvent;

/**
 * Settings of one built-in reader (filled by SdmHandler.updateBuiltInSettings from the
 * "pref_buildin_*" preferences).
 */
public class BuiltInScannerSettings {
    public int builtin_type = 0;
    public int reader_power = 15;
    public int triggerScanKeyCode = 0;
    public boolean constant_read_mode = false;
    public String region = "FCC";
    public String temperature = "";
    public String firmware = "";

    public BuiltInScannerSettings(Context context) {
    }

    /**
     * Key names as in R.array.trigger_scan_key_arr_sdm ("KEYCODE_F1", or a plain number) to a
     * KeyEvent code; 0 when the name is unknown.
     */
    public static int StringKeyToIntKey(Context context, String strKey) {
        if (strKey == null || strKey.length() == 0)
            return 0;
        int iKey = KeyEvent.keyCodeFromString(strKey.trim());
        return iKey == KeyEvent.KEYCODE_UNKNOWN ? 0 : iKey;
    }

    public static String IntKeyToStringKey(Context context, int iKey) {
        return KeyEvent.keyCodeToString(iKey);
    }

    @Override
    public String toString() {
        return String.format("type:%d power:%d region:%s triggerKey:%d constantRead:%B temperature:%s firmware:%s",
                builtin_type, reader_power, region, triggerScanKeyCode, constant_read_mode, temperature, firmware);
    }
}
