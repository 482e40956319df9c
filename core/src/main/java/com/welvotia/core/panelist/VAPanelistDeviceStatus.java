/*
 * Holds one device entry from a panelist status reply, skipping unknown keys. Only deviceId and
 * status have getters; the other mapped keys are stored but have no accessor here.
 */
package com.welvotia.core.panelist;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VAPanelistDeviceStatus extends VAPanelistAPIObject {
	
	@JsonProperty("status")
    private String status;
    
    @JsonProperty("current_device")
    private Boolean currentDevice;
    
    @JsonProperty("dl_link")
    private String dlLink;
    
    @JsonProperty("os_family")
    private String osFamily;
    
    @JsonProperty("brand")
    private String brand;
    
    @JsonProperty("sub_type")
    private String subType;
    
    @JsonProperty("carrier")
    private String carrier;
    
    @JsonProperty("model")
    private String model;
    
    @JsonProperty("type")
    private String type;
	
    /**
     * Integer, so an entry without device_id gives null from getDeviceId rather than 0.
     */
    @JsonProperty("device_id")
    private Integer deviceId;

	public Integer getDeviceId() {
		return deviceId;
	}

	public String getStatus() {
		return status;
	}
    
    
}
