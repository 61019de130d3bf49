package com.garrobex.iscanbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileListTest {

	@Test
	public void startLoadsTheDefaultProfilesHomePage() {
		new File(MobileList.APP_FOLDER, Constants.WFR_FILENAME).delete();
		MobileList activity = Robolectric.buildActivity(MobileList.class).setup().get();

		assertSame(activity, MobileList.mMainActivity);
		assertTrue(MobileList.gLogger.isOpened());
		assertEquals("Restock", activity.engine.m_profile.getName());
		assertEquals("https://www.example.com/", shadowOf(activity.m_WebView).getLastLoadedUrl());
		// the default profile was saved, so the next start loads it from the app folder
		assertTrue(new File(MobileList.APP_FOLDER, Constants.WFR_FILENAME).exists());
	}
}
