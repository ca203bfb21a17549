/*
 * Runs one attachment upload for a message and skips it when FDSManager already holds a cache
 * entry for that message id. Before sending, it records a network-file row and a cache entry, and
 * progress flows through FileTransmissionListener. On success it stores the CDN presigned URI on
 * the message and deletes the row. The cache entry is dropped afterwards whether or not the upload
 * worked.
 */
package com.miui.mipub.utils.fds;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.miui.mipub.MipubApp;
import com.miui.mipub.mixin.forward.MipubMessageLogicHelper;
import com.miui.mipub.utils.Tools;
import com.xiaomi.infra.galaxy.fds.android.model.PutObjectResult;

public class FDSClientProxy {
    private FDSClient mFDSClient;

    public FDSClientProxy(String openToken) {
        mFDSClient = new FDSClient(openToken);
    }

    /**
     * Blocks for the whole transfer and returns the CDN presigned URI. It returns null when msgID
     * is already cached as transferring or when the upload fails.
     */
    public String upload(long msgID, Uri uri) {
        String cdnUri = null;
        if (!FDSManager.getInstance().isUploading(msgID)) {
            prepareIfNeeded(uri.toString(), msgID, false);
            PutObjectResult result = mFDSClient.upload(uri, new FileTransmissionListener(msgID));
            if (result != null) {
                MipubMessageLogicHelper.updateMxExtension(MipubApp.getApp(),
                        result.getCdnPresignedUri(),
                        msgID);
                NetworkFileHelper.deleteByMsgId(MipubApp.getApp(), msgID);
            }
            // Runs on failure too, which clears the in-progress mark so another call can retry;
            // the database row is kept in that case.
            FDSManager.getInstance().removeIfComplete(msgID);
            if (result != null) {
                cdnUri = result.getCdnPresignedUri();
            }
        }
        return cdnUri;
    }

    /**
     * Reuses the existing row for msgID if there is one, so a retry keeps its stored lengths and
     * file_url. Otherwise it inserts a new row with zero lengths and builds a matching item. The
     * cache put has no effect when an entry already exists.
     */
    private FDSManager.FdsAttachmentItem prepareIfNeeded(String attachmentUri, long msgID, boolean isDownload) {
        FDSManager.FdsAttachmentItem item = tryGetFdsAttachmentItem(msgID);
        if (item == null) {
            ContentValues contentValues = NetworkFileHelper.build(msgID,
                    0,
                    attachmentUri,
                    isDownload);
            NetworkFileHelper.persister(MipubApp.getApp(), contentValues);
            item = new FDSManager.FdsAttachmentItem(msgID,
                    attachmentUri,
                    isDownload);
        }
        FDSManager.getInstance().putItemToCache(msgID, item);
        return item;
    }

    private FDSManager.FdsAttachmentItem tryGetFdsAttachmentItem(long msgID) {
        Cursor cursor = null;
        FDSManager.FdsAttachmentItem item = null;
        try {
            cursor = NetworkFileHelper.queryByMsgId(MipubApp.getApp(), msgID);
            if (cursor != null && cursor.moveToFirst()) {
                item = new FDSManager.FdsAttachmentItem(cursor);
            }
        } finally {
            Tools.closeQuietly(cursor);
        }
        return item;
    }
}
