package com.garrobex.serialdevicemanager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the device manager screens. They set their own toolbar with setSupportActionBar, so
 * they run with a theme without a window action bar (AppTheme.NoActionBar in the manifest).
 */
public class BaseActivity extends AppCompatActivity {
}
