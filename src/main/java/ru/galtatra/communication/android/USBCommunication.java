/*
 * Holds the shared state and lifecycle for USB-backed devices and leaves open, read and write to
 * subclasses, which use the manager, device, connection, interface and endpoint fields declared
 * here. A subclass that calls createBroadcastReceiver gets a receiver that watches for USB detach
 * events. When the held device is detached, the receiver marks it not live, calls close and sets
 * the closed flag. close in this class only unregisters that receiver and marks the object closed.
 * The flags are AtomicBooleans so that the receiver callback and the callers can share them.
 */
package ru.galtatra.communication.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.logging.Log;

/**
 * Base implementation of IDevice over a USB interface
 */
public abstract class USBCommunication implements IDevice {

    /**
     * Protected, static and not final, so the value is shared by every instance of every subclass,
     * and reassigning it affects all of them.
     */
    protected static int MAX_BULK_READ_SIZE = 64;
    /**
     * Type of connection
     */
    protected DeviceType mDeviceType;
    /**
     * logger
     */
    protected static Log logger = Log.getInstance();
    /**
     * Error code obtained from the last operation
     */
    protected ErrorNetwork error = ErrorNetwork.NO_INIT;
    /**
     * Error Description
     */
    protected String addErrDescription = "";
    /**
     * USB Endpoints
     */
    protected UsbEndpoint mOutEndpoint = null, mInEndpoint = null;
    /**
     * USB manager
     */
    protected UsbManager mUsbManager = null;
    /** * Event context */
    protected Context mContext = null;
    /**
     * USB Device
     */
    protected UsbDevice mUsbDevice = null;
    /**
     * Kept for subclasses. Nothing in this class opens or releases the connection or claims the
     * interface, so their lifecycle belongs to the subclass's open and close.
     */
    protected UsbDeviceConnection mUSBConnection = null;
    protected UsbInterface mInterface = null;
    /**
     * Initialization flag
     */
    protected AtomicBoolean init = new AtomicBoolean(false);
    /**
     * open is read by isOpen but never set in this class. closed becomes true once close has run
     * or the held device is detached. deviceIsLive is set true when registration is attempted and
     * false on detach, and checkDevice reports it.
     */
    protected AtomicBoolean open = new AtomicBoolean(false);
    protected AtomicBoolean closed = new AtomicBoolean(false);
    protected AtomicBoolean deviceIsLive = new AtomicBoolean(false);
    /**
     * Connection timeout
     */
    protected int connectTimeOut = 30;
    /**
     * Reception time is open
     */
    protected int receiveTimeOut = 30;
    /**
     * Search Tag
     */
    protected final String logName;
    private BroadcastReceiver br;

    public USBCommunication(Context context, String logName) {
        this.logName = logName;
        // Keeps the application context rather than the caller's, so the receiver registered on it
        // is not bound to the caller's lifetime; a null context throws here.
        mContext = context.getApplicationContext();
    }

    protected void createBroadcastReceiver() {
        if (mContext == null) {
            logger.e(logName + " Context is null, cannot register receiver");
            return;
        }
        // Returns early if a receiver already exists, so repeated calls register only once. br is
        // cleared again by close, or when registration throws.
        if (br != null) {
            return;
        }

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action;
                if (intent != null) {
                    action = intent.getAction();
                    UsbDevice userDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (userDevice != null) {
                        // Attach events are ignored. Only a detach whose device equals the one
                        // held in mUsbDevice triggers shutdown, so unplugging some other USB
                        // device has no effect.
                        if (!UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                                if (userDevice.equals(mUsbDevice)) {
                                    logger.d("Communication received Intent with action: " + action);
                                    deviceIsLive.set(false);
                                    // close dispatches to the subclass override when there is one.
                                    // closed is set afterwards as well, so isClosed reports true
                                    // even if that override does not set it.
                                    close();
                                    closed.set(true);
                                }
                            }
                        }
                    }
                }
            }
        };

        try {
            String strIntentUsbAtatch = UsbManager.ACTION_USB_DEVICE_ATTACHED;
            IntentFilter filter = new IntentFilter(strIntentUsbAtatch);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            mContext.registerReceiver(br, filter);
        } catch (Exception e) {
            br = null;
            logger.e("USBCommunication createBroadcastReceiver ", e);
        } finally {
            // Set in finally, so deviceIsLive becomes true even when registration threw.
            deviceIsLive.set(true);
        }
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Set or override the customizable parameters
     * (do not perform, if not required)
     *
     * @param parameters- не нужен
     * @return flag
     */
    @Override
    public synchronized boolean init(IParameters parameters) {
        logger.d(logName + "init");
        if (!init.get()) {
            init.set(true);
            error = ErrorNetwork.OK;
        }

        return init.get();
    }

    @Override
    public boolean isInit() {
        logger.v(logName + " isInit ");
        return init.get();
    }

    @Override
    public boolean isOpen() {
        logger.v(logName + " isOpen ");
        return open.get();
    }

    @Override
    public synchronized boolean close() {
        // Later calls return true at once without unregistering again. The first call unregisters
        // the receiver, tolerates one that was never registered, and clears br so that
        // createBroadcastReceiver can register a fresh one.
        if (closed.get()) {
            logger.d(logName + " closed.get() sub close");
            return true;
        }
        logger.v(logName + " sub close");
        try {
            if (br != null && mContext != null) {
                mContext.unregisterReceiver(br);
            }
        } catch (IllegalArgumentException e) {
            logger.e(logName + " Receiver not registered: " + e.getMessage());
        } finally {
            br = null;
            closed.set(true);
        }
        return true;
    }

    /**
     * Get class name
     *
     * @return имя класса
     */
    @Override
    public synchronized String getName() {
        return "USBCommunication base class";
    }

    /**
     * Error description
     *
     * @return Text explanation to the last error
     */
    @Override
    public synchronized String getErrorDescription() {
        return addErrDescription;
    }

    @Override
    public boolean checkDevice() {
        try {
            Thread.sleep(100);
            // Only checks the deviceIsLive flag after a 100 ms pause. It returns false when
            // interrupted or once a detach of the held device has been seen.
            if (deviceIsLive.get()) {
                return true;
            }
        } catch (InterruptedException e) {
            return false;
        }
        return false;
    }

    /**
     * Код последней ошибки
     *
     * @return Код последней ошибки
     */
    @Override
    public ErrorNetwork getError() {
        return error;
    }

    @Override
    public abstract boolean open();

    @Override
    public abstract int read(byte[] bytes);

    @Override
    public abstract int write(byte[] bytes);
}
