/*
 * Holds upload or download progress for one message, built either fresh with zero lengths or from
 * a cursor over the network file table.
 */
package com.miui.mipub.filecache;

import android.database.Cursor;

public class FileRecord {
    public long msgId;
    public long totalLength = 0;
    public long usedLength = 0;
    public String uri;
    public boolean isDownload;

    public FileRecord(long msgId, String uri, boolean isDownload) {
        this.uri = uri;
        this.msgId = msgId;
        this.isDownload = isDownload;
    }

    /**
     * Reads msg_id, total_length, used_length and file_url by column name from the cursor's
     * current row; isDownload is left false.
     */
    public FileRecord(Cursor c) {
        msgId = c.getLong(c.getColumnIndex("msg_id"));
        totalLength = c.getLong(c.getColumnIndex("total_length"));
        usedLength = c.getLong(c.getColumnIndex("used_length"));
        uri = c.getString(c.getColumnIndex("file_url"));
    }

}
