/*
 * Checks MobileList start-up. With no saved profile it loads the default Restock profile's home
 * page, shows the address bar and saves the profile. With the hide-toolbar preference set, only a
 * swipe that starts at the left edge brings the action bar back.
 */
package com.garrobex.iscanbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileListTest {

	@Test
	public void startLoadsTheDefaultProfilesHomePage() {
		// Removing any saved profile forces the default one; delete just returns false if there is
		// none.
		new File(MobileList.APP_FOLDER, Constants.WFR_FILENAME).delete();
		MobileList activity = Robolectric.buildActivity(MobileList.class).setup().get();

		// Setup publishes the activity as a static and opens the static logger.
		assertSame(activity, MobileList.mMainActivity);
		assertTrue(MobileList.gLogger.isOpened());
		assertEquals("Restock", activity.engine.m_profile.getName());
		assertEquals("https://www.example.com/", shadowOf(activity.m_WebView).getLastLoadedUrl());
		assertEquals("its \"show address bar\" shows the address bar", View.VISIBLE, activity.m_editAddress.getVisibility());
		// the default profile was saved, so the next start loads it from the app folder
		assertTrue(new File(MobileList.APP_FOLDER, Constants.WFR_FILENAME).exists());
	}

	/** A drag across the window from x0 to x1 (pixels), at mid-height. */
	static void swipe(View window, float x0, float x1) {
		// Events 50 ms apart at a height of 400 pixels; the shared down time of 0 ties them into
		// one gesture.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, 400, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x1, 400, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x1, 400, 0));
	}

	@Test
	public void leftEdgeSwipeBringsTheHiddenToolbarBack() {
		// commit writes synchronously, so the activity sees the value on its first read.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putBoolean("keyHideMainViewToolbar", true).commit();
		MobileList activity = Robolectric.buildActivity(MobileList.class).setup().get();
		assertFalse(activity.getSupportActionBar().isShowing());
		View window = activity.getWindow().getDecorView();
		// Density converts the dp distances below to pixels.
		float d = activity.getResources().getDisplayMetrics().density;

		swipe(window, 100 * d, 300 * d);
		assertFalse("a swipe away from the edge leaves it hidden", activity.getSupportActionBar().isShowing());
		// Starts 2 pixels from the left edge, unlike the first swipe at 100 dp.
		swipe(window, 2, 150 * d);
		assertTrue(activity.getSupportActionBar().isShowing());
	}
}
