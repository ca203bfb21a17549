// Stand-in for the vendor file-storage SDK's client settings.
package com.xiaomi.infra.galaxy.fds.android;

import com.xiaomi.infra.galaxy.fds.android.auth.SSOCredential;

public class FDSClientConfiguration {

    SSOCredential credential;
    String baseUri;
    int partSize = 100 * 1024;
    int maxRetryTimes = 3;

    public FDSClientConfiguration withCredential(SSOCredential credential) {
        this.credential = credential;
        return this;
    }

    public FDSClientConfiguration withFdsServiceBaseUri(String baseUri) {
        this.baseUri = baseUri;
        return this;
    }

    public void setUploadPartSize(int partSize) {
        this.partSize = partSize;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
    }
}
