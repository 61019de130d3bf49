/*
 * Drives the browser's settings screens under Robolectric and checks that MobileList acts on what
 * they save. Covered are the settings password gate, the main preferences, the legacy options tab,
 * trigger-key assignment, logging and saved logins. @Before starts one MobileList, with the
 * Bluetooth service binder registered, and every test shares its default SharedPreferences.
 * Settings screens are built as separate activities and driven by calling preference listeners and
 * dialog buttons directly. The helpers idle the main looper after each action so posted work and
 * dialogs appear. Because answerDialog and chooseItem act on whichever dialog came last, the order
 * of steps matters.
 */
package com.garrobex.iscanbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.iscanbrowser.settings.AutofillPreferenceActivity;
import com.garrobex.iscanbrowser.settings.LoggingPreferenceActivity;
import com.garrobex.iscanbrowser.settings.MainPreferenceActivity;
import com.garrobex.iscanbrowser.settings.TriggerSettingActivity;
import com.garrobex.iscanbrowser.settings.TriggerSettingFragment;
import com.garrobex.iscanbrowser.utils.AccountCridentEncrypt;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screens as MobileList reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Built fresh for each test and destroyed in stopBrowser().
	 */
	ActivityController<MobileList> m_controller;
	MobileList m_main;
	/**
	 * The app's default preferences, which the screens write and the browser reads; tests also
	 * seed values here directly.
	 */
	SharedPreferences m_prefs;

	@Before
	public void startBrowser() {
		// the device manager binds its Bluetooth service; Robolectric hands it the service's binder
		Application app = RuntimeEnvironment.getApplication();
		// Without this mapping the device manager's bind to BluetoothService would get no binder
		// under Robolectric.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
				Robolectric.setupService(BluetoothService.class).onBind(null));
		m_controller = Robolectric.buildActivity(MobileList.class).setup();
		m_main = m_controller.get();
		m_prefs = PreferenceManager.getDefaultSharedPreferences(m_main);
	}

	@After
	public void stopBrowser() {
		m_controller.pause().stop().destroy();
	}

	@Test
	public void settingsOpenBehindThePasswordAndMobileListAppliesThem() {
		// Turning the settings password on makes the settings menu item ask for it before opening
		// anything.
		m_prefs.edit().putBoolean("keySettingPwdEnable", true).putString("m_strOptionsPassword", "1234").commit();
		shadowOf(m_main).clickMenuItem(MobileList.MENU_SETTINGS);
		// A wrong entry shows a toast and starts no activity.
		answerDialog("12", DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(m_main).getNextStartedActivity());
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		shadowOf(m_main).clickMenuItem(MobileList.MENU_SETTINGS);
		answerDialog("1234", DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(m_main).getNextStartedActivity();
		assertEquals(MainPreferenceActivity.class.getName(), intent.getComponent().getClassName());

		// Robolectric records the intent but does not launch it, so the screen is built from that
		// intent by hand.
		MainPreferenceActivity settings = Robolectric.buildActivity(MainPreferenceActivity.class, intent).setup().get();
		PreferenceFragment fragment = fragmentOf(settings);
		// unregistered: the built-in start/stop URL can't be edited
		assertFalse(fragment.findPreference("keyBuiltInStartStopUrl").isEnabled());
		SwitchPreference enter = (SwitchPreference) fragment.findPreference("keyEnterAfterScan");
		assertTrue(enter.isChecked());
		toggle((SwitchPreference) fragment.findPreference("keyTabAfterScan"), true);
		// Switching Tab-after-scan on turns Enter-after-scan off: the two exclude each other.
		assertFalse(enter.isChecked());
		assertTrue(m_prefs.getBoolean("keyTabAfterScan", false));
		// the floating trigger is refused: no trigger scanner, no built-in reader, no connected scanner
		Preference floating = fragment.findPreference("keyFloatingTrigger");
		// The listener is called directly; a false return means a real tap would leave the switch
		// off.
		assertFalse(floating.getOnPreferenceChangeListener().onPreferenceChange(floating, true));
		toggle((SwitchPreference) fragment.findPreference("keyHideMainViewToolbar"), true);
		click(fragment.findPreference("keyTriggerSettings"));
		assertEquals(TriggerSettingActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// the NFC check offers the NFC app when it isn't installed
		SwitchPreference nfc = (SwitchPreference) fragment.findPreference("keyCheckNFC");
		// Turned off first so that turning it on runs the listener's switch-on path, which offers
		// the install dialog.
		toggle(nfc, false);
		toggle(nfc, true);
		answerDialog(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://search?q=pname:com.garrobex.nfcgears", shadowOf(settings).getNextStartedActivity().getDataString());
		assertTrue(nfc.isChecked());

		// the browser applies them: toolbar hidden, the floating trigger shown (refusing with no scanner)
		m_prefs.edit().putBoolean("keyFloatingTrigger", true).putBoolean("keyLandscapeLock", true).commit();
		MobileList main = Robolectric.buildActivity(MobileList.class).setup().get();
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		assertFalse(main.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, main.m_fabTrigger.getVisibility());
		// With the floating trigger shown but no scanner connected, a tap only produces the
		// refusal toast.
		main.m_fabTrigger.performClick();
		assertEquals("You don't have connected scanner or it doesn't support trigger scan", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void legacyOptionsWriteTheSettingsTheBrowserReads() {
		shadowOf(m_main).clickMenuItem(MobileList.MENU_OPTIONS);
		// The options tab is built from the intent the menu item recorded.
		ActivityController<OptionsTab1> controller = Robolectric.buildActivity(OptionsTab1.class, shadowOf(m_main).getNextStartedActivity()).setup();
		OptionsTab1 options = controller.get();
		((android.widget.CompoundButton) options.findViewById(R.id.enter_toggle)).setChecked(false);
		// the password toggle asks once: Cancel puts it back without asking again
		android.widget.CompoundButton toggle = options.findViewById(R.id.password_toggle);
		// Checking the password toggle opens the password dialog on the main looper, hence the
		// idle before reading it.
		toggle.setChecked(true);
		idle();
		Dialog password = ShadowDialog.getLatestDialog();
		answerDialog(null, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(toggle.isChecked());
		// The latest dialog is still the same one, which shows that unchecking the toggle on
		// Cancel did not ask again.
		assertTrue(password == ShadowDialog.getLatestDialog());
		toggle.setChecked(true);
		idle();
		password = ShadowDialog.getLatestDialog();
		((android.widget.CheckBox) password.findViewById(R.id.checkEnable)).setChecked(true);
		answerDialog("55", DialogInterface.BUTTON_POSITIVE);
		// The preference assertions below are made after the tab is paused.
		controller.pause();
		assertFalse(m_prefs.getBoolean("keyEnterAfterScan", true));
		assertTrue(m_prefs.getBoolean("keySettingPwdEnable", false));

		// The password "55" set through the options tab now gates the settings menu.
		shadowOf(m_main).clickMenuItem(MobileList.MENU_SETTINGS);
		answerDialog("55", DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainPreferenceActivity.class.getName(), shadowOf(m_main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void triggerKeysAreAddedDeletedAssignedAndActedOnByMobileList() {
		MobileListApplication app = (MobileListApplication) m_main.getApplication();
		TriggerSettingActivity triggers = Robolectric.buildActivity(TriggerSettingActivity.class).setup().get();
		PreferenceFragment fragment = fragmentOf(triggers);
		// a custom key: the floating button captures a key press, then asks for its name
		triggers.findViewById(R.id.floatingActionButton).performClick();
		idle();
		// The capture dialog takes the key press; the first positive answer accepts F1, and the
		// second gives it a name.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
		answerDialog(null, DialogInterface.BUTTON_POSITIVE);
		answerDialog("F1 key", DialogInterface.BUTTON_POSITIVE);
		// The trigger key map is keyed by the key code as a decimal string.
		assertEquals("F1 key", app.loadTriggerKeyMap().get(String.valueOf(KeyEvent.KEYCODE_F1)));

		// the key list offers the seeded keys and the new one; a long press deletes a custom key only
		click(fragment.findPreference("pref_trigger_cmd1"));
		AlertDialog keys = (AlertDialog) ShadowDialog.getLatestDialog();
		longPress(keys, TriggerSettingFragment.VOLUME_UP);
		// A long press on a seeded key opens no dialog, so the key list is still the latest
		// dialog.
		assertTrue(keys == ShadowDialog.getLatestDialog());
		longPress(keys, "F1 key");
		// Long-pressing the custom key asks for confirmation; the positive answer removes it from
		// the map.
		answerDialog(null, DialogInterface.BUTTON_POSITIVE);
		assertNull(app.loadTriggerKeyMap().get(String.valueOf(KeyEvent.KEYCODE_F1)));

		click(fragment.findPreference("pref_trigger_cmd1"));
		chooseItem(TriggerSettingFragment.VOLUME_UP);
		assertEquals(TriggerSettingFragment.VOLUME_UP, fragment.findPreference("pref_trigger_cmd1").getSummary());
		// In hex mode "0A0G" is refused because G is not a hex digit.
		toggle((SwitchPreference) fragment.findPreference("pref_cmd1_as_hex"), true);
		((EditTextPreference) fragment.findPreference("pref_cmd1_value")).setText("0A0G");
		triggers.onBackPressed();
		assertEquals("Command 1 has wrong symbols.\nPlease check it.", ShadowToast.getTextOfLatestToast());
		// A refused command keeps the screen open, so the user can correct it.
		assertFalse(triggers.isFinishing());
		((EditTextPreference) fragment.findPreference("pref_cmd1_value")).setText("0A0D");
		triggers.onBackPressed();
		assertTrue(triggers.isFinishing());
		// The first command slot, pref_trigger_cmd1, is saved under the trigger2_ keys.
		assertEquals(TriggerSettingFragment.VOLUME_UP, m_prefs.getString("trigger2_key", null));
		assertEquals("0A0D", m_prefs.getString("trigger2_command", null));
		assertTrue(m_prefs.getBoolean("trigger2_hex", false));

		// the browser takes the assigned key; a mapped key that no slot holds keeps its meaning
		assertTrue(m_main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Volume-down is not assigned to any slot yet, so the browser returns false and leaves the
		// key to the system.
		assertFalse(m_main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

		// the camera key starts a camera scan once; holding it repeats only in the "while pressed" mode
		triggers = Robolectric.buildActivity(TriggerSettingActivity.class).setup().get();
		click(fragmentOf(triggers).findPreference("pref_trigger_camera"));
		chooseItem(TriggerSettingFragment.VOLUME_DOWN);
		triggers.onBackPressed();
		KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
		// The last argument is the repeat count: 0 for the first press, 1 for an auto-repeat while
		// the key is held.
		KeyEvent held = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 1);
		assertTrue(m_main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
		assertEquals("com.journeyapps.barcodescanner.CaptureActivity", shadowOf(m_main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(m_main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, held));
		// A repeat in the default mode starts nothing more.
		assertNull(shadowOf(m_main).getNextStartedActivity());
		m_prefs.edit().putString("cmode_trigger_mode", "while_pressed").commit();
		// The mode is read at key time, so changing the preference alone makes the held key repeat
		// the scan.
		assertTrue(m_main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, held));
		assertEquals("com.journeyapps.barcodescanner.CaptureActivity", shadowOf(m_main).getNextStartedActivity().getComponent().getClassName());
	}

	/** A hex command may hold bytes from 0x80 up: "0x1B 0xFF" is taken and saved like any other. */
	@Test
	public void hexCommandWithHighBytesIsAcceptedAndSaved() {
		TriggerSettingActivity triggers = Robolectric.buildActivity(TriggerSettingActivity.class).setup().get();
		PreferenceFragment fragment = fragmentOf(triggers);
		click(fragment.findPreference("pref_trigger_cmd1"));
		chooseItem(TriggerSettingFragment.VOLUME_UP);
		toggle((SwitchPreference) fragment.findPreference("pref_cmd1_as_hex"), true);
		((EditTextPreference) fragment.findPreference("pref_cmd1_value")).setText("0x1B 0xFF");
		triggers.onBackPressed();
		// The latest toast is not the refusal text; it may be another toast or none at all.
		assertNotEquals("Command 1 has wrong symbols.\nPlease check it.", ShadowToast.getTextOfLatestToast());
		assertTrue(triggers.isFinishing());
		// The text is saved exactly as typed, with its prefixes and spaces.
		assertEquals("0x1B 0xFF", m_prefs.getString("trigger2_command", null));
		assertTrue(m_prefs.getBoolean("trigger2_hex", false));
	}

	@Test
	public void builtInReaderModelAsksForTheScanTriggerType() {
		// With this model set, choosing a key for the scan trigger opens a second list for the
		// trigger type.
		ShadowBuild.setModel("SG7100");
		TriggerSettingActivity triggers = Robolectric.buildActivity(TriggerSettingActivity.class).setup().get();
		PreferenceFragment fragment = fragmentOf(triggers);
		click(fragment.findPreference("pref_trigger_scan2"));
		chooseItem(TriggerSettingFragment.VOLUME_DOWN);
		// This second choice acts on the type dialog that the key choice opened.
		chooseItem(TriggerSettingFragment.TYPE_TRIGGER_R1102_BARCODE);
		assertEquals("Trigger Scan[Type: " + TriggerSettingFragment.TYPE_TRIGGER_R1102_BARCODE + "]",
				fragment.findPreference("pref_trigger_scan2").getTitle());
		triggers.onBackPressed();
		assertEquals(TriggerSettingFragment.VOLUME_DOWN, m_prefs.getString("triggerScan2_key", null));
		assertEquals(TriggerSettingFragment.TYPE_TRIGGER_R1102_BARCODE, m_prefs.getString("triggerScanType2_key", null));
	}

	@Test
	public void logIsClearedAndSentToTheUploadScreen() throws Exception {
		LoggingPreferenceActivity logging = Robolectric.buildActivity(LoggingPreferenceActivity.class).setup().get();
		PreferenceFragment fragment = fragmentOf(logging);
		// the browser starts a log grown past the size set here (KB) again empty
		click(fragment.findPreference("logging_size"));
		// The size is in kilobytes, so 1 means a limit of about 1024 bytes.
		answerDialog("1", DialogInterface.BUTTON_POSITIVE);
		assertEquals("1", fragment.findPreference("logging_size").getSummary());
		for (int i = 0; i < 40; i++) {
			// Each line is about 44 bytes, so 40 lines come to about 1.8 KB, past the 1 KB limit,
			// before the next MobileList is built.
			MobileList.gLogger.putt("old line %d of a log grown past one kilobyte\n", i);
		}
		// Building a new browser is what applies the size check and restarts the log empty.
		Robolectric.buildActivity(MobileList.class).setup();
		assertFalse(new String(java.nio.file.Files.readAllBytes(new File(MobileList.gLogger.getFilename()).toPath())).contains("old line"));
		MobileList.gLogger.putt("something to clear\n");
		click(fragment.findPreference("pref_delete_log_btn"));
		// Confirming the delete dialog empties the current log file.
		answerDialog(null, DialogInterface.BUTTON_POSITIVE);
		assertFalse(new String(java.nio.file.Files.readAllBytes(new File(MobileList.gLogger.getFilename()).toPath())).contains("something to clear"));

		click(fragment.findPreference("pref_send_log_btn"));
		// Sending the log asks for the portal user first and then the password; only the user is
		// kept in preferences.
		answerDialog("portaluser", DialogInterface.BUTTON_POSITIVE);
		answerDialog("logpass", DialogInterface.BUTTON_POSITIVE);
		Intent upload = shadowOf(logging).getNextStartedActivity();
		assertEquals(iScanListUploadFileActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals("logpass", upload.getStringExtra("log_password"));
		// The upload screen receives the log as a file path that must already exist.
		assertTrue(new File(upload.getStringExtra("log_name")).exists());
		assertEquals("portaluser", m_prefs.getString("isl_user", null));

		// Feeding the upload result back shows its message as a toast.
		shadowOf(logging).receiveResult(upload, Activity.RESULT_OK,
				new Intent().putExtra("msg", "Upload done").putExtra("upload_ok", true));
		assertEquals("Upload done", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void submittedLoginIsSavedEncryptedListedAndDeleted() throws Exception {
		m_prefs.edit().putBoolean("auto_save_credentials", true).commit();
		// The bridge is looked up by its JavaScript name, and its class is only known at runtime,
		// so processFormData is called by reflection.
		Object bridge = shadowOf(m_main.m_WebView).getJavascriptInterface("iSBSettings");
		// the login is saved for the page shown, whatever URL the page's script names
		m_main.m_WebView.loadUrl("https://login.example/form");
		bridge.getClass().getMethod("processFormData", String.class, String.class, String.class)
				.invoke(bridge, "https://other.example/form", "bob", "secret");
		final Autofilldatabase db = ((MobileListApplication) m_main.getApplication()).getAutofillDB();
		// Polled because the row may be written after the call returns.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count(db) == 1;
			}
		});
		Cursor c = db.getOpenHelper().getReadableDatabase().query("SELECT host, login, psw FROM autofill");
		c.moveToFirst();
		assertEquals("login.example", c.getString(0));
		assertEquals("bob", c.getString(1));
		// The password column holds an encrypted value, and decrypt() turns it back into the typed
		// text.
		assertNotEquals("secret", c.getString(2));
		assertEquals("secret", AccountCridentEncrypt.decrypt(c.getString(2)));
		c.close();
		// the saved login fills the page when it is loaded again
		final org.robolectric.shadows.ShadowWebView web = shadowOf(m_main.m_WebView);
		// The page-finished callback is called directly; the fill script then shows up as the last
		// loaded URL.
		web.getWebViewClient().onPageFinished(m_main.m_WebView, "https://login.example/form");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return web.getLastLoadedUrl().contains("p.value=\"secret\"") && web.getLastLoadedUrl().contains("l.value=\"bob\"");
			}
		});

		AutofillPreferenceActivity autofill = Robolectric.buildActivity(AutofillPreferenceActivity.class).setup().get();
		final PreferenceCategory saved = (PreferenceCategory) fragmentOf(autofill).findPreference("autofill_category");
		// Polled because the list of saved logins may fill after the screen is set up.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return saved.getPreferenceCount() == 1 && "bob".contentEquals(saved.getPreference(0).getSummary());
			}
		});
		click(saved.getPreference(0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		answerDialog(null, DialogInterface.BUTTON_POSITIVE);
		// After the delete the table is empty, and the category holds one keyless entry in place
		// of the deleted login.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count(db) == 0 && saved.getPreferenceCount() == 1 && saved.getPreference(0).getKey() == null;
			}
		});
	}

	//---- helpers --------------------------------------------------------------------------------

	static int count(Autofilldatabase db) {
		// COUNT(*) always returns one row, so moveToFirst needs no check.
		Cursor c = db.getOpenHelper().getReadableDatabase().query("SELECT COUNT(*) FROM autofill");
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Up to 200 tries with 20 ms sleeps, about 4 s plus idle time; any exception from the
	 * condition becomes a test failure.
	 */
	static void waitFor(Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 200; i++) {
				// Idles before each check so main-looper work posted by background tasks gets to
				// run.
				idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("condition not reached");
	}

	static PreferenceFragment fragmentOf(Activity activity) {
		// Idles first so the fragment transaction is committed before the lookup.
		idle();
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
	}

	static void click(Preference preference) {
		// Calls the click listener directly, so the preference must have one set.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		idle();
	}

	/** What a tap on a switch does: the change listener decides, then the switch flips. */
	static void toggle(SwitchPreference preference, boolean bOn) {
		// A switch with no listener, or whose listener returns true, is flipped; a false return
		// leaves it unchanged, as a real tap would.
		if (preference.getOnPreferenceChangeListener() == null
				|| preference.getOnPreferenceChangeListener().onPreferenceChange(preference, bOn)) {
			preference.setChecked(bOn);
		}
		idle();
	}

	/** Types into the latest dialog's text field (if text is given) and presses a button. */
	static void answerDialog(String strText, int iButton) {
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (strText != null) {
			// Fills the first EditText found in the dialog's views, searched depth-first.
			find(dialog.getWindow().getDecorView(), EditText.class).setText(strText);
		}
		((AlertDialog) dialog).getButton(iButton).performClick();
		idle();
	}

	static int itemPosition(AlertDialog dialog, String strItem) {
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are compared by their String.valueOf text; the first match wins, and -1 means
			// no match.
			if (strItem.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				return i;
			}
		}
		return -1;
	}

	static void longPress(AlertDialog dialog, String strItem) {
		// A missing item gives -1, which fails inside getView rather than with a clear message.
		int i = itemPosition(dialog, strItem);
		ListView list = dialog.getListView();
		// The long-click listener is called directly, with the position also passed as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	static void chooseItem(String strItem) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		int i = itemPosition(dialog, strItem);
		ListView list = dialog.getListView();
		// performItemClick runs the list's item-click listener as a tap would.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> cls) {
		// Pre-order search: the view itself is tested before its children, and null is returned
		// when nothing in the tree matches.
		if (cls.isInstance(view)) {
			return (T) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
