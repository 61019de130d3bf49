/*
 * Shows a menu screen whose buttons each close it and hand a numeric action code back to the
 * activity that started it, which decides what to do with that code. The result starts as
 * cancelled, so leaving by the back key reports RESULT_CANCELED. A chosen button replaces that
 * result through finishWithResult. About is handled differently: it keeps the screen open and
 * shows the version text in a toast.
 */
package com.garrobex.iscanbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class ExtrasActivity extends MainBroadcastActivity
{
	/**
	 * Action codes passed back as the result code; the starting activity compares the received
	 * code with these constants.
	 */
	public static final int EXTRAS_GOTO = 1;
	public static final int EXTRAS_GOTO_SERIALIO = 2;
	public static final int EXTRAS_REGISTER = 3;
	public static final int EXTRAS_EXIT = 4;
	public static final int EXTRAS_ADD_BOOKMARK = 5;
	public static final int EXTRAS_AUDIO_TRIGGERS = 7;
	public static final int EXTRAS_SETUP_URL = 8;
	public static final int EXTRAS_SETUP_PAGE = 9;
	public static final int EXTRAS_CLEAR_CACHE = 10;
	public static final int EXTRAS_CLEAR_HISTORY = 11;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extras);
        
        // Set before any button is wired, so closing without a choice reports cancellation rather
        // than a stale or default action.
        setResult(RESULT_CANCELED);
        
        ((Button) findViewById(R.id.btnAddBookmark)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithResult(EXTRAS_ADD_BOOKMARK);
            }
        });
        
        ((Button) findViewById(R.id.btnGoTo)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithResult(EXTRAS_GOTO);
            }
        });

        Button btnRs = (Button) findViewById(R.id.btnGoToRestock);
        
        // label depends on whether the main activity is up and the app is registered
        if (MobileList.mMainActivity != null && MobileList.isRegistered()>0)
        	btnRs.setText("Go to home");
        else
        	btnRs.setText("Go to Serialio.com");
        
        ((Button) findViewById(R.id.btnClearCache)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithResult(EXTRAS_CLEAR_CACHE);
            }
        });

        ((Button) findViewById(R.id.btnClearHistory)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithResult(EXTRAS_CLEAR_HISTORY);
            }
        });

        
        ((Button) findViewById(R.id.btnExit)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithResult(EXTRAS_EXIT);
            }
        });
        
        ((Button) findViewById(R.id.btnAbout)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doAbout();
            }
        });
        
        ((Button) findViewById(R.id.btnRegistration)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithResult(EXTRAS_REGISTER);
            }
        });
        
        ((Button) findViewById(R.id.btnAudioTriggers)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithResult(EXTRAS_AUDIO_TRIGGERS);
            }
        });

    }

    /**
     * Stores code as the result with an empty Intent, then finishes; for example, Exit delivers 4
     * to the caller. The result must be set before finish() for it to be delivered.
     */
    protected void finishWithResult(int code)
    {
        Intent result = new Intent();
        setResult(code, result);
        finish();
    }

	protected void doAbout() {
        // The version string is shown as-is in a long toast, and the screen stays open afterwards.
        String msg = MobileList.VER_INFO;
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
}
