package com.welvotia.core.android;

/**
 * The device's stored identity does not match what it was: the id was changed or its file
 * tampered with.
 */
public class SuspiciousPanelistException extends Exception {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID = 1L;

    public SuspiciousPanelistException(String message) {
        super(message);
    }
}
