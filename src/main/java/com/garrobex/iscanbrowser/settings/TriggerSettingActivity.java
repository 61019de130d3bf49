/*
 * A settings screen whose content is a TriggerSettingFragment, with a floating action button that
 * asks that fragment to add a custom key code. Back presses and the toolbar home button go to a
 * registered OnBackPressedListener when one is set; otherwise the activity finishes.
 */
package com.garrobex.iscanbrowser.settings;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garrobex.iscanbrowser.R;

public class TriggerSettingActivity extends  BasePreferenceActivity {
    /**
     * Set by getPreferenceFragment; the button handler calls into whichever instance that method
     * created last.
     */
    TriggerSettingFragment triggerFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preference_activity_with_fab);

        //Floating Action Button  setup
        FloatingActionButton fab = (FloatingActionButton) this.findViewById(R.id.floatingActionButton);
        // The listener only runs after onCreate, by which point getPreferenceFragment below has
        // set triggerFragment.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerFragment.showGetCustomKeyCode();
            }
        });

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Each call to getPreferenceFragment creates a new fragment and overwrites
        // triggerFragment, so the button targets the fragment committed here.
        fragmentTransaction.replace(R.id.content, getPreferenceFragment());
        fragmentTransaction.commit();

         Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); // Setting toolbar as the ActionBar with setSupportActionBar() call

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back); // custom back arrow icon
    }

    protected OnBackPressedListener onBackPressedListener;

    public interface OnBackPressedListener {
        void doBack();
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }


    @Override
    public PreferenceFragment getPreferenceFragment() {
        triggerFragment = new TriggerSettingFragment();
        return triggerFragment;
    }

    @Override
    public void onToolbarHomePressed() {
        // Without a listener, the home button closes the activity directly instead of going
        // through the default back handling.
        if (onBackPressedListener != null)
            onBackPressedListener.doBack();
        else
            finish();
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedListener != null)
            onBackPressedListener.doBack();
        else
            super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Drops the listener so the activity no longer holds a reference to it after destruction.
        onBackPressedListener = null;
        super.onDestroy();
    }
}
