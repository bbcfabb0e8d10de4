/*
 * Holds one device record as five immutable strings: vendor id, product id, model, mode and
 * description. Equality and hashing use all five fields null-safely, so two records match only
 * when every field matches, and toString prints each field quoted.
 */
package ru.galtatra.communication.android.vidpid;

import java.util.Objects;

public class DeviceInfo {
	/**
	 * Kept as text; DeviceStorage parses vid and pid as hexadecimal, so its lookups need hex
	 * digits here.
	 */
	private final String vid;
	private final String pid;
	private final String model;
	private final String mode;
	private final String description;

	public DeviceInfo(String vid, String pid, String model, String mode, String description) {
		this.vid = vid;
		this.pid = pid;
		this.model = model;
		this.mode = mode;
		this.description = description;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		final DeviceInfo that = (DeviceInfo) o;
		// Objects.equals counts two nulls as equal, so records missing the same fields still
		// compare equal.
		return Objects.equals(this.vid, that.vid)
				&& Objects.equals(this.pid, that.pid)
				&& Objects.equals(this.model, that.model)
				&& Objects.equals(this.mode, that.mode)
				&& Objects.equals(this.description, that.description);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.vid, this.pid, this.model, this.mode, this.description);
	}

	@Override
	public String toString() {
		return "DeviceInfo{" +
				"vid='" + this.vid + '\'' +
				", pid='" + this.pid + '\'' +
				", model='" + this.model + '\'' +
				", mode='" + this.mode + '\'' +
				", description='" + this.description + '\'' +
				'}';
	}

	public String getDescription() {
		return this.description;
	}

	public String getMode() {
		return this.mode;
	}

	public String getModel() {
		return this.model;
	}

	public String getPid() {
		return this.pid;
	}

	public String getVid() {
		return this.vid;
	}
}
