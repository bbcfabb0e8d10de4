/*
 * Daemon thread that watches the config file's folder for create and modify events. After a
 * matching event it pauses briefly, logs, calls ServiceMain.restart once and ends. stopThread sets
 * the stop flag and, from another thread, closes the watch service to wake the loop; errors that
 * follow a stop are not logged.
 */
package ru.galtatra.threads;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;

import ru.galtatra.service.ServiceMain;
import ru.galtatra.util.logging.Log;

/**
 * Следит за файлом настроек и перезапускает сервис, когда файл изменился
 */
public class FileWatcher extends Thread {

    /** Пауза, за которую собираются события одной записи файла, мсек */
    private static final long SETTLE_TIME = 500;

    private static final Log logger = Log.getInstance();

    private final File file;

    private volatile boolean stopped;

    private volatile WatchService watchService;

    public FileWatcher(File file) {
        super("config-watcher");
        // Made absolute so that getParentFile is not null for a bare name such as "connector.xml".
        this.file = file.getAbsoluteFile();
        setDaemon(true);
    }

    @Override
    public void run() {
        // The folder is registered because a WatchService watches directories, not single files.
        Path folder = file.getParentFile().toPath();
        try (WatchService service = FileSystems.getDefault().newWatchService()) {
            watchService = service;
            folder.register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
            while (!stopped) {
                // The one-second timeout makes the loop recheck stopped at least once a second
                // even when no events arrive.
                WatchKey key = service.poll(1, TimeUnit.SECONDS);
                if (key == null) {
                    continue;
                }
                boolean changed = false;
                for (WatchEvent<?> event : key.pollEvents()) {
                    // The event context is the name relative to the watched folder, so events for
                    // other files in the folder are ignored.
                    changed |= file.getName().equals(String.valueOf(event.context()));
                }
                // Without reset the key delivers no further events and the folder stops being
                // watched.
                key.reset();
                if (changed && !stopped) {
                    Thread.sleep(SETTLE_TIME);
                    // Drains events queued during the pause without acting on them.
                    WatchKey more = service.poll();
                    if (more != null) {
                        more.pollEvents();
                        more.reset();
                    }
                    logger.i("Config file changed: " + file);
                    // Set before restart so the loop exits and this watcher reacts at most once.
                    stopped = true;
                    ServiceMain.restart(null);
                }
            }
        } catch (IOException | ClosedWatchServiceException e) {
            // Closing the service from stopThread makes poll throw ClosedWatchServiceException;
            // the flag keeps that expected case out of the error log.
            if (!stopped) {
                logger.e("FileWatcher " + file, e);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void stopThread() {
        stopped = true;
        WatchService service = watchService;
        // On the watcher's own thread the service is not closed here; the loop sees stopped and
        // try-with-resources closes it as run returns.
        if (service != null && Thread.currentThread() != this) {
            try {
                service.close();
            } catch (IOException e) {
                logger.e("FileWatcher close", e);
            }
        }
    }
}
