/*
 * A seek bar preference for the packet-by-timer mode that uses the shared dialog with a range of 0
 * to 100.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Packet-by-timer mode (pref_packet_by_timer_mode), 0 = off.
 */
public class PacketByTimerSeekBarPreference extends SdmSeekBarPreference {

    public PacketByTimerSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 100);
    }
}
