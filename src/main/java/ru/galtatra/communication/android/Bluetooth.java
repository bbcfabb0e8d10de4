/*
 * Connects over Bluetooth RFCOMM to an already paired device whose name matches the one given to
 * the constructor, and uses that socket's streams as the IDevice read/write channel. Calls go
 * init, then open, then read or write, then close: open refuses to run until init has set its
 * flag, read checks the open flag, and write checks only that an output stream exists. Each
 * operation records its outcome in the error field, and open also stores a text reason in
 * addErrDescription; callers fetch both through getError and getErrorDescription.
 */
package ru.galtatra.communication.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import ru.galtatra.communication.IDevice;
import ru.galtatra.parameters.IParameters;
import ru.galtatra.util.AndroidContextProvider;
import ru.galtatra.util.logging.Log;

/**
 * Class responsible for connecting to paired devices.
 */
public class Bluetooth implements IDevice {

    /**
     * Search tag
     */
    private final String logName = "Bluetooth ";
    /**
     * logger
     */
    private static final Log logger = Log.getInstance();
    /**
     * Socket network connection
     */
    private BluetoothSocket btSocket = null;
    /**
     * An error code obtained during the last operation
     */
    private ErrorNetwork error = ErrorNetwork.NO_INIT;
    /**
     * Description of errors
     */
    private String addErrDescription = "";
    /**
     * Stream for reading
     */
    private InputStream mInputStream = null;
    /**
     * Stream for writing
     */
    private OutputStream mOutputStream = null;
    /**
     * Initialization flag
     */
    private boolean init = false;
    /**
     * Connection flag
     */
    private boolean open = false;
    /**
     * Event context
     */
    protected Context mContext = null;

    /**
     * Device type
     */
    private final DeviceType mDeviceType = DeviceType.NONETYPE;

    /**
     * Bonded device name that open compares with each device's getName. The match is exact and
     * case-sensitive, and a device whose name is null never matches.
     */
    private final String name;

    /**
     * Constructor
     *
     * @param name bluetooth module name
     */
    public Bluetooth(String name) {
        logger.d("Bluetooth creating connection");
        this.name = name;
        // The context is taken from the shared provider at construction; no method in this class
        // reads it afterwards.
        mContext = AndroidContextProvider.getInstance().getContext();
    }

    /**
     * Marks the connection as initialized
     *
     * @param parameters not used
     * @return true - If initialization successful or already performed
     */
    @Override
    public boolean init(IParameters parameters) {
        logger.d("Bluetooth init");
        // A repeated call changes nothing and returns true again, so init does not reset an error
        // code left by a failed open.
        if (!init) {
            init = true;
            error = ErrorNetwork.OK;
        }
        return init;
    }

    /**
     * Establishing a connection
     * The method assumes that {@link #init(IParameters)} has already been called
     *
     * @return true - In case of successful connection or if a connection is already open
     */
    @Override
    public boolean open() {
        // Preset so that every failure branch below that only records a description ends with
        // ERR_OPEN; the not-initialised branch overrides it with NO_INIT.
        error = ErrorNetwork.ERR_OPEN;
        if (!init) {
            logger.d("Bluetooth error open, not init");
            error = ErrorNetwork.NO_INIT;
        } else if (!open) {
            logger.d("Bluetooth opening");
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                logger.e("bluetooth adapter not found");
                addErrDescription = "bluetooth adapter not found";
            } else if (!btAdapter.isEnabled()) {
                logger.e("bluetooth adapter disabled");
                addErrDescription = "bluetooth adapter disabled";
            } else {

                // Only already bonded devices are searched and no discovery is started, so the
                // target must have been paired beforehand.
                Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
                if (pairedDevices == null || pairedDevices.isEmpty()) {
                    logger.e("bluetooth not paired devices");
                    addErrDescription = "bluetooth not paired devices";
                } else {
                    logger.v("Found " + pairedDevices.size() + " devices");
                    boolean deviceFound = false;
                    for (BluetoothDevice device : pairedDevices) {
                        logger.v("Device name: " + device.getName());
                        // Only the first device that is bonded and named exactly as requested is
                        // tried. The break below ends the loop whether or not its connect
                        // succeeded, so a second device with the same name is never attempted.
                        if (BluetoothDevice.BOND_BONDED == device.getBondState() && device.getName() != null && device.getName().equals(name)) {
                            deviceFound = true;
                            try {
                                btSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                                // connect blocks until the link is up or an IOException is thrown,
                                // and the streams are fetched only after it returns.
                                btSocket.connect();
                                mInputStream = btSocket.getInputStream();
                                mOutputStream = btSocket.getOutputStream();
                            } catch (IOException e) {
                                logger.e(e.getMessage());
                                addErrDescription = "bluetooth connect error: " + e.getMessage();
                                // On failure the half-built socket is closed and all three
                                // references are cleared. The btSocket == null test after the loop
                                // relies on this to see the failure and leave open false.
                                try {
                                    if (btSocket != null) {
                                        btSocket.close();
                                    }
                                } catch (IOException ex) {
                                    // the socket is discarded anyway
                                } finally {
                                    btSocket = null;
                                    mInputStream = null;
                                    mOutputStream = null;
                                }
                            } finally {
                                // Runs after every connect attempt, successful or not.
                                btAdapter.cancelDiscovery();
                            }
                            break;
                        }
                    }
                    // Three outcomes. If no device matched, the description is set here. If a
                    // device matched but connect failed, the description already holds the
                    // IOException message and error stays ERR_OPEN. If it connected, the
                    // description is cleared and the open flag is set.
                    if (btSocket == null) {
                        if (!deviceFound) {
                            logger.e("bluetooth device not found");
                            addErrDescription = "bluetooth device not found";
                        }
                    } else {
                        logger.d("Bluetooth open");
                        addErrDescription = "";
                        open = true;
                        error = ErrorNetwork.OK;
                    }
                }
            }
        } else {
            logger.d("Bluetooth connection already opened");
        }
        // The result comes from the open flag, so a call made while already connected also returns
        // true.
        return isOpen();
    }

    /**
     * Reading from the port
     *
     * @param data - A set in which to place the read data
     * @return Number of bytes read
     */
    @Override
    public int read(byte[] data) {
        // Returns -1 for a null or empty buffer (ERR_READ), when not open (NO_OPEN), on
        // IOException (ERR_READ) or when nothing is waiting (TIMEOUT). Otherwise it returns the
        // count read, which is at most data.length.
        int res = -1;
        if (data != null && data.length > 0) {
            if (isOpen()) {
                try {
                    // The available() check keeps read from blocking: with nothing buffered it
                    // returns -1 at once instead of waiting on the socket. Example: with 5 bytes
                    // waiting and a 64-byte buffer, res is between 1 and 5 and error becomes OK.
                    res = mInputStream.available() > 0 ? mInputStream.read(data) : -1;
                    if (res <= 0) {
                        error = ErrorNetwork.TIMEOUT;
                    } else {
                        error = ErrorNetwork.OK;
                    }
                } catch (IOException ios) {
                    error = ErrorNetwork.ERR_READ;
                }
            } else {
                error = ErrorNetwork.NO_OPEN;
            }
            if (res > 0) {
                logger.d("read", data, res);
            }
        } else {
            error = ErrorNetwork.ERR_READ;
        }
        return res;
    }

    /**
     * Writing to the port
     *
     * @param data - Write array
     * @return The number of bytes that were supposed to send
     */
    @Override
    public int write(byte[] data) {
        // Returns 0 for a null or empty array, -1 when not open or on IOException, otherwise the full length. The
        // error code is left unchanged on success.
        int res = 0;
        if (data != null && data.length > 0) {
            // The null stream check takes the place of the open flag here. The stream is set only
            // by a successful open, and it is cleared by close or by a failed connect.
            if (mOutputStream == null) {
                error = ErrorNetwork.NO_OPEN;
                return -1;
            }
            try {
                mOutputStream.write(data);
                logger.d("written", data);
                res = data.length;
            } catch (IOException e) {
                error = ErrorNetwork.ERR_WRITE;
                res = -1;
            }
        }
        return res;
    }

    /**
     * Break up the connection
     *
     * @return true if the connection was closed, false if it was already closed
     */
    @Override
    public boolean close() {
        boolean res = false;
        // The open flag is cleared before anything is released. Each stream and the socket are
        // closed separately and their references nulled in finally, so one failing close does not
        // leave the others open. The method therefore returns true whenever it started from an
        // open connection.
        if (isOpen()) {
            logger.d("Bluetooth close");
            open = false;
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    logger.d("Error closing InputStream: " + e.getMessage());
                } finally {
                    mInputStream = null;
                }
            }
            if (mOutputStream != null) {
                try {
                    mOutputStream.close();
                } catch (IOException e) {
                    logger.d("Error closing OutputStream: " + e.getMessage());
                } finally {
                    mOutputStream = null;
                }
            }
            if (btSocket != null) {
                try {
                    btSocket.close();
                } catch (IOException e) {
                    logger.d("Error closing BluetoothSocket: " + e.getMessage());
                } finally {
                    btSocket = null;
                }
            }
            res = !isOpen();
        } else {
            logger.d("Bluetooth connection is already closed");
        }
        return res;
    }

    /**
     * Waits one second and then reports true without touching the connection; it returns false
     * only if the sleeping thread is interrupted.
     */
    @Override
    public boolean checkDevice() {
        try {
            Thread.sleep(1000);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Class name
     *
     * @return Class name
     */
    @Override
    public String getName() {
        // Returns a fixed label, not the device name given to the constructor.
        return "Bluetooth";
    }

    @Override
    public ErrorNetwork getError() {
        return error;
    }

    @Override
    public String getErrorDescription() {
        // Empty after a successful open; otherwise holds the last reason recorded by open. read
        // and write never change it.
        return addErrDescription;
    }

    @Override
    public boolean isInit() {
        return init;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean isClosed() {
        // The exact inverse of isOpen, so a newly created object counts as closed.
        return !open;
    }
}
