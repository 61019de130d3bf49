package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * CSN bit count for NF4 (pref_id_bit_count), 0 = off.
 */
public class IDBitSeekBarPreference extends SdmSeekBarPreference {

    public IDBitSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 128);
    }
}
