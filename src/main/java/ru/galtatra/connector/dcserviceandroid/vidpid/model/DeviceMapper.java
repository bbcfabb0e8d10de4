/*
 * Converts a list of Device into a list of DeviceInfo field by field, keeping the order with one
 * output per input.
 */
package ru.galtatra.connector.dcserviceandroid.vidpid.model;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.galtatra.communication.android.vidpid.DeviceInfo;

public class DeviceMapper {
    private DeviceMapper(){}

    public static List<DeviceInfo> mapToDeviceInfo(List<Device> devices) {
        // A null list yields an empty, immutable list rather than null.
        if (devices == null) {
            return Collections.emptyList();
        }
        return devices.stream()
                .map(DeviceMapper::convertToDeviceInfo)
                .collect(Collectors.toList());
    }

    /**
     * A null element in the list throws NullPointerException here, which aborts the whole mapping.
     */
    private static DeviceInfo convertToDeviceInfo(Device device) {
        return new DeviceInfo(
                device.getVid(),
                device.getPid(),
                device.getModel(),
                device.getMode(),
                device.getDescription()
        );
    }
}
