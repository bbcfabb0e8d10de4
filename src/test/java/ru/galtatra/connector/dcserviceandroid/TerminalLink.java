/*
 * Joins app code to a PosTerminal through two in-memory byte queues: toTerminal carries what the
 * app writes and toApp carries the terminal's replies. Shadow classes, registered by a test's
 * @Config, map BluetoothSocket streams and UsbDeviceConnection bulk transfers onto these queues,
 * and the USB manager shadow records permission requests. connectTerminal must be called before
 * the app opens a link, because it replaces both static queues and clears the recorded requests,
 * and streams obtained earlier stay bound to the old queues.
 */
package ru.galtatra.connector.dcserviceandroid;

import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.app.PendingIntent;
import android.hardware.usb.UsbManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import stubs.PosTerminal;

/**
 * The line between the app and the terminal stand-in for the Bluetooth and USB tests: two byte
 * queues, reached through Robolectric's Bluetooth socket and USB connection shadows, which these
 * classes extend with the stream and bulk-transfer behaviour of a real link.
 */
final class TerminalLink {

    /**
     * Volatile so that a queue replaced by connectTerminal is seen by the app's and the terminal's
     * threads.
     */
    static volatile ByteQueue toTerminal = new ByteQueue();
    static volatile ByteQueue toApp = new ByteQueue();
    /**
     * A copy-on-write list lets the shadow add requests while a test reads them from another
     * thread.
     */
    static final List<UsbDevice> permissionRequests = new CopyOnWriteArrayList<>();

    private TerminalLink() {
    }

    /** A new line with the terminal stand-in on its far end. */
    static PosTerminal connectTerminal() {
        toTerminal = new ByteQueue();
        toApp = new ByteQueue();
        permissionRequests.clear();
        // The terminal reads what the app writes and writes where the app reads, so the two queues
        // cross over.
        return PosTerminal.over(toTerminal.input(), toApp.output());
    }

    /**
     * Holds each byte as an Integer from 0 to 255; reads and writes may happen on different
     * threads.
     */
    static final class ByteQueue {
        private final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<>();

        /** @return the count read, or -1 when nothing came within the timeout */
        int read(byte[] buffer, int offset, int length, long timeoutMillis) {
            try {
                // Math.max keeps the wait at least 1 ms, so a zero or negative timeout still waits
                // briefly instead of returning at once.
                Integer first = bytes.poll(Math.max(timeoutMillis, 1), TimeUnit.MILLISECONDS);
                if (first == null) {
                    return -1;
                }
                // Unboxes and then narrows, so a queued 200 lands in the buffer as the byte -56.
                buffer[offset] = (byte) (int) first;
                int count = 1;
                Integer next;
                // After the first byte, only bytes already queued are taken without waiting; with
                // 5 queued and length 3 it returns 3 and leaves 2.
                while (count < length && (next = bytes.poll()) != null) {
                    buffer[offset + count++] = (byte) (int) next;
                }
                return count;
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports the interrupt like a
                // timeout.
                Thread.currentThread().interrupt();
                return -1;
            }
        }

        void write(byte[] buffer, int offset, int length) {
            for (int i = 0; i < length; i++) {
                // Masking stores values 0 to 255, so the single-byte read never returns a negative
                // number that would look like end of stream.
                bytes.add(buffer[offset + i] & 0xFF);
            }
        }

        InputStream input() {
            return new InputStream() {
                @Override
                public int read() {
                    try {
                        // Blocks until a byte arrives; this stream reports end of stream only when
                        // interrupted.
                        return bytes.take();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return -1;
                    }
                }

                @Override
                public int read(byte[] buffer, int offset, int length) {
                    // A zero length returns 0 without waiting; otherwise it waits without
                    // practical limit for the first byte and then returns whatever else is already
                    // queued.
                    return length == 0 ? 0 : ByteQueue.this.read(buffer, offset, length, Long.MAX_VALUE / 2);
                }

                @Override
                public int available() {
                    return bytes.size();
                }
            };
        }

        OutputStream output() {
            return new OutputStream() {
                @Override
                public void write(int b) {
                    // Only the low 8 bits of the int are kept.
                    bytes.add(b & 0xFF);
                }

                @Override
                public void write(byte[] buffer, int offset, int length) {
                    ByteQueue.this.write(buffer, offset, length);
                }
            };
        }
    }

    /** An RFCOMM socket whose streams are the line. */
    @Implements(BluetoothSocket.class)
    public static class LinkedBluetoothSocket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected InputStream getInputStream() {
            // Each call makes a new stream over the queue current at that moment.
            return toApp.input();
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return toTerminal.output();
        }
    }

    /** A USB connection whose bulk endpoints are the line: OUT to the terminal, IN from it. */
    @Implements(UsbDeviceConnection.class)
    public static class LinkedUsbConnection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The four-argument form reads or writes from the start of the buffer.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // Direction comes from the endpoint address: OUT writes everything and reports the
            // full length, IN reads from toApp with the given timeout, and -1 when nothing arrives
            // is the negative result a failed bulk transfer gives.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                toTerminal.write(buffer, offset, length);
                return length;
            }
            return toApp.read(buffer, offset, length, timeout);
        }

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            // Claiming and releasing always succeed, so the app can open the interface without a
            // real device.
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return true;
        }
    }

    /** Robolectric's USB manager, recording the permission requests. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            // Only records the device; no permission is granted and the PendingIntent is not sent.
            permissionRequests.add(device);
        }
    }
}
