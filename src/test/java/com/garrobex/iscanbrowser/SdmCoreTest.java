/*
 * Runs MobileList under Robolectric and checks the device manager core it owns. The static
 * MobileList.sdmHandler and m_bSdmInitFinished are set when the activity starts and cleared when
 * it is destroyed. The tests also cover the check of a saved registration key, the known-device
 * list kept across a destroy and a fresh build, and the discovery return values. bluetoothOn()
 * enables Bluetooth and registers the service binder before any activity exists. Each test then
 * calls start(), and stop() destroys whatever controller is left.
 */
package com.garrobex.iscanbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.garrobex.serialdevicemanager.DeviceManagerActivity;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The device manager core as MobileList runs it: started with the browser, its device list kept
 * across a restart, the licence engine stand-in refusing keys, and the discovery answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SdmCoreTest {

	/**
	 * Address passed to connect() and later used as the key into the known-device list.
	 */
	static final String ADDR = "00:11:22:33:44:55";

	/**
	 * Set to null by a test that destroys the activity itself, so stop() does not destroy it a
	 * second time.
	 */
	ActivityController<MobileList> controller;

	@Before
	public void bluetoothOn() {
		Application app = RuntimeEnvironment.getApplication();
		// Permissions and the enabled adapter must be in place before start(), because the handler
		// is created during MobileList's setup.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// the device handler binds the in-app Bluetooth service
		BluetoothService service = Robolectric.setupService(BluetoothService.class);
		// Robolectric does not run bindService on its own; this mapping hands the service's binder
		// to whoever binds that component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(null));
	}

	@After
	public void stop() {
		// Null after sdmStartsWithMobileListAndReportsInitFinished, which tears the activity down
		// inside the test.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	MobileList start() {
		controller = Robolectric.buildActivity(MobileList.class).setup();
		// Runs main-looper work posted during setup, including tasks delayed up to one second, so
		// the init-finished message is handled before any assertion.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return controller.get();
	}

	@Test
	public void sdmStartsWithMobileListAndReportsInitFinished() {
		MobileList activity = start();

		SdmHandler sdmHandler = MobileList.sdmHandler;
		assertNotNull(sdmHandler);
		assertTrue(sdmHandler.getDeviceHandler().isInit());
		// MESSAGE_INIT_IS_FINISHED reached MobileList.SDMInitFinished
		assertTrue(MobileList.m_bSdmInitFinished);
		assertNotNull(activity.mConnectedDevices);

		// the menu opens the device manager screen
		shadowOf(activity).clickMenuItem(MobileList.MENU_DEVICE_MANAGER);
		// clickMenuItem only records the start request; getNextStartedActivity pops that intent so
		// its target can be checked.
		assertEquals(DeviceManagerActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		controller.pause().stop().destroy();
		controller = null;
		// Destroying the activity must clear both statics, or a later test would see the previous
		// handler and flag.
		assertNull(MobileList.sdmHandler);
		assertFalse(MobileList.m_bSdmInitFinished);
	}

	@Test
	public void savedRegistrationKeyIsRefused() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(RegisterActivity.EXTRA_REG_KEY, "1234-5678-9ABC-DEF0").commit();
		start();

		// the saved key was checked at init finished, and the engine gives it no level
		assertEquals("1234-5678-9ABC-DEF0", MobileList.sdmHandler.getRegKey());
		// The saved key is read back unchanged by the handler, yet it earns registration level 0.
		assertEquals(0, MobileList.isRegistered());
		assertEquals(0, MobileList.sdmHandler.checkRegistrationCode("FFFF-FFFF-FFFF-FFFF"));
		assertTrue(MobileList.sdmHandler.isAuthenticationPostingBan("PosiTector 6000", 0));
	}

	@Test
	public void connectedDeviceSurvivesRestart() {
		start();
		SdmHandler first = MobileList.sdmHandler;
		// 0 is the accepted result; the device is in the known list right after the call returns.
		assertEquals(0, first.connect(ADDR, "Scanfob-2006", 1));
		assertNotNull(first.getKnownDeviceList().get(ADDR));
		// The controller is not nulled here because start() replaces it at once.
		controller.pause().stop().destroy();

		start();
		// A new handler object, so the device found below was carried across the restart rather
		// than kept by the same instance.
		assertNotSame(first, MobileList.sdmHandler);
		SioDevice device = MobileList.sdmHandler.getKnownDeviceList().get(ADDR);
		assertNotNull(device);
		assertEquals("Scanfob-2006", device.getDeviceName());
		assertEquals(1, device.getDeviceType());
	}

	@Test
	public void discoveryAnswersScanningAndLocationOff() {
		MobileList activity = start();
		SdmHandler sdmHandler = MobileList.sdmHandler;

		// after init a running BLE scan is reported
		assertTrue(sdmHandler.startDiscoverBLE());
		assertTrue(sdmHandler.isScanningBLE());
		// Stopped so the BLE scan is not still running when Bluetooth discovery is tried next.
		sdmHandler.stopDiscoverBLE();

		// with location off, Bluetooth discovery can't run and says so (32)
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are turned off, so no location source is left enabled.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertEquals(32, sdmHandler.startDiscoverBluetooth(activity, activity.sdm));
	}
}
