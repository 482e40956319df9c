/*
 * Groups the nested carrier, device and operating system objects plus a model name for one entry
 * of a searched device's properties list. Only the model name has a getter.
 */
package com.welvotia.core.panelist;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VASearchedDeviceProperties extends VAPanelistAPIObject{
	private static final long serialVersionUID = 1L;

	@JsonProperty("home_carrier")
	private VAHomeCarrier homeCarrier;
	
	@JsonProperty("device")
	private VADevice device;
	
	@JsonProperty("model_name")
	private String modelName;
	
	@JsonProperty("operating_system")
	private VAOperatingSystem operatingSystem;

	public String getModelName() {
		return modelName;
	}
	
	
}
