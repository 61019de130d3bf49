package com.garrobex.serialdevicemanager.utilssio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows a scanner's confirmation message (extra "dialog_message") with an OK button. Started
 * again with extra "is_finish" = true, it closes the open dialog.
 */
public class MessageDialogActivitySDM extends Activity {

    public static boolean isActive = false;
    AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        if (getIntent().getBooleanExtra("is_finish", false)) {
            finish();
            return;
        }
        showMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("is_finish", false)) {
            finish();
        } else {
            showMessage(intent);
        }
    }

    void showMessage(Intent intent) {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        mDialog = new AlertDialog.Builder(this)
                .setMessage(intent.getStringExtra("dialog_message"))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
        isActive = false;
        super.onDestroy();
    }
}
