/*
 * Checked exception under MipubException, thrown with or without a detail message about a header
 * value.
 */
package com.miui.mipub.exception;

public class InvalidHeaderValueException extends MipubException {
    private static final long serialVersionUID = -2053384496042052262L;

    public InvalidHeaderValueException() {
        super();
    }

    public InvalidHeaderValueException(String detailMessage) {
        super(detailMessage);
    }
}
