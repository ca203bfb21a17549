// Stand-in for the vendor file-storage SDK's client interface.
package com.xiaomi.infra.galaxy.fds.android;

import com.xiaomi.infra.galaxy.fds.android.exception.GalaxyFDSClientException;
import com.xiaomi.infra.galaxy.fds.android.model.ProgressListener;
import com.xiaomi.infra.galaxy.fds.android.model.PutObjectResult;

import java.io.File;
import java.util.Map;

public interface GalaxyFDSClient {
    PutObjectResult putObject(String bucket, File file, Map<String, String> metadata, ProgressListener listener)
            throws GalaxyFDSClientException;
}
