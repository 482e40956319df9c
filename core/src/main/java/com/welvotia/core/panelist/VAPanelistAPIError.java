/*
 * Holds an error reply from the panelist API, mapped from four JSON keys. The error and
 * error_description values have no accessors and can only be seen through toString.
 */
package com.welvotia.core.panelist;

import org.codehaus.jackson.annotate.JsonProperty;

public class VAPanelistAPIError extends VAPanelistAPIObject{
	
	private static final long serialVersionUID = 1L;

	/**
	 * Because this is a primitive int, a reply that lacks error_code leaves it at 0.
	 */
	@JsonProperty("error_code")
	private int errorCode;
	
	@JsonProperty("error")
	private String error;
	
	@JsonProperty("error_message")
	private String errorMessage;
	
	@JsonProperty("error_description")
	private String description;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "VAPanelistAPIError [errorCode=" + errorCode + ", error=" + error + ", errorMessage=" + errorMessage
				+ ", description=" + description + "]";
	}
}
