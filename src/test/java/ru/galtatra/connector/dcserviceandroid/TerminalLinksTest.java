/*
 * Runs payments from the app to a PosTerminal over Bluetooth and USB, with the TerminalLink
 * shadows in @Config carrying socket streams and bulk transfers to the terminal's queues. setUp
 * builds a new link, clears serviceRunning and USBFactory's device list, so no earlier state
 * affects the service or the choice of USB class; tearDown stops the HTTP server and closes the
 * terminal. usbDevice builds a device with one interface holding a bulk IN and a bulk OUT
 * endpoint, and bondBluetoothDevices prepares the adapter. Each test saves a connection type and
 * then pays through the started service, checks which USB class is chosen, or checks which
 * permissions are requested.
 */
package ru.galtatra.connector.dcserviceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import ru.galtatra.communication.IDevice;
import ru.galtatra.communication.android.Bluetooth;
import ru.galtatra.communication.android.USBDeviceComm;
import ru.galtatra.communication.android.USBFactory;
import ru.galtatra.communication.android.USBPax;
import ru.galtatra.communication.android.vidpid.DeviceInfo;
import ru.galtatra.protocol.http.ServiceHttpNanoServer;
import stubs.PosTerminal;

/** Payments over Bluetooth and USB, the USB terminal choice, and the permissions asked at start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TerminalLink.LinkedBluetoothSocket.class, TerminalLink.LinkedUsbConnection.class,
        TerminalLink.RecordingUsbManager.class})
public class TerminalLinksTest {

    private Application app;
    private PosTerminal terminal;
    private UsbManager usbManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        terminal = TerminalLink.connectTerminal();
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        MainActivity.serviceRunning.set(false);
        USBFactory.DEVICE_STORAGE.clear();
    }

    @After
    public void tearDown() throws Exception {
        ServiceHttpNanoServer.stop();
        terminal.close();
    }

    private static UsbDevice usbDevice(int vendorId, int productId, int interfaceClass) {
        // 0x81 has the direction bit 0x80 set, so it reports IN, and 0x01 reports OUT;
        // LinkedUsbConnection routes transfers on exactly that.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(0, 0, "data", interfaceClass, 0, 0);
        data.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "terminal", 0, 50);
        configuration.setInterfaces(new Parcelable[] {data});
        // The path and serial both include the product id in decimal, so 0x0101 gives
        // /dev/bus/usb/001/257 and SN257.
        return new UsbDevice.Builder("/dev/bus/usb/001/" + productId, vendorId, productId, 0, 0, 0, "maker", "terminal",
                "1.0", new UsbConfiguration[] {configuration}, "SN" + productId, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN" + productId;
                    }
                });
    }

    private void startService() {
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.startServiceButton).performClick();
        AndroidTestSupport.startRequestedService();
    }


    /** Bluetooth on, its right granted, and one bonded device for each name. */
    private void bondBluetoothDevices(String... names) {
        // The right is granted up front, so the app's Bluetooth calls are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> devices = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            // Addresses end in 01, 02 and so on by position, so each name becomes its own device.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + (i + 1));
            shadowOf(device).setName(names[i]);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            devices.add(device);
        }
        shadowOf(adapter).setBondedDevices(devices);
    }

    @Test
    public void paymentRunsOverTheBondedBluetoothDeviceOfTheConfiguredName() throws Exception {
        AndroidTestSupport.saveConfig("CONNECTION_TYPE", "BT", "BLUETOOTH_NAME", "PAX-BT");
        // The extra Headset makes the app choose among bonded devices by the configured name.
        bondBluetoothDevices("Headset", "PAX-BT");
        startService();

        String answer = AndroidTestSupport.pay("3400");

        assertTrue(answer, answer.contains("<field id=\"0\">3400</field>") && answer.contains("<field id=\"39\">0</field>"));
        // The terminal keeps each request it parsed, so the first one shows the terminal id that
        // was sent.
        assertEquals("A1", terminal.requests.get(0).get(PosTerminal.TERMINAL_ID));
    }

    @Test
    public void bluetoothWithoutTheNamedDeviceDoesNotOpenAndRefusesWrites() {
        bondBluetoothDevices("Headset");
        Bluetooth bluetooth = new Bluetooth("PAX-BT");

        // init succeeds with a null argument, but with no bonded device of that name open fails
        // and writes report -1.
        assertTrue(bluetooth.init(null));
        assertFalse(bluetooth.open());
        assertEquals(-1, bluetooth.write(new byte[] {1}));
    }

    @Test
    public void paymentRunsOverThePaxTerminalsUsbBulkEndpoints() throws Exception {
        AndroidTestSupport.saveConfig("CONNECTION_TYPE", "COM");
        // true marks the device as permitted, so the service can use it without a request.
        shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice(0x1234, 0x0101, UsbConstants.USB_CLASS_VENDOR_SPEC), true);
        startService();

        String answer = AndroidTestSupport.pay("3400");

        assertTrue(answer, answer.contains("<field id=\"0\">3400</field>") && answer.contains("<field id=\"39\">0</field>"));
    }

    @Test
    public void usbTerminalIsChosenByVendorProductAndTheDownloadedList() {
        UsbDevice verifone = usbDevice(0x11CA, 0x0217, UsbConstants.USB_CLASS_CDC_DATA);
        UsbDevice pax = usbDevice(0x1234, 0x0101, UsbConstants.USB_CLASS_VENDOR_SPEC);
        UsbDevice listedPax = usbDevice(0x0ABC, 0x0001, UsbConstants.USB_CLASS_VENDOR_SPEC);
        UsbDevice listedCdc = usbDevice(0x0ABC, 0x0002, UsbConstants.USB_CLASS_CDC_DATA);
        UsbDevice unknown = usbDevice(0x0DEF, 0x0003, UsbConstants.USB_CLASS_CDC_DATA);
        // Vendor and product ids in the list are hex strings matching the devices built above, and
        // the last column decides whether a listed device gets the PAX class or the CDC one.
        USBFactory.DEVICE_STORAGE.saveAll(Arrays.asList(new DeviceInfo("0ABC", "0001", "Listed PAX", "PAX", ""),
                new DeviceInfo("0ABC", "0002", "Listed CDC", "CDC", "")));

        assertEquals(USBDeviceComm.class, USBFactory.getCommunication(app, verifone, false).getClass());
        assertEquals(USBPax.class, USBFactory.getCommunication(app, pax, false).getClass());
        assertEquals(USBPax.class, USBFactory.getCommunication(app, listedPax, false).getClass());
        assertEquals(USBDeviceComm.class, USBFactory.getCommunication(app, listedCdc, false).getClass());
        // A device neither known nor listed gets no communication unless the last argument allows
        // any device, in which case it gets USBDeviceComm.
        assertNull(USBFactory.getCommunication(app, unknown, false));
        IDevice anyDevice = USBFactory.getCommunication(app, unknown, true);
        assertEquals(USBDeviceComm.class, anyDevice.getClass());
    }

    @Test
    public void startAsksUsbPermissionForAnAttachedTerminalAndBluetoothPermission() throws Exception {
        AndroidTestSupport.saveConfig("CONNECTION_TYPE", "COM");
        UsbDevice pax = usbDevice(0x1234, 0x0101, UsbConstants.USB_CLASS_VENDOR_SPEC);
        // Attached without permission, so building the activity has to request it through
        // RecordingUsbManager.
        shadowOf(usbManager).addOrUpdateUsbDevice(pax, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(pax, TerminalLink.permissionRequests.get(0));

        AndroidTestSupport.saveConfig("CONNECTION_TYPE", "BT", "BLUETOOTH_NAME", "PAX-BT");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.startServiceButton).performClick();
        // With a Bluetooth config and the right not granted, pressing start asks the user for
        // BLUETOOTH_CONNECT.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_CONNECT));
    }
}
