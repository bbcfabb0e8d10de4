/*
 * Keeps a single shared list of DeviceInfo records, reached through getInstance, and answers
 * lookups by numeric vendor and product id. Records are appended in order without deduplication.
 * Each lookup parses the stored vid and pid strings as hexadecimal on every call, so a null or
 * non-hex value makes it throw NumberFormatException.
 */
package ru.galtatra.communication.android.vidpid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStorage {
	private static final DeviceStorage INSTANCE = new DeviceStorage();

	/**
	 * Copy-on-write lets lookups iterate a snapshot while other threads add or clear records.
	 */
	private final List<DeviceInfo> devices = new CopyOnWriteArrayList<>();

	private DeviceStorage() {}

	public void saveAll(final List<DeviceInfo> devices) {
		if (devices == null || devices.isEmpty()) {
			return;
		}
		this.devices.addAll(devices);
	}

	public void save(final DeviceInfo device) {
		if (device == null) {
			return;
		}
		this.devices.add(device);
	}

	public List<DeviceInfo> getAll() {
		// Returns a copy, so callers may change it without touching the stored list.
		return new ArrayList<>(this.devices);
	}

	public void clear() {
		this.devices.clear();
	}

	public int size() {
		return this.devices.size();
	}

	public Map<Integer, Set<Integer>> getVidPidMapping() {
		Map<Integer, Set<Integer>> mapping = new HashMap<>();

		for (DeviceInfo device : this.devices) {
			final int vid = Integer.parseInt(device.getVid(), 16);
			final int pid = Integer.parseInt(device.getPid(), 16);

			// Example: records 11CA/0217 twice and 11CA/0218 give {4554=[535, 536]}, because the
			// set drops the repeated pid.
			mapping.computeIfAbsent(vid, k -> new HashSet<>())
					.add(pid);
		}

		return mapping;
	}

	public List<DeviceInfo> getDevicesByVid(final int vid) {
		List<DeviceInfo> result = new ArrayList<>();

		for (DeviceInfo device : this.devices) {
			if (Integer.parseInt(device.getVid(), 16) == vid) {
				result.add(device);
			}
		}

		return result;
	}

	/**
	 * Returns an empty set when no record has this vendor id.
	 */
	public Set<Integer> getPidsForVid(final int vid) {
		Set<Integer> pids = new HashSet<>();

		for (DeviceInfo device : this.devices) {
			if (Integer.parseInt(device.getVid(), 16) == vid) {
				pids.add(Integer.parseInt(device.getPid(), 16));
			}
		}

		return pids;
	}

	/**
	 * Returns the first match in insertion order, or null when there is none.
	 */
	public DeviceInfo getDeviceByVidAndPid(final int vid, final int pid) {
		for (DeviceInfo device : this.devices) {
			if (Integer.parseInt(device.getVid(), 16) == vid && Integer.parseInt(device.getPid(), 16) == pid) {
				return device;
			}
		}

		return null;
	}

	public static DeviceStorage getInstance() {
		return INSTANCE;
	}
}
