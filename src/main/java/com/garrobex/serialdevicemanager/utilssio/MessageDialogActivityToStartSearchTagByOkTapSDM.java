package com.garrobex.serialdevicemanager.utilssio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;

/**
 * Shows a scanner's message (extra "dialog_message"); OK starts the tag search on the scanner
 * (extra "address") with a scan command.
 */
public class MessageDialogActivityToStartSearchTagByOkTapSDM extends Activity {

    AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String address = getIntent().getStringExtra("address");
        mDialog = new AlertDialog.Builder(this)
                .setMessage(getIntent().getStringExtra("dialog_message"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int iRes = SdmSingleton.getInstance().sendScanCommand(address);
                        SdmHandler.gLogger.putt("MessageDialogActivityToStartSearchTagByOkTapSDM[%s]: start search %d\n", address, iRes);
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
