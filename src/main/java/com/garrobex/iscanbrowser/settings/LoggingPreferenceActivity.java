/*
 * Hosts the logging settings screen: gives the base activity a new LoggingPreferenceFragment,
 * keeps it in a field, and finishes the activity when toolbar home is pressed.
 */
package com.garrobex.iscanbrowser.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class LoggingPreferenceActivity extends BasePreferenceActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    LoggingPreferenceFragment loggingFragment;

    @Override
    public PreferenceFragment getPreferenceFragment() {
        loggingFragment = new LoggingPreferenceFragment();
        return loggingFragment;
    }


    @Override
    public void onToolbarHomePressed() {
        finish();
    }

}
