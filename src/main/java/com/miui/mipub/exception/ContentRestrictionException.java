/*
 * Unchecked base exception for content restrictions, created with or without a detail message.
 */
package com.miui.mipub.exception;

public class ContentRestrictionException extends RuntimeException {
    private static final long serialVersionUID = 516136015813043499L;

    public ContentRestrictionException() {
        super();
    }

    public ContentRestrictionException(String detailMessage) {
        super(detailMessage);
    }
}
