/*
 * Base class for device monitors that holds a shared listener list, a running flag and one daemon
 * thread for notifications. Subclasses run their own monitor thread and call notifyDeviceConnected
 * or notifyDeviceDisconnected, which queue listener callbacks on the notification executor so they
 * run off the monitor thread, in submission order. Shutdown should call stopMonitorThread before
 * shutdownNotificationExecutor, since a shut-down executor rejects new submissions.
 */
package ru.galtatra.communication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.parameters.DeviceParameters;
import ru.galtatra.util.logging.Log;

public abstract class BaseDeviceMonitor implements DeviceMonitor {
  protected static final String LOG_TAG = BaseDeviceMonitor.class.getSimpleName();
  protected static final Log logger = Log.getInstance();
  protected static final int SCAN_PERIOD_SEC = 5;
  protected static final int DEVICE_INIT_DELAY_MS = 300;
  protected static final int DEVICE_DETECT_DELAY_MS = 1000;
  /**
   * Upper bound in milliseconds that stopMonitorThread waits in join after interrupting the
   * monitor thread.
   */
  protected static final int THREAD_TERMINATION_TIMEOUT_MS = 5000;
  protected static final int POLL_TIMEOUT_MS = 1000;
  
  /**
   * Copy-on-write lets the notification thread iterate while other threads add or remove
   * listeners; each loop walks a snapshot and never throws ConcurrentModificationException.
   */
  protected final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<>();
  protected final AtomicBoolean isRunning = new AtomicBoolean(false);
  /**
   * With a single worker, callbacks run one at a time in the order they were queued; the daemon
   * flag keeps this thread from holding the JVM open.
   */
  protected final ExecutorService notificationExecutor = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "Device-Notification-Thread");
    t.setDaemon(true);
    return t;
  });
  
  /**
   * Created by subclasses; stopMonitorThread interrupts it and resets it to null.
   */
  protected Thread monitorThread;
  
  @Override
  public boolean isRunning() {
    return isRunning.get();
  }
  
  @Override
  public void addListener(DeviceEventListener listener) {
    if (listener != null) {
      listeners.add(listener);
      logger.d(LOG_TAG + " Listener added, total listeners: " + listeners.size());
    }
  }
  
  @Override
  public void removeListener(DeviceEventListener listener) {
    if (listener != null) {
      listeners.remove(listener);
      logger.d(LOG_TAG + " Listener removed, total listeners: " + listeners.size());
    }
  }
  
  /**
   * Notifies all listeners about device connection.
   * Notifications are sent asynchronously.
   */
  protected void notifyDeviceConnected(DeviceParameters.Connection connection, String portName) {
    // With no listeners, no task is queued at all.
    if (listeners.isEmpty()) {
      return;
    }
    
    // The listener list is read when the task runs, so a listener added after submission but
    // before execution still receives this event.
    notificationExecutor.submit(() -> {
      for (DeviceEventListener listener : listeners) {
        try {
          listener.onDeviceConnected(connection, portName);
        } catch (Exception e) {
          logger.e(LOG_TAG + " Error in onDeviceConnected listener: " +
              listener.getClass().getSimpleName(), e);
        }
      }
    });
  }
  
  /**
   * Notifies all listeners about device disconnection.
   * Notifications are sent asynchronously.
   */
  protected void notifyDeviceDisconnected(DeviceParameters.Connection connection, String portName) {
    if (listeners.isEmpty()) {
      return;
    }
    
    notificationExecutor.submit(() -> {
      for (DeviceEventListener listener : listeners) {
        try {
          listener.onDeviceDisconnected(connection, portName);
        } catch (Exception e) {
          logger.e(LOG_TAG + " Error in onDeviceDisconnected listener: " +
              listener.getClass().getSimpleName(), e);
        }
      }
    });
  }
  
  /**
   * Stops the monitoring thread safely.
   */
  protected void stopMonitorThread() {
    if (monitorThread != null && monitorThread.isAlive()) {
      // Stopping relies on the monitor loop reacting to interruption; if it does not, join gives
      // up after the timeout.
      monitorThread.interrupt();
      try {
        // Wait for thread to terminate with timeout
        monitorThread.join(THREAD_TERMINATION_TIMEOUT_MS);
        if (monitorThread.isAlive()) {
          logger.w(LOG_TAG + " Monitor thread did not terminate within timeout");
        }
      } catch (InterruptedException e) {
        // Restore the interrupt flag that join cleared so callers can still see it.
        Thread.currentThread().interrupt();
        logger.e(LOG_TAG + " Interrupted while waiting for monitor thread", e);
      } finally {
        // Cleared even on timeout, so later calls see no thread to stop.
        monitorThread = null;
      }
    }
  }
  
  /**
   * Shuts down the notification executor service.
   */
  protected void shutdownNotificationExecutor() {
    notificationExecutor.shutdown();
    try {
      // Queued notifications get up to 2 seconds to finish; shutdownNow then interrupts the
      // running callback and discards the rest.
      if (!notificationExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
        notificationExecutor.shutdownNow();
      }
    } catch (InterruptedException e) {
      notificationExecutor.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }
  
  /**
   * Template method for cleanup operations.
   * Subclasses should implement to remove their specific listeners and resources.
   */
  protected abstract void cleanup();
  
  /**
   * Checks if a port name represents a serial device.
   * OS-specific implementations should override this method.
   *
   * @param portName The port name to check
   * @return true if this is a serial device
   */
  protected abstract boolean isSerialDevice(String portName);
}
