/*
 * Shows a two-button screen and returns the choice to the calling activity as a boolean extra,
 * true for rcYES and false for rcNO, always with RESULT_OK.
 */
package com.garrobex.iscanbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class BtReconnectActivity extends MainBroadcastActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bt_reconnect);
		// Set first so leaving without pressing either button reports RESULT_CANCELED with no
		// extra.
		setResult(RESULT_CANCELED);

		((Button)findViewById(R.id.rcYES)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("com.garrobex.iscanbrowser.btrc_message_data", true);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});

		((Button)findViewById(R.id.rcNO)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				resultIntent .putExtra("com.garrobex.iscanbrowser.btrc_message_data", false);
				setResult(RESULT_OK, resultIntent );
				finish();
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
