/*
 * Runs MobileList end to end under Robolectric, each time with a profile file written to the app
 * folder before the activity starts. The scan tests post messages to the activity's handler and
 * then read back what resulted: the script or URL given to the web view, the engine's lock,
 * broadcasts and saved scan files. The manager tests open the WFR manager from the menu and run
 * each screen it starts through runChild, feeding that screen's result back. They then check the
 * list rows, the profile file on disk or what MobileList loads. tearDown destroys the activity and
 * deletes the profile file, so each test reads only the profile it wrote.
 */
package com.garrobex.iscanbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.iscanbrowser.settings.MainPreferenceFragment;
import com.garrobex.iscanbrowser.standin.CloudProfileServer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Scans reach the page through the web form rules that MobileList carries out. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowExpatXml.class)
public class WfrBrowserTest {

	/**
	 * Profile JSON up to the opening of the rules array; writeProfile appends the rules and closes
	 * the array and the object. Its home page value is the URL that the address-bar test expects
	 * to still be loaded after an empty GO.
	 */
	static final String PROFILE_HEAD = "{\"name\":\"Test\",\"application\":\"iSB\",\"platform\":\"Android\",\"apiVersion\":\"1.0\","
			+ "\"appVersion\":\"3.93\",\"home page enable\":\"true\",\"home page value\":\"http://127.0.0.1/home\",\"WFRs\":[";
	/**
	 * One active SETUP CONTROL ID rule for the control sku with an empty apply-for URL; the scan
	 * test expects its script to look sku up by id.
	 */
	static final String CONTROL_ID_RULE = "{\"WFR\":\"SETUP CONTROL ID\",\"params\":[{\"active\":\"true\",\"enable call method\":\"false\","
			+ "\"control ID\":\"sku\",\"apply for URL\":\"\",\"prompt for qty\":\"false\",\"emulate submit\":\"false\"}]}";

	/**
	 * Set by start() so tearDown, and the home page test's pause and resume, act on the same
	 * activity; it stays null in a test that never calls start().
	 */
	ActivityController<MobileList> controller;

	/**
	 * Every test calls this before start(). The rules argument is comma-joined rule objects, as in
	 * SETUP_URL_RULE + "," + POST_URL_RULE, and an empty string gives a profile with an empty
	 * rules array.
	 */
	static void writeProfile(String rules) throws Exception {
		// Creates the folder when it is missing; FileWriter would throw if the parent folder did
		// not exist.
		new File(MobileList.APP_FOLDER).mkdirs();
		try (FileWriter w = new FileWriter(new File(MobileList.APP_FOLDER, Constants.WFR_FILENAME))) {
			w.write(PROFILE_HEAD + rules + "]}");
		}
	}

	MobileList start() {
		// the device manager binds its Bluetooth service; Robolectric hands it the service's binder
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		// Registers the binder of a set-up BluetoothService for that component; this has to happen
		// before setup() below, because creating the activity makes the bind.
		shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app,
				com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService.class),
				Robolectric.setupService(com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService.class).onBind(null));
		// setup() takes the activity through create, start and resume, so the profile has been
		// read and the handler and web view exist when this returns.
		controller = Robolectric.buildActivity(MobileList.class).setup();
		return controller.get();
	}

	@After
	public void tearDown() {
		// Null when the test failed or returned before start(), so there is nothing to destroy.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// the next test class starts from the default profile
		new File(MobileList.APP_FOLDER, Constants.WFR_FILENAME).delete();
	}

	/** Runs the main looper until the page has been given a script (at most 4 s). */
	static String awaitScript(ShadowWebView web) throws InterruptedException {
		// 200 rounds of idle plus a 20 ms sleep give about 4 s. Each round drains the main looper,
		// then sleeps so that work posted from other threads can arrive. The method returns null
		// when no script came, and callers assert against that.
		for (int i = 0; i < 200 && web.getLastEvaluatedJavascript() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return web.getLastEvaluatedJavascript();
	}

	/**
	 * Checks one scan from the handler through the three scan settings to the control-id rule, the
	 * broadcast, the csv file and the engine lock.
	 */
	@Test
	public void scanGoesThroughTheSettingsAndTheEngineIntoTheRulesControl() throws Exception {
		writeProfile(CONTROL_ID_RULE);
		MobileList activity = start();
		// Traced on the scan 0123456: dropping the leading zero gives 123456, appending makes the
		// script add it to the field's existing value, and saving writes a csv file that holds
		// 123456.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("keyDropLeadingZero", true)
				.putBoolean("keyAppendScanData", true).putBoolean("keySaveScansToFile", true).commit();
		// Moved two seconds back so that a file stamped with coarse modification times still
		// counts as written by this test; older csv files in the shared folder are excluded.
		long started = System.currentTimeMillis() - 2000;
		final List<String> broadcast = new ArrayList<>();
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcast.add(intent.getStringExtra("scan_key"));
			}
		}, new IntentFilter(MobileList.BROADCAST_ACTION), Context.RECEIVER_NOT_EXPORTED);

		// Message 112 carries the raw scan as obj and a device address in its data bundle.
		// sendToTarget only queues it, and awaitScript then runs the looper until the page gets a
		// script.
		Message msg = activity.m_Handler.obtainMessage(112, "0123456");
		Bundle b = new Bundle();
		b.putString("address", "00:11:22:33:44:55");
		msg.setData(b);
		msg.sendToTarget();

		ShadowWebView web = shadowOf(activity.m_WebView);
		String js = awaitScript(web);
		assertNotNull("rule 9 reached the page", js);
		assertTrue(js, js.contains("document.getElementById(\"sku\")"));
		assertTrue("leading zero dropped, scan appended: " + js, js.contains("e.value=e.value+\"123456\""));
		assertEquals("[123456]", broadcast.toString());
		// Only names of eight digits, underscore, six digits and .csv that are no older than
		// started count; exactly one such file is expected.
		File[] scanFiles = new File(MobileList.APP_FOLDER).listFiles((dir, name) -> name.matches("\\d{8}_\\d{6}\\.csv") && new File(dir, name).lastModified() >= started);
		assertEquals(1, scanFiles.length);
		assertTrue(new String(java.nio.file.Files.readAllBytes(scanFiles[0].toPath())).contains("123456"));
		scanFiles[0].deleteOnExit();
		// The engine stays locked until the page's script reports back; the next step answers the
		// callback by hand with "true", which releases the lock.
		assertTrue("the engine waits while the page works", activity.engine.isLocked());

		web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertFalse(activity.engine.isLocked());
	}

	/**
	 * Sends one message per rule type straight to the handler, bypassing the profile, and checks
	 * the page work and the engine lock after each.
	 */
	@Test
	public void eachRuleTypeIsCarriedOutOnThePage() throws Exception {
		writeProfile(CONTROL_ID_RULE);
		MobileList activity = start();
		ShadowWebView web = shadowOf(activity.m_WebView);

		// 8 SETUP URL: pre-URL + scan + post-URL
		Bundle b = new Bundle();
		b.putString("data", "4711");
		b.putString("preURL", "http://127.0.0.1/find?upc=");
		b.putString("postURL", "&x=1");
		// send idles the looper afterwards, so the URL is already loaded and the lock already
		// taken when the asserts run.
		send(activity, 8, b);
		assertEquals("http://127.0.0.1/find?upc=4711&x=1", web.getLastLoadedUrl());
		assertTrue(activity.engine.isLocked());
		// A SETUP URL rule ends with the page load rather than with a script callback, so calling
		// onPageFinished by hand is what unlocks the engine.
		web.getWebViewClient().onPageFinished(activity.m_WebView, web.getLastLoadedUrl());
		assertFalse("the page load ends the rule", activity.engine.isLocked());

		// 11 SCAN IS URL
		b = new Bundle();
		b.putString("data", "127.0.0.1/item/9");
		send(activity, 11, b);
		assertEquals("http://127.0.0.1/item/9", web.getLastLoadedUrl());

		// 12 AUTO FILL: PDF417 fields into the mapped controls
		HashMap<String, String> mapping = new HashMap<>();
		// Maps control ids to entries of the PDF417 item list; the asserts below show entry 2
		// filling lname with DOE and entry 1 filling fname with JOHN.
		mapping.put("lname", com.garrobex.iscanbrowser.wizard.PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS[2]);
		mapping.put("fname", com.garrobex.iscanbrowser.wizard.PageCtrlWithNameMappingActivity.PDF417_SHORT_LIST_OF_ITEMS[1]);
		b = new Bundle();
		b.putString("data", "@\nANSI 636000080002DL00410278ZV03190008DLDCSDOE\nDACJOHN\nDBB01311990\n");
		b.putSerializable("pagectrlWithNameMapping", mapping);
		b.putString("applyForURL", "");
		send(activity, 12, b);
		String js = web.getLastEvaluatedJavascript();
		// The generated script tries the id first, then the first element with that name, and sets
		// the value only when one is found.
		assertTrue(js, js.contains("getElementById(\"lname\")||document.getElementsByName(\"lname\")[0]);if(e){e.value=\"DOE\""));
		assertTrue("first name (DAC) is filled: " + js, js.contains("e.value=\"JOHN\""));
		web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertFalse(activity.engine.isLocked());

		// 14 AFI FLIP: the control holds the AFI; with no reader to write it the rule fails
		b = new Bundle();
		b.putString("data", "E0040100");
		b.putString("controlID", "afi");
		send(activity, 14, b);
		assertTrue(web.getLastEvaluatedJavascript().contains("getElementById(\"afi\")"));
		// The page returns the quoted value "C2"; even though the rule then fails, the engine is
		// unlocked, so a failure does not stall later scans.
		web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"C2\"");
		assertFalse(activity.engine.isLocked());
		// Kept so the next step can prove that no new script was evaluated.
		js = web.getLastEvaluatedJavascript();

		// 10 ACTIVE FIELD POST, for another page: not applied, the engine goes on at once
		b = new Bundle();
		b.putString("data", "1");
		// other.example is not the current page, so the rule is skipped: the engine stays unlocked
		// and the last script is unchanged.
		b.putString("applyForURL", "other.example");
		send(activity, 10, b);
		assertFalse(activity.engine.isLocked());
		assertEquals(js, web.getLastEvaluatedJavascript());
	}

	@Test
	public void anIdentificationCardScanFillsThePageThroughTheDriverLicenceRule() throws Exception {
		// The two comma-terminated lists pair by position: lname takes Last Name (DCS) and zip
		// takes Zip (DAK).
		writeProfile("{\"WFR\":\"AUTO FILL\",\"params\":[{\"active\":\"true\",\"enable call method\":\"false\",\"apply for URL\":\"\","
				+ "\"page_elemant_with_auto_fill\":\"lname,zip,\",\"auto_fill_mapping_values\":\"Last Name (DCS),Zip (DAK),\"}]}");
		MobileList activity = start();
		// an ID card (subfile "ID", no "DL") whose postal code is shorter than five characters
		Message msg = activity.m_Handler.obtainMessage(112,
				"@\nANSI 636014080102ID00410278ZC03190008\nDCSROE\nDACJANE\nDBB07041985\nDAIMOUNTAIN VIEW\nDAJCA\nDAK9404\n");
		// Unlike the first test, no address bundle is attached; the rule still reaches the page.
		msg.sendToTarget();
		String js = awaitScript(shadowOf(activity.m_WebView));
		assertNotNull("the rule reached the page", js);
		assertTrue(js, js.contains("getElementById(\"lname\")||document.getElementsByName(\"lname\")[0]);if(e){e.value=\"ROE\""));
		// The four-character code 9404 is filled as it stands, without padding to five.
		assertTrue(js, js.contains("getElementById(\"zip\")||document.getElementsByName(\"zip\")[0]);if(e){e.value=\"9404\""));
	}

	/**
	 * The message is queued with the given what and bundle, and the main looper is drained
	 * afterwards. A rule that acts on the main thread has therefore finished by the time this
	 * returns, but work posted later from other threads is not waited for.
	 */
	static void send(MobileList activity, int what, Bundle b) {
		Message msg = activity.m_Handler.obtainMessage(what);
		msg.setData(b);
		msg.sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
	}
	/**
	 * A SETUP URL rule with pre and post URL and control q; the edit test checks that all three
	 * survive a save, and the cloud test serves it as profile Zeta.
	 */
	static final String SETUP_URL_RULE = "{\"WFR\":\"SETUP URL\",\"params\":[{\"active\":\"true\",\"enable call method\":\"false\","
			+ "\"name\":\"Find\",\"pre URL\":\"http://127.0.0.1/find?upc=\",\"post URL\":\"&s=1\",\"control ID\":\"q\"}]}";
	/**
	 * A SETUP POST URL rule; served as profile Alpha in the cloud test and checked for type and
	 * URL after an edit.
	 */
	static final String POST_URL_RULE = "{\"WFR\":\"SETUP POST URL\",\"params\":[{\"active\":\"true\",\"enable call method\":\"false\","
			+ "\"name\":\"Post\",\"URL\":\"http://127.0.0.1/post\"}]}";

	/** Opens the WFR manager from MobileList's menu. */
	static WFRManagerActivity openManager(MobileList activity) {
		// MobileList starts the manager for a result; building the manager from that same intent
		// gives it whatever extras MobileList passed.
		shadowOf(activity).clickMenuItem(MobileList.MENU_WFR);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(WFRManagerActivity.class, intent).setup().get();
	}

	/** Starts the screen the manager opened, lets it act, and hands its result back. */
	static <T extends Activity> T runChild(Activity parent, Class<T> cls, java.util.function.Consumer<T> act) {
		// The class check comes first, so a wrong screen fails here rather than inside act.
		Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T child = Robolectric.buildActivity(cls, intent).setup().get();
		act.accept(child);
		// Delivers the child's result code and intent to the parent's onActivityResult, as though
		// the child had finished normally.
		shadowOf(parent).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		return child;
	}

	static View row(WFRManagerActivity manager, int pos) {
		ListView list = manager.findViewById(R.id.listView1);
		// A fresh row view from the adapter; clicks on it reach the listeners getView sets up,
		// even though it is not on screen.
		return list.getAdapter().getView(pos, null, list);
	}

	static AlertDialog latestDialog() {
		// Dialogs shown by posted actions exist only after the looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Adds a rule through the type chooser, edits it and adds another, then checks that
	 * MobileList's engine loads all three after the manager returns.
	 */
	@Test
	public void wfrManagerAddsAndEditsRulesAndTheEngineTakesThemUp() throws Exception {
		writeProfile(CONTROL_ID_RULE);
		MobileList activity = start();
		WFRManagerActivity manager = openManager(activity);

		// a new AFI FLIP rule through the type chooser and the AFI form
		manager.findViewById(R.id.imageButtonAdd).performClick();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Position 6 of the type list opens the AFI form, as the class check in runChild confirms.
		latestDialog().getListView().performItemClick(null, 6, 6);
		runChild(manager, AfiFlipFormActivity.class, afi -> {
			((EditText) afi.findViewById(R.id.editControlId)).setText("afi");
			afi.findViewById(R.id.btnSave).performClick();
		});
		// Row 0 is the profile's control-id rule, so the new rule lands at row 1.
		assertEquals("AFI FLIP", ((TextView) row(manager, 1).findViewById(R.id.textView1)).getText().toString());

		// editing it opens the AFI form with its control, and it stays an AFI FLIP rule
		row(manager, 1).findViewById(R.id.textView1).performClick();
		AfiFlipFormActivity edit = runChild(manager, AfiFlipFormActivity.class, afi -> afi.findViewById(R.id.btnSave).performClick());
		// The edit intent carried the saved control id, showing the form was filled from the rule
		// in row 1.
		assertEquals("afi", edit.getIntent().getStringExtra("controlID"));

		// a rule chosen after that edit is added, not put in place of the edited row
		manager.findViewById(R.id.imageButtonAdd).performClick();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Position 2 adds a row straight away, with no form to run; the count of 3 shows it was
		// appended rather than written over the edited row.
		latestDialog().getListView().performItemClick(null, 2, 2);
		assertEquals(3, ((ListView) manager.findViewById(R.id.listView1)).getAdapter().getCount());

		// back in MobileList the engine runs the saved profile
		manager.onBackPressed();
		// A RESULT_OK from the manager makes MobileList reload the saved profile into its engine.
		shadowOf(activity).receiveResult(new Intent(activity, WFRManagerActivity.class), Activity.RESULT_OK, null);
		assertEquals(3, activity.engine.m_profile.getWFRnumber());
		assertEquals(BaseWFR.WFR_AFI_FLIP, activity.engine.m_profile.getWFR(1).getType());
		assertEquals("afi", ((WFRAfiFlip) activity.engine.m_profile.getWFR(1)).getControlID());
	}

	/**
	 * Adds a SETUP URL rule through its form while a stored URL history already holds an entry,
	 * then checks the rule and both history entries.
	 */
	@Test
	public void aNewSetupUrlRuleIsAddedUnderItsOwnNameAndLeavesTheFirstStoredUrlAlone() throws Exception {
		writeProfile(CONTROL_ID_RULE);
		BaseUrlList stored = new BaseUrlList();
		stored.add(new BaseUrlEntry("Shop", "http://127.0.0.1/shop?q=", "", ""));
		// Written before start() so the history already holds Shop at position 0 when the form
		// opens.
		stored.serializeObject(MobileList.URL_HISTORY);
		MobileList activity = start();
		WFRManagerActivity manager = openManager(activity);

		manager.findViewById(R.id.imageButtonAdd).performClick();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		latestDialog().getListView().performItemClick(null, 3, 3);
		runChild(manager, SetupUrlActivity.class, setup -> {
			shadowOf(Looper.getMainLooper()).idle();
			// The form proposes this default name after the looper has run, and the rule is saved
			// under it.
			assertEquals("Default webscan.example", ((EditText) setup.findViewById(R.id.setup_name)).getText().toString());
			((EditText) setup.findViewById(R.id.setup_pre_url)).setText("http://127.0.0.1/find?upc=");
			setup.findViewById(R.id.setup_save).performClick();
		});

		WFRSetupURL rule = (WFRSetupURL) ((ListView) manager.findViewById(R.id.listView1)).getAdapter().getItem(1);
		assertEquals("Default webscan.example", rule.getNameURL());
		assertEquals("http://127.0.0.1/find?upc=", rule.getPreURL());
		BaseUrlList saved = (BaseUrlList) BaseUrlList.deserializeObject(MobileList.URL_HISTORY);
		assertEquals("Shop", saved.get(0).getName());
		assertEquals("http://127.0.0.1/shop?q=", saved.get(0).getPreUrl());
		// getPosByName finds the new entry wherever it was put, while position 0 still holds Shop
		// unchanged.
		assertEquals("http://127.0.0.1/find?upc=", saved.get(saved.getPosByName("Default webscan.example")).getPreUrl());
	}

	/**
	 * Turns on the address bar from the manager, then checks what GO loads for an empty field,
	 * search text and an address.
	 */
	@Test
	public void theManagersAddressBarBoxShowsTheBarWhoseGoLoadsAddressesAndSearches() throws Exception {
		writeProfile(CONTROL_ID_RULE);
		MobileList activity = start();
		EditText address = activity.findViewById(R.id.editAddress);
		assertEquals("the profile does not ask for it", View.GONE, address.getVisibility());
		WFRManagerActivity manager = openManager(activity);
		// Ticking the checkbox and returning RESULT_OK is enough for MobileList to show the bar.
		manager.findViewById(R.id.checkAlwaysShowAddressbar).performClick();
		manager.onBackPressed();
		shadowOf(activity).receiveResult(new Intent(activity, WFRManagerActivity.class), Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, address.getVisibility());

		// Entry 1 of the search engine list; the query goes into that engine's URL.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("keySearchEngine", MainPreferenceFragment.SEARCH_ENGINES_URL_ARRAY[1]).commit();
		ShadowWebView web = shadowOf(activity.m_WebView);
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		// The last load is still the home page from the profile, so an empty GO loaded nothing.
		assertEquals("an empty field loads nothing", "http://127.0.0.1/home", web.getLastLoadedUrl());
		address.setText("red shoes");
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		// Spaces in the query are encoded as +, so "red shoes" becomes red+shoes.
		assertEquals("https://www.bing.com/search?q=red+shoes", web.getLastLoadedUrl());
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("keySearchEngine", MainPreferenceFragment.SEARCH_ENGINES_URL_ARRAY[2]).commit();
		address.setText("blue widget 42");
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("https://search.yahoo.com/search?ei=UTF-8&en=crmas&p=blue+widget+42", web.getLastLoadedUrl());
		address.setText("127.0.0.1/item?id=7");
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("http://127.0.0.1/item?id=7", web.getLastLoadedUrl());
	}

	/**
	 * Opens the existing SETUP URL and SETUP POST URL rules, saves each unchanged, and reads the
	 * profile file back from disk.
	 */
	@Test
	public void editingSetupUrlAndPostUrlRulesKeepsTheirTypeAndUrls() throws Exception {
		writeProfile(SETUP_URL_RULE + "," + POST_URL_RULE);
		MobileList activity = start();
		WFRManagerActivity manager = openManager(activity);

		// A SETUP URL row opens WFROptionsActivity and a POST URL row opens PostFormActivity;
		// runChild asserts each class.
		row(manager, 0).findViewById(R.id.textView1).performClick();
		runChild(manager, WFROptionsActivity.class, options -> options.findViewById(R.id.btnSave).performClick());
		row(manager, 1).findViewById(R.id.textView1).performClick();
		runChild(manager, PostFormActivity.class, post -> post.findViewById(R.id.setup_save).performClick());

		// Loading the file again, rather than reading the manager's list, shows that the edits
		// were saved to disk.
		ProfileInfo saved = new ProfileInfo();
		assertTrue(ProfileJSONHandler.loadProfile(saved, Constants.WFR_FILENAME));
		WFRSetupURL setupUrl = (WFRSetupURL) saved.getWFR(0);
		assertEquals("http://127.0.0.1/find?upc=", setupUrl.getPreURL());
		assertEquals("&s=1", setupUrl.getPostURL());
		assertEquals("q", setupUrl.getControlID());
		assertEquals(BaseWFR.WFR_SETUP_POST_URL, saved.getWFR(1).getType());
		assertEquals("http://127.0.0.1/post", ((WFRSetupPostURL) saved.getWFR(1)).getURL());
	}

	/**
	 * Saves a new home page with save-and-go and checks that MobileList loads it.
	 */
	@Test
	public void homePageSaveAndGoOpensTheNewHomePageInMobileList() throws Exception {
		writeProfile(CONTROL_ID_RULE);
		MobileList activity = start();
		WFRManagerActivity manager = openManager(activity);
		manager.findViewById(R.id.toggleHomePage).performClick();
		runChild(manager, SetupDefaultHomePageActivity.class, home -> {
			((EditText) home.findViewById(R.id.setup_home_url)).setText("http://127.0.0.1/start");
			home.findViewById(R.id.setup_saveandgo).performClick();
		});
		// Save-and-go starts MobileList from the manager.
		assertEquals(MobileList.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
		// Pausing and resuming the existing activity is what makes MobileList load the new home
		// page.
		controller.pause().resume();
		assertEquals("http://127.0.0.1/start", shadowOf(activity.m_WebView).getLastLoadedUrl());
	}

	/** Runs the main looper until the condition holds (at most 6 s). */
	static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// 300 rounds of idle plus 20 ms give about 6 s; the final assert fails the test instead of
		// returning quietly.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Downloads a cloud profile: a first try is refused and leads to the login screen, and a
	 * second try lists the profiles and saves the one that is ticked.
	 */
	@Test
	public void profilesDownloadFromTheCloudAfterTheLoginScreen() throws Exception {
		writeProfile(CONTROL_ID_RULE);
		// The server accepts only these credentials and records every call it receives in calls.
		CloudProfileServer server = new CloudProfileServer("lih-user", "lih-pass");
		server.addProfile(PROFILE_HEAD.replace("\"Test\"", "\"Zeta\"") + SETUP_URL_RULE + "]}");
		server.addProfile(PROFILE_HEAD.replace("\"Test\"", "\"Alpha\"") + POST_URL_RULE + "]}");
		server.start();
		try {
			MobileList activity = start();
			// Points the cloud setting at the local server before the manager is opened.
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("keyCloudServer", server.getBaseUrl()).commit();
			WFRManagerActivity manager = openManager(activity);

			// no login yet: the server's refusal opens the login screen
			manager.findViewById(R.id.toggleDownloadWFR).performClick();
			latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The refusal comes back from the server on another thread, so the test waits until
			// the login screen has been started.
			idleUntil(() -> shadowOf(manager).peekNextStartedActivityForResult() != null);
			runChild(manager, LIHLoginActivity.class, login -> {
				((EditText) login.findViewById(R.id.txtlihuser)).setText("lih-user");
				((EditText) login.findViewById(R.id.txtlihpass)).setText("lih-pass");
				login.findViewById(R.id.btnLogin).performClick();
			});

			manager.findViewById(R.id.toggleDownloadWFR).performClick();
			Dialog confirm = latestDialog();
			((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Waits for a new dialog that is showing and is not the confirmation, which is the
			// list of profile names.
			idleUntil(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof AlertDialog
					&& ShadowDialog.getLatestDialog().isShowing());
			AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
			ListView names = list.getListView();
			// The order of the names is not fixed, so the test finds Zeta's position instead of
			// assuming it.
			int zeta = "Zeta".equals(names.getAdapter().getItem(0).toString()) ? 0 : 1;
			names.performItemClick(null, zeta, zeta);
			list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// the rules shown change on the UI thread only, after the download has saved the profile
			ProfileInfo saved = new ProfileInfo();
			// Polls the file for up to about 4 s until it holds Zeta.
			for (int i = 0; i < 200 && !(ProfileJSONHandler.loadProfile(saved, Constants.WFR_FILENAME) && "Zeta".equals(saved.getName())); i++)
				Thread.sleep(20);
			Thread.sleep(200);
			// Right after the save, the list still shows the old control-id rule, because the
			// displayed rules change only when the UI thread runs.
			assertEquals(BaseWFR.WFR_SETUP_CONTROLID, ((BaseWFR) ((ListView) manager.findViewById(R.id.listView1)).getAdapter().getItem(0)).getType());
			// Once the looper runs, the list shows Zeta's single SETUP URL rule, and the server
			// has been asked for the profiles.
			idleUntil(() -> server.calls.contains("iscanlist.getProfiles")
					&& ((ListView) manager.findViewById(R.id.listView1)).getAdapter().getCount() == 1
					&& ((BaseWFR) ((ListView) manager.findViewById(R.id.listView1)).getAdapter().getItem(0)).getType() == BaseWFR.WFR_SETUP_URL);

			assertTrue(ProfileJSONHandler.loadProfile(saved, Constants.WFR_FILENAME));
			assertEquals("the ticked profile is the one downloaded", "Zeta", saved.getName());
		} finally {
			// In finally so the server stops even when an assert fails.
			server.stop();
		}
	}
}
