package com.welvotia.core.android;

/**
 * A failure whose cause has already been logged where it happened.
 */
public class UnknownException extends Exception {

    /**
     * Only the default constructor exists, so an instance carries no message and no cause.
     */
    private static final long serialVersionUID = 1L;
}
