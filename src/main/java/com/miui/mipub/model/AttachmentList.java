package com.miui.mipub.model;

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
}
