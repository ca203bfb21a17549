/*
 * Uploads the file behind a Uri for a message and tracks it with a record in both the provider and
 * FileRecordCache while the transfer runs. Success stores the CDN link on the message and drops
 * the provider row; the cache entry is dropped either way.
 */
package com.miui.mipub.filecache;

import android.database.Cursor;
import android.net.Uri;

import com.miui.mipub.MipubApp;
import com.miui.mipub.mixin.forward.MipubMessageHelper;
import com.miui.mipub.util.CommonTools;
import com.xiaomi.infra.galaxy.fds.android.model.PutObjectResult;

public class FileUploader {

    private FdsClient fdsClient;

    public FileUploader(String token) {
        fdsClient = new FdsClient(token);
    }

    /**
     * Returns null without uploading when the message id is already cached, as it is while an
     * upload for it is running. Otherwise it returns the CDN presigned URL, or null on failure, in
     * which case the provider row is kept.
     */
    public String upload(long mid, Uri uri) {
        String fileUrl = null;
        if (!FileRecordCache.getInstance().isCached(mid)) {
            createRecord(uri.toString(), mid, false);
            PutObjectResult result = fdsClient.uploadUri(uri, new UploadProgressListener(mid));
            if (result != null) {
                MipubMessageHelper.updateFileLink(MipubApp.getAppContext(),
                        result.getCdnPresignedUri(), mid);
                NetworkFileDao.delete(MipubApp.getAppContext(),mid);
            }
            FileRecordCache.getInstance().remove(mid);
            fileUrl = result == null ? null : result.getCdnPresignedUri();
        }
        return fileUrl;
    }


    /**
     * Reuses the provider row if one exists, otherwise inserts one with zero lengths. The record
     * then goes into the cache, where an existing cached entry wins.
     */
    private FileRecord createRecord(String uri, long msgId, boolean isDownload) {
        FileRecord record = findRecord(msgId);
        if (record == null) {
            NetworkFileDao.insert(MipubApp.getAppContext(),
                    NetworkFileDao.buildValues(msgId, 0, uri, isDownload));
            record = new FileRecord(msgId, uri, isDownload);
        }

        FileRecordCache.getInstance().put(msgId, record);
        return record;
    }

    private FileRecord findRecord(long msgId) {
        Cursor c = null;
        FileRecord record = null;
        try {
            c = NetworkFileDao.query(MipubApp.getAppContext(), msgId);

            if (c != null && c.moveToFirst()) {
                record = new FileRecord(c);
            }
        } finally {
            CommonTools.closeQuietly(c);
        }
        return record;
    }

}
