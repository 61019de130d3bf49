/*
 * Settings screen where the user edits a page title, an element id, a phrase and two notification
 * sounds, all kept in the app's default shared preferences. loadPreferences fills the fields
 * before the views are populated, and savePreferences copies the edit texts back and writes
 * everything on pause, on destroy and when the home arrow is tapped. Each sound button opens the
 * system ringtone picker, and m_iNotifyType remembers which button launched it so onActivityResult
 * can store the chosen URI and title in the matching slot.
 */
package com.garrobex.iscanbrowser;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

public class AudioTriggersActivity extends MainBroadcastActivity {
    /**
     * Slot codes stored in m_iNotifyType; while it is still 0, no case in onActivityResult matches
     * and a result is ignored.
     */
    private static final int NOTIFY_PHRASE1 = 1;
    private static final int NOTIFY_PHRASE2 = 2;
    /**
     * Defaults used when the preference keys are missing; loadPreferences passes the current
     * values as fallbacks.
     */
    private String m_strPageTitle = "Hand Held Receiving";
    private String m_strElementId = "error_msg";
    private String m_strPhrase1 = "ACCEPTED";
    int m_iNotifyType = 0;
    /**
     * Ringtone URIs as strings; an empty string means no sound is chosen.
     */
    private String m_strSound1;
    private String m_strSound2;

    private EditText m_editPageTitle;
    private EditText m_editElementId;
    private EditText m_editPhrase1;
    private Button m_btnSound1;
    private Button m_btnSound2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the length checks below, which rely on the sound strings being non-null;
        // loadPreferences defaults them to empty.
        loadPreferences();
        setContentView(R.layout.audiotriggers);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        // The only result this screen sets, so the caller sees a cancel; the settings travel
        // through preferences instead.
        setResult(RESULT_CANCELED);
        m_editPageTitle = (EditText) findViewById(R.id.editPageTitle);
        m_editPageTitle.setText(m_strPageTitle);
        m_editElementId = (EditText) findViewById(R.id.editElementId);
        m_editElementId.setText(m_strElementId);
        m_editPhrase1 = (EditText) findViewById(R.id.editPhrase1);
        m_editPhrase1.setText(m_strPhrase1);

        m_btnSound1 = (Button) findViewById(R.id.btnPhrase1Sound);
        // A stored URI is shown by its ringtone title; if the URI no longer resolves to a ringtone
        // the button text is blanked, and with no URI the button keeps the label it got from the
        // layout.
        if (m_strSound1.length() > 0) {
            Uri ring1 = Uri.parse(m_strSound1);
            Ringtone r1 = RingtoneManager.getRingtone(this, ring1);
            String title1 = r1 != null ? r1.getTitle(this) : "";
            m_btnSound1.setText(title1);
        }

        m_btnSound1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doShowSoundList(AudioTriggersActivity.NOTIFY_PHRASE1, m_strSound1);
            }
        });

        m_btnSound2 = (Button) findViewById(R.id.btnPhrase2Sound);
        if (m_strSound2.length() > 0) {
            Uri ring2 = Uri.parse(m_strSound2);
            Ringtone r2 = RingtoneManager.getRingtone(this, ring2);
            String title2 = r2 != null ? r2.getTitle(this) : "";
            m_btnSound2.setText(title2);
        }
        m_btnSound2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doShowSoundList(AudioTriggersActivity.NOTIFY_PHRASE2, m_strSound2);
            }
        });
    }

    private void doShowSoundList(int which, String curUri) {
        // Must match the literal 13 checked in onActivityResult.
        final int RQS_RINGTONEPICKER = 13;
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Limits the picker to notification sounds and, when a sound is already set, preselects
        // it.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        if (curUri != null && curUri.length()>0) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(curUri));
        }
        // Recorded before launch because the picker result carries no slot; for example the second
        // button sets 2, so the pick lands in m_strSound2.
        m_iNotifyType = which;
        startActivityForResult(intent, RQS_RINGTONEPICKER);
    }

    public void savePreferences() { //use SharedPreferences to save data
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Edit text values are copied into the fields first so the in-memory copy matches what is
        // written.
        m_strPageTitle = m_editPageTitle.getText().toString();
        editor.putString("page_title", m_strPageTitle);
        m_strElementId = m_editElementId.getText().toString();
        editor.putString("element_id",m_strElementId);
        m_strPhrase1 = m_editPhrase1.getText().toString();
        editor.putString("phrase1", m_strPhrase1);
        editor.putString("sound1", m_strSound1);
        editor.putString("sound2", m_strSound2);
        // commit writes synchronously on the calling thread, so the values are stored before
        // onPause or onDestroy continues.
        editor.commit();
    }

    public void loadPreferences() { //use SharedPreferences to load data
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        m_strPageTitle = prefs.getString("page_title", m_strPageTitle);
        m_strElementId = prefs.getString("element_id", m_strElementId);
        m_strPhrase1 = prefs.getString("phrase1", m_strPhrase1);
        m_strSound1 = prefs.getString("sound1", "");
        m_strSound2 = prefs.getString("sound2", "");
    }

    @Override
    protected void onPause() {
        savePreferences();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        savePreferences();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes and canceled pickers leave both sounds unchanged.
        if (requestCode == 13 && resultCode == RESULT_OK) {
            Uri pickedUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null picked URI is the picker's silent choice; it clears the slot and restores the
            // prompt text.
            if (pickedUri != null) {
                Ringtone pickedRingtone = RingtoneManager.getRingtone(this, pickedUri);
                String strUri = pickedUri.toString();
                String strTitle =pickedRingtone.getTitle(this);
                switch (m_iNotifyType) {
                    case NOTIFY_PHRASE1:
                        m_strSound1 = strUri;
                        m_btnSound1.setText(strTitle);
                        break;
                    case NOTIFY_PHRASE2:
                        m_strSound2 = strUri;
                        m_btnSound2.setText(strTitle);
                        break;
                }
            } else  {
                switch (m_iNotifyType) {
                    case NOTIFY_PHRASE1:
                        m_strSound1 = "";
                        m_btnSound1.setText("Pick accepted sound");
                        break;
                    case NOTIFY_PHRASE2:
                        m_strSound2 = "";
                        m_btnSound2.setText("Pick rejected sound");
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's up arrow saves and closes; every item, handled or not, reports false.
        if (item.getItemId() == android.R.id.home) {
            savePreferences();
            finish();
        }
        return false;
    }
}
