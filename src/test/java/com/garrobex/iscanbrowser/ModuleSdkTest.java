/*
 * Runs the app's UART module and module manager code against system services built from local
 * Service classes under Robolectric. setUp attaches one USB module at a fixed path. systemService
 * installs a package and maps an action and component to a service binder, so bind requests reach
 * that service. The scan tests start MobileList and wait for the SDM to list and open the module
 * before sending bytes through the UART service. The other tests drive the module manager base
 * classes and the UartManager client callbacks directly, and tearDown calls the UART service's
 * static reset after each test.
 */
package com.garrobex.iscanbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Looper;

import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.uartmsp.UartManagerStandInService;
import com.welvavex.empower.ModuleStatus;
import com.welvavex.empower.abstractmsp.AbstractAgent;
import com.welvavex.empower.abstractmsp.AbstractManagerService;
import com.welvavex.empower.modulemanagerservice.ModuleManagerStandInService;
import com.welvavex.empower.uart.UartApiStatusCallback;
import com.welvavex.empower.uart.UartManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The device's UART modules (WelvavexEM over the UART API) and the module manager API,
 * against the stand-in system services.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleSdkTest {
    /**
     * USB path of the attached module; the UART service transmits for this path, and the module
     * status reports it.
     */
    static final String MODULE_PATH = "/dev/bus/usb/001/007";
    /**
     * Profile written into the app folder before the activity starts.
     */
    static final String PROFILE = "{\"name\":\"Test\",\"application\":\"iSB\",\"platform\":\"Android\",\"apiVersion\":\"1.0\","
            + "\"appVersion\":\"3.93\",\"home page enable\":\"true\",\"home page value\":\"http://127.0.0.1/home\",\"WFRs\":["
            + "{\"WFR\":\"SETUP CONTROL ID\",\"params\":[{\"active\":\"true\",\"enable call method\":\"false\","
            + "\"control ID\":\"sku\",\"apply for URL\":\"\",\"prompt for qty\":\"false\",\"emulate submit\":\"false\"}]}]}";

    Application app;
    UsbDevice module;
    ActivityController<MobileList> controller;

    /** A module (EM-RS3 UART) attached in the first bay. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // EM-RS3 with vendor ID 0x403 and product ID 0x6FA0.
        module = moduleDevice(0x403, 0x6FA0, "EM-RS3");
        // true gives the app permission for the device.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(module, true);
    }

    static UsbDevice moduleDevice(int vid, int pid, String product) {
        // UsbDevice's constructor is hidden, so it is built by reflection with the path, vendor
        // and product IDs, three zero ints, maker, product and version strings, no configurations,
        // a default serial reader and five false flags. The argument list must match that
        // constructor in the platform version Robolectric runs.
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, MODULE_PATH), ClassParameter.from(int.class, vid),
                ClassParameter.from(int.class, pid), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, product),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(android.hardware.usb.IUsbSerialReader.class, new android.hardware.usb.IUsbSerialReader.Default()), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        // Runs after every test, whether or not the activity was built.
        UartManagerStandInService.reset();
    }

    /** The device's system service: its package installed, its binder handed out by Robolectric. */
    IBinder systemService(String pkg, String action, Class<? extends android.app.Service> cls) {
        // Installs the package with a version name so package lookups find it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0.0";
        shadowOf(app.getPackageManager()).installPackage(info);
        // The service is created and bound once here, and that one binder is returned for any bind
        // with this action and component.
        IBinder binder = Robolectric.setupService(cls).onBind(new Intent());
        ComponentName component = new ComponentName(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(component), component, binder);
        return binder;
    }

    /** Runs the main looper (its clock too, for the SDM's delayed steps) until the condition holds (at most 6 s). */
    static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            // idleFor also moves the looper clock on 20 ms each round, so delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void uartModuleBytesReachThePageAsAScan() throws Exception {
        // The SDM's address for the module is its product and vendor IDs in hex.
        moduleScanReachesThePage("PID:0x6FA0\nVID:0x403", "idChamp EM-RS3");
    }

    /** The EM-NF2 (VID 0x9D8, PID 0x428) is listed under its module name and read like the others. */
    @Test
    public void emNf2ModuleIsListedAndRead() throws Exception {
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Replaces the EM-RS3 from setUp, so only the EM-NF2 is attached.
        shadowOf(usbManager).removeUsbDevice(module);
        shadowOf(usbManager).addOrUpdateUsbDevice(moduleDevice(0x09D8, 0x0428, "EM-NF2"), true);
        // Leading zeros drop from the address: 0x09D8 shows as 0x9D8 and 0x0428 as 0x428.
        moduleScanReachesThePage("PID:0x428\nVID:0x9D8", "idChamp EM-NF2");
    }

    void moduleScanReachesThePage(final String address, String name) throws Exception {
        ShadowBuild.setModel("Nomad 5");
        systemService("com.garrobex.serialdevicemanager.uartmsp", "com.garrobex.serialdevicemanager.uart.BIND_API",
                UartManagerStandInService.class);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class),
                Robolectric.setupService(BluetoothService.class).onBind(null));
        new File(MobileList.APP_FOLDER).mkdirs();
        try (FileWriter w = new FileWriter(new File(MobileList.APP_FOLDER, Constants.WFR_FILENAME))) {
            w.write(PROFILE);
        }
        // setup() runs the activity's start-up, so the bindings, permissions, device model and
        // profile above must already be in place.
        controller = Robolectric.buildActivity(MobileList.class).setup();

        // the SDM lists the module as a USB device under its module name and opens it
        assertTrue("module connected and its driver set up", await(() -> {
            SioDevice d = DeviceListSingleton.getInstance().getDevice(address);
            // The device must be listed, in state 3 and set up; d is null until the SDM lists it.
            return d != null && d.getDeviceState() == 3 && d.getSetupDone();
        }));
        // The listed name is the product string after a fixed prefix.
        assertEquals(name, DeviceListSingleton.getInstance().getDevice(address).getDeviceName());

        // Sends the tag text and a carriage return as data from the module at MODULE_PATH.
        UartManagerStandInService.moduleTransmit(MODULE_PATH, "E2003412\r".getBytes());
        assertTrue("the module's scan reached the page", await(() -> {
            String js = shadowOf(controller.get().m_WebView).getLastEvaluatedJavascript();
            // Only the tag text is looked for in the last script.
            return js != null && js.contains("E2003412");
        }));
    }

    /** The example of the base class: an agent service that claims each module put in a bay. */
    public static class ExampleModuleService extends AbstractManagerService<ExampleAgent> {
        /**
         * Each call returns a new ExampleAgent for the context the base class passes.
         */
        @Override
        protected ExampleAgent createAgent(Context context) {
            return new ExampleAgent(context);
        }

        /**
         * Returns null, so binding to this service gives clients no interface.
         */
        @Override
        protected IBinder getBinder(Intent intent) {
            return null;
        }
    }

    /**
     * Agent whose credentials name the owner example and the module's product; the status test
     * checks that owner.
     */
    public static class ExampleAgent extends AbstractAgent {
        public ExampleAgent(Context context) {
            super(context);
        }

        @Override
        public String getCredentialsXml(UsbDevice moduleDevice) {
            // For the EM-RS3 from setUp this yields one credentials element with owner example and
            // module EM-RS3.
            return "<credentials owner=\"example\" module=\"" + moduleDevice.getProductName() + "\"/>";
        }
    }

    @Test
    public void moduleClaimedThroughTheModuleManagerReportsItsStatus() throws Exception {
        systemService("com.welvavex.empower.modulemanagerservice", "com.welvavex.empower.modulemanager.ACTION_START_SERVICE",
                ModuleManagerStandInService.class);
        // Checked before the service runs, with argument 0.
        assertFalse("an agent with no module claimed yet is not powered up", new ExampleAgent(app).powerUpFromAgentIdleIfNeeded(0));
        // The attach intent carries the module as EXTRA_DEVICE, as the system broadcast does.
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, module);
        // startCommand(0, 1) passes no flags and start ID 1.
        ServiceController<ExampleModuleService> service = Robolectric.buildService(ExampleModuleService.class, attached)
                .create().startCommand(0, 1);

        // Claiming happens asynchronously, so the agent count is polled.
        assertTrue("agent claimed the module", await(() -> service.get().getAgentCount() == 1));
        ExampleAgent agent = service.get().getAgentAt(0);
        assertEquals(0, agent.getModuleBayIndex());
        ModuleStatus status = agent.getAgentAdapter().getStatus();
        // After claiming, the status is on and authorized, is owned by the credentials' owner, and
        // lists the module's path.
        assertEquals(ModuleStatus.DetailedState.ON, status.getDetailedState());
        assertTrue(status.isAuthorized());
        assertEquals("example", status.getOwner());
        assertEquals(MODULE_PATH, status.getUsbDevices()[0].getDeviceName());
        // Destroyed here because tearDown handles only the activity.
        service.destroy();
    }

    @Test
    public void releasedUartClientHearsNothingWhenTheServiceComesBack() throws Exception {
        IBinder binder = systemService("com.garrobex.serialdevicemanager.uartmsp", "com.garrobex.serialdevicemanager.uart.BIND_API",
                UartManagerStandInService.class);
        final List<String> heard = new ArrayList<>();
        // Records each callback in order, so the test can check what arrived.
        UartApiStatusCallback client = new UartApiStatusCallback() {
            @Override
            public void onUartApiConnected(UartManager uartManager) {
                heard.add("connected");
            }

            @Override
            public void onUartApiDisconnected() {
                heard.add("disconnected");
            }
        };
        // acquireInstance must return true, and the connected callback is awaited afterwards.
        assertTrue(UartManager.acquireInstance(app, client));
        assertTrue(await(() -> heard.contains("connected")));

        // the service goes away, the client lets go, then the service comes back
        ComponentName component = new ComponentName(app, UartManagerStandInService.class);
        // Takes the first connection bound through the application and drives its callbacks by
        // hand.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(component);
        assertTrue(await(() -> heard.contains("disconnected")));
        // Released after the disconnect, so the client is no longer registered when the service
        // returns.
        UartManager.releaseInstance(client);
        // Cleared so that only callbacks after the reconnect count.
        heard.clear();
        connection.onServiceConnected(component, binder);
        // The result is ignored: a passing run waits the full 6 s for any callback, then expects
        // none.
        await(() -> !heard.isEmpty());
        assertEquals("[]", heard.toString());
    }
}
