/*
 * Holds a panelist's status reply: whether the panelist is active, plus the status of each device,
 * both exposed through getters.
 */
package com.welvotia.core.panelist;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VAPanelistStatus extends VAPanelistAPIObject{
	
	/**
	 * Because this is a primitive, a reply without active reads as false.
	 */
	@JsonProperty("active")
	private boolean active;
	
	@JsonProperty("panelist_id")
	private String panelistId;
	
	@JsonProperty("devices")
	private List<VAPanelistDeviceStatus> devices;
	
	@JsonProperty("created_timestamp")
	private String createdTimestamp;

	public boolean isActive() {
		return active;
	}

	public List<VAPanelistDeviceStatus> getDevices() {
		return devices;
	}
}
