package com.welvotia.core.panelist;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Write-side only, like VAOperatingSystem: the carrier, operating system and device are set by
 * callers and read through the JSON annotations.
 */
public class VADeviceProperties extends VAPanelistAPIObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Each part is nested as its own JSON object under the key named here.
	 */
	@JsonProperty("home_carrier")
	private VAHomeCarrier homeCarrier;

	@JsonProperty("operating_system")
	private VAOperatingSystem operatingSystem;

	@JsonProperty("device")
	private VADevice device;

	/**
	 * The setters keep the caller's objects, not copies, so later changes to those objects show up
	 * when this one is serialized.
	 */
	public void setHomeCarrier(VAHomeCarrier homeCarrier) {
		this.homeCarrier = homeCarrier;
	}

	public void setOperatingSystem(VAOperatingSystem operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public void setDevice(VADevice device) {
		this.device = device;
	}
}
