/*
 * Subclasses inherit a receiver registered in onCreate and removed in onDestroy. That receiver
 * closes the screen when the init/deinit action arrives carrying an action extra of 0 or 1.
 */
package com.garrobex.iscanbrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base activity that finishes itself when the "com.garrobex.init_deinit" broadcast arrives.
 */
public class MainBroadcastActivity extends AppCompatActivity {
	class InitDeinitBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			if( intent.getAction().equals( "com.garrobex.init_deinit" ) ) {
				// A missing extra reads as -1 and, like any value other than 0 or 1, is ignored;
				// both 0 and 1 finish the activity.
				int state = intent.getIntExtra( "action", -1 );
				switch( state ) {
					case 0:
						MobileList.gLogger.putt( "MainBroadcastActivity.BCAST_INIT_DEINIT 0\n" );
						Log.d("MobileList", "BCAST_INIT_DEINIT 0");
						MainBroadcastActivity.this.finish();
						break;
					case 1:
						MobileList.gLogger.putt( "MainBroadcastActivity.BCAST_INIT_DEINIT 0\n" );
						Log.d("MobileList", "BCAST_INIT_DEINIT 1");
						MainBroadcastActivity.this.finish();
						break;
				}
			}
		}
	}

	InitDeinitBroadcastReceiver	broadcastreceiver;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		broadcastreceiver = new InitDeinitBroadcastReceiver();
		IntentFilter filter = new IntentFilter( "com.garrobex.init_deinit" );
		// The receiver stays registered for the activity's whole lifetime, and onDestroy
		// unregisters it. SdmHandler sends this action through LocalBroadcastManager.
		LocalBroadcastManager.getInstance( this ).registerReceiver( broadcastreceiver, filter );
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the field after unregistering means the receiver is removed at most once.
		if( broadcastreceiver != null ) {
			LocalBroadcastManager.getInstance( this ).unregisterReceiver( broadcastreceiver );
			broadcastreceiver = null;
		}
	}

}
