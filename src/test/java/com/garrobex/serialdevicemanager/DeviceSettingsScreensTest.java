/*
 * Drives the device settings screens end to end: a device is listed and connected through the
 * device manager, and its settings are opened from the row's gear. Readers sit at the far end of
 * shadow RFCOMM sockets. link() and EuaLink attach a reader to a device address before it
 * connects. settingsFromTheGear, screenFromTheSettings, resultToTheSettings and closeSettings pass
 * intents and results between screens by hand. Static fields hold the device manager, the settings
 * request and the last screen request, so these helpers must be called in that order. Tests wait
 * with await(), which alternates looper time and real sleep until a condition holds.
 */
package com.garrobex.serialdevicemanager;

import static com.garrobex.serialdevicemanager.DeviceManagerScreensTest.alarmSoundInstalled;
import static com.garrobex.serialdevicemanager.DeviceManagerScreensTest.bluetoothServiceBindable;
import static com.garrobex.serialdevicemanager.DeviceManagerScreensTest.clickPositive;
import static com.garrobex.serialdevicemanager.DeviceManagerScreensTest.idle;
import static com.garrobex.serialdevicemanager.DeviceManagerScreensTest.start;
import static com.garrobex.serialdevicemanager.DeviceManagerScreensTest.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.bluetooth.BluetoothSocket;
import com.garrobex.scanners.standin.EuaReaderStandIn;
import com.garrobex.scanners.standin.Nf4ReaderStandIn;
import org.robolectric.shadows.ShadowBluetoothDevice;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.iscanbrowser.MobileList;
import com.garrobex.iscanbrowser.RfidReaderTest;
import com.garrobex.loggerlib.Logger;
import com.garrobex.scanners.Constants;
import com.garrobex.scanners.RfidScanner;
import com.garrobex.scanners.Scanner;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.serialdevicemanager.bluetoothspp.BtServiceCmdHandlerInterface;
import com.garrobex.serialdevicemanager.bluetoothspp.SioDeviceAccessorSpp;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.pacsprofiles.PACSProfileEngine;
import com.garrobex.serialdevicemanager.pacsprofiles.ProfileInfo;
import com.garrobex.serialdevicemanager.pacsprofiles.ProfileIo;
import com.garrobex.serialdevicemanager.settings.NF4PAcSettingsActivitySDM;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsScreensTest {

    @After
    public void closeScreens() {
        // Shares DeviceManagerScreensTest's static screen list, so its teardown closes the screens
        // these tests start.
        new DeviceManagerScreensTest().closeScreens();
    }

    static final String ADDRESS = "00:11:22:33:44:77";

    /** A connected UHF Scanfob: a setting changed on its settings screen is saved and pushed; Write EPC. */
    @Test
    public void settingIsSavedAndPushedAndWriteEpcWaitsForTheTag() {
        alarmSoundInstalled();
        BluetoothService service = bluetoothServiceBindable();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MobileList main = start(MobileList.class, null);
        // The device is listed and marked active directly rather than found by discovery.
        SioDevice device = new SioDevice("Scanfob-UHF-2006", ADDRESS, "", 1, -1, false, -1);
        DeviceListSingleton.getInstance().addDevice(device);
        DeviceListSingleton.getInstance().setActiveDevice(ADDRESS, true);

        shadowOf(main).clickMenuItem(116);
        DeviceManagerActivity manager = start(DeviceManagerActivity.class, shadowOf(main.getApplication()).getNextStartedActivity());
        // Asks the manager to connect the device; waitForState then waits for state 3.
        manager.setConnection(ADDRESS, 1);
        waitForState(device, 3);

        // the row's gear opens the device settings
        manager.openSettings(ADDRESS);
        ShadowActivity.IntentForResult opened = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(2, opened.requestCode);
        DeviceSettingsActivity settings = start(DeviceSettingsActivity.class, opened.intent);
        ((CheckBoxPreference) settings.settingsFragment.findPreference("pref_constant_read_mode")).setChecked(true);
        // Back saves the preferences and returns RESULT_OK with the device address; 100 ms lets
        // the settings message reach the connected scanner.
        settings.onBackPressed();
        idle(100);

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(ADDRESS, shadowOf(settings).getResultIntent().getStringExtra(DeviceListActivity.extraDeviceAddress));
        assertTrue(DeviceListSingleton.getInstance().getDevice(ADDRESS).getScannerParams().rfid_constant_read);
        // the settings message reached the connected scanner
        assertTrue(((Scanner) service.getScanner(ADDRESS)).scan_params.rfid_constant_read);

        // Write EPC: the EPC from the write screen waits in the device for the next tag
        settings = start(DeviceSettingsActivity.class, opened.intent);
        // A second settings screen is built from the same request intent.
        Preference writeEpc = settings.settingsFragment.findPreference("pref_write_epc");
        writeEpc.getOnPreferenceClickListener().onPreferenceClick(writeEpc);
        ShadowActivity.IntentForResult write = shadowOf(settings).getNextStartedActivityForResult();
        WriteTagActivity writeTag = start(WriteTagActivity.class, write.intent);
        // In WriteTagActivity's form, child 1 takes the EPC and child 2 confirms it.
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) writeTag.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("3000 1111 2222");
        ((Button) form.getChildAt(2)).performClick();
        assertTrue(writeTag.isFinishing());
        // The write screen's result is delivered to the settings by hand, and the tag ID the
        // device then holds has the typed spaces removed.
        shadowOf(settings).receiveResult(write.intent, shadowOf(writeTag).getResultCode(), shadowOf(writeTag).getResultIntent());
        idle(100);
        assertEquals("300011112222", SioDeviceAccessorSpp.getDevice().getTagID(device));
    }

    /** DX1 user data typed as ASCII is returned once, converted to hex pages. */
    @Test
    public void dx1UserDataIsReturnedOnceAsHex() {
        setUpSdmFolder();
        // Started directly with the extras the settings would pass: device name, DX1 tag type
        // entry 3 and scanner type 32.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), WriteUserDataActivity.class);
        start.putExtra("connected_device", "idChamp DX1-0001");
        start.putExtra("tag_type", Constants.DX1_TAG_TYPE[3]);
        start.putExtra("scanner_type", 32);
        WriteUserDataActivity write = start(WriteUserDataActivity.class, start);
        ((Spinner) write.findViewById(R.id.spnFormat)).setSelection(1);
        ((EditText) write.findViewById(R.id.editData)).setText("AB\nCD");
        // Format 1 takes the text as ASCII, so each line becomes its hex followed by a newline: AB
        // gives 4142 and CD gives 4344.
        write.findViewById(R.id.btn_write_data).performClick();

        assertTrue(write.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
        assertEquals("4142\n4344\n", shadowOf(write).getResultIntent().getStringExtra("data"));
    }

    /** The PAC wizard finds a card number at bit 0 and adds the first format of an empty profile. */
    @Test
    public void pacWizardAddsAFormatStartingAtBitZero() {
        setUpSdmFolder();
        PACSProfileEngine engine = PACSProfileEngine.getInstance(RuntimeEnvironment.getApplication());
        // The profile is loaded, emptied of formats and saved, so the wizard adds its first
        // format.
        engine.loadProfile();
        engine.m_profile.clearFormats();
        engine.saveProfile();

        NF4PacWizardActivity wizard = start(NF4PacWizardActivity.class, null);
        // The raw PAC arrives as a local broadcast of the bit format and hex data joined by a
        // comma.
        Intent pac = new Intent("raw_pac_data_event");
        pac.putExtra("raw_pac", "26-bit,FF00");
        LocalBroadcastManager.getInstance(wizard).sendBroadcast(pac);
        idle(10);
        ((EditText) wizard.findViewById(R.id.edt_dec_value)).setText("255");
        // 255 is eight 1-bits, and Calculate finds that value at start bit 0 with length 8 in the
        // raw data.
        wizard.findViewById(R.id.btnCalculate).performClick();
        assertEquals("Start bit: 0, bit length: 8", ((TextView) wizard.findViewById(R.id.result)).getText().toString());
        // Set saves a 26-bit format with that start bit and length to the profile file.
        wizard.findViewById(R.id.btnSetSettings).performClick();

        ProfileInfo saved = new ProfileInfo();
        assertTrue(ProfileIo.loadProfileFile(saved, ConstantsSdm.NF4_PACS_FORMAT_PROFILE_PATH));
        assertEquals(1, saved.getFormats().size());
        assertEquals(26, saved.getFormats().get(0).getBitFormat());
        assertEquals(0, saved.getFormats().get(0).getStart_bit());
        assertEquals(8, saved.getFormats().get(0).getBitCount());

        // the NF4 PACS settings show that format; its dialog opens at bit 0 and OK keeps it there
        Intent open = new Intent(Intent.ACTION_VIEW);
        open.setComponent(new ComponentName(wizard.getPackageName(), NF4PAcSettingsActivitySDM.class.getName()));
        NF4PAcSettingsActivitySDM pacs = start(NF4PAcSettingsActivitySDM.class, open);
        PreferenceFragment fragment = (PreferenceFragment) pacs.getFragmentManager().findFragmentById(R.id.content);
        ListView rows = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The row at position 1 of the fragment's list opens the dialog for the saved format.
        rows.performItemClick(null, 1, 1);
        assertEquals("Start bit: 0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.stBit)).getText().toString());
        // Pressing OK must leave start bit 0 and length 8 in the saved file.
        clickPositive();
        saved = new ProfileInfo();
        assertTrue(ProfileIo.loadProfileFile(saved, ConstantsSdm.NF4_PACS_FORMAT_PROFILE_PATH));
        assertEquals(0, saved.getFormats().get(0).getStart_bit());
        assertEquals(8, saved.getFormats().get(0).getBitCount());
    }

    /** The RFCOMM socket of address linked to a scripted peer or reader stand-in. */
    static void link(String address, RfidReaderTest.Reader reader) throws IOException {
        // Opens the socket for the standard Serial Port Profile UUID, and RfidReaderTest.Link
        // joins its shadow to the reader function.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        new RfidReaderTest.Link(shadowOf(socket), reader);
    }

    /** An NF4 reader (stand-in at the far end of the RFCOMM socket): user data and AFI written from the screens. */
    @Test
    public void userDataAndAfiFromTheWriteScreensReachTheReader() throws Exception {
        final String address = "00:11:22:33:44:88";
        MobileList main = mobileList();
        final Nf4ReaderStandIn reader = new Nf4ReaderStandIn();
        // Linked before the connection, so the setup exchange has something to answer it.
        link(address, reader::receive);
        DeviceSettingsActivity settings = settingsFromTheGear(main, "idChamp NF4-0042", address);

        final Nf4ReaderStandIn.Tag ultralight = Nf4ReaderStandIn.Tag.ultralight("04A1B2C3D4E5F6");
        reader.placeTag(ultralight);
        WriteUserDataActivity write = screenFromTheSettings(settings, DeviceSettingsFragment.writeUserDataKey, WriteUserDataActivity.class);
        ((Spinner) write.findViewById(R.id.spnFormat)).setSelection(1);
        ((EditText) write.findViewById(R.id.editOffset)).setText("4");
        ((EditText) write.findViewById(R.id.editData)).setText("HELLO NF4");
        // At offset 4 in ASCII the write spans four-byte blocks: HELL lands in block 4 and O NF in
        // block 5.
        resultToTheSettings(settings, write, write.findViewById(R.id.btn_write_data));
        await(new Callable<Boolean>() { public Boolean call() {
            // The length check comes first, so blocks 4 and 5 are read only once they exist.
            return ultralight.blocks.length > 5 && new String(ultralight.blocks[4]).equals("HELL") && new String(ultralight.blocks[5]).equals("O NF"); } });

        final Nf4ReaderStandIn.Tag vicinity = Nf4ReaderStandIn.Tag.iso15693("E004010012345678");
        reader.placeTag(vicinity);
        // The AFI screen takes the value as hex text in form child 1, so A5 must arrive on the tag
        // as 0xA5.
        WriteAfiActivity afi = screenFromTheSettings(settings, DeviceSettingsFragment.writeAfiKey, WriteAfiActivity.class);
        ((EditText) form(afi).getChildAt(1)).setText("A5");
        ((Button) form(afi).getChildAt(2)).performClick();
        await(new Callable<Boolean>() { public Boolean call() { return vicinity.afi == 0xA5; } });
    }

    /** RS4, DX1, BlueSnap RTS and EUB: their settings, from the gear, show the rows of their type. */
    @Test
    public void settingsShowTheRowsOfTheRs4Dx1BlueSnapRtsAndEub() throws Exception {
        MobileList main = mobileList();
        String[][] rows = {
                {"00:11:22:33:44:A1", "idChamp RS4-LE", DeviceSettingsFragment.rs4ContactlessConfigKey},
                {"00:11:22:33:44:A2", "BlueSnap RTS-01", "rts_line_cat"},
                {"00:11:22:33:44:A3", "idChamp-EUB-4", "antenna_cat"},
        };
        for (String[] row : rows) {
            // Each device gets its own linked peer before it connects, and the assert message
            // names the device whose row is missing.
            link(row[0], new RfidReaderTest.TagReaderPeer("04A1B2C3")::receive);
            DeviceSettingsActivity settings = settingsFromTheGear(main, row[1], row[0]);
            assertTrue(row[1], settings.settingsFragment.findPreference(row[2]) != null);
        }

        // the DX1 keeps its user data size as the page count
        SioDevice dx1 = new SioDevice("idChamp DX1-0001", "00:11:22:33:44:A4", "", 1, -1, false, -1);
        dx1.getScannerParams().rfid_scanfob_nfc_mode = Constants.DX1_TAG_TYPE[3];
        dx1.getScannerParams().userdata_size = "3";
        DeviceListSingleton.getInstance().addDevice(dx1);
        link(dx1.getDeviceAddr(), new RfidReaderTest.TagReaderPeer("0000012345")::receive);
        DeviceSettingsActivity settings = settingsFromTheGear(main, dx1.getDeviceName(), dx1.getDeviceAddr());
        ((PagesSeekBarPreference) settings.settingsFragment.findPreference(DeviceSettingsFragment.userDataPagesKey)).setmCurrentValue(7);
        // The page slider is set to 7, and Back saves it as the string userdata_size.
        settings.onBackPressed();
        idle(100);
        assertEquals("7", DeviceListSingleton.getInstance().getDevice(dx1.getDeviceAddr()).getScannerParams().userdata_size);
    }

    /** An NF2 reader (scripted peer): user data from the settings' write screen reaches its tag. */
    @Test
    public void nf2UserDataFromTheWriteScreenReachesTheReader() throws Exception {
        final String address = "00:11:22:33:44:99";
        MobileList main = mobileList();
        final RfidReaderTest.TagReaderPeer reader = new RfidReaderTest.TagReaderPeer("04112233445566");
        link(address, reader::receive);
        DeviceSettingsActivity settings = settingsFromTheGear(main, "idChamp NF2 BLE", address);

        WriteUserDataActivity write = screenFromTheSettings(settings, DeviceSettingsFragment.writeUserDataKey, WriteUserDataActivity.class);
        ((Spinner) write.findViewById(R.id.spnFormat)).setSelection(1);
        ((EditText) write.findViewById(R.id.editOffset)).setText("4");
        ((EditText) write.findViewById(R.id.editData)).setText("HELLO");
        resultToTheSettings(settings, write, write.findViewById(R.id.btn_write_data));
        // The peer records the write as offset and text joined by a comma.
        await(new Callable<Boolean>() { public Boolean call() { return reader.data.length() > 0; } });
        assertEquals("4,HELLO", reader.data);
    }

    static final String EUA_ADDRESS = "00:11:22:33:44:99";
    static final String EPC = "E28011606000020ABCDEF012";

    /** The EUA reader stand-in, one tag in its field, at the far end of the RFCOMM socket of EUA_ADDRESS. */
    static class EuaLink {
        final EuaReaderStandIn reader = new EuaReaderStandIn();
        final RfidReaderTest.Link link;

        EuaLink() throws IOException {
            // The tag is given as EPC, TID and user-memory hex; tests read back field.get(0).epc.
            reader.field.add(new EuaReaderStandIn.Tag(EPC, "E2801160200074CF", "48454C4C4F000000"));
            BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(EUA_ADDRESS)
                    .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            link = new RfidReaderTest.Link(shadowOf(socket), reader::receive);
        }

        /**
         * Pushes reader frames that no request asked for, such as an inventory round.
         */
        void send(List<byte[]> frames) throws IOException {
            link.send(frames);
        }
    }

    /**
     * Set by settingsFromTheGear and read by closeSettings.
     */
    static DeviceManagerActivity manager;
    /**
     * Kept so that closeSettings hands the result back under the same request.
     */
    static Intent settingsRequest;
    /**
     * Set by mobileList to the service instance the app binds.
     */
    BluetoothService service;

    /** MobileList started, with the Bluetooth service it binds. */
    MobileList mobileList() {
        alarmSoundInstalled();
        service = bluetoothServiceBindable();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return start(MobileList.class, null);
    }

    /**
     * MobileList's menu, the device manager, the device (its scripted peer linked first; a device already listed keeps its
     * record) connected, its row's gear: the device settings.
     */
    public static DeviceSettingsActivity settingsFromTheGear(MobileList main, String name, String address) throws Exception {
        DeviceListSingleton.getInstance().addDevice(new SioDevice(name, address, "", 1, -1, false, -1));
        final SioDevice device = DeviceListSingleton.getInstance().getDevice(address);
        DeviceListSingleton.getInstance().setActiveDevice(address, true);
        shadowOf(main).clickMenuItem(116);
        manager = start(DeviceManagerActivity.class, shadowOf(main.getApplication()).getNextStartedActivity());
        manager.setConnection(address, 1);
        // Waits for the device's setup to finish before the gear is used.
        await(new Callable<Boolean>() { public Boolean call() { return device.getSetupDone(); } });
        manager.openSettings(address);
        settingsRequest = shadowOf(manager).getNextStartedActivityForResult().intent;
        return start(DeviceSettingsActivity.class, settingsRequest);
    }

    /** Back from the settings to the device manager. */
    public static void closeSettings(DeviceSettingsActivity settings) {
        settings.onBackPressed();
        // Delivers the settings' result to the device manager by hand.
        shadowOf(manager).receiveResult(settingsRequest, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    /**
     * Set by screenFromTheSettings; resultToTheSettings answers under it, so it must follow that
     * call.
     */
    static Intent screenRequest;

    /** The settings' row of key clicked: the screen it starts for its result. */
    public static <T extends Activity> T screenFromTheSettings(DeviceSettingsActivity settings, String key, Class<T> type) {
        Preference row = settings.settingsFragment.findPreference(key);
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // Class names are compared with a null guard, so a row that starts nothing fails here with
        // the key in the message rather than with a NullPointerException below.
        assertEquals(key + " opens its screen", type.getName(), started == null ? null : started.intent.getComponent().getClassName());
        screenRequest = started.intent;
        return start(type, screenRequest);
    }

    /** The screen's form (its views in order). */
    public static LinearLayout form(Activity screen) {
        return (LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The screen's button pressed and its result handed back to the settings: the wait they show. */
    public static Dialog resultToTheSettings(DeviceSettingsActivity settings, Activity screen, View button) {
        // The click makes the screen finish with its result, which is then delivered; the settings
        // answer by showing a wait dialog, returned so callers can await its dismissal.
        button.performClick();
        shadowOf(settings).receiveResult(screenRequest, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        return wait;
    }

    /** The EPC typed and written; the settings then wait for the reader's next tag. */
    static Dialog writeEpc(DeviceSettingsActivity settings, WriteTagActivity writeTag, String epc) {
        ((EditText) form(writeTag).getChildAt(1)).setText(epc);
        return resultToTheSettings(settings, writeTag, form(writeTag).getChildAt(2));
    }

    /** Write EPC from the gear: with the device settings open the reader's next tag still reaches the write. */
    @Test
    public void writeEpcFromTheGearGetsTheNextTag() throws Exception {
        final EuaLink link = new EuaLink();
        DeviceSettingsActivity settings = settingsFromTheGear(mobileList(), "idChamp EUA-77", EUA_ADDRESS);
        final Dialog wait = writeEpc(settings, screenFromTheSettings(settings, DeviceSettingsFragment.writeEpcKey, WriteTagActivity.class), "300833B2DDD9014000000001");
        // the settings turn constant read on to wait for the tag
        await(new Callable<Boolean>() { public Boolean call() { return link.reader.isInventoryOn(); } });

        // The dialog closes once the tag is written, and the first tag's EPC bytes then read as
        // the typed hex.
        await(new Callable<Boolean>() { public Boolean call() { return !wait.isShowing(); } });
        assertEquals("300833B2DDD9014000000001", RfidScanner.binToHex(link.reader.field.get(0).epc));
    }

    /** While the device settings are open a tag read is not posted; once they close it is. */
    @Test
    public void tagReadWhileTheSettingsAreOpenIsNotPosted() throws Exception {
        final EuaLink link = new EuaLink();
        DeviceSettingsActivity settings = settingsFromTheGear(mobileList(), "idChamp EUA-77", EUA_ADDRESS);
        final List<Intent> posted = new ArrayList<Intent>();
        // Listens for the local broadcast that carries posted data.
        LocalBroadcastManager.getInstance(settings).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                posted.add(intent);
            }
        }, new IntentFilter("com.garrobex.serialdevicemanager.action.MSG_ON_RECEIVE_DATA"));

        // An inventory round is sent unasked; the rising scan count shows it was handled, even
        // though nothing is posted.
        link.send(link.reader.inventoryRound());
        await(new Callable<Boolean>() { public Boolean call() {
            return DeviceListSingleton.getInstance().getDevice(EUA_ADDRESS).getScans() > 0; } });
        assertEquals(0, posted.size());

        // Once the settings close, the next round is posted exactly once.
        closeSettings(settings);
        link.send(link.reader.inventoryRound());
        await(new Callable<Boolean>() { public Boolean call() { return posted.size() == 1; } });
    }

    /** EUA power set on the settings screen: the reader gets the milliwatts the screen shows. */
    @Test
    public void euaPowerSetFromTheGearIsWhatTheScreenShows() throws Exception {
        final EuaLink link = new EuaLink();
        DeviceSettingsActivity settings = settingsFromTheGear(mobileList(), "idChamp EUA-77", EUA_ADDRESS);
        PowerSeekBarPreference power = (PowerSeekBarPreference) settings.settingsFragment.findPreference("pref_reader_power");
        power.setmCurrentValue(40);
        // Back saves the value and pushes it to the reader.
        settings.onBackPressed();
        // 40 % of 500 mW
        await(new Callable<Boolean>() { public Boolean call() { return link.reader.powerMw == 200; } });
    }

    /** The EUA write screen: its constant-read switch reaches the reader, and a refused write ends the wait. */
    @Test
    public void euaWriteScreenSwitchesConstantReadAndHearsARefusedWrite() throws Exception {
        final EuaLink link = new EuaLink();
        // two tags in the field: the reader refuses to write an EPC
        link.reader.field.add(new EuaReaderStandIn.Tag("E2801160600002000000BEEF", "E2801160200074D0", "00000000"));
        DeviceSettingsActivity settings = settingsFromTheGear(mobileList(), "idChamp EUA-77", EUA_ADDRESS);
        WriteTagActivity writeTag = screenFromTheSettings(settings, DeviceSettingsFragment.writeEpcKey, WriteTagActivity.class);
        // Form child 3 is the constant-read switch; it stays disabled until the reader has turned
        // its inventory on.
        final CheckBox constantRead = (CheckBox) form(writeTag).getChildAt(3);
        constantRead.performClick();
        assertFalse(constantRead.isEnabled());
        await(new Callable<Boolean>() { public Boolean call() { return link.reader.isInventoryOn() && constantRead.isEnabled(); } });

        // With two tags in the field the write is refused, yet the wait still ends and the first
        // tag keeps its EPC.
        final Dialog wait = writeEpc(settings, writeTag, "300833B2DDD9014000000001");
        await(new Callable<Boolean>() { public Boolean call() { return !wait.isShowing(); } });
        assertEquals(EPC, RfidScanner.binToHex(link.reader.field.get(0).epc));
    }

    /** The EUA reader writes no user data: the settings do not offer it. */
    @Test
    public void euaSettingsDoNotOfferUserDataWrite() throws Exception {
        // Linked only so the connection has a peer; the object is not used again.
        new EuaLink();
        DeviceSettingsActivity settings = settingsFromTheGear(mobileList(), "idChamp EUA-77", EUA_ADDRESS);
        Preference writeUserData = settings.settingsFragment.findPreference("pref_write_user_data");
        writeUserData.getOnPreferenceClickListener().onPreferenceClick(writeUserData);
        // The settings refuse the user-data write with a toast, and the handler's writeUserData
        // returns 25 for this device instead of 0.
        assertEquals(settings.getString(R.string.not_uhf_hf_rs4_sdm), ShadowToast.getTextOfLatestToast());
        assertEquals(25, MobileList.sdmHandler.writeUserData(EUA_ADDRESS, 0, "", "41424344"));
    }

    /** The host reads the EUA tag's user data (message 148): the answer, message 174, reaches the device handler. */
    @Test
    public void readUserDataAnswerReachesTheDeviceHandler() throws Exception {
        final EuaLink link = new EuaLink();
        settingsFromTheGear(mobileList(), "idChamp EUA-77", EUA_ADDRESS);
        // A tag is read first, since a user-data read answers with success only after a tag read.
        link.send(link.reader.inventoryRound());
        await(new Callable<Boolean>() { public Boolean call() {
            return DeviceListSingleton.getInstance().getDevice(EUA_ADDRESS).getScans() > 0; } });
        final List<Message> answers = new ArrayList<Message>();
        // The handler the service uses now; the wrapper below records kind 174 and forwards every
        // call to it, so the app keeps working.
        final BtServiceCmdHandlerInterface deviceHandler = MobileList.sdmHandler.getDeviceHandler().mDHInterface;
        service.SetDeviceHandlerInterface(new BtServiceCmdHandlerInterface() {
            public void BtCmdProcData(Message msg) {
                if (msg.what == 174) answers.add(Message.obtain(msg));
                deviceHandler.BtCmdProcData(msg);
            }
            public void BtCmdProcDataObj(String address, int what, Object obj) {
                deviceHandler.BtCmdProcDataObj(address, what, obj);
            }
        });

        // 0 means the request was accepted; offset 0 with two two-byte words gives the first four
        // bytes of the tag's user memory, 48454C4C.
        assertEquals(0, MobileList.sdmHandler.readUserData(EUA_ADDRESS, 0, 2, ""));
        await(new Callable<Boolean>() { public Boolean call() { return answers.size() == 1; } });
        assertEquals(0, answers.get(0).arg1);
        assertEquals("48454C4C", answers.get(0).getData().getString("string"));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Runs up to 400 rounds of 25 ms looper time plus 10 ms real sleep, and the final call
        // asserts the condition instead of returning quietly.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            idle(25);
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    static void setUpSdmFolder() {
        if (SdmHandler.gLogger == null)
            SdmHandler.gLogger = new Logger();
        // Points the SDM folder and the user-data database at the app's files directory; both are
        // static and stay set for later tests.
        ConstantsSdm.FOLDER_PATH = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        WriteUserDataActivity.USER_DATA_DB_PATH = ConstantsSdm.FOLDER_PATH + "/user_data.sql";
    }
}
