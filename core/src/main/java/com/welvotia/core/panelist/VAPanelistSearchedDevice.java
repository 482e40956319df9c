/*
 * Maps one device returned by a device search. Most keys mirror VAPanelistDevice, but properties
 * arrives as a list and partner_panelist_id is also carried. Only the unique device id, the
 * properties list and the advertisement id have getters, and unknown keys are ignored.
 */
package com.welvotia.core.panelist;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VAPanelistSearchedDevice extends VAPanelistAPIObject{
	
	private static final long serialVersionUID = 1L;
	
	@JsonProperty("unique_device_id")
	private String uniqueDeviceId;
	
	@JsonProperty("telephone_number")
	private String telephoneNumber;
	
	/**
	 * Because this is a primitive int, a missing panelist_id reads as 0.
	 */
	@JsonProperty("panelist_id")
	private int panelistId;
	
	@JsonProperty("meter_required")
	private Boolean meterRequired;
	
	@JsonProperty("meter_installed")
	private Boolean meterInstalled;
	
	@JsonProperty("panelist_portal_url")
	private String panelistPortalUrl;
	
	@JsonProperty("device_type")
	private String deviceType;
	
	@JsonProperty("meter")
	private VAMeterApp meterApp;
	
	@JsonProperty("device_brand")
	private String deviceBrand;
	
	/**
	 * A list of property sets. getProperties returns the list itself, or null when the reply omits
	 * the key.
	 */
	@JsonProperty("properties")
	private List<VASearchedDeviceProperties> properties;
	
	@JsonProperty("device_id")
	private Integer deviceId;
	
	@JsonProperty("partner_panelist_id")
	private String partnerPanelistId;
	
	@JsonProperty("advertisement_id")
	private String advertisementId;
	
	@JsonProperty("effective_start_local")
	private String effectiveStartLocal;
	
	@JsonProperty("effective_start_utc")
	private String effectiveStartUtc;
	
	public String getUniqueDeviceId() {
		return uniqueDeviceId;
	}

	public List<VASearchedDeviceProperties> getProperties() {
		return properties;
	}

	public String getAdvertisementId() {
		return advertisementId;
	}
}
