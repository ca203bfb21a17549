/*
 * Sends Galaxy FDS upload progress for one message id to both the FDSManager cache entry and the
 * network-file row, so cache readers and the stored row track the same byte counts.
 */
package com.miui.mipub.utils.fds;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.miui.mipub.MipubApp;
import com.miui.mipub.util.Logger;
import com.xiaomi.infra.galaxy.fds.android.model.ProgressListener;

public class FileTransmissionListener extends ProgressListener {
    long mMsgID = 0;
    ContentResolver mContentResolver = null;

    public FileTransmissionListener(long msgID) {
        mMsgID = msgID;
        mContentResolver = MipubApp.getApp().getContentResolver();
    }

    /**
     * Every call issues a ContentResolver update, so how often the client reports progress sets
     * how often the database is written.
     */
    @Override
    public void onProgress(long transferred, long all) {
        Logger.d("FileHandleListener", "file uploader total bytes is %d all has transferred %d",
                all,
                transferred);
        FDSManager.getInstance().updateItemInCache(mMsgID, all, transferred);
        ContentValues contentValues = new ContentValues();
        // The null file URI leaves file_url untouched in this update, and the 0 expire time is
        // never written.
        NetworkFileHelper.build(contentValues, mMsgID, 0, all, transferred, null, transferred == all);
        NetworkFileHelper.update(MipubApp.getApp(), contentValues, mMsgID);
    }


}
