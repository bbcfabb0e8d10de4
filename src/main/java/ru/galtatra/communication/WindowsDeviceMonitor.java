/*
 * Watches for serial port plug and unplug events on Windows by creating an invisible window on a
 * daemon thread, registering it for device-interface notifications and polling its message queue.
 * WM_DEVICECHANGE messages reach handleDeviceChange from the poll loop and from the window
 * procedure. Port arrivals and removals become COM connect or disconnect notifications, and a
 * device-node change starts a COM port search when auto search is enabled. stop ends the loop and
 * releases the notification handle, window and window class, which the thread's finally block also
 * releases. The nested Structure classes map the broadcast records that lParam points to.
 */
package ru.galtatra.communication;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ru.galtatra.communication.pc.Serial;
import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.parameters.ServiceParameters;
import ru.galtatra.service.ServiceMain;

class WindowsDeviceMonitor extends BaseDeviceMonitor {
    private static final String LOG_TAG = WindowsDeviceMonitor.class.getSimpleName();
    /**
     * The random UUID suffix, with hyphens swapped for underscores, gives this class a window
     * class name unlikely to clash with one already registered in the process; the name is reused
     * across start/stop cycles, which is why cleanup unregisters the class.
     */
    private static final String WINDOW_CLASS_NAME = "DeviceMonitorWindowClass_" +
            UUID.randomUUID().toString().replace("-", "_");
    private static final String WINDOW_TITLE = "Device Monitor";

    /**
     * These mirror the Win32 constants of the same names: the DBT_ event codes are compared with
     * wParam, and the DBT_DEVTYP_ values with the device type in the broadcast header.
     */
    private static final int WM_DEVICECHANGE = 0x0219;
    private static final int DBT_DEVICEARRIVAL = 0x8000;
    private static final int DBT_DEVICEREMOVECOMPLETE = 0x8004;
    private static final int DBT_DEVNODES_CHANGED = 0x0007;
    private static final int DBT_DEVTYP_DEVICEINTERFACE = 0x00000005;
    private static final int DBT_DEVTYP_PORT = 0x00000003;
    
    /**
     * DEVICE_NOTIFY_WINDOW_HANDLE tells RegisterDeviceNotification that the recipient is a window;
     * PM_REMOVE makes PeekMessage take the returned message off the queue.
     */
    private static final int DEVICE_NOTIFY_WINDOW_HANDLE = 0x00000000;
    private static final int PM_REMOVE = 0x0001;


    /**
     * These handles are written by the monitor thread and cleared by cleanupWindowsResources,
     * which runs from both that thread and stop.
     */
    private WinUser.HDEVNOTIFY deviceNotifyHandle;
    private WinDef.HWND hwnd;
    /**
     * Held in a field so the JNA callback object stays strongly reachable while the registered
     * window class points at it; otherwise it could be garbage collected.
     */
    private WindowProc windowProc;

    @Override
    public void start() {
        // compareAndSet makes a second start a no-op, so only one monitor thread exists per
        // running period.
        if (!isRunning.compareAndSet(false, true)) {
            logger.i(LOG_TAG + " Monitor already running");
            return;
        }

        monitorThread = new Thread(this::runWindowsMonitoring,
                "Windows-Device-Monitor");
        // A daemon thread does not keep the JVM alive if stop is never called.
        monitorThread.setDaemon(true);
        monitorThread.start();

        logger.i(LOG_TAG + " Windows device monitoring started");
    }

    @Override
    public void stop() {
        // Only the call that flips isRunning from true to false performs the shutdown.
        if (!isRunning.compareAndSet(true, false)) {
            logger.i(LOG_TAG + " Monitor already stopped");
            return;
        }

        logger.i(LOG_TAG + " Stopping Windows device monitoring...");

        stopMonitorThread();
        // This may repeat the thread's own cleanup; handles were nulled on the first pass, so only
        // UnregisterClass is attempted again and its failure is just logged.
        cleanup();
        shutdownNotificationExecutor();

        logger.i(LOG_TAG + " Windows device monitoring stopped");
    }

    @Override
    protected void cleanup() {
        cleanupWindowsResources();
    }

    /**
     * The window is created on the same thread that polls it, since PeekMessage only retrieves
     * messages for windows owned by the calling thread.
     */
    private void runWindowsMonitoring() {
        try {
            hwnd = createMessageWindow();
            if (hwnd == null) {
                logger.e(LOG_TAG + " Failed to create message window");
                // Resetting the flag lets a later start try again.
                isRunning.set(false);
                return;
            }

            // A null notification handle is tolerated: the loop still runs, and only the success
            // log is skipped.
            deviceNotifyHandle = registerForDeviceNotifications(hwnd);
            if (deviceNotifyHandle != null) {
                logger.i(LOG_TAG + " Successfully registered for device notifications");
            }

            logger.d(LOG_TAG + " Windows message window created: " + hwnd.toString());

            WinUser.MSG msg = new WinUser.MSG();

            while (isRunning.get() && !Thread.currentThread().isInterrupted()) {
                // PeekMessage does not block; with an empty queue the thread sleeps
                // POLL_TIMEOUT_MS, so clearing isRunning takes effect within about one timeout.
                if (User32.INSTANCE.PeekMessage(msg, hwnd, 0, 0, PM_REMOVE)) {
                    if (msg.message == WM_DEVICECHANGE) {
                        handleDeviceChange(msg.wParam, msg.lParam);
                    }
                    User32.INSTANCE.TranslateMessage(msg);
                    User32.INSTANCE.DispatchMessage(msg);
                } else {
                    try {
                        Thread.sleep(POLL_TIMEOUT_MS);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored before leaving the loop so the thread's
                        // interrupted status is preserved.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

        } catch (Exception e) {
            logger.e(LOG_TAG + " Windows monitoring error", e);
        } finally {
            // Runs on every exit path, including the early return after a failed window creation,
            // so a registered class is unregistered.
            cleanup();
        }
    }

    private WinDef.HWND createMessageWindow() {
        try {
            WinDef.HMODULE hInst = Kernel32.INSTANCE.GetModuleHandle("");

            windowProc = new WindowProc();

            WinUser.WNDCLASSEX wndClass = new WinUser.WNDCLASSEX();
            wndClass.hInstance = hInst;
            wndClass.lpfnWndProc = windowProc;
            wndClass.lpszClassName = WINDOW_CLASS_NAME;
            // cbSize must be set to the structure size before RegisterClassEx reads it.
            wndClass.cbSize = wndClass.size();

            WinDef.ATOM atom = User32.INSTANCE.RegisterClassEx(wndClass);
            if (atom == null) {
                int lastError = Kernel32.INSTANCE.GetLastError();
                logger.e(LOG_TAG + " Failed to register window class, error: " + lastError);
                return null;
            }

            logger.i(LOG_TAG + " Window class registered, atom: " + atom.longValue());

            // Style 0, zero size and no parent or menu give a window that is never shown and
            // exists only to receive messages.
            WinDef.HWND hwndLocal = User32.INSTANCE.CreateWindowEx(
                    0,
                    WINDOW_CLASS_NAME,
                    WINDOW_TITLE,
                    0,
                    0, 0, 0, 0,
                    null,
                    null,
                    hInst,
                    null
            );

            // The failure is only logged here; the null is returned and runWindowsMonitoring
            // checks it.
            if (hwndLocal == null) {
                int lastError = Kernel32.INSTANCE.GetLastError();
                logger.e(LOG_TAG + " Failed to create window, error: " + lastError);
            }

            return hwndLocal;

        } catch (Exception e) {
            logger.e(LOG_TAG + " Failed to create message window", e);
            return null;
        }
    }

    private WinUser.HDEVNOTIFY registerForDeviceNotifications(WinDef.HWND hwnd) {
        try {
            DEV_BROADCAST_DEVICEINTERFACE notificationFilter = new DEV_BROADCAST_DEVICEINTERFACE();
            // The size includes the one-char dbcc_name placeholder, matching the native
            // variable-length layout.
            notificationFilter.dbcc_size = notificationFilter.size();
            notificationFilter.dbcc_devicetype = DBT_DEVTYP_DEVICEINTERFACE;
            notificationFilter.dbcc_reserved = 0;
            notificationFilter.dbcc_classguid = new Guid.GUID("{86e0d1e0-8089-11d0-9ce4-08003e301f73}");

            // write copies the Java field values into the structure's native memory before the
            // pointer is passed to Windows.
            notificationFilter.write();

            WinUser.HDEVNOTIFY notifyHandle = User32.INSTANCE.RegisterDeviceNotification(
                    hwnd,
                    notificationFilter,
                    DEVICE_NOTIFY_WINDOW_HANDLE
            );

            if (notifyHandle == null) {
                int lastError = Kernel32.INSTANCE.GetLastError();
                logger.e(LOG_TAG + " RegisterDeviceNotification failed, error: " + lastError);
                return null;
            }

            return notifyHandle;

        } catch (Exception e) {
            logger.e(LOG_TAG + " Failed to register for notifications", e);
            return null;
        }
    }

    /**
     * Each step checks its own handle and nulls it after the attempt, so repeated calls skip
     * already released handles; API failures are logged without stopping the later steps.
     */
    private void cleanupWindowsResources() {
        try {
            if (deviceNotifyHandle != null) {
                if (!User32.INSTANCE.UnregisterDeviceNotification(deviceNotifyHandle)) {
                    int lastError = Kernel32.INSTANCE.GetLastError();
                    logger.w(LOG_TAG + " UnregisterDeviceNotification failed, error: " + lastError);
                }
                deviceNotifyHandle = null;
                logger.d(LOG_TAG + " Device notifications unregistered");
            }

            if (hwnd != null) {
                if (!User32.INSTANCE.DestroyWindow(hwnd)) {
                    int lastError = Kernel32.INSTANCE.GetLastError();
                    logger.i(LOG_TAG + " DestroyWindow failed, error: " + lastError);
                }
                hwnd = null;
                logger.d(LOG_TAG + " Window destroyed");
            }

            WinDef.HMODULE hInst = Kernel32.INSTANCE.GetModuleHandle("");
            if (!User32.INSTANCE.UnregisterClass(WINDOW_CLASS_NAME, hInst)) {
                int lastError = Kernel32.INSTANCE.GetLastError();
                logger.i(LOG_TAG + " UnregisterClass failed, error: " + lastError);
            } else {
                logger.i(LOG_TAG + " Window class unregistered");
            }

        } catch (Exception e) {
            logger.e(LOG_TAG + " Error cleaning up Windows resources", e);
        }
    }

    /**
     * Catches handler exceptions so none escape into the native callback, and passes every
     * message, including WM_DEVICECHANGE, on to DefWindowProc for default handling.
     */
    private class WindowProc implements WinUser.WindowProc {
        @Override
        public WinDef.LRESULT callback(WinDef.HWND hwnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
            if (uMsg == WM_DEVICECHANGE) {
                try {
                    handleDeviceChange(wParam, lParam);
                } catch (Exception e) {
                    logger.e(LOG_TAG + " Error in window procedure", e);
                }
            }
            return User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
        }
    }

    /**
     * wParam holds the event code and lParam the address of a broadcast record; for example wParam
     * 0x8000 with a port record named COM3 leads to notifyDeviceConnected(COM, "COM3"), while the
     * same record with any code other than arrival or remove-complete is ignored.
     */
    private void handleDeviceChange(WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        int eventType = wParam.intValue();

        logger.i(LOG_TAG + " WM_DEVICECHANGE eventType=" + eventType + " (0x" + Integer.toHexString(eventType) + ") lParam=" + lParam.longValue());

        // специальная обработка DBT_DEVNODES_CHANGED (0x0007)
        if (eventType == DBT_DEVNODES_CHANGED) {
            logger.d(LOG_TAG + " Device nodes changed - configuration updated");
            scanAvailablePorts();
            return;
        }

        // Проверка lParam для других типов событий
        if (lParam == null || lParam.longValue() == 0) {
            logger.d(LOG_TAG + " lParam is null, skipping detailed processing");
            return;
        }

        try {
            // The common header is read first to learn the record type; the same memory is
            // reinterpreted as a port record only when the type is DBT_DEVTYP_PORT.
            DEV_BROADCAST_HDR hdr = new DEV_BROADCAST_HDR(lParam.toPointer());
            logger.d(LOG_TAG + " Device type: " + hdr.dbch_devicetype + " (expected PORT=" + DBT_DEVTYP_PORT + ")");

            if (hdr.dbch_devicetype == DBT_DEVTYP_PORT) {
                DEV_BROADCAST_PORT port = new DEV_BROADCAST_PORT(lParam.toPointer());
                String portName = port.getPortName();

                if (portName != null && !portName.isEmpty()) {
                    if (eventType == DBT_DEVICEARRIVAL) {
                        logger.i(LOG_TAG + " Device connected: " + portName);
                        notifyDeviceConnected(DeviceParameters.Connection.COM, portName);
                    } else if (eventType == DBT_DEVICEREMOVECOMPLETE) {
                        logger.i(LOG_TAG + " Device disconnected: " + portName);
                        notifyDeviceDisconnected(DeviceParameters.Connection.COM, portName);
                    }
                }
            } else {
                logger.d(LOG_TAG + " Non-port device event, type=" + hdr.dbch_devicetype);
            }
        } catch (Exception e) {
            logger.e(LOG_TAG + " Error handling device change message", e);
        }
    }


    private void scanAvailablePorts() {
        try {
            // Does nothing when parameters are unavailable or auto search is off; any exception
            // from the search is logged rather than thrown into the message loop.
            ServiceParameters params = ServiceMain.getParameters();
            if (params != null && params.isAutoSearch()) {
                logger.d(LOG_TAG + " Triggering port scan params");
                Serial.searchCOMPort(params);
            }
        } catch (Exception e) {
            logger.e(LOG_TAG + " Error scanning ports", e);
        }
    }

    @Override
    protected boolean isSerialDevice(String device) {
        // Examples: "COM5" and "com5" match, while "Com5", "" and null do not.
        return device != null && !device.isEmpty() &&
                (device.startsWith("COM") || device.startsWith("com"));
    }

    /**
     * The pointer constructor calls read at once, so the fields reflect native memory at
     * construction; getFieldOrder fixes the field layout order.
     */
    public static class DEV_BROADCAST_HDR extends Structure {
        public int dbch_size;
        public int dbch_devicetype;
        public int dbch_reserved;

        public DEV_BROADCAST_HDR() {
            super();
        }

        public DEV_BROADCAST_HDR(Pointer ptr) {
            super(ptr);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dbch_size", "dbch_devicetype", "dbch_reserved");
        }
    }

    /**
     * Three ints followed by the name buffer; reading it from a pointer copies 256 chars starting
     * at the name offset.
     */
    public static class DEV_BROADCAST_PORT extends Structure {
        public int dbcp_size;
        public int dbcp_devicetype;
        public int dbcp_reserved;
        /**
         * Fixed 256-char buffer for the UTF-16 port name of the W API. Native.toString stops at the
         * first NUL char.
         */
        public char[] dbcp_name = new char[256];

        public DEV_BROADCAST_PORT() {
            super();
        }

        public DEV_BROADCAST_PORT(Pointer ptr) {
            super(ptr);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dbcp_size", "dbcp_devicetype", "dbcp_reserved", "dbcp_name");
        }

        public String getPortName() {
            // Используйте Native.toString для правильного преобразования
            return Native.toString(dbcp_name);
        }
    }

    /**
     * Used as the filter for RegisterDeviceNotification; its class GUID selects which interface
     * class is reported to the window.
     */
    public static class DEV_BROADCAST_DEVICEINTERFACE extends Structure {
        public int dbcc_size;
        public int dbcc_devicetype;
        public int dbcc_reserved;
        public Guid.GUID dbcc_classguid;       // ОБРАТИТЕ ВНИМАНИЕ!!! привязан класс устройств com-портов (драйвер)
        public char[] dbcc_name = new char[1];

        public DEV_BROADCAST_DEVICEINTERFACE() {
            super();
        }

        public DEV_BROADCAST_DEVICEINTERFACE(Pointer ptr) {
            super(ptr);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dbcc_size", "dbcc_devicetype", "dbcc_reserved", "dbcc_classguid", "dbcc_name");
        }
    }
}
