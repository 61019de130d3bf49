package com.garrobex.serialdevicemanager;

import static com.garrobex.serialdevicemanager.DeviceManagerScreensTest.alarmSoundInstalled;
import static com.garrobex.serialdevicemanager.DeviceManagerScreensTest.bluetoothServiceBindable;
import static com.garrobex.serialdevicemanager.DeviceManagerScreensTest.idle;
import static com.garrobex.serialdevicemanager.DeviceManagerScreensTest.start;
import static com.garrobex.serialdevicemanager.DeviceManagerScreensTest.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import com.garrobex.scanners.standin.Nf4ReaderStandIn;
import org.robolectric.shadows.ShadowBluetoothDevice;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.iscanbrowser.MobileList;
import com.garrobex.iscanbrowser.RfidReaderTest;
import com.garrobex.loggerlib.Logger;
import com.garrobex.scanners.Constants;
import com.garrobex.scanners.Scanner;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.serialdevicemanager.bluetoothspp.SioDeviceAccessorSpp;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.pacsprofiles.PACSProfileEngine;
import com.garrobex.serialdevicemanager.pacsprofiles.ProfileInfo;
import com.garrobex.serialdevicemanager.pacsprofiles.ProfileIo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsScreensTest {

    @After
    public void closeScreens() {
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
        SioDevice device = new SioDevice("Scanfob-UHF-2006", ADDRESS, "", 1, -1, false, -1);
        DeviceListSingleton.getInstance().addDevice(device);
        DeviceListSingleton.getInstance().setActiveDevice(ADDRESS, true);

        shadowOf(main).clickMenuItem(116);
        DeviceManagerActivity manager = start(DeviceManagerActivity.class, shadowOf(main.getApplication()).getNextStartedActivity());
        manager.setConnection(ADDRESS, 1);
        waitForState(device, 3);

        // the row's gear opens the device settings
        manager.openSettings(ADDRESS);
        ShadowActivity.IntentForResult opened = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(2, opened.requestCode);
        DeviceSettingsActivity settings = start(DeviceSettingsActivity.class, opened.intent);
        ((CheckBoxPreference) settings.settingsFragment.findPreference("pref_constant_read_mode")).setChecked(true);
        settings.onBackPressed();
        idle(100);

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(ADDRESS, shadowOf(settings).getResultIntent().getStringExtra(DeviceListActivity.extraDeviceAddress));
        assertTrue(DeviceListSingleton.getInstance().getDevice(ADDRESS).getScannerParams().rfid_constant_read);
        // the settings message reached the connected scanner
        assertTrue(((Scanner) service.getScanner(ADDRESS)).scan_params.rfid_constant_read);

        // Write EPC: the EPC from the write screen waits in the device for the next tag
        settings = start(DeviceSettingsActivity.class, opened.intent);
        Preference writeEpc = settings.settingsFragment.findPreference("pref_write_epc");
        writeEpc.getOnPreferenceClickListener().onPreferenceClick(writeEpc);
        ShadowActivity.IntentForResult write = shadowOf(settings).getNextStartedActivityForResult();
        WriteTagActivity writeTag = start(WriteTagActivity.class, write.intent);
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) writeTag.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("3000 1111 2222");
        ((Button) form.getChildAt(2)).performClick();
        assertTrue(writeTag.isFinishing());
        shadowOf(settings).receiveResult(write.intent, shadowOf(writeTag).getResultCode(), shadowOf(writeTag).getResultIntent());
        idle(100);
        assertEquals("300011112222", SioDeviceAccessorSpp.getDevice().getTagID(device));
    }

    /** DX1 user data typed as ASCII is returned once, converted to hex pages. */
    @Test
    public void dx1UserDataIsReturnedOnceAsHex() {
        setUpSdmFolder();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), WriteUserDataActivity.class);
        start.putExtra("connected_device", "idChamp DX1-0001");
        start.putExtra("tag_type", Constants.DX1_TAG_TYPE[3]);
        start.putExtra("scanner_type", 32);
        WriteUserDataActivity write = start(WriteUserDataActivity.class, start);
        ((Spinner) write.findViewById(R.id.spnFormat)).setSelection(1);
        ((EditText) write.findViewById(R.id.editData)).setText("AB\nCD");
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
        engine.loadProfile();
        engine.m_profile.clearFormats();
        engine.saveProfile();

        NF4PacWizardActivity wizard = start(NF4PacWizardActivity.class, null);
        Intent pac = new Intent("raw_pac_data_event");
        pac.putExtra("raw_pac", "26-bit,FF00");
        LocalBroadcastManager.getInstance(wizard).sendBroadcast(pac);
        idle(10);
        ((EditText) wizard.findViewById(R.id.edt_dec_value)).setText("255");
        wizard.findViewById(R.id.btnCalculate).performClick();
        assertEquals("Start bit: 0, bit length: 8", ((TextView) wizard.findViewById(R.id.result)).getText().toString());
        wizard.findViewById(R.id.btnSetSettings).performClick();

        ProfileInfo saved = new ProfileInfo();
        assertTrue(ProfileIo.loadProfileFile(saved, ConstantsSdm.NF4_PACS_FORMAT_PROFILE_PATH));
        assertEquals(1, saved.getFormats().size());
        assertEquals(26, saved.getFormats().get(0).getBitFormat());
        assertEquals(0, saved.getFormats().get(0).getStart_bit());
        assertEquals(8, saved.getFormats().get(0).getBitCount());
    }

    /** An NF4 reader (stand-in at the far end of the RFCOMM socket): user data and AFI written from the screens. */
    @Test
    public void userDataAndAfiFromTheWriteScreensReachTheReader() throws Exception {
        final String address = "00:11:22:33:44:88";
        Application app = RuntimeEnvironment.getApplication();
        alarmSoundInstalled();
        bluetoothServiceBindable();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final Nf4ReaderStandIn reader = new Nf4ReaderStandIn();
        BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        final InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        final OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        Thread link = new Thread() {
            public void run() {
                byte[] buffer = new byte[512];
                try {
                    for (int n; (n = fromApp.read(buffer)) >= 0;) {
                        for (byte[] frame : reader.receive(Arrays.copyOf(buffer, n)))
                            toApp.write(frame);
                        toApp.flush();
                    }
                } catch (IOException e) {
                    // link closed
                }
            }
        };
        link.setDaemon(true);
        link.start();
        start(MobileList.class, null);
        assertEquals(0, MobileList.sdmHandler.connect(address, "idChamp NF4-0042", 1));
        final SioDevice device = DeviceListSingleton.getInstance().getDevice(address);
        await(new Callable<Boolean>() { public Boolean call() { return device.getSetupDone(); } });

        Nf4ReaderStandIn.Tag ultralight = Nf4ReaderStandIn.Tag.ultralight("04A1B2C3D4E5F6");
        reader.placeTag(ultralight);
        Intent open = new Intent(app, DeviceSettingsActivity.class).putExtra("address", address);
        DeviceSettingsActivity settings = start(DeviceSettingsActivity.class, open);
        Preference writeUserData = settings.settingsFragment.findPreference("pref_write_user_data");
        writeUserData.getOnPreferenceClickListener().onPreferenceClick(writeUserData);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        WriteUserDataActivity write = start(WriteUserDataActivity.class, started.intent);
        ((Spinner) write.findViewById(R.id.spnFormat)).setSelection(1);
        ((EditText) write.findViewById(R.id.editOffset)).setText("4");
        ((EditText) write.findViewById(R.id.editData)).setText("HELLO NF4");
        write.findViewById(R.id.btn_write_data).performClick();
        shadowOf(settings).receiveResult(started.intent, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        await(new Callable<Boolean>() { public Boolean call() {
            return ultralight.blocks.length > 5 && new String(ultralight.blocks[4]).equals("HELL") && new String(ultralight.blocks[5]).equals("O NF"); } });

        final Nf4ReaderStandIn.Tag vicinity = Nf4ReaderStandIn.Tag.iso15693("E004010012345678");
        reader.placeTag(vicinity);
        Preference writeAfi = settings.settingsFragment.findPreference("pref_write_afi");
        writeAfi.getOnPreferenceClickListener().onPreferenceClick(writeAfi);
        WriteAfiActivity afi = start(WriteAfiActivity.class, shadowOf(settings).getNextStartedActivityForResult().intent);
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) afi.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("A5");
        ((Button) form.getChildAt(2)).performClick();
        await(new Callable<Boolean>() { public Boolean call() { return vicinity.afi == 0xA5; } });
    }

    /** RS4, DX1, BlueSnap RTS and EUB: their settings show the rows of their type. */
    @Test
    public void settingsShowTheRowsOfTheRs4Dx1BlueSnapRtsAndEub() {
        alarmSoundInstalled();
        bluetoothServiceBindable();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start(MobileList.class, null);
        String[][] rows = {
                {"00:11:22:33:44:A1", "idChamp RS4-LE", DeviceSettingsFragment.rs4ContactlessConfigKey},
                {"00:11:22:33:44:A2", "BlueSnap RTS-01", "rts_line_cat"},
                {"00:11:22:33:44:A3", "idChamp-EUB-4", "antenna_cat"},
        };
        for (String[] row : rows) {
            DeviceListSingleton.getInstance().addDevice(new SioDevice(row[1], row[0], "", 1, -1, false, -1));
            DeviceSettingsActivity settings = start(DeviceSettingsActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), DeviceSettingsActivity.class).putExtra("address", row[0]));
            assertTrue(row[1], settings.settingsFragment.findPreference(row[2]) != null);
        }

        // the DX1 keeps its user data size as the page count
        SioDevice dx1 = new SioDevice("idChamp DX1-0001", "00:11:22:33:44:A4", "", 1, -1, false, -1);
        dx1.getScannerParams().rfid_scanfob_nfc_mode = Constants.DX1_TAG_TYPE[3];
        dx1.getScannerParams().userdata_size = "3";
        DeviceListSingleton.getInstance().addDevice(dx1);
        DeviceSettingsActivity settings = start(DeviceSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceSettingsActivity.class).putExtra("address", dx1.getDeviceAddr()));
        ((PagesSeekBarPreference) settings.settingsFragment.findPreference(DeviceSettingsFragment.userDataPagesKey)).setmCurrentValue(7);
        settings.onBackPressed();
        idle(100);
        assertEquals("7", DeviceListSingleton.getInstance().getDevice(dx1.getDeviceAddr()).getScannerParams().userdata_size);
    }

    /** An NF2 reader (scripted peer): user data from the settings' write screen reaches its tag. */
    @Test
    public void nf2UserDataFromTheWriteScreenReachesTheReader() throws Exception {
        final String address = "00:11:22:33:44:99";
        Application app = RuntimeEnvironment.getApplication();
        alarmSoundInstalled();
        bluetoothServiceBindable();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        final RfidReaderTest.TagReaderPeer reader = new RfidReaderTest.TagReaderPeer("04112233445566");
        BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        new RfidReaderTest.Link(shadowOf(socket), reader::receive);
        start(MobileList.class, null);
        assertEquals(0, MobileList.sdmHandler.connect(address, "idChamp NF2 BLE", 1));
        final SioDevice device = DeviceListSingleton.getInstance().getDevice(address);
        await(new Callable<Boolean>() { public Boolean call() { return device.getSetupDone(); } });

        DeviceSettingsActivity settings = start(DeviceSettingsActivity.class, new Intent(app, DeviceSettingsActivity.class).putExtra("address", address));
        Preference writeUserData = settings.settingsFragment.findPreference("pref_write_user_data");
        writeUserData.getOnPreferenceClickListener().onPreferenceClick(writeUserData);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertTrue("the write screen opens", started != null);
        WriteUserDataActivity write = start(WriteUserDataActivity.class, started.intent);
        ((Spinner) write.findViewById(R.id.spnFormat)).setSelection(1);
        ((EditText) write.findViewById(R.id.editOffset)).setText("4");
        ((EditText) write.findViewById(R.id.editData)).setText("HELLO");
        write.findViewById(R.id.btn_write_data).performClick();
        shadowOf(settings).receiveResult(started.intent, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        await(new Callable<Boolean>() { public Boolean call() { return reader.data.length() > 0; } });
        assertEquals("4,HELLO", reader.data);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            idle(25);
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    static void setUpSdmFolder() {
        if (SdmHandler.gLogger == null)
            SdmHandler.gLogger = new Logger();
        ConstantsSdm.FOLDER_PATH = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        WriteUserDataActivity.USER_DATA_DB_PATH = ConstantsSdm.FOLDER_PATH + "/user_data.sql";
    }
}
