/*
 * Watches Linux serial ports being plugged in and unplugged, and reports each one through the
 * inherited connect and disconnect notifications as a COM connection. start launches one daemon
 * thread that picks a strategy once: the libudev netlink monitor when the native library loads,
 * otherwise a WatchService on /dev plus a periodic directory scan. The chosen strategy's start
 * blocks that thread in its event loop until the inherited isRunning flag clears or the thread is
 * interrupted. activeStrategy is shared between the monitor thread, which sets it, and stop, which
 * releases it. Every device name passes through SerialDeviceDetector before any notification.
 */
package ru.galtatra.communication;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.galtatra.parameters.DeviceParameters;

/**
 * Реализация мониторинга COM-устройств для Linux.
 * Использует udev или inotify для отслеживания подключения/отключения устройств.
 * Стратегии мониторинга независимы друг от друга.
 */
class LinuxDeviceMonitor extends BaseDeviceMonitor {
    private static final String LOG_TAG = LinuxDeviceMonitor.class.getSimpleName();
    /**
     * Both strategies are built eagerly, but start is called on at most one of them, the one
     * chosen in runLinuxMonitoring.
     */
    private final UdevMonitoringStrategy udevStrategy = new UdevMonitoringStrategy();
    private final InotifyMonitoringStrategy inotifyStrategy = new InotifyMonitoringStrategy();
    /**
     * Written by the monitor thread and read and cleared by stop on the caller's thread, hence
     * volatile. It is null until a strategy is picked, again after cleanup, and for good when
     * neither strategy is available.
     */
    private volatile DeviceMonitoringStrategy activeStrategy;

    /**
     * Запускает мониторинг подключения/отключения COM-устройств для Linux.
     * Пытается использовать стратегии в порядке приоритета: сначала udev, потом inotify.
     */
    @Override
    public void start() {
        // The compare-and-set lets only one caller move the flag from false to true, so repeated
        // or concurrent start calls cannot create a second monitor thread.
        if (!isRunning.compareAndSet(false, true)) {
            logger.i(LOG_TAG + " Monitor already running");
            return;
        }

        // Strategy selection and the blocking event loop run off the caller's thread, so start
        // returns at once; daemon status keeps this thread from holding the JVM open.
        monitorThread = new Thread(this::runLinuxMonitoring, "Linux-Device-Monitor");
        monitorThread.setDaemon(true);
        monitorThread.start();
        logger.i(LOG_TAG + " Linux device monitoring started");
    }


    /**
     * Останавливает мониторинг.
     */
    @Override
    public void stop() {
        // Mirrors start: only the call that flips true to false goes on to tear down, so a second
        // stop is logged and ignored.
        if (!isRunning.compareAndSet(true, false)) {
            logger.w(LOG_TAG + " Monitor already stopped");
            return;
        }

        // The thread is awaited before the strategy resources are released, so nothing frees them
        // while the monitor thread still uses them. The interrupt wakes a pending sleep or poll,
        // and both loops recheck isRunning at least once a second, so the wait can end.
        logger.i(LOG_TAG + " Stopping Linux device monitoring...");

        // Ждем завершения основного потока
        stopMonitorThread();

        // Останавливаем активную стратегию мониторинга
        cleanup();

        // Закрываем executor для уведомлений
        shutdownNotificationExecutor();

        logger.i(LOG_TAG + " Linux device monitoring stopped");
    }

    /**
     * Выбирает и запускает наиболее подходящую стратегию мониторинга.
     */
    private void runLinuxMonitoring() {
        // Runs once on the monitor thread; the active strategy's start does not return until its
        // loop ends, so this method spans the whole monitoring session.
        try {
            // udev is tried first. If it is available but its start fails, that strategy handles
            // the failure itself and returns normally, so inotify is not tried.
            if (udevStrategy.isAvailable()) {
                logger.i(LOG_TAG + " Using udev monitoring strategy");
                activeStrategy = udevStrategy;
                activeStrategy.start();
            } else {
                logger.w(LOG_TAG + " Udev not available, falling back to inotify");
                if (inotifyStrategy.isAvailable()) {
                    activeStrategy = inotifyStrategy;
                    activeStrategy.start();
                } else {
                    // activeStrategy stays null and the thread ends here; a later stop finds
                    // nothing to release.
                    logger.e(LOG_TAG + " No monitoring strategy available for Linux");
                }
            }
        } catch (Exception e) {
            logger.e(LOG_TAG + " Linux monitoring error", e);
        }
    }

    /**
     * Очищает ресурсы активной стратегии мониторинга.
     */
    @Override
    protected void cleanup() {
        // Clearing the field after stopping makes a repeated cleanup do nothing.
        if (activeStrategy != null) {
            activeStrategy.stop();
            activeStrategy = null;
        }
    }

    /**
     * Delegates to the shared detector, which strips a leading /dev/ and matches name prefixes:
     * /dev/ttyACM0 becomes ttyACM0 and matches ttyACM, while /dev/tty1 matches no listed prefix
     * and is rejected.
     */
    @Override
    protected boolean isSerialDevice(String deviceName) {
        return SerialDeviceDetector.isSerialDevice(deviceName);
    }

    /**
     * Интерфейс стратегии мониторинга устройств.
     */
    private interface DeviceMonitoringStrategy {
        /**
         * Implementations probe without starting: udev by touching the loaded library, inotify by
         * opening and closing a WatchService.
         */
        boolean isAvailable();

        /**
         * Blocks the calling thread for the whole monitoring session; runLinuxMonitoring depends
         * on that to keep its thread alive.
         */
        void start();

        /**
         * Called from stop on the caller's thread and also from start's own error path, so
         * implementations release only what is non-null and null it afterwards.
         */
        void stop();
    }

    /**
     * Стратегия мониторинга через udev (приоритетная для Linux).
     */
    private class UdevMonitoringStrategy implements DeviceMonitoringStrategy {
        private LinuxUdev udevLib;
        /**
         * Native handles owned by this strategy: the context and the netlink monitor created from
         * it, released by cleanupUdevResources, monitor first.
         */
        private LinuxUdev.udev udevContext;
        private LinuxUdev.udev_monitor udevMonitor;

        @Override
        public boolean isAvailable() {
            // Any reference to INSTANCE forces the interface's static initializer, which loads
            // libudev through JNA; a missing library surfaces here as UnsatisfiedLinkError.
            try {
                // Проверяем доступность библиотеки udev
                LinuxUdev.INSTANCE.toString();
                return true;
            } catch (UnsatisfiedLinkError e) {
                logger.e(LOG_TAG + " Udev library not available: " + e.getMessage());
                return false;
            }
        }

        @Override
        public void start() {
            // Order matters: the context must exist before enumeration, and ports already plugged
            // in at startup are reported before the loop begins so they are not missed;
            // runUdevMonitoringLoop then blocks until shutdown.
            try {
                initializeUdev();
                detectExistingDevices();
                runUdevMonitoringLoop();
            } catch (Exception e) {
                logger.e(LOG_TAG + " Failed to start udev monitoring", e);
                // Releases whatever initialization or the loop left allocated; a second call finds
                // the fields null and frees nothing.
                stop();
            }
        }

        @Override
        public void stop() {
            cleanupUdevResources();
        }

        /**
         * Инициализирует udev контекст и мониторинг.
         */
        private void initializeUdev() {
            try {
                udevLib = LinuxUdev.INSTANCE;
                // For every native constructor, both a null wrapper and a wrapper around a null
                // pointer are treated as failure.
                udevContext = udevLib.udev_new();

                if (udevContext == null || udevContext.getPointer() == null) {
                    throw new RuntimeException("Failed to create udev context");
                }

                // The source name selects events after udev has processed them rather than raw
                // kernel events.
                udevMonitor = udevLib.udev_monitor_new_from_netlink(udevContext, "udev");
                if (udevMonitor == null || udevMonitor.getPointer() == null) {
                    throw new RuntimeException("Failed to create udev monitor");
                }

                // A tty subsystem filter with a null devtype accepts every tty device type; serial
                // ports are narrowed later by devnode name.
                int result = udevLib.udev_monitor_filter_add_match_subsystem_devtype(
                        udevMonitor, "tty", null);
                // A negative return signals failure; zero or a positive value continues.
                if (result < 0) {
                    throw new RuntimeException("Failed to add udev filter, error: " + result);
                }

                // Receiving is enabled only after the filter is added, so the filter is in place
                // when events start arriving.
                result = udevLib.udev_monitor_enable_receiving(udevMonitor);
                if (result < 0) {
                    throw new RuntimeException("Failed to enable udev monitor, error: " + result);
                }

                logger.i(LOG_TAG + " Udev monitoring initialized successfully");

            } catch (Exception e) {
                // Frees any partial allocation, such as a context created before the monitor
                // failed, then rethrows so start's catch logs it and calls stop.
                cleanupUdevResources();
                throw e;
            }
        }

        /**
         * Сканирует уже подключенные устройства при запуске мониторинга.
         */
        private void detectExistingDevices() {
            // Declared outside the try so the finally block can unref it on every path out of the
            // method.
            LinuxUdev.udev_enumerate enumerate = null;

            try {
                enumerate = udevLib.udev_enumerate_new(udevContext);
                if (enumerate == null || enumerate.getPointer() == null) {
                    logger.e(LOG_TAG + " Failed to create udev enumerate");
                    return;
                }

                // Enumeration covers every tty in sysfs, including virtual consoles; processDevice
                // narrows it to serial names.
                udevLib.udev_enumerate_add_match_subsystem(enumerate, "tty");
                udevLib.udev_enumerate_scan_devices(enumerate);

                // Получаем список найденных устройств
                LinuxUdev.udev_list_entry entry = udevLib.udev_enumerate_get_list_entry(enumerate);

                // Walks the linked list until libudev returns no next entry. Each entry name is a
                // sysfs path, not a device node, so processDevice resolves it.
                while (entry != null && entry.getPointer() != null) {
                    String syspath = udevLib.udev_list_entry_get_name(entry);
                    if (syspath != null && !syspath.isEmpty()) {
                        processDevice(syspath, true);
                    }
                    entry = udevLib.udev_list_entry_get_next(entry);
                }

            } catch (Exception e) {
                logger.e(LOG_TAG + " Error detecting existing devices", e);
            } finally {
                if (enumerate != null) {
                    udevLib.udev_enumerate_unref(enumerate);
                }
            }
        }

        /**
         * Обрабатывает найденное устройство.
         *
         * @param syspath       путь к устройству в sysfs
         * @param isExisting    флаг, показывающий, что устройство уже существует
         */
        private void processDevice(String syspath, boolean isExisting) {
            // A temporary udev device is created per sysfs path only to read its devnode, and the
            // finally block unrefs it even when a check returns early.
            LinuxUdev.udev_device tempDevice = null;

            try {
                tempDevice = udevLib.udev_device_new_from_syspath(udevContext, syspath);
                if (tempDevice == null || tempDevice.getPointer() == null) return;

                String devnode = udevLib.udev_device_get_devnode(tempDevice);
                // Entries with no device node are skipped, since there is no path to report.
                if (devnode == null || devnode.isEmpty()) return;
                if (!isSerialDevice(devnode)) return;

                // isExisting only affects the log line; the notification is the same either way.
                if (isExisting) {
                    logger.i(LOG_TAG + " Existing device detected: " + devnode);
                }

                // Уведомляем о подключении существующего устройства
                notifyDeviceConnected(DeviceParameters.Connection.COM, devnode);

            } finally {
                if (tempDevice != null)
                    udevLib.udev_device_unref(tempDevice);
            }
        }

        /**
         * Запускает основной цикл мониторинга udev.
         */
        private void runUdevMonitoringLoop() {
            try {
                // The isRunning check at the top of each pass is how stop ends this loop; a null
                // result, meaning no pending event, sleeps POLL_TIMEOUT_MS instead of spinning.
                while (isRunning.get() && !Thread.currentThread().isInterrupted()) {
                    LinuxUdev.udev_device device = udevLib.udev_monitor_receive_device(udevMonitor);

                    if (device == null || device.getPointer() == null) {
                        try {
                            Thread.sleep(POLL_TIMEOUT_MS);
                        } catch (InterruptedException e) {
                            // Restoring the interrupt flag keeps the interruption visible after
                            // the loop exits.
                            Thread.currentThread().interrupt();
                            break;
                        }
                        continue;
                    }

                    // The received device is owned by this loop and is unreffed even if processing
                    // throws.
                    try {
                        processUdevEvent(device);
                    } finally {
                        udevLib.udev_device_unref(device);
                    }
                }
            } catch (Exception e) {
                // Errors raised after stop has cleared isRunning come from teardown and are not
                // logged.
                if (isRunning.get()) {
                    logger.e(LOG_TAG + " Error in udev monitoring loop", e);
                }
            }
        }

        /**
         * Обрабатывает событие udev.
         *
         * @param device устройство udev для обработки
         */
        private void processUdevEvent(LinuxUdev.udev_device device) {
            try {
                // Action, devnode and subsystem are read while the device is still referenced; the
                // caller unrefs it right after this returns.
                String action = udevLib.udev_device_get_action(device);
                String devnode = udevLib.udev_device_get_devnode(device);
                String subsystem = udevLib.udev_device_get_subsystem(device);

                // Оставляем только последовательные устройства
                if (devnode == null || devnode.isEmpty()) {
                    return;
                }
                if (!isSerialDevice(devnode)) {
                    return;
                }

                // add and bind count as connect, and remove and unbind as disconnect; any other
                // action, such as change, falls through with no notification.
                if ("add".equals(action) || "bind".equals(action)) {
                    // При подключении добавляем небольшую задержку
                    try {
                        // The sleep holds the monitor thread, so queued events wait
                        // DEVICE_INIT_DELAY_MS behind each connect, while disconnects are reported
                        // without delay.
                        Thread.sleep(DEVICE_INIT_DELAY_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // An interrupt during the delay drops this connect notification and leaves
                        // the flag set, so the loop exits on its next check.
                        return;
                    }

                    logger.i(LOG_TAG + " Device connected: " + devnode +
                            " (action: " + action + ", subsystem: " +
                            (subsystem != null ? subsystem : "unknown") + ")");
                    notifyDeviceConnected(DeviceParameters.Connection.COM, devnode);
                } else if ("remove".equals(action) || "unbind".equals(action)) {
                    logger.i(LOG_TAG + " Device disconnected: " + devnode);
                    notifyDeviceDisconnected(DeviceParameters.Connection.COM, devnode);
                }

            } catch (Exception e) {
                logger.e(LOG_TAG + " Error processing udev event", e);
            }
        }

        /**
         * Очищает ресурсы udev.
         */
        private void cleanupUdevResources() {
            try {
                // The monitor is released before the context it was created from; each field is
                // nulled so a repeated call does nothing.
                if (udevMonitor != null) {
                    udevLib.udev_monitor_unref(udevMonitor);
                    udevMonitor = null;
                }
                if (udevContext != null) {
                    udevLib.udev_unref(udevContext);
                    udevContext = null;
                }
                logger.d(LOG_TAG + " Udev resources cleaned up");
            } catch (Exception e) {
                logger.e(LOG_TAG + " Error cleaning up udev resources", e);
            }
        }
    }

    /**
     * Стратегия мониторинга через inotify (fallback).
     */
    private class InotifyMonitoringStrategy implements DeviceMonitoringStrategy {
        /**
         * Watch event contexts are names relative to this directory and are resolved back to full
         * paths against it.
         */
        private final Path devPath = Paths.get("/dev");
        /**
         * Both are created in initializeInotify and released in cleanupInotifyResources; the
         * scanner runs on its own thread alongside the monitor thread.
         */
        private WatchService watchService;
        private ScheduledExecutorService scannerExecutor;

        @Override
        public boolean isAvailable() {
            try {
                // Opening and at once closing a WatchService checks that the default file system
                // supports watching, without keeping one open.
                FileSystems.getDefault().newWatchService().close();
                return true;
            } catch (IOException | UnsupportedOperationException e) {
                logger.d(LOG_TAG + " Inotify not available: " + e.getMessage());
                return false;
            }
        }

        @Override
        public void start() {
            // The scanner is started before the loop begins; a failure in either is caught here
            // and undone by stop.
            try {
                initializeInotify();
                runInotifyMonitoringLoop();
            } catch (Exception e) {
                logger.e(LOG_TAG + " Failed to start inotify monitoring", e);
                stop();
            }
        }

        @Override
        public void stop() {
            cleanupInotifyResources();
        }

        /**
         * Инициализирует сервис слежения за изменениями файловой системы и начальное сканирование.
         *
         * @throws IOException ошибка при создании WatchService
         */
        private void initializeInotify() throws IOException {
            watchService = FileSystems.getDefault().newWatchService();

            // Only create and delete are registered; OVERFLOW can still be delivered and is
            // skipped in the loop.
            if (Files.exists(devPath)) {
                devPath.register(watchService,
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE);
            } else {
                throw new IOException("/dev directory does not exist");
            }

            // Запускаем периодическое сканирование существующих устройств
            scannerExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Device-Scanner");
                t.setDaemon(true);
                return t;
            });

            // An initial delay of zero runs the first scan right away, reporting ports present at
            // startup, then repeats every SCAN_PERIOD_SEC seconds. Runs never overlap, and an
            // exception escaping one run cancels all later runs.
            scannerExecutor.scheduleAtFixedRate(this::scanExistingDevices,
                    0, SCAN_PERIOD_SEC, TimeUnit.SECONDS);

            logger.i(LOG_TAG + " Inotify monitoring initialized");
        }

        /**
         * Периодически сканирует существующие устройства в системе.
         */
        private void scanExistingDevices() {
            // Lets runs already queued return at once after stop has cleared the flag.
            if (!isRunning.get()) {
                return;
            }

            try (DirectoryStream<Path> stream = Files.newDirectoryStream(devPath)) {
                for (Path file : stream) {
                    // The bare file name is matched, for example ttyUSB0 against ttyUSB; the full
                    // path is kept for the notification.
                    String fileName = file.getFileName().toString();
                    if (!isSerialDevice(fileName)) {
                        continue;
                    }

                    String devicePath = file.toString();
                    // Проверяем, что устройство существует и доступно для чтения
                    if (Files.exists(file) && Files.isReadable(file)) {
                        // Уведомляем о существующем устройстве
                        logger.d(LOG_TAG + " Scanner found device: " + devicePath);
                        // Each run reports every readable serial node again, so the same path
                        // reaches notifyDeviceConnected once per period while it stays plugged in.
                        notifyDeviceConnected(DeviceParameters.Connection.COM, devicePath);
                    }
                }
            } catch (IOException e) {
                logger.e(LOG_TAG + " Error scanning devices", e);
            }
        }

        /**
         * Запускает основной цикл мониторинга inotify.
         */
        private void runInotifyMonitoringLoop() {
            try {
                while (isRunning.get() && !Thread.currentThread().isInterrupted()) {
                    WatchKey key;
                    try {
                        // A timed poll wakes the loop at least every POLL_TIMEOUT_MS to recheck
                        // isRunning.
                        key = watchService.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (ClosedWatchServiceException e) {
                        logger.i(LOG_TAG + " Watch service closed");
                        break;
                    }

                    if (key == null) {
                        continue;
                    }

                    for (WatchEvent<?> event : key.pollEvents()) {
                        WatchEvent.Kind<?> kind = event.kind();

                        // OVERFLOW means events were lost and is skipped; the next scanner run
                        // reports ports still present, but lost deletions are not recovered.
                        if (kind == StandardWatchEventKinds.OVERFLOW) {
                            continue;
                        }

                        if (event.context() == null) {
                            continue;
                        }

                        Path filePath = (Path) event.context();
                        String fileName = filePath.toString();

                        if (!isSerialDevice(fileName)) {
                            continue;
                        }

                        // For example, context ttyACM0 resolves to /dev/ttyACM0, the same path
                        // form the scanner uses, so both sources report matching strings.
                        String fullPath = devPath.resolve(filePath).toString();

                        if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                            // Добавляем задержку перед проверкой устройства
                            try {
                                // The new node gets DEVICE_DETECT_DELAY_MS to settle before the
                                // readability check; if it is still unreadable, only a later
                                // scanner run reports it.
                                Thread.sleep(DEVICE_DETECT_DELAY_MS);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                // This break leaves only the loop over this key's events; the key
                                // is still reset, and the restored interrupt flag then stops the
                                // outer loop.
                                break;
                            }

                            // Проверяем, что устройство действительно существует
                            Path devicePath = Paths.get(fullPath);
                            if (Files.exists(devicePath) && Files.isReadable(devicePath)) {
                                logger.i(LOG_TAG + " Inotify device connected: " + fullPath);
                                notifyDeviceConnected(DeviceParameters.Connection.COM, fullPath);
                            }

                        } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                            // Deletions skip the readability check, since the node is already
                            // gone.
                            logger.i(LOG_TAG + " Inotify device disconnected: " + fullPath);
                            notifyDeviceDisconnected(DeviceParameters.Connection.COM, fullPath);
                        }
                    }

                    // reset re-arms the key for further events; false means /dev can no longer be
                    // watched, and the loop ends even though isRunning stays true.
                    if (!key.reset()) {
                        logger.i(LOG_TAG + " Watch key invalid, stopping inotify");
                        break;
                    }
                }
            } catch (Exception e) {
                if (isRunning.get()) {
                    logger.e(LOG_TAG + " Inotify monitoring error", e);
                }
            }
        }

        /**
         * Очищает ресурсы inotify.
         */
        private void cleanupInotifyResources() {
            try {
                if (scannerExecutor != null) {
                    // shutdownNow cancels the periodic task and interrupts a scan in progress; the
                    // two-second bound keeps stop from waiting indefinitely on a stuck scan.
                    scannerExecutor.shutdownNow();
                    try {
                        if (!scannerExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                            logger.i(LOG_TAG + " Scanner executor did not terminate");
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag for the stopping thread; the watch service
                        // is still closed below.
                        Thread.currentThread().interrupt();
                    }
                    scannerExecutor = null;
                }
                if (watchService != null) {
                    // The watch service is closed after the scanner has been shut down; any later
                    // poll on it throws ClosedWatchServiceException, which the loop treats as a
                    // normal exit.
                    watchService.close();
                    watchService = null;
                }
                logger.i(LOG_TAG + " Inotify resources cleaned up");
            } catch (Exception e) {
                logger.e(LOG_TAG + " Error cleaning up inotify resources", e);
            }
        }
    }
}
