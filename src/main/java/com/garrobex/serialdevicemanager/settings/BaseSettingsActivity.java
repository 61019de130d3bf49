/*
 * Gives each settings screen a toolbar whose title is the activity's title, with a back arrow,
 * above a framework PreferenceFragment that the subclass supplies through
 * createPreferenceFragment(). Pressing the back arrow calls handleBack(), which just finishes;
 * subclasses can override it to set a result first.
 */
package com.garrobex.serialdevicemanager.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.serialdevicemanager.R;

/**
 * Base of the device manager's settings screens: a toolbar with a back arrow above the framework
 * PreferenceFragment the subclass creates. The toolbar's back arrow goes to handleBack().
 */
public abstract class BaseSettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain both a toolbar with id toolbar and a container with id content.
        setContentView(R.layout.preference_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The custom arrow is only the icon; its press still arrives as android.R.id.home in
        // onOptionsItemSelected.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);

        // The fragment is added only on a fresh start. On recreation the fragment manager restores
        // the old one, and adding another would stack a second fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content, createPreferenceFragment())
                    .commit();
        }
    }

    public abstract PreferenceFragment createPreferenceFragment();

    /**
     * Reached only from the toolbar arrow here; the system back key does not come through this
     * method unless a subclass routes it.
     */
    public void handleBack() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            handleBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
