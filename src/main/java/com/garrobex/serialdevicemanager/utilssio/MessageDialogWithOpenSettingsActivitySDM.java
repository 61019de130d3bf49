package com.garrobex.serialdevicemanager.utilssio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

/**
 * Shows a scanner's message (extra "dialog_message") with a button that opens the settings of
 * that scanner (extra "Address").
 */
public class MessageDialogWithOpenSettingsActivitySDM extends Activity {

    AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String address = getIntent().getStringExtra("Address");
        mDialog = new AlertDialog.Builder(this)
                .setMessage(getIntent().getStringExtra("dialog_message"))
                .setCancelable(false)
                .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SdmSingleton.getInstance().showScannerSettings(address);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        super.onDestroy();
    }
}
