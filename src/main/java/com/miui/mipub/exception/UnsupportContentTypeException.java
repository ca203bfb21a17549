/*
 * Final unchecked content restriction about an unsupported content type, optionally holding a
 * detail message for callers.
 */
package com.miui.mipub.exception;

public final class UnsupportContentTypeException extends ContentRestrictionException {
    private static final long serialVersionUID = 2684128059358484321L;

    public UnsupportContentTypeException() {
        super();
    }

    public UnsupportContentTypeException(String message) {
        super(message);
    }
}
