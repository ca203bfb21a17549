/*
 * Base for attachment models that hold a file's byte size, content type and name. The vCard check
 * uses the content type when one is set, and falls back to a ".vcf" file-name ending only when the
 * type is null.
 */
package com.miui.mipub.model;

public abstract class FileAttachmentModel extends Model {
    protected int mSize; // Number of bytes in the file.
    protected String mContentType;
    protected String mFileName;

    public int getAttachSize() {
        return mSize;
    }

    public boolean isVCard() {
        return mContentType == null ? mFileName.toLowerCase().endsWith(".vcf") :
                mContentType.toLowerCase().equalsIgnoreCase("text/x-vCard".toLowerCase());
    }
}
