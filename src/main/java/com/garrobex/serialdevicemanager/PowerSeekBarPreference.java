package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Reader power (pref_reader_power). DeviceSettingsFragment sets the range per scanner type; some
 * types show power in percent of a base value.
 */
public class PowerSeekBarPreference extends SdmSeekBarPreference {

    boolean bPercent = false;
    int iPercentBase = 0;

    public PowerSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 19);
    }

    public void setScannerType(boolean percent, int base) {
        bPercent = percent;
        iPercentBase = base;
    }

    public void setmMinValue(int value) {
        mMinValue = value;
    }

    public void setmMaxValue(int value) {
        mMaxValue = value;
    }
}
