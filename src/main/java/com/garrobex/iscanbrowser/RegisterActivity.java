/*
 * Shows the registration screen: it reads a registration type from the launching Intent, shows the
 * device ID split into groups, and picks one of three states: an auto-dismiss countdown, a
 * registered view, or an unlicensed view. Both buttons go through saveRegKey, which stores the
 * typed key under "reg_key" in the default SharedPreferences and sets the result before the
 * activity finishes. The countdown runs only if setAutodismiss was called before onCreate reads
 * m_bAutoDismiss.
 */
package com.garrobex.iscanbrowser;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends MainBroadcastActivity {

	public static int REG_RESULT_OK = 2;
	public static int REG_RESULT_RVW = 3;
	public static String EXTRA_REG_KEY = "reg_key";

	private TimerTask taskCountdown = null;
	private Timer timerCountdown = null;
	private int m_iTick = 10;
	private TextView textCountdown;
	private boolean m_bAutoDismiss = false;
	private int m_iRType = 0;
	private TextView textKey;
	private EditText editKey;
	private TextView textID;
	private TextView editID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobileList.gLogger.putt("RegisterActivity.onCreate\n");

		setContentView(R.layout.registration);

		m_iRType = super.getIntent().getIntExtra(
				"com.garrobex.iscanbrowser.reg_type", 0);

		// Sets the default result, so leaving through back or the countdown reports
		// RESULT_CANCELED; only the two buttons replace it.
		setResult(RESULT_CANCELED);

		textCountdown = (TextView) findViewById(R.id.txt_count_down);

		// Register Button clicked
		Button btnReg = (Button) findViewById(R.id.button_reg);
		btnReg.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				saveRegKey(REG_RESULT_OK);
				RegisterActivity.this.finish();
			}
		});

		// Send for Review Button clicked
		Button btnRvw = (Button) findViewById(R.id.button_rvw);
		btnRvw.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				saveRegKey(REG_RESULT_RVW);
				RegisterActivity.this.finish();
			}
		});

		// setup key entry and device ID

		textKey = (TextView) findViewById(R.id.txt_key);
		textID = (TextView) findViewById(R.id.txt_device_id);
		editKey = (EditText) findViewById(R.id.reg_key);
		editKey.setInputType( InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS );
		editID = (TextView) findViewById(R.id.device_id);

		String id = MobileList.m_strDeviceID;
		
		MobileList.gLogger.putt("RegisterActivity.onCreate\n");
		MobileList.gLogger.putt("device ID(%d):%s\n", id.length(), id);
		
		// In the all-zero ID case the key entry and both buttons are hidden and the ID field shows
		// a WiFi prompt in red instead.
		if ( id.contentEquals("0000000000000000") ) {

			// hide unhandy controls
			btnReg.setVisibility(View.GONE);
			btnRvw.setVisibility(View.GONE);
			textKey.setVisibility(View.GONE);
			editKey.setVisibility(View.GONE);
			textID.setVisibility(View.GONE);
			editID.setTextColor(Color.RED);
			editID.setTextSize(14.0f);
			editID.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			id = "Please enable WiFi module and connect it to WLAN.";
		} else {

			// split the device ID into dash-separated groups of four
			String tmp;
			tmp = "";
			// The ID must have at least 16 characters or substring throws; for example
			// "0123456789ABCDEF" becomes "0123-4567-89AB-CDEF", and characters past the sixteenth
			// are dropped.
			tmp +=  id.substring(0, 4); 
			int nParts = 4;
			for ( int i = 1; i < nParts; i++ ) {
				tmp += "-";
				tmp += id.substring(4 * i, 4 * i + 4); 
			}
			id = tmp;
		}

		editID.setText(id);

		if (m_bAutoDismiss) {
			taskCountdown = new TimerTask() {
				@Override
				public void run() {
					// Timer runs this off the UI thread, so text updates go through runOnUiThread;
					// starting at 10, the first tick after one second shows 9, and the tick that
					// reaches 0 stops the timer and finishes, about 10 seconds in all.
					m_iTick--;
					if (m_iTick > 0) {
						runOnUiThread(new Runnable() {
							public void run() {
								String txt = String.format(
										"Register iScanBrowser or wait %d sec",
										m_iTick);
								textCountdown.setText(txt);
							}
						});
					} else {
						taskCountdown.cancel();
						timerCountdown.cancel();
						RegisterActivity.this.finish();
					}
				}
			};

			timerCountdown = new Timer();
			timerCountdown.scheduleAtFixedRate(taskCountdown, 1000L, 1000L);

		} else if (m_iRType > 0) {
			textCountdown.setText("iScanBrowser is REGISTERED");
			textCountdown.setTextColor( Color.GREEN );
			// A type of 1 means Professional; any other positive type shows Power Upgrade.
			if ( m_iRType == 1 ) {
				textKey.setText("Licensed: Professional");
			} else {
				textKey.setText("Licensed: Power Upgrade");
			}
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The saved key is loaded and the field then hidden and disabled, so pressing Done
			// saves the same key back.
			editKey.setText(prefs.getString("reg_key", ""));
			editKey.setEnabled(false);
			editKey.setInputType( InputType.TYPE_NULL );
			editKey.setVisibility( View.GONE );
			btnReg.setText("Done");
			ViewGroup.LayoutParams param;
			param = btnReg.getLayoutParams();
			// The Register button is stretched to full width because the Review button is hidden
			// below.
			param.width = ViewGroup.LayoutParams.MATCH_PARENT;
			btnReg.setLayoutParams(param);
			btnRvw.setVisibility(View.GONE);
		} else {
			textCountdown.setText("iScanBrowser is UNLICENSED");
			textCountdown.setTextColor( Color.RED );
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	void setAutodismiss(int nsec) {
		m_iTick = nsec;
		m_bAutoDismiss = true;
	}

	void saveRegKey(int result) {

		// The Intent carries no extras; the key reaches other code only through the preference.
		Intent data = new Intent();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("reg_key", editKey.getText().toString());
		// commit writes synchronously, so the key is stored before finish is called.
		editor.commit();
		setResult(result, data);
	}

}
