/*
 * Crash screen started with "deviceid" and "logname" extras. Yes asks for a password, then dumps
 * logcat to /sdcard/Logcat.txt. It zips that dump with the app log into a crash archive, deletes
 * the dump and reopens the logger. It then starts an upload activity with the archive name and
 * password. The upload result leads to an alert on failure, or to a toast and an offer to clear
 * the log. Each of these ends by finishing the activity. No closes at once.
 */
package com.garrobex.iscanbrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrobex.iscanbrowser.utils.Zipper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class ForceCloseActivity extends MainBroadcastActivity {

    private static final String TAG = "MobileList";

    private String m_strDeviceId;
    private String m_strLogname;
    private String m_strLogPassword;

    private AlertDialog.Builder dlgAskLogPassword = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forcecloseactivity);

        Intent resultIntent = getIntent();
        // These are the extras GlobalExceptionHandler puts on the intent.
        m_strDeviceId = resultIntent.getStringExtra("deviceid");
        m_strLogname = resultIntent.getStringExtra("logname");
        MobileList.gLogger.putt("RegisterActivity.onCreate\n");
        Log.i(TAG, "ForceClose.onCreate");
        Button buttonYes = (Button)findViewById(R.id.buttonYes);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "Yes");
                doSendLog();

            }
        });

        Button buttonNo = (Button)findViewById(R.id.buttonNo);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "No");
                finish();
            }
        });
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    private void doSendLog() {
        MobileList.gLogger.putt("OptionsActiviry.doSendLog\n");
        final EditText editPassword = new EditText(this);

        // The text-password variation masks what is typed.
        editPassword.setInputType(InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_VARIATION_PASSWORD);

        dlgAskLogPassword = new AlertDialog.Builder(this);
        dlgAskLogPassword.setCancelable(true);
        dlgAskLogPassword.setView(editPassword);
        dlgAskLogPassword.setMessage("Please enter password for Log");
        dlgAskLogPassword.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Calendar cc = Calendar.getInstance();
                // Gives a four-digit year, then two-digit month and day, an underscore, and
                // two-digit 24-hour hour, minute and second.
                String strDate = String.format("%tY%tm%td_%tH%tM%tS", cc, cc, cc, cc, cc, cc);
                // Keeps the text after the last slash. For "/sdcard/logs/app.txt" this gives
                // "app.txt". With no slash, lastIndexOf gives -1, so the whole name is kept.
                String strLogName = m_strLogname.substring(m_strLogname.lastIndexOf("/")+1);
                String strZipFileName;
                Log.i(TAG,"log name: "+strLogName);
                // With device ID D1 and name "app.txt" this gives
                // /sdcard/Crash_D1_<stamp>_app.zip. The replace changes every ".txt" in the whole
                // string.
                strZipFileName = String.format("/sdcard/Crash_%s_%s_%s", m_strDeviceId, strDate, strLogName).replace(".txt", ".zip");
                Log.i(TAG,"zip name: "+strZipFileName);

                m_strLogPassword = editPassword.getText().toString();

                // arFiles[1] must match the path doWriteLogcat builds from "Logcat.txt". The
                // password is not given to Zipper; it goes to the upload activity in
                // doShowUploadFile.
                String[] arFiles = new String[2];
                arFiles[0] = m_strLogname;
                arFiles[1] = "/sdcard/Logcat.txt";

                // Write logcat to file
                doWriteLogcat("Logcat.txt");

                // Try to zip the file
                Zipper.addToZip(arFiles, strZipFileName);

                // delete logcat after zip it
                File file = new File("/sdcard/Logcat.txt");
                if (file.exists())
                    file.delete();

                MobileList.gLogger.putt("Try add to zip log file: %s\n", strLogName);
                // Reopens the logger on its own file name, passing true.
                MobileList.gLogger.open(MobileList.gLogger.getFilename(), true);

                ForceCloseActivity.this.doShowUploadFile(strZipFileName);
            }
        });
        // Cancel only closes the dialog. The crash screen stays open.
        dlgAskLogPassword.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dlgAskLogPassword.show();
    }

    private void doWriteLogcat(String strFileName) {
        Process process = null;
        BufferedReader bufferedReader = null;
        FileOutputStream fos = null;
        OutputStreamWriter myOutWriter = null;
        try {
            // -d dumps the current log buffer and exits, so readLine reaches the end. -v time adds
            // a timestamp to each line.
            process = Runtime.getRuntime().exec("logcat -d -v time");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // false overwrites any earlier dump instead of appending.
            fos =  new FileOutputStream( "/sdcard/" + strFileName, false );
            myOutWriter =new OutputStreamWriter(fos);

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                myOutWriter.write(line);
                // Each line ends in CRLF.
                myOutWriter.append("\r\n");
            }
            myOutWriter.close();
            fos.close();
            bufferedReader.close();
        } catch (IOException e) {
        } finally {
            // Closing streams that were already closed above has no effect. An IOException is
            // swallowed, so a partial dump can still be zipped.
            if (myOutWriter != null) try { myOutWriter.close(); } catch (IOException e) { }
            if (fos != null) try { fos.close(); } catch (IOException e) { }
            if (bufferedReader != null) try { bufferedReader.close(); } catch (IOException e) { }
            if (process != null) process.destroy();
        }
    }

    void doShowUploadFile(String strFileName) {

        Intent intent = new Intent(this, iScanListUploadFileActivity.class);

        Bundle b = new Bundle();

        b.putString("log_password", m_strLogPassword);

        b.putString("log_name", strFileName);

        intent.putExtras(b);

        // Request code 14 is the case handled in onActivityResult.
        startActivityForResult(intent, 14);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultIntent) {
        switch (requestCode) {
            case 14:
                // A null result, for example when the upload screen was left without setting one,
                // just finishes.
                if (resultIntent != null) {
                    String strMsg = resultIntent.getStringExtra("msg");
                    boolean bUploadOk = resultIntent.getBooleanExtra("upload_ok", false);
                    // A missing "upload_ok" extra counts as a failure.
                    if (bUploadOk == false)
                        showAlert("iScanBrowser", strMsg);
                    else {
                        Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();
                        askClearLog();
                    }
                }
                else
                    finish();
        }
    }

    private void showAlert(String strTitle, String strMessage) {
        AlertDialog.Builder dlgAlt = new AlertDialog.Builder(this);
        dlgAlt.setTitle(strTitle);
        dlgAlt.setMessage(strMessage);
        dlgAlt.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dlgAlt.show();
    }

    private void askClearLog() {
        AlertDialog.Builder dlgAskClearLog = new AlertDialog.Builder(this);
        dlgAskClearLog.setCancelable(true);
        dlgAskClearLog.setMessage("Do you want to clear Log file?");

        dlgAskClearLog.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                // Clears the app log after a successful upload, then finishes.
                MobileList.gLogger.clear();
                finish();
            }
        });

        dlgAskClearLog.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        dlgAskClearLog.show();
    }


}
