/*
 * Manages the app log from settings: setting a maximum log size, clearing the log, and packaging
 * the log for upload. Sending first makes sure a portal login is stored under "isl_user", then
 * asks for an upload password that must differ from that login. doSendLog closes the logger, can
 * dump logcat, writes the shared preferences to a file, zips these files and starts
 * iScanListUploadFileActivity with the zip path and the password. The upload result returns
 * through onActivityResult under request code 14, and after a successful upload the user is
 * offered to clear the log.
 */
package com.garrobex.iscanbrowser.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.iscanbrowser.MobileList;
import com.garrobex.iscanbrowser.MobileListApplication;
import com.garrobex.iscanbrowser.R;
import com.garrobex.iscanbrowser.iScanListUploadFileActivity;
import com.garrobex.iscanbrowser.utils.Zipper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class LoggingPreferenceFragment extends PreferenceFragment {
    AlertDialog.Builder dlgAskLogClear = null;
    /**
     * Both the login prompt and the password prompt reuse this builder. Each prompt resets the
     * view, message and buttons before showing it.
     */
    AlertDialog.Builder dlgAskLogPassword = null;
    AlertDialog.Builder logSizeSelectDialog = null;

    /**
     * Set when the password dialog is confirmed, then passed to the upload activity as
     * "log_password".
     */
    private String m_strLogPassword = "";
    private final String m_strLastZip = "";
    /**
     * The portal login, read from the "isl_user" preference in onCreate and written back by
     * savePreferences. The upload password is compared against it.
     */
    private String m_strIslLog = "";
    /**
     * Overwritten from the checkbox each time the password dialog is confirmed. It decides whether
     * logcat is dumped and added to the zip.
     */
    private boolean m_bSendLogcat = true;

    /**
     * getActivity() is still null here, so the builders are created in onCreate.
     */
    public LoggingPreferenceFragment() {
        dlgAskLogClear = null;
        dlgAskLogPassword = null;
        logSizeSelectDialog = null;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_logging);
        dlgAskLogClear = new AlertDialog.Builder(getActivity());
        dlgAskLogPassword = new AlertDialog.Builder(getActivity());
        logSizeSelectDialog = new AlertDialog.Builder(getActivity());
        // Loads the stored login so that isIslLoginFilled can decide the send flow without asking
        // again.
        loadPreferences();
        PreferenceManager prefMgr = getPreferenceManager();
        Preference prefLogSize = this.findPreference("logging_size");
        // Shows the stored size, or 4096 when none is saved yet.
        prefLogSize.setSummary(String.valueOf(prefMgr.getSharedPreferences().getLong("logging_size", 4096)));
        prefLogSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showLogSizeSelectDialog();
                return true;
            }
        });
        Preference clearLogBtn = this.findPreference("pref_delete_log_btn");
        clearLogBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                askClearLog();
                return true;
            }
        });

        Preference sendLogBtn = this.findPreference("pref_send_log_btn");
        sendLogBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // With a login stored, the flow goes straight to the password prompt. Otherwise
                // the login prompt comes first, and its OK button chains on to the password
                // prompt.
                if (isIslLoginFilled()) {
                    askForLogPassword();
                } else {
                    Toast.makeText(getActivity(), "portal.example login not filled.", Toast.LENGTH_LONG).show();
                    askForIslLogin();
                }
                return true;
            }
        });
    }


    /**
     * The field is prefilled with the current value. On OK, the input "2048" is stored as 2048 and
     * becomes the summary, while an empty field or "99999999999999999999", which is past
     * Long.MAX_VALUE, throws NumberFormatException and shows an error alert. In both cases the old
     * value stays when parsing fails.
     */
    void showLogSizeSelectDialog() {
        long lSize = getPreferenceManager().getSharedPreferences().getLong("logging_size", 4096);
        logSizeSelectDialog.setCancelable(true);
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(lSize));


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        input.setLayoutParams(lp);
        logSizeSelectDialog.setView(input);
        logSizeSelectDialog.setMessage("Max size log (KB)");
        logSizeSelectDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                String str = input.getText().toString();
                try {
                    long lSize = Long.parseLong(str);
                    editor.putLong("logging_size", lSize);
                    // commit writes synchronously, so the stored size is in place before the
                    // summary is updated.
                    editor.commit();
                    Preference p = findPreference("logging_size");
                    p.setSummary(String.valueOf(lSize));

                } catch (NumberFormatException e) {
                    showAlert(getString(R.string.app_name1), "Wrong log size. Please correct.");
                }

            }
        });

        logSizeSelectDialog.setNegativeButton(android.R.string.cancel, null);
        logSizeSelectDialog.show();
    }

    /**
     * Only "Yes" clears the log; "No" and cancelling leave it untouched.
     */
    void askClearLog() {

        dlgAskLogClear.setCancelable(true);
        dlgAskLogClear.setMessage("Do you want to clear Log file?");
        dlgAskLogClear.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobileList.gLogger.clear();
            }
        });
        dlgAskLogClear.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dlgAskLogClear.show();
    }

    /**
     * Reuses the password layout to enter the login: the field is switched to plain visible text
     * and the logcat checkbox is hidden.
     */
    private void askForIslLogin() {
        final View textEntryView = ((LayoutInflater) getActivity().getApplicationContext().
                getSystemService(getActivity().getApplicationContext().LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.log_password, null);
        final EditText editPassword = (EditText) textEntryView.findViewById(R.id.editLogPassword);
        final CheckBox checkSendLogcat = (CheckBox) textEntryView.findViewById(R.id.checkSendLogcat);
        editPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        checkSendLogcat.setVisibility(View.GONE);

        dlgAskLogPassword.setCancelable(true);
        dlgAskLogPassword.setView(textEntryView);
        dlgAskLogPassword.setMessage("Please enter portal.example Login");
        dlgAskLogPassword.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The login is saved before chaining on, so it persists even if the password step
                // is cancelled.
                m_strIslLog = editPassword.getText().toString();
                savePreferences();
                askForLogPassword();

            }
        });
        dlgAskLogPassword.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dlgAskLogPassword.show();
    }

    private void askForLogPassword() {
        final View textEntryView = ((LayoutInflater) getActivity().getApplicationContext().
                getSystemService(getActivity().getApplicationContext().LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.log_password, null);
        final EditText editPassword = (EditText) textEntryView.findViewById(R.id.editLogPassword);
        final CheckBox checkSendLogcat = (CheckBox) textEntryView.findViewById(R.id.checkSendLogcat);
        // The checkbox starts checked every time, so logcat is included unless the user unticks
        // it.
        checkSendLogcat.setChecked(true);

        dlgAskLogPassword.setCancelable(true);
        dlgAskLogPassword.setView(textEntryView);
        dlgAskLogPassword.setMessage("Please enter password for Log");
        dlgAskLogPassword.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_bSendLogcat = checkSendLogcat.isChecked();
                m_strLogPassword = editPassword.getText().toString();
                // An exact match, such as login "abc" with password "abc", sends the user back to
                // the login prompt. That prompt leads to this dialog again, so the loop repeats
                // until the two differ or the user cancels.
                if (m_strLogPassword.contentEquals(m_strIslLog)) {
                    Toast.makeText(getActivity(), "Portal login must be different from log upload password", Toast.LENGTH_LONG).show();
                    askForIslLogin();
                } else {
                    doSendLog();
                }
            }
        });
        dlgAskLogPassword.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dlgAskLogPassword.show();

    }

    /**
     * Runs "logcat -d -v time", which dumps the current buffer with timestamps and exits. Each
     * line is copied to /sdcard/<strFilename>, replacing any existing file and ending each line
     * with CRLF. The resources close in reverse order.
     */
    private void doWriteLogcat(String strFilename) {
        java.lang.Process process = null;
        try {
            process = Runtime.getRuntime().exec("logcat -d -v time");
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 FileOutputStream fos = new FileOutputStream("/sdcard/" + strFilename, false);
                 OutputStreamWriter osw = new OutputStreamWriter(fos)) {  //defaults to default encoding

                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    osw.write(line);
                    osw.append("\r\n");
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Order matters here: the logger is closed before zipping, the logcat and preference files are
     * written before Zipper.addToZip reads them, the temporary logcat file is removed only after
     * zipping, and the logger is reopened before the upload starts.
     */
    private void doSendLog() {
        Calendar cal = Calendar.getInstance();
        // Each %t field is zero-padded, giving a fixed-width stamp of year, month and day, an
        // underscore, then hour, minute and second.
        String strTime = String.format("%tY%tm%td_%tH%tM%tS", cal, cal, cal, cal, cal, cal);
        String strCurrentLogName = MobileList.gLogger.getFilename();
        MobileList.gLogger.close();
        // For "/sdcard/logs/log.txt" the short name is "log.txt". With no "/" at all, lastIndexOf
        // returns -1 and the whole name is kept.
        String strLogShortName = strCurrentLogName.substring(strCurrentLogName.lastIndexOf("/") + 1);
        String strZip = String.format("/sdcard/%s_%s_%s", MobileList.m_strDeviceID, strTime, strLogShortName);
        // replace changes every ".txt" in the whole path, so "/sdcard/<id>_<time>_log.txt" becomes
        // "/sdcard/<id>_<time>_log.zip".
        strZip = strZip.replace(".txt", ".zip");
        // The list is chosen before the logcat dump exists. The logcat path is added only when
        // that dump is about to be written.
        String[] files = m_bSendLogcat
                ? new String[]{strCurrentLogName, "/sdcard/Logcat.txt", "/sdcard/iSB_files/iSBSharedPreferences.txt"}
                : new String[]{strCurrentLogName, "/sdcard/iSB_files/iSBSharedPreferences.txt"};
        if (m_bSendLogcat) {
            doWriteLogcat("Logcat.txt");
        }
        File sPFile = new File("/sdcard/iSB_files/iSBSharedPreferences.txt");
        ((MobileListApplication) getActivity().getApplication()).saveSharedPreferencesToFile(getActivity(), sPFile);
        Zipper.addToZip(files, strZip);

        // delete temp log file
        File file = new File("/sdcard/Logcat.txt");
        if (file.exists()) {
            file.delete();
        }

        MobileList.gLogger.putt("Try add to zip log file: %s\n", strCurrentLogName);
        // Reopens the same file the logger was using before close.
        MobileList.gLogger.open(MobileList.gLogger.getFilename(), true);
        doShowUploadFile(strZip);

    }

    private void showAlert(String strTitle, String strMsg) {

        AlertDialog.Builder altDlgBuilder = new AlertDialog.Builder(
                getActivity());
        altDlgBuilder.setTitle(strTitle);
        altDlgBuilder.setMessage(strMsg);
        altDlgBuilder.setPositiveButton("OK", null);
        altDlgBuilder.show();

    }

    public void savePreferences() {

        // Written to the default shared preferences with commit, so the login is stored before the
        // password prompt runs.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString("isl_user", m_strIslLog);
        editor.commit();

    }

    public void loadPreferences() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Falls back to an empty string, which isIslLoginFilled treats as not filled.
        m_strIslLog = prefs.getString("isl_user", "");
    }

    String getLastSendLogName() {
        return m_strLastZip;
    }

    /**
     * The password and zip path travel as extras. The request code 14 has to match the check in
     * onActivityResult.
     */
    void doShowUploadFile(String strZipFile) {
        Intent intentFile = new Intent(getActivity(), iScanListUploadFileActivity.class);

        Bundle extras = new Bundle();
        extras.putString("log_password", m_strLogPassword);
        extras.putString("log_name", strZipFile);
        intentFile.putExtras(extras);

        // request code of the upload activity
        startActivityForResult(intentFile, 14);

    }


    /**
     * True only for a non-null, non-empty login. Whitespace-only text counts as filled.
     */
    boolean isIslLoginFilled() {
        return (m_strIslLog != null && m_strIslLog.length() > 0);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results from the upload activity are handled. A null intent, for example when no
        // result was set, is ignored.
        if (requestCode == 14) {
            if (data != null) {
                String strMsg = "";
                boolean bUploadOk = false;
                strMsg = data.getStringExtra("msg");
                // "upload_ok" defaults to false, so a result without it takes the error-alert
                // branch.
                bUploadOk = data.getBooleanExtra("upload_ok", false);
                if (bUploadOk == true) {
                    Toast.makeText(getActivity(), strMsg, Toast.LENGTH_LONG).show();
                    askClearLog();
                } else {
                    showAlert(getString(R.string.app_name1), strMsg);
                }
            }

        }
    }

}
