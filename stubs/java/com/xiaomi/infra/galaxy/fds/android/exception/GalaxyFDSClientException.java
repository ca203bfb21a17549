// Stand-in for the vendor file-storage SDK's error.
package com.xiaomi.infra.galaxy.fds.android.exception;

public class GalaxyFDSClientException extends Exception {
    public GalaxyFDSClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
