package ru.galtatra.communication;

import ru.galtatra.parameters.DeviceParameters;

/**
 * Listener interface for device connection events.
 * Implementations should handle device connection and disconnection notifications.
 */
public interface DeviceEventListener {
    /**
     * Called when a device is connected.
     *
     * @param connection The connection parameters of the connected device.
     * @param comPort The COM port name where the device was detected.
     */
    void onDeviceConnected(DeviceParameters.Connection connection, String comPort);

    /**
     * Called when a device is disconnected.
     *
     * @param connection The connection parameters of the disconnected device.
     * @param comPort The COM port name where the device was detected.
     */
    void onDeviceDisconnected(DeviceParameters.Connection connection, String comPort);
}
