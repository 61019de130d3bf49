/*
 * Hosts the autofill settings screen: hands a new AutofillPreferenceFragment to the base activity,
 * keeps it in a field, and closes the activity when the toolbar home button is pressed.
 */
package com.garrobex.iscanbrowser.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class AutofillPreferenceActivity extends BasePreferenceActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    AutofillPreferenceFragment loggingFragment;

    @Override
    public PreferenceFragment getPreferenceFragment() {
        loggingFragment = new AutofillPreferenceFragment();
        return loggingFragment;
    }


    @Override
    public void onToolbarHomePressed() {
        finish();
    }

}
