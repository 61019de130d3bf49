package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Number of DX1 user data pages (pref_user_data_pages), 1 to 17.
 */
public class PagesSeekBarPreference extends SdmSeekBarPreference {

    public PagesSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 1, 17);
    }
}
