/*
 * Drives MobileList and the screens it launches under Robolectric, checking what each child screen
 * returns and what MobileList then does with it. Tests start MobileList through start(), then
 * reach child screens with launch(), pressExtras() or answer(). These read the next intent
 * MobileList started, build the child from it, act on it and feed the child's result code and
 * intent back through receiveResult. Every controller goes into one list that tearDown winds down
 * in reverse. Work on other threads is awaited with idleUntil(), and tests needing HTTP start
 * local servers and stop them in finally blocks.
 */
package com.garrobex.iscanbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.iscanbrowser.standin.AppJsonServer;
import com.garrobex.iscanbrowser.standin.LogUploadServer;
import com.garrobex.iscanbrowser.standin.ReportServer;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The screens and services MobileList starts, and what it does with their results. */
@RunWith(RobolectricTestRunner.class)
public class BrowserScreensTest {

	/**
	 * Every activity controller created, in creation order; tearDown walks it backwards so child
	 * screens go down before the MobileList that started them.
	 */
	final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

	MobileList start() {
		Application app = RuntimeEnvironment.getApplication();
		// Registers the binder of a real BluetoothService for that component, so the bindService
		// call MobileList makes on start gets a connection.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
				Robolectric.setupService(BluetoothService.class).onBind(null));
		return launch(MobileList.class, null);
	}

	<T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup() drives the activity through create, start and resume, so the returned screen is
		// fully shown before a test touches its views.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		return c.get();
	}

	@After
	public void tearDown() {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = controllers.get(i);
			// Only activities not yet destroyed are wound down; one that merely called finish(),
			// such as MobileList after Exit, still passes this check.
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
	}

	static void idle() {
		// Runs the main-looper tasks that are due, so handler messages, dialogs and results posted
		// by the code take effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 300 times with a 20 ms sleep, about six seconds, idling the looper each
		// pass so results other threads post back get delivered.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		// Checked once more after the loop, so a condition that turned true on the last pass still
		// passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Opens Extras from the menu, presses one button and hands the result to MobileList. */
	int pressExtras(MobileList main, int buttonId) {
		shadowOf(main).clickMenuItem(MobileList.MENU_EXTRAS);
		// The recorded intent both launches ExtrasActivity and is handed back to receiveResult, so
		// MobileList matches the result to its own request.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		ExtrasActivity extras = launch(ExtrasActivity.class, intent);
		extras.findViewById(buttonId).performClick();
		// Read after the click because the button sets the result; returning it lets callers check
		// which action Extras chose.
		int code = shadowOf(extras).getResultCode();
		shadowOf(main).receiveResult(intent, code, shadowOf(extras).getResultIntent());
		return code;
	}

	/** Lets the screen MobileList started for a result act, and hands its result back. */
	<T extends Activity> T answer(Activity parent, Class<T> cls, java.util.function.Consumer<T> act) {
		Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
		// Fails at once if the parent started a different screen than the one the caller means to
		// answer.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T child = launch(cls, intent);
		act.accept(child);
		// The result is read only after act has run, so whatever the child set during act is what
		// the parent receives.
		shadowOf(parent).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		return child;
	}

	@Test
	public void extrasResultsAreCarriedOutByMobileList() {
		MobileList main = start();
		ShadowWebView web = shadowOf(main.m_WebView);
		// Another page is loaded first, so the GoTo check below can only pass if the home page is
		// loaded again.
		main.m_WebView.loadUrl("http://127.0.0.1/elsewhere");

		shadowOf(main).clickMenuItem(MobileList.MENU_EXTRAS);
		ExtrasActivity extras = launch(ExtrasActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		// About is pressed on an Extras whose result is never handed back; only its toast is
		// checked.
		extras.findViewById(R.id.btnAbout).performClick();
		assertEquals(MobileList.VER_INFO, ShadowToast.getTextOfLatestToast());

		assertEquals(ExtrasActivity.EXTRAS_GOTO, pressExtras(main, R.id.btnGoTo));
		assertEquals(main.engine.getDefaultHomePage(), web.getLastLoadedUrl());
		pressExtras(main, R.id.btnClearCache);
		assertTrue(web.wasClearCacheCalled());
		pressExtras(main, R.id.btnClearHistory);
		assertTrue(web.wasClearHistoryCalled());
		pressExtras(main, R.id.btnAudioTriggers);
		// MobileList opens the trigger screen with startActivity rather than for a result, so its
		// intent comes from getNextStartedActivity.
		assertEquals(AudioTriggersActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		pressExtras(main, R.id.btnExit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void registerAndReconnectScreensAnswerMobileList() {
		MobileList main = start();
		pressExtras(main, R.id.btnRegistration);
		RegisterActivity register = answer(main, RegisterActivity.class, reg -> {
			((EditText) reg.findViewById(R.id.reg_key)).setText("ABCD-EFGH");
			reg.findViewById(R.id.button_reg).performClick();
		});
		// A default of -1 makes a missing extra fail here rather than read as 0.
		assertEquals(0, register.getIntent().getIntExtra("com.garrobex.iscanbrowser.reg_type", -1));
		// Saving the key and accepting it are separate: the typed key is stored under reg_key even
		// though isRegistered still returns 0.
		assertEquals("ABCD-EFGH", PreferenceManager.getDefaultSharedPreferences(main).getString("reg_key", ""));
		assertEquals("the stand-in licence engine refuses the key", 0, MobileList.isRegistered());

		// the device manager reports a lost device: MobileList asks whether to reconnect
		Message msg = main.m_Handler.obtainMessage(113, 4, 0);
		Bundle b = new Bundle();
		b.putString("address", "00:11:22:33:44:55");
		msg.setData(b);
		msg.sendToTarget();
		idle();
		answer(main, BtReconnectActivity.class, bt -> bt.findViewById(R.id.rcYES).performClick());
		// Answering yes leaves the address from the message in m_strReconnectAddress.
		assertEquals("00:11:22:33:44:55", main.m_strReconnectAddress);
	}

	@Test
	public void bookmarksAreAddedOpenedDeletedExportedAndImportedAndKeepTheirZoom() {
		// Deletes any bookmark database left from an earlier run so the counts below start from
		// zero.
		new File(MobileList.APP_FOLDER, "bookmarks.sql").delete();
		MobileList main = start();
		WebView webView = main.m_WebView;
		webView.loadUrl("http://127.0.0.1/one");
		pressExtras(main, R.id.btnAddBookmark);
		// The second page becomes current before the manager's own add dialog is used.
		webView.loadUrl("http://127.0.0.1/two");

		shadowOf(main).clickMenuItem(MobileList.MENU_BOOKMARKS);
		Intent toManager = shadowOf(main).getNextStartedActivityForResult().intent;
		BookmarkManagerActivity manager = launch(BookmarkManagerActivity.class, toManager);
		shadowOf(manager).clickMenuItem(R.id.add_bookmark);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ListView list = manager.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());

		// export, then delete both through the selection mode, then import them again
		shadowOf(manager).clickMenuItem(R.id.action_export_bookmarks);
		File csv = new File(MobileList.APP_FOLDER, "bookmarks.csv");
		assertTrue(csv.exists());
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		// The multi-choice action mode and its callback are private ListView fields, read by
		// reflection so Delete can be clicked as if from the contextual bar.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		AbsListView.MultiChoiceModeListener modeListener = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
		modeListener.onActionItemClicked(mode, mode.getMenu().findItem(R.id.delete));
		assertEquals(0, list.getAdapter().getCount());
		// The database, not only the adapter, must be empty; openDB is called first on the shared
		// instance.
		BookmarkDB db = BookmarkDB.getInstance(main);
		db.openDB();
		assertEquals(0, db.getAllBookmarks().size());
		shadowOf(manager).clickMenuItem(R.id.action_import_bookmarks);
		// The picker answers with the exported csv's file URI, as if the user had chosen it.
		answer(manager, FileFolderActivity.class, picker -> picker.setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv))));
		// Looked up again after import instead of reusing the earlier reference.
		list = manager.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());

		// tapping one returns it to MobileList, which opens it
		int one = "http://127.0.0.1/one".equals(((Bookmark) list.getAdapter().getItem(0)).getURL()) ? 0 : 1;
		list.performItemClick(null, one, one);
		// The manager's result is delivered with toManager, so MobileList pairs it with its
		// bookmarks request.
		shadowOf(main).receiveResult(toManager, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
		assertEquals("http://127.0.0.1/one", shadowOf(webView).getLastLoadedUrl());

		// the page's zoom is kept for the bookmark
		shadowOf(webView).getWebViewClient().onScaleChanged(webView, 1.0f, 1.5f);
		assertEquals(1.5f, BookmarkDB.getInstance(main).getBookMarkZoom("http://127.0.0.1/one"), 0.001f);
	}

	@Test
	public void audioTriggersPlayTheSoundTheElementsTextChooses() {
		MobileList main = start();
		pressExtras(main, R.id.btnAudioTriggers);
		Intent toTriggers = shadowOf(main).getNextStartedActivity();
		ActivityController<AudioTriggersActivity> c = Robolectric.buildActivity(AudioTriggersActivity.class, toTriggers).setup();
		controllers.add(c);
		((EditText) c.get().findViewById(R.id.editPageTitle)).setText("Receiving");
		((EditText) c.get().findViewById(R.id.editElementId)).setText("status");
		((EditText) c.get().findViewById(R.id.editPhrase1)).setText("ACCEPTED");
		// Pausing the screen writes the typed fields to default preferences, as the page_title
		// check shows.
		c.pause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("Receiving", prefs.getString("page_title", null));
		// Two different sound URIs are stored, so each created player shows which one a page's
		// text picked.
		prefs.edit().putString("sound1", "content://media/internal/audio/media/1").putString("sound2", "content://media/internal/audio/media/2").commit();

		final List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every data source reports a 100 ms length so players can be prepared, and each player's
		// shadow is collected in creation order.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		WebView webView = main.m_WebView;
		ShadowWebView web = shadowOf(webView);
		// Each value is JSON-quoted, as evaluateJavascript hands it back; the first contains the
		// phrase ACCEPTED, the second does not.
		for (String text : new String[] { "\"Item ACCEPTED\"", "\"Item not found\"" }) {
			webView.loadUrl("http://127.0.0.1/Receiving");
			web.getWebViewClient().onPageFinished(webView, "http://127.0.0.1/Receiving");
			// The script run after the page finishes must name the element id typed on the trigger
			// screen.
			assertTrue(web.getLastEvaluatedJavascript().contains("\"status\""));
			web.getLastEvaluatedJavascriptCallback().onReceiveValue(text);
		}
		// One player per page: text with the phrase plays sound1, text without it plays sound2,
		// and the later player must have started.
		assertEquals(2, players.size());
		assertEquals(DataSource.toDataSource(main, Uri.parse("content://media/internal/audio/media/1")), players.get(0).getDataSource());
		assertEquals(DataSource.toDataSource(main, Uri.parse("content://media/internal/audio/media/2")), players.get(1).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
	}

	@Test
	public void scansAreListedWithTheirCountAndSavedAsCsv() throws Exception {
		MobileList main = start();
		shadowOf(main).clickMenuItem(MobileList.MENU_SCANS);
		ScanActivity scans = launch(ScanActivity.class, shadowOf(main).getNextStartedActivity());
		// A1 is sent twice, so "Scans count: 2" shows a repeated scan is counted once.
		for (String scan : new String[] { "A1", "B2", "A1" }) {
			main.m_Handler.obtainMessage(112, scan).sendToTarget();
			idle();
		}
		assertEquals("Scans count: 2", ((TextView) scans.findViewById(R.id.tvScansCount)).getText().toString());

		// Created under external storage so the folder chooser has a scans entry to pick.
		File folder = new File(Environment.getExternalStorageDirectory(), "scans");
		folder.mkdirs();
		shadowOf(scans).clickMenuItem(R.id.select_folder_menu);
		idle();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		int pos = -1;
		// Finds the chooser row whose File is named scans; pos stays -1 if none is listed.
		for (int i = 0; i < chooser.getListView().getAdapter().getCount(); i++) {
			if (((File) chooser.getListView().getAdapter().getItem(i)).getName().equals("scans")) {
				pos = i;
			}
		}
		chooser.getListView().performItemClick(null, pos, pos);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		scans.findViewById(R.id.btnDone).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The file is written off the main thread, so this waits until exactly one file exists; it
		// holds each distinct scan once, in first-seen order.
		idleUntil(() -> folder.list().length == 1);
		assertEquals(List.of("A1", "B2"), Files.readAllLines(folder.listFiles()[0].toPath()));
	}

	@Test
	public void pageDownloadsGoToTheDownloadManagerAndCanBeOpened() {
		MobileList main = start();
		ShadowWebView web = shadowOf(main.m_WebView);
		assertTrue(web.getDownloadListener() instanceof MyDownloadListener);
		// The title of the queued request comes from the filename in the content disposition,
		// report.pdf.
		web.getDownloadListener().onDownloadStart("http://127.0.0.1/files/report.pdf", "iSB-agent",
				"attachment; filename=report.pdf", "application/pdf", 10);
		DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		// The listener keeps the id of the request it queued in a private field, read by
		// reflection to fetch that request from the DownloadManager shadow.
		long id = ReflectionHelpers.getField(web.getDownloadListener(), "mDownloadedFileID");
		assertEquals("report.pdf", shadowOf(shadowOf(dm).getRequest(id)).getTitle().toString());

		Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.garrobex.iscanbrowser.provider/external_files/Download/report.pdf"));
		main.showDownloadFileBottomBar(open);
		idle();
		// The snackbar's action must start exactly the intent given to showDownloadFileBottomBar.
		main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		assertEquals(open, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void crashLogIsZippedAndUploadedWithItsPassword() throws Exception {
		// The server accepts an upload only with the password it was built with.
		LogUploadServer server = new LogUploadServer("secret");
		server.start();
		try {
			MobileList main = start();
			// Starting MobileList installs GlobalExceptionHandler as the default handler for
			// uncaught exceptions.
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof GlobalExceptionHandler);
			PreferenceManager.getDefaultSharedPreferences(main).edit().putString("keyLogUploadServer", server.getBaseUrl()).commit();
			Intent crash = new Intent(main, ForceCloseActivity.class).putExtra("deviceid", MobileList.m_strDeviceID)
					.putExtra("logname", MobileList.gLogger.getFilename());
			// A wrong password is tried before the right one; each round launches a fresh
			// ForceCloseActivity.
			for (String password : new String[] { "wrong", "secret" }) {
				ForceCloseActivity forceClose = launch(ForceCloseActivity.class, crash);
				forceClose.findViewById(R.id.buttonYes).performClick();
				idle();
				android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
				((EditText) shadowOf(ask).getView()).setText(password);
				ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				idle();
				Intent toUpload = shadowOf(forceClose).getNextStartedActivityForResult().intent;
				iScanListUploadFileActivity upload = launch(iScanListUploadFileActivity.class, toUpload);
				// The upload runs off the main thread; waiting until it has both set a result and
				// finished.
				idleUntil(() -> shadowOf(upload).getResultIntent() != null && upload.isFinishing());
				Intent result = shadowOf(upload).getResultIntent();
				// RESULT_OK is passed whatever happened; success is carried in the upload_ok
				// extra, with the reason in msg.
				shadowOf(forceClose).receiveResult(toUpload, Activity.RESULT_OK, result);
				if (password.equals("wrong")) {
					assertFalse(result.getBooleanExtra("upload_ok", true));
					assertEquals("Error: Wrong log password", result.getStringExtra("msg"));
				} else {
					assertTrue(result.getBooleanExtra("upload_ok", false));
					assertEquals("Log uploaded successfully", ShadowToast.getTextOfLatestToast());
				}
			}
			// Only the upload with the right password is stored, as one file whose name ends in
			// _iSB_log.zip.
			assertEquals(1, server.files.size());
			assertTrue(server.files.keySet().iterator().next().endsWith("_iSB_log.zip"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void oldSettingsAreTakenOverAndSecondaryScreensCloseWhenTheDeviceManagerStarts() {
		// The old setting sits in the MLPREFS file; starting MobileList copies it to
		// keyDropLeadingZero in default preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences(MobileList.MLPREFS, Context.MODE_PRIVATE).edit()
				.putBoolean("remove_leading_zero", true).commit();
		MobileList main = start();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("keyDropLeadingZero", false));

		shadowOf(main).clickMenuItem(MobileList.MENU_EXTRAS);
		ExtrasActivity extras = launch(ExtrasActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		// a new start of the device manager (MobileList started again) closes the open screens
		launch(MobileList.class, null);
		idle();
		assertTrue(extras.isFinishing());
	}

	@Test
	public void jsonCommandsAndTheReportDownloadWorkAgainstTheirServers() throws Exception {
		AppJsonServer app = new AppJsonServer("user", "pw");
		ReportServer reports = new ReportServer();
		app.start();
		reports.start();
		try {
			MobileList main = start();
			// SERVER is static, so it is pointed at the local server here and set back in finally.
			JSONParser.SERVER = app.getBaseUrl();
			String login = JSONParser.sendRequest("/api", JSONParser.getJSONCmdLogin("2", "user", "pw").toString());
			assertEquals("OK", cmdLogin.create(JSONParser.CMD_LOGIN, login).status);
			String lists = JSONParser.sendRequest("/api", JSONParser.getJSONCmdLoadLists("1").toString());
			assertEquals(List.of(JSONParser.CMD_LOAD_LISTS), JSONParser.getCmdNames(lists));
			// The login's session must be accepted on the next command for load lists to report
			// OK.
			assertTrue("the session from the login is sent back", lists.contains("\"status\":\"OK\""));

			PreferenceManager.getDefaultSharedPreferences(main).edit()
					.putString("keyReportServer", reports.getBaseUrl() + "/Reports/ExportTreePriceReport").commit();
			// PostHttpAsync posts the JSON to the URL in keyReportServer and saves the reply under
			// APP_FOLDER, shown by the Downloaded toast awaited below.
			new PostHttpAsync(main).execute("{\"tree\":\"oak\"}");
			File report = new File(MobileList.APP_FOLDER, "Tree Price List Report.xls");
			idleUntil(() -> "Downloaded".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(List.of("Field\tValue", "tree\toak"), Files.readAllLines(report.toPath()));
		} finally {
			// Sets the static value back so the stopped local server's address does not carry into
			// later tests.
			JSONParser.SERVER = "https://app-server.example:443";
			app.stop();
			reports.stop();
		}
	}
}
