/*
 * Hosts the wizard pages in a ViewPager and implements OnGoToNextPage for them. The static strings
 * are keys in this activity's private preferences file, which the pages use to share choices.
 * onCreate seeds that file with defaults, including the last visited URL as the site. It then
 * picks a page adapter from the "isStartFromSiteFragment" intent extra. Back and Next move between
 * pages, and Back on the first page leaves the activity.
 */
package com.garrobex.iscanbrowser.wizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garrobex.iscanbrowser.MainBroadcastActivity;
import com.garrobex.iscanbrowser.R;

public class WFRWizardActivity extends MainBroadcastActivity implements SiteFragment.OnGoToNextPage {

	/**
	 * Keys into getPreferences(MODE_PRIVATE), a file tied to this activity; the fragments reach it
	 * through getActivity().
	 */
	public static String IS_WFR_ACTIVE = "wfrActive";

	public static String IF_EMPTY = "if_empty";

	public static String ID_NAME = "id_or_name";

	public static String THIS_URl = "wfr_this_url";

	public static String ANY_FIELD = "wfr_any_url";

	public static String ACTIVE_FIELD = "radio_active_field";

	public static String SITE = "site";

	public static String ID_NAME_CLICK_ELEMENT = "id_or_name_click_element";

	public static String SIMULATE_SUBMIT_ELEMENT = "simulate_submit_element";

	private ViewPager pager;

	private FragmentPagerAdapter adapter;

	String lastUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Comes from the app-wide default preferences and may be null, which then becomes a
		// missing SITE entry below.
		lastUrl = prefs.getString("last_url", null);

		// set default values to shared prefs
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE)
				.edit();

		// These defaults overwrite earlier values each time the activity is created, including
		// after recreation.
		editor.putBoolean(ACTIVE_FIELD, true);
		editor.putBoolean(IF_EMPTY, false);
		// putString with null removes the key, so later reads fall back to their null default.
		editor.putString(ID_NAME_CLICK_ELEMENT, null);
		editor.putBoolean(SIMULATE_SUBMIT_ELEMENT, false);
		editor.putString(SITE, lastUrl);

		// Committed synchronously so the pages read these values on their first visibility.
		editor.commit();

		pager = (ViewPager) findViewById(R.id.pager);
		// The else branch reads this adapter's getCount() to size the offscreen limit before it
		// installs a fresh one.
		adapter = new ViewPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		pager.setPageTransformer(true, new DepthPageTransformer());


		if (getIntent().getBooleanExtra("isStartFromSiteFragment", false)) {
			// With two pages, a limit of 1 keeps both alive.
			pager.setOffscreenPageLimit(1);

			adapter = new ViewPagerAdapterForActiveFieldWFRWizard(
					getSupportFragmentManager());
			pager.setAdapter(adapter);
			pager.setPageTransformer(true, new DepthPageTransformer());

		} else {
			// Every page stays alive: a recreated Select field page would forget the chosen field.
			pager.setOffscreenPageLimit(adapter.getCount() - 1);

			adapter = new ViewPagerAdapter(getSupportFragmentManager());
			pager.setAdapter(adapter);
			pager.setPageTransformer(true, new DepthPageTransformer());

		}

	}

	/**
	 * Takes the next index at call time and posts the change so it runs after the current message.
	 */
	public  void showNextView(){
		if (pager != null) {
			final int nextItem = pager.getCurrentItem()+1;
			pager.post(new Runnable() {
				@Override
				public void run() {
					pager.setCurrentItem(nextItem);
				}
			});

		}
	}

	@Override
	public void onBackPressed() {
		if (pager.getCurrentItem() == 0) {
			super.onBackPressed();
		} else {
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
	}

	@Override
	public void goToNextPage() {
		// Moves forward one page; the adapter is read from the pager, so this works with whichever
		// adapter onCreate installed.
		if (pager.getCurrentItem() < pager.getAdapter().getCount()) {
			pager.setCurrentItem(pager.getCurrentItem() + 1);
		}

	}

	public String getLastUrl() {
		return lastUrl;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Finishes without setting a result, so the caller gets RESULT_CANCELED unless Save
			// already set one.
			case android.R.id.home:
				finish();
				break;
		}
		// Returns false even for the home item.
		return false;
	}
}
