// Stand-in for the vendor file-storage SDK's upload progress callback.
package com.xiaomi.infra.galaxy.fds.android.model;

public abstract class ProgressListener {
    public abstract void onProgress(long transferred, long total);
}
