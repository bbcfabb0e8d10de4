/*
 * Wraps one Android USB device as a bulk byte channel: the constructor asks for USB permission,
 * open() claims a CDC data interface with one bulk IN and one bulk OUT endpoint, and write() and
 * read() move bytes through them. The connection, claimed interface and endpoints are fields that
 * open() fills and that close() or a failed open() clears, so transfers work only after a
 * successful open(). Incoming data passes through an inner buffer that holds one IN packet, so a
 * packet's bytes can be handed out over several read() calls.
 */
package ru.galtatra.communication.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import ru.galtatra.communication.IDevice;
import ru.galtatra.util.Utils;

/**
 * Generic USB communication (CDC)
 */

public class USBDeviceComm extends USBCommunication {

    /**
     * Created by open() after the interface is claimed; while it is null, read() returns 0.
     */
    private InternalBufferManager mBuffer;

    /**
     * Permission is granted later through the system dialog, so construction does not wait for it
     * and open() checks hasPermission() again; an exception from the request is only logged.
     */
    public USBDeviceComm(String vendorName, Context mContext, UsbDevice mUsbDevice) {
        super(mContext, vendorName);
        this.mDeviceType = IDevice.DeviceType.USBTYPE;
        this.mUsbDevice = mUsbDevice;
        this.mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        try {

            if (!mUsbManager.hasPermission(mUsbDevice)) {
                String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
                        mContext,
                        0,
                        new Intent(ACTION_USB_PERMISSION),
                        PendingIntent.FLAG_IMMUTABLE
                );
                logger.i("USBVerifone: " + " Request permission for USB device");
                mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
            }

        }catch (Exception ex){
            logger.d(getName() + ex.getMessage());
        }
        logger.d(logName + "Create");
    }

    @Override
    public synchronized boolean open() {
        logger.d(logName + "open");
        int numberRead = 0;
        // ERR_OPEN stays unless a branch below sets another value.
        this.error = IDevice.ErrorNetwork.ERR_OPEN;
        boolean hasUsbPermission = mUsbManager.hasPermission(mUsbDevice);
        logger.d(logName + "hasPermission = " + hasUsbPermission);

        if (!this.isInit()) {
            this.error = IDevice.ErrorNetwork.NO_INIT;
        } else if (hasUsbPermission && !isOpen()) {
            this.mUSBConnection = mUsbManager.openDevice(mUsbDevice);

            if (this.mUSBConnection != null) {
                // Takes the first bulk OUT and first bulk IN endpoints of CDC_DATA interfaces with
                // subclass and protocol 0; mInterface is the first such interface with any bulk
                // endpoint, and the search stops once both directions are found.
                for (int i = 0; i < mUsbDevice.getInterfaceCount(); i++) {
                    UsbInterface usbInterface = mUsbDevice.getInterface(i);
                    // поиск двунаправленного bulk-интерфейса
                    if ((usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) &&
                            (usbInterface.getInterfaceSubclass() == 0 && usbInterface.getInterfaceProtocol() == 0)
                    ) {
                        // поиск входящего и исходящего bulk-endpoint-а
                        for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                            UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                if (mOutEndpoint == null && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    mOutEndpoint = endpoint;
                                } else if (mInEndpoint == null && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                    mInEndpoint = endpoint;
                                }
                                if (mInterface == null) {
                                    mInterface = usbInterface;
                                }
                            }
                        }
                        if (mOutEndpoint != null && mInEndpoint != null)
                            break;
                    }
                }

                if (mOutEndpoint != null && mInEndpoint != null) {
                    // A forced claim detaches a kernel driver bound to the interface; on failure
                    // all fields set above are cleared, so the next open() searches afresh.
                    if (mUSBConnection.claimInterface(mInterface, true)) {
                        logger.d(logName + "getMaxPacketSize = " + mInEndpoint.getMaxPacketSize());
                        mBuffer = new InternalBufferManager(mInEndpoint.getMaxPacketSize());
                        // Drains stale input before the channel is marked open: each one-byte read
                        // waits up to 100 ms, and the loop ends at the first read that returns 0
                        // or less. read() works here because it checks mBuffer, not the open flag,
                        // and the TIMEOUT that ends the drain is overwritten with OK below.
                        byte[] m_Buffer = new byte[1];
                        while (read(m_Buffer) > 0) {
                            numberRead++;
                        }
                        logger.d(logName + "!!!! open read  " + numberRead);
                        open.set(true);
                        this.error = IDevice.ErrorNetwork.OK;
                        createBroadcastReceiver();
                    } else {
                        mUSBConnection.releaseInterface(mInterface);
                        mUSBConnection.close();
                        mUSBConnection = null;
                        mInEndpoint = null;
                        mOutEndpoint = null;
                        mInterface = null;
                    }
                } else {
                    mUSBConnection.close();
                    mUSBConnection = null;
                    mInEndpoint = null;
                    mOutEndpoint = null;
                    mInterface = null;
                }
            } else logger.d("mUsbManager.openDevice(mUsbDevice) is null");
        } else if (!hasUsbPermission) {
            // close() leaves no half-open connection; hasPermission() is checked again on every
            // call.
            close();
            logger.d(logName + "sets open " + open);
            this.addErrDescription = "Request permission for USB device";
        } else if (isOpen()) {
            logger.d(logName + "already open");

            this.error = IDevice.ErrorNetwork.OK;
        }
        if (this.error != IDevice.ErrorNetwork.OK) {
            logger.d(logName + "open error " + error);
        }
        // Returns the open flag, not error, so an already open device yields true.
        return isOpen();
    }

    @Override
    public synchronized boolean close() {
        logger.d(logName + "close");
        // The fields and the open flag are cleared only when a connection exists; if the platform
        // close throws, they stay set and ERR_CLOSE is recorded.
        super.close();
        if (mUSBConnection != null) {
            try {
                mUSBConnection.close();
                mUSBConnection = null;
                mInterface = null;
                mOutEndpoint = null;
                mInEndpoint = null;
                open.set(false);
            } catch (RuntimeException ex) {
                this.error = IDevice.ErrorNetwork.ERR_CLOSE;
                this.addErrDescription = ex.getMessage();
                logger.d(logName + "addErrDescription");
            }
        }
        return !isOpen();
    }

    @Override
    public int write(byte[] data) {
        int ret = 0;
        if (data == null || data.length <= 0) {
            return ret;
        }
        int outMax = 0;
        try {
            int waitingTime = 50;
            // Sends chunks of at most the OUT max packet size, each with a 50 ms timeout: 150
            // bytes with a 64-byte packet go out as 64, 64 and 22. If the second chunk fails, 64
            // is returned; if the first fails, its negative result is returned. A null endpoint or
            // connection, as before open(), ends in the catch with -1.
            outMax = mOutEndpoint.getMaxPacketSize();
            int nTrTotal = 0, len, lenToWrite;
            while (nTrTotal < data.length) {
                lenToWrite = Math.min(data.length - nTrTotal, outMax);
                byte[] inputArray = new byte[lenToWrite];
                System.arraycopy(data, nTrTotal, inputArray, 0, lenToWrite);
                lenToWrite = mUSBConnection.bulkTransfer(mOutEndpoint, inputArray, inputArray.length, waitingTime);
                if (lenToWrite == 0) {
                    lenToWrite = inputArray.length;
                }
                logger.d("written (" + lenToWrite + ") " + Utils.byteToHexString(inputArray));

                if (lenToWrite < 0) {
                    this.error = IDevice.ErrorNetwork.ERR_WRITE;
                    return nTrTotal == 0 ? lenToWrite : nTrTotal;
                }
                nTrTotal += lenToWrite;
            }
            ret = nTrTotal;
        } catch (Exception e) {
            logger.e(logName + " Exception = " + e.getMessage(), e);
            this.error = IDevice.ErrorNetwork.ERR_WRITE;
            ret = -1;
        }
        return ret;
    }

    @Override
    public int read(byte[] buffer) {
        // Returns the number of bytes copied: 0 for a null or empty buffer or before the first
        // successful open(), and -1 on a transfer exception.
        return readUSB(buffer);
    }

    private int readUSB(byte[] buffer) {
        int nTrTotal = 0;
        if (buffer != null && buffer.length > 0 && this.mBuffer != null) {
            nTrTotal = this.mBuffer.read(buffer);
        }
        return nTrTotal;
    }

    /**
     * Keeps the last IN packet: mReadFrom is where the next copy starts and mRemainingBytesToRead
     * is how many unread bytes follow it, so their sum never exceeds the packet length.
     */
    private class InternalBufferManager {
        private byte[] mUSBBuffer = null;
        private int mReadFrom = 0;
        private int mRemainingBytesToRead = 0;

        InternalBufferManager(int packageMaxSize) {
            mUSBBuffer = new byte[packageMaxSize];
        }

        /**
         * Alternates between copying buffered bytes and fetching one packet until buffer is full.
         * With a 10-byte buffer and a 20-byte packet, pass one copies 0 and fetches 20, and pass
         * two copies 10 and returns, leaving 10 bytes at offset 10 for the next call. A transfer
         * result of 0 or less sets TIMEOUT and returns the partial count; an exception sets
         * ERR_READ and returns -1.
         */
        public int read(byte[] buffer) {
            int nTransferred;
            int nTrTotal = 0;

            while (nTrTotal < buffer.length) {
                nTransferred = readBytesFromBuffer(buffer, nTrTotal);

                if ((nTrTotal += nTransferred) < buffer.length) {
                    try {
                        int waitingTime = 100;
                        int inMax = Math.min(mUSBBuffer.length, mInEndpoint.getMaxPacketSize());
                        byte[] devBuffer = new byte[inMax];
                        nTransferred = mUSBConnection.bulkTransfer(mInEndpoint, devBuffer, devBuffer.length, waitingTime);

                        if (nTransferred <= 0) {
                            error = IDevice.ErrorNetwork.TIMEOUT;
                            break;
                        }

                        // A fetch happens only once the buffer is empty, so flush() drops nothing
                        // unread.
                        flush();
                        System.arraycopy(devBuffer, 0, mUSBBuffer, 0, inMax);
                        mRemainingBytesToRead = nTransferred;
                        logger.d("read", devBuffer, nTransferred);


                    } catch (Exception e) {
                        error = IDevice.ErrorNetwork.ERR_READ;
                        nTrTotal = -1;
                        break;
                    }
                }
            }

            return nTrTotal;
        }

        /**
         * Copies the smaller of the free space and the unread bytes: 6 free and 20 unread copy 6,
         * leaving 14.
         */
        private int readBytesFromBuffer(byte[] dstBuffer, int dstOffset) {
            int bytesToCopy;

            if ((dstBuffer.length - dstOffset) > mRemainingBytesToRead) {
                bytesToCopy = mRemainingBytesToRead;
            } else {
                bytesToCopy = dstBuffer.length - dstOffset;
            }

            System.arraycopy(mUSBBuffer, mReadFrom, dstBuffer, dstOffset, bytesToCopy);
            mReadFrom += bytesToCopy;
            mRemainingBytesToRead -= bytesToCopy;

            return bytesToCopy;
        }

        private void flush() {
            Arrays.fill(mUSBBuffer, (byte) 0);
            mReadFrom = 0;
            mRemainingBytesToRead = 0;
        }
    }
}
