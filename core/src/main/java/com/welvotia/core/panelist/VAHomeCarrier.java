package com.welvotia.core.panelist;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The SIM's home network: mobile country code and mobile network code, kept as the strings they
 * were cut from.
 */
public class VAHomeCarrier extends VAPanelistAPIObject {

	private static final long serialVersionUID = 1L;

	/**
	 * These are strings rather than numbers, so leading zeros in a code are kept.
	 */
	@JsonProperty("mcc")
	private String mcc;

	@JsonProperty("mnc")
	private String mnc;

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}
}
