/*
 * Lets the user pick, edit, save or delete named URL entries, each holding a prefix, a suffix and
 * a control id, kept in a BaseUrlList persisted under MobileList.URL_HISTORY. onCreate loads the
 * list, writes two built-in entries into it, binds a spinner to that same list and preselects the
 * entry named by the "name_url" extra. Choosing an entry in the spinner copies it into the four
 * edit fields. Save writes the fields back into the list, persists it and returns the values in a
 * RESULT_OK intent; Delete removes the selected entry after a confirmation dialog.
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

public class SetupUrlActivity
		extends MainBroadcastActivity
		implements AdapterView.OnItemSelectedListener {

	EditText epre_url = null;
	EditText epost_url = null;
	EditText ename_url = null;
	EditText m_editControlId = null;
	Spinner listNames = null;

	String action = "disconnect";
	String post_url = null;
	String pre_url = null;
	String name_url = null;
	String m_strControlId = "";
	boolean m_bIgnoreInitialSelection = false;

	/**
	 * Backing list shared by the adapter, the selection callback and both buttons; positions in
	 * the spinner are indexes into this list.
	 */
	BaseUrlList listHistory = new BaseUrlList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setup_url);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

		// Leaving by back or up navigation returns RESULT_CANCELED; only Save replaces this with
		// RESULT_OK.
		setResult(Activity.RESULT_CANCELED);

		name_url = getIntent().getStringExtra("name_url");

		// May yield null when nothing was stored yet; the check below replaces a null or empty
		// result with a new list.
		listHistory = ((BaseUrlList) BaseUrlList.deserializeObject(MobileList.URL_HISTORY));

		listNames = (Spinner) findViewById(R.id.spnNames);

		ename_url = (EditText) findViewById(R.id.setup_name);
		epre_url = (EditText) findViewById(R.id.setup_pre_url);
		epost_url = (EditText) findViewById(R.id.setup_post_url);
		m_editControlId = (EditText) findViewById(R.id.editControlId);
		if (listHistory == null || listHistory.size() == 0) {
			listHistory = new BaseUrlList();
		}
		// setURL matches by name, so these two built-in entries are added on first use and reset
		// to these values each time the screen opens.
		setURL("Default serialio.com", "https://www.serialio.com/search?search_api_fulltext=", "", "");
		setURL("Google", "http://www.google.com/#&q=", "", "");

		// Built after listHistory gets its final value, because the adapter keeps the list
		// reference it is given; building it earlier would bind the spinner to a discarded list.
		final BaseUrlAdapter adapterUrlsList = new BaseUrlAdapter(this);
		adapterUrlsList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		listNames.setAdapter(adapterUrlsList);

		// A negative position means no stored entry has that name; the fields then start empty.
		int id = listHistory.getPosByName(name_url);

		if (id >= 0) {
			listNames.setSelection(id);
			pre_url = listHistory.get(id).getPreUrl();
			post_url = listHistory.get(id).getPostUrl();
			m_strControlId = listHistory.get(id).getControlId();
		} else {
			pre_url = "";
			post_url = "";
			m_strControlId = "";
			// The spinner still reports its default first entry once after layout; that callback
			// must not fill the empty fields.
			m_bIgnoreInitialSelection = true;
		}
		listNames.setOnItemSelectedListener(this);

		if (ename_url != null) ename_url.setText(name_url);
		if (epre_url != null) epre_url.setText(pre_url);
		if (epost_url != null) epost_url.setText(post_url);

		m_editControlId.setText(m_strControlId);

		Button b = (Button) findViewById(R.id.setup_save);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pre_url = epre_url.getText().toString();
				post_url = epost_url.getText().toString();
				name_url = ename_url.getText().toString();
				m_strControlId = m_editControlId.getText().toString();
				// The entry is matched by the name in the edit field, so typing a new name adds a
				// new entry instead of renaming the selected one.
				setURL(name_url, pre_url, post_url, m_strControlId);
				// Persisted before finishing so the next opening of this screen sees the change.
				listHistory.serializeObject(MobileList.URL_HISTORY);
				Intent intent = new Intent();
				intent.putExtra("wfr_type", "setup url");
				intent.putExtra("name_url", name_url);
				intent.putExtra("pre_url", pre_url);
				intent.putExtra("post_url", post_url);
				intent.putExtra("controlid_url", m_strControlId);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		b = (Button) findViewById(R.id.setup_delete);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getSelectedItem gives null when the list is empty, in which case nothing is
				// asked or deleted.
				final BaseUrlEntry baseUrlEntry = (BaseUrlEntry) listNames.getSelectedItem();
				if (baseUrlEntry != null) {
					AlertDialog.Builder builderSingle = new AlertDialog.Builder(SetupUrlActivity.this);
					builderSingle.setTitle("Define URL before/after scan");
					builderSingle.setMessage("Are you sure?");
					builderSingle.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String name = baseUrlEntry.getName();
									listHistory.deleteUrl(name);

									listHistory.serializeObject(MobileList.URL_HISTORY);
									// The list was changed in place, so the adapter must be told
									// to redraw the spinner.
									adapterUrlsList.notifyDataSetChanged();
									// The fields are refilled right here from the new first entry
									// instead of waiting for the selection callback to do it.
									listNames.setSelection(0);
									BaseUrlEntry baseUrlEntry = (BaseUrlEntry) listNames.getSelectedItem();
									if (baseUrlEntry != null) {
										name_url = baseUrlEntry.getName();
										post_url = baseUrlEntry.getPostUrl();
										pre_url = baseUrlEntry.getPreUrl();
										m_strControlId = baseUrlEntry.getControlId();
										if (ename_url != null) ename_url.setText(name_url);
										if (epre_url != null) epre_url.setText(pre_url);
										if (epost_url != null) epost_url.setText(post_url);
										if (m_editControlId != null) m_editControlId.setText(m_strControlId);
									}
								}
							});
					builderSingle.setNegativeButton("No", null);
					builderSingle.show();
				}
			}
		});
	}

	/**
	 * Adds a new entry when no entry has this name, otherwise overwrites every field of the
	 * existing one; each name therefore appears at most once through this path.
	 */
	private void setURL(String name, String pre, String post, String controlId) {
		int index = listHistory.getPosByName(name);

		if (index == -1) {
			listHistory.add(new BaseUrlEntry(name, pre, post, controlId));
		} else {
			listHistory.get(index).setName(name);
			listHistory.get(index).setPostUrl(post);
			listHistory.get(index).setPreUrl(pre);
			listHistory.get(index).setControlId(controlId);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int i, long id) {
		if (m_bIgnoreInitialSelection) {
			m_bIgnoreInitialSelection = false;
			return;
		}
		// Position i indexes listHistory directly, which holds only because the adapter was built
		// over this same list.
		BaseUrlEntry baseUrlEntry = listHistory.get(i);
		name_url = baseUrlEntry.getName();
		post_url = baseUrlEntry.getPostUrl();
		pre_url = baseUrlEntry.getPreUrl();
		m_strControlId = baseUrlEntry.getControlId();

		if (ename_url != null) ename_url.setText(name_url);
		if (epre_url != null) epre_url.setText(pre_url);
		if (epost_url != null) epost_url.setText(post_url);
		if (m_editControlId != null) m_editControlId.setText(m_strControlId);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Spinner adapter over listHistory; both views inflate a fresh row on each call and label it
	 * with the entry name.
	 */
	class BaseUrlAdapter extends ArrayAdapter<BaseUrlEntry> {

		Activity context;

		BaseUrlAdapter(Activity context) {
			super(context, android.R.layout.simple_spinner_item, listHistory);
			this.context = context;
		}

		@Override
		public View getDropDownView(int position, View row, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
			TextView name = (TextView) row.findViewById(android.R.id.text1);
			name.setText(listHistory.get(position).getName());
			return (row);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(android.R.layout.simple_spinner_item, null);
			TextView name = (TextView) row.findViewById(android.R.id.text1);
			name.setText(listHistory.get(position).getName());
			return (row);
		}

		public String getValue(int position) {
			return "";
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}
		return false;
	}
}
