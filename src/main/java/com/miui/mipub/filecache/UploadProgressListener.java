/*
 * Receives upload progress callbacks for one message and mirrors each one into FileRecordCache and
 * the provider row, so readers of either see the latest byte counts.
 */
package com.miui.mipub.filecache;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.miui.mipub.MipubApp;
import com.miui.mipub.util.Logger;
import com.xiaomi.infra.galaxy.fds.android.model.ProgressListener;

public class UploadProgressListener extends ProgressListener {
    long msgId = 0;

    ContentResolver mContentResolver = null;

    public UploadProgressListener(long msgId) {
        this.msgId = msgId;
        mContentResolver = MipubApp.getAppContext().getContentResolver();
    }

    @Override
    public void onProgress(long progress, long allTransferedBytes) {
        Logger.info("FileHandleListener", "file uploader total bytes is %d all has transferred %d",
                allTransferedBytes, progress);
        FileRecordCache.getInstance().updateProgress(msgId, allTransferedBytes, progress);
        ContentValues values = new ContentValues();
        // an upload record, never a download one
        NetworkFileDao.fillValues(values, msgId, 0, allTransferedBytes, progress, null, false);
        NetworkFileDao.update(MipubApp.getAppContext(), values, msgId);
    }
}
