/*
 * Checked base exception that can carry a detail message, a cause, or both, passed straight to
 * Exception.
 */
package com.miui.mipub.exception;

public class MipubException extends Exception {

    public MipubException() {
        super();
    }

    public MipubException(String detailMessage) {
        super(detailMessage);
    }

    public MipubException(Throwable throwable) {
        super(throwable);
    }

    public MipubException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
