package com.miui.mipub.model;

/**
 * An attached contact card. Sending contact cards is not supported, so none is.
 */
public class VCardItem extends AttachmentItem {

    public VCardItem(MediaModel card) {
        super(null, card);
    }

    public boolean isSupported() {
        return false;
    }
}
