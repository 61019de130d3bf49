/*
 * Drives an LLRP reader through the app end to end under Robolectric. start builds the main
 * MobileList activity from a written profile and a running reader object. addReader, or the device
 * manager's dialog, connects that reader at the loopback address. putTag makes the reader report a
 * tag, and the tests look for it in the last script evaluated on the page's WebView. The reader,
 * both controllers and the SDM singletons are shared within one test, so start must run before
 * addReader, and tearDown closes the activities and stops the reader.
 */
package com.garrobex.iscanbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.SioLLRP;
import com.garrobex.serialdevicemanager.ThresholdLlrpRSSI;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import llrpreader.LlrpReaderStandIn;

/**
 * An LLRP reader added at 127.0.0.1 the way the device manager's "Add LLRP reader"
 * dialog adds it (SioLLRP's last values, then SdmHandler.ConnectLLRP) connects, and the tags the
 * reader stand-in reports reach the page as scans.
 */
@RunWith(RobolectricTestRunner.class)
public class LlrpReaderTest {
    /**
     * Profile JSON written into the app folder before the activity starts: a local home page and
     * one active SETUP CONTROL ID rule for control sku, with no call method, quantity prompt or
     * emulated submit.
     */
    static final String PROFILE = "{\"name\":\"Test\",\"application\":\"iSB\",\"platform\":\"Android\",\"apiVersion\":\"1.0\","
            + "\"appVersion\":\"3.93\",\"home page enable\":\"true\",\"home page value\":\"http://127.0.0.1/home\",\"WFRs\":["
            + "{\"WFR\":\"SETUP CONTROL ID\",\"params\":[{\"active\":\"true\",\"enable call method\":\"false\","
            + "\"control ID\":\"sku\",\"apply for URL\":\"\",\"prompt for qty\":\"false\",\"emulate submit\":\"false\"}]}]}";
    /**
     * Two tag IDs that differ only in their last digit, so a contains check on the page script
     * tells which one arrived.
     */
    static final String WEAK = "300833B2DDD9014000000001";
    static final String STRONG = "300833B2DDD9014000000002";

    /**
     * Created and started anew by start; tearDown stops it if set.
     */
    LlrpReaderStandIn reader;
    /**
     * Null until a test builds them; tearDown destroys whichever is set.
     */
    ActivityController<MobileList> controller;
    ActivityController<DeviceManagerActivity> managerController;

    /**
     * Everything the main activity needs is put in place before setup() runs it, then the test
     * waits for the SDM device handler to report init; readerModel is handed to the reader object,
     * and the tests pass 0 or MODEL_XARRAY.
     */
    MobileList start(int readerModel) throws Exception {
        reader = new LlrpReaderStandIn(readerModel);
        reader.start();
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth permissions and an enabled adapter are set before the activity starts, so the
        // SDM's Bluetooth side can come up.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // the device handler binds the in-app Bluetooth service; Robolectric hands it the service's binder
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                Robolectric.setupService(BluetoothService.class).onBind(null));
        // mkdirs creates the folder if it is absent; FileWriter overwrites any profile left by an
        // earlier test.
        new File(MobileList.APP_FOLDER).mkdirs();
        try (FileWriter w = new FileWriter(new File(MobileList.APP_FOLDER, Constants.WFR_FILENAME))) {
            w.write(PROFILE);
        }
        controller = Robolectric.buildActivity(MobileList.class).setup();
        // Fails the test if the handler is not initialised within await's limit.
        assertTrue("SDM started", await(() -> MobileList.sdmHandler.getDeviceHandler().isInit()));
        return controller.get();
    }

    @After
    public void tearDown() {
        // The manager activity goes down before the main one, and the reader last; the null checks
        // cover a test that failed before building them.
        if (managerController != null)
            managerController.pause().stop().destroy();
        if (controller != null)
            controller.pause().stop().destroy();
        if (reader != null)
            reader.stop();
    }

    /**
     * Idles the main looper so posted work runs, then checks the condition; at most 400 rounds
     * with 25 ms sleeps, about 10 s plus idle time. Returns false rather than throwing on timeout,
     * so each caller asserts with its own message.
     */
    static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return true;
            Thread.sleep(25);
        }
        return false;
    }

    /** What the dialog's Add button does, then waits until the reader runs its ROSpec. */
    void addReader(String type) throws Exception {
        // SioLLRP is a singleton, so these last values stay visible to any later reader of it
        // within the test.
        SioLLRP llrp = SioLLRP.getInstance();
        llrp.lastLllrpAlias = "Dock door";
        llrp.lastLllrpAddress = "127.0.0.1";
        llrp.lastLllrpType = type;
        // The type reaches the SDM only through the saved preferences, as ConnectLLRP takes just
        // the address and alias.
        llrp.saveLlrpPreferences();
        // 0 is the result these tests expect for an accepted connect request.
        assertEquals(0, MobileList.sdmHandler.ConnectLLRP(llrp.lastLllrpAddress, llrp.lastLllrpAlias));
        assertTrue("reader started", await(() -> reader.isStarted()));
        // State 3 is the value these tests wait for as connected; the device is looked up by its
        // address.
        assertTrue("device connected", await(() -> DeviceListSingleton.getInstance().getDevice("127.0.0.1").getDeviceState() == 3));
    }

    /**
     * await's result is ignored, so this returns null if no script was evaluated in time; callers
     * check for null.
     */
    static String awaitScript(ShadowWebView web) throws Exception {
        await(() -> web.getLastEvaluatedJavascript() != null);
        return web.getLastEvaluatedJavascript();
    }

    @Test
    public void readerFoundAndAddedInTheDeviceManagerConnectsAndItsTagsReachThePage() throws Exception {
        MobileList activity = start(0);
        managerController = Robolectric.buildActivity(DeviceManagerActivity.class).setup();
        DeviceManagerActivity manager = managerController.get();
        // The menu item opens the Add LLRP reader dialog, taken as the latest AlertDialog shown.
        shadowOf(manager).clickMenuItem(R.id.action_llrp);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etAlias)).setText("Dock door");
        EditText ip = dialog.findViewById(R.id.etIP);
        // the search tries the LLRP port from the start address on and puts the reader it finds in
        ip.setText("127.0.0.0");
        dialog.findViewById(R.id.buttonScanllrpReader).performClick();
        // Waits on the singleton's searching flag; the found reader's address must then have
        // replaced the start address in the field.
        assertTrue("search finished", await(() -> !SioLLRP.getInstance().isSearchingReader()));
        assertEquals("127.0.0.1", ip.getText().toString());

        // The positive button connects with the alias and address in the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("reader started", await(() -> reader.isStarted()));
        assertTrue("device connected", await(() -> DeviceListSingleton.getInstance().getDevice("127.0.0.1").getDeviceState() == 3));
        // The alias typed into the dialog becomes the device name.
        assertEquals("Dock door", DeviceListSingleton.getInstance().getDevice("127.0.0.1").getDeviceName());

        // Read on antenna 1 at -48; no threshold is set in this test, so the read should go
        // straight to the page.
        reader.putTag(STRONG, 1, -48);
        String js = awaitScript(shadowOf(activity.m_WebView));
        assertNotNull("the tag reached the page", js);
        assertTrue(js, js.contains(STRONG));
    }

    @Test
    public void thresholdScreenDropsAWeakRead() throws Exception {
        MobileList activity = start(0);
        addReader("LLRP");

        // the reader's gear in the device manager, behind a settings password, opens its threshold screen
        MobileList.sdmHandler.setSDMSettingsPassword(true, "1234");
        managerController = Robolectric.buildActivity(DeviceManagerActivity.class).setup();
        DeviceManagerActivity manager = managerController.get();
        manager.openSettings("127.0.0.1");
        AlertDialog password = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(password).getView()).setText("1234");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The threshold screen is started for result, and the same intent builds it so its extras
        // carry over.
        Intent intent = shadowOf(manager).getNextStartedActivityForResult().intent;
        assertEquals(ThresholdLlrpRSSI.class.getName(), intent.getComponent().getClassName());
        ActivityController<ThresholdLlrpRSSI> screen = Robolectric.buildActivity(ThresholdLlrpRSSI.class, intent).setup();
        // antenna 1 (the spinner's first entry) at -60 dBm
        ((SeekBar) screen.get().findViewById(R.id.seekBar)).setProgress(40);
        // One read on each side of the threshold: -70 is below -60 and -50 above it.
        reader.putTag(WEAK, 1, -70);
        reader.putTag(STRONG, 1, -50);
        ListView list = screen.get().findViewById(R.id.lvThresholdData);
        // A non-empty received list shows the reader got requests; exactly one row on screen shows
        // the weak read was filtered there.
        assertTrue("the screen lists the strong tag only", await(() -> reader.received.size() > 0 && list.getAdapter().getCount() == 1));
        // The page checks that follow expect the threshold to still apply once the screen is gone.
        screen.pause().stop().destroy();

        ShadowWebView web = shadowOf(activity.m_WebView);
        reader.putTag(WEAK, 1, -70);
        // Gives the reader time to deliver the weak read before the short wait.
        Thread.sleep(300);
        // Expects no script evaluated on the page at all so far, so the reads made while the
        // screen was open must not have reached it either.
        assertNull("a read below the threshold is dropped", awaitScriptBriefly(web));
        reader.putTag(STRONG, 1, -50);
        String js = awaitScript(web);
        // The last script holds the strong tag and not the weak one.
        assertTrue(String.valueOf(js), js != null && js.contains(STRONG) && !js.contains(WEAK));
    }

    /**
     * Unlike await, this always idles the full 20 rounds of 25 ms, about 0.5 s, then returns the
     * last script or null.
     */
    static String awaitScriptBriefly(ShadowWebView web) throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return web.getLastEvaluatedJavascript();
    }

    @Test
    public void xArrayReaderConnectsThroughTheReaderSdkAndReports() throws Exception {
        // The reader object gets the MODEL_XARRAY model, and the device type below is XARRAY.
        MobileList activity = start(a.b.a.u0.MODEL_XARRAY);
        addReader("XARRAY");
        // The reader must have been asked for its capabilities; on failure the message lists every
        // request it received.
        assertTrue(reader.received.toString(), reader.received.contains("GET_READER_CAPABILITIES"));

        // Read on antenna 2.
        reader.putTag(STRONG, 2, -55);
        String js = awaitScript(shadowOf(activity.m_WebView));
        assertTrue(String.valueOf(js), js != null && js.contains(STRONG));
    }
}
