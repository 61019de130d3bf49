/*
 * Lets the user edit the browser's home page URL and choose it from a history list that is kept
 * between runs. The history is loaded from MobileList.HOMEURL_HISTORY. A built-in landing URL and
 * the incoming URL are put into it, and it backs the spinner, so edits to the list show after
 * notifyDataSetChanged. Save and Save & Go both write the text field back into the history and
 * persist it. They also store "home_page_go" in preferences, empty for Save and the URL for Save &
 * Go. Both then return RESULT_OK with the URL and the enabled flag. Any other way out leaves the
 * RESULT_CANCELED result set in onCreate.
 */
package com.garrobex.iscanbrowser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

public class SetupDefaultHomePageActivity extends MainBroadcastActivity
        implements AdapterView.OnItemSelectedListener {
    EditText eHome_url = null;
    Spinner listUrls = null;
    String action = "disconnect";
    String home_url = null;
    boolean bHomePageEnabled = false;

    /**
     * Written to preferences as "home_page_go": empty except after Save & Go, which sets it to the
     * entered URL.
     */
    String strHomePageGo = "";

    /**
     * Replaced in onCreate by the stored history, or by a new empty list when nothing is stored.
     */
    BaseUrlList listHistory = new BaseUrlList();

    public void savePreferences() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(SetupDefaultHomePageActivity.this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("home_page_go", strHomePageGo);
        // Uses commit, so the value is written synchronously before finish runs.
        edit.commit();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_homepage);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        // Set as the default result, so leaving by the back key or the toolbar Up button tells the
        // caller nothing was saved.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        bHomePageEnabled = intent.getBooleanExtra("homepage_enable", false);
        home_url = intent.getStringExtra("homepage");
        listHistory = (BaseUrlList) BaseUrlList
                .deserializeObject(MobileList.HOMEURL_HISTORY);

        listUrls = (Spinner) findViewById(R.id.spnUrls);
        eHome_url = (EditText) findViewById(R.id.setup_home_url);
        final CheckBox chkEnable = (CheckBox) findViewById(R.id.checkBox1);
        chkEnable.setChecked(bHomePageEnabled);
        chkEnable.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bHomePageEnabled = chkEnable.isChecked();
            }
        });

        // An empty or missing stored history is replaced by a new list, so the setURL calls below
        // always add to a real list.
        if (listHistory == null || listHistory.size() == 0) {
            listHistory = new BaseUrlList();
        }

        // The built-in landing URL is added first, or reset if it is already present, so the list
        // is never empty before the incoming URL is added.
        setURL("https://www.vendor.example/iscanbrowser-landing-android");
        setURL(home_url);
        // Must be built after listHistory is final, because the adapter holds that list instance
        // and reads from it directly.
        final BaseUrlAdapter adapterUrlsList = new BaseUrlAdapter(this);
        adapterUrlsList
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listUrls.setAdapter(adapterUrlsList);

        // Selects the incoming URL in the spinner when it is in the history; -1 leaves the default
        // selection.
        int pos = listHistory.getPosByPreUrl(home_url);
        if (pos >= 0)
            listUrls.setSelection(pos);

        listUrls.setOnItemSelectedListener(this);
        eHome_url.setText(home_url);

        ((Button) findViewById(R.id.setup_save))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The text field, not the spinner, is the source of the saved URL, so
                        // typed URLs that are not in the list are added by setURL.
                        home_url = eHome_url.getText().toString();

                        strHomePageGo = "";
                        setURL(home_url);
                        savePreferences();
                        listHistory
                                .serializeObject(MobileList.HOMEURL_HISTORY);

                        Intent intent = new Intent();
                        intent.putExtra("homepage_enable", bHomePageEnabled);
                        intent.putExtra("homepage", home_url);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
        ((Button) findViewById(R.id.setup_saveandgo))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        home_url = eHome_url.getText().toString();

                        strHomePageGo = home_url;
                        setURL(home_url);
                        savePreferences();
                        listHistory
                                .serializeObject(MobileList.HOMEURL_HISTORY);

                        Intent intent = new Intent();
                        intent.putExtra("homepage_enable", bHomePageEnabled);
                        intent.putExtra("homepage", home_url);
                        intent.putExtra("isSaveAndGo", true);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });

        ((Button) findViewById(R.id.setup_delete))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Deleting acts on the spinner's current entry; with nothing selected the
                        // button does nothing.
                        final BaseUrlEntry item = (BaseUrlEntry) listUrls
                                .getSelectedItem();
                        if (item != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    SetupDefaultHomePageActivity.this);

                            builder.setTitle("Delete home page");
                            builder.setMessage("Are you sure?");
                            builder.setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            String strDelUrl = item.getPreUrl();
                                            listHistory
                                                    .deletePreUrl(strDelUrl);
                                            listHistory
                                                    .serializeObject(MobileList.HOMEURL_HISTORY);
                                            adapterUrlsList
                                                    .notifyDataSetChanged();

                                            // After a delete the spinner moves to the first entry,
                                            // and the text field follows it when one remains.
                                            listUrls.setSelection(0);
                                            BaseUrlEntry item = (BaseUrlEntry) listUrls
                                                    .getSelectedItem();
                                            if (item != null) {
                                                home_url = item.getPreUrl();
                                                eHome_url.setText(home_url);
                                            }
                                        }
                                    });

                            builder.setNegativeButton("No", null);
                            builder.show();
                        }
                    }
                });
    }

    /**
     * Adds the URL as a new entry with empty name and post URL, or blanks those fields on the
     * matching entry, so every history item holds only a pre URL.
     */
    private void setURL(String strUrl) {
        int pos = listHistory.getPosByPreUrl(strUrl);
        if (pos == -1) {
            listHistory.add(new BaseUrlEntry("", strUrl, "", ""));
        } else {
            listHistory.get(pos).setName("");
            listHistory.get(pos).setPostUrl("");
            listHistory.get(pos).setPreUrl(strUrl);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    class BaseUrlAdapter extends ArrayAdapter<BaseUrlEntry> {
        Activity context;

        BaseUrlAdapter(Activity context) {
            // Passes listHistory itself as the backing list, so deletes and adds in the activity
            // change what the spinner shows.
            super(context, android.R.layout.simple_spinner_item, listHistory);
            this.context = context;
        }

        public String getValue(int position) {
            return "";
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // A new row is inflated for each call, ignoring convertView, and it shows the entry's
            // pre URL.
            View row = context.getLayoutInflater().inflate(
                    android.R.layout.simple_spinner_dropdown_item, null);
            ((TextView) row.findViewById(android.R.id.text1))
                    .setText(listHistory.get(position).getPreUrl());
            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = context.getLayoutInflater().inflate(
                    android.R.layout.simple_spinner_item, null);
            ((TextView) row.findViewById(android.R.id.text1))
                    .setText(listHistory.get(position).getPreUrl());
            return row;
        }
    }

    public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
        // Choosing a spinner entry overwrites the text field with that entry's URL and drops any
        // unsaved typing.
        home_url = listHistory.get(pos).getPreUrl();
        eHome_url.setText(home_url);
    }

    public void onNothingSelected(AdapterView<?> arg0) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button saves the current "home_page_go" value and finishes without
                // setting RESULT_OK, so the caller sees a cancel.
                this.savePreferences();
                finish();
                break;
        }
        // Returns false even for the Up item it has handled.
        return false;
    }
}
