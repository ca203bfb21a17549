// Stand-in for the vendor file-storage SDK's client: uploads the file to the stand-in server's storage
// (PUT <base>/<bucket>/<name>, part by part, with progress) and gives the URL the server serves it at.
package com.xiaomi.infra.galaxy.fds.android;

import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.infra.galaxy.fds.android.exception.GalaxyFDSClientException;
import com.xiaomi.infra.galaxy.fds.android.model.ProgressListener;
import com.xiaomi.infra.galaxy.fds.android.model.PutObjectResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

public class GalaxyFDSClientImpl implements GalaxyFDSClient {

    private final FDSClientConfiguration config;

    public GalaxyFDSClientImpl(FDSClientConfiguration config) {
        this.config = config;
    }

    @Override
    public PutObjectResult putObject(String bucket, File file, Map<String, String> metadata, ProgressListener listener)
            throws GalaxyFDSClientException {
        String name = UUID.randomUUID() + "-" + file.getName();
        IOException last = null;
        for (int attempt = 0; attempt < Math.max(1, config.maxRetryTimes); attempt++) {
            try {
                return upload(bucket, name, file, listener);
            } catch (IOException e) {
                last = e;
            }
        }
        throw new GalaxyFDSClientException("upload failed: " + file, last);
    }

    private PutObjectResult upload(String bucket, String name, File file, ProgressListener listener) throws IOException {
        URL url = new URL(SimpleRequest.serverUrl(config.baseUri + "/" + bucket + "/" + name));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(file.length());
        if (config.credential != null) {
            conn.setRequestProperty("Cookie", "serviceToken=" + config.credential.serviceToken);
        }
        long total = file.length();
        long sent = 0;
        try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
            byte[] part = new byte[Math.max(1, config.partSize)];
            int n;
            while ((n = in.read(part)) > 0) {
                out.write(part, 0, n);
                sent += n;
                if (listener != null) {
                    listener.onProgress(sent, total);
                }
            }
        }
        int status = conn.getResponseCode();
        conn.disconnect();
        if (status != 200) {
            throw new IOException("storage answered " + status);
        }
        return new PutObjectResult(name, url.toString());
    }
}
