package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stream monitor time in steps of 5 seconds (pref_stream_monitor_time), 0 = disabled.
 */
public class StreamMonitorSeekBarPreference extends SdmSeekBarPreference {

    public StreamMonitorSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 60);
    }
}
