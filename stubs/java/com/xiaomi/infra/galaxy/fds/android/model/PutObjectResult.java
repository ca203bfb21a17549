// Stand-in for the vendor file-storage SDK's upload result: the object's name and the URL it is served at.
package com.xiaomi.infra.galaxy.fds.android.model;

public class PutObjectResult {

    private final String objectName;
    private final String url;

    public PutObjectResult(String objectName, String url) {
        this.objectName = objectName;
        this.url = url;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getAbsolutePresignedUri() {
        return url;
    }

    public String getCdnPresignedUri() {
        return url;
    }
}
