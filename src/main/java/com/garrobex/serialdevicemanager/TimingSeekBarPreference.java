package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * RFID scanning and interval time (pref_scanning_time, pref_interval_time).
 */
public class TimingSeekBarPreference extends SdmSeekBarPreference {

    public TimingSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 100);
    }
}
