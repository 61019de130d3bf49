package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Watch dog timer of the reader (pref_watch_dog_timer), 0 = off.
 */
public class WatchDogTimerSeekBarPreference extends SdmSeekBarPreference {

    public WatchDogTimerSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 60);
    }
}
