package ru.galtatra.communication;

import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Factory class for creating platform-specific device monitor instances.
 * Automatically selects the appropriate implementation based on the operating system.
 */
public class DeviceMonitorFactory {
  private static final String LOG_TAG = DeviceMonitorFactory.class.getSimpleName();
  private static final Log logger = Log.getInstance();
  
  // Private constructor to prevent instantiation
  private DeviceMonitorFactory() {
  }
  
  /**
   * Creates a device monitor instance appropriate for the current operating system.
   *
   * @return A platform-specific implementation of DeviceMonitor
   */
  public static DeviceMonitor create() {
    Utils.OSType os = Utils.getOSType();
    
    // Only Windows and Linux are supported. Any other OS throws UnsupportedOperationException
    // instead of returning null, so callers must handle it. Each call builds a new monitor.
    switch (os) {
      case WINDOWS:
        logger.i(LOG_TAG + " Creating Windows device monitor");
        return new WindowsDeviceMonitor();
        
      case LINUX:
        logger.i(LOG_TAG + " Creating Linux device monitor");
        return new LinuxDeviceMonitor();
        
      default:
        String message = "OS not supported for device monitoring: " + os;
        logger.e(LOG_TAG + " " + message);
        throw new UnsupportedOperationException(message);
    }
  }
}
