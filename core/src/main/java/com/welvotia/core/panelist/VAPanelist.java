/*
 * Carries a panelist's login details, profile fields and device list as one JSON object. Callers
 * fill it only through setters, and Jackson works on the annotated private fields directly, so it
 * needs no getters to produce the JSON.
 */
package com.welvotia.core.panelist;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents a panelist to be registered, together with the panelist's devices.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VAPanelist extends VAPanelistAPIObject{

	/* Login Information */
	@JsonProperty("username")
	private String username;
	
	@JsonProperty("password")
	private String password;
	
	@JsonProperty("confirm_password")
	private String confirmPassword;
	
	/* Panelist Information */
	@JsonProperty("pid")
	private int pid;
	
	@JsonProperty("preferred_language")
	private String preferredLanguage;
	
	@JsonProperty("country")
	private String country;
	
	@JsonProperty("partner_panelist_id")
	private String partnerPanelistId;
	
	/**
	 * Each device is written as a nested object using the VAPanelistDevice mappings. The same list
	 * reference is kept, so later changes to that list show up in the output.
	 */
	@JsonProperty("panelist_devices")
	private List<VAPanelistDevice> panelistDevices;
	
	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}

	/**
	 * Because pid is a primitive, a panelist whose setPid is never called still carries 0 under
	 * pid.
	 */
	public void setPid(int pid) {
		this.pid = pid;
	}

	public void setPreferredLanguage(String preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setPanelistDevices(List<VAPanelistDevice> devices) {
		this.panelistDevices = devices;
	}

	public void setPartnerPanelistId(String partnerPanelistId) {
		this.partnerPanelistId =  partnerPanelistId;
		
	}
}
