/*
 * Builds each settings screen by inflating a layout, making its toolbar the action bar with a
 * back-arrow home indicator, and placing the subclass's preference fragment in the content
 * container. A tap on that arrow arrives as the home menu item and goes to the subclass's
 * onToolbarHomePressed, while other items fall through to the superclass.
 */
package com.garrobex.iscanbrowser.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.iscanbrowser.R;

/**
 * Base of the settings screens: a toolbar with a back arrow above the framework
 * PreferenceFragment that the subclass returns from getPreferenceFragment().
 */
public abstract class BasePreferenceActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_activity);

        // The toolbar and R.id.content are found only in the layout set on the line above, so
        // setContentView must run first.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so these calls
        // depend on that order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        // Runs on every onCreate, including recreation, so a new fragment from the subclass
        // replaces whatever sits in the container.
        getFragmentManager().beginTransaction()
                .replace(R.id.content, getPreferenceFragment())
                .commit();
    }

    public abstract PreferenceFragment getPreferenceFragment();

    public abstract void onToolbarHomePressed();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onToolbarHomePressed();
            // Returning true marks the event consumed.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
