package com.garrobex.serialdevicemanager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the small SDM helper windows (wizards shown as dialogs over the settings screens).
 */
public class BaseSdmActivity extends AppCompatActivity {
}
