package ru.galtatra.communication;

/**
 * Interface for monitoring device connections/disconnections on the system.
 * Implementations should detect COM port devices and notify listeners about connection events.
 */
public interface DeviceMonitor {
  /**
   * Starts monitoring for device connections/disconnections.
   */
  void start();

  /**
   * Stops monitoring for device connections/disconnections.
   */
  void stop();

  /**
   * Checks if monitoring is currently active.
   *
   * @return true if monitoring is running, false otherwise
   */
  boolean isRunning();

  /**
   * Adds a listener to receive device connection/disconnection events.
   *
   * @param listener The listener to add. If null, this method does nothing.
   */
  void addListener(DeviceEventListener listener);

  /**
   * Removes a previously added listener.
   *
   * @param listener The listener to remove.
   */
  void removeListener(DeviceEventListener listener);
}
