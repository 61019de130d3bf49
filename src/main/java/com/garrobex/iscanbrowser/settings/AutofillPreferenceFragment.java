/*
 * Lets the user list and delete saved autofill credentials, and checks for a device lock when
 * auto-save is switched on. onCreate loads the preference XML, wires the delete-all button and the
 * auto-save switch, then starts TestRoomDBTask. That task reads every Autofill row off the main
 * thread and adds one clickable Preference per row to the autofill category. Clicking a row looks
 * it up by uid in the background and then asks whether to delete that entry, while delete-all
 * clears the whole table. Both delete tasks empty the category and rerun the load task, so after
 * any deletion the list is rebuilt from the database.
 */
package com.garrobex.iscanbrowser.settings;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.iscanbrowser.Autofill;
import com.garrobex.iscanbrowser.MobileListApplication;
import com.garrobex.iscanbrowser.R;

import java.util.List;

/**
 * Each generated autofill row uses this fragment as its click listener, so onPreferenceClick
 * receives rows whose key holds the entry's uid.
 */
public class AutofillPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    AlertDialog.Builder dlgAskLogClear = null;
    /**
     * Both delete confirmations share this one builder. Each call replaces the message and buttons
     * before show, so only the settings from the latest call apply.
     */
    AlertDialog.Builder dlgAskLogPassword = null;
    AlertDialog.Builder logSizeSelectDialog = null;
    /**
     * Holds the generated autofill rows. It must be resolved before any load task finishes,
     * because onPostExecute adds to it.
     */
    PreferenceCategory targetCategory;

    private final String m_strLogPassword = "";
    private final String m_strLastZip = "";
    private final String m_strIslLog = "";

    /**
     * The builders stay null here because getActivity() has no context until the fragment is
     * attached. They are created in onCreate instead.
     */
    public AutofillPreferenceFragment() {
        dlgAskLogClear = null;
        dlgAskLogPassword = null;
        logSizeSelectDialog = null;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be inflated first, because the findPreference calls below return null for
        // keys that are not yet loaded.
        addPreferencesFromResource(R.xml.preference_autofill);
        dlgAskLogClear = new AlertDialog.Builder(getActivity());
        dlgAskLogPassword = new AlertDialog.Builder(getActivity());
        logSizeSelectDialog = new AlertDialog.Builder(getActivity());

        Preference deleteAllBtn = this.findPreference("delete_saved_credentials");
        deleteAllBtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDeleteSavedPwDialog();
                return true;
            }
        });

        SwitchPreference autoSaveSwitch = (SwitchPreference) this.findPreference("auto_save_credentials");
        // Only switching the option on is checked. Returning true stores the new value even on an
        // unlocked device; the dialog just offers a way to add a lock.
        autoSaveSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = (Boolean) newValue;
                if (value) {
                    if (!isDeviceSecure(getContext())) {
                        showPinDialog();
                    }
                }
                return true;
            }
        });
        targetCategory = (PreferenceCategory) findPreference("autofill_category");
        // Fills the list on first display. The later delete tasks start the same task again to
        // refresh it.
        new TestRoomDBTask().execute();

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // The key is the uid string set in TestRoomDBTask, for example "7", and findByUid runs on
        // it in the background. Returning false leaves the click unconsumed.
        new GetAutofillByID().execute(preference.getKey());
        return false;

    }


    /**
     * KeyguardManager.isDeviceSecure exists only from API 23. Below that the method returns false,
     * so on those devices enabling auto-save always shows the PIN dialog.
     */
    public static boolean isDeviceSecure(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager mgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return mgr.isDeviceSecure();
        } else return false;
    }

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
                    editor.apply();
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
     * Confirms deletion of every saved credential. Only "Delete" starts the background clear; "No"
     * and cancelling do nothing.
     */
    private void showDeleteSavedPwDialog() {

        dlgAskLogPassword.setCancelable(true);
        dlgAskLogPassword.setMessage("Do you want to delete all saved passwords?");
        dlgAskLogPassword.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                new DeleteAutofillRoomDBTask().execute();

            }
        });
        dlgAskLogPassword.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dlgAskLogPassword.show();
    }

    /**
     * The autofill argument is captured by the positive-button listener and later handed to
     * DeleteSelectedAutofillRoomDBTask.
     */
    private void showDeleteSavedPwDialog(Autofill autofill) {

        dlgAskLogPassword.setCancelable(true);
        dlgAskLogPassword.setMessage("Do you want to delete autofill for " + autofill.host + " ?");
        dlgAskLogPassword.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                new DeleteSelectedAutofillRoomDBTask().execute(autofill);

            }
        });
        dlgAskLogPassword.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dlgAskLogPassword.show();
    }

    /**
     * The table is cleared in doInBackground, off the UI thread. onPostExecute runs on the UI
     * thread, so it can clear the category and queue a fresh load there.
     */
    class DeleteAutofillRoomDBTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            ((MobileListApplication) getActivity().getApplication()).getAutofillDB().autofillDao().cleareTable();

            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);

            // The old rows are removed before reloading. Without this, the reload would append its
            // rows after the stale ones.
            targetCategory.removeAll();
            new TestRoomDBTask().execute();
        }
    }

    /**
     * A null argument skips the delete, but the list is still cleared and reloaded.
     */
    class DeleteSelectedAutofillRoomDBTask extends AsyncTask<Autofill, Void, Void> {

        @Override
        protected Void doInBackground(Autofill... autofill) {

            if (autofill[0] != null)
                ((MobileListApplication) getActivity().getApplication()).getAutofillDB().autofillDao().delete(autofill[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);

            targetCategory.removeAll();
            new TestRoomDBTask().execute();
        }
    }

    /**
     * Turns a clicked row's key into its Autofill record. A null key yields a null result, which
     * is passed straight to the confirmation dialog.
     */
    class GetAutofillByID extends AsyncTask<String, Void, Autofill> {

        @Override
        protected Autofill doInBackground(String... uids) {
            Autofill result = null;
            if (uids[0] != null) {
                result = ((MobileListApplication) getActivity().getApplication()).getAutofillDB().autofillDao().findByUid(uids[0]);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Autofill autofill) {
            super.onPostExecute(autofill);
            showDeleteSavedPwDialog(autofill);
        }
    }

    /**
     * A new builder is made on each call, so this alert does not disturb the shared confirmation
     * builder.
     */
    private void showAlert(String strTitle, String strMsg) {

        AlertDialog.Builder altDlgBuilder = new AlertDialog.Builder(
                getActivity());
        altDlgBuilder.setTitle(strTitle);
        altDlgBuilder.setMessage(strMsg);
        altDlgBuilder.setPositiveButton("OK", null);
        altDlgBuilder.show();

    }


    /**
     * Reads all autofill rows in the background and builds the category's rows on the UI thread.
     */
    class TestRoomDBTask extends AsyncTask<Void, Void, List<Autofill>> {

        @Override
        protected List<Autofill> doInBackground(Void... voids) {

            return ((MobileListApplication) getActivity().getApplication()).getAutofillDB().autofillDao().getAll();
        }


        @Override
        protected void onPostExecute(List<Autofill> autofills) {
            super.onPostExecute(autofills);
            // A null or empty list adds one placeholder row instead. That row has no click
            // listener, so tapping it starts no lookup.
            if (autofills != null && autofills.size() > 0) {

                for (Autofill autofill : autofills) {
                    Preference preference = new Preference(getActivity());
                    preference.setLayoutResource(R.layout.preference_autofill_item);

                    // This key is overwritten by the later setKey, so each row's final key is its
                    // uid.
                    preference.setKey(autofill.host + "_key_" + autofill.login);
                    preference.setIcon(R.drawable.ic_delete_forever_black_24dp);
                    preference.setTitle(autofill.host);
                    preference.setSummary(autofill.login);
                    // uid 12 gives the key "12", which onPreferenceClick passes to findByUid.
                    preference.setKey(String.valueOf(autofill.uid));
                    preference.setOnPreferenceClickListener(AutofillPreferenceFragment.this);
                    targetCategory.addPreference(preference);
                }
            } else {
                Preference preference = new Preference(getActivity());
                preference.setTitle("You don't have saved autofill");
                targetCategory.addPreference(preference);
            }
        }
    }


    // alert autofill
    private void showPinDialog() {

        // Built on demand with its own builder, so it does not share state with the delete
        // dialogs.
        final EditText input = new EditText(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Note! Device not protected with PIN, Face ID etc.");
        builder.setView(input);
        builder.setMessage("Please protected device to enable this feature");
        builder.setPositiveButton("Protect", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system security settings so the user can set a screen lock. The switch
                // keeps its new value whatever the user does there.
                Intent dialogIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                startActivity(dialogIntent);
            }
        });
        builder.setNegativeButton("Cancel", null);

        builder.show();

    }

}
