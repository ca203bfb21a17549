/*
 * Final unchecked content restriction about message size, carrying an optional detail message to
 * the parent.
 */
package com.miui.mipub.exception;

public final class ExceedMessageSizeException extends ContentRestrictionException {
    private static final long serialVersionUID = 6647713416796190850L;

    public ExceedMessageSizeException() {
        super();
    }

    public ExceedMessageSizeException(String message) {
        super(message);
    }
}
