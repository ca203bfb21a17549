package com.miui.mipub.model;

import com.miui.mipub.MipubConfig;
import com.miui.mipub.exception.ExceedMessageSizeException;
import com.miui.mipub.exception.MipubException;

import java.util.ArrayList;
import java.util.List;

/**
 * The attachments of a message being written.
 */
public class AttachmentList {

    private final List<AttachmentItem> items = new ArrayList<AttachmentItem>();

    public void add(AttachmentItem item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public AttachmentItem get(int index) {
        return items.get(index);
    }

    public List<AttachmentItem> getItems() {
        return items;
    }

    /**
     * Checks the message stored at messageUri against the size limit: its media must not be
     * larger than the largest message allowed.
     */
    public void validateSize(android.net.Uri messageUri) throws MipubException {
        if (messageUri == null) {
            throw new MipubException("no message to validate");
        }
        int size = 0;
        for (AttachmentItem item : items) {
            if (item.isMedia()) {
                size += item.getMediaModel().getMediaSize();
            }
        }
        if (size > MipubConfig.getMaxMessageSize()) {
            throw new ExceedMessageSizeException("message size " + size);
        }
    }
}
