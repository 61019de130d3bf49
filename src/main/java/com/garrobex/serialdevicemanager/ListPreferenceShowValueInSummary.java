/*
 * A list preference that shows its selected entry, or the raw value, as its summary whenever no
 * summary was set explicitly.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * ListPreference whose summary shows the selected entry, unless a screen sets its own summary.
 */
public class ListPreferenceShowValueInSummary extends ListPreference {

    /**
     * Last summary passed to setSummary; null means none, so passing null switches back to showing
     * the entry.
     */
    private CharSequence m_summary;

    public ListPreferenceShowValueInSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreferenceShowValueInSummary(Context context) {
        super(context);
    }

    @Override
    public void setSummary(CharSequence summary) {
        m_summary = summary;
        super.setSummary(summary);
    }

    @Override
    public CharSequence getSummary() {
        if (m_summary != null) {
            return m_summary;
        }
        // With entries "Low","High" and values "0","1", value "1" shows "High"; a value not among
        // the entry values shows the value itself.
        CharSequence entry = getEntry();
        return entry != null ? entry : getValue();
    }
}
