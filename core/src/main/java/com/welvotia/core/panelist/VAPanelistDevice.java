/*
 * Describes one device of a panelist as a JSON object, both as an entry in VAPanelist's device
 * list (filled through setters) and when reading server values back (device id, meter app, portal
 * URL). Unknown keys in a reply are skipped instead of failing the read.
 */
package com.welvotia.core.panelist;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VAPanelistDevice extends VAPanelistAPIObject{

	private static final long serialVersionUID = 1L;

	@JsonProperty("unique_device_id")
	private String uniqueDeviceId;
	
	@JsonProperty("telephone_number")
	private String telephoneNumber;
	
	/**
	 * Because this is a primitive, a missing or unset panelist_id is 0, not null.
	 */
	@JsonProperty("panelist_id")
	private int panelistId;
	
	/**
	 * The wrapper Booleans let meter_required and meter_installed stay unset (null), which is
	 * distinct from false.
	 */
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
	 * This is a single nested object, whereas VAPanelistSearchedDevice maps the same properties
	 * key to a list.
	 */
	@JsonProperty("properties")
	private VADeviceProperties properties;
	
	/**
	 * Integer rather than int, so getDeviceId returns null when the JSON has no device_id.
	 */
	@JsonProperty("device_id")
	private Integer deviceId;
	
	@JsonProperty("advertisement_id")
	private String advertisementId;
	
	/**
	 * Both start times are kept as plain strings, and no date parsing or time zone handling
	 * happens here.
	 */
	@JsonProperty("effective_start_utc")
	private String effectiveStartUtc;
	
	@JsonProperty("effective_start_local")
	private String effectiveStartLocal;
	
	@JsonProperty("platform_id")
	private String platformId;

	public void setUniqueDeviceId(String uniqueDeviceId) {
		this.uniqueDeviceId = uniqueDeviceId;
	}

	public int getPanelistId() {
		return panelistId;
	}

	public void setPanelistId(int panelistId) {
		this.panelistId = panelistId;
	}
	

	public void setMeterRequired(Boolean isMeterRequired) {
		this.meterRequired = isMeterRequired;
	}
	

	public void setMeterInstalled(Boolean meterInstalled) {
		this.meterInstalled = meterInstalled;
	}
	
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setProperties(VADeviceProperties deviceProperties) {
		this.properties = deviceProperties;
	}

	public Integer getDeviceId() {
		return deviceId;
	}

	public VAMeterApp getMeterApp() {
		return meterApp;
	}

	public void setMeterApp(VAMeterApp meterApp) {
		this.meterApp = meterApp;
	}

	public void setAdvertisementId(String advertisementId) {
		this.advertisementId = advertisementId;
	}

	public void setEffectiveStartUtc(String effectiveStartUtc) {
		this.effectiveStartUtc = effectiveStartUtc;
	}

	public void setEffectiveStartLocal(String effectiveStartLocal) {
		this.effectiveStartLocal = effectiveStartLocal;
	}

	public String getPanelistPortalUrl() {
		return panelistPortalUrl;
	}
	
	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}
}
