/*
 * Hosts one ScansListFragment and passes it each scan broadcast under MobileList.BROADCAST_ACTION.
 * The receiver is registered in onCreate and unregistered in onDestroy. The static isActive flag
 * is set in onCreate and cleared in onStop and onDestroy. Back presses, whether from the toolbar
 * arrow or the system, go to the fragment when it implements IOnBackPressedListener, and onBack
 * lets it fall through to the default behaviour.
 */
package com.garrobex.iscanbrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ScanActivity extends MainBroadcastActivity {

    ScansListFragment frag2;
    private CharSequence mTitle;
	public static boolean isActive = false;
	public IScansSender sender;

    // Passes each received scan to the scans list fragment
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
	public void onReceive(Context context, Intent intent) {
			// getStringExtra gives null when the broadcast has no "scan_key" extra, and that null
			// is passed on as is.
			frag2.passScanToFragment(intent.getStringExtra("scan_key"));
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
        MobileList.gLogger.putt("onCreate scans\n");
    setContentView(R.layout.scans_activity);

	isActive = true;

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back); // set a new icon for the home button

    FragmentManager fragmentManager = getSupportFragmentManager();
    // After a configuration change the manager restores the fragment itself, so reusing it avoids
    // adding a second copy.
    Fragment restored = fragmentManager.findFragmentById(R.id.fragment);
    if (restored instanceof ScansListFragment) {
        frag2 = (ScansListFragment) restored;
    } else {
        frag2 = new ScansListFragment();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment, frag2);
        fragmentTransaction.commit();
    }

	IntentFilter intent = new IntentFilter();
	intent.addAction(MobileList.BROADCAST_ACTION);
	// From Android 14 an app receiver must say whether other apps may reach it: the scans come from MobileList
	if (android.os.Build.VERSION.SDK_INT >= 33)
		registerReceiver(receiver, intent, Context.RECEIVER_NOT_EXPORTED);
	else
		registerReceiver(receiver, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// After the arrow is handled here, super still runs and its result is returned.
		if (item.getItemId() == android.R.id.home) {
			IOnBackPressedListener backPressedListener = null;
			Fragment currentFragment = frag2;
			if (currentFragment instanceof IOnBackPressedListener) {
				backPressedListener = (IOnBackPressedListener)currentFragment;
			}
			if (backPressedListener != null) {
				backPressedListener.onBackPressed();
			} else {
				finish();
			}
		}
	    return super.onOptionsItemSelected(item);
    }

    private void displayView(int position) {
		// Only position 0 does anything, acting as a back press.
		if (position == 0)
			onBackPressed();
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }
    @Override
    public void onBackPressed() {
        IOnBackPressedListener backPressedListener = null;
		Fragment currentFragment = frag2;
		if (currentFragment instanceof IOnBackPressedListener) {
			backPressedListener = (IOnBackPressedListener)currentFragment;
		}
		if (backPressedListener != null) {
			backPressedListener.onBackPressed();
		}
		else
			super.onBackPressed();
    }
    
    /**
     * Skips this class's onBackPressed, so a fragment that calls this from its own back handler is
     * not called again in a loop.
     */
    public void onBack() {
        super.onBackPressed();
	}

	  @Override
	  protected void onStop() {
	    super.onStop();
	    // The receiver stays registered until onDestroy, so scans still reach the fragment while
	    // isActive is false.
	    isActive = false;
	}

	 @Override
	    public void onDestroy() {
	    super.onDestroy();

	    unregisterReceiver(receiver);
	    isActive = false;
	  }

 }
