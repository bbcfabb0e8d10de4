/*
 * Opens a USB connection that uses the exchange logic of USBDeviceComm, but first chooses its
 * endpoints itself. It scans the device's interfaces for the first one with both a bulk input and
 * a bulk output endpoint, then lets the parent class open with them.
 */
package ru.galtatra.communication.android;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * USB-соединение с терминалами PAX: их bulk-точки лежат на интерфейсе производителя, а не на
 * интерфейсе данных CDC; обмен тот же, что у {@link USBDeviceComm}
 */
public class USBPax extends USBDeviceComm {

    public USBPax(Context context, UsbDevice usbDevice) {
        super("USB PAX ", context, usbDevice);
    }

    @Override
    public synchronized boolean open() {
        // The search runs only while the channel is closed and no input endpoint has been found
        // yet, so a later open reuses the endpoints already chosen.
        if (!isOpen() && mInEndpoint == null) {
            findBulkEndpoints();
        }
        return super.open();
    }

    /**
     * Первый интерфейс с входящей и исходящей bulk-точками
     */
    private void findBulkEndpoints() {
        for (int i = 0; i < mUsbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = mUsbDevice.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            // Within one interface only the first bulk endpoint of each direction is kept;
            // endpoints of other transfer types are skipped.
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && in == null) {
                        in = endpoint;
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && out == null) {
                        out = endpoint;
                    }
                }
            }
            // An interface with only one direction is passed over; if no interface has both, the
            // fields stay as they were.
            if (in != null && out != null) {
                mInterface = usbInterface;
                mInEndpoint = in;
                mOutEndpoint = out;
                return;
            }
        }
    }
}
