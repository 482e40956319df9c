/*
 * Device manufacturer and model, set by callers and written to JSON under the keys manufacturer
 * and model. The class has no getters.
 */
package com.welvotia.core.panelist;

import org.codehaus.jackson.annotate.JsonProperty;

public class VADevice extends VAPanelistAPIObject {

	private static final long serialVersionUID = 1L;

	@JsonProperty("manufacturer")
	private String manufacturer;

	@JsonProperty("model")
	private String model;

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
