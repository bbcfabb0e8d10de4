/*
 * Immutable value that describes one device entry by VID, PID, model, mode and description, and
 * that DeviceMapper converts to DeviceInfo.
 */
package ru.galtatra.connector.dcserviceandroid.vidpid.model;

import java.util.Objects;

public class Device {
    private final String vid;
    private final String pid;
    private final String model;
    private final String mode;
    private final String description;

    public Device(String vid, String pid, String model, String mode, String description) {
        this.vid = vid;
        this.pid = pid;
        this.model = model;
        this.mode = mode;
        this.description = description;
    }

    /**
     * Equal only for the exact same class with all five fields matching; nulls count as equal to
     * each other, and a subclass instance never equals a Device.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Device device = (Device) o;
        return Objects.equals(vid, device.vid) &&
                Objects.equals(pid, device.pid) &&
                Objects.equals(model, device.model) &&
                Objects.equals(mode, device.mode) &&
                Objects.equals(description, device.description);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields, so equal devices always hash alike and work as set members
        // or map keys.
        return Objects.hash(vid, pid, model, mode, description);
    }

    public String getDescription() {
        return description;
    }

    public String getMode() {
        return mode;
    }

    public String getModel() {
        return model;
    }

    public String getPid() {
        return pid;
    }

    public String getVid() {
        return vid;
    }
}
