// Stand-in for the vendor account SDK's request exception.
package com.xiaomi.accountsdk.request;

public class AccessDeniedException extends Exception {
    public AccessDeniedException(int status, String message) {
        super(status + " " + message);
    }
}
