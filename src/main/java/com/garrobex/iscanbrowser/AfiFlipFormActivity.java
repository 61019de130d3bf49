package com.garrobex.iscanbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

/**
 * Screen for an AFI FLIP rule: the ID of the page control whose value decides the AFI written to
 * the scanned tag. Opened empty for a new rule, or with the rule's extras to edit it. Save returns
 * RESULT_OK with "wfr_type" = "afi flip wfr", "controlID", "wfrActive" and the common options it
 * was given, so an edit keeps them.
 */
public class AfiFlipFormActivity extends MainBroadcastActivity {

	private EditText m_editControlId = null;
	private CheckBox m_checkActive = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.afi_flip_form);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

		// Back or Up report no change.
		setResult(RESULT_CANCELED);

		final Intent it = getIntent();
		String strControlId = it.getStringExtra("controlID");
		m_editControlId = findViewById(R.id.editControlId);
		m_editControlId.setText(strControlId == null ? "" : strControlId);

		// A new rule is active.
		m_checkActive = findViewById(R.id.checkActive);
		m_checkActive.setChecked(it.getBooleanExtra("wfrActive", true));

		Button btnSave = findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobileList.gLogger.putt("AfiFlipFormActivity save\n");
				Intent result = new Intent();
				result.putExtra("wfr_type", "afi flip wfr");
				result.putExtra("controlID", m_editControlId.getText().toString());
				result.putExtra("wfrActive", m_checkActive.isChecked());
				result.putExtra("use_callmethod", it.getBooleanExtra("use_callmethod", false));
				result.putExtra("only_if_empty", it.getBooleanExtra("only_if_empty", false));
				result.putExtra("call_method", it.getStringExtra("call_method"));
				result.putExtra("use_click_on_element", it.getBooleanExtra("use_click_on_element", false));
				result.putExtra("click_element", it.getStringExtra("click_element"));
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return false;
	}
}
