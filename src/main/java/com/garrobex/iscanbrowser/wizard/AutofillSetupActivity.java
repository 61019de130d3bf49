/*
 * Drives the first step of the auto-fill rule wizard. It asks the main browser activity to scan
 * the current page for input controls, shows how many were found, and passes their IDs to
 * PageCtrlWithNameMappingActivity. That activity's result becomes this activity's own result, with
 * the URL and a wfr_type of auto_fill. The scan button shows a progress dialog and arms a 3-second
 * timer. A found-elements message on handler cancels the timer; otherwise the timer reloads the
 * page and scans again. In edit mode the stored mapping skips the scan and goes straight to
 * mapping.
 */
package com.garrobex.iscanbrowser.wizard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.iscanbrowser.MainBroadcastActivity;
import com.garrobex.iscanbrowser.MobileList;
import com.garrobex.iscanbrowser.R;

import java.util.HashMap;
import java.util.HashSet;

public class AutofillSetupActivity extends MainBroadcastActivity {
	private static final int REQUEST_GET_PAGE_ELEMENT_ID = 1;
	private static final int REQUEST_CTRL_WITH_NAME_MAPPING = 2;
	/**
	 * The only what value handler reacts to; a message with any other what is ignored.
	 */
	public static final int MSG_FOUND_ELEMENT_FINISHED = 1;

	/**
	 * Fires when no scan result arrived within the timer delay. With attempt starting at 0 it
	 * retries at attempt 0, 1, 2 and 3. That makes four reloads and rescans after the first scan;
	 * the fifth timeout resets the count, stops the timer and shows the failure alert. Each retry
	 * goes through startSearchingElements, which replaces barProgressDialog and rearms this
	 * runnable.
	 */
	Runnable stopPreviousSearchAndMakeNewSearch = new Runnable() {
		@Override
		public void run() {
			barProgressDialog.dismiss();
			if(attempt <= 3 ){
				MobileList.mMainActivity.reloadWebView();
				startSearchingElements();
				attempt++;
			}else{
				attempt = 0;
				stopGetElemetTimer();
				showAlert("Sorry, something went wrong. Try to create Web Form Rule (WFR) again");
			}
		}
	};
	/**
	 * Static, so the count is shared across instances. It is reset when a result arrives or the
	 * retries run out.
	 */
	static int attempt = 0;
	/**
	 * The message's obj is the set of element IDs found, or null when none were found. A result
	 * cancels the pending retry and resets attempt, so a late timer cannot start another scan
	 * after the result dialog is shown.
	 */
	public final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_FOUND_ELEMENT_FINISHED: {
				stopGetElemetTimer();
				barProgressDialog.dismiss();
				attempt = 0;
				HashSet<String> resultSet = (HashSet<String>) msg.obj;
				if(resultSet == null){
					showElementFoundResult("Please note", "No input elements with type found for this url:\n"+url, null,url);
				}else{
					showElementFoundResult("Success", "Found " + resultSet.size() + " elements for URL:\n"+url, resultSet,url);
				}
			}
			break;
			default:
				break;
			}
		}
	};
	TextView tvURL;
	String url;
	/**
	 * Set in onCreate to this instance's handler, so code holding only the static reference can
	 * post MSG_FOUND_ELEMENT_FINISHED to the most recently created instance.
	 */
	public static  Handler m_tmpHandler;
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autofill_setup_activity);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
		tvURL = (TextView) findViewById(R.id.tvURL);
		// The url field holds the last URL from the MLPREFS preferences, or an empty string if
		// none was saved; it is shown on screen and used in the scan and result messages.
		url = getLastURL();
		tvURL.setText(url);
		Button btnStartAutoFillSetup = (Button) findViewById(R.id.btnStartAutoFillSetup);
		btnStartAutoFillSetup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearchingElements();
			}
		});

		// Edit mode reuses an existing rule: the intent's elementIDs map and url go straight to
		// the mapping screen, and this local url shadows the field.
		boolean isEdit = getIntent().getBooleanExtra("edit", false);
		if (isEdit) {
			String url = getIntent().getStringExtra("url");

			HashMap<String,String> hashMap = (HashMap<String,String>)getIntent().getSerializableExtra("elementIDs");
			startMappingActivity(hashMap, url);
		}
		m_tmpHandler = handler;
	}

	private String getLastURL() {
		String lastURL;

		SharedPreferences prefs =  getSharedPreferences(MobileList.MLPREFS, 0);
		lastURL = prefs.getString("last_url", "");
		return lastURL;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The toolbar up arrow closes the wizard without setting a result.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled mapping screen closes this activity too, while an OK result with a null or
		// empty map leaves it open.
		if (requestCode == REQUEST_CTRL_WITH_NAME_MAPPING) {
			if(resultCode == RESULT_OK){
				HashMap<String,String> ctrlWithNameMapping = (HashMap<String,String>) intent.getSerializableExtra("ctrlWithNameMapping");
				String url = intent.getStringExtra("url");
				if(ctrlWithNameMapping != null && ctrlWithNameMapping.size()>0){
					Intent data = new Intent();
					// Activity finished ok, return the data
					data.putExtra("ctrlWithNameMapping", ctrlWithNameMapping);
					data.putExtra("applyForURL", url);
					data.putExtra("wfr_type", "auto_fill");
					setResult(RESULT_OK, data);

					finish();

				}
			}else{
				finish(); //exit auto-fill configuration & close activity
			}
		}
	}

	/**
	 * Gives every found ID a null value, which the mapping screen shows as None, meaning not yet
	 * assigned.
	 */
	private HashMap<String,String> createMapWithEmptyMappedFields(HashSet<String> resultSet){
		HashMap<String,String> res = new HashMap<String,String>();

		for(String id: resultSet){
			res.put(id, null);
		}

		return res;
	}
	/**
	 * Cancelling the old timer first keeps only one retry pending, whether the scan was started by
	 * the button or by a retry.
	 */
	private void startSearchingElements(){
		stopGetElemetTimer();
		barProgressDialog = new ProgressDialog(this);

		barProgressDialog.setTitle("Getting elements");
		barProgressDialog.setMessage("Trying to get elements from page "+url);
		barProgressDialog.show();
		MobileList.mMainActivity.startFindElement();
		startGetElemetTimer();
	}
	ProgressDialog barProgressDialog;
	private void startGetElemetTimer(){
		MobileList.gLogger.putt("AutofillSetupActivity startGetElemetTimer\n");
		handler.postDelayed(stopPreviousSearchAndMakeNewSearch, 3000); //3 sec delay before retrying the search
	}
	private void stopGetElemetTimer() {
		MobileList.gLogger.putt("AutofillSetupActivity stopGetElemetTimer\n");
		handler.removeCallbacks(stopPreviousSearchAndMakeNewSearch);
	}


	private void startMappingActivity(HashMap<String,String> hashMap, String url){
		Intent intent = new Intent(this, PageCtrlWithNameMappingActivity.class);
		intent.putExtra("elementIDs", hashMap);
		intent.putExtra("url", url);
		startActivityForResult(intent, REQUEST_CTRL_WITH_NAME_MAPPING);
	}
	/**
	 * The dialog cannot be dismissed by back or an outside touch, so OK decides the next step. A
	 * non-empty set opens the mapping screen; an empty or null set closes the wizard.
	 */
	protected void showElementFoundResult(String Title, String msg, final HashSet resultSet, final String url) {
		MobileList.gLogger.putt("AutofillSetupActivity showElementFoundResult\n");
		final AlertDialog.Builder dlg_builder = new AlertDialog.Builder(this);
		dlg_builder.setTitle(Title);
		dlg_builder.setCancelable(false);
		dlg_builder.setMessage(msg);

		dlg_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(resultSet!= null && resultSet.size() > 0){
					HashMap<String,String> hashMap = createMapWithEmptyMappedFields(resultSet);
					startMappingActivity(hashMap, url);
				}else{
					finish();
				}

			}
		});
		dlg_builder.show();
	}
	protected void showAlert(String msg) {
		MobileList.gLogger.putt("AutofillSetupActivity showAlert\n");
		final AlertDialog.Builder dlg_builder = new AlertDialog.Builder(this);

		dlg_builder.setMessage(msg);
		dlg_builder.setPositiveButton("OK", null);
		dlg_builder.show();
	}
	@Override
	protected void onStop() {
		super.onStop();
		stopGetElemetTimer();
	}
}
