// Stand-in for the vendor file-storage SDK's credential: the service token.
package com.xiaomi.infra.galaxy.fds.android.auth;

public class SSOCredential {

    public final String serviceToken;

    public SSOCredential(String serviceToken) {
        this.serviceToken = serviceToken;
    }
}
