/*
 * Runs a settings screen that copies stored options from the default SharedPreferences into
 * fields, binds each field to a toggle, and writes all fields back on pause, destroy, home
 * navigation and some dialog confirmations. Toggle listeners only change fields, and nothing
 * reaches storage until savePreferences runs, so loadPreferences must come before the setChecked
 * calls in onCreate. A log path asks for a Cloud-In-Hand login and a log password through chained
 * dialogs. It then zips the logger's file and starts an upload activity, whose result may lead to
 * an offer to clear the log. A settings-password dialog keeps its toggle in step with the stored
 * flag.
 */
package com.garrobex.iscanbrowser;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;

public class OptionsTab1 extends AppCompatActivity {
	public static final String OPTION_PACKET_MODE = "com.garrobex.iscanbrowser.packet_mode";
	public static final String OPTION_START_BYTE ="com.garrobex.iscanbrowser.start_byte";
	public static final String OPTION_ACTION_BYTE ="com.garrobex.iscanbrowser.action_byte";
	public static final String OPTION_BTRC ="com.garrobex.iscanbrowser.btrc";
	public static final String BT_MESSAGE_DATA = "com.garrobex.iscanbrowser.bt_message_data";
	final private boolean showNDEFDataInPopup = false;

	private Boolean landlock = false;
	private Boolean logging_on = true;
	private Boolean send_command_volume_up = false;
	private Boolean fullWebPage = false;
	/**
	 * Fixed at false; it seeds the initial values of the three fields below, and loadPreferences
	 * then overwrites all of them.
	 */
	final private Boolean multi_device = false;
	private Boolean check_for_NFC = true;
	private Boolean m_bOptionsPassword = multi_device;
	private Boolean isRemoveLeadingZero = multi_device;
	private Boolean append_scan_to_field_value = multi_device;
	private boolean m_bSaveScansToFile = false;
	private boolean enter_after_scan = false;
	/**
	 * Log size from the numeric field; it is only parsed and saved while logging is on.
	 */
	private long logging_size = 0;
	/**
	 * Bound in onCreate; savePreferences reads it when logging is on, so it must not run before
	 * onCreate has bound this field.
	 */
	private EditText editLogging = null;
	private String btsn = "";
	/**
	 * Set by the log password dialog and reset to empty on each upload button click; an empty
	 * value makes the login dialog go on to ask for it.
	 */
	private String m_strLogPassword = "";
	/**
	 * Cloud-In-Hand login, stored under isl_user; the log flow treats null or empty as not
	 * entered.
	 */
	private String m_strIslLog = "";
	private String m_strOptionsPassword = "";
	private TextView txtLogging = null;
	/**
	 * Taken from the launching intent's extra; null if the extra is absent.
	 */
	private String m_strConnectedDevice = "";
	private Button btnSendLog = null;
	CompoundButton btnOptionsPassword = null;
	/**
	 * Builders made once in onCreate and reused; each ask call resets the message and buttons
	 * before show creates a new dialog.
	 */
	AlertDialog.Builder dlgAskLogClear = null;
	AlertDialog.Builder dlgAskLogPassword = null;

	/**
	 * Writes every field in one editor batch; commit is synchronous, so the values are stored when
	 * this returns.
	 */
	public void savePreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// While logging is off the previously stored size stays. Text that is not a whole number,
		// including empty text, saves 1024: "abc" becomes 1024, while "2048" saves 2048.
		if (logging_on) {
			try {
				logging_size = java.lang.Long.parseLong(editLogging.getText().toString());
			} catch (NumberFormatException e) {
				logging_size = 1024;
			}
			editor.putLong("logging_size", logging_size);
		}
		editor.putBoolean("keyLandscapeLock", landlock);
		editor.putString("btsn", btsn);
		editor.putString("isl_user", m_strIslLog);
		editor.putString("m_strOptionsPassword", m_strOptionsPassword);
		editor.putBoolean("keyShowFullWebPage", fullWebPage);
		editor.putBoolean("logging", logging_on);
		editor.putBoolean("keyEnterAfterScan", enter_after_scan);
		editor.putBoolean("volume_up_enable", send_command_volume_up);
		editor.putBoolean("keyCheckNFC", check_for_NFC);
		editor.putBoolean("keySettingPwdEnable", m_bOptionsPassword);
		editor.putBoolean("keySaveScansToFile",m_bSaveScansToFile); 
		editor.putBoolean("keyDropLeadingZero", isRemoveLeadingZero); 
		editor.putBoolean("keyAppendScanData", append_scan_to_field_value);
		editor.commit();
	}

	/**
	 * Keys match savePreferences. Defaults for a missing key: landscape lock and NFC check keep
	 * their current field values (false and true), enter after scan is true, logging size is 4096,
	 * Bluetooth serial is "Unknown", the other strings are empty and the rest are false.
	 */
	public void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		landlock = prefs.getBoolean("keyLandscapeLock", landlock);
		fullWebPage = prefs.getBoolean("keyShowFullWebPage", false);
		enter_after_scan = prefs.getBoolean("keyEnterAfterScan", true);
		logging_on = prefs.getBoolean("logging", false);
		m_bOptionsPassword = prefs.getBoolean("keySettingPwdEnable", false);
		logging_size = prefs.getLong("logging_size", 4096);

		send_command_volume_up = prefs.getBoolean("volume_up_enable", false);
		btsn = prefs.getString("btsn", "Unknown");
		check_for_NFC = prefs.getBoolean("keyCheckNFC", check_for_NFC );
		m_bSaveScansToFile = prefs.getBoolean("keySaveScansToFile", false); 
		m_strIslLog = prefs.getString("isl_user", ""); 
		m_strOptionsPassword = prefs.getString("m_strOptionsPassword", "");
		isRemoveLeadingZero = prefs.getBoolean("keyDropLeadingZero", false);
		append_scan_to_field_value = prefs.getBoolean("keyAppendScanData", false);
	}
	/**
	 * Shows or hides the label, size field and upload button together. Showing refills the field
	 * from logging_size, so text typed before hiding is replaced by the last loaded or saved size.
	 */
	private void showLoggingUI(boolean bLoggingEnabled) {
		if (bLoggingEnabled) {
			txtLogging.setVisibility(View.VISIBLE);
			editLogging.setVisibility(View.VISIBLE);
			btnSendLog.setVisibility(View.VISIBLE);
			editLogging.setText(Long.toString(logging_size));
		}
		else {
			txtLogging.setVisibility(View.GONE);
			editLogging.setVisibility(View.GONE);
			btnSendLog.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.optionstab1);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
		// Callers see a cancelled result; nothing in this activity sets another.
		setResult(RESULT_CANCELED);
		// Must run before the setChecked calls below, which copy the loaded fields into the
		// toggles.
		loadPreferences();
		m_strConnectedDevice = getIntent().getStringExtra("com.garrobex.iscanbrowser.connecteddevice");
		txtLogging = findViewById(R.id.txt_logging_size);
		editLogging = findViewById(R.id.logging_size);
		dlgAskLogClear = new AlertDialog.Builder(this);
		// A long press on the size label offers to clear the log file; returning false leaves the
		// event unconsumed.
		txtLogging.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				askClearLog();
				
				return false;
			}
		});
		editLogging.clearFocus();
		CompoundButton chbAppend = findViewById(R.id.chbAppendScanToFieldData);
		// Most toggles get their value before their listener is attached, so the initial
		// setChecked does not fire a callback.
		chbAppend.setChecked(append_scan_to_field_value);
		chbAppend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The note appears each time the box becomes checked.
				append_scan_to_field_value = buttonView.isChecked();
				if (append_scan_to_field_value) {
					showAlert ("Note", "Appending scan to current value works if you have Web Form Rules (WFR) with defined target and WFR's 'Only if empty' not enable");
				}
			}
		});
		CompoundButton rmv_leading_zero = findViewById(R.id.removeLeadingZeroButton);
		rmv_leading_zero.setChecked(isRemoveLeadingZero);
		rmv_leading_zero.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isRemoveLeadingZero = buttonView.isChecked();
			}
		});

		CompoundButton savescans = findViewById(R.id.savescans_toggle);
		savescans.setChecked(m_bSaveScansToFile); 
		savescans.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				m_bSaveScansToFile = buttonView.isChecked();
			}
		});
		CompoundButton chkLogging = findViewById(R.id.logging_toggle);
		chkLogging.setChecked(logging_on); 
		chkLogging.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				logging_on = buttonView.isChecked();
				showLoggingUI(logging_on);
			}
		});
		CompoundButton chbLandScreen = findViewById(R.id.landlock_toggle);
		chbLandScreen.setChecked(landlock);
		chbLandScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				landlock = buttonView.isChecked();
				if (landlock) {
					Toast.makeText(getApplicationContext(),
						"Landscape lock requires iScanBrowser restart. Please quit iScanBrowser and re-launch", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		CompoundButton chbSendCommand = findViewById(R.id.sendcommand_toggle);
		chbSendCommand.setChecked(send_command_volume_up);
		chbSendCommand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				send_command_volume_up = buttonView.isChecked();
				if (send_command_volume_up) {
					Toast.makeText(getApplicationContext(),
						"Only supported on selected wireless scanners", Toast.LENGTH_LONG).show();
				}
			}
		});
		CompoundButton btnFullWebPage = findViewById(R.id.chbFullWebPage);
		btnFullWebPage.setChecked(fullWebPage);
		btnFullWebPage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				fullWebPage = buttonView.isChecked();
			}
		});
		CompoundButton chbEnter = findViewById(R.id.enter_toggle);
		// Here the listener is attached first, so the setChecked below may fire it, which only
		// writes the same value back.
		chbEnter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				enter_after_scan = buttonView.isChecked();
			}
		});
		chbEnter.setChecked(enter_after_scan);
		btnOptionsPassword = findViewById(R.id.password_toggle);
		// Set before the listener so that opening the screen does not start the password dialog.
		btnOptionsPassword.setChecked(m_bOptionsPassword);
		btnOptionsPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Any change, on or off, opens the dialog. That dialog then sets the toggle back
				// from m_bOptionsPassword, which must not open it again.
				if (isChecked != m_bOptionsPassword)
					showOptionsPasswordDlg();
			}
		});
		Button btnWfr = findViewById(R.id.btnWfr);
		btnWfr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),WFRManagerActivity.class);
				startActivity(intent);
				
			}
		});
		btnSendLog = findViewById(R.id.btn_upload_log);
		btnSendLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the password makes every upload ask for it again; without a login, the
				// login dialog runs first and then chains to the password dialog.
				m_strLogPassword  = "";
				if (isIslLoginFilled()) 
					askForLogPassword();
				else
					askForIslLogin();
			}
			
		});
		CompoundButton chbCheckNFC = findViewById(R.id.checkNFC);
		chbCheckNFC.setChecked(check_for_NFC); 
		// Hidden when MobileList.bNFCPresent is false; its stored value is still saved unchanged.
		chbCheckNFC.setVisibility(MobileList.bNFCPresent ? View.VISIBLE : View.GONE);

		chbCheckNFC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				check_for_NFC = buttonView.isChecked(); 
				// Turning the check on offers the NFC Gears install; turning it off asks nothing.
				if (check_for_NFC) {
				    launchNFCGears();
				}
			}
		});
		dlgAskLogPassword = new AlertDialog.Builder(this);
		// keep the keyboard hidden until the field is touched
		editLogging.setInputType(InputType.TYPE_NULL);
		editLogging.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On first touch the field becomes numeric so the keyboard can open. The event is
				// passed to the field itself, and true is returned so it is not handled twice.
				editLogging.setInputType(InputType.TYPE_CLASS_NUMBER);
				editLogging.onTouchEvent(event);
				return true;
			}
		});
		// Applies the loaded logging state, hiding the log widgets when logging is off.
		showLoggingUI(logging_on);// show log upload widgets
	}
	/**
	 * Used after a long press on the size label and after a successful upload. Yes clears the
	 * shared logger; No and cancel leave the file as it is.
	 */
	private void askClearLog() {
		dlgAskLogClear.setCancelable(true);
		dlgAskLogClear.setMessage("Do you want to clear Log file?");
		dlgAskLogClear.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MobileList.gLogger.clear();
			}
		});
		dlgAskLogClear.setNegativeButton("No",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dlgAskLogClear.show();
	}		

	/**
	 * Asks for the Cloud-In-Hand login and saves an entry at once. With no log password yet, the
	 * password dialog follows. A password that differs from the login sends the log, and one equal
	 * to the login shows a toast and asks for the login again. Example: password "abc" is rejected
	 * as equal to login "abc", which leads here; entering "xyz" saves it, finds "abc" non-empty
	 * and different, and sends.
	 */
	private void askForIslLogin() {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	final EditText editLogin = new EditText(this);
    	alertDialog.setTitle("iScanBrowser");
    	// This null-listener button is replaced by the setPositiveButton call below.
    	alertDialog.setPositiveButton("OK",null);
    	alertDialog.setView(editLogin);
    	alertDialog.setMessage("Please enter Cloud-In-Hand login");
    	alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				m_strIslLog = editLogin.getText().toString();
				// An empty entry only shows a toast; the dialog closes without saving or sending.
				if (isIslLoginFilled()) {
					savePreferences();
					if (m_strLogPassword.length() == 0) {
						askForLogPassword();
					} else if (!m_strLogPassword.contentEquals(m_strIslLog)) {
						doSendLog();
					} else {
						Toast.makeText(getApplicationContext(),"Cloud-In-Hand login can't be equal to iScanList log password",
								Toast.LENGTH_LONG).show();
						askForIslLogin();
					}
				} else 
					Toast.makeText(getApplicationContext(),
						"Need to enter Cloud-In-Hand login info.",Toast.LENGTH_LONG).show();
			}});
    	alertDialog.setNegativeButton("Cancel",null);
    	alertDialog.show();
	}
	/**
	 * Asks for the log password in a masked field, and a new EditText replaces the reused
	 * builder's view each time. A password equal to the login goes back to the login dialog; any
	 * other value, empty included, goes to doSendLog.
	 */
	private void askForLogPassword() {
		MobileList.gLogger.putt("OptionsActiviry.doSendLog\n");
  		final EditText editPassword = new EditText(this);
    	editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	dlgAskLogPassword.setCancelable(true);
    	dlgAskLogPassword.setView(editPassword);
    	dlgAskLogPassword.setMessage("Please enter password for Log");
    	dlgAskLogPassword.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				m_strLogPassword = editPassword.getText().toString();
				if (m_strLogPassword.contentEquals(m_strIslLog)) {
					Toast.makeText(getApplicationContext(),"Cloud-In-Hand login can't be equal to Cloud-In-Hand log password",
							Toast.LENGTH_LONG).show();
					askForIslLogin();
				} else
					doSendLog();
			}});
    	dlgAskLogPassword.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
 
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
    	});
    	dlgAskLogPassword.show();
	}

	@Override
	protected void onPause() {
		// Saving here stores changes even when the screen is left without the home button.
		savePreferences();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Saves again; after onPause this rewrites the same values.
		savePreferences();
		super.onDestroy();
	}
	/**
	 * Packs the current log file into a zip and starts the upload screen with it.
	 */
	private void doSendLog() {
		Calendar c = Calendar.getInstance(); 
		// Timestamp made of a four-digit year and a two-digit month, day, hour, minute and second,
		// in the form yyyymmdd_hhmmss.
		String s = String.format("%tY%tm%td_%tH%tM%tS",c,c,c,c,c,c);
		String localLogName = MobileList.gLogger.getFilename();
		// Keeps only the name after the last slash; with no slash, lastIndexOf gives -1, so the
		// whole name is kept.
		localLogName = localLogName.substring(localLogName.lastIndexOf("/") + 1);
		String zipLogName = String.format("/sdcard/%s_%s_%s", MobileList.m_strDeviceID, s,localLogName);
		// Every ".txt" in the path becomes ".zip"; for example, device ID D and log name log.txt
		// give /sdcard/D_<stamp>_log.zip.
		zipLogName = zipLogName.replace(".txt", ".zip");
		MobileList.gLogger.putt("Try add to zip log file: %s\n", localLogName);
		// The logger is closed before zipping and reopened at the same path afterwards, so nothing
		// writes to the file while the zip is made.
		MobileList.gLogger.close();
		String localLogPath = MobileList.gLogger.getFilename();
		MobileList.addToZip(localLogPath, zipLogName);
		MobileList.gLogger.open(MobileList.gLogger.getFilename(), true);
		doShowUploadFile(zipLogName);
	}
	private void showAlert(String strTitle, String strMessage) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(strTitle);
		alertDialog.setMessage(strMessage);
		alertDialog.setPositiveButton("OK",null);
		alertDialog.show();
	}
	/**
	 * Passes the log password and the zip path to the upload activity; request code 0xe is the one
	 * onActivityResult checks.
	 */
	void doShowUploadFile(String strFilePath) {
		Intent intent = new Intent(OptionsTab1.this, iScanListUploadFileActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("log_password", m_strLogPassword);
		bundle.putString("log_name", strFilePath);
		intent.putExtras(bundle);
		startActivityForResult(intent,0xe);			
	}
	boolean isIslLoginFilled() {
		return (m_strIslLog != null && m_strIslLog.length() > 0);
	}
	/**
	 * Handles only request 0xe with result data. On upload_ok the message is shown as a toast and
	 * clearing the log is offered; otherwise the message appears in an alert. A result without
	 * data is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) 
	{
		if (requestCode == 0xe && data != null) 
		{
			final String strMsg = data.getStringExtra("msg");
			if (data.getBooleanExtra("upload_ok", false)) {
				Toast.makeText(getApplicationContext(), strMsg,Toast.LENGTH_LONG).show();
				askClearLog();
			} else
				showAlert("iScanBrowser", strMsg);
		}
	}
	/**
	 * Offers to open the store search for NFC Gears. Either answer sets check_for_NFC to the
	 * opposite of the don't-ask box, so ticking it stores false at the next save; Yes then starts
	 * an ACTION_VIEW intent with a market URI.
	 */
	private void launchNFCGears() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
    	View layout = inflater.inflate(R.layout.check_nfc, (ViewGroup)findViewById(R.id.layout_root_NFC));
    	final CheckBox checkDontAsk = layout.findViewById(R.id.dontAskAgain);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setView(layout);
		builder.setTitle("Install NFC Gears application?");
		builder.setMessage("This application can use the NFC reader in this device. " +
				"Would you like to install NFC Gears?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				check_for_NFC = !checkDontAsk.isChecked();
				Uri u = Uri.parse("market://search?q=pname:com.garrobex.nfcgears");
			    Intent intent = new Intent(Intent.ACTION_VIEW, u);
			    startActivity(intent);
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				check_for_NFC = !checkDontAsk.isChecked(); 
			}
		});
		builder.show();		
	}

	/**
	 * Edits the settings password and its enable flag together, prefilled from the fields. Done
	 * commits both, puts the toggle back in line and saves at once, while Cancel or back only
	 * resets the toggle from the stored flag. Because the toggle then equals m_bOptionsPassword,
	 * its listener does not reopen this dialog. Example: flag false, toggle turned on, box left
	 * unticked, then Done; the flag stays false and the toggle returns to off.
	 */
	private void showOptionsPasswordDlg() {
    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	View layout = inflater.inflate(R.layout.options_password, (ViewGroup)findViewById(R.id.layout_root));
    	final EditText editPassword = layout.findViewById(R.id.editPass);
    	final CheckBox checkEnable = layout.findViewById(R.id.checkEnable);
    	editPassword.setText(m_strOptionsPassword);
    	checkEnable.setChecked(m_bOptionsPassword);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setView(layout);
		builder.setTitle("Settings password protection");
		builder.setMessage("Enter password for access to Settings dialog and tap Done.");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				btnOptionsPassword.setChecked(m_bOptionsPassword);
			}
		});
		builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				m_bOptionsPassword = checkEnable.isChecked(); 
				m_strOptionsPassword = editPassword.getText().toString();
				btnOptionsPassword.setChecked(m_bOptionsPassword);
				savePreferences();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				btnOptionsPassword.setChecked(m_bOptionsPassword);
			}
		});
		builder.show();	
	}
	/**
	 * Home saves and finishes; every item, home included, returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				savePreferences();
				finish();
		}
		return false;
	}
}
