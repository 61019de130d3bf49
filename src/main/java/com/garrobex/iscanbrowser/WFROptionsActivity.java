/*
 * Edits the options of one scan action (its wfr type) and hands them back to the caller as a
 * result Intent. onCreate reads the incoming extras, lets the matching fill method preset the mode
 * flags and text fields, then binds every view to those fields. Click handlers keep the fields
 * current while the screen is open. The four mode flags act as one choice, because each radio
 * handler sets its own flag and clears the other three. Save calls setResult(), which reads the
 * edit texts, writes every value back under the same extra keys and finishes, while the setup URL
 * button round-trips through SetupUrlActivity and onActivityResult.
 */
package com.garrobex.iscanbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class WFROptionsActivity extends MainBroadcastActivity {
	
	/**
	 * Request code for SetupUrlActivity; onActivityResult ignores results that carry any other
	 * code.
	 */
	private final static int REQUEST_SETUP_URL = 1;
	
	private RadioButton m_rbUsePageUrl = null;
	private RadioButton m_rbUseControlId = null;
	private RadioButton m_rbUseActiveField = null;
	private RadioButton m_rbScanAsUrl = null;
	private Button m_btnSetupUrl = null;
	private EditText m_editControlId = null;
	private EditText m_editMethodName = null;
	private TextView tvApplyForUrl, tvQTYControlID;
	private EditText etApplyForURL = null;
	private EditText etQTYControlId = null;
	private CheckBox chbPromptForQty;
	private CheckBox chbSimulateSubmit;

	private EditText editClickElement = null;

	/**
	 * Mode flags: page URL starts true, so a wfr type that matches none of the fill methods leaves
	 * page URL mode selected.
	 */
	private boolean m_bUsePageUrl = true;
	private boolean m_bUseControlId = false;
	private boolean m_bUseActiveField = false;
	private boolean m_bUseScanAsUrl = false;
	private boolean m_bCallMethod = false;
	private boolean m_bOnlyIfEmpty = false;
	private boolean isSimulateSubmit = false;
	private boolean isPromptForQty = false;
	private boolean isActive = false;
	private boolean isUseClickElement = false;

	private String m_strWfr = "";
	private String m_strSetupUrl = "";
	/**
	 * Stay null unless the screen opens in setup URL mode or SetupUrlActivity returns RESULT_OK.
	 */
	private String m_strPreURL;
	private String m_strPostURL;
	private String m_strControlIDURL;
	private String m_strControlId = "";
	private String m_strMethodName = "";
	private String strApplyForURL = "";
	private String strQTYControlId = "";
	private String m_strClickElementName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfr_options);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
		
		Intent it = getIntent();
		// Compared with contentEquals against the four literal mode names, both to pick a fill
		// method and to set field visibility further down.
		m_strWfr = it.getStringExtra("wfr_type");
		m_bCallMethod = it.getBooleanExtra("use_callmethod", false);
		m_bOnlyIfEmpty = it.getBooleanExtra("only_if_empty", false);
		isActive = it.getBooleanExtra("wfrActive", false);
		
		m_strMethodName = it.getStringExtra("call_method");
		// Null becomes "" so setText and the result extras never receive null for the method name.
		if (m_strMethodName == null) m_strMethodName = "";

		isUseClickElement = it.getBooleanExtra("use_click_on_element", false);
		m_strClickElementName = it.getStringExtra("click_element");
		if (m_strClickElementName == null) m_strClickElementName = "";

		// The fill methods must run before the views are bound, because the setChecked and setText
		// calls below read the fields they set.
		if (m_strWfr.contentEquals("scan as url")) {
			fillScanAsUrl(it);
		}

		if (m_strWfr.contentEquals("setup url")) {
			fillSetupUrl(it);
		}
		
		if (m_strWfr.contentEquals("setup control_id")) {
			fillSetupControlId(it);
		}

		if (m_strWfr.contentEquals("setup active field")) {
			fillSetupActiveFieldPost(it);
		}

		tvApplyForUrl = (TextView)findViewById(R.id.tvApplyForUrl);
		tvQTYControlID = findViewById(R.id.tvQTYControlID);
		etApplyForURL = (EditText)findViewById(R.id.etApplyForURL);
		etApplyForURL.setText(strApplyForURL);
		etQTYControlId = (EditText)findViewById(R.id.etQTYControlID);
		etQTYControlId.setText(strQTYControlId);
		
		// Use the setup URL
		m_rbUsePageUrl = (RadioButton)findViewById(R.id.radio0);
		m_rbUsePageUrl.setChecked(m_bUsePageUrl);
		// Clears the other three flags and unchecks their buttons by hand, which keeps a single
		// mode selected; page URL mode has no per-field options, so both option groups are hidden.
		m_rbUsePageUrl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_bUsePageUrl = true;
				m_bUseControlId = false;
				m_bUseActiveField = false;
				m_bUseScanAsUrl = false;
				m_rbUseControlId.setChecked(m_bUseControlId);
				m_rbUseActiveField.setChecked(m_bUseActiveField);
				m_rbScanAsUrl.setChecked(m_bUseScanAsUrl);
				hideViewElements();
				hideViewPromptQtyElements();
			}
		});
		
		// Use Setup Control ID
		m_rbUseControlId = (RadioButton)findViewById(R.id.radio1);
		m_rbUseControlId.setChecked(m_bUseControlId);
		// Re-syncs the prompt checkbox from isPromptForQty, which keeps its last value even while
		// the checkbox was hidden, then shows or hides the quantity fields to match.
		m_rbUseControlId.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_bUsePageUrl = false;
				m_bUseControlId = true;
				m_bUseActiveField = false;
				m_bUseScanAsUrl = false;
				m_rbUsePageUrl.setChecked(m_bUsePageUrl);
				m_rbUseActiveField.setChecked(m_bUseActiveField);
				m_rbScanAsUrl.setChecked(m_bUseScanAsUrl);
				showViewElements();
				if (isPromptForQty) {
					chbPromptForQty.setChecked(true);
					showViewPromptQtyElements();
				} else {
					chbPromptForQty.setChecked(false);
					hideViewPromptQtyElements();
				}
			}
		});
		
		// Use the active field
		m_rbUseActiveField = (RadioButton)findViewById(R.id.radio2);
		m_rbUseActiveField.setChecked(m_bUseActiveField);
		// Same handling as control ID mode: per-field options are shown and the quantity fields
		// follow isPromptForQty.
		m_rbUseActiveField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_bUsePageUrl = false;
				m_bUseControlId = false;
				m_bUseActiveField = true;
				m_bUseScanAsUrl = false;
				m_rbUsePageUrl.setChecked(m_bUsePageUrl);
				m_rbUseControlId.setChecked(m_bUseControlId);
				m_rbScanAsUrl.setChecked(m_bUseScanAsUrl);
				showViewElements();
				if (isPromptForQty) {
					chbPromptForQty.setChecked(true);
					showViewPromptQtyElements();
				} else {
					chbPromptForQty.setChecked(false);
					hideViewPromptQtyElements();
				}
			}
		});
		
		// Use Scan Data as URL
		m_rbScanAsUrl = (RadioButton)findViewById(R.id.radio3);
		m_rbScanAsUrl.setChecked(m_bUseScanAsUrl);
		// Scan-as-URL mode, like page URL mode, hides every per-field option.
		m_rbScanAsUrl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_bUsePageUrl = false;
				m_bUseControlId = false;
				m_bUseActiveField = false;
				m_bUseScanAsUrl = true;
				m_rbUsePageUrl.setChecked(m_bUsePageUrl);
				m_rbUseControlId.setChecked(m_bUseControlId);
				m_rbUseActiveField.setChecked(m_bUseActiveField);
				hideViewElements();
				hideViewPromptQtyElements();
			}
		});
		
		// Set up the URL button
		m_btnSetupUrl = (Button)findViewById(R.id.btnSetupUrl);
		m_btnSetupUrl.setText(m_strSetupUrl);
		m_btnSetupUrl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens SetupUrlActivity with the current URL name; the new values come back
				// through onActivityResult.
				doSetupURL(-1);
			}
		});
		
		// Set the control ID
		m_editControlId = (EditText)findViewById(R.id.editControlId);
		m_editControlId.setText(m_strControlId);

		// Set the Method Name
		m_editMethodName = (EditText)findViewById(R.id.editMethod);
		m_editMethodName.setText(m_strMethodName);

		// Set the click element name
		editClickElement = (EditText)findViewById(R.id.editClickElement);
		editClickElement.setText(m_strClickElementName);

		// Set the Call Method Checkbox
		final CheckBox checkCallMethod = (CheckBox)findViewById(R.id.checkCallMethod);
		checkCallMethod.setChecked(m_bCallMethod);
		// Each checkbox writes its state into a field at once; setResult() reads these fields, not
		// the checkboxes.
		checkCallMethod.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_bCallMethod = checkCallMethod.isChecked();
			}
		});

		// Set the Click Element Checkbox
		final CheckBox checkClickElement = (CheckBox)findViewById(R.id.checkClickElement);
		checkClickElement.setChecked(isUseClickElement);
		checkClickElement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isUseClickElement = checkClickElement.isChecked();
			}
		});

		final CheckBox checkOnlyIfEmpty = (CheckBox)findViewById(R.id.checkOnlyIfEmpty);
		checkOnlyIfEmpty.setChecked(m_bOnlyIfEmpty);
		checkOnlyIfEmpty.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_bOnlyIfEmpty = checkOnlyIfEmpty.isChecked();
			}
		});

		chbPromptForQty = (CheckBox)findViewById(R.id.chbPromptForQty);
		chbPromptForQty.setChecked(isPromptForQty);
		chbPromptForQty.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggling shows or hides the simulate-submit box and the quantity control ID
				// fields, but not the prompt checkbox itself.
				isPromptForQty = chbPromptForQty.isChecked();
				if (isPromptForQty)	showViewPromptQtyElements();
				else hideViewPromptQtyElements();
			}
		});

		chbSimulateSubmit = (CheckBox)findViewById(R.id.chbSubmit);
		chbSimulateSubmit.setChecked(isSimulateSubmit);
		chbSimulateSubmit.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				isSimulateSubmit = chbSimulateSubmit.isChecked();
			}
		});

		// Set the save button action
		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult();
			}
		});
		
		// Must come after chbPromptForQty and chbSimulateSubmit are found, since the hide and show
		// methods touch them. Example: "setup active field" with no isPromptForQty extra defaults
		// to true, so the quantity fields start visible; "setup control_id" defaults to false, so
		// they start hidden.
		if (m_strWfr.contentEquals("scan as url")) {
			hideViewElements();
		}
		if (m_strWfr.contentEquals("setup url")) {
			hideViewElements();
		}
		if (m_strWfr.contentEquals("setup control_id")) {
			showViewElements();
			if (isPromptForQty)
				showViewPromptQtyElements();
			else hideViewPromptQtyElements();
		}
		if (m_strWfr.contentEquals("setup active field")) {
			showViewElements();
			if (isPromptForQty) showViewPromptQtyElements();
			else hideViewPromptQtyElements();
		}
		
		// The result defaults to canceled, so leaving by back or by the home arrow returns
		// RESULT_CANCELED; only Save replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}
	/**
	 * Sets the flags only; this mode reads no extra from the Intent.
	 */
	private void fillScanAsUrl(Intent it) {
		m_bUseActiveField = false;
		m_bUseControlId = false;
		m_bUsePageUrl = false;
		m_bUseScanAsUrl = true;
	}

	/**
	 * Also loads the URL name and the pre, post and control-ID URLs; only the name is defaulted to
	 * "", so the other three may stay null.
	 */
	private void fillSetupUrl(Intent it) {
		m_bUseActiveField = false;
		m_bUseControlId = false;
		m_bUsePageUrl = true;
		m_strSetupUrl = it.getStringExtra("name_url");
		if (m_strSetupUrl == null) m_strSetupUrl = "";
		m_strPreURL = it.getStringExtra("pre_url");
		m_strPostURL = it.getStringExtra("post_url");
		m_strControlIDURL = it.getStringExtra("controlid_url");
	}

	/**
	 * Reads the control ID, the apply-for-URL, the quantity control ID and both quantity flags,
	 * with null strings replaced by "" after reading.
	 */
	private void fillSetupControlId(Intent it) {
		m_bUseControlId = true;
		m_bUsePageUrl = false;
		m_bUseActiveField = false;
        m_strControlId = it.getStringExtra("controlID");
		strApplyForURL = it.getStringExtra("applyForURL");
		strQTYControlId = it.getStringExtra("strQTYControlId");

		isSimulateSubmit = it.getBooleanExtra("isSimulateSubmit", false);
		isPromptForQty = it.getBooleanExtra("isPromptForQty", false);

        if (m_strControlId == null) m_strControlId = "";
		if (strApplyForURL == null) strApplyForURL = "";
		if (strQTYControlId == null) strQTYControlId = "";
	}

	private void fillSetupActiveFieldPost(Intent it) {
		m_bUseActiveField = true;
		m_bUsePageUrl = false;
		m_bUseControlId = false;

		strApplyForURL = it.getStringExtra("applyForURL");
		strQTYControlId = it.getStringExtra("strQTYControlId");

		isSimulateSubmit = it.getBooleanExtra("isSimulateSubmit", false);
		// Prompt for quantity defaults to true here, while control ID mode defaults it to false.
		isPromptForQty = it.getBooleanExtra("isPromptForQty", true);

		if (strApplyForURL == null) strApplyForURL = "";
		if (strQTYControlId == null) strQTYControlId = "";
	}
	
	/**
	 * The flags are tested in turn, and because the radio handlers keep one set, one branch wins.
	 * Example: an unknown wfr type with no radio click keeps m_bUsePageUrl true, so the result is
	 * "setup url". The control ID text is read only in control ID mode; otherwise the value from
	 * the opening Intent is passed on.
	 */
	private void setResult() {
		Intent it = new Intent();
		if (m_bUseScanAsUrl) {
			m_strWfr = "scan as url";
		}
		if (m_bUsePageUrl) {
			m_strWfr = "setup url";
		}
		if (m_bUseControlId) {
			m_strWfr = "setup control_id";
			m_strControlId = m_editControlId.getText().toString();
			strApplyForURL = etApplyForURL.getText().toString();
			strQTYControlId = etQTYControlId.getText().toString();
		}
		if (m_bUseActiveField) {
			m_strWfr = "setup active field";
			strApplyForURL = etApplyForURL.getText().toString();
			strQTYControlId = etQTYControlId.getText().toString();
		}
		strApplyForURL = etApplyForURL.getText().toString();
		m_strMethodName = m_editMethodName.getText().toString();
		m_strClickElementName = editClickElement.getText().toString();

		// Every key is written whatever the mode, so the caller always gets the full set of extras
		// back.
		it.putExtra("wfr_type", m_strWfr);
		it.putExtra("name_url", m_strSetupUrl);
		it.putExtra("use_callmethod", m_bCallMethod);
		it.putExtra("only_if_empty", m_bOnlyIfEmpty);
		it.putExtra("call_method", m_strMethodName);
		it.putExtra("controlID", m_strControlId);
		it.putExtra("applyForURL", strApplyForURL);
		// Pre, post and control-ID URLs are the ones given when the screen opened, or those the
		// setup URL screen returned.
		it.putExtra("pre_url", m_strPreURL);
		it.putExtra("post_url", m_strPostURL);
		it.putExtra("controlid_url", m_strControlIDURL);
		it.putExtra("isPromptForQty", isPromptForQty);
		it.putExtra("isSimulateSubmit", isSimulateSubmit);
		it.putExtra("strQTYControlId", strQTYControlId);

		it.putExtra("click_element", m_strClickElementName);
		it.putExtra("use_click_on_element", isUseClickElement);
		it.putExtra("wfrActive", isActive);
		setResult(RESULT_OK, it);
		finish();
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SETUP_URL) {
			// A canceled URL setup leaves the old URLs and the button label unchanged.
			if (resultCode == RESULT_OK) {
				m_strSetupUrl = data.getStringExtra("name_url");
				m_strPreURL = data.getStringExtra("pre_url");
				m_strPostURL = data.getStringExtra("post_url");
				m_strControlIDURL = data.getStringExtra("controlid_url");
				m_btnSetupUrl.setText(m_strSetupUrl);
			}
		}
	}
	
	protected void doSetupURL(int position) {
		Intent it = new Intent(this, SetupUrlActivity.class);
		it.putExtra("name_url", m_strSetupUrl);
		startActivityForResult(it, REQUEST_SETUP_URL);
	}

	/**
	 * Hides the apply-for-URL row, the prompt and submit checkboxes and the quantity control ID
	 * row together.
	 */
	private void hideViewElements() {
		tvApplyForUrl.setVisibility(View.GONE);
		etApplyForURL.setVisibility(View.GONE);
		chbPromptForQty.setVisibility(View.GONE);
		chbSimulateSubmit.setVisibility(View.GONE);
		tvQTYControlID.setVisibility(View.GONE);
		etQTYControlId.setVisibility(View.GONE);
	}

	private void showViewElements() {
		tvApplyForUrl.setVisibility(View.VISIBLE);
		etApplyForURL.setVisibility(View.VISIBLE);
		chbPromptForQty.setVisibility(View.VISIBLE);
		chbSimulateSubmit.setVisibility(View.VISIBLE);
		tvQTYControlID.setVisibility(View.VISIBLE);
		etQTYControlId.setVisibility(View.VISIBLE);
	}

	/**
	 * Leaves chbPromptForQty visible so the user can turn prompting back on.
	 */
	private void hideViewPromptQtyElements() {
		chbSimulateSubmit.setVisibility(View.GONE);
		tvQTYControlID.setVisibility(View.GONE);
		etQTYControlId.setVisibility(View.GONE);
	}

	private void showViewPromptQtyElements() {
		chbSimulateSubmit.setVisibility(View.VISIBLE);
		tvQTYControlID.setVisibility(View.VISIBLE);
		etQTYControlId.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Finishing here keeps the RESULT_CANCELED set in onCreate.
		if(item.getItemId() == android.R.id.home) {
			finish();
		}
		return false;
	}
}
