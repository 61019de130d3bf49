/*
 * Lets the user choose, edit, add and delete named post URLs kept in a stored history list, and
 * hands the chosen name and URL back to the caller. onCreate loads the history, makes sure a fixed
 * default entry and possibly the caller's entry are in it, and binds a spinner to that same list
 * through the inner adapter. A spinner selection copies the entry into the two text fields. Save
 * writes the fields back into the list by name, stores the list and returns RESULT_OK with extras.
 * Delete removes the selected entry after a confirmation and stores the list.
 */
package com.garrobex.iscanbrowser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

public class PostFormActivity extends MainBroadcastActivity implements AdapterView.OnItemSelectedListener
{
//*****************************************************************************
// Data
//*****************************************************************************
    EditText    epre_url    = null;
    /**
     * Field for the entry's name; Save uses its text as the lookup key for the history entry.
     */
    EditText    ename_url   = null;
    Spinner     listNames   = null;

    String      action      = "disconnect";
    String      pre_url     = null;
    String      name_url    = null;
    /**
     * Set only when the caller's name is not in the history, and cleared by the first selection
     * callback it swallows.
     */
    boolean     m_bIgnoreInitialSelection = false;

    /**
     * Shared with the adapter, so it must hold its final list object before the adapter is built.
     */
    BaseUrlList listHistory = new BaseUrlList();

//*****************************************************************************
// Functions
//*****************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.postform_activity);
        Toolbar toolbar=(Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        // Leaving by back or the up arrow without Save therefore reports a cancel to the caller.
        setResult(RESULT_CANCELED);

        name_url = getIntent().getStringExtra("name_url");

        // Loading can give null, which the check below replaces with an empty list.
        listHistory = (BaseUrlList)BaseUrlList.deserializeObject(MobileList.URL_HISTORY);

        listNames=(Spinner)findViewById(R.id.spnNames);
        ename_url = (EditText)findViewById(R.id.editName);
        epre_url =  (EditText)findViewById(R.id.editUrl);

        if (listHistory == null || listHistory.size() == 0)
        {
            listHistory = new BaseUrlList();
        }

        // setURL updates the entry when the name exists, so this default's URL is reset to the
        // fixed value on every start, even if it was edited and saved before.
        setURL("Billboard portal.example", "https://dev.portal.example/billboard_management.php");
        // A rule opened for editing brings its URL; it joins the history when its name is not there.
        if (name_url != null && listHistory.getPosByName(name_url) < 0 && getIntent().getStringExtra("pre_url") != null)
        {
            setURL(name_url, getIntent().getStringExtra("pre_url"));
        }

        // ArrayAdapter keeps the list it is given, so the adapter sees later changes made by
        // setURL and deleteUrl once it is notified.
        final BaseUrlAdapter adapterUrlsList = new BaseUrlAdapter(this);
        adapterUrlsList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        listNames.setAdapter(adapterUrlsList);

        // When the name is found, the spinner starts on that entry and the URL field takes its
        // stored URL.
        int iIndex = listHistory.getPosByName(name_url);
        if (iIndex >= 0)
        {
            listNames.setSelection(iIndex);
            pre_url = listHistory.get(iIndex).getPreUrl();
        }
        else
        {
            pre_url = "";
            // The spinner still reports its default first entry once after layout; that callback
            // must not fill the empty fields.
            m_bIgnoreInitialSelection = true;
        }

//*****************************************************************************
        listNames.setOnItemSelectedListener(this);
//*****************************************************************************

        if (ename_url != null)
        {
            ename_url.setText(name_url);
        }
        if (epre_url != null)
        {
            epre_url.setText(pre_url);
        }

        Button btnSave = findViewById(R.id.setup_save);
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads the fields at click time, so typed edits win over the last spinner choice.
                pre_url = epre_url.getText().toString();
                name_url = ename_url.getText().toString();

                // Lookup is by name, so a changed name adds a new entry and keeps the old one.
                // With history ["A"] and the name field changed to "B", the list becomes ["A",
                // "B"].
                setURL (name_url, pre_url);

                // The list is stored on every Save, including the default entry that onCreate put
                // in.
                listHistory.serializeObject(MobileList.URL_HISTORY);

                Intent intent = new Intent();
                // Lets the caller tell this result apart from other activity results it receives.
                intent.putExtra("wfr_type", "setup post url");
                intent.putExtra("name_url", name_url);
                intent.putExtra("pre_url", pre_url);
                setResult(RESULT_OK, intent);

                finish();
            }
        });

        final Button btnDelete = findViewById(R.id.setup_delete);
        btnDelete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Captured before the dialog opens, so Yes deletes the entry that was selected
                // when Delete was pressed.
                final BaseUrlEntry item = (BaseUrlEntry)listNames.getSelectedItem();

                if (item != null)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PostFormActivity.this);
                    builder.setTitle("Define post URL");
                    builder.setMessage("Are you sure?");

                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String strName  = item.getName();
                            // Removal is by name, so it removes whichever entry carries that name.
                            listHistory.deleteUrl (strName);
                            listHistory.serializeObject(MobileList.URL_HISTORY);
                            // Without this call the spinner keeps showing the removed entry's row
                            // and the old count.
                            adapterUrlsList.notifyDataSetChanged();
                            // The fields are filled here directly rather than through the
                            // selection callback, which may not fire when position 0 was already
                            // selected.
                            listNames.setSelection(0);
                            BaseUrlEntry selectedItem  = (BaseUrlEntry)listNames.getSelectedItem();
                            // When the list is now empty there is no selection, and the fields
                            // keep the deleted entry's text.
                            if (selectedItem != null)
                            {
                                name_url = selectedItem.getName();
                                pre_url = selectedItem.getPreUrl();

                                if (ename_url != null)
                                {
                                    ename_url.setText(name_url);
                                }
                                if (epre_url != null)
                                {
                                    epre_url.setText(pre_url);
                                }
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
     * Inserts or updates by name: a name not found (-1) appends a new entry with only a name and
     * URL, and a found name keeps its position and gets the new URL.
     */
    private void setURL(String strName, String strPreUrl)
    {
        int iIe = listHistory.getPosByName(strName);
        if (iIe == -1)
        {
            // add
            BaseUrlEntry e = new BaseUrlEntry(strName, strPreUrl, null, null);
            listHistory.add(e);
        }
        else
        {
            // update
            listHistory.get(iIe).setName(strName);
            listHistory.get(iIe).setPreUrl(strPreUrl);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Spinner adapter over the shared history list that shows each entry's name, both in the
     * closed spinner and in the drop-down.
     */
    class BaseUrlAdapter extends ArrayAdapter<BaseUrlEntry>
    {
        Activity context;

        BaseUrlAdapter(Activity context)
        {
            super(context, android.R.layout.simple_spinner_item, listHistory);

            this.context = context;
        }

        /**
         * Builds a new row on every call, ignoring convertView, and takes the label from the list
         * by position.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            View row = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);

            TextView label = (TextView)row.findViewById(android.R.id.text1);
            String strName = listHistory.get(position).getName ();
            label.setText (strName);
            return row;
        }

        /**
         * Same as the drop-down row but with the closed-spinner layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            View row = inflater.inflate(android.R.layout.simple_spinner_item, null);

            TextView label = (TextView)row.findViewById(android.R.id.text1);
            String strName = listHistory.get(position).getName ();
            label.setText (strName);

            return row;
        }

        public String getValue(int posIndex)
        {
            return "";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Finishing here returns the result already set: a cancel unless Save has run.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return false;
    }

    /**
     * Swallows exactly one callback when the flag is set; every later selection copies that
     * entry's name and URL into both fields, replacing any unsaved typing.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        if (m_bIgnoreInitialSelection) {
            m_bIgnoreInitialSelection = false;
            return;
        }
        BaseUrlEntry item = listHistory.get(position);
        name_url = item.getName();
        pre_url = item.getPreUrl();
        if (ename_url != null)
        {
            ename_url.setText(name_url);
        }
        if (epre_url != null)
        {
            epre_url.setText(pre_url);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }
}
