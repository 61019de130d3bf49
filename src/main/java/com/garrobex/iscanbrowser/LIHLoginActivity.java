/*
 * Lets the user enter a login name and password, prefilled with the decrypted stored values. On OK
 * both are encrypted and stored before the screen returns RESULT_OK to its caller, and Cancel or
 * back returns RESULT_CANCELED.
 */
package com.garrobex.iscanbrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garrobex.iscanbrowser.utils.AccountCridentEncrypt;

public class LIHLoginActivity extends MainBroadcastActivity {

	/**
	 * Each field is encrypted separately and written through the application's setters, and
	 * onCreate reads them back through the matching decrypt getters.
	 */
	public void savePreferences() {
		PreferenceManager.getDefaultSharedPreferences( this ).edit();
		EditText etName = (EditText) findViewById( R.id.txtlihuser );
		EditText etPW = (EditText) findViewById( R.id.txtlihpass );
		String name = etName.getText().toString();
		String password = etPW.getText().toString();
		MobileListApplication.setLIHLogin( LIHLoginActivity.this, AccountCridentEncrypt.encrypt(name) );
		MobileListApplication.setLIHPW( LIHLoginActivity.this, AccountCridentEncrypt.encrypt(password) );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		Intent intent = getIntent();
		// The extra defaults to true, so callers that pass nothing get the login caption; false
		// switches the button text to "OK".
		boolean forlogin = intent.getBooleanExtra( "login", true );
		// the "login" extra selects the caption of the login button
		setContentView( R.layout.lih_login );
		// Set before the buttons are wired so that leaving by back or Cancel reports a cancel;
		// only the login button replaces it with RESULT_OK, after saving.
		setResult( Activity.RESULT_CANCELED );
		Button btnCancel = (Button) findViewById( R.id.btnCancel );
		if( btnCancel != null ) {
			btnCancel.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					finish();
				}
			} );
		}
		Button btnOk = (Button) findViewById( R.id.btnLogin );
		if( btnOk != null ) {
			btnOk.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					savePreferences();
					setResult( Activity.RESULT_OK );
					finish();
				}
			} );
		}
		if( !forlogin )
			btnOk.setText( "OK" );
		// read preferences
		EditText etName = (EditText) findViewById( R.id.txtlihuser );
		EditText etPW = (EditText) findViewById( R.id.txtlihpass );
		if( etName != null )
			etName.setText( MobileListApplication.getDecryptedLihLogin( this ) );
		if( etPW != null )
			etPW.setText( MobileListApplication.getDecryptedLihPW( this ) );
	}

}
