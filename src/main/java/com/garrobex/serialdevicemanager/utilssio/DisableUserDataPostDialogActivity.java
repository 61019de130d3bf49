package com.garrobex.serialdevicemanager.utilssio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrobex.scanners.Constants;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

/**
 * Asks (extra "dialog_message") whether user-data posting of the scanner (extra "address")
 * is to be turned off; Yes sets its user-data posting format to off.
 */
public class DisableUserDataPostDialogActivity extends Activity {

    AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String address = getIntent().getStringExtra("address");
        mDialog = new AlertDialog.Builder(this)
                .setMessage(getIntent().getStringExtra("dialog_message"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SdmHandler sdmHandler = SdmSingleton.getInstance();
                        ScannerParams params = sdmHandler.getScannerSettings(address);
                        if (params != null) {
                            params.userdata_posting_format = Constants.USER_DATA_POSTING_FORMAT_LIST[0];
                            sdmHandler.setScannerSettings(address, params);
                        }
                        SdmHandler.gLogger.putt("DisableUserDataPostDialogActivity[%s]: user data post off\n", address);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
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
