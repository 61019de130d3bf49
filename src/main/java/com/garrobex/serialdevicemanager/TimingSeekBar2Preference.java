package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * BLE block delay in tens of milliseconds (pref_delay_ble_block).
 */
public class TimingSeekBar2Preference extends SdmSeekBarPreference {

    public TimingSeekBar2Preference(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 100);
    }
}
