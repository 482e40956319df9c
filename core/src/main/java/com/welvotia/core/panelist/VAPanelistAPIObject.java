package com.welvotia.core.panelist;

import java.io.Serializable;

/**
 * Base of every object sent to or read from the panelist API; each is Serializable so it can be
 * kept or passed along whole.
 */
public abstract class VAPanelistAPIObject implements Serializable {

	/**
	 * Each subclass declares its own serialVersionUID; this one covers only the base class.
	 */
	private static final long serialVersionUID = 1L;
}
