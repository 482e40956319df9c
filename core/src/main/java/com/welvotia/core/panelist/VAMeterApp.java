package com.welvotia.core.panelist;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The meter app installed on a device, as sent with the device and read back from the server;
 * unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VAMeterApp extends VAPanelistAPIObject {

	private static final long serialVersionUID = 1L;

	@JsonProperty("name")
	private String name;

	@JsonProperty("version")
	private String version;

	/**
	 * There are setters only. Values read back from the server are filled through the field
	 * annotations and have no getter here.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
