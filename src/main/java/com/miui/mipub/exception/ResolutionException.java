/*
 * Final unchecked content restriction about resolution, with or without a detail message passed to
 * the parent.
 */
package com.miui.mipub.exception;

public final class ResolutionException extends ContentRestrictionException {
    private static final long serialVersionUID = 5509925632215500520L;

    public ResolutionException() {
        super();
    }

    public ResolutionException(String message) {
        super(message);
    }
}
