/*
 * Settings screen showing a TriggerSettingsFragment, whose back handling a registered BackListener
 * can take over. handleBack and the back key both call the listener when one is set; otherwise
 * handleBack finishes and the back key keeps its default behaviour. onDestroy drops the listener.
 */
package com.garrobex.serialdevicemanager.settings;

import android.preference.PreferenceFragment;

public class TriggerSettingsActivitySDM extends BaseSettingsActivity {

    public interface BackListener {
        void onBack();
    }

    protected BackListener backListener;

    public void setBackListener(BackListener listener) {
        backListener = listener;
    }

    @Override
    public void handleBack() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        backListener = null;
        super.onDestroy();
    }

    @Override
    public PreferenceFragment createPreferenceFragment() {
        return new TriggerSettingsFragment();
    }

}
