package com.welvotia.core.android.exceptions;

/**
 * A permission the work needs has not been granted; the message is the permission's name.
 */
public class PermissionDeniedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The permission name is the whole message, so callers read it back with getMessage.
     */
    public PermissionDeniedException(String permission) {
        super(permission);
    }
}
