/*
 * Holds an operating system's name and version, which Jackson writes and reads under the os_name
 * and os_version keys through the field annotations.
 */
package com.welvotia.core.panelist;

import org.codehaus.jackson.annotate.JsonProperty;

public class VAOperatingSystem extends VAPanelistAPIObject {

	private static final long serialVersionUID = 1L;

	@JsonProperty("os_name")
	private String osName;
	
	@JsonProperty("os_version")
	private String osVersion;

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
}
