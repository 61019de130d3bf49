/*
 * Top-level settings activity. It supplies a new MainPreferenceFragment and lets a registered
 * listener take over both the toolbar home button and the system back button. With no listener,
 * home finishes the activity and back keeps its default behaviour.
 */
package com.garrobex.iscanbrowser.settings;

import android.preference.PreferenceFragment;

/**
 * Main PreferenceActivity.
 */
public class MainPreferenceActivity extends BasePreferenceActivity {

    /**
     * OnBackPressedListener who can handle button back callback.
     */
    protected OnBackPressedListener onBackPressedListener;

    /**
     * Sets the OnBackPressedListener
     */
    public void setOnBackPressedListener(OnBackPressedListener listener) {
        this.onBackPressedListener = listener;
    }

    /**
     * Returns the corresponding MainPreferenceFragment.
     */
    @Override
    public PreferenceFragment getPreferenceFragment() {
        return new MainPreferenceFragment();
    }

    @Override
    public void onToolbarHomePressed() {
        // A registered listener replaces finishing entirely, so the listener alone decides whether
        // the screen closes.
        if (onBackPressedListener != null) {
            onBackPressedListener.doBack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedListener != null) {
            onBackPressedListener.doBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Remove listener
        onBackPressedListener = null;
        // Clearing the field before super.onDestroy drops the activity's reference to the
        // listener.
        super.onDestroy();
    }

    /**
     * OnBackpressedListener who could handle back callback.
     */
    public interface OnBackPressedListener {
        void doBack();
    }
}
